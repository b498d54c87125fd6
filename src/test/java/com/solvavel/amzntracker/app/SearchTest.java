/*
 * Tests the product search screen. A query sent with the keyboard's search action lists matching
 * products with rank, sellers, buy-box price colour, FBA fee and net; a tap opens the product
 * page. A query with no match empties the list, and a product with no image still appears. A
 * second test checks that the "Processing" progress dialog closes even when the answer arrives
 * before the main thread has shown it.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Types the query and sends it with the keyboard's search action. */
    private static RecyclerView search(SearchActivity activity, String query) throws Exception {
        EditText field = (EditText) activity.findViewById(R.id.search_edit_text);
        AppHost.focus(activity, field);
        field.setText(query);
        // The search runs on the editor action, not on text changes, so setting the text alone
        // starts nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /** Lets the list's loader, which reloads on its own thread, deliver the rows; then lays them out. */
    private static void settle(SearchActivity activity) throws Exception {
        // Idling the main looper does not wait for work on the loader's own thread, so this lets
        // 500 ms of real time pass while idling.
        long settled = System.currentTimeMillis() + 500;
        AppHost.idleUntil(() -> System.currentTimeMillis() > settled, 5);
        AppHost.layout(activity);
    }

    @Test
    public void aQueryListsMatchingProductsWithPricesAndATapOpensTheProduct() throws Exception {
        AppHost.startStandIns();
        AppHost.addAccount(AppHost.SELLER_1, AppHost.TOKEN_1);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView list = search(activity, "stainless steel");
        // The rows arrive and the progress dialog closes
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 4
                && activity.getSupportFragmentManager().findFragmentByTag("Processing") == null, 30);
        settle(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        // Rows are in ASIN order; the first is the seller's own peeler, whose buy box it holds
        assertEquals("[Stainless Steel Vegetable Peeler, Home & Kitchen, BSR #, 1,520,   Sellers , 6, $9.99, FBA fee, $4.72, Net, $5.27]",
                AppHost.texts(list.getChildAt(0)).toString());
        TextView buyBox = (TextView) list.getChildAt(0).findViewById(R.id.buyBoxPriceTextView);
        // Green marks the buy box held by this seller; the second row, held by another, is red.
        assertEquals(activity.getResources().getColor(android.R.color.holo_green_dark), buyBox.getCurrentTextColor());
        buyBox = (TextView) list.getChildAt(1).findViewById(R.id.buyBoxPriceTextView);
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark), buyBox.getCurrentTextColor());

        list.getChildAt(0).performClick();
        assertEquals("https://www.amazon.com/dp/B00PEELER1", shadowOf(activity).getNextStartedActivity().getDataString());

        // A count of 0 could also hold before the answer arrives, so this waits a fixed time
        // instead of polling for it.
        RecyclerView empty = search(activity, "no such thing");
        settle(activity);
        assertEquals(0, empty.getAdapter().getItemCount());

        // A product without an image is listed too
        AppHost.api.addLine("product\t-\tCAT-BOARD-3\tB00BOARD3X\tBamboo Cutting Board\tKitchen\t\t7300\t19.99\t0\tFBA\t19.99\tfalse\t5");
        RecyclerView boards = search(activity, "bamboo cutting board");
        AppHost.idleUntil(() -> boards.getAdapter().getItemCount() == 1, 30);
        settle(activity);
        assertEquals("Bamboo Cutting Board", AppHost.texts(boards.getChildAt(0)).get(0));
    }

    @Test
    public void searchesAnsweredBeforeTheDialogIsDrawnStillCloseIt() throws Exception {
        AppHost.startStandIns();
        AppHost.addAccount(AppHost.SELLER_1, AppHost.TOKEN_1);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        String[] queries = {"whisk", "stainless steel"};
        // Row counts expected for each query in turn.
        int[] rows = {2, 4};
        for (int i = 0; i < queries.length; i++) {
            RecyclerView list = search(activity, queries[i]);
            // The search task is done, its answer posted, before the main thread draws the dialog
            CountDownLatch answered = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs one task at a time in order, so this task counts down only
            // after the tasks queued before it have finished.
            AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
            answered.await(30, TimeUnit.SECONDS);
            settle(activity);
            // The dialog must be gone even though the answer came before it was drawn.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("Processing"));
            assertEquals(rows[i], list.getAdapter().getItemCount());
        }
    }
}
