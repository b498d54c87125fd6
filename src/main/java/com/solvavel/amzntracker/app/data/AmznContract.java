package com.solvavel.amzntracker.app.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The provider's contract: its authority and, for each table, the content URI that
 * AmznProvider's UriMatcher matches.
 */
public class AmznContract {

    /**
     * Must equal the authority the provider is registered under, or the ContentResolver finds no
     * provider for these URIs.
     */
    private static final String CONTENT_AUTHORITY = "com.solvavel.amzntracker.app";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * appendPath encodes its argument, so each table name becomes exactly one path segment.
     */
    private static Uri contentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    public static final class SearchEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("search");

        public static Uri buildProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Segment 0 is the table name and segment 1 is the id, returned as text. A URI without an
         * id has no segment 1, and get throws IndexOutOfBoundsException.
         */
        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class ProductEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("products");

        public static Uri buildProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class OrderEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("orders");

        public static Uri buildOrderUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class RecommendationEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("recommendations");

        public static Uri buildRecommendationUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ShipmentEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("shipments");

        public static Uri buildShipmentUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ShipmentPackagesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("shipment_packages");

        public static Uri buildPackageUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ShipmentItemsEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("shipment_items");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /** appendPath encodes a '/' in the shipment, so it stays one path segment. */
        public static Uri buildItemUri(String shipment) {
            return CONTENT_URI.buildUpon().appendPath(shipment).build();
        }
    }

    public static final class AddressEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("addresses");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class AccountEntry implements BaseColumns {
        /**
         * AccountActivity inserts new accounts here and uses ContentUris.parseId on the returned
         * URI.
         */
        public static final Uri CONTENT_URI = contentUri("accounts");

        public static Uri buildAccountUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class HistoryEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri("history");

        public static Uri buildHistoryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
