/*
 * Checks where the main screen leads: to the accounts screen when no account exists, and from its
 * toolbar menu to each other screen.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.solvavel.amzntracker.app.FBAShipment.ShipmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartLeadsToTheAccountsScreen() {
        // No account has been added, so setting up the main activity is expected to start the
        // accounts screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void toolbarLeadsToTheOtherScreens() throws Exception {
        AppHost.startStandIns();
        AppHost.addAccount(AppHost.SELLER_1, AppHost.TOKEN_1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Sales, Search, FBA Shipments, Accounts", menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle()
                + ", " + menu.getItem(2).getTitle() + ", " + menu.getItem(3).getTitle());
        Class<?>[] screens = {SearchActivity.class, ShipmentActivity.class, AccountActivity.class};
        // Menu item 0 is the sales screen, the one already open. Items 1 to 3 are clicked and
        // matched to screens[0] to screens[2].
        for (int i = 0; i < screens.length; i++) {
            shadowOf(main).clickMenuItem(menu.getItem(i + 1).getItemId());
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
