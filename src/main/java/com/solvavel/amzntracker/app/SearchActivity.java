/*
 * Lets the user search products by keyword and lists the matches with price, seller count, rank
 * and fee figures. Pressing the keyboard's search action clears the searches table, tracks the
 * term in Mixpanel and starts SearchProducts on a background thread. That task inserts one row per
 * matched product, then asks for pricing in batches of up to ten ASINs and fees in requests of up
 * to six, updating the same rows by _id. A CursorLoader over the searches table feeds
 * SearchAdapter, and a progress dialog stays up until the task posts back.
 */
package com.solvavel.amzntracker.app;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.solvavel.amzntracker.app.Utils.LogHelper;
import com.solvavel.amzntracker.app.Utils.ProgressDialogFragment;
import com.solvavel.amzntracker.app.Utils.Signature;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id used both to create the cursor loader and to pick the branch in each loader
     * callback.
     */
    private static final int SEARCH_LOADER = 0;
    /**
     * Indexes into PRODUCT_COLUMNS; each constant must equal its column's position in that array,
     * since SearchAdapter and the click handler read cursor fields only through these numbers.
     */
    static final int COL_PRODUCT_ASIN = 0;
    static final int COL_TITLE  = 1;
    static final int COL_CATEGORY  = 2;
    static final int COL_IMAGE_URL = 3;
    static final int COL_WHOLESALE_PRICE = 4;
    static final int COL_BUY_BOX_PRICE = 5;
    static final int COL_FBA_FEES = 6;
    static final int COL_BSR  = 7;
    static final int COL_BUY_BOX_SELLER = 8;
    static final int COL_SELLERS = 9;

    private EditText searchEditText;

    private ImageButton backImageButton;

    /**
     * One instance is shown by startProgress when a search begins and dismissed by finishProgress
     * once the background task finishes.
     */
    private ProgressDialogFragment progressFragment;

    private static final String LOG_TAG = LogHelper.makeLogTag(SearchActivity.class);

    /**
     * The columns of search result data displayed in the list.
     */
    public static final String[] PRODUCT_COLUMNS = {
            "searches._id",
            "searches.title",
            "searches.category",
            "searches.image_url",
            "searches.wholesale_price",
            "searches.buy_box_price",
            "searches.fba_fees",
            "searches.bsr",
            "searches.buy_box_seller",
            "searches.sellers"
    };

    /**
     * Assigned in onCreate and used by the search listener to track each submitted query with its
     * search term.
     */
    MixpanelAPI mixpanelAPI;

    private RecyclerView mRecyclerView;
    private SearchAdapter mMainAdapter;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        searchEditText = (EditText) findViewById(R.id.search_edit_text);

        backImageButton = (ImageButton) findViewById(R.id.backImageButton);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search IME action starts a query; other actions return false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startProgress();
                    // Old results are deleted before the new search so the list holds only the
                    // rows this query inserts.
                    getContentResolver().delete(AmznContract.SearchEntry.CONTENT_URI, null, null);

                    JSONObject prop = new JSONObject();

                    try {
                        prop.put("Search Term", textView.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mixpanelAPI.track("Searched Amazon", prop);

                    // Passes the raw text; doInBackground trims it before sending it as the Query
                    // parameter.
                    new SearchProducts(getBaseContext()).execute(textView.getText().toString());
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard using the window token of the currently focused
                    // view.
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // The SearchAdapter will take data from a source and
        // use it to populate the RecyclerView it's attached to.
        mMainAdapter = new SearchAdapter(this, new SearchAdapter.SearchAdapterOnClickHandler() {
            @Override
            public void onClick(SearchAdapter.SearchAdapterViewHolder vh, View v) {
                // Moves the adapter's shared cursor to the tapped row; column 0 holds the ASIN
                // stored as _id, which is appended to form the product page URL.
                Cursor c = mMainAdapter.getCursor();
                c.moveToPosition(vh.getAdapterPosition());
                String url = "https://www.amazon.com/dp/" + c.getString(SearchActivity.COL_PRODUCT_ASIN);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tries the Chrome package first; if no such activity exists the package is
                // cleared and the same intent is sent again so any app that handles the URL can
                // open it.
                intent.setPackage("com.android.chrome");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    intent.setPackage(null);
                    startActivity(intent);
                }
            }

            @Override
            public void autoScroll(SearchAdapter.SearchAdapterViewHolder vh) {

            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setAdapter(mMainAdapter);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);


        // Tells the RecyclerView that item changes never change its own size, so it can skip
        // relayout of itself.
        mRecyclerView.setHasFixedSize(true);

        // Built once here; each search shows this same dialog instance again.
        progressFragment = ProgressDialogFragment.newInstance(R.string.processing);

        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        if (!"RELEASE".equals("BETA")) {
            MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");

            // Loads a banner ad into adView with a test device registered on the request.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        LogHelper.d(LOG_TAG, "Activity onStart");
        // initLoader reuses an existing loader with this id when there is one, so repeated onStart
        // calls do not restart the query.
        getSupportLoaderManager().initLoader(SEARCH_LOADER, null, this);
    }

    public void startProgress() {
        progressFragment.show(getSupportFragmentManager(), "Processing");
    }

    public void finishProgress() {
        // The isAdded check leaves a dialog that is not showing alone; dismissAllowingStateLoss
        // lets the dismissal run even after the activity state has been saved.
        if (progressFragment != null && progressFragment.isAdded()) {
            progressFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Runs the search and the pricing and fee lookups off the UI thread, writing results through
     * the content resolver; it returns nothing because the list reads the data back through the
     * loader.
     */
    class SearchProducts extends AsyncTask<String,Void,Void>
    {
        Context mContext;

        SearchProducts(Context mContext)
        {
            this.mContext = mContext;
        }
        @Override
        protected Void doInBackground(String... params) {
            // Sends ListMatchingProducts for the trimmed query, parses the XML reply with Jsoup
            // and bulk-inserts one row per Product element. A null reply ends the task with
            // nothing written; otherwise updateProducts then fills in price, seller and fee fields
            // for the inserted rows.
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("Version",  Signature.urlEncode("2011-10-01"));
            parameters.put("Query",  params[0].trim());
            parameters.put("MarketplaceId", Signature.urlEncode("ATVPDKIKX0DER"));
            String result = Utils.backendCall(mContext ,"/Products/2011-10-01", "ListMatchingProducts", parameters, null);
            if (result!=null) {
                int rowsInserted = 0;
                Vector<ContentValues> cVVector = new Vector<>(10);
                Document doc = Jsoup.parse(result);
                Elements products = doc.select("Product");
                for (Element product : products) {
                    ContentValues contentValues = new ContentValues();
                    // The first ASIN element becomes the row's _id, and every later update matches
                    // rows on this value.
                    contentValues.put("_id", product.select("ASIN").first().text());
                    // ns2|Title is Jsoup's selector syntax for the namespaced tag ns2:Title; eq(0)
                    // keeps only the first match, and text() on no match gives an empty string.
                    contentValues.put("title", product.select("ns2|Title").eq(0).text());
                    contentValues.put("category", product.select("ns2|ProductGroup").eq(0).text());
                    contentValues.put("image_url", product.select("ns2|URL").eq(0).text());
                    // bsr is set here only when a Rank element exists; getBuyBoxandSellers may
                    // overwrite it later.
                    if (!product.select("Rank").isEmpty()) {
                        contentValues.put("bsr", product.select("Rank").first().text());
                    }
                    cVVector.add(contentValues);
                }
                // bulkInsert is skipped when nothing matched, leaving rowsInserted at 0 for the
                // log line.
                if ( cVVector.size() > 0 ) {
                    ContentValues[] cvArray = new ContentValues[cVVector.size()];
                    cVVector.toArray(cvArray);

                    rowsInserted = mContext.getContentResolver().bulkInsert(AmznContract.SearchEntry.CONTENT_URI, cvArray);
                }

                LogHelper.d(LOG_TAG, "Fetch Orders Completed. " + rowsInserted + " Inserted Orders ");
                try {
                    updateProducts();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Reads back every stored _id, sends them in groups of ten to getBuyBoxandSellers, and
         * collects all returned entries before applying each one as an update keyed by _id.
         */
        private void updateProducts() throws JSONException {
            Cursor cursor = mContext.getContentResolver().query(AmznContract.SearchEntry.CONTENT_URI, new String[]{"_id"}, null, null, null);
            List<String> ASINS = new ArrayList<>();
            int rowsUpdated =  0;
            Vector<ContentValues> contentValues = new Vector<>();
            if (cursor != null) {
                // Request pricing in batches of up to 10 ASINs
                for (int i = 0; i < cursor.getCount(); i+=10) {
                    // With 23 rows the outer loop runs for i = 0, 10 and 20, and this inner loop
                    // takes 10, 10 and then 3 rows, stopping early once moveToNext fails.
                    for (int j = 0; j < 10; j++) {
                        if (cursor.moveToNext()) {
                            // The projection holds only _id, so index 0 reads that column here.
                            ASINS.add(cursor.getString(SearchActivity.COL_PRODUCT_ASIN));
                        } else {
                            break;
                        }
                    }
                    // The HashSet drops repeated ASINs within a batch but does not keep their
                    // order.
                    List<String> uniqueASINS = new ArrayList<String>( new HashSet<String>(ASINS));
                    contentValues.addAll(getBuyBoxandSellers(uniqueASINS));

                    // Emptied so the next batch starts with no ASINs from this one.
                    ASINS.clear();
                }
                cursor.close();
            }
            if (contentValues.size() > 0) {
                for (ContentValues cv : contentValues) {
                    // Entries without an _id are skipped because the where clause needs one.
                    // Entries are applied in list order, so a later entry for the same _id, such
                    // as a fee entry's buy_box_price, overwrites what an earlier one set.
                    if (cv.getAsString("_id") != null) {
                        rowsUpdated += mContext.getContentResolver().update(AmznContract.SearchEntry.CONTENT_URI, cv, "_id = ?", new String[]{cv.getAsString("_id")});
                    }
                }
            }
            LogHelper.d(LOG_TAG, "Updated Products Completed. " + rowsUpdated + " Updated Products ");
        }

        /**
         * Builds one GetCompetitivePricingForASIN request numbering the ASINs from 1
         * (ASINList.ASIN.1, ASINList.ASIN.2, ...) and turns each result element into an entry
         * keyed by its ASIN attribute, holding whichever of buy-box seller, buy-box price,
         * new-offer count and sales rank are present. A null reply returns an empty vector and
         * skips the fee lookup.
         */
        private Vector<ContentValues> getBuyBoxandSellers(List<String> ASINs) throws JSONException {

            Vector<ContentValues> contentValues = new Vector<>();

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("Version", Signature.urlEncode("2011-10-01"));
            parameters.put("MarketplaceId", Signature.urlEncode("ATVPDKIKX0DER"));

            for (int i = 0; i < ASINs.size(); i++) {
                String ASIN = ASINs.get(i);
                parameters.put("ASINList.ASIN." + (i+1), Signature.urlEncode(ASIN));
            }
            String result = Utils.backendCall(mContext,"/Products/2011-10-01", "GetCompetitivePricingForASIN", parameters, null);

            if (result!=null) {
                Document doc = Jsoup.parse(result);
                Elements offers = doc.select("GetCompetitivePricingForASINResult");
                for (Element offer : offers) {
                    String ASIN = offer.attr("ASIN");
                    ContentValues contentValue = new ContentValues();
                    contentValue.put("_id", ASIN);
                    if (!offer.select("CompetitivePrice").isEmpty()) {
                        Element competitiveOffers = offer.select("CompetitivePrice").first();
                        // Stored as text; SearchAdapter colors the price green only when this
                        // equals "true".
                        contentValue.put("buy_box_seller", competitiveOffers.attr("belongsToRequester"));
                        contentValue.put("buy_box_price", competitiveOffers.select("ListingPrice").first().select("Amount").first().text());
                    }
                    // The *= selector matches any condition attribute containing "new".
                    if (!offer.select("OfferListingCount[condition*=new]").isEmpty()) {
                        contentValue.put("sellers", offer.select("OfferListingCount[condition*=new]").first().text());
                    }
                    // Only a Rank element that is a direct child of SalesRank counts here.
                    if (!offer.select("SalesRank > Rank").isEmpty()) {
                        contentValue.put("bsr", offer.select("SalesRank > Rank").first().text());
                    }
                    contentValues.add(contentValue);

                }
                // The pricing entries are returned with fee entries appended after them.
                contentValues = getFBAFees(contentValues);
            }
            return contentValues;
        }

        /**
         * Sends up to two GetMyFeesEstimate requests, the first for entries 0 to 5 and the second
         * for the rest, using each entry's buy-box price as the listing price or 0 when none was
         * found. Both replies are joined into one string and parsed together; each usable
         * FeesEstimateResult appends a new entry holding the listing price and, if present, the
         * total fee, after the entries passed in.
         */
        private Vector<ContentValues> getFBAFees(Vector<ContentValues> contentValues) throws JSONException {
            String results;
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("Version", Signature.urlEncode("2011-10-01"));
            // First request covers up to 6 products, the rest go in a second request
            for (int i = 0; i < (contentValues.size() > 6 ? 6:contentValues.size()); i++) {
                ContentValues contentValue = contentValues.get(i);
                // Request numbers start at 1, so entry i becomes request i+1.
                parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".MarketplaceId", "ATVPDKIKX0DER");
                parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".IdType", Signature.urlEncode("ASIN"));
                parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".IdValue", Signature.urlEncode(contentValue.getAsString("_id")));
                parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".Identifier", Signature.urlEncode(contentValue.getAsString("_id")));
                parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".IsAmazonFulfilled", Signature.urlEncode("true"));
                // A missing buy-box price is sent as 0 so every request still carries a listing
                // amount.
                if (contentValue.getAsString("buy_box_price") == null) {
                    parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode("0"));
                } else {
                    parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode(contentValue.getAsString("buy_box_price")));
                }
                parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".PriceToEstimateFees.ListingPrice.CurrencyCode", Signature.urlEncode("USD"));

            }
            results = Utils.backendCall(mContext, "/Products/2011-10-01", "GetMyFeesEstimate", parameters, null);

            if (results != null) {
                // Checked before any fee entries are appended, so the size counts only the pricing
                // entries passed in.
                if (contentValues.size() > 6) {
                    parameters.clear();
                    parameters.put("Version", Signature.urlEncode("2011-10-01"));
                    for (int i = 6; i < contentValues.size(); i++) {
                        ContentValues contentValue = contentValues.get(i);
                        // Numbering restarts at 1: with 10 entries, indexes 6 to 9 become requests
                        // 1 to 4.
                        parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".MarketplaceId", "ATVPDKIKX0DER");
                        parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".IdType", Signature.urlEncode("ASIN"));
                        parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".IdValue", Signature.urlEncode(contentValue.getAsString("_id")));
                        parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".Identifier", Signature.urlEncode(contentValue.getAsString("_id")));
                        parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".IsAmazonFulfilled", Signature.urlEncode("true"));
                        if (contentValue.getAsString("buy_box_price") == null) {
                            parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode("0"));
                        } else {
                            parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode(contentValue.getAsString("buy_box_price")));
                        }
                        parameters.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".PriceToEstimateFees.ListingPrice.CurrencyCode", Signature.urlEncode("USD"));

                    }
                    // The second reply is appended as text, so the single parse below sees the
                    // results of both responses.
                    results += Utils.backendCall(mContext, "/Products/2011-10-01", "GetMyFeesEstimate", parameters, null);
                }

                Document doc = Jsoup.parse(results);
                Elements feesEstimates = doc.select("FeesEstimateResult");

                for (Element feesEstimate : feesEstimates) {
                    // Results lacking a listing amount or an IdValue are skipped, so every
                    // appended entry has an _id and a price.
                    if (!feesEstimate.select("ListingPrice").isEmpty() && !feesEstimate.select("ListingPrice").first().select("Amount").isEmpty() && !feesEstimate.select("IdValue").isEmpty()) {
                        ContentValues serviceValues = new ContentValues();
                        serviceValues.put("_id", feesEstimate.select("IdValue").first().text());
                        serviceValues.put("buy_box_price", feesEstimate.select("ListingPrice").first().select("Amount").first().text());
                        if (!feesEstimate.select("TotalFeesEstimate").isEmpty()) {
                            serviceValues.put("fba_fees", feesEstimate.select("TotalFeesEstimate").first().select("Amount").first().text());
                        }
                        contentValues.add(serviceValues);
                    }
                }

            }

            return contentValues;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            finishProgress();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        Uri searchUri = AmznContract.SearchEntry.CONTENT_URI;
        String sortOrder = BaseColumns._ID + " ASC";

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        switch (id) {
            case SEARCH_LOADER:
                if (args == null) {
                    cursorLoader = new CursorLoader(
                            this,
                            searchUri,
                            PRODUCT_COLUMNS,
                            null,
                            null,
                            sortOrder
                    );
                }
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId())
        {
            case SEARCH_LOADER:
                mMainAdapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId())
        {
            case SEARCH_LOADER:
                mMainAdapter.swapCursor(null);
                break;
        }
    }
}
