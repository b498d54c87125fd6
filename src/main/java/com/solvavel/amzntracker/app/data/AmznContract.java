package com.solvavel.amzntracker.app.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The provider's contract: its authority and, for each table, the content URI that
 * AmznProvider's UriMatcher matches.
 */
public class AmznContract {

    public static final String CONTENT_AUTHORITY = "com.solvavel.amzntracker.app";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_SEARCH = "search";
    public static final String PATH_PRODUCTS = "products";
    public static final String PATH_ORDERS = "orders";
    public static final String PATH_RECOMMENDATIONS = "recommendations";
    public static final String PATH_SHIPMENTS = "shipments";
    public static final String PATH_SHIPMENT_PACKAGES = "shipment_packages";
    public static final String PATH_SHIPMENT_ITEMS = "shipment_items";
    public static final String PATH_ADDRESSES = "addresses";
    public static final String PATH_ACCOUNTS = "accounts";
    public static final String PATH_HISTORY = "history";

    private static Uri contentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    public static final class SearchEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_SEARCH);

        public static Uri buildProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class ProductEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_PRODUCTS);

        public static Uri buildProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        public static String getIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class OrderEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_ORDERS);

        public static Uri buildOrderUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class RecommendationEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_RECOMMENDATIONS);

        public static Uri buildRecommendationUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ShipmentEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_SHIPMENTS);

        public static Uri buildShipmentUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ShipmentPackagesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_SHIPMENT_PACKAGES);

        public static Uri buildPackageUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class ShipmentItemsEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_SHIPMENT_ITEMS);

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /** appendPath encodes a '/' in the shipment, so it stays one path segment. */
        public static Uri buildItemUri(String shipment) {
            return CONTENT_URI.buildUpon().appendPath(shipment).build();
        }
    }

    public static final class AddressEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_ADDRESSES);

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class AccountEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_ACCOUNTS);

        public static Uri buildAccountUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class HistoryEntry implements BaseColumns {
        public static final Uri CONTENT_URI = contentUri(PATH_HISTORY);

        public static Uri buildHistoryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
