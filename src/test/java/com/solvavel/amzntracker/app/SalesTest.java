/*
 * Tests seller 1's sales dashboard after a full sync. It checks today's totals and one row per
 * product with inventory, sellers, rank, category and sales counts. It also covers the switch from
 * units to money, opening a product page, and wholesale price edits that change the profit.
 * Finally it covers a listing price sent as a feed, with an error toast when the server refuses
 * the token. Each test starts from the setup below: add the account, sync, open the main screen
 * and lay it out.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sales dashboard of seller 1, whose stand-in data has two counted orders today. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void syncAndOpen() throws Exception {
        // Waits for rows before the layout, because findViewHolderForAdapterPosition returns null
        // for positions with no bound holder.
        AppHost.addAccountAndSync(AppHost.SELLER_1, AppHost.TOKEN_1);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (RecyclerView) main.findViewById(R.id.bottom_sheet);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() > 0, 10);
        AppHost.layout(main);
    }

    /** The first row is the peeler, the product sold most today. */
    private SalesAdapter.SalesAdapterViewHolder peelerRow() {
        // Checks the title so that a change in row order fails here, not in a later assertion
        // about another product.
        SalesAdapter.SalesAdapterViewHolder row = (SalesAdapter.SalesAdapterViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Stainless Steel Vegetable Peeler", row.titleTextView.getText().toString());
        return row;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodaysTotalsOneRowPerProductAndOpensAProductPage() {
        // Canceled and Amazon.ca orders are left out; the pending one has no price yet
        assertEquals("3", text(R.id.inventoryTextView));
        assertEquals("$19.98", text(R.id.salesTextView));
        assertEquals("4", text(R.id.wonTextView));
        assertEquals("2", text(R.id.lostTextView));
        assertEquals(6, list.getAdapter().getItemCount());
        SalesAdapter.SalesAdapterViewHolder row = peelerRow();
        assertEquals("42", row.inventoryTextView.getText().toString());
        assertEquals("6 Sellers", row.sellersTextView.getText().toString());
        assertEquals("#1,520", row.bsrTextView.getText().toString());
        assertEquals("Home & Kitchen", row.categoryTextView.getText().toString());
        assertEquals("2", row.soldTextView.getText().toString());
        // 7 days: 2 today and 3 two days ago; 30 days the same
        assertEquals("5", row.sales7TextView.getText().toString());
        // With the switch on, the same 7-day figure is shown as money instead of units.
        row.salesPriceSwitch.setChecked(true);
        assertEquals("$26.35", row.sales7TextView.getText().toString());

        row.titleTextView.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page is an ACTION_VIEW intent with a product URL built from the row's ASIN.
        assertEquals("https://www.amazon.com/dp/B00PEELER1", page.getDataString());

        // Recycled for another product with its switch on, the row shows that product's sales
        SalesAdapter.SalesAdapterViewHolder other = (SalesAdapter.SalesAdapterViewHolder) list.findViewHolderForAdapterPosition(1);
        // Rebinding the peeler holder, with its switch still on, to position 1 must match that
        // holder exactly. Nothing from the peeler or its switch may carry over into the bind.
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(other.sales7TextView.getText().toString() + " " + other.sales30TextView.getText(),
                row.sales7TextView.getText().toString() + " " + row.sales30TextView.getText());
    }

    @Test
    public void wholesalePriceChangesTheProfit() throws Exception {
        SalesAdapter.SalesAdapterViewHolder row = peelerRow();
        // $5.27 is the price of $9.99 less the $4.72 FBA fee. Wholesale $4.50 leaves 5.27 - 4.50 =
        // $0.77, and $5.00 leaves $0.27.
        assertEquals("$5.27", row.profitPriceTextView.getText().toString());
        // Tapping the price area shows the editors. The field then gets focus as a tap would give
        // it, recorded as the activity's current focus.
        row.priceLayout.performClick();
        AppHost.focus(main, row.wholesaleEditText);
        row.wholesaleEditText.setText("4.50");
        row.wholesaleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The new profit arrives later, and the list may rebind, so each poll looks up the
        // peeler's holder again.
        AppHost.idleUntil(() -> "$0.77".equals(peelerRow().profitPriceTextView.getText().toString()), 10);

        row = peelerRow();
        row.priceLayout.performClick();
        AppHost.focus(main, row.wholesaleEditText);
        row.wholesaleEditText.setText("5.00");
        // The calculate button is a second way to submit the wholesale price, besides the
        // keyboard's done action.
        row.calculateButton.performClick();
        AppHost.idleUntil(() -> "$0.27".equals(peelerRow().profitPriceTextView.getText().toString()), 10);
    }

    /** Enters a listing price for the peeler and presses done; returns the toast that follows. */
    private String submitListingPrice(String value) throws Exception {
        // Clears the last toast, so that a toast from an earlier submit cannot end the wait.
        ShadowToast.reset();
        peelerRow().priceLayout.performClick();
        EditText price = peelerRow().listingPriceEditText;
        AppHost.focus(main, price);
        price.setText(value);
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listingPriceIsSubmittedAsAFeed() throws Exception {
        assertEquals("Price uploaded to Amazon. May take up to 15 min.", submitListingPrice("19.99"));
        // Reads the price held by the server, which shows the feed was applied.
        assertEquals(19.99, AppHost.api.product(AppHost.SELLER_1, "KT-PEELER-01").price, 0.001);

        // With the auth token refused, the upload fails and says so
        AppHost.api.addLine("account\t" + AppHost.SELLER_1 + "\trevoked");
        try {
            assertEquals("Error updating price. Please Try again later.", submitListingPrice("9.99"));
            // The failed upload leaves the server's price as it was.
            assertEquals(19.99, AppHost.api.product(AppHost.SELLER_1, "KT-PEELER-01").price, 0.001);
        } finally {
            // The server is static and shared by every test in the run, so its account token and
            // the peeler's product line are put back even if an assertion fails.
            AppHost.api.addLine("account\t" + AppHost.SELLER_1 + "\t" + AppHost.TOKEN_1);
            AppHost.api.addLine("product\t" + AppHost.SELLER_1 + "\tKT-PEELER-01\tB00PEELER1\tStainless Steel Vegetable Peeler"
                    + "\tKitchen\thttps://images.example/peeler.jpg\t1520\t9.99\t42\tFBA\t9.99\ttrue\t6");
        }
    }
}
