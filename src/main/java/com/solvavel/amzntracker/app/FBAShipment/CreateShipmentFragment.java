/*
 * Lists the current account's products in a two-column grid so the user can pick which ones go
 * into a shipment. onActivityCreated starts a CursorLoader that queries the product content URI,
 * filtered by the stored account id. Its results flow through onLoadFinished into
 * CreateShipmentAdapter, and onLoaderReset clears them. The adapter records taps by position, and
 * getSelectedItems checks those positions against the same cursor to return the chosen SKUs.
 * onCreateView must run first, because the loader callbacks and getSelectedItems use the adapter
 * it creates.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import java.util.Vector;

public class CreateShipmentFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private CreateShipmentAdapter mShipmentAdapter;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;

    private static final int PRODUCT_LOADER = 0;

    /**
     * The order of this projection fixes the COL_ indexes below, which both this fragment and
     * CreateShipmentAdapter use; reordering one without the other reads the wrong column.
     */
    public static final String[] PRODUCT_COLUMNS = {
            "products._id",
            "products.title",
            "products.sku",
            "products.image_url",
            "products.inventory",
    };

    /**
     * Index 0 points at the products._id column of the projection.
     */
    static final int COL_PRODUCT_ASIN = 0;
    static final int COL_TITLE = 1;
    static final int COL_SKU = 2;
    static final int COL_IMAGE_URL = 3;
    static final int COL_INVENTORY = 4;

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setTitle("Select products for shipment");

        View rootView = inflater.inflate(R.layout.fragment_shipment, container, false);

        // The grid is found by the bottom_sheet id in fragment_shipment, the same layout
        // QuantityShipmentFragment inflates.
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.bottom_sheet);
        mRecyclerView.setHasFixedSize(true);
        // Two columns per grid row.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mShipmentAdapter = new CreateShipmentAdapter(getActivity());
        mRecyclerView.setAdapter(mShipmentAdapter);

        // Implement Swipe to refresh
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Set the colours of the circle of the refreshing indicator.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // The distance at which the progress wheel appears while scrolling in pixels
        mSwipeRefreshLayout.setDistanceToTriggerSync(530);

        // A pull shows the spinner and hides it at once; the list only changes when the loader
        // delivers a new cursor.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        if(getActivity().getIntent().hasExtra("com.example.AmznTracer.app.SELECTED_ITEMS")) {

        }

        return rootView;
    }

    /**
     * Builds the SKU list by testing each cursor position against the adapter's selection array
     * and reading COL_SKU from matching rows, so the result follows the cursor's sort order, not
     * the tap order. Example: with 4 rows and positions 1 and 3 tapped, the loop moves to rows 1
     * and 3 and returns their two SKUs. With no cursor, getItemCount is 0 and an empty Vector is
     * returned.
     */
    public Vector<String> getSelectedItems() {
        Vector<String> skuList = new Vector<String>();

        SparseBooleanArray selectedItems = mShipmentAdapter.getSelectedItems();
        Cursor cursor = mShipmentAdapter.getCursor();

        for (int i = 0; i < mShipmentAdapter.getItemCount(); i++) {
            if (selectedItems.get(i, false)) {
                cursor.moveToPosition(i);
                skuList.add(cursor.getString(COL_SKU));
            }
        }
        return skuList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver registered here is removed again in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncReceiver, new IntentFilter("sync_complete"));
        // initLoader reuses an existing loader with this id, so after the view is recreated the
        // last cursor is delivered again to onLoadFinished.
        getLoaderManager().initLoader(PRODUCT_LOADER, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case PRODUCT_LOADER:
                // Rows are sorted by buy_box_seller, then inventory, then sell_price, all
                // descending; because selection is stored by position, this order decides which
                // SKU a tapped position maps to.
                String sortOrder = "buy_box_seller DESC, inventory DESC, sell_price DESC";

                Uri listingUri = AmznContract.ProductEntry.CONTENT_URI;

                // Only rows whose account_id equals the id from AuthPreferences are loaded; the id
                // is passed as a bound argument, not spliced into the clause.
                return new CursorLoader(getActivity(),
                        listingUri,
                        PRODUCT_COLUMNS,
                        "account_id = ?",
                        new String[]{new AuthPreferences(getContext()).getAccountId()},
                        sortOrder
                );
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()){
            case PRODUCT_LOADER:
                // The adapter takes the new cursor and rebinds the whole grid.
                mShipmentAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()){
            case PRODUCT_LOADER:
                // Drops the adapter's reference before the loader closes the cursor, so no bind
                // reads it afterwards.
                mShipmentAdapter.swapCursor(null);
                break;
        }
    }
}
