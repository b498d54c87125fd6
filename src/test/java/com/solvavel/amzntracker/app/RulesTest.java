/*
 * Checks two rules the app's jobs depend on. First, requests to the seller API are signed so that
 * a server holding the same secret accepts them, whether a parameter value arrives raw or already
 * URL-encoded. A server with another secret answers SignatureDoesNotMatch. Second, the date
 * cutoffs for today, the week and the month sort correctly against purchase dates stored in the
 * orders table.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.solvavel.amzntracker.app.Utils.ISO8601;
import com.solvavel.amzntracker.app.Utils.Signature;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import sellerapi.SellerApiServer;

/** The rules the jobs rest on: request signing and the sales periods. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Sends a signed ListMatchingProducts call to the current endpoint and returns the response
     * body, which callers search for XML fragments.
     */
    private static String search(Map<String, String> params) {
        return Utils.backendCall(RuntimeEnvironment.getApplication(), "/Products/2011-10-01", "ListMatchingProducts", params, null);
    }

    @Test
    public void requestsWithRawAndEncodedValuesAreSignedAsTheServerVerifies() throws Exception {
        AppHost.startStandIns();
        AppHost.addAccount(AppHost.SELLER_1, AppHost.TOKEN_1);
        Map<String, String> params = new HashMap<>();
        // Version goes in already encoded. The shipment name carries spaces, slashes, parentheses,
        // a colon, percent, asterisk, tilde, plus, equals and ampersand, and each must be encoded
        // the same way the server checks it.
        params.put("Version", Signature.urlEncode("2011-10-01"));
        params.put("MarketplaceId", "ATVPDKIKX0DER");
        params.put("Query", "Vegetable Peeler");
        params.put("InboundShipmentHeader.ShipmentName", "SalesTracker FBA (12/18/26 10:00 AM) 100% *new* ~a+b=c&d");
        assertTrue(search(params).contains("<ASIN>B00PEELER1</ASIN>"));
        // The same query, now pre-encoded, must give the same match, so the signer must not encode
        // it a second time.
        params.put("Query", Signature.urlEncode("Vegetable Peeler"));
        assertTrue(search(params).contains("<ASIN>B00PEELER1</ASIN>"));

        // A server holding another secret refuses the same request
        SellerApiServer other = new SellerApiServer("another secret").load(Paths.get("stubs/server/seller-data.tsv"));
        // The endpoint is saved and restored in finally, and the other server is stopped, so later
        // tests in the same run still reach the shared server that startStandIns set up.
        String endpoint = System.getProperty(Utils.ENDPOINT_PROPERTY);
        System.setProperty(Utils.ENDPOINT_PROPERTY, "http://127.0.0.1:" + other.start(0));
        try {
            assertTrue(search(params).contains("<Code>SignatureDoesNotMatch</Code>"));
        } finally {
            System.setProperty(Utils.ENDPOINT_PROPERTY, endpoint);
            other.stop();
        }
    }

    @Test
    public void salesPeriodsOrderAgainstStoredPurchaseDates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cutoff for SALES_TODAY must be midnight: hour, minute and second all zero.
        Calendar midnight = ISO8601.toCalendar(Utils.calculateDateByDuration("com.example.AmznTracer.app.SALES_TODAY"));
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE) + midnight.get(Calendar.SECOND));
        // seconds from the start of today: just after it, just before it, and 6, 8, 29 and 31 days back
        long[] offsets = {1, -1, -6 * 86400 + 1, -8 * 86400, -29 * 86400, -31 * 86400};
        // Inserts one order per offset, each with its own id and quantity 1, dated midnight plus
        // that many seconds.
        for (int i = 0; i < offsets.length; i++) {
            Calendar purchase = (Calendar) midnight.clone();
            purchase.add(Calendar.SECOND, (int) offsets[i]);
            ContentValues order = new ContentValues();
            order.put("_id", "order-" + i);
            order.put("sku", "SKU");
            order.put("status", "Shipped");
            order.put("quantity", 1);
            order.put("purchase_date", ISO8601.fromCalendar(purchase));
            context.getContentResolver().insert(AmznContract.OrderEntry.CONTENT_URI, order);
        }
        String[] periods = {"SALES_TODAY", "SALES_WEEK", "SALES_MONTH"};
        // Today counts only the +1 s order. The week adds -1 s and -6 days+1 s, making 3, so its
        // cutoff lies between 6 and 8 days back. The month adds -8 and -29 days, making 5, so its
        // cutoff lies between 29 and 31 days back.
        int[] counted = {1, 3, 5};
        for (int i = 0; i < periods.length; i++) {
            // The cutoff is bound as a string, so the count shows how the stored dates order
            // against it.
            try (Cursor c = context.getContentResolver().query(AmznContract.OrderEntry.CONTENT_URI, new String[]{"_id"},
                    "orders.purchase_date >= ?", new String[]{Utils.calculateDateByDuration("com.example.AmznTracer.app." + periods[i])}, null)) {
                assertEquals(periods[i], counted[i], c.getCount());
            }
        }
    }
}
