/*
 * Binds one row per shipment item from a cursor laid out as ShipmentFragment.ITEM_COLUMNS, showing
 * the product image, title and sent and received counts. The cursor arrives through swapCursor,
 * which a ShipmentAdapter holder calls when its expand area is tapped; before that the list has
 * zero rows. No click listeners are set on these rows.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvavel.amzntracker.app.R;

import java.util.Locale;

/**
 * {@link ShipmentItemAdapter} exposes a list of account shipment Items
 * from a {@link android.database.Cursor} to a
 * {@link android.support.v7.widget.RecyclerView}.
 */
public class ShipmentItemAdapter extends RecyclerView.Adapter<ShipmentItemAdapter.ShipmentItemAdapterViewHolder> {

    /**
     * Used to start Glide image loads and to resolve colors.
     */
    private final Context mContext;
    public static int animateDeletePosition = -1;
    public static int animateAddPosition = -1;
    private int lastPosition = -1;
    private boolean mShowHeader;

    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Item rows; null means zero rows.
     */
    private Cursor mCursor;

    /**
     * Null from the constructor; swapCursor touches it only when it is set.
     */
    private View mEmptyView;

    /**
     * Cache of the children views for a recycler_view_shipment_item list item.
     */
    class ShipmentItemAdapterViewHolder extends RecyclerView.ViewHolder {

        final TextView titleTextView;
        final TextView sentTextView;
        final TextView receivedTextView;
        final ImageView iconImageView;

        /**
         * Looks up the four views once per holder so that binding only sets their content.
         */
        ShipmentItemAdapterViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            sentTextView = (TextView) view.findViewById(R.id.inventoryTextView);
            receivedTextView = (TextView) view.findViewById(R.id.soldTextView);
            iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        }
    }

    public ShipmentItemAdapter(Context context) {
        mContext = context;
        mEmptyView = null;
    }

    @Override
    public ShipmentItemAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only a RecyclerView parent is accepted; any other parent throws.
        if ( parent instanceof RecyclerView ) {
            int layoutId = R.layout.recycler_view_shipment_item;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            view.setFocusable(true);
            return new ShipmentItemAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // All positions share one view type and one layout.
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    @Override
    public void onBindViewHolder(ShipmentItemAdapterViewHolder holder, int position) {
        mCursor.moveToPosition(position);

        // Glide loads the image asynchronously into the holder's ImageView, scaled to fit its
        // bounds.
        String imageUrl = mCursor.getString(ShipmentFragment.COL_ITEM_IMAGE_URL);
        //loading the image
        Glide.with(mContext).load(imageUrl)
                .fitCenter()
                .into(holder.iconImageView);

        String title = mCursor.getString(ShipmentFragment.COL_ITEM_TITLE);
        holder.titleTextView.setText(title);

        // Counts are read as ints for the color choice, while the labels show the column text as
        // stored.
        int sent = mCursor.getInt(ShipmentFragment.COL_ITEM_SENT);
        int received = mCursor.getInt(ShipmentFragment.COL_ITEM_RECEIVED);
        holder.receivedTextView.setText(String.format(Locale.US, "%1$s", mCursor.getString(ShipmentFragment.COL_ITEM_RECEIVED)));
        holder.sentTextView.setText(String.format(Locale.US, "%1$s", mCursor.getString(ShipmentFragment.COL_ITEM_SENT)));
        // Same rule as the shipment card: equal counts are green, more received than sent is
        // orange, fewer is red; 4 sent with 6 received is orange.
        if (sent == received)
            holder.receivedTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        else if(sent < received)
            holder.receivedTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
        else holder.receivedTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));

    }

    @Override
    public int getItemCount() {
        // A null cursor counts as zero rows.
        return mCursor == null?0:mCursor.getCount();
    }

    /**
     * Swaps the cursor used by the ShipmentItemAdapter for its shipment items data, refreshing the
     * list with new data.
     *
     * @param cursor The new cursor to be used
     */
    public void swapCursor(Cursor cursor) {
        mCursor = cursor;
        // Every visible item rebinds from the new cursor.
        notifyDataSetChanged();

        if ( null != mEmptyView ) {
            mEmptyView.setVisibility(getItemCount() == 0?View.VISIBLE:View.GONE);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

}
