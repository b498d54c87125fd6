/*
 * Shows address rows from a cursor as a list where at most one row is marked as chosen. The owning
 * fragment passes in cursors through swapCursor. Each bind moves that shared cursor to the row's
 * position and reads columns by the fragment's COL_ constants. Clicking a row toggles the one
 * selected position, stored in selectedItem and read back through getSelected, and redraws the
 * rows involved so the check mark follows the choice.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvavel.amzntracker.app.R;

public class AddressShipmentAdapter extends RecyclerView.Adapter<AddressShipmentAdapter.AddressShipmentAdapterViewHolder> {
    private final Context mContext;
    private int lastPosition = -1;
    private boolean mShowHeader;
    private View mEmptyView;
    /**
     * Position of the chosen row, or -1 (the same value as RecyclerView.NO_POSITION) when none.
     * Every view holder reads and writes it because they are inner instances of this adapter.
     */
    private int selectedItem;
    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * Set only by swapCursor and may be null, in which case getItemCount reports zero rows.
     */
    private Cursor mCursor;

    public AddressShipmentAdapter(Context context) {
        mContext = context;
        mEmptyView = null;
        selectedItem = -1;
    }

    @Override
    public AddressShipmentAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Rows can only be inflated into a RecyclerView parent; any other parent throws.
        if (parent instanceof RecyclerView) {
            int layoutId;

            layoutId = R.layout.recycler_view_address_shipment;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            view.setFocusable(true);
            return new AddressShipmentAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }

    }

    @Override
    public int getItemViewType(int position) {
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    public int getSelected() {
        return selectedItem;
    }

    @Override
    public void onBindViewHolder(AddressShipmentAdapterViewHolder holder, int position) {
        // The cursor is shared with getItemViewType and the fragment's getAddressId, so it must be
        // repositioned before every column read. The column indices must match
        // AddressShipmentFragment.ADDRESS_COLUMNS.
        mCursor.moveToPosition(position);
        holder.nameTextView.setText(mCursor.getString(AddressShipmentFragment.COL_NAME));
        holder.addressLine1TextView.setText(mCursor.getString(AddressShipmentFragment.COL_ADDRESS_LINE_1));
        // City, state code and postal code are joined into one line, e.g. "Austin", "TX", "78701"
        // becomes "Austin, TX 78701".
        holder.cityTextView.setText(mCursor.getString(AddressShipmentFragment.COL_CITY) + ", " + mCursor.getString(AddressShipmentFragment.COL_STATE_CODE) + " " + mCursor.getString(AddressShipmentFragment.COL_POSTAL_CODE));
        // Only the selected position shows its mark. Rebinding the previously selected row is what
        // hides its mark again.
        if(selectedItem == position) {
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE );
        }
    }

    @Override
    public int getItemCount() {
        return (mCursor == null) ? 0 : mCursor.getCount();
    }

    /**
     * Replaces the cursor reference, redraws every row, and then, if an empty view was set, shows
     * it only when there are zero rows.
     */
    public void swapCursor(Cursor newCursor) {
        mCursor = newCursor;
        notifyDataSetChanged();
        if (null != mEmptyView) {
            mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }


    /**
     * Declared as an inner class so its click handler can change the adapter's selectedItem and
     * call its notify methods.
     */
    class AddressShipmentAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView nameTextView;
        final TextView addressLine1TextView;
        final TextView cityTextView;
        final View checkbox;

        AddressShipmentAdapterViewHolder(View view) {
            super(view);
            nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            addressLine1TextView = (TextView) view.findViewById(R.id.addressline1TextView);
            cityTextView = (TextView) view.findViewById(R.id.cityTextView);
            checkbox = view.findViewById(R.id.checkbox);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the selected row clears the selection. Tapping any other row selects it and
            // redraws the old one. Example: with row 2 selected, tapping row 5 sets selectedItem
            // to 5 and rebinds rows 2 and 5.
            if(selectedItem == getAdapterPosition()) {
                selectedItem = RecyclerView.NO_POSITION;
            } else {
                int previousItem = selectedItem;
                selectedItem = getAdapterPosition();
                notifyItemChanged(previousItem);
            }
            // The tapped row is always rebound so its mark matches the new selection state.
            notifyItemChanged(getAdapterPosition());
        }
    }

}
