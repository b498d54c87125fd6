/*
 * Offers two prep options as tappable layouts, each with a check mark view, and keeps at most one
 * of them marked. The two click listeners enforce this: marking one hides the other, and tapping a
 * marked one unmarks it. getPreferredPrep reads the marks' visibility and returns the matching
 * label constant, or null when neither is marked. The views are bound in onCreateView, so
 * getPreferredPrep works only after it has run.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvavel.amzntracker.app.R;

public class LabelShipmentFragment extends Fragment {

    /**
     * The visibility of these check views is the only record of the choice; no other field holds
     * it.
     */
    private View amazonCheckBox;
    private View amazonLayout;
    private View sellerCheckBox;
    private View sellerLayout;

    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setTitle("Select who preps");

        View rootView = inflater.inflate(R.layout.fragment_label_shipment, container, false);
        
        amazonLayout = rootView.findViewById(R.id.amazon_layout);
        amazonCheckBox = rootView.findViewById(R.id.checkbox_amazon);
        sellerLayout = rootView.findViewById(R.id.seller_layout);
        sellerCheckBox = rootView.findViewById(R.id.checkbox_seller);

        // Both start hidden, so a fresh view has no choice and getPreferredPrep returns null.
        sellerCheckBox.setVisibility(View.GONE);
        amazonCheckBox.setVisibility(View.GONE);

        amazonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A shown mark is hidden; otherwise this one is shown and the seller mark is
                // hidden. Example: seller marked, tap here, and now only this option is marked.
                if (amazonCheckBox.getVisibility() == View.VISIBLE) {
                    amazonCheckBox.setVisibility(View.GONE);
                } else {
                    amazonCheckBox.setVisibility(View.VISIBLE);
                    sellerCheckBox.setVisibility(View.GONE);
                }
            }
        });

        sellerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the listener above, with the two options swapped.
                if (sellerCheckBox.getVisibility() == View.VISIBLE) {
                    sellerCheckBox.setVisibility(View.GONE);
                } else {
                    sellerCheckBox.setVisibility(View.VISIBLE);
                    amazonCheckBox.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    public String getPreferredPrep() {
        // Checked in this order, but the listeners never leave both marks visible, so at most one
        // branch can match.
        if (amazonCheckBox.getVisibility() == View.VISIBLE) {
            return "AMAZON_LABEL_PREFERRED";
        } else if (sellerCheckBox.getVisibility() == View.VISIBLE) {
            return "SELLER_LABEL";
        } else {
            return null;
        }
    }
}
