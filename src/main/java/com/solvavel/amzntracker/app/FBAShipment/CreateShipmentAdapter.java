/*
 * Shows product rows from a Cursor in a grid and lets the user tap each row on or off. The owning
 * fragment hands in query results through swapCursor. onBindViewHolder reads the title, image URL
 * and inventory using the column indexes declared on CreateShipmentFragment. Tap state lives in a
 * SparseBooleanArray keyed by adapter position. The fragment later reads both that array and the
 * cursor to turn selected positions into SKUs, so both must describe the same row order.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvavel.amzntracker.app.R;

import java.util.Locale;

public class CreateShipmentAdapter extends RecyclerView.Adapter<CreateShipmentAdapter.CreateShipmentAdapterViewHolder> {

    private final Context mContext;

    private View mEmptyView;
    private int lastPosition = -1;
    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    public static int animateDeletePosition = -1;
    public static int animateAddPosition = -1;
    private boolean mShowHeader;
    /**
     * Holds only selected positions, mapped to true; deselecting deletes the key rather than
     * storing false, so size() counts current selections. Keys are positions, not row ids, and
     * swapCursor leaves them as they are.
     */
    private SparseBooleanArray selectedItems;
    private Cursor mCursor;

    public CreateShipmentAdapter(Context context) {
        mContext = context;
        mEmptyView = null;
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public CreateShipmentAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only a RecyclerView parent is accepted; any other parent throws instead of inflating a
        // row.
        if ( viewGroup instanceof RecyclerView ) {
            int layoutId = R.layout.recycler_view_create_shipment;

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            view.setFocusable(true);

            return new CreateShipmentAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the cursor but always returns the same type, and onCreateViewHolder ignores
        // viewType, so every row gets one layout.
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    @Override
    public void onBindViewHolder(CreateShipmentAdapterViewHolder holder, int position) {
        // The cursor is shared across rows, so it must be moved before the reads below; the COL_
        // indexes must match the order of CreateShipmentFragment.PRODUCT_COLUMNS.
        mCursor.moveToPosition(position);

        // Glide Library load thumbnail if available
        Glide
                .with(mContext)
                .load(mCursor.getString(CreateShipmentFragment.COL_IMAGE_URL))
                .fitCenter()
                .into(holder.iconImageView);

        holder.titleTextView.setText(mCursor.getString(CreateShipmentFragment.COL_TITLE));
        // The %1$s format prints the inventory column as text, so a null value shows as the word
        // null.
        holder.inventoryTextView.setText(String.format(Locale.US, "%1$s", mCursor.getString(CreateShipmentFragment.COL_INVENTORY)));

        // The checkbox is reset from selectedItems on every bind, so a recycled holder shows its
        // new position's state, not the old one's.
        if (selectedItems.get(position, false)) {
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 before the first swapCursor and after a reset to null, so RecyclerView binds
        // nothing while mCursor is absent.
        return null == mCursor ? 0 : mCursor.getCount();
    }

    class CreateShipmentAdapterViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final TextView titleTextView;
        final TextView inventoryTextView;
        final ImageView iconImageView;
        final View checkbox;

        CreateShipmentAdapterViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            inventoryTextView = (TextView) view.findViewById(R.id.inventoryTextView);
            iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
            checkbox = view.findViewById(R.id.checkbox);
            // The whole row is the click target; the listener sits in the holder so it can read
            // getAdapterPosition at tap time.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Toggles by presence: a selected position is removed, an unselected one is put as
            // true, and then only that item is rebound so the checkbox updates.
            if (selectedItems.get(getAdapterPosition(), false)) {
                selectedItems.delete(getAdapterPosition());
            } else {
                selectedItems.put(getAdapterPosition(), true);
            }
            notifyItemChanged(getAdapterPosition());
        }

    }

    /**
     * The old cursor is not closed here; every row is rebound, and the empty view is only toggled
     * once mEmptyView is set, which the constructor leaves null.
     */
    public void swapCursor(Cursor newCursor) {
        mCursor = newCursor;
        notifyDataSetChanged();
        if (null != mEmptyView) {
            mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the live array, not a copy, so the caller sees later taps.
     */
    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * May be null before the loader delivers data or after a reset.
     */
    public Cursor getCursor() {
        return mCursor;
    }
}
