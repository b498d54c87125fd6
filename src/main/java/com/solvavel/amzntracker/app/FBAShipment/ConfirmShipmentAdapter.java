/*
 * Renders each shipment of a plan as a card. Every item is one XML fragment string, and Jsoup
 * parses it on each bind to show the shipment ID, label prep type, SKU and unit counts, and the
 * destination address. Tapping a collapsed card parses the fragment again, bulk-inserts one
 * shipment_items row per SKU and queries those rows back by shipment_id. It then gives them to a
 * nested ShipmentItemAdapter and animates the nested list open. Tapping an open card collapses it
 * through Utils.collapse. When the expand animation ends, the ShipmentAdapterOnClickHandler
 * supplied by the owner receives autoScroll with the holder.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;

import java.util.Locale;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ConfirmShipmentAdapter extends RecyclerView.Adapter<ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder>  {
    private final ShipmentAdapterOnClickHandler mClickHandler;
    private final Context mContext;
    public static int animateDeletePosition = -1;
    public static int animateAddPosition = -1;
    private int lastPosition = -1;
    private boolean mShowHeader;
    private View mEmptyView;
    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * Holds one XML string per shipment in display order, and adapter positions index straight
     * into it.
     */
    private Vector<String> packages;

    /**
     * Cache of the children views for a shipment list item.
     */
    class ConfirmShipmentAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView shipmentIdTextView;
        final TextView shipmentStatusTextView;
        final TextView labelTextView;
        final TextView shipperTextView;
        final TextView skuTextView;
        final TextView sentTextView;
        final TextView receivedTextView;

        /**
         * Each holder creates its nested adapter and layout manager once, and keeps them across
         * rebinds to different shipments.
         */
        final ShipmentItemAdapter shipmentAdapter;
        final RecyclerView recyclerView;
        final LinearLayoutManager layoutManager;

        final LinearLayout expandLayout;
        final LinearLayout collapseLayout;
        final ProgressBar progressBar;

        ConfirmShipmentAdapterViewHolder(View view) {
            super(view);

            shipmentIdTextView = (TextView) view.findViewById(R.id.shipment_id_text);
            shipmentStatusTextView = (TextView) view.findViewById(R.id.shipment_status);
            labelTextView = (TextView) view.findViewById(R.id.label);
            shipperTextView = (TextView) view.findViewById(R.id.shipper_text);
            expandLayout = (LinearLayout) view.findViewById(R.id.expand);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            collapseLayout = (LinearLayout) view.findViewById(R.id.collapseLayout);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            skuTextView = (TextView) view.findViewById(R.id.inventoryTextView);
            sentTextView = (TextView) view.findViewById(R.id.soldTextView);
            receivedTextView = (TextView) view.findViewById(R.id.receivedTextView);


            layoutManager = new LinearLayoutManager(mContext);
            recyclerView.setLayoutManager(layoutManager);

            labelTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBackgroundGreyDark));

            shipmentAdapter = new ShipmentItemAdapter(mContext);
            recyclerView.setAdapter(shipmentAdapter);
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The nested list's visibility is the card's open or closed state. onBindViewHolder
            // resets it to GONE, so a rebound card always starts closed.
            if (recyclerView.getVisibility() != View.VISIBLE) {

                String member = packages.get(getAdapterPosition());
                Document doc = Jsoup.parse(member);
                String shipment_id = doc.select("ShipmentId").first().text();


                // Each "member" under the first Items element is one product line of this
                // shipment.
                Elements products = doc.select("Items").first().select("member");
                Vector<ContentValues> cVVector = new Vector<>();
                for (int i = 0; i < products.size(); i++){
                    Element product = products.get(i);
                    ContentValues shipmentItemValues = new ContentValues();
                    shipmentItemValues.put("shipment_id", shipment_id);
                    // Every inserted row starts with received set to 0. sent takes the Quantity
                    // text as given, and the SellerSKU becomes the row's _id.
                    shipmentItemValues.put("received", 0);
                    shipmentItemValues.put("sent", product.select("Quantity").first().text());
                    shipmentItemValues.put("_id", product.select("SellerSKU").first().text());
                    cVVector.add(shipmentItemValues);

                }
                // bulkInsert is only called when at least one product was found.
                if ( cVVector.size() > 0 ) {
                    ContentValues[] cvArray = new ContentValues[cVVector.size()];
                    cVVector.toArray(cvArray);
                    mContext.getContentResolver().bulkInsert(AmznContract.ShipmentItemsEntry.CONTENT_URI, cvArray);
                }

                // Reads back this shipment's item rows using ShipmentFragment's projection,
                // filtered by shipment_id both in the URI and in the selection.
                Cursor c = mContext.getContentResolver().query(
                        AmznContract.ShipmentItemsEntry.buildItemUri(shipment_id),
                        ShipmentFragment.ITEM_COLUMNS,
                        "shipment_id = ?",
                        new String[] { shipment_id },
                        null
                );

                // The nested list is filled before expand runs, because expand measures the view
                // to find its target height.
                shipmentAdapter.swapCursor(c);

                expand(recyclerView, this);
                return;
            }
            // Reached only when the nested list is already visible, so this tap closes the card.
            Utils.collapse(recyclerView);
        }
    }

    /**
     * The owner supplies this callback. In this adapter, autoScroll is called when an expansion
     * finishes.
     */
    public static interface ShipmentAdapterOnClickHandler {
        void onClick(ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder vh, View v);
        void autoScroll(ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder holder);
    }

    public ConfirmShipmentAdapter(Context context, ShipmentAdapterOnClickHandler dh, Vector<String> input) {
        mContext = context;
        mClickHandler = dh;
        mEmptyView = null;
        packages = input;
    }

    /**
     * Measures the view's natural height and sets it to 1 px, then animates the height up to that
     * value. On the last frame it switches to WRAP_CONTENT.
     */
    private void expand(final View v, final ConfirmShipmentAdapterViewHolder vh) {
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // The height is set before the view is made visible, so the view first appears nearly
        // closed instead of at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height scales with progress; for example, a 300 px target at 0.5 gives 150
                // px. WRAP_CONTENT on the final frame lets the list resize later if its contents
                // change.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only after the card is fully open, so the owner sees the final height of
                // the holder.
                mClickHandler.autoScroll(vh);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(a);
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_FIRST;
    }

    @Override
    public ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Cards can only be inflated into a RecyclerView parent; any other parent throws.
        if (parent instanceof RecyclerView) {
            int layoutId;

            layoutId = R.layout.recycler_view_shipment;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutId, parent, false);
            view.setFocusable(true);
            return new ConfirmShipmentAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }

    }

    @Override
    public void onBindViewHolder(final ConfirmShipmentAdapter.ConfirmShipmentAdapterViewHolder holder, int position) {
        // The stored XML is parsed again on every bind. Each first() lookup assumes the named
        // element is present.
        String member = packages.get(position);

        Document doc = Jsoup.parse(member);

        String shipment_id = doc.select("ShipmentId").first().text();
        holder.shipmentIdTextView.setText( shipment_id );

        String status = doc.select("LabelPrepType").first().text();

        holder.shipmentStatusTextView.setText( status );

        // NO_LABEL is shown green and AMAZON_LABEL orange. Any other prep type is shown red.
        if(status.equals("NO_LABEL"))
        {
            holder.shipmentStatusTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        } else {
            if (status.equals("AMAZON_LABEL")) {
                holder.shipmentStatusTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
            } else {
                holder.shipmentStatusTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));
            }
        }
        Elements products = doc.select("Items").first().select("member");


        int shipped = 0;

        // Adds up the item quantities: items with 10 and 5 units show 2 SKUs and 15 sent. parseInt
        // throws if a Quantity is not an integer.
        for (int i = 0; i < products.size(); i++){
            shipped += Integer.parseInt(products.get(i).select("Quantity").first().text());
        }

        holder.skuTextView.setText(String.format(Locale.US, "%1$d", products.size()));
        holder.sentTextView.setText(String.format(Locale.US, "%1$d", shipped));
        // The received count is always shown as 0 here.
        holder.receivedTextView.setText(String.format(Locale.US, "%1$d", 0));


        // Builds a line such as "Name, Line1, City, ST 12345" from the first matching element of
        // each field.
        String address = doc.select("Name").first().text() + ", ";
        address += doc.select("AddressLine1").first().text() + ", ";
        address += doc.select("City").first().text() + ", ";
        address += doc.select("StateOrProvinceCode").first().text() + " ";
        address += doc.select("PostalCode").first().text();
        holder.labelTextView.setText( address );
        holder.shipperTextView.setText("Ship To:");

        // A recycled holder may still be open from another shipment, so every bind closes the
        // nested list.
        holder.recyclerView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return (packages == null) ? 0 : packages.size();
    }

}
