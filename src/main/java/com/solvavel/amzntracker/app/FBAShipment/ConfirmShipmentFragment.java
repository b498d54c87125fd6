/*
 * Shows the shipments of a plan in a vertical list for the user to confirm. The plan XML arrives
 * as a string extra on the hosting activity's intent. Each "member" element that contains a
 * ShipmentId is turned back into a string and handed to ConfirmShipmentAdapter, which parses it
 * again when binding and when expanding a card. A local broadcast receiver for "sync_complete" is
 * registered in onActivityCreated and unregistered in onDestroyView.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavel.amzntracker.app.R;

import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ConfirmShipmentFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ConfirmShipmentAdapter mShipmentAdapter;

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    public ConfirmShipmentFragment() { }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle("Confirm shipment plan");

        // Uses the same fragment_shipment layout as AddressShipmentFragment, here with a
        // single-column linear list.
        View rootView = inflater.inflate(R.layout.fragment_shipment, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.bottom_sheet);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);


        Vector<String> input = new Vector<>();
        // The plan is read from the activity's intent, not from fragment arguments, under this
        // extra key.
        String plan = getActivity().getIntent().getStringExtra("com.example.AmznTracer.app.SHIPMENT_PLAN");
        Document doc = Jsoup.parse(plan);
        // select matches member elements at any depth, including the item entries nested inside
        // each shipment. The filter below keeps only elements that contain a ShipmentId, so item
        // entries without one are dropped.
        Elements carts = doc.select("member");

        for(Element cart : carts){
            if(!cart.select("ShipmentId").isEmpty()) {
                // toString yields the element's outer markup. That string is the only data the
                // adapter keeps for each shipment.
                input.add(cart.toString());
            }
        }

        mShipmentAdapter = new ConfirmShipmentAdapter(getActivity(), new ConfirmShipmentAdapter.ShipmentAdapterOnClickHandler() {
            @Override
            public void onClick(final ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder vh, View v) {
            }

            @Override
            public void autoScroll(ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder holder) {
            }
        }, input);
        mRecyclerView.setAdapter(mShipmentAdapter);


        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent
        );


        mSwipeRefreshLayout.setDistanceToTriggerSync(530);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh gesture only hides the spinner at once; the plan is not reloaded.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paired with the unregister call in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncReceiver, new IntentFilter("sync_complete"));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncReceiver);
    }

}
