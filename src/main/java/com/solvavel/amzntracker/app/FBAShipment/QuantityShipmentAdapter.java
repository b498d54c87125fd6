/*
 * Shows the selected products in a grid with an editable quantity per row, and records each typed
 * quantity in a SparseIntArray keyed by adapter position. QuantityShipmentFragment supplies the
 * cursor through swapCursor, and onBindViewHolder reads display columns using that fragment's COL_
 * indexes. Each bind attaches a fresh TextWatcher tied to the bound position. Because RecyclerView
 * reuses holders, the previous watcher must be removed before setText; otherwise restoring a value
 * would write into the old position. getQuantityItems exposes the live array so the fragment can
 * collect one quantity per row.
 */
package com.solvavel.amzntracker.app.FBAShipment;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvavel.amzntracker.app.R;

import java.util.Locale;

public class QuantityShipmentAdapter extends RecyclerView.Adapter<QuantityShipmentAdapter.QuantityShipmentAdapterViewHolder> {

    private final Context mContext;

    private View mEmptyView;
    private int lastPosition = -1;
    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    public static int animateDeletePosition = -1;
    public static int animateAddPosition = -1;
    private boolean mShowHeader;
    private SparseBooleanArray selectedItems;
    /**
     * Maps a position to its last parsed quantity; a row whose text is empty or not an integer has
     * no key, which get(position, -1) reports as -1.
     */
    private SparseIntArray quantityItems;
    private Cursor mCursor;

    public QuantityShipmentAdapter(Context context) {
        mContext = context;
        mEmptyView = null;
        selectedItems = new SparseBooleanArray();
        quantityItems = new SparseIntArray();
    }

    @Override
    public QuantityShipmentAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only a RecyclerView parent is accepted; any other parent throws.
        if ( viewGroup instanceof RecyclerView ) {
            int layoutId = R.layout.recycler_view_quantity_shipment;

            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            view.setFocusable(true);

            return new QuantityShipmentAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the cursor but always returns one type, so every row uses the same layout.
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    @Override
    public void onBindViewHolder(QuantityShipmentAdapterViewHolder holder, int position) {
        // Must run before the reads below; the COL_ indexes come from
        // QuantityShipmentFragment.PRODUCT_COLUMNS.
        mCursor.moveToPosition(position);

        // Glide Library load thumbnail if available
        Glide
                .with(mContext)
                .load(mCursor.getString(QuantityShipmentFragment.COL_IMAGE_URL))
                .fitCenter()
                .into(holder.iconImageView);

        holder.titleTextView.setText(mCursor.getString(QuantityShipmentFragment.COL_TITLE));
        holder.inventoryTextView.setText(String.format(Locale.US, "%1$s", mCursor.getString(QuantityShipmentFragment.COL_INVENTORY)));

        // Detach the watcher of the previously bound position before changing the text
        if (holder.quantityWatcher != null) {
            holder.quantityEditText.removeTextChangedListener(holder.quantityWatcher);
        }

        // -1 marks a missing entry, so a stored quantity of -1 also shows as an empty field. No
        // watcher is attached during setText, so restoring the text writes nothing back.
        if(quantityItems.get(position, -1) != -1) {
            holder.quantityEditText.setText(String.valueOf(quantityItems.get(position)));
        } else {
            // Clearing the field stops a recycled holder from showing the number typed for its
            // previous row.
            holder.quantityEditText.setText(null);
        }
        // The watcher captures this bind's position, so edits go to the row the holder shows now;
        // the holder keeps it so the next bind can detach it.
        holder.quantityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Each edit parses the whole text: "12" stores 12, while an empty field, a
                    // lone "-" or a value past int range throws NumberFormatException and removes
                    // the key.
                    quantityItems.put(position, Integer.parseInt(s.toString()));
                } catch(NumberFormatException ne){
                    quantityItems.delete(position);
                }
            }
        };
        // Attached only after setText, so the restored value is not parsed back into the array.
        holder.quantityEditText.addTextChangedListener(holder.quantityWatcher);
    }

    @Override
    public int getItemCount() {
        return null == mCursor ? 0 : mCursor.getCount();
    }

    /**
     * These rows take no clicks; all input goes through quantityEditText.
     */
    class QuantityShipmentAdapterViewHolder extends RecyclerView.ViewHolder {

        final TextView titleTextView;
        final TextView inventoryTextView;
        final ImageView iconImageView;
        final EditText quantityEditText;
        // Watcher tied to the position this holder is currently bound to
        TextWatcher quantityWatcher;

        QuantityShipmentAdapterViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            inventoryTextView = (TextView) view.findViewById(R.id.inventoryTextView);
            iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
            quantityEditText = (EditText) view.findViewById(R.id.quantityEditText);
        }
    }

    /**
     * Rows are rebound against the new cursor, but quantityItems keeps its position keys across
     * swaps.
     */
    public void swapCursor(Cursor newCursor) {
        mCursor = newCursor;
        notifyDataSetChanged();
        if (null != mEmptyView) {
            mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    /**
     * Returns the live array, not a copy, so it reflects every later edit.
     */
    public SparseIntArray getQuantityItems() {
        return quantityItems;
    }

    public Cursor getCursor() {
        return mCursor;
    }
}
