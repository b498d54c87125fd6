/*
 * Binds rows of a product cursor into expandable RecyclerView cards that show listing, sales and
 * profit figures for the current seller account. onBindViewHolder reads product columns by the
 * SalesFragment COL_ indexes, then runs three order queries per row to total units and revenue
 * since three cutoffs. It also wires a switch that flips those history figures between unit counts
 * and net profit. Editing the listing price or wholesale cost writes the product row through the
 * content resolver, and a listing-price change is also sent as a price feed on a background task.
 * Host code supplies data through swapCursor and receives title clicks and post-expansion scroll
 * requests through SalesAdapterOnClickHandler.
 */
package com.solvavel.amzntracker.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.solvavel.amzntracker.app.Utils.Signature;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Row data comes from the single cursor in mCursor. Both getItemViewType and onBindViewHolder move
 * its position, so code that reads mCursor between binds sees whichever row was positioned last.
 */
public class SalesAdapter extends RecyclerView.Adapter<SalesAdapter.SalesAdapterViewHolder> {

    /**
     * getItemViewType only ever returns VIEW_TYPE_FIRST, and onCreateViewHolder inflates the same
     * layout whatever type it is given.
     */
    private static final int VIEW_TYPE_FIRST = 0;
    private static final int VIEW_TYPE_LATER = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    public static int animateDeletePosition = -1;
    public static int animateAddPosition = -1;

    private int lastPosition = -1;

    /**
     * Must be an Activity whenever the editor or button listeners fire, because they cast it to
     * Activity to find the focused window when hiding the keyboard. It also serves Glide, the
     * content resolver and AuthPreferences.
     */
    final private Context mContext;
    private final SalesAdapterOnClickHandler mClickHandler;
    private Cursor mCursor;
    private boolean mShowHeader;
    /**
     * Null from the constructor. When it is set, swapCursor shows it for an empty or absent cursor
     * and hides it otherwise.
     */
    private View mEmptyView;

    /**
     * Creates a SalesAdapter.
     *
     * @param context      used to talk to the UI and app resources
     * @param clickHandler The on-click handler for this adapter. This single handler is called
     *                     when an item is clicked.
     */
    public SalesAdapter(Context context, SalesAdapterOnClickHandler clickHandler) {
        mContext = context;
        mClickHandler = clickHandler;
        mEmptyView = null;
    }

