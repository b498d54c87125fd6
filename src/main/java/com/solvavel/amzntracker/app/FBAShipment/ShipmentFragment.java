package com.solvavel.amzntracker.app.FBAShipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.service.AmznService;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

/**
 * A {@link Fragment} subclass. Implements the {@link LoaderManager.LoaderCallbacks} interface with type {@link Cursor}
 */

public class ShipmentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stores callback function for callback to activity to display selected listing from this fragment
     */
    private ShipmentFragmentListener mShipmentFragmentListener;

    /**
     * Callback to activity class implements to receive shipment selection from this fragment
     */
    public interface ShipmentFragmentListener {
        void onShipmentSelected(String shipment_id);
    }

    private static final int SHIPMENT_LOADER = 0;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ShipmentAdapter mShipmentAdapter;
    // Layout that handles the "pull to refresh" gesture
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static final String[] SHIPMENT_COLUMNS = {
            // Columns are qualified with their table name.
            "shipments._id",
            "shipments.name",
            "shipments.destination_id",
            "shipments.prep_type",
            "shipments.status",
            "shipments.from_address",
            "shipments.label",
    };

    // These indices are tied to SHIPMENT_COLUMNS.  If SHIPMENT_COLUMNS changes, these must change.
    static final int COL_SHIPMENT_ID = 0;
    static final int COL_SHIPMENT_NAME = 1;
    static final int COL_DESTINATION_ID = 2;
    static final int COL_PREP_TYPE = 3;
    static final int COL_STATUS = 4;
    static final int COL_FROM_ADDRESS = 5;
    static final int COL_PACKAGE_LABELS = 6;

    public static final String[] ITEM_COLUMNS = {
            // Columns are qualified with their table name.
            "shipment_items.received",
            "shipment_items.sent",
            "products.title",
            "products.image_url"
    };

    // These indices are tied to ITEM_COLUMNS.  If ITEM_COLUMNS changes, these must change.
    static final int COL_ITEM_RECEIVED = 0;
    static final int COL_ITEM_SENT = 1;
    static final int COL_ITEM_TITLE = 2;
    static final int COL_ITEM_IMAGE_URL = 3;




    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    };


    public ShipmentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getActivity().setTitle(R.string.title_activity_shipment);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_shipment, container, false);

        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.bottom_sheet);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mShipmentAdapter = new ShipmentAdapter(getActivity(), new ShipmentAdapter.ShipmentAdapterOnClickHandler() {
            @Override
            public void onClick(ShipmentAdapter.ShipmentAdapterViewHolder vh, View view) {
                Cursor cursor = mShipmentAdapter.getCursor();
                if (cursor.moveToPosition(vh.getAdapterPosition())) {
                    mShipmentFragmentListener.onShipmentSelected(
                            cursor.getString(COL_SHIPMENT_ID));
                }
            }

            @Override
            public void autoScroll(ShipmentAdapter.ShipmentAdapterViewHolder vh) {
                int[] location = new int[2];
                Rect recyclerViewRect = new Rect();
                vh.recyclerView.getHitRect(recyclerViewRect);

                vh.collapseLayout.getLocationOnScreen(location);

                if (location[1] >= recyclerViewRect.bottom) {
                    mRecyclerView.smoothScrollBy(0, vh.recyclerView.getScrollY() + (location[1] - recyclerViewRect.bottom));
                }
                else if(location[1] <= recyclerViewRect.top) {
                    mRecyclerView.smoothScrollBy(0, vh.recyclerView.getScrollY() + (location[1] - recyclerViewRect.top));
                }
            }
        });

        mRecyclerView.setAdapter(mShipmentAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mSwipeRefreshLayout.setDistanceToTriggerSync(530);

        // Use the pull down gesture with the Swipe Refresh Layout
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    /**
                     * Start the service that syncs shipments; the refresh indicator
                     * stops in response to the broadcast sent when the sync is complete
                     */
                    @Override
                    public void onRefresh() {

                        // Sync shipments in a background service.
                        Intent intent = new Intent(getActivity(), AmznService.class);
                        intent.putExtra("SYNC_SHIPMENTS", true);
                        getActivity().startService(intent);
                    }
                }
        );

        return rootView;
    }

    /**
     * Sets the container activity as the listener
     * that is notified when a shipment is selected.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has
        // implemented the callback interface. If not, it throws
        // an exception
        mShipmentFragmentListener = (ShipmentFragmentListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mShipmentFragmentListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mSyncReceiver,
                        new IntentFilter("sync_complete"));

        // initialize loader
        getLoaderManager().initLoader(SHIPMENT_LOADER, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        Uri uri;
        String selection;
        String[] selectionArgs;
        String sortOrder;
        switch(id) {
            case SHIPMENT_LOADER:
                sortOrder = "_id DESC";
                uri = AmznContract.ShipmentEntry.CONTENT_URI;

                AuthPreferences authPreferences = new AuthPreferences(getContext());
                selection = "account_id = ?";
                selectionArgs = new String[]{authPreferences.getAccountId()};

                loader = new CursorLoader(getActivity(), uri, SHIPMENT_COLUMNS, selection, selectionArgs, sortOrder);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()) {
            case SHIPMENT_LOADER :

                mShipmentAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch(loader.getId()) {
            case SHIPMENT_LOADER :
                mShipmentAdapter.swapCursor(null);
                break;
        }
    }

}
