/*
 * Pulls a seller's orders, listings, inventory, product details, prices, fees, buy-box data and
 * inbound shipments from a signed HTTP API and writes them into content-provider tables, then
 * raises notifications for changes. onPerformSync loads the account and marketplace ids into two
 * fields that every helper reads, then runs either a full refresh or an incremental order fetch.
 * Every request goes through backendCall, which returns the response body as text or null.
 * Report-based steps follow a fixed sequence: reuse a recent report or request one, wait, poll
 * until it is generated, then download it. The static methods at the end create the sync account
 * and schedule the periodic and immediate syncs that lead back into onPerformSync.
 */
package com.solvavel.amzntracker.app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncRequest;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.solvavel.amzntracker.app.FBAShipment.ShipmentActivity;
import com.solvavel.amzntracker.app.MainActivity;
import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.Utils.ISO8601;
import com.solvavel.amzntracker.app.Utils.LogHelper;
import com.solvavel.amzntracker.app.Utils.Signature;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The framework calls onPerformSync on its own background thread, which is why the helpers below
 * can block in wait() for seconds at a time and make many network calls in sequence without
 * touching the UI thread.
 */
public class AmznTrackerSyncAdapter extends AbstractThreadedSyncAdapter {
    // Interval at which to sync with the Amazon, in seconds.
    // 60 seconds (1 minute) * 10 = 10 minutes
    public static final int SYNC_INTERVAL = 60 * 10;
    /**
     * Flex window for the periodic sync on newer platforms: 600 / 3 = 200 seconds, so each run may
     * be placed anywhere in the last 200 seconds of its 600-second period.
     */
    public static final int SYNC_FLEXTIME = SYNC_INTERVAL/3;
    /**
     * Instance field rather than static; every log line in this class is tagged with the simple
     * class name.
     */
    public final String LOG_TAG = AmznTrackerSyncAdapter.class.getSimpleName();
    /**
     * Set at the start of each onPerformSync from the stored credentials, then stamped onto order
     * and product rows and used in selections; it is null until the first sync that passes the
     * credential check.
     */
    private String mAccountId;
    /**
     * Also set per sync; backendCall uses it to pick the endpoint, updateOrdersReports uses it to
     * pick the sales channel, and most requests send it as a parameter, so no helper may run
     * before onPerformSync assigns it.
     */
    private String mMarketPlaceID;