    /**
     * Grows v from a 1-pixel height to its measured wrap-content height, then asks the click
     * handler to scroll vh into view. The view is measured before it is made visible so the final
     * height is known up front. The duration in milliseconds equals the height in dp, so 300 px at
     * density 2 takes 150 ms.
     */
    private void expand(final View v, final SalesAdapterViewHolder vh) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Intermediate frames use a fraction of the target in pixels, for example 150 px
                // at interpolatedTime 0.5 for a 300 px target. The last frame switches to
                // WRAP_CONTENT so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only after the final frame, so the scroll uses the fully expanded height.
                mClickHandler.autoScroll(vh);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(a);
    }

    @Override
    public SalesAdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        int layoutId;
        // The layout is chosen only by the parent type; any parent other than a RecyclerView fails
        // at once with a RuntimeException.
        if (viewGroup instanceof RecyclerView) {
            layoutId = R.layout.recycler_view_job_first;
        } else {
            throw new RuntimeException("Not bound to RecyclerViewSelection");
        }

        View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(layoutId, viewGroup, false);

        view.setFocusable(true);
        return new SalesAdapterViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions the shared cursor as a side effect; the returned type is constant.
        mCursor.moveToPosition(position);
        return VIEW_TYPE_FIRST;
    }

    @Override
    public void onBindViewHolder(final SalesAdapterViewHolder holder, int position) {
        // Every read below uses this row. The SKU is read from it for each order query before
        // anything else can move the cursor.
        mCursor.moveToPosition(position);

        Glide.with(mContext)
                .load(mCursor.getString(SalesFragment.COL_IMAGE_URL))
                .fitCenter()
                .into(holder.iconImageView);

        // Groups thousands with separators from the default locale, e.g. 1234567 becomes
        // 1,234,567. The switch listener captures it to re-render counts later.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        holder.titleTextView.setText(mCursor.getString(SalesFragment.COL_TITLE));

        // A null category clears the text so a recycled holder does not keep the previous row's
        // category. Otherwise the value is mapped through Utils.getJungleCategory and URL-decoded
        // as UTF-8.
        if (!mCursor.isNull(SalesFragment.COL_CATEGORY)) {
            try {
                holder.categoryTextView.setText(URLDecoder.decode(Utils.getJungleCategory(mCursor.getString(SalesFragment.COL_CATEGORY)), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            holder.categoryTextView.setText(null);
        }

        holder.inventoryTextView.setText(String.format(Locale.US, "%1$s", mCursor.getString(SalesFragment.COL_INVENTORY)));
        holder.sellersTextView.setText(String.format(Locale.US, "%1$s Sellers", mCursor.getString(SalesFragment.COL_SELLERS)));
        holder.bsrTextView.setText(String.format(Locale.US, "#%1$s", formatter.format(mCursor.getInt(SalesFragment.COL_BSR))));
        holder.buyBoxPriceTextView.setText(String.format(Locale.US, "$%1$.2f", mCursor.getDouble(SalesFragment.COL_BUY_BOX_PRICE)));
        holder.sellPriceTextView.setText(String.format(Locale.US, "$%1$.2f", mCursor.getDouble(SalesFragment.COL_SELL_PRICE)));
        // Per-unit margin is sell price minus FBA fees minus wholesale cost, e.g. 25.00 - 5.00 -
        // 10.00 shows $10.00.
        holder.totalTextView.setText(String.format(Locale.US, "$%1$.2f", mCursor.getDouble(SalesFragment.COL_SELL_PRICE) - mCursor.getDouble(SalesFragment.COL_FBA_FEES) - mCursor.getDouble(SalesFragment.COL_WHOLESALE_PRICE)));

        if (mCursor.getString(SalesFragment.COL_BUY_BOX_SELLER).equals(Boolean.toString(true))) {
            holder.sellPriceTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        } else { //TODO: Test if this is not empty rather than true or false
            holder.sellPriceTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));
        }

        // Sums quantity and total_price over this SKU's orders for the current account. Only
        // orders placed on or after the cutoff that Utils.calculateDateByDuration returns for the
        // today key count, and orders with status Canceled are excluded. The same query is
        // repeated below for the week and month keys.
        Cursor c = mContext.getContentResolver().query(
                AmznContract.OrderEntry.CONTENT_URI,
                new String[]{"quantity", "total_price"},
                "orders.sku = ? AND orders.purchase_date >= ? AND orders.status != ? AND orders.account_id = ?",
                new String[]{mCursor.getString(SalesFragment.COL_SKU), Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_TODAY"), "Canceled", new AuthPreferences(mContext).getAccountId()},
                null);

        final int sold;
        final double fba_fees = mCursor.getDouble(SalesFragment.COL_FBA_FEES);
        final double wholesale_price = mCursor.getDouble(SalesFragment.COL_WHOLESALE_PRICE);

        int temp_sold = 0;
        double total_price = 0;

        // A null cursor leaves both totals at zero; every matching row adds its quantity and
        // price.
        while (c != null && c.moveToNext()) {
            temp_sold += c.getInt(0);
            total_price += c.getDouble(1);
        }

        if (c != null) {
            c.close();
        }

        // The week window feeds the 7-day count, the daily average and the inventory colour.
        c = mContext.getContentResolver().query(
                AmznContract.OrderEntry.CONTENT_URI,
                new String[]{"quantity", "total_price"},
                "orders.sku = ? AND orders.purchase_date >= ? AND orders.status != ? AND orders.account_id = ?",
                new String[]{mCursor.getString(SalesFragment.COL_SKU), Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_WEEK"), "Canceled", new AuthPreferences(mContext).getAccountId()},
                null);

        final int sold7;
        int temp_sold7 = 0;
        double total_price7 = 0;

        while (c != null && c.moveToNext()) {
            temp_sold7 += c.getInt(0);
            total_price7 += c.getDouble(1);
        }

        if (c != null) {
            c.close();
        }

        // The month window feeds only the 30-day figures.
        c = mContext.getContentResolver().query(
                AmznContract.OrderEntry.CONTENT_URI,
                new String[]{"quantity", "total_price"},
                "orders.sku = ? AND orders.purchase_date >= ? AND orders.status != ? AND orders.account_id = ?",
                new String[]{mCursor.getString(SalesFragment.COL_SKU), Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_MONTH"), "Canceled", new AuthPreferences(mContext).getAccountId()},
                null);

        final int sold30;
        int temp_sold30 = 0;
        double total_price30 = 0;

        while (c != null && c.moveToNext()) {
            temp_sold30 += c.getInt(0);
            total_price30 += c.getDouble(1);
        }

        if (c != null) {
            c.close();
        }

        // Copied into finals so the switch listener can capture them.
        sold = temp_sold;
        sold7 = temp_sold7;
        sold30 = temp_sold30;

        // Inventory colour compares stock with 7-day sales. With 10 sold in the week, 25 in stock
        // is green (at least double), 15 is orange (at least one week's worth) and 8 is red. With
        // no weekly sales, any non-negative stock is green.
        if (mCursor.getInt(SalesFragment.COL_INVENTORY) >= (sold7 * 2)) {
            holder.inventoryTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_dark));
        } else if (mCursor.getInt(SalesFragment.COL_INVENTORY) >= sold7) {
            holder.inventoryTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_orange_dark));
        } else {
            holder.inventoryTextView.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_red_dark));
        }

        final double finalTotal_price7 = total_price7;
        final double finalTotal_price30 = total_price30;

        holder.sales7TextView.setText(formatter.format(sold7));
        holder.sales30TextView.setText(formatter.format(sold30));
        // sold7 / 7 divides two ints, so the fraction is dropped before the double is formed: 20
        // sales gives 2, not 2.857.
        double avgSold = sold7 / 7;
        // The old listener is removed before the switch is reset. A recycled holder's listener
        // captured another row's totals, and setChecked(false) must not fire it and overwrite the
        // text just set.
        holder.salesPriceSwitch.setOnCheckedChangeListener(null);
        holder.salesPriceSwitch.setChecked(false);
        holder.avgSalesTextView.setText(formatter.format((int) avgSold));
        holder.salesHistoryTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        holder.priceHistoryTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBackgroundGreyDark));
        // Unchecked shows unit counts. Checked shows net profit: revenue minus units times (FBA
        // fees + wholesale). For example, $100 revenue over 4 units with $3 fees and $10 cost
        // shows $48.00.
        holder.salesPriceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    holder.salesHistoryTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                    holder.priceHistoryTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBackgroundGreyDark));
                    holder.sales7TextView.setText(formatter.format(sold7));
                    holder.sales30TextView.setText(formatter.format(sold30));
                    double avgSold = sold7 / 7;
                    holder.avgSalesTextView.setText(formatter.format((int) avgSold));
                } else {
                    holder.priceHistoryTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                    holder.salesHistoryTextView.setTextColor(ContextCompat.getColor(mContext, R.color.colorBackgroundGreyDark));
                    holder.sales7TextView.setText(String.format(Locale.US, "$%1$.2f", finalTotal_price7 - (sold7 * (fba_fees + wholesale_price))));
                    holder.sales30TextView.setText(String.format(Locale.US, "$%1$.2f", finalTotal_price30 - (sold30 * (fba_fees + wholesale_price))));
                    // The daily profit average divides by 7.0, so the fraction is kept. With $100
                    // revenue, 4 units and a $13 unit cost it gives 14.29 - 7.43 = $6.86.
                    double avgSold = (finalTotal_price7 / 7) - ((sold7 / 7.0) * (fba_fees + wholesale_price));
                    holder.avgSalesTextView.setText(String.format(Locale.US, "$%1$.2f", avgSold));
                }
            }
        });

        // Captured by the listeners below, because mCursor will have moved to other rows by the
        // time they fire.
        final String sku = mCursor.getString(SalesFragment.COL_SKU);

        holder.soldTextView.setText(String.format(Locale.US, "%1$d", sold));
        // Today's profit uses the same rule as the switch: revenue minus units times the per-unit
        // costs.
        holder.totalPriceTextView.setText(String.format(Locale.US, "$%1$.2f", total_price - (sold * (fba_fees + wholesale_price))));
        holder.fbaFeesTextView.setText(String.format(Locale.US, "-$%1$.2f", fba_fees));
        holder.listingPriceEditText.setText(String.format(Locale.US, "%1$.2f", mCursor.getDouble(SalesFragment.COL_SELL_PRICE)));
        // On the keyboard's Done action, saves the new price locally and submits it. Any other
        // action returns false so default handling continues.
        holder.listingPriceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), 0);
                    ContentValues contentValues = new ContentValues();
                    // Dollar signs and commas are stripped, so "$1,299.00" is stored as "1299.00";
                    // the text is otherwise stored as typed.
                    contentValues.put("sell_price", holder.listingPriceEditText.getText().toString().replaceAll("[$,]", ""));

                    // Updates the product row that matches both this SKU and the current account.
                    mContext.getContentResolver().update(
                            AmznContract.ProductEntry.CONTENT_URI,
                            contentValues,
                            "sku = ? AND account_id = ?",
                            new String[]{sku, new AuthPreferences(mContext).getAccountId()}
                    );

                    // Runs the network submission off the main thread. params holds the SKU and
                    // then the stripped price, in the order passed to execute.
                    new AsyncTask<String, Void, String>() {
                        @Override
                        protected String doInBackground(String... params) {

                            String response = null;
                            AuthPreferences authPreferences = new AuthPreferences(mContext);
                            HashMap<String, String> parameterMap = new HashMap<>();
                            parameterMap.put("MarketplaceIdList.Id.1", authPreferences.getMarketplaceId());
                            parameterMap.put("Version", Signature.urlEncode("2009-01-01"));
                            parameterMap.put("FeedType", "_POST_PRODUCT_PRICING_DATA_");
                            // A price feed with one message. The bracketed tokens are filled in
                            // below with the seller id, SKU and price, and the currency code comes
                            // from the marketplace id.
                            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
                                    "<AmazonEnvelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"amznenvelope.xsd\">\n" +
                                    "<Header>\n" +
                                    "<DocumentVersion>1.01</DocumentVersion>\n" +
                                    "<MerchantIdentifier>[[MERCHANT]]</MerchantIdentifier>\n" +
                                    "</Header>\n" +
                                    "<MessageType>Price</MessageType>\n" +
                                    "<Message>\n" +
                                    "<MessageID>1</MessageID>\n" +
                                    "<Price>\n" +
                                    "<SKU>[[SKU]]</SKU>\n" +
                                    "<StandardPrice currency=\"" + Utils.getCurrencyCode(authPreferences.getMarketplaceId()) + "\">[[PRICE]]</StandardPrice>\n" +
                                    "</Price>\n" +
                                    "</Message>\n" +
                                    "</AmazonEnvelope>";

                            xmlString = xmlString.replace("[[MERCHANT]]",
                                    authPreferences.getSellerId());

                            xmlString = xmlString.replace("[[SKU]]",
                                    params[0]);

                            xmlString = xmlString.replace("[[PRICE]]",
                                    params[1]);

                            // If computing the MD5 fails, the feed is still sent, just without
                            // ContentMD5Value.
                            try {
                                parameterMap.put("ContentMD5Value", Signature.computeContentMD5Value(xmlString, mContext));
                            } catch (IOException | NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }

                            // A null response skips parsing and leaves response null, which
                            // onPostExecute reports as an error.
                            String responseString = Utils.backendCall(mContext, "/", "SubmitFeed", parameterMap, xmlString);

                            if (responseString != null) {
                                Document doc = Jsoup.parse(responseString);
                                Elements amznEnvelope = doc.select("FeedSubmissionInfo");
                                // Success requires at least one FeedSubmissionInfo element that
                                // contains a FeedSubmissionId; the id itself is not kept.
                                for (Element element : amznEnvelope) {
                                    if (!element.select("FeedSubmissionId").isEmpty()) {
                                        response = "Success!";
                                        break;
                                    }
                                }
                            }

                            return response;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);

                            // Runs on the main thread. A null result covers both a failed call and
                            // a response with no submission id.
                            if (s != null) {
                                Toast.makeText(mContext, "Price uploaded to Amazon. May take up to 15 min.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mContext, "Error updating price. Please Try again later.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute(sku, holder.listingPriceEditText.getText().toString().replaceAll("[$,]", ""));

                    return true;
                }
                return false;
            }
        });

        holder.profitPriceTextView.setText(String.format(Locale.US, "$%1$.2f", mCursor.getDouble(SalesFragment.COL_SELL_PRICE) - fba_fees - wholesale_price));
        holder.wholesaleEditText.setText(String.format(Locale.US, "%1$.2f", mCursor.getDouble(SalesFragment.COL_WHOLESALE_PRICE)));
        // Done saves the wholesale cost for this SKU and account the same way as the listing
        // price, but only to the local row; nothing is submitted.
        holder.wholesaleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), 0);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("wholesale_price", holder.wholesaleEditText.getText().toString().replaceAll("[$,]", ""));

                    mContext.getContentResolver().update(
                            AmznContract.ProductEntry.CONTENT_URI,
                            contentValues,
                            "sku = ? AND account_id = ?",
                            new String[]{sku, new AuthPreferences(mContext).getAccountId()}
                    );

                    return true;
                }
                return false;
            }
        });

        // Performs the same local wholesale update as the Done action, but on a button tap,
        // without checking any editor action.
        holder.calculateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((Activity) mContext).getCurrentFocus().getWindowToken(), 0);
                ContentValues contentValues = new ContentValues();
                contentValues.put("wholesale_price", holder.wholesaleEditText.getText().toString().replaceAll("[$,]", ""));

                mContext.getContentResolver().update(
                        AmznContract.ProductEntry.CONTENT_URI,
                        contentValues,
                        "sku = ? AND account_id = ?",
                        new String[]{sku, new AuthPreferences(mContext).getAccountId()}
                );
            }
        });

        // Longer prices get a smaller font: "$100.00" has 7 characters and is shown at 16sp, while
        // "$99.99" is shown at 18sp.
        if (holder.sellPriceTextView.getText().length() >= 7) {
            holder.sellPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            holder.sellPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        // Both sections start collapsed on every bind, so a recycled holder never shows a previous
        // row's expanded section.
        holder.inventoryExpandLayout.setVisibility(View.GONE);
        holder.priceExpandLayout.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        // A null cursor, such as before the first swapCursor, counts as an empty list.
        return (null == mCursor) ? 0 : mCursor.getCount();
    }

    /**
     * Replaces the cursor reference and redraws every row, then updates the empty view if one is
     * set.
     */
    public void swapCursor(Cursor newCursor) {
        mCursor = newCursor;
        notifyDataSetChanged();
        if (mEmptyView != null) {
            mEmptyView.setVisibility((getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * The interface that receives onClick messages.
     */
    public interface SalesAdapterOnClickHandler {
        /**
         * Called for clicks on a row's title.
         */
        void onClick(SalesAdapterViewHolder vh, View v);

        /**
         * Called when an expand animation finishes, with the holder whose section opened.
         */
        void autoScroll(SalesAdapterViewHolder vh);
    }

    /**
     * Holds one row's views. The adapter's bind sets their content, and onClick here handles
     * section toggling.
     */
    class SalesAdapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView titleTextView;
        final TextView inventoryTextView;
        final TextView sellersTextView;
        final TextView bsrTextView;
        final TextView soldTextView;
        final TextView buyBoxPriceTextView;
        final TextView sellPriceTextView;
        final ImageView iconImageView;
        final TextView totalTextView;
        final TextView totalPriceTextView;
        final TextView categoryTextView;
        final LinearLayout inventoryLayout;
        final LinearLayout collapseLayout;
        final LinearLayout inventoryExpandLayout;
        final TextView sales7TextView;
        final TextView sales30TextView;
        final TextView avgSalesTextView;
        final LinearLayout priceLayout;
        final LinearLayout priceExpandLayout;
        final EditText wholesaleEditText;
        final TextView fbaFeesTextView;
        final EditText listingPriceEditText;
        final TextView profitPriceTextView;
        final SwitchCompat salesPriceSwitch;
        final TextView salesHistoryTextView;
        final TextView priceHistoryTextView;
        final Button calculateButton;

        SalesAdapterViewHolder(View view) {
            super(view);
            titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            inventoryTextView = (TextView) view.findViewById(R.id.inventoryTextView);
            sellersTextView = (TextView) view.findViewById(R.id.sellersTextView);
            bsrTextView = (TextView) view.findViewById(R.id.bsrTextView);
            soldTextView = (TextView) view.findViewById(R.id.soldTextView);
            buyBoxPriceTextView = (TextView) view.findViewById(R.id.buyBoxPriceTextView);
            sellPriceTextView = (TextView) view.findViewById(R.id.sellPriceForTextView);
            iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
            totalTextView = (TextView) view.findViewById(R.id.totalTextView);
            totalPriceTextView = (TextView) view.findViewById(R.id.totalPriceTextView);
            categoryTextView = (TextView) view.findViewById(R.id.categoryTextView);
            inventoryLayout = (LinearLayout) view.findViewById(R.id.inventoryLayout);
            collapseLayout = (LinearLayout) view.findViewById(R.id.collapseLayout);
            inventoryExpandLayout = (LinearLayout) view.findViewById(R.id.inventoryExpandLayout);
            sales7TextView = (TextView) view.findViewById(R.id.sales7TextView);
            sales30TextView = (TextView) view.findViewById(R.id.sales30TextView);
            avgSalesTextView = (TextView) view.findViewById(R.id.avgSalesTextView);
            priceLayout = (LinearLayout) view.findViewById(R.id.priceLayout);
            priceExpandLayout = (LinearLayout) view.findViewById(R.id.priceExpandLayout);
            wholesaleEditText = (EditText) view.findViewById(R.id.wholesaleEditText);
            fbaFeesTextView = (TextView) view.findViewById(R.id.fbaFeesTextView);
            listingPriceEditText = (EditText) view.findViewById(R.id.listingPriceEditText);
            profitPriceTextView = (TextView) view.findViewById(R.id.profitPriceTextView);
            salesPriceSwitch = (SwitchCompat) view.findViewById(R.id.salesPriceSwitch);
            salesHistoryTextView = (TextView) view.findViewById(R.id.salesHistoryTextView);
            priceHistoryTextView = (TextView) view.findViewById(R.id.priceHistoryTextView);
            calculateButton = (Button) view.findViewById(R.id.calculateButton);

            // The row root also listens, so a tap outside the two sections and the title falls
            // through to the collapse-both branch.
            inventoryLayout.setOnClickListener(this);
            priceLayout.setOnClickListener(this);
            titleTextView.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Toggles the inventory and price sections, forwards title clicks to the click
         * handler, and collapses both sections on any other click.
         *
         * @param v the View that was clicked
         */
        @Override
        public void onClick(View v) {

            // Opening a section first collapses the other, so after a section tap a row shows at
            // most one of them.
            if (v.getId() == R.id.inventoryLayout) {
                if (inventoryExpandLayout.getVisibility() != View.VISIBLE) {
                    Utils.collapse(priceExpandLayout);
                    expand(inventoryExpandLayout, this);
                } else {
                    Utils.collapse(inventoryExpandLayout);
                }
            } else if (v.getId() == R.id.priceLayout) {
                if (priceExpandLayout.getVisibility() != View.VISIBLE) {
                    Utils.collapse(inventoryExpandLayout);
                    expand(priceExpandLayout, this);
                } else {
                    Utils.collapse(priceExpandLayout);
                }
            } else if (v.getId() == R.id.titleTextView) {
                mClickHandler.onClick(this, v);
            } else {
                Utils.collapse(inventoryExpandLayout);
                Utils.collapse(priceExpandLayout);
            }
        }
    }
}
