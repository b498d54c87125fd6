/*
 * Binds rows of the search cursor to list items showing the image, title, category, seller count,
 * rank, buy-box price, fee and price minus fee. The activity supplies the cursor through
 * swapCursor and passes a click handler to the constructor; each row click is forwarded to that
 * handler with its view holder so the caller can find the row. Column positions come from
 * SearchActivity's COL_ constants.
 */
package com.solvavel.amzntracker.app;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solvavel.amzntracker.app.Utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.Locale;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchAdapterViewHolder> {

    private Cursor mCursor;

    private int lastPosition = -1;
    final private Context mContext;
    private View mEmptyView;

    final private SearchAdapterOnClickHandler mClickHandler;

    private boolean mShowHeader;
    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Implemented by SearchActivity; onClick receives the holder so the caller can map it to an
     * adapter position.
     */
    public interface SearchAdapterOnClickHandler {
        void onClick(SearchAdapterViewHolder vh, View v);
        void autoScroll(SearchAdapterViewHolder vh);
    }

    /**
     * Looks up each item's views once when the holder is created, so binding only sets text,
     * colors and images.
     */
    public class SearchAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleTextView;
        public final TextView sellersTextView;
        public final TextView bsrTextView;
        public final TextView soldTextView;

        public final TextView buyBoxPriceTextView;

        public final TextView sellPriceTextView;

        public final ImageView iconImageView;

        public final TextView profitPriceTextView;
        public final TextView totalPriceTextView;
        public final TextView categoryTextView;


        public SearchAdapterViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            sellersTextView = (TextView) view.findViewById(R.id.sellersTextView);
            bsrTextView = (TextView) view.findViewById(R.id.bsrTextView);
            soldTextView = (TextView) view.findViewById(R.id.soldTextView);
            buyBoxPriceTextView = (TextView) view.findViewById(R.id.buyBoxPriceTextView);

            sellPriceTextView = (TextView) view.findViewById(R.id.sellPriceForTextView);
            iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
            profitPriceTextView = (TextView) view.findViewById(R.id.profitPriceTextView);

            totalPriceTextView = (TextView) view.findViewById(R.id.totalPriceTextView);

            categoryTextView = (TextView) view.findViewById(R.id.categoryTextView);

            // The whole row is the click target.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            mClickHandler.onClick(this, v);
        }
    }

    public SearchAdapter(Context context, SearchAdapterOnClickHandler dh) {
        mContext = context;
        mClickHandler = dh;
        mEmptyView = null;
    }

    @Override
    public SearchAdapter.SearchAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if ( viewGroup instanceof RecyclerView ) {
            int layoutId = R.layout.recycler_view_job_search;
            // Passing the parent with attachToRoot false gives the layout its params without
            // adding the view to the parent here.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            view.setFocusable(true);
            return new SearchAdapterViewHolder(view);
        } else {
            // Any parent that is not a RecyclerView is rejected.
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports VIEW_TYPE_FIRST, so all items use the one layout inflated in
        // onCreateViewHolder.
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    @Override
    public void onBindViewHolder(final SearchAdapter.SearchAdapterViewHolder holder, int position) {

        // Positions the shared cursor on this row before any reads; the activity's click handler
        // moves this same cursor.
        mCursor.moveToPosition(position);
        Glide.with(mContext).load(mCursor.getString(SearchActivity.COL_IMAGE_URL)).fitCenter().into(holder.iconImageView);

        // Groups digits with commas, so a rank of 1234567 shows as 1,234,567.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        holder.titleTextView.setText(mCursor.getString(SearchActivity.COL_TITLE));
        try {
            holder.categoryTextView.setText(URLDecoder.decode(Utils.getJungleCategory(mCursor.getString(SearchActivity.COL_CATEGORY)), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        holder.sellersTextView.setText(String.format(Locale.US, "%1$s", mCursor.getString(SearchActivity.COL_SELLERS)));
        holder.bsrTextView.setText(String.format(Locale.US, "%1$s", formatter.format(mCursor.getInt(SearchActivity.COL_BSR))));
        holder.buyBoxPriceTextView.setText(String.format(Locale.US, "$%1$.2f", mCursor.getDouble(SearchActivity.COL_BUY_BOX_PRICE)));
        holder.profitPriceTextView.setText(String.format(Locale.US, "$%1$.2f", mCursor.getDouble(SearchActivity.COL_FBA_FEES)));

        // Shows buy-box price minus fee; for example 24.99 minus 7.50 shows as $17.49.
        holder.totalPriceTextView.setText(String.format(Locale.US, "$%1$.2f", (mCursor.getDouble(SearchActivity.COL_BUY_BOX_PRICE) - mCursor.getDouble(SearchActivity.COL_FBA_FEES))));

        // Green only when the stored seller flag is exactly the string "true"; any other value,
        // including null, gives red.
        if (Boolean.toString(true).equals(mCursor.getString(SearchActivity.COL_BUY_BOX_SELLER))) {
            holder.buyBoxPriceTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        } else {
            holder.buyBoxPriceTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));
        }

        // Seven or more characters, as in $100.00, drop the size from 18sp to 16sp.
        if (holder.buyBoxPriceTextView.getText().length() >= 7) {
            holder.buyBoxPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            holder.buyBoxPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }

    @Override
    public int getItemCount() {
        // Zero when no cursor is set, for example after onLoaderReset passes null.
        return ( null == mCursor ) ? 0 : mCursor.getCount();
    }

    /**
     * Does not close the previous cursor; notifyDataSetChanged rebinds every item. mEmptyView is
     * only toggled when set, and the constructor leaves it null.
     */
    public void swapCursor(Cursor newCursor) {
        mCursor = newCursor;
        notifyDataSetChanged();

        if (null != mEmptyView) {
            mEmptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public Cursor getCursor()
    {
        return mCursor;
    }

}
