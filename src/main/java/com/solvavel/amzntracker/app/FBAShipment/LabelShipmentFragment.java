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

    private View AmazonCheckBox;
    private View AmazonLayout;
    private View SellerCheckBox;
    private View SellerLayout;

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
        
        AmazonLayout = rootView.findViewById(R.id.amazon_layout);
        AmazonCheckBox = rootView.findViewById(R.id.checkbox_amazon);
        SellerLayout = rootView.findViewById(R.id.seller_layout);
        SellerCheckBox = rootView.findViewById(R.id.checkbox_seller);

        SellerCheckBox.setVisibility(View.GONE);
        AmazonCheckBox.setVisibility(View.GONE);

        AmazonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AmazonCheckBox.getVisibility() == View.VISIBLE) {
                    AmazonCheckBox.setVisibility(View.GONE);
                } else {
                    AmazonCheckBox.setVisibility(View.VISIBLE);
                    SellerCheckBox.setVisibility(View.GONE);
                }
            }
        });

        SellerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SellerCheckBox.getVisibility() == View.VISIBLE) {
                    SellerCheckBox.setVisibility(View.GONE);
                } else {
                    SellerCheckBox.setVisibility(View.VISIBLE);
                    AmazonCheckBox.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    public String getPreferredPrep() {
        if (AmazonCheckBox.getVisibility() == View.VISIBLE) {
            return "AMAZON_LABEL_PREFERRED";
        } else if (SellerCheckBox.getVisibility() == View.VISIBLE) {
            return "SELLER_LABEL";
        } else {
            return null;
        }
    }
}
