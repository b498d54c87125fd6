package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalesTest {

    @Test
    public void addedAccountShowsTodaysSalesAndOneRowPerProduct() throws Exception {
        AppHost.addAccountAndSync(AppHost.SELLER_1, AppHost.TOKEN_1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bottom_sheet);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() > 0, 10);
        AppHost.layout(main);
        System.out.println(AppHost.texts(main.getWindow().getDecorView()));
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("3", ((TextView) main.findViewById(R.id.inventoryTextView)).getText().toString());
    }
}
