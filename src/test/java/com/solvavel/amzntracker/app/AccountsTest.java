/*
 * Drives the accounts screen through Robolectric and the AppHost helpers. One test checks that an
 * account with a blank token is refused with a toast and leaves the stored preferences, the
 * navigation and the account table untouched. The other adds and syncs two sellers, then checks
 * that the account list marks the active one and that tapping the other row makes it active,
 * returns to the main screen and, once the started services run, fills the sales list with that
 * seller's rows.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void anEmptyFieldIsRefusedAndNothingStored() {
        // The token is a single space, so the check must count whitespace-only input as empty even
        // with a seller id filled in.
        AccountActivity accounts = AppHost.addAccount(AppHost.SELLER_1, " ");
        assertEquals("Please enter your Seller ID and MWS auth token.", ShadowToast.getTextOfLatestToast());
        assertNull(new AuthPreferences(accounts).getSellerId());
        assertNull(shadowOf(accounts).getNextStartedActivity());
        // The query has no projection or filter and spans the whole account table, so any stored
        // row would show up here.
        try (Cursor rows = accounts.getContentResolver().query(AmznContract.AccountEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    /**
     * Opens a fresh main screen and waits up to 10 seconds for the bottom-sheet list to have rows;
     * idleUntil fails with "timed out" if none come.
     */
    private int rowsOnSalesScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.bottom_sheet);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() > 0, 10);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void theListMarksTheActiveAccountAndSwitchingShowsTheOtherSeller() throws Exception {
        AppHost.addAccountAndSync(AppHost.SELLER_1, AppHost.TOKEN_1);
        AppHost.addAccountAndSync(AppHost.SELLER_2, AppHost.TOKEN_2);
        // After the second add, the active seller's sales list has 2 rows; seller 1's list later
        // has 6.
        assertEquals(2, rowsOnSalesScreen());

        AccountActivity accounts = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView list = (RecyclerView) accounts.findViewById(R.id.recycler_view);
        // Without a layout pass the RecyclerView binds no rows, and getChildAt returns null.
        AppHost.layout(accounts);
        // Row 0 is seller 1, the account not in use, so it shows the "Tap to switch" hint.
        assertEquals("[Seller ID: A2SELLER1EXAMPLE, MarketPlace: United States, Tap to switch]",
                AppHost.texts(list.getChildAt(0)).toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.active_text).getVisibility());

        list.getChildAt(0).performClick();
        assertEquals(AppHost.SELLER_1, new AuthPreferences(RuntimeEnvironment.getApplication()).getSellerId());
        assertEquals(MainActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
        // Runs the sync service that the switch started and waits for it to broadcast
        // sync_complete.
        AppHost.runStartedServices();
        assertEquals(6, rowsOnSalesScreen());
    }
}
