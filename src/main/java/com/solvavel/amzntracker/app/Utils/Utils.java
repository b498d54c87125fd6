/*
 * Shared helpers. They look up marketplaces, make HTTP calls, compute the date bounds for sales
 * filters, map product groups to display categories and animate a view closed. The signed
 * backendCall takes the active account's marketplace from AuthPreferences, gets a signed URL from
 * Signature and computes a Content-MD5 when there is a body. It then hands the request to call,
 * which POSTs it and returns the response text. Both backendCall overloads log every exception and
 * turn it into null. JUNGLE_CATEGORIES is filled once by the static initializer, and after that it
 * is only read.
 */
package com.solvavel.amzntracker.app.Utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.solvavel.amzntracker.app.sync.AuthPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    /**
     * The tag is built by LogHelper, which prefixes it and shortens it to 23 characters.
     */
    private static final String LOG_TAG = LogHelper.makeLogTag(Utils.class);

    /** A Java system property that, when set, points every seller-API call at another host. */
    public static final String ENDPOINT_PROPERTY = "amzntracker.endpoint";

    /** Marketplace id, name, sales channel, seller-API host and currency of each marketplace the API served. */
    public static final String[][] MARKETPLACES = {
            {"ATVPDKIKX0DER", "United States", "Amazon.com", "https://mws.amazonservices.com", "USD"},
            {"A2EUQ1WTGCTBG2", "Canada", "Amazon.ca", "https://mws.amazonservices.ca", "CAD"},
            {"A1AM78C64UM0Y8", "Mexico", "Amazon.com.mx", "https://mws.amazonservices.com.mx", "MXN"},
            {"A2Q3Y263D00KWC", "Brazil", "Amazon.com.br", "https://mws.amazonservices.com", "BRL"},
            {"A1F83G8C2ARO7P", "United Kingdom", "Amazon.co.uk", "https://mws-eu.amazonservices.com", "GBP"},
            {"A1PA6795UKMFR9", "Germany", "Amazon.de", "https://mws-eu.amazonservices.com", "EUR"},
            {"A13V1IB3VIYZZH", "France", "Amazon.fr", "https://mws-eu.amazonservices.com", "EUR"},
            {"APJ6JRA9NG5V4", "Italy", "Amazon.it", "https://mws-eu.amazonservices.com", "EUR"},
            {"A1RKKUPIHCS9HS", "Spain", "Amazon.es", "https://mws-eu.amazonservices.com", "EUR"},
            {"A21TJRUUN4KGV", "India", "Amazon.in", "https://mws.amazonservices.in", "INR"},
            {"A1VC38T7YXB528", "Japan", "Amazon.co.jp", "https://mws.amazonservices.jp", "JPY"},
            {"AAHKV2X7AFYLW", "China", "Amazon.cn", "https://mws.amazonservices.com.cn", "CNY"},
            {"A39IBJ37TRP1C6", "Australia", "Amazon.com.au", "https://mws.amazonservices.com.au", "AUD"},
    };

    /**
     * Maps a product group to a display category; getJungleCategory is the only reader.
     */
    private static final Map<String, String> JUNGLE_CATEGORIES = new HashMap<>();

    static {
        // Each pair is a product group and its display category, and several groups share one
        // category, for example Apparel, Shoes and Jewelry.
        String[][] groups = {
                {"Home", "Home & Kitchen"}, {"Kitchen", "Home & Kitchen"},
                {"Toy", "Toys & Games"}, {"Book", "Books"}, {"Sports", "Sports & Outdoors"},
                {"Drugstore", "Health & Household"}, {"Health and Beauty", "Health & Household"},
                {"Beauty", "Beauty & Personal Care"}, {"Grocery", "Grocery & Gourmet Food"},
                {"Baby Product", "Baby"}, {"Pet Products", "Pet Supplies"},
                {"Wireless", "Cell Phones & Accessories"}, {"CE", "Electronics"},
                {"Personal Computer", "Computers & Accessories"}, {"Video Games", "Video Games"},
                {"Home Improvement", "Tools & Home Improvement"}, {"Lawn & Patio", "Patio, Lawn & Garden"},
                {"Office Product", "Office Products"}, {"Apparel", "Clothing, Shoes & Jewelry"},
                {"Shoes", "Clothing, Shoes & Jewelry"}, {"Jewelry", "Clothing, Shoes & Jewelry"},
                {"Automotive Parts and Accessories", "Automotive"}, {"Art and Craft Supply", "Arts, Crafts & Sewing"},
                {"Musical Instruments", "Musical Instruments"}, {"Music", "CDs & Vinyl"}, {"DVD", "Movies & TV"},
        };
        for (String[] group : groups) {
            JUNGLE_CATEGORIES.put(group[0], group[1]);
        }
    }

    /**
     * A linear scan on column 0. An id that is unknown or null falls back to row 0, so every
     * getter below returns a value from that row, never null.
     */
    private static String[] marketplace(String marketplaceId) {
        for (String[] marketplace : MARKETPLACES) {
            if (marketplace[0].equals(marketplaceId)) {
                return marketplace;
            }
        }
        return MARKETPLACES[0];
    }

    public static String getEndpoint(String marketplaceId) {
        // When the system property is set, it replaces the host for every marketplace. Otherwise
        // column 3 is used, and several rows share a host, for example the European ones.
        return System.getProperty(ENDPOINT_PROPERTY, marketplace(marketplaceId)[3]);
    }

    public static String getSalesChannel(String marketplaceId) {
        return marketplace(marketplaceId)[2];
    }

    public static String getCurrencyCode(String marketplaceId) {
        return marketplace(marketplaceId)[4];
    }

    public static String getMarketplaceName(String marketplaceId) {
        return marketplace(marketplaceId)[1];
    }

    /**
     * The signed seller-API call for the active account's marketplace; a body (a feed) is sent
     * with its Content-MD5. Returns the response text, an error answer included, or null when
     * the call fails.
     */
    public static String backendCall(Context context, String path, String action,
                                     Map<String, String> params, String body) {
        try {
            // The marketplace is read at each call, so activating another account changes the host
            // on the next request.
            String url = Signature.getURL(context,
                    getEndpoint(new AuthPreferences(context).getMarketplaceId()), path, action, params);
            // Only a body, which is a feed, gets a Content-MD5; a call without one sends no such
            // header.
            String contentMD5 = body == null ? null : Signature.computeContentMD5Value(body, context);
            return call("POST", url, body, contentMD5);
        } catch (Exception e) {
            LogHelper.e(LOG_TAG, "Error calling " + action + ": " + e);
            return null;
        }
    }

    /** A plain call to the app's backend; returns the response, or null when the call fails. */
    public static String backendCall(Context context, String method, String url, String body) {
        try {
            return call(method, url, body, null);
        } catch (Exception e) {
            LogHelper.e(LOG_TAG, "Error calling " + url + ": " + e);
            return null;
        }
    }

    /**
     * The one HTTP path for both overloads; the connection is disconnected in finally, even when
     * reading throws.
     */
    private static String call(String method, String url, String body, String contentMD5) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            urlConnection.setRequestProperty("User-Agent", "Sales Tracker/1.0 (Language=Java)");
            urlConnection.setRequestProperty("x-amazon-user-agent", "Sales Tracker/1.0 (Language=Java)");
            urlConnection.setRequestMethod(method);
            // setDoOutput must come before getOutputStream. The body is written and its stream
            // closed before getResponseCode, which is the point where the response is read.
            if (body != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                if (contentMD5 != null) {
                    urlConnection.setRequestProperty("Content-MD5", contentMD5);
                }
                try (OutputStream out = urlConnection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // An error answer is returned too: callers read the seller API's ErrorResponse
            InputStream in;
            // Only 200 counts as success. Any other code, another 2xx included, is logged and read
            // from the error stream.
            if (urlConnection.getResponseCode() == 200) {
                in = urlConnection.getInputStream();
            } else {
                LogHelper.e(LOG_TAG, "Error " + urlConnection.getResponseCode() + " from " + method + " " + url);
                in = urlConnection.getErrorStream();
            }
            // getErrorStream returns null when the server sent no error body.
            if (in == null) {
                return null;
            }
            StringBuilder buffer = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                // readLine drops the line terminators and each line is re-joined with a newline,
                // so CRLF becomes LF and the text always ends with a newline.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line).append('\n');
                }
            }
            // An empty body gives null, as a failure does.
            return buffer.length() == 0 ? null : buffer.toString();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * The start of today, of 7 days back or of 30 days back, in the text form of the stored
     * purchase dates, which are compared with it as text.
     */
    public static String calculateDateByDuration(String duration) {
        // Midnight in the device's time zone, which ISO8601.fromCalendar then writes in UTC. With
        // the device at UTC+2, today's bound is 22:00 of the previous day, followed by Z.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Any other value, null included, keeps today's midnight, so the result is the start of
        // today.
        if ("com.example.AmznTracer.app.SALES_WEEK".equals(duration)) {
            calendar.add(Calendar.DAY_OF_MONTH, -7);
        } else if ("com.example.AmznTracer.app.SALES_MONTH".equals(duration)) {
            // A fixed 30 days back, not a calendar month.
            calendar.add(Calendar.DAY_OF_MONTH, -30);
        }
        return ISO8601.fromCalendar(calendar);
    }

    /** The display category of a product group, URL-encoded; a group not known here passes through. */
    public static String getJungleCategory(String productGroup) {
        // For a group missing from the map, get returns null and the group itself is encoded.
        String category = JUNGLE_CATEGORIES.get(productGroup);
        try {
            // URLEncoder uses form encoding, so a space becomes '+' and '&' becomes %26: "Home &
            // Kitchen" becomes "Home+%26+Kitchen".
            return URLEncoder.encode(category != null ? category : productGroup, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Animates a view closed and leaves it GONE; the counterpart of the adapters' expand(). */
    public static void collapse(final View v) {
        // A view that is already gone is left alone, with no animation.
        if (v.getVisibility() == View.GONE) {
            return;
        }
        // Captured once; each frame shrinks the view from this height.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden rather than set to height 0. The height
                // parameter keeps its last shrunken value, so whatever shows the view again has to
                // set the height.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Shrinks linearly: with an initial height of 300 and interpolatedTime 0.25,
                    // the height is 300 - 75 = 225.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the framework that the animation changes the view's size.
                return true;
            }
        };
        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
