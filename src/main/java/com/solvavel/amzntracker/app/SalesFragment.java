/*
 * Shows a sales summary for the signed-in account, with a product list below it. When the view is
 * built, and again whenever a local "sync_complete" broadcast arrives, it queries the content
 * provider for today's non-canceled orders and the account's products. From these it fills five
 * summary fields: units sold, sales, profit, buy boxes won and buy boxes lost. A CursorLoader
 * feeds the account's products, ordered first by a sort_by column, into a SalesAdapter, and
 * onResume rewrites sort_by for each product with its units sold today. Pull-to-refresh starts
 * AmznService, the broadcast handler stops the refresh spinner, and row taps go to the host
 * activity through SalesFragmentListener.
 */
package com.solvavel.amzntracker.app;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.service.AmznService;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import java.text.DecimalFormat;
import java.util.Locale;

public class SalesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>{

    // Log tag
    private static final String LOG_TAG = SalesFragment.class.getSimpleName();
    /**
     * Loader id, checked in every loader callback below, so cursors from any other id are ignored.
     */
    private static final int INVENTORY_LOADER = 0;
    /**
     * Host activity cast in onAttach and cleared in onDetach, so row taps reach the activity only
     * while the fragment is attached.
     */
    private SalesFragmentListener mSalesFragmentListener;
    private RecyclerView mRecyclerView;
    private TextView inventoryTextView, salesTextView, wonTextView, lostTextView, profitTextView;
    private LinearLayoutManager mLayoutManager;
    private SalesAdapter mSalesAdapter;
    private LinearLayout mToolbarContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, so the value is shared by every instance and readable from other classes;
     * updateSales overwrites it.
     */
    public static String mDuration = "com.example.AmznTracer.app.SALES_TODAY";

    /**
     * Must be implemented by the hosting activity, otherwise the cast in onAttach throws
     * ClassCastException.
     */
    public interface SalesFragmentListener {
        void onProductSelected(String productId);
    }


    /**
     * Projection used by both the loader and onResume; its positions match the COL_ constants
     * below, so reordering entries means renumbering those constants.
     */
    public static final String[] PRODUCT_COLUMNS = {
            "products._id",
            "products.title",
            "products.category",
            "products.image_url",
            "products.wholesale_price",
            "products.sell_price",
            "products.buy_box_price",
            "products.fba_fees",
            "products.bsr",
            "products.buy_box_seller",
            "products.sellers",
            "products.inventory",
            "products.sku"
    };

    /**
     * Index 0 holds products._id, and that value is what row taps pass on as the product id.
     */
    static final int COL_PRODUCT_ASIN = 0;
    static final int COL_TITLE = 1;
    static final int COL_CATEGORY = 2;
    static final int COL_IMAGE_URL = 3;
    static final int COL_WHOLESALE_PRICE = 4;
    static final int COL_SELL_PRICE = 5;
    static final int COL_BUY_BOX_PRICE = 6;
    static final int COL_FBA_FEES = 7;
    static final int COL_BSR = 8;
    static final int COL_BUY_BOX_SELLER = 9;
    static final int COL_SELLERS = 10;
    static final int COL_INVENTORY = 11;
    static final int COL_SKU = 12;
    static final int COLUMN_SALES_14 = 12;
    static final int COLUMN_SALES_30 = 13;
    static final int COLUMN_DAYS_OUT_STOCK = 14;
    static final int COLUMN_DAYS_UNTIL_STOCK = 15;
    static final int COLUMN_LOST_SALES_30 = 16;
    static final int COLUMN_REASON = 17;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the activity, not the context argument, so the fragment must sit
        // directly in an activity that implements SalesFragmentListener.
        mSalesFragmentListener = (SalesFragmentListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSalesFragmentListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_inventory, container, false);

