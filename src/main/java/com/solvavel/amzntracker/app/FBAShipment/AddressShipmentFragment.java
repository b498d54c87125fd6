/*
 * Lists the stored addresses in a two-column grid so one can be picked as the ship-from address. A
 * CursorLoader queries the address content URI with ADDRESS_COLUMNS. The finished cursor goes to
 * AddressShipmentAdapter through swapCursor, and a loader reset swaps in null. getAddressId turns
 * the adapter's selected position back into that row's _id by moving the same cursor. A local
 * broadcast receiver for "sync_complete" is registered in onActivityCreated and unregistered in
 * onDestroyView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.data.AmznContract;

public class AddressShipmentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private AddressShipmentAdapter mShipmentAdapter;

    private static final int ADDRESS_LOADER = 0;

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    public AddressShipmentFragment() { }

    /**
     * Column names are qualified with the addresses table. Their order defines the COL_ indices
     * below, which the adapter also uses.
     */
    public static final String[] ADDRESS_COLUMNS = {
            "addresses._id",
            "addresses.name",
            "addresses.city",
            "addresses.country_code",
            "addresses.postal_code",
            "addresses.address_line_1",
            "addresses.state_code"
    };

    // These indices are tied to ADDRESS_COLUMNS.  If ADDRESS_COLUMNS changes, these
    // must change.
    static final int COL_ADDRESS_ID = 0;
    static final int COL_NAME = 1;
    static final int COL_CITY = 2;
    static final int COL_COUNTRY_CODE = 3;
    static final int COL_POSTAL_CODE = 4;
    static final int COL_ADDRESS_LINE_1 = 5;
    static final int COL_STATE_CODE = 6;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle("Select address to ship from");

        View rootView = inflater.inflate(R.layout.fragment_shipment, container, false);
        // Uses the same fragment_shipment layout that ConfirmShipmentFragment inflates, and fills
        // its bottom_sheet RecyclerView.
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.bottom_sheet);
        mRecyclerView.setHasFixedSize(true);

        // Address cards are laid out two per row.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mRecyclerView.setLayoutManager(mLayoutManager);


        mShipmentAdapter = new AddressShipmentAdapter(getActivity());
        mRecyclerView.setAdapter(mShipmentAdapter);


        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent
        );


        mSwipeRefreshLayout.setDistanceToTriggerSync(530);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh gesture only hides the spinner at once; no reload is started from
                // here.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered once the activity exists and paired with the unregister call in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncReceiver, new IntentFilter("sync_complete"));

        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and then delivers its last cursor to onLoadFinished again.
        getLoaderManager().initLoader(ADDRESS_LOADER, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncReceiver);
    }

    /**
     * Returns the _id of the selected address, or -1 when nothing is selected. It moves the
     * adapter's shared cursor, which binding tolerates because it repositions before each read. A
     * selection can only exist after a cursor has been loaded and shown.
     */
    public int getAddressId() {
        int selected = mShipmentAdapter.getSelected();
        if (selected != RecyclerView.NO_POSITION) {
            Cursor cursor = mShipmentAdapter.getCursor();
            cursor.moveToPosition(selected);
            return cursor.getInt(COL_ADDRESS_ID);
        } else {
            return -1;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only ADDRESS_LOADER is handled; any other id gets a null loader.
        switch (id) {
            case ADDRESS_LOADER: {
                Uri addressUri = AmznContract.AddressEntry.CONTENT_URI;
                // With no selection, arguments or sort order, every address row is loaded in the
                // provider's default order.
                return new CursorLoader(getActivity(),
                        addressUri,
                        ADDRESS_COLUMNS,
                        null,
                        null,
                        null
                );
            }
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId())
        {
            case ADDRESS_LOADER:
                // The adapter only holds a reference to the cursor. CursorLoader keeps ownership
                // and closes old cursors itself.
                mShipmentAdapter.swapCursor(data);

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId())
        {
            case ADDRESS_LOADER:
                // Drops the reference before the loader closes the cursor, so the list stops
                // reading from it and shows zero rows.
                mShipmentAdapter.swapCursor(null);
                break;
        }
    }
}
