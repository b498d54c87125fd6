package com.solvavel.amzntracker.app;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

/**
 * {@link RecyclerView.Adapter} that can display a {@link AccountAdapterViewHolder}
 */
public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountAdapterViewHolder> {

    public static int animateDeletePosition = -1; //remove
    public static int animateAddPosition = -1; // add
    private Cursor mCursor;
    private boolean mShowHeader;
    private final AccountAdapterOnClickHandler mClickHandler;
    private View mEmptyView;
    private int lastPosition = -1;
    private final Context mContext;

    /**
     * Cache of the children views for an account list item.
     */
    class AccountAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView sellerTextView;
        final TextView totalTextView;
        final TextView active_text;
        final TextView inactive_text;


        AccountAdapterViewHolder(View view) {
            super(view);
            sellerTextView = (TextView) view.findViewById(R.id.sellerTextView);
            totalTextView = (TextView) view.findViewById(R.id.totalTextView);
            active_text = (TextView) view.findViewById(R.id.active_text);
            inactive_text = (TextView) view.findViewById(R.id.inactive_text);
            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            mClickHandler.onClick(this, v);
        }


    }

    /**
     * The interface that receives onClick messages.
     */
    public interface AccountAdapterOnClickHandler {
        void onClick(AccountAdapterViewHolder vh, View v);

    }

    public AccountAdapter(Context context, AccountAdapterOnClickHandler dh) {
        mContext = context;
        mClickHandler = dh;
        mEmptyView = null;
    }

    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    /**
     * This gets called when each new ViewHolder is created. This happens when the RecyclerView
     * is laid out. Enough ViewHolders will be created to fill the screen and allow for scrolling.
     *
     * @param viewGroup The ViewGroup that these ViewHolders are contained within.
     * @param viewType  If your RecyclerView has more than one type of item which you can set it
     *                  using getItemViewType(int) method.
     * @return A new AccountAdapterViewHolder that holds the View for each list item
     */
    @Override
    public AccountAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewGroup instanceof RecyclerView) {
            int layoutId = R.layout.recycler_view_accounts;
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(layoutId,viewGroup,false);
            view.setFocusable(true);
            return new AccountAdapterViewHolder(view);
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_FIRST;
    }

    /**
     * Called by the RecyclerView to display the data at the specified position. In this method,
     * we update the contents of the ViewHolder to display the seller ID, the marketplace and
     * whether the account is the active one for this particular position.
     *
     * @param accountAdapterViewHolder The ViewHolder which should be updated to represent the
     *                                contents of the item at the given position in the data set.
     * @param position                 The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(AccountAdapterViewHolder accountAdapterViewHolder, int position) {

        mCursor.moveToPosition(position);

        String sellerId = "Seller ID: " + mCursor.getString(1);
        accountAdapterViewHolder.sellerTextView.setText(sellerId);

        String  mpName= Utils.getMarketplaceName(mCursor.getString(3));
        accountAdapterViewHolder.totalTextView.setText("MarketPlace: " + mpName);


        if(mCursor.getString(0).equals(new AuthPreferences(mContext).getAccountId()))
        {
            accountAdapterViewHolder.active_text.setVisibility(View.VISIBLE);
            accountAdapterViewHolder.inactive_text.setVisibility(View.GONE);

        }
        else
        {
            accountAdapterViewHolder.inactive_text.setVisibility(View.VISIBLE);
            accountAdapterViewHolder.active_text.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        if (null == mCursor) return 0;
        return mCursor.getCount();
    }

    /**
     * Swaps the cursor used by the AccountAdapter for its account data. When this method is
     * called, we assume we need to completely reset our list, so we call notifyDataSetChanged
     * to clear out any stale views.
     *
     * @param newCursor The new cursor to be used by the adapter
     */
    public void swapCursor(Cursor newCursor) {
        mCursor = newCursor;
        notifyDataSetChanged();

        if (null != mEmptyView) {
            mEmptyView.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the cursor currently used by the adapter. May be null.
     *
     * @return the current cursor
     */
    public Cursor getCursor() {
        return mCursor;
    }
}