        inventoryTextView = (TextView) rootView.findViewById(R.id.inventoryTextView);
        salesTextView = (TextView) rootView.findViewById(R.id.salesTextView);
        wonTextView = (TextView) rootView.findViewById(R.id.wonTextView);
        lostTextView = (TextView) rootView.findViewById(R.id.lostTextView);
        profitTextView = (TextView) rootView.findViewById(R.id.profitTextView);
        mToolbarContainer = (LinearLayout) rootView.findViewById(R.id.inventoryLayout);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.bottom_sheet);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The handler reads the adapter's current cursor at tap time, so it always sees the cursor
        // most recently swapped in by onLoadFinished.
        mSalesAdapter = new SalesAdapter(getActivity(), new SalesAdapter.SalesAdapterOnClickHandler() {
            @Override
            public void onClick(SalesAdapter.SalesAdapterViewHolder vh, View view) {
                Cursor cursor = mSalesAdapter.getCursor();
                // moveToPosition returns false for a position outside the cursor, such as
                // RecyclerView.NO_POSITION (-1) during a layout change, so stale taps are dropped.
                if(cursor.moveToPosition(vh.getAdapterPosition())){
                    mSalesFragmentListener.onProductSelected(cursor.getString(COL_PRODUCT_ASIN));
                }
            }

            @Override
            public void autoScroll(SalesAdapter.SalesAdapterViewHolder vh) {
                // Compares the screen Y of the collapse view with the top and bottom of the expand
                // layout's hit rect, then scrolls the list just far enough to reach that edge.
                int[] location = new int[2];
                Rect scrollBounds = new Rect();
                vh.inventoryExpandLayout.getHitRect(scrollBounds);

                vh.collapseLayout.getLocationOnScreen(location);

                // For example, with location[1] = 900, scrollBounds.bottom = 800 and getScrollY()
                // = 0, the list scrolls down by 100 pixels; values above the top give a negative,
                // upward scroll.
                if(location[1] >= scrollBounds.bottom)
                    mRecyclerView.smoothScrollBy(0,
                            vh.inventoryExpandLayout.getScrollY() + (location[1] - scrollBounds.bottom));
                else if(location[1] <= scrollBounds.top)
                    mRecyclerView.smoothScrollBy(0,
                            vh.inventoryExpandLayout.getScrollY() + (location[1] - scrollBounds.top));
            }

        });

        mRecyclerView.setAdapter(mSalesAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefreshLayout.setDistanceToTriggerSync(530);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            // Only starts the service; the spinner keeps showing until mSyncReceiver calls
            // setRefreshing(false).
            @Override public void onRefresh(){
                Intent intent = new Intent(getActivity(), AmznService.class);
                getActivity().startService(intent);
            }
        });

        // Today's orders for the account, with canceled orders excluded. Columns are read by
        // position: 0 is quantity, 1 is total_price, 2 is sku.
        Cursor c = getContext().getContentResolver().query(AmznContract.OrderEntry.CONTENT_URI,
                new String[]{"quantity", "total_price", "sku"},
                "orders.purchase_date >= ? AND orders.status != ? AND orders.account_id = ?",
                new String[]{Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_TODAY"), "Canceled",
                        new AuthPreferences(getContext()).getAccountId()},
                null);
        int inventory = 0;
        double sales = 0, profit = 0;
        // Each order row triggers one extra product lookup by sku, so the work grows with the
        // number of orders placed today.
        while (c != null && c.moveToNext()) {
            // The value shown in inventoryTextView is the total quantity ordered today, not stock
            // on hand.
            inventory += c.getInt(0);
            sales += c.getDouble(1);

            // Per-order product lookup. Here column 0 is fba_fees and column 1 is wholesale_price,
            // in the order of this projection.
            Cursor cursor = getContext().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                    new String[]{"fba_fees", "wholesale_price"},
                    "sku = ? AND account_id = ?",
                    new String[]{c.getString(2), new AuthPreferences(getContext()).getAccountId()},
                    null);
            if (cursor != null) {
                // If no product matches the sku, the order still adds to sales and units but
                // contributes nothing to profit.
                if (cursor.moveToFirst()) {
                    // Profit is the order total minus quantity times unit cost plus fees. Example:
                    // quantity 2, total 50.00, wholesale 10.00 and fees 5.00 give 50 - 2 * (10 +
                    // 5) = 20.00.
                    profit += c.getDouble(1) - (c.getInt(0) * (cursor.getDouble(1) + cursor.getDouble(0)));
                }
                cursor.close();
            }
        }

        if (c != null)
            c.close();

        // A null projection returns all columns, but only the row count is used: the number of the
        // account's products whose buy_box_seller equals the string "true".
        c = getContext().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                null,
                "buy_box_seller = ? AND account_id = ?",
                new String[]{Boolean.toString(true), new AuthPreferences(getContext()).getAccountId()},
                null);

        int buyBoxTotal = 0;
        if (c != null) {
            buyBoxTotal = c.getCount();
            c.close();
        }

        // Lost buy boxes are products marked "false" whose sell_price is not the string "0", so
        // products with no selling price are left out of the count.
        c = getContext().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                null,
                "buy_box_seller = ? AND sell_price != ? AND account_id = ?",
                new String[]{Boolean.toString(false), "0", new AuthPreferences(getContext()).getAccountId()}, null);

        int buyBoxLost = 0;
        if (c != null) {
            buyBoxLost = c.getCount();
            c.close();
        }

        // Groups thousands and keeps at most two decimals, with DecimalFormat's default half-even
        // rounding. Example: 1234.567 shows as "1,234.57" and 20.0 shows as "20".
        DecimalFormat df = new DecimalFormat("#,###,###.##");
        inventoryTextView.setText(df.format(inventory));
        wonTextView.setText(df.format(buyBoxTotal));
        lostTextView.setText(df.format(buyBoxLost));
        // Locale.US fixes the dollar-sign formatting, while df itself follows the default locale's
        // separators.
        salesTextView.setText(String.format(Locale.US, "$%1$s", df.format(sales)));
        profitTextView.setText(String.format(Locale.US, "$%1$s", df.format(profit)));

        // Won is green when at least one buy box is held; lost is green only when the count is
        // exactly zero.
        if (buyBoxTotal > 0) {
            wonTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
        } else {
            wonTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        }
        if (buyBoxLost == 0) {
            lostTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
        } else {
            lostTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // For every product of the account, sums today's non-canceled order quantities for its sku
        // and stores that sum in sort_by. The loader sorts on sort_by DESC, so products that sold
        // more today come first.
        Cursor cursor = getActivity().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                PRODUCT_COLUMNS,
                "account_id = ?",
                new String[]{new AuthPreferences(getContext()).getAccountId()},
                null);
        while (cursor != null && cursor.moveToNext()) {
            // Argument order must match the four placeholders in the order selection: sku, start
            // date, excluded status, account id.
            String[] selectionArgs = {cursor.getString(COL_SKU),
                    Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_TODAY"),
                    "Canceled",
                    new AuthPreferences(getContext()).getAccountId()
            };

            Cursor c = getActivity().getContentResolver().query(AmznContract.OrderEntry.CONTENT_URI,
                    new String[]{"quantity", "total_price"},
                    "orders.sku = ? AND orders.purchase_date >= ? AND orders.status != ? AND orders.account_id = ?",
                    selectionArgs,
                    null);
            int sold = 0;
            // Only quantity is summed; total_price is fetched but not read. A product with no
            // orders today gets sort_by = 0.
            while (c != null && c.moveToNext()) {
                sold += c.getInt(0);
            }
            if (c != null)
                c.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put("sort_by", sold);
            // Written with the same sku and account_id filter, so every product row sharing that
            // sku gets the same count.
            getActivity().getContentResolver().update(AmznContract.ProductEntry.CONTENT_URI,
                    contentValues,
                    "sku = ? AND account_id = ?",
                    new String[]{cursor.getString(COL_SKU), new AuthPreferences(getContext()).getAccountId()});
        }
        if (cursor != null)
            cursor.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView; the receiver writes to the summary
        // views, so it must not outlive them.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mSyncReceiver, new IntentFilter("sync_complete"));
        // initLoader reuses an existing loader with this id across configuration changes, and only
        // calls onCreateLoader when none exists.
        getLoaderManager().initLoader(INVENTORY_LOADER, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncReceiver);
    }

    /**
     * Recomputes the same summary as onCreateView, with the same queries, profit formula,
     * formatting and colors, then ends the pull-to-refresh animation.
     */
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the fragment's context instead of the context argument, so it relies on the
            // fragment still being attached when the broadcast arrives.
            Cursor c = getContext().getContentResolver().query(AmznContract.OrderEntry.CONTENT_URI,
                    new String[]{"quantity", "total_price", "sku"},
                    "orders.purchase_date >= ? AND orders.status != ? AND orders.account_id = ?",
                    new String[]{Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_TODAY"), "Canceled",
                            new AuthPreferences(getContext()).getAccountId()},
                    null);
            int inventory = 0;
            double sales = 0, profit = 0;
            while (c != null && c.moveToNext()) {
                inventory += c.getInt(0);
                sales += c.getDouble(1);

                Cursor cursor = getContext().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                        new String[]{"fba_fees", "wholesale_price"},
                        "sku = ? AND account_id = ?",
                        new String[]{c.getString(2), new AuthPreferences(getContext()).getAccountId()},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        profit += c.getDouble(1) - (c.getInt(0) * (cursor.getDouble(1) + cursor.getDouble(0)));
                    }
                    cursor.close();
                }
            }

            if (c != null)
                c.close();

            c = getContext().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                    null,
                    "buy_box_seller = ? AND account_id = ?",
                    new String[]{Boolean.toString(true), new AuthPreferences(getContext()).getAccountId()},
                    null);

            int buyBoxTotal = 0;
            if (c != null) {
                buyBoxTotal = c.getCount();
                c.close();
            }

            c = getContext().getContentResolver().query(AmznContract.ProductEntry.CONTENT_URI,
                    null,
                    "buy_box_seller = ? AND sell_price != ? AND account_id = ?",
                    new String[]{Boolean.toString(false), "0", new AuthPreferences(getContext()).getAccountId()}, null);

            int buyBoxLost = 0;
            if (c != null) {
                buyBoxLost = c.getCount();
                c.close();
            }

            DecimalFormat df = new DecimalFormat("#,###,###.##");
            inventoryTextView.setText(df.format(inventory));
            wonTextView.setText(df.format(buyBoxTotal));
            lostTextView.setText(df.format(buyBoxLost));
            salesTextView.setText(String.format(Locale.US, "$%1$s", df.format(sales)));
            profitTextView.setText(String.format(Locale.US, "$%1$s", df.format(profit)));

            if (buyBoxTotal > 0) {
                wonTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
            } else {
                wonTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            }
            if (buyBoxLost == 0) {
                lostTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_dark));
            } else {
                lostTextView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
            }

            // Stops the spinner started by a swipe; this runs on every "sync_complete" broadcast,
            // whether or not a swipe started it.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        switch (id){
            case INVENTORY_LOADER:
                // Ties on today's units sold are broken by buy box held, then inventory, then sell
                // price, all descending.
                final String sort = "sort_by DESC, buy_box_seller DESC, inventory DESC, sell_price DESC";

                Uri productQueryUri = AmznContract.ProductEntry.CONTENT_URI;
                cursorLoader = new CursorLoader(
                        getActivity(),
                        productQueryUri,
                        PRODUCT_COLUMNS,
                        "account_id = ?",
                        new String[]{new AuthPreferences(getContext()).getAccountId()},
                        sort
                );
                break;
        }
        // Returns null for any id other than INVENTORY_LOADER.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()){
            case INVENTORY_LOADER:
                // swapCursor hands the new cursor to the adapter; the loader keeps ownership of
                // cursors it delivers, so it is not closed here.
                mSalesAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()){
            case INVENTORY_LOADER:
                // Clears the adapter's cursor before the loader releases it, so the list never
                // reads a closed cursor.
                mSalesAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Stores the new duration in the shared static field, then restarts the loader so
     * onCreateLoader runs again and a fresh product cursor replaces the current one through
     * onLoadFinished.
     */
    void updateSales(String duration) {
        mDuration = duration;
        getLoaderManager().restartLoader(INVENTORY_LOADER, null, this);
    }
}