    /**
     * autoInitialize is handed straight to the framework base class; nothing else is set up here
     * because all per-sync state is loaded inside onPerformSync.
     */
    public AmznTrackerSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Nothing is ever written to syncResult, so the framework sees every run as a success whatever
     * happens inside; failures are only recorded through the stored status string.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        AuthPreferences authPreferences = new AuthPreferences(getContext());
        // Both the seller id and the auth token must be present; otherwise the whole sync is a
        // no-op and the two fields keep whatever values the previous run left.
        if (authPreferences.getSellerId() != null && authPreferences.getAuthToken() != null) {
            mAccountId = authPreferences.getAccountId();
            mMarketPlaceID = authPreferences.getMarketplaceId();
            SyncPreferences syncPreferences = new SyncPreferences(getContext());
            try {
                Calendar cal = null;
                // lastUpdated marks when the last full refresh started, as an ISO 8601 string;
                // null means a full refresh has never started.
                String lastUpdated = syncPreferences.getLastUpdated();
                String status = syncPreferences.getStatus();
                if (lastUpdated != null) {
                    cal = ISO8601.toCalendar(lastUpdated);
                    // Moves the stored time forward by 12 hours to get the moment the full refresh
                    // falls due; a refresh that started at 08:00 makes cal 20:00, so syncs before
                    // 20:00 take the incremental branch.
                    cal.add(Calendar.HOUR, 12);
                }
                // A full refresh runs when none has started yet, when the 12-hour window has
                // passed, or when the previous one ended FAILED. A status left at PROCESSING or
                // COMPLETED does not force one; only the time check does.
                if (cal == null || cal.before(Calendar.getInstance()) || Objects.equals(status, "FAILED")) {
                    try{
                        // The timestamp and PROCESSING status are written before any request, so
                        // the 12-hour window counts from the start of this run, and a sync that
                        // starts while this one is still working sees a fresh timestamp and takes
                        // the incremental branch.
                        syncPreferences.setLastUpdated(ISO8601.now());
                        syncPreferences.setStatus("PROCESSING");
                        // The steps run in this order for a reason: orders come first, listings
                        // and inventory then insert product rows keyed by sku, and updateProducts
                        // after them reads those rows back to enrich them. On a first sync the
                        // products table may still be empty while orders are read, so price
                        // fallbacks there find nothing.
                        updateOrdersReports();
                        updateListings();
                        // Inventory supply is requested for changes within the last year, counted
                        // back from the device's current time.
                        Calendar cal1 = Calendar.getInstance();
                        cal1.add(Calendar.YEAR, -1);
                        updateInventory(ISO8601.fromCalendar(cal1));
                        // Enriches only product rows that already exist for this account, which is
                        // why it must follow the listing and inventory steps.
                        updateProducts();
                        // Shipment items and shipments go to separate tables and neither reads the
                        // other, so these two could swap places; shipments come last so that their
                        // status-change notifications follow all other writes.
                        updateShipmentItems();
                        updateShipments();
                        // Reached only when no step threw; most network failures are turned into
                        // null responses inside backendCall and simply skip a step, so COMPLETED
                        // means no exception escaped, not that every step got data.
                        syncPreferences.setStatus("COMPLETED");
                    }catch (JSONException | InterruptedException e){
                        // Marks the run so the next sync repeats the full refresh at once instead
                        // of waiting for the 12-hour window.
                        syncPreferences.setStatus("FAILED");
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Between full refreshes only orders created after the newest stored
                        // purchase date are fetched; its return value is not used here.
                        updateOrders();
                        // A shipment refresh the user asked for runs between full refreshes too.
                        if (extras.getBoolean("SYNC_SHIPMENTS")) {
                            updateShipmentItems();
                            updateShipments();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ParseException e) {
                // Thrown only when the stored lastUpdated string cannot be parsed; neither branch
                // runs, and nothing is written back to the preferences.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the whole response body with a newline after every line, or null when the call
     * fails, the status is not 200 or 503, or the body is empty. Every helper in this class treats
     * null as skip this step.
     */
    private String backendCall(String path, String action, Map<String, String> params) {
        String response = null;
        BufferedReader reader = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            // Signature builds the complete signed URL from the endpoint for the current
            // marketplace, the path, the action and the params; nothing is written to the request
            // body afterwards, so the request carries no body despite the POST method.
            String signedUrl = Signature.getURL(getContext(), Utils.getEndpoint(mMarketPlaceID), path, action, params);
            Uri uri = Uri.parse(signedUrl);
            URL url = new URL(uri.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Sales Tracker/1.0 (Language=Java)");
            urlConnection.setRequestProperty("x-amazon-user-agent", "Sales Tracker/1.0 (Language=Java)");
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives; only a 200 response has its body read.
            if (urlConnection.getResponseCode() == 200) {
                inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips CR, LF or CRLF endings, so the body is rebuilt with plain LF
                    // separators; the report parsers that split on CR or LF therefore see exactly
                    // one row per line.
                    buffer.append(line + "\n");
                }
                // An empty body is reported the same way as a failed call, so callers cannot tell
                // the two apart.
                if (buffer.length() == 0) {
                    return null;
                }
                response = buffer.toString();
                reader.close();
                inputStream.close();
            } else {
                LogHelper.e(LOG_TAG, "Error getting " + path + " " + action + " " + urlConnection.getResponseCode());
                // Any other error status is thrown only to be caught below, logged and turned into
                // a null return.
                if (urlConnection.getResponseCode() != 503) {
                    throw new Exception("Error getting " + path + " " + action + " [" + urlConnection.getResponseCode() + "] - " + urlConnection.getResponseMessage());
                } else {
                    // Service unavailable: wait a minute and retry
                    synchronized (this) {
                        // wait() needs this object's monitor, hence the synchronized block; with
                        // no notify() anywhere in this class the thread sleeps the full 60 seconds
                        // unless interrupted, and an interruption lands in the catch and yields
                        // null.
                        this.wait(60000L);
                        // Retries by recursion and keeps whatever the retry returns; there is no
                        // cap on attempts, so a service that keeps answering 503 keeps this thread
                        // waiting a minute per attempt.
                        response = backendCall(path, action, params);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block runs on every exit, including the early null returns and the retry
            // path, so each level of recursion disconnects its own connection.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Fetches inventory recommendations for the marketplace, follows every page, deletes local
     * rows whose id is not in the remote set and bulk-inserts the remote rows. asinsIds collects
     * the remote ids from all pages, including those added by getRecommendations.
     */
    private void updateInventoryRecommendations() throws JSONException {
        HashMap<String,String> params = new HashMap<>();
        params.put("RecommendationCategory", Signature.urlEncode("Inventory"));
        params.put("Version", Signature.urlEncode("2013-04-01"));
        params.put("MarketplaceId", mMarketPlaceID);
        String source = backendCall("/Recommendations/2013-04-01", "ListRecommendations", params);
        if(source != null){
            Vector<String> asinsIds = new Vector<>();
            Vector<ContentValues> cVVector = new Vector<>();
            // Jsoup's HTML parser is used on the XML response; only tag-name selection is needed,
            // and the parser tolerates the XML prolog and namespaces.
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements recommendations = doc.select("member");
            for(Element recommendation : recommendations){
                // Every member element must carry all seven tags read here; if one is missing,
                // first() returns null and the text() call throws, ending the whole sync with a
                // runtime exception.
                asinsIds.add(recommendation.select("Asin").first().text());
                ContentValues recommendationValues = new ContentValues();
                recommendationValues.put("_id", recommendation.select("Asin").first().text());
                recommendationValues.put("sales_14", recommendation.select("SalesForTheLast14Days").first().text());
                recommendationValues.put("sales_40", recommendation.select("SalesForTheLast30Days").first().text());
                recommendationValues.put("lost_sales_30", recommendation.select("LostSalesInLast30Days").first().text());
                recommendationValues.put("days_out_of_stock", recommendation.select("DaysOutOfStockLast30Days").first().text());
                recommendationValues.put("days_of_stock", recommendation.select("DaysUntilStockRunsOut").first().text());
                recommendationValues.put("reason", recommendation.select("RecommendationReason").first().text());
                cVVector.add(recommendationValues);
            }
            // A NextToken in the response means more pages exist; their rows are appended to
            // cVVector and their ids to the same asinsIds vector, so the delete step below
            // compares against all pages.
            if(!doc.select("NextToken").isEmpty()){
                String next = doc.select("NextToken").first().text();
                cVVector.addAll(getRecommendations(next, asinsIds));
            }

            // Ids present both remotely and locally are kept; the rest are deleted
            Cursor cur = getContext().getContentResolver().query(
                    AmznContract.RecommendationEntry.CONTENT_URI,
                    new String[]{"recommendations._id"},
                    null, null, null);
            // Turns asinsIds into the ids found on only one side. With remote {A, B} and local {B,
            // C}: B is removed and C is added, leaving {A, C}; deleting A matches nothing and C is
            // removed from the table. Vector.remove drops only the first copy, so an id listed
            // twice remotely leaves one copy behind.
            while(cur != null && cur.moveToNext()){
                String id = cur.getString(0);
                if(asinsIds.contains(id)){
                    asinsIds.remove(id);
                } else {
                    asinsIds.add(id);
                }
            }
            int NumDelete = 0;
            if(asinsIds.size() > 0){
                // Builds one placeholder per id, so three ids give "_id IN ( ?, ?, ? )"; the ids
                // go in as selection arguments, never spliced into the SQL text.
                String selection = "_id IN ( ";
                for(int i = 0; i < asinsIds.size(); i++){
                    if(i == asinsIds.size() - 1)
                        selection += "? )";
                    else
                        selection += "?, ";
                }
                String[] selectionArgs = new String[asinsIds.size()];
                asinsIds.toArray(selectionArgs);
                NumDelete =  getContext().getContentResolver().delete(
                        AmznContract.RecommendationEntry.CONTENT_URI,
                        selection,
                        selectionArgs
                );
            }
            // The cursor stays open through the delete and is closed only once its rows are no
            // longer needed.
            if(cur != null)
                cur.close();
            LogHelper.d(LOG_TAG, "Delete Recommendations Completed. " + NumDelete + " Deleted Recommendations ");
            int NumInserted = 0;
            if ( cVVector.size() > 0 ) {
                ContentValues[] cvArray = new ContentValues[cVVector.size()];
                cVVector.toArray(cvArray);
                // Inserts every remote row, including ids already present locally; how a clash on
                // _id is resolved is up to the provider's bulkInsert.
                NumInserted = getContext().getContentResolver().bulkInsert(AmznContract.RecommendationEntry.CONTENT_URI, cvArray);
            }
            LogHelper.d(LOG_TAG, "Fetch Recommendations Completed. " + NumInserted + " Inserted Recommendations ");
        }
    }

    /**
     * Fetches one page of recommendations by token, then recurses on the next token, so the
     * recursion depth equals the page count. Ids are appended to the caller's vector as a side
     * effect and the rows are returned; a failed call returns what was gathered so far from deeper
     * pages, which is nothing.
     */
    private List<ContentValues> getRecommendations(String nextToken, Vector<String> asinsIds) throws JSONException {
        List<ContentValues> cVVector = new ArrayList<>();
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2013-04-01"));
        // Token calls carry only Version and the token; the marketplace id from the first request
        // is not sent again.
        params.put("NextToken", Signature.urlEncode(nextToken));
        String source = backendCall("/Recommendations/2013-04-01", "ListRecommendationsByNextToken", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements recommendations = doc.select("member");
            for(Element recommendation : recommendations){
                asinsIds.add(recommendation.select("Asin").first().text());
                ContentValues recommendationValues = new ContentValues();
                recommendationValues.put("_id", recommendation.select("Asin").first().text());
                recommendationValues.put("sales_14", recommendation.select("SalesForTheLast14Days").first().text());
                recommendationValues.put("sales_40", recommendation.select("SalesForTheLast30Days").first().text());
                recommendationValues.put("lost_sales_30", recommendation.select("LostSalesInLast30Days").first().text());
                recommendationValues.put("days_out_of_stock", recommendation.select("DaysOutOfStockLast30Days").first().text());
                recommendationValues.put("days_of_stock", recommendation.select("DaysUntilStockRunsOut").first().text());
                recommendationValues.put("reason", recommendation.select("RecommendationReason").first().text());
                cVVector.add(recommendationValues);
            }
            if(!doc.select("NextToken").isEmpty()){
                String next = doc.select("NextToken").first().text();
                cVVector.addAll(getRecommendations(next, asinsIds));
            }
        }
        return cVVector;
    }

    /**
     * Loads the open-listings flat-file report and upserts one product row per sku for this
     * account, with the asin as _id, the sku, the price and, where given, the quantity. Returns
     * early without writing anything if the report cannot be requested, polled or downloaded.
     */
    private void updateListings() throws InterruptedException {
        String reportId = null, generatedReportId;
        HashMap<String,String> params = new HashMap<>();
        // Reuses a report of this type made available in the last 30 minutes, which saves the
        // request and wait when syncs run close together.
        generatedReportId = checkPreviousReport("_GET_FLAT_FILE_OPEN_LISTINGS_DATA_");
        if(generatedReportId == null){
            params.put("Version", Signature.urlEncode("2009-01-01"));
            params.put("ReportType", Signature.urlEncode("_GET_FLAT_FILE_OPEN_LISTINGS_DATA_"));
            params.put("MarketplaceIdList.Id.1", mMarketPlaceID);
            String source = backendCall("/", "RequestReport", params);
            if (source != null) {
                // The response to RequestReport must contain a ReportRequestId; that id names the
                // request, not the finished report, and is resolved by polling below.
                reportId = Jsoup.parse(source).select("ReportRequestId").first().text();
            } else
                return;
            synchronized (this) {
                // Gives the service 12 seconds to build the report before the first poll;
                // getGeneratedReportId then polls every 5 seconds on its own.
                this.wait(12000);
            }
            generatedReportId = getGeneratedReportId(reportId);
            // Null means the report finished with no data or a poll failed; either way nothing in
            // the table changes.
            if (generatedReportId == null)
                return;
        }
        // The same map is reused, so it is cleared to keep the request parameters out of the
        // GetReport call.
        params.clear();
        params.put("Version", Signature.urlEncode("2009-01-01"));
        params.put("ReportId", Signature.urlEncode(generatedReportId));
        String source = backendCall("/", "GetReport", params);

        if(source != null){
            // Rows are tab-separated with a header row whose first column is "sku"; the columns
            // read below are 0 sku, 1 asin, 2 price and 3 quantity.
            String [] rows = source.split("[\\r\\n]");
            Vector<String> asinsIds = new Vector<>();
            Vector<ContentValues> cVVector = new Vector<>();
            for(String row : rows){
                String[] properties = row.split("\\t");
                // Any other row must have at least three columns, or the index reads throw; the
                // quantity column is optional.
                if(!properties[0].equals("sku")){
                    asinsIds.add(properties[1]);
                    ContentValues productValues = new ContentValues();
                    productValues.put("_id", properties[1]);
                    productValues.put("sku", properties[0]);
                    productValues.put("sell_price", properties[2]);
                    productValues.put("account_id", mAccountId);
                    // Only rows with a non-empty quantity column get inventory and an is_fba value
                    // of the string "false"; other rows leave both columns as they are on update.
                    if(properties.length > 3 && !properties[3].isEmpty()){
                        productValues.put("inventory", properties[3]);
                        productValues.put("is_fba", Boolean.toString(false));
                    }
                    cVVector.add(productValues);
                }
            }
            int NumInserted = 0, NumModified = 0;
            for(ContentValues pVector : cVVector){
                // Rows are matched on sku and account rather than on _id, so one asin listed under
                // two skus gives two separate matches.
                if(pVector.getAsString("_id") != null) {
                    Cursor cursor = getContext().getContentResolver().query(
                            AmznContract.ProductEntry.CONTENT_URI,
                            null,
                            "sku = ? AND account_id = ?",
                            new String[]{pVector.getAsString("sku"), mAccountId},
                            null
                    );
                    // Upsert by hand: if a row with this sku and account exists it is updated with
                    // these values, otherwise a new row is inserted; a null cursor skips the row
                    // entirely.
                    if(cursor != null){
                        if(cursor.moveToFirst()){
                            NumModified += getContext().getContentResolver().
                                    update(AmznContract.ProductEntry.CONTENT_URI,
                                            pVector,
                                            "sku = ? AND account_id = ?",
                                            new String[]{pVector.getAsString("sku"), mAccountId}
                                    );
                        } else {
                            Uri insertedUri = getContext().getContentResolver().insert(AmznContract.ProductEntry.CONTENT_URI, pVector);
                            if (insertedUri != null)
                                NumInserted++;
                        }
                        cursor.close();
                    }
                }
            }
            LogHelper.d(LOG_TAG, "Fetch Listing Completed. " + NumInserted + " Inserted Listings = " + NumModified + " Updated Listings");
        }
    }

    /**
     * Imports the last 30 days of orders from the XML all-orders report for this marketplace's
     * sales channel. Returns the newest purchase date stored before this run, but only when the
     * download worked, at least one row was inserted and such a date existed; otherwise null.
     */
    private String updateOrdersReports() throws InterruptedException {
        String reportId = null, generatedReportId, purchaseDate = null;
        // LIMIT 1 rides in the sort-order argument, so the query yields at most the single newest
        // purchase_date for this account; it is read before any insert, so it reflects the state
        // before this run.
        Cursor cur = getContext().getContentResolver().query(
                AmznContract.OrderEntry.CONTENT_URI,
                new String[]{"purchase_date"},
                "account_id = ?", new String[]{mAccountId},
                "purchase_date DESC LIMIT 1");
        if (cur != null) {
            if(cur.moveToFirst())
                purchaseDate = cur.getString(0);
            cur.close();
        }
        HashMap<String,String> params = new HashMap<>();
        // Reuses a report of this type made available in the last 30 minutes instead of requesting
        // a new one.
        generatedReportId = checkPreviousReport("_GET_XML_ALL_ORDERS_DATA_BY_ORDER_DATE_");
        if(generatedReportId == null) {
            // Start date is midnight, Los Angeles time, 30 days ago. Midnight in winter there is
            // 08:00 GMT, so a request made on day D gives day D-30 at 08:00:00Z; in summer it is
            // 07:00:00Z.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, -30);
            // The Z in the pattern is a literal letter, not a zone field, which is why the
            // formatter is set to GMT so the printed time matches that suffix.
            java.text.DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
            params.put("StartDate", dfm.format(cal.getTime()));
            params.put("Version", Signature.urlEncode("2009-01-01"));
            params.put("ReportType", Signature.urlEncode("_GET_XML_ALL_ORDERS_DATA_BY_ORDER_DATE_"));
            params.put("MarketplaceIdList.Id.1", mMarketPlaceID);
            String source = backendCall("/", "RequestReport", params);
            if (source != null) {
                reportId = Jsoup.parse(source).select("ReportRequestId").first().text();
            } else
                return null;
            synchronized (this) {
                // The initial wait before polling is 15 seconds here, longer than the 12 used for
                // the other reports.
                this.wait(15000);
            }
            generatedReportId = getGeneratedReportId(reportId);
            if (generatedReportId == null)
                return null;
        }

        params.clear();
        params.put("Version", Signature.urlEncode("2009-01-01"));
        params.put("ReportId", Signature.urlEncode(generatedReportId));
        String source = backendCall("/", "GetReport", params);
        Vector<String> asinsIds = new Vector<>();
        Vector<ContentValues> cVVector = new Vector<>();
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements orders = doc.select("Order");
            for(Element order : orders){
                // Orders from other sales channels in the same report are skipped; the channel
                // name to keep comes from the current marketplace.
                if(order.select("SalesChannel").first().text().equalsIgnoreCase(Utils.getSalesChannel(mMarketPlaceID))) {
                    asinsIds.add(order.select("AmazonOrderID").first().text());
                    Elements orderItems = order.select("OrderItem");
                    // One row is made per order item, each carrying the order id as _id, so an
                    // order with three items gives three rows sharing that _id.
                    for(Element orderItem : orderItems) {
                        ContentValues orderValues = new ContentValues();
                        orderValues.put("_id", order.select("AmazonOrderID").first().text());
                        orderValues.put("status", order.select("OrderStatus").first().text());
                        orderValues.put("purchase_date", order.select("PurchaseDate").first().text());
                        orderValues.put("asin", orderItem.select("ASIN").first().text());
                        orderValues.put("sku", orderItem.select("SKU").first().text());
                        orderValues.put("quantity", orderItem.select("Quantity").first().text());
                        orderValues.put("account_id", mAccountId);
                        // When the item has no Amount, the price is quantity times the stored
                        // sell_price for the sku, matched on sku alone across accounts: quantity 3
                        // and sell_price 12.50 give 37.5. With no matching product, total_price
                        // stays unset.
                        if (!orderItem.select("Amount").isEmpty()) {
                            orderValues.put("total_price", orderItem.select("Amount").first().text());
                        } else {
                            Cursor curs = getContext().getContentResolver().query(
                                    AmznContract.ProductEntry.CONTENT_URI,
                                    new String[]{"sell_price"},
                                    "sku = ?",
                                    new String[]{orderItem.select("SKU").first().text()},
                                    null);
                            if(curs != null){
                                if (curs.moveToFirst()) {
                                    double unitPrice = curs.getDouble(0);
                                    // The computed fallback is stored as a Double, while the
                                    // Amount branch stores the report's text.
                                    orderValues.put("total_price", Double.parseDouble(orderItem.select("Quantity").first().text()) * unitPrice);
                                }
                                curs.close();
                            }
                        }
                        cVVector.add(orderValues);
                    }
                }
            }

            int NumInserted = 0;
            if ( cVVector.size() > 0 ) {
                ContentValues[] cvArray = new ContentValues[cVVector.size()];
                cVVector.toArray(cvArray);
                NumInserted = getContext().getContentResolver().bulkInsert(AmznContract.OrderEntry.CONTENT_URI, cvArray);
            }
            LogHelper.d(LOG_TAG, "Fetch Orders Completed. " + NumInserted + " Inserted Orders ");
            // Keeps the earlier newest date only when something new was inserted; both a zero
            // count and a missing earlier date give null.
            if (NumInserted <= 0 || purchaseDate == null) {
                purchaseDate = null;
            }
        } else {
            // A failed download gives null no matter what the local table held.
            purchaseDate = null;
        }
        return purchaseDate;
    }

    /**
     * Resolves a report request id to a generated report id by polling. _DONE_ yields the
     * GeneratedReportId, _SUBMITTED_ or _IN_PROGRESS_ waits 5 seconds and recurses, and any other
     * status (_DONE_NO_DATA_, _CANCELLED_) or a failed call yields null.
     */
    private String getGeneratedReportId(String reportId) throws InterruptedException {
        String generatedReportId = null;
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2009-01-01"));
        params.put("ReportRequestIdList.Id.1", Signature.urlEncode(reportId));
        String source = backendCall("/", "GetReportRequestList", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            // Only the first ReportProcessingStatus in the response is read; the response must
            // contain one, or first() returns null and text() throws.
            if(!doc.select("ReportProcessingStatus").first().text().equals("_DONE_NO_DATA_")){
                if(doc.select("ReportProcessingStatus").first().text().equals("_DONE_")){
                    generatedReportId = doc.select("GeneratedReportId").first().text();
                } else if(doc.select("ReportProcessingStatus").first().text().matches("_SUBMITTED_|_IN_PROGRESS_")){
                    // Report still in progress: poll again
                    synchronized (this) {
                        // Each poll holds this object's monitor while waiting and calls the next
                        // poll inside it; the monitor is reentrant, so the nested waits are
                        // allowed.
                        this.wait(5000);
                        generatedReportId = getGeneratedReportId(reportId);
                    }
                }
            }
        }
        return generatedReportId;
    }

    /**
     * Returns the id of an existing report of the given type if the first report listed became
     * available within the last 30 minutes, otherwise null. Only the first AvailableDate and the
     * first ReportId are read, so the answer depends on the order in which the service lists
     * reports.
     */
    private String checkPreviousReport(String reportType) throws InterruptedException {
        String reportId = null;
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2009-01-01"));
        params.put("ReportTypeList.Type.1", Signature.urlEncode(reportType));
        String source = backendCall("/", "GetReportList", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            if(!doc.select("AvailableDate").isEmpty()){
                // Reuse a report made available within the last 30 minutes
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
                // The calendar's zone does not affect the instant compared below; getTime() is
                // simply now minus 30 minutes. At 10:00Z the cutoff is 09:30Z, so a report
                // available at 09:45Z is reused and one from 09:15Z is not.
                cal.add(Calendar.MINUTE, -30);
                // The pattern has no zone part and the formatter is in GMT, so the date is read as
                // GMT; parse(String) stops after the seconds and ignores trailing characters such
                // as fractions or a Z.
                java.text.DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dfm.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    if (dfm.parse(doc.select("AvailableDate").first().text()).after(cal.getTime()))
                        reportId = doc.select("ReportId").first().text();
                } catch (ParseException e) {
                    // unparseable date: no previous report is reused
                }
            }
        }
        return reportId;
    }

    /**
     * Fetches orders created after the newest stored purchase date, loads each order's items with
     * one extra call per order, fills missing prices from stored products and bulk-inserts the
     * rows. With no stored orders it only computes a start date through Utils and makes no
     * request.
     */
    private String updateOrders() throws JSONException{
        String purchaseDate = null;
        Cursor cur = getContext().getContentResolver().query(
                AmznContract.OrderEntry.CONTENT_URI,
                new String[]{"purchase_date"},
                "account_id = ?", new String[]{mAccountId},
                "purchase_date DESC LIMIT 1");
        if (cur != null) {
            if(cur.moveToFirst())
                purchaseDate = cur.getString(0);
            cur.close();
        }
        if(purchaseDate == null)
            purchaseDate = Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_TODAY");
        else {
            HashMap<String, String> params = new HashMap<>();
            // The newest stored purchase_date goes in as CreatedAfter, so only orders newer than
            // what is already stored are asked for.
            params.put("CreatedAfter", purchaseDate);
            params.put("Version", Signature.urlEncode("2013-09-01"));
            params.put("MarketplaceId.Id.1", mMarketPlaceID);
            String source = backendCall("/Orders/2013-09-01", "ListOrders", params);
            if(source != null){
                Vector<String> asinsIds = new Vector<>();
                Vector<ContentValues> cVVector = new Vector<>();
                org.jsoup.nodes.Document doc = Jsoup.parse(source);
                Elements orders = doc.select("Order");
                for(int i = 0; i < orders.size(); i++){
                    Element order = orders.get(i);
                    asinsIds.add(order.select("AmazonOrderId").first().text());
                    // One ListOrderItems call per order; each may itself wait a minute per 503, so
                    // a long order list makes this step slow.
                    List<ContentValues> orderItems = getOrderDetails(order.select("AmazonOrderId").first().text());
                    if(orderItems != null) {
                        for (ContentValues orderItem : orderItems) {
                            orderItem.put("purchase_date", order.select("PurchaseDate").first().text());
                            orderItem.put("status", order.select("OrderStatus").first().text());
                            orderItem.put("account_id", mAccountId);
                            // Same fallback as the report path but matched on sku and this
                            // account: quantity 2 and a stored sell_price of 9.99 give 19.98.
                            if(orderItem.getAsString("total_price") == null) {
                                Cursor curs = getContext().getContentResolver().query(
                                        AmznContract.ProductEntry.CONTENT_URI,
                                        new String[]{"sell_price"},
                                        "sku = ? AND account_id = ?",
                                        new String[]{orderItem.getAsString("sku"), mAccountId},
                                        null);
                                if (curs != null) {
                                    if (curs.moveToFirst()) {
                                        double unitPrice = curs.getDouble(0);
                                        // getAsDouble converts the quantity string set by
                                        // getOrderDetails into a number.
                                        orderItem.put("total_price", orderItem.getAsDouble("quantity") * unitPrice);
                                    }
                                    curs.close();
                                }
                            }
                            cVVector.add(orderItem);
                        }
                    }
                }
                // Rows from later pages come from getOrders, which adds purchase_date, status and
                // account_id to the item fields and nothing else before they join this batch.
                if(!doc.select("NextToken").isEmpty()){
                    String next = doc.select("NextToken").first().text();
                    cVVector.addAll(getOrders(next, asinsIds));
                }

                int NumInserted = 0;
                if ( cVVector.size() > 0 ) {
                    ContentValues[] cvArray = new ContentValues[cVVector.size()];
                    cVVector.toArray(cvArray);
                    // All rows, from the first page and every later page, are inserted in one
                    // bulkInsert call.
                    NumInserted = getContext().getContentResolver().bulkInsert(AmznContract.OrderEntry.CONTENT_URI, cvArray);
                }
                LogHelper.d(LOG_TAG, "Fetch Orders Completed. " + NumInserted + " Inserted Orders ");
            }
        }
        // Returns the computed Utils date when no orders were stored, otherwise the newest stored
        // purchase date; onPerformSync ignores the result.
        return purchaseDate;
    }

    /**
     * Follows order pages by token and recurses on each new token, fetching every order's items as
     * it goes; order ids are appended to the caller's vector and the item rows are returned.
     */
    private List<ContentValues> getOrders(String nextToken, Vector<String> asinsIds) throws JSONException {
        List<ContentValues> cVVector = new ArrayList<>();
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2013-09-01"));
        params.put("NextToken", Signature.urlEncode(nextToken));
        String source = backendCall("/Orders/2013-09-01", "ListOrdersByNextToken", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements orders = doc.select("Order");
            for(Element order : orders){
                asinsIds.add(order.select("AmazonOrderId").first().text());
                List<ContentValues> orderItems = getOrderDetails(order.select("AmazonOrderId").first().text());
                if(orderItems != null) {
                    for (ContentValues orderItem : orderItems) {
                        orderItem.put("purchase_date", order.select("PurchaseDate").first().text());
                        orderItem.put("status", order.select("OrderStatus").first().text());
                        orderItem.put("account_id", mAccountId);
                        cVVector.add(orderItem);
                    }
                }
            }
            if(!doc.select("NextToken").isEmpty()){
                String next = doc.select("NextToken").first().text();
                cVVector.addAll(getOrders(next, asinsIds));
            }
        }
        return cVVector;
    }

    /**
     * Fetches the line items of one order; each OrderItem becomes a row with the order id as _id
     * and the asin, seller sku and ordered quantity. A failed call yields an empty list, never
     * null.
     */
    private List<ContentValues> getOrderDetails(String amazonOrderId) throws JSONException {
        List<ContentValues> cVVector = new ArrayList<>();
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2013-09-01"));
        params.put("AmazonOrderId", Signature.urlEncode(amazonOrderId));
        String source = backendCall("/Orders/2013-09-01", "ListOrderItems", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements orderItems = doc.select("OrderItem");
            for (Element orderItem : orderItems) {
                ContentValues orderValues = new ContentValues();
                orderValues.put("_id", amazonOrderId);
                orderValues.put("asin", orderItem.select("ASIN").first().text());
                orderValues.put("sku", orderItem.select("SellerSKU").first().text());
                orderValues.put("quantity", orderItem.select("QuantityOrdered").first().text());
                // ItemPrice is optional; without it total_price is left out and the caller falls
                // back to the stored product price.
                if(!orderItem.select("ItemPrice").isEmpty()){
                    orderValues.put("total_price", orderItem.select("ItemPrice").first().select("Amount").first().text());
                }
                cVVector.add(orderValues);
            }
        }
        return cVVector;
    }

    /**
     * Looks up catalogue data for up to one batch of asins in a single call; the asins are
     * numbered ASINList.ASIN.1, .2 and so on in list order. Found products give rows with title,
     * product group, image URL and, if present, sales rank.
     */
    private Vector<ContentValues> getProductDetails(List<String> asins, String marketplaceId) throws JSONException {
        Vector<ContentValues> cVVector = new Vector<>();
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2011-10-01"));
        params.put("MarketplaceId", Signature.urlEncode(marketplaceId));

        for(int i = 0; i < asins.size(); i++){
            String asin = asins.get(i);
            params.put("ASINList.ASIN." + (i+1), Signature.urlEncode(asin));
        }
        String source = backendCall("/Products/2011-10-01", "GetMatchingProduct", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements results = doc.select("GetMatchingProductResult");
            for (Element result : results) {
                // Each result names its asin in an attribute, so results are matched by that
                // attribute, not by position in the request.
                String asin = result.attr("ASIN");
                if(!result.select("Product").isEmpty()) {
                    Element product = result.select("Product").first();
                    ContentValues productValues = new ContentValues();
                    productValues.put("_id", asin);
                    // ns2|Title is Jsoup's syntax for a namespaced tag, matching the element
                    // written as ns2:Title in the response.
                    productValues.put("title", product.select("ns2|Title").first().text());
                    productValues.put("category", product.select("ns2|ProductGroup").first().text());
                    productValues.put("image_url", product.select("ns2|URL").first().text());
                    if(!product.select("Rank").isEmpty())
                        productValues.put("bsr", product.select("Rank").first().text());
                    cVVector.add(productValues);
                } else {
                    // A result with no Product element removes the local product row with that
                    // _id, for every account, since the selection does not include account_id.
                    getContext().getContentResolver().delete(
                            AmznContract.ProductEntry.CONTENT_URI,
                            "_id = ?",
                            new String[]{asin}
                    );
                    LogHelper.e(LOG_TAG, result.toString());
                }
            }
        }
        return cVVector;
    }

    /**
     * Fetches the seller's own offer price for a batch of asins. Asins with an offer go on to
     * getFBAFees, whose results are appended to temp; asins without an offer are returned with
     * sell_price 0. The returned vector is therefore temp, not cVVector.
     */
    private Vector<ContentValues> getMyPrice(List<String> asins, String marketplaceId) throws JSONException {
        Vector<ContentValues> cVVector = new Vector<>();
        Vector<ContentValues> temp = new Vector<>();
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2011-10-01"));
        params.put("MarketplaceId", Signature.urlEncode(marketplaceId));
        for(int i = 0; i < asins.size(); i++){
            String asin = asins.get(i);
            params.put("ASINList.ASIN." + (i+1), Signature.urlEncode(asin));
        }
        String source = backendCall("/Products/2011-10-01", "GetMyPriceForASIN", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements results = doc.select("GetMyPriceForASINResult");
            for (Element result : results) {
                ContentValues productValues = new ContentValues();
                String asin = result.attr("ASIN");
                productValues.put("_id", asin);
                if(!result.select("Offer").isEmpty()){
                    productValues.put("sell_price", result.select("Offer").first().select("ListingPrice").first().select("Amount").first().text());
                    cVVector.add(productValues);
                } else {
                    // Stored as the integer 0, which on update overwrites the product's sell_price
                    // with zero.
                    productValues.put("sell_price", 0);
                    temp.add(productValues);
                }
            }
            if(cVVector.size() > 0){
                // Skipped when no asin has an offer, so no fee request is made for an all-zero
                // batch.
                getFBAFees(cVVector, temp);
            }
        }
        return temp;
    }

    /**
     * Requests FBA fee estimates for the priced items and appends one row per result to temp. The
     * first call holds at most 6 requests and the rest go into a second call; with the batch size
     * of 10 used by updateProducts, 10 items give calls of 6 and 4.
     */
    private void getFBAFees(List<ContentValues> values, Vector<ContentValues> temp) throws JSONException {
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2011-10-01"));
        int i;
        // The first request carries at most 6 items; the rest go in a second request
        for(i = 0; i < (values.size() > 6 ? 6 : values.size()); i++){
            ContentValues value = values.get(i);
            params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".MarketplaceId", mMarketPlaceID);
            params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".IdType", Signature.urlEncode("ASIN"));
            params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".IdValue", Signature.urlEncode(value.getAsString("_id")));
            params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".Identifier", Signature.urlEncode(value.getAsString("_id")));
            params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".IsAmazonFulfilled", Signature.urlEncode("true"));
            // A missing sell_price is sent as a price of 0 rather than leaving the parameter out.
            if(value.getAsString("sell_price") == null)
                params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode("0"));
            else
                params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode(value.getAsString("sell_price")));
            // The price is in the selected marketplace's currency.
            params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i+1) + ".PriceToEstimateFees.ListingPrice.CurrencyCode", Signature.urlEncode(Utils.getCurrencyCode(mMarketPlaceID)));
        }

        String source = backendCall("/Products/2011-10-01", "GetMyFeesEstimate", params);
        if(source == null){

            // If the first fee call fails, all priced items are passed on with their prices but no
            // fees, and no second call is made.
            temp.addAll(values);

        } else {
            if(values.size() > 6){
                params.clear();
                params.put("Version", Signature.urlEncode("2011-10-01"));
                for(i = 6; i < values.size(); i++){
                    ContentValues value = values.get(i);
                    // Numbering restarts at 1 for the second call: item index 6 becomes request 1
                    // and index 9 becomes request 4.
                    params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".MarketplaceId", mMarketPlaceID);
                    params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".IdType", Signature.urlEncode("ASIN"));
                    params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".IdValue", Signature.urlEncode(value.getAsString("_id")));
                    params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".Identifier", Signature.urlEncode(value.getAsString("_id")));
                    params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".IsAmazonFulfilled", Signature.urlEncode("true"));
                    if(value.getAsString("sell_price") == null)
                        params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode("0"));
                    else
                        params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".PriceToEstimateFees.ListingPrice.Amount", Signature.urlEncode(value.getAsString("sell_price")));
                    params.put("FeesEstimateRequestList.FeesEstimateRequest." + (i-5) + ".PriceToEstimateFees.ListingPrice.CurrencyCode", Signature.urlEncode(Utils.getCurrencyCode(mMarketPlaceID)));
                }
                // The second response is appended to the first as text; if that call fails,
                // backendCall returns null, the text null is appended, and only the first call's
                // results are parsed.
                source += backendCall("/Products/2011-10-01", "GetMyFeesEstimate", params);
            }

            // Jsoup parses the two joined responses leniently as one document, so
            // FeesEstimateResult elements from both calls are found.
            Elements feesEstimates = Jsoup.parse(source).select("FeesEstimateResult");
            for (Element feesEstimate : feesEstimates) {
                ContentValues productValues = new ContentValues();
                // Each result is keyed by the IdValue echoed back, and sell_price is taken from
                // the ListingPrice in the result rather than from the input item.
                productValues.put("_id", feesEstimate.select("IdValue").first().text());
                productValues.put("sell_price",
                        feesEstimate.select("ListingPrice").first().select("Amount").first().text());
                // fba_fees is set only when the result holds a TotalFeesEstimate with an Amount,
                // so a failed estimate leaves the stored fee as it is.
                if (!feesEstimate.select("TotalFeesEstimate").isEmpty() &&
                        !feesEstimate.select("TotalFeesEstimate").first().select("Amount").isEmpty()) {
                    productValues.put("fba_fees",
                            feesEstimate.select("TotalFeesEstimate").first().select("Amount").first().text());
                }
                temp.add(productValues);
            }
        }
    }

    /**
     * Fetches competitive pricing for a batch of asins in one call and returns one row per result
     * keyed by the result's ASIN attribute; each column is added only when its element is present.
     */
    private Vector<ContentValues> getBuyBoxandSellers(List<String> asins) throws JSONException {
        Vector<ContentValues> cVVector = new Vector<>();
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2011-10-01"));
        params.put("MarketplaceId", Signature.urlEncode(mMarketPlaceID));
        for(int i = 0; i < asins.size(); i++){
            String asin = asins.get(i);
            params.put("ASINList.ASIN." + (i+1), Signature.urlEncode(asin));
        }
        String source = backendCall("/Products/2011-10-01", "GetCompetitivePricingForASIN", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements offers = doc.select("GetCompetitivePricingForASINResult");
            for (Element offer : offers) {
                String asin = offer.attr("ASIN");
                ContentValues productValues = new ContentValues();
                productValues.put("_id", asin);
                if(!offer.select("CompetitivePrice").isEmpty()){
                    Element competitivePrice = offer.select("CompetitivePrice").first();
                    productValues.put("buy_box_seller",
                            competitivePrice.attr("belongsToRequester"));
                    productValues.put("buy_box_price",
                            competitivePrice.select("ListingPrice").first().select("Amount").first().text());
                }
                // Picks the first OfferListingCount whose condition attribute contains "new", so
                // the count covers new-condition offers only.
                if(!offer.select("OfferListingCount[condition*=new]").isEmpty())
                    productValues.put("sellers",
                            offer.select("OfferListingCount[condition*=new]").first().text());
                // The child combinator limits this to Rank elements directly under SalesRank.
                if(!offer.select("SalesRank > Rank").isEmpty())
                    productValues.put("bsr",
                            offer.select("SalesRank > Rank").first().text());
                cVVector.add(productValues);
            }
        }
        return cVVector;
    }

    /**
     * Loads the FBA inventory report, sums the SELLABLE quantity per sku and upserts product rows
     * with inventory, is_fba "true" and the account id, matched on sku and account. It follows the
     * same reuse, request, wait and poll steps as updateListings.
     */
    private void updateInventoryOptimized() throws InterruptedException {
        String reportId = null, generatedReportId;
        HashMap<String,String> params = new HashMap<>();
        generatedReportId = checkPreviousReport("_GET_AFN_INVENTORY_DATA_");
        if(generatedReportId == null){
            params.put("Version", Signature.urlEncode("2009-01-01"));
            params.put("ReportType", Signature.urlEncode("_GET_AFN_INVENTORY_DATA_"));
            params.put("MarketplaceIdList.Id.1", mMarketPlaceID);
            String source = backendCall("/", "RequestReport", params);
            if (source != null) {
                reportId = Jsoup.parse(source).select("ReportRequestId").first().text();
            } else
                return;
            synchronized (this) {
                this.wait(12000);
            }
            generatedReportId = getGeneratedReportId(reportId);
            if (generatedReportId == null)
                return;
        }
        params.clear();
        params.put("Version", Signature.urlEncode("2009-01-01"));
        params.put("ReportId", Signature.urlEncode(generatedReportId));
        String source = backendCall("/", "GetReport", params);
        if (source == null)
            return;
        // Columns used: 0 sku, 2 asin, 4 condition and 5 quantity; rows need at least six columns,
        // since index 5 is parsed.
        String [] rows = source.split("[\\r\\n]");
        Vector<String> asinsIds = new Vector<>();
        Vector<ContentValues> cVVector = new Vector<>();
        for (String row : rows) {
            String[] properties = row.split("\\t");
            // The header is recognised by "sku" anywhere in its first column; only rows whose
            // condition is exactly SELLABLE count.
            if (!properties[0].contains("sku") && properties[4].equals("SELLABLE")) {
                // Merge quantities reported on several rows for the same SKU
                int previousInventory = 0;
                // A sku seen before has its running total taken and its old entry removed, so two
                // rows of 4 and 6 for the same sku end as one entry with 10; the merged entry
                // moves to the end of the vector.
                for(int x = 0; x < cVVector.size(); x++){
                    ContentValues value = cVVector.get(x);
                    if(value.getAsString("sku").equals(properties[0])){
                        previousInventory = value.getAsInteger("inventory");
                        cVVector.remove(x);
                        break;
                    }
                }
                asinsIds.add(properties[2]);
                ContentValues productValues = new ContentValues();
                productValues.put("_id", properties[2]);
                productValues.put("sku", properties[0]);
                // Integer.parseInt throws on a non-numeric quantity, which would end the sync.
                productValues.put("inventory", previousInventory + Integer.parseInt(properties[5]));
                productValues.put("is_fba", Boolean.toString(true));
                productValues.put("account_id", mAccountId);
                cVVector.add(productValues);
            }
        }
        int NumInserted = 0, NumModified = 0;
        for(ContentValues pVector : cVVector){
            if(pVector.getAsString("_id") != null) {
                Cursor cursor = getContext().getContentResolver().query(
                        AmznContract.ProductEntry.CONTENT_URI,
                        null,
                        "sku = ? AND account_id = ?",
                        new String[]{pVector.getAsString("sku"), mAccountId},
                        null
                );
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        NumModified += getContext().getContentResolver().
                                update(AmznContract.ProductEntry.CONTENT_URI,
                                        pVector,
                                        "sku = ? AND account_id = ?",
                                        new String[]{pVector.getAsString("sku"), mAccountId}
                                );
                    } else {
                        Uri insertedUri = getContext().getContentResolver().insert(AmznContract.ProductEntry.CONTENT_URI, pVector);
                        if (insertedUri != null)
                            NumInserted++;
                    }
                    cursor.close();
                }
            }
        }
        LogHelper.d(LOG_TAG, "Fetch FBA Inventory Completed. " + NumInserted + " Inserted FBA Inventory, " + NumModified + " Updated Listings");
    }

    /**
     * Fetches inventory supply changed since dateTime, sums TotalSupplyQuantity per seller sku
     * over all pages, and upserts product rows with _id, sku and inventory, matched on sku and
     * this account.
     */
    private void updateInventory(String dateTime) throws JSONException{
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2010-10-01"));
        params.put("QueryStartDateTime", dateTime);
        params.put("MarketplaceId", mMarketPlaceID);
        String source = backendCall("/FulfillmentInventory/2010-10-01", "ListInventorySupply", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements supplies = doc.select("member");
            // Capacity hint only; the vector starts empty.
            Vector<ContentValues> cVVector = new Vector<>(supplies.size());
            for(Element supply : supplies){
                // Members whose total is the text "0" are skipped, so zero-stock skus neither
                // create rows nor update stored inventory.
                if(!Objects.equals(supply.select("TotalSupplyQuantity").first().text(), "0")) {
                    int previousInventory = 0;
                    // Merges repeated skus: totals of 5 and 3 for one sku end as a single entry of
                    // 8, placed at the end of the vector.
                    for(int x = 0; x < cVVector.size(); x++){
                        ContentValues value = cVVector.get(x);
                        if(value.getAsString("sku").equals(supply.select("SellerSKU").first().text())){
                            previousInventory = value.getAsInteger("inventory");
                            cVVector.remove(x);
                            break;
                        }
                    }
                    ContentValues productValues = new ContentValues();
                    productValues.put("_id", supply.select("ASIN").first().text());
                    productValues.put("sku", supply.select("SellerSKU").first().text());
                    productValues.put("inventory",
                            Integer.parseInt(supply.select("TotalSupplyQuantity").first().text()) + previousInventory);
                    cVVector.add(productValues);
                }
            }
            if(!doc.select("NextToken").isEmpty()) {
                // Later pages are added into the same vector, so a sku split across pages is still
                // summed before any database write.
                updateInventoryByToken(doc.select("NextToken").first().text(), cVVector);
            }

            int NumInserted = 0, NumModified = 0;
            if(cVVector.size() > 0){
                for(ContentValues pVector : cVVector){
                    // Only inventory is written to stored rows; a new row also gets this account's
                    // id, but no is_fba.
                    if(pVector.getAsString("_id") != null) {
                        Cursor cursor = getContext().getContentResolver().query(
                                AmznContract.ProductEntry.CONTENT_URI,
                                null,
                                "sku = ? AND account_id = ?",
                                new String[]{pVector.getAsString("sku"), mAccountId},
                                null
                        );
                        if(cursor != null){
                            if(cursor.moveToFirst()){
                                NumModified += getContext().getContentResolver().
                                        update(AmznContract.ProductEntry.CONTENT_URI,
                                                pVector,
                                                "sku = ? AND account_id = ?",
                                                new String[]{pVector.getAsString("sku"), mAccountId}
                                        );
                            } else {
                                pVector.put("account_id", mAccountId);
                                Uri insertedUri = getContext().getContentResolver().insert(AmznContract.ProductEntry.CONTENT_URI, pVector);
                                if (insertedUri != null)
                                    NumInserted++;
                            }
                            cursor.close();
                        }
                    }
                }
            }
            LogHelper.d(LOG_TAG, "Fetch Products Completed. " + NumInserted + " Inserted Products, " + NumModified + " Updated Products ");
        }
    }

    /**
     * Handles one further page of inventory supply, merging per sku into the caller's vector, and
     * recurses while the response carries another token.
     */
    private void updateInventoryByToken(String next, Vector<ContentValues> cVVector) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2010-10-01"));
        params.put("NextToken", next);
        String source = backendCall("/FulfillmentInventory/2010-10-01", "ListInventorySupplyByNextToken", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements supplies = doc.select("member");
            for(Element supply : supplies){
                if(!Objects.equals(supply.select("TotalSupplyQuantity").first().text(), "0")) {
                    int previousInventory = 0;
                    for(int x = 0; x < cVVector.size(); x++){
                        ContentValues value = cVVector.get(x);
                        if(value.getAsString("sku").equals(supply.select("SellerSKU").first().text())){
                            previousInventory = value.getAsInteger("inventory");
                            cVVector.remove(x);
                            break;
                        }
                    }
                    ContentValues productValues = new ContentValues();
                    productValues.put("_id", supply.select("ASIN").first().text());
                    productValues.put("sku", supply.select("SellerSKU").first().text());
                    productValues.put("inventory",
                            Integer.parseInt(supply.select("TotalSupplyQuantity").first().text()) + previousInventory);
                    cVVector.add(productValues);
                }
            }
            if(!doc.select("NextToken").isEmpty()) {
                updateInventoryByToken(doc.select("NextToken").first().text(), cVVector);
            }
        }
    }

    /**
     * Lists inbound shipments in any of ten statuses updated within the last three months, follows
     * every page, and upserts them by shipment id and account. A shipment already stored whose
     * status changes triggers a notification before the update.
     */
    private void updateShipments() throws JSONException {
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2010-10-01"));
        params.put("ShipmentStatusList.member.1", Signature.urlEncode("WORKING"));
        params.put("ShipmentStatusList.member.2", Signature.urlEncode("SHIPPED"));
        params.put("ShipmentStatusList.member.3", Signature.urlEncode("IN_TRANSIT"));
        params.put("ShipmentStatusList.member.4", Signature.urlEncode("DELIVERED"));
        params.put("ShipmentStatusList.member.5", Signature.urlEncode("CHECKED_IN"));
        params.put("ShipmentStatusList.member.6", Signature.urlEncode("RECEIVING"));
        params.put("ShipmentStatusList.member.7", Signature.urlEncode("CLOSED"));
        params.put("ShipmentStatusList.member.8", Signature.urlEncode("CANCELLED"));
        params.put("ShipmentStatusList.member.9", Signature.urlEncode("DELETED"));
        params.put("ShipmentStatusList.member.10", Signature.urlEncode("ERROR"));
        Calendar cal = Calendar.getInstance();
        // The window runs from three months before the device's current time up to now.
        cal.add(Calendar.MONTH, -3);
        params.put("LastUpdatedAfter", ISO8601.fromCalendar(cal));
        params.put("LastUpdatedBefore", ISO8601.now());
        String source = backendCall("/FulfillmentInboundShipment/2010-10-01", "ListInboundShipments", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements shipments = doc.select("member");
            Vector<ContentValues> cVVector = new Vector<>(shipments.size());
            for(Element shipment : shipments){
                ContentValues shipmentValues = new ContentValues();
                // Each field is set only when its tag is present, so a missing tag leaves that
                // column untouched on update.
                if(!shipment.select("ShipmentId").isEmpty())
                    shipmentValues.put("_id", shipment.select("ShipmentId").first().text());
                if(!shipment.select("ShipmentName").isEmpty())
                    shipmentValues.put("name", shipment.select("ShipmentName").first().text());
                if(!shipment.select("DestinationFulfillmentCenterId").isEmpty())
                    shipmentValues.put("destination_id", shipment.select("DestinationFulfillmentCenterId").first().text());
                if(!shipment.select("LabelPrepType").isEmpty())
                    shipmentValues.put("prep_type", shipment.select("LabelPrepType").first().text());
                if(!shipment.select("ShipmentStatus").isEmpty())
                    shipmentValues.put("status", shipment.select("ShipmentStatus").first().text());
                if(!shipment.select("Name").isEmpty() &&
                        !shipment.select("AddressLine1").isEmpty() &&
                        !shipment.select("City").isEmpty() &&
                        !shipment.select("StateOrProvinceCode").isEmpty() &&
                        !shipment.select("PostalCode").isEmpty()){
                    saveShipFromAddress(shipment);
                    shipmentValues.put("from_address",
                            shipment.select("Name").first().text() + "," +
                            shipment.select("AddressLine1").first().text() + "," +
                            shipment.select("City").first().text() + "," +
                            shipment.select("StateOrProvinceCode").first().text() + "," +
                            shipment.select("PostalCode").first().text()
                    );
                }
                shipmentValues.put("account_id", mAccountId);
                // sort_by gives each status its place in the requested list, WORKING 1 through
                // ERROR 10; a status outside the list gets no sort_by, and a member without
                // ShipmentStatus makes first() null and throws.
                switch (shipment.select("ShipmentStatus").first().text()){
                    case "WORKING": shipmentValues.put("sort_by", 1); break;
                    case "SHIPPED": shipmentValues.put("sort_by", 2); break;
                    case "IN_TRANSIT": shipmentValues.put("sort_by", 3); break;
                    case "DELIVERED": shipmentValues.put("sort_by", 4); break;
                    case "CHECKED_IN": shipmentValues.put("sort_by", 5); break;
                    case "RECEIVING": shipmentValues.put("sort_by", 6); break;
                    case "CLOSED": shipmentValues.put("sort_by", 7); break;
                    case "CANCELLED": shipmentValues.put("sort_by", 8); break;
                    case "DELETED": shipmentValues.put("sort_by", 9); break;
                    case "ERROR": shipmentValues.put("sort_by", 10); break;
                }
                cVVector.add(shipmentValues);
            }
            if(!doc.select("NextToken").isEmpty()) {
                // Later pages go into the same vector, so every shipment is compared and written
                // in the single pass below.
                updateShipmentByToken(doc.select("NextToken").first().text(), cVVector);
            }

            int NumInserted = 0, NumModified = 0;
            if(cVVector.size() > 0){
                for(ContentValues pVector : cVVector){
                    if(pVector.getAsString("_id") != null) {
                        Cursor cursor = getContext().getContentResolver().query(
                                AmznContract.ShipmentEntry.CONTENT_URI,
                                new String[]{"status"},
                                "_id = ? AND account_id = ?",
                                new String[]{pVector.getAsString("_id"), mAccountId},
                                null
                        );
                        if(cursor != null){
                            if(cursor.moveToFirst()) {
                                // Compares the stored status with the new one; only existing
                                // shipments can trigger a notification, and new shipments are
                                // inserted silently.
                                if(!cursor.getString(0).equals(pVector.getAsString("status")))
                                    notifyPostShipment(pVector.getAsString("_id"), pVector.getAsString("status"));
                                NumModified += getContext().getContentResolver().
                                        update(AmznContract.ShipmentEntry.CONTENT_URI,
                                                pVector,
                                                "_id = ? AND account_id = ?",
                                                new String[]{pVector.getAsString("_id"), mAccountId}
                                        );
                            } else {
                                Uri insertedUri = getContext().getContentResolver().insert(AmznContract.ShipmentEntry.CONTENT_URI, pVector);
                                if (insertedUri != null)
                                    NumInserted++;
                            }
                            cursor.close();
                        }
                    }
                }
            }
            LogHelper.d(LOG_TAG, "Fetch Shipments Completed. " + NumInserted + " Inserted Shipments, " + NumModified + " Updated Shipments ");
        }
    }

    /**
     * Stores a shipment's ship-from address, so the shipment wizard can offer it again; the table
     * keeps one row per postal code and first address line.
     */
    private void saveShipFromAddress(Element shipment) {
        ContentValues address = new ContentValues();
        address.put("name", shipment.select("Name").first().text());
        address.put("address_line_1", shipment.select("AddressLine1").first().text());
        if (!shipment.select("AddressLine2").isEmpty())
            address.put("address_line_2", shipment.select("AddressLine2").first().text());
        address.put("city", shipment.select("City").first().text());
        address.put("state_code", shipment.select("StateOrProvinceCode").first().text());
        address.put("postal_code", shipment.select("PostalCode").first().text());
        if (!shipment.select("CountryCode").isEmpty())
            address.put("country_code", shipment.select("CountryCode").first().text());
        address.put("account_id", mAccountId);
        getContext().getContentResolver().insert(AmznContract.AddressEntry.CONTENT_URI, address);
    }

    /**
     * Reads one further page of inbound shipments into the caller's vector with the same field
     * rules, recursing while a token is present.
     */
    private void updateShipmentByToken(String next, Vector<ContentValues> cVVector) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2010-10-01"));
        params.put("NextToken", next);
        String source = backendCall("/FulfillmentInboundShipment/2010-10-01", "ListInboundShipmentsByNextToken", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements shipments = doc.select("member");
            for(Element shipment : shipments){
                ContentValues shipmentValues = new ContentValues();
                if(!shipment.select("ShipmentId").isEmpty())
                    shipmentValues.put("_id", shipment.select("ShipmentId").first().text());
                if(!shipment.select("ShipmentName").isEmpty())
                    shipmentValues.put("name", shipment.select("ShipmentName").first().text());
                if(!shipment.select("DestinationFulfillmentCenterId").isEmpty())
                    shipmentValues.put("destination_id", shipment.select("DestinationFulfillmentCenterId").first().text());
                if(!shipment.select("LabelPrepType").isEmpty())
                    shipmentValues.put("prep_type", shipment.select("LabelPrepType").first().text());
                if(!shipment.select("ShipmentStatus").isEmpty())
                    shipmentValues.put("status", shipment.select("ShipmentStatus").first().text());
                if(!shipment.select("Name").isEmpty() &&
                        !shipment.select("AddressLine1").isEmpty() &&
                        !shipment.select("City").isEmpty() &&
                        !shipment.select("StateOrProvinceCode").isEmpty() &&
                        !shipment.select("PostalCode").isEmpty()){
                    saveShipFromAddress(shipment);
                    shipmentValues.put("from_address",
                            shipment.select("Name").first().text() + "," +
                                    shipment.select("AddressLine1").first().text() + "," +
                                    shipment.select("City").first().text() + "," +
                                    shipment.select("StateOrProvinceCode").first().text() + "," +
                                    shipment.select("PostalCode").first().text()
                    );
                }
                shipmentValues.put("account_id", mAccountId);
                switch (shipment.select("ShipmentStatus").first().text()){
                    case "WORKING": shipmentValues.put("sort_by", 1); break;
                    case "SHIPPED": shipmentValues.put("sort_by", 2); break;
                    case "IN_TRANSIT": shipmentValues.put("sort_by", 3); break;
                    case "DELIVERED": shipmentValues.put("sort_by", 4); break;
                    case "CHECKED_IN": shipmentValues.put("sort_by", 5); break;
                    case "RECEIVING": shipmentValues.put("sort_by", 6); break;
                    case "CLOSED": shipmentValues.put("sort_by", 7); break;
                    case "CANCELLED": shipmentValues.put("sort_by", 8); break;
                    case "DELETED": shipmentValues.put("sort_by", 9); break;
                    case "ERROR": shipmentValues.put("sort_by", 10); break;
                }
                cVVector.add(shipmentValues);
            }
            if(!doc.select("NextToken").isEmpty()) {
                updateShipmentByToken(doc.select("NextToken").first().text(), cVVector);
            }
        }
    }

    /**
     * Lists inbound shipment items updated within the last six months, follows every page, and
     * upserts one row per seller sku per shipment with the shipped and received quantities.
     */
    private void updateShipmentItems() throws JSONException {
        HashMap<String,String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2010-10-01"));
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -6);
        params.put("LastUpdatedAfter", ISO8601.fromCalendar(cal));
        params.put("LastUpdatedBefore", ISO8601.now());
        String source = backendCall("/FulfillmentInboundShipment/2010-10-01", "ListInboundShipmentItems", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements items = doc.select("member");
            Vector<ContentValues> cVVector = new Vector<>(items.size());
            for(Element item : items){
                ContentValues shipmentItemValues = new ContentValues();
                // The row key is the pair of seller sku and shipment id, so the same sku in two
                // shipments gives two rows.
                shipmentItemValues.put("_id", item.select("SellerSKU").first().text());
                shipmentItemValues.put("shipment_id", item.select("ShipmentId").first().text());
                shipmentItemValues.put("sent", item.select("QuantityShipped").first().text());
                shipmentItemValues.put("received", item.select("QuantityReceived").first().text());
                cVVector.add(shipmentItemValues);
            }
            if(!doc.select("NextToken").isEmpty()) {
                updateShipmentItemsByToken(doc.select("NextToken").first().text(), cVVector);
            }

            int NumInserted = 0, NumModified = 0;
            if(cVVector.size() > 0){
                for(ContentValues pVector : cVVector){
                    // Rows are matched on both _id and shipment_id, and unlike shipments this
                    // table is not filtered by account.
                    if(pVector.getAsString("_id") != null) {
                        Cursor cursor = getContext().getContentResolver().query(
                                AmznContract.ShipmentItemsEntry.CONTENT_URI,
                                null,
                                "_id = ? AND shipment_id = ?",
                                new String[]{pVector.getAsString("_id"), pVector.getAsString("shipment_id")},
                                null
                        );
                        if(cursor != null){
                            if(cursor.moveToFirst()){
                                NumModified += getContext().getContentResolver().
                                        update(AmznContract.ShipmentItemsEntry.CONTENT_URI,
                                                pVector,
                                                "_id = ? AND shipment_id = ?",
                                                new String[]{pVector.getAsString("_id"), pVector.getAsString("shipment_id")}
                                        );
                            } else {
                                Uri insertedUri = getContext().getContentResolver().insert(AmznContract.ShipmentItemsEntry.CONTENT_URI, pVector);
                                if (insertedUri != null)
                                    NumInserted++;
                            }
                            cursor.close();
                        }
                    }
                }
            }
            LogHelper.d(LOG_TAG, "Fetch Shipment Items Completed. " + NumInserted + " Inserted Shipment Items, " + NumModified + " Updated Shipment Items ");
        }
    }

    private void updateShipmentItemsByToken(String next, Vector<ContentValues> cVVector) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        params.put("Version", Signature.urlEncode("2010-10-01"));
        params.put("NextToken", next);
        String source = backendCall("/FulfillmentInboundShipment/2010-10-01", "ListInboundShipmentItemsByNextToken", params);
        if(source != null){
            org.jsoup.nodes.Document doc = Jsoup.parse(source);
            Elements items = doc.select("member");
            for(Element item : items){
                ContentValues shipmentItemValues = new ContentValues();
                shipmentItemValues.put("_id", item.select("SellerSKU").first().text());
                shipmentItemValues.put("shipment_id", item.select("ShipmentId").first().text());
                shipmentItemValues.put("sent", item.select("QuantityShipped").first().text());
                shipmentItemValues.put("received", item.select("QuantityReceived").first().text());
                cVVector.add(shipmentItemValues);
            }
            if(!doc.select("NextToken").isEmpty()) {
                updateShipmentItemsByToken(doc.select("NextToken").first().text(), cVVector);
            }
        }
    }

    /**
     * Refreshes details, own prices, fees and buy-box data for every stored product of this
     * account, in batches of 10. It only updates existing rows, so the returned data can never add
     * products, and the count it logs is the number of rows updated.
     */
    private void updateProducts() throws JSONException {
        Cursor cursor = getContext().getContentResolver().query(
                AmznContract.ProductEntry.CONTENT_URI,
                new String[]{"_id"},
                "account_id = ?",
                new String[]{mAccountId},
                null
        );
        List<String> requestedASINS = new ArrayList<>();
        Vector<ContentValues> cVVector = new Vector<>();
        if(cursor != null) {
            // Products are requested in batches of 10
            for (int j = 0; j < cursor.getCount(); j += 10) {
                for (int i = 0; i < 10 && cursor.moveToNext(); i++) {
                    requestedASINS.add(cursor.getString(0));
                }
                if (!requestedASINS.isEmpty()) {
                    // The HashSet drops duplicate ids within a batch, at the cost of their order;
                    // each batch makes three separate request groups, so one product can receive
                    // up to three update rows.
                    cVVector.addAll(getProductDetails(new ArrayList<>(new HashSet<>(requestedASINS)), mMarketPlaceID));
                    cVVector.addAll(getMyPrice(new ArrayList<>(new HashSet<>(requestedASINS)), mMarketPlaceID));
                    cVVector.addAll(getBuyBoxandSellers(new ArrayList<>(new HashSet<>(requestedASINS))));
                }
                requestedASINS.clear();
            }
            cursor.close();
        }

        int NumInserted = 0;
        if(cVVector.size() > 0){
            for (ContentValues pVector : cVVector){
                if(pVector.getAsString("_id") != null) {
                    // Each update writes only the columns in its own values, so the detail, price
                    // and buy-box rows for one product fill different columns; where two rows
                    // carry sell_price, the later one in the vector wins.
                    NumInserted += getContext().getContentResolver().
                            update(AmznContract.ProductEntry.CONTENT_URI,
                                    pVector,
                                    "_id = ? AND account_id = ?",
                                    new String[]{pVector.getAsString("_id"), mAccountId}
                            );
                }
            }
        }
        LogHelper.d(LOG_TAG, "Updated Products Completed. " + NumInserted + " Updated Products ");
    }


    /**
     * Refreshes prices, fees and buy-box data, without catalogue details, for the given asins in
     * batches of 10; a null or empty set does nothing. Rows are matched on _id alone, so products
     * of every account with that asin are updated.
     */
    private void updateProducts(Set<String> response) throws JSONException {
        if(response != null && !response.isEmpty()) {
            List<String> requestedASINS = new ArrayList<>(response);
            List<String> ASINS = new ArrayList<>();
            Vector<ContentValues> cVVector = new Vector<>();

            for (int j = 0; j < requestedASINS.size(); j += 10) {
                // The inner bound stops at the end of the list, so 12 asins give batches of 10 and
                // 2.
                for (int i = 0; i < 10 && j + i < requestedASINS.size(); i++) {
                    ASINS.add(requestedASINS.get(j + i));
                }
                if (!ASINS.isEmpty()) {
                    cVVector.addAll(getMyPrice(new ArrayList<>(new HashSet<>(ASINS)), mMarketPlaceID));
                    cVVector.addAll(getBuyBoxandSellers(new ArrayList<>(new HashSet<>(ASINS))));
                }
                ASINS.clear();
            }

            int NumInserted = 0;
            if (cVVector.size() > 0) {
                for (ContentValues pVector : cVVector) {
                    if (pVector.getAsString("_id") != null) {
                        NumInserted += getContext().getContentResolver().
                                update(AmznContract.ProductEntry.CONTENT_URI,
                                        pVector,
                                        "_id = ?",
                                        new String[]{pVector.getAsString("_id")}
                                );
                    }
                }
            }
            LogHelper.d(LOG_TAG, "Updated Products Completed. " + NumInserted + " Updated Products ");
        }
    }

    /**
     * Posts one notification per order row whose purchase_date is later than the given date,
     * newest first, showing the quantity and product title and opening MainActivity when tapped.
     */
    private void notifyPost(String purchaseDate) {
        Context context = getContext();
        Uri orderUri = AmznContract.OrderEntry.buildOrderUri(1L);
        String sortOrder = "purchase_date DESC";
        // The column names are table-qualified, so this URI is queried as a join of products and
        // orders; the date comparison is on the stored text.
        Cursor cursor = context.getContentResolver().query(orderUri, PRODUCT_COLUMNS, "purchase_date > ?", new String[]{purchaseDate}, sortOrder);
        while(cursor != null && cursor.moveToNext()){
            String post = cursor.getInt(COL_QUANTITY) + " " + cursor.getString(COL_TITLE);
            int iconId = R.drawable.ic_trending;
            String title = "New Item Sold!";
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                            .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                            .setSmallIcon(iconId)
                            .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                            .setLights(Color.GREEN, 3000, 3000)
                            .setSound(Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/cash_register"))
                            .setDefaults(Notification.DEFAULT_LIGHTS)
                            .setContentTitle(title)
                            .setContentText(post);
            Intent resultIntent = new Intent(context, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
            // PendingIntent, which is updated rather than duplicated.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id comes from the purchase date's digits: non-digits are stripped
            // and characters 7 to 13 of the rest are parsed. Dates with the same digits there
            // share an id and replace each other, and fewer than 14 digits make substring throw.
            mNotificationManager.notify(Integer.parseInt(cursor.getString(COL_PURCHASE_DATE).replaceAll("[^\\d]", "").substring(7, 14)), mBuilder.build());
        }
        if(cursor != null)
            cursor.close();
    }

    /**
     * Posts a notification saying the given shipment now has the given status, opening
     * ShipmentActivity when tapped.
     */
    private void notifyPostShipment(String shipment_id, String status) {
        Context context = getContext();
        String post = "Shipment " + shipment_id + " is now being " + status;
        int iconId = R.drawable.ic_trending;
        String title = "FBA Shipment Status Changed!";

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setSmallIcon(iconId)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.GREEN, 3000, 3000)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentTitle(title)
                .setContentText(post);
        Intent resultIntent = new Intent(context, ShipmentActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the shipment id's digits parsed as an int, so repeat changes for
        // one shipment replace its earlier notification; an id with no digits, or more digits than
        // an int can hold, makes parseInt throw.
        mNotificationManager.notify(Integer.parseInt(shipment_id.replaceAll("[^\\d]", "")), mBuilder.build());
    }

    /**
     * Projection for notifyPost; the table-qualified names keep the two _id and other shared
     * columns apart in the joined query.
     */
    public static final String[] PRODUCT_COLUMNS = {
            "products._id",
            "products.title",
            "orders.quantity",
            "orders.purchase_date",
    };

    // These indices are tied to PRODUCT_COLUMNS.  If PRODUCT_COLUMNS changes, these
    // must change.
    static final int COL_PRODUCT_ASIN = 0;
    static final int COL_TITLE = 1;
    static final int COL_QUANTITY = 2;
    static final int COL_PURCHASE_DATE = 3;

    /**
     * Helper method to have the sync adapter sync immediately
     */
    public static void syncImmediately(Context context) {
        // Expedited puts the request ahead of others, and manual asks the framework to run it even
        // when automatic sync is off for the account.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The account is looked up, and created on the first call, every time a sync is requested.
        ContentResolver.requestSync(getSyncAccount(context),
                context.getString(R.string.content_authority), bundle);
    }

    /**
     * Returns the sync account, creating it if it doesn't exist yet
     * @param context The context used to access the account service
     */
    public static Account getSyncAccount(Context context) {
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // Create the account type and default account
        Account newAccount = new Account(
                context.getString(R.string.app_name), context.getString(R.string.sync_account_type));

        // If the password doesn't exist, the account doesn't exist
        if ( null == accountManager.getPassword(newAccount) ) {

        /*
         * Add the account and account type, no password or user data
         * If successful, return the Account object, otherwise return null.
         */
            if (!accountManager.addAccountExplicitly(newAccount, "", null)) {
                // A failed add returns null without scheduling anything, so callers receive a null
                // account.
                return null;
            }
            // Runs only on the call that creates the account; the nested getSyncAccount calls made
            // by the scheduling code find the account already added, so creation does not repeat.
            onAccountCreated(newAccount, context);
        }
        return newAccount;
    }

    /**
     * Sets the update period
     */
    public static void configurePeriodicSync(Context context, int syncInterval, int flexTime) {
        // Also creates the account if needed, which is why onAccountCreated can call this right
        // after the account is added.
        Account account = getSyncAccount(context);
        String authority = context.getString(R.string.content_authority);
        // From KitKat a SyncRequest with a flex window is used: with 600 and 200 the run may
        // happen anywhere in the last 200 seconds of each 600-second period. Older versions get an
        // exact period and ignore flexTime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // we can enable inexact timers in our periodic sync
            SyncRequest request = new SyncRequest.Builder().
                    syncPeriodic(syncInterval, flexTime).
                    setSyncAdapter(account, authority).
                    setExtras(new Bundle()).build();
            ContentResolver.requestSync(request);
        } else {
            ContentResolver.addPeriodicSync(account,
                    authority, new Bundle(),syncInterval);

        }
    }

    /**
     * First-time setup: schedules the periodic sync, turns on automatic sync for the content
     * authority, and requests one immediate sync so data appears without waiting a full period.
     */
    private static void onAccountCreated(Account newAccount, Context context) {
        configurePeriodicSync(context, SYNC_INTERVAL, SYNC_FLEXTIME);
        ContentResolver.setSyncAutomatically(newAccount, context.getString(R.string.content_authority), true);
        syncImmediately(context);
    }

    /**
     * Only makes sure the account exists; on the first call that creation also triggers all
     * scheduling through onAccountCreated.
     */
    public static void initializeSyncAdapter(Context context) {
        getSyncAccount(context);
    }
}
