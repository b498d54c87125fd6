/*
 * Exposes the app's SQLite tables through Android's content-provider interface, sending each
 * content URI under one authority to a table or a join. A static UriMatcher turns an incoming URI
 * into an integer code, and every public operation switches on that code to pick a table name.
 * Query can instead go through one of three prebuilt SQLiteQueryBuilder joins over products.
 * Writes use the helper's writable database and notify on the same URI that query registers on its
 * cursors, so observers of a URI can reload after a change. mOpenHelper is set in onCreate, and
 * every other operation depends on it being there.
 */
package com.solvavel.amzntracker.app.data;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AmznProvider extends ContentProvider {
    /**
     * Filled once by buildUriMatcher and shared by every instance; each public operation starts by
     * mapping its URI through it.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * Each builder gets a fixed FROM clause in the static block and is afterwards only used for
     * query, so one instance serves all calls.
     */
    private static final SQLiteQueryBuilder sOrderQueryBuilder;
    private static final SQLiteQueryBuilder sShipmentItemQueryBuilder;
    private static final SQLiteQueryBuilder sRecommendationQueryBuilder;

    /**
     * Codes come in pairs per resource: the hundred value means the whole table and that value
     * plus one means a single row named by a trailing path segment. Only search, products, orders,
     * recommendations and shipment_items have a single-row form. Insert, update, delete and
     * bulkInsert handle only the whole-table codes, so a single-row URI reaches their default
     * branch.
     */
    static final int SEARCH = 10;
    static final int SEARCH_WITH_ID = 11;
    static final int PRODUCT = 100;
    static final int PRODUCT_WITH_ID = 101;
    static final int ORDER = 200;
    static final int ORDER_WITH_ID = 201;
    static final int RECOMMENDATION = 300;
    static final int RECOMMENDATION_WITH_ID = 301;
    static final int SHIPMENT = 400;
    static final int SHIPMENT_PACKAGE = 500;
    static final int SHIPMENT_ITEM = 600;
    static final int SHIPMENT_ITEM_WITH_ID = 601;
    static final int ADDRESS = 700;
    static final int ACCOUNT = 800;
    static final int HISTORY = 900;

    /**
     * Holds the database connection for the provider's lifetime; closed again in shutdown.
     */
    private AmznDbHelper mOpenHelper;

    static{
        // A product appears once for each matching orders row, and products with no order drop
        // out; sku exists on both sides, so a bare sku in a projection or selection would be
        // ambiguous to SQLite.
        sOrderQueryBuilder = new SQLiteQueryBuilder();

        //This is an inner join which looks like
        //products INNER JOIN orders ON products.sku = orders.sku
        sOrderQueryBuilder.setTables(
                "products INNER JOIN orders ON products.sku = orders.sku");

        sShipmentItemQueryBuilder = new SQLiteQueryBuilder();

        // Being an inner join, only products with a shipment_items row whose _id equals the
        // product's sku appear; note that it compares sku on one side with _id on the other.
        sShipmentItemQueryBuilder.setTables(
                "products INNER JOIN shipment_items ON products.sku = shipment_items._id");

        //This is a left outer join which looks like
        //products LEFT OUTER JOIN recommendations ON products._id = recommendations._id

        sRecommendationQueryBuilder = new SQLiteQueryBuilder();

        // Because of the outer join, products lacking a recommendation row still come back, with
        // null recommendation columns. Both tables have an _id column, so selections and
        // projections against this join must qualify it by table name, as RECOMMENDATION_WITH_ID
        // does.
        sRecommendationQueryBuilder.setTables(
                "products LEFT OUTER JOIN recommendations ON products._id = recommendations._id");
    }

    /**
     * Runs the products-orders join with the caller's projection, selection, arguments and sort
     * order passed through unchanged and no grouping or having clause; rows are narrowed only by
     * what the caller supplies in selection.
     */
    private Cursor getOrderWithId(String[] projection, String selection, String[] selectionArgs,
            String sortOrder){
        return sOrderQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    /**
     * Same pass-through pattern over the products-recommendations outer join; query uses it for
     * the whole list and, with an added id condition, for one recommendation.
     */
    private Cursor getRecommendations(String[] projection, String selection, String[] selectionArgs,
            String sortOrder){
        return sRecommendationQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    /**
     * Pass-through query over the products-shipment_items join; query reaches it only for
     * SHIPMENT_ITEM_WITH_ID, while plain SHIPMENT_ITEM reads shipment_items alone, without product
     * columns.
     */
    private Cursor getShipmentItems(String[] projection, String selection, String[] selectionArgs,
            String sortOrder){
        return sShipmentItemQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );
    }

    /**
     * Maps each path under the single authority to its code; a URI with another authority or an
     * unregistered path matches nothing and yields NO_MATCH, which every switch below sends to its
     * default branch.
     */
    static UriMatcher buildUriMatcher() {
        // 1) The code passed into the constructor represents the code to return for the root
        // URI.  It's common to use NO_MATCH as the code for this case.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.solvavel.amzntracker.app";

        //2) Use the addURI function to match each of the types.
        matcher.addURI(authority, "search", SEARCH);
        matcher.addURI(authority, "search/*", SEARCH_WITH_ID);
        matcher.addURI(authority, "products", PRODUCT);
        matcher.addURI(authority, "products/*", PRODUCT_WITH_ID);
        matcher.addURI(authority, "orders", ORDER);
        matcher.addURI(authority, "orders/*", ORDER_WITH_ID);
        matcher.addURI(authority, "recommendations", RECOMMENDATION);
        matcher.addURI(authority, "recommendations/*", RECOMMENDATION_WITH_ID);
        matcher.addURI(authority, "shipments", SHIPMENT);
        matcher.addURI(authority, "shipment_packages", SHIPMENT_PACKAGE);
        // A table path and its starred form differ in segment count, so registering the item
        // pattern before the plain one does not change which code a URI gets.
        matcher.addURI(authority, "shipment_items/*", SHIPMENT_ITEM_WITH_ID);
        matcher.addURI(authority, "shipment_items", SHIPMENT_ITEM);
        matcher.addURI(authority, "addresses", ADDRESS);
        matcher.addURI(authority, "accounts", ACCOUNT);
        matcher.addURI(authority, "history", HISTORY);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database file only on the first
        // getReadableDatabase or getWritableDatabase call, so startup does no disk work here.
        mOpenHelper = new AmznDbHelper(getContext());
        // Reports a successful load; any trouble opening the database shows up later, on the first
        // query or write.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        //Use the uriMatcher to match the URIs we created
        final int match = sUriMatcher.match(uri);

        // dir types describe a result of many rows and item types a single row; the string is
        // chosen from the code alone, without touching the database.
        switch(match){
            case SEARCH:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/search";
            case SEARCH_WITH_ID:
                return "vnd.android.cursor.item/com.solvavel.amzntracker.app/search";
            case PRODUCT:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/products";
            case PRODUCT_WITH_ID:
                return "vnd.android.cursor.item/com.solvavel.amzntracker.app/products";
            case ORDER:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/orders";
            case ORDER_WITH_ID:
                return "vnd.android.cursor.item/com.solvavel.amzntracker.app/orders";
            case RECOMMENDATION:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/recommendations";
            case RECOMMENDATION_WITH_ID:
                return "vnd.android.cursor.item/com.solvavel.amzntracker.app/recommendations";
            case SHIPMENT:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/shipments";
            case SHIPMENT_PACKAGE:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/shipment_packages";
            case SHIPMENT_ITEM:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/shipment_items";
            case SHIPMENT_ITEM_WITH_ID:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/shipment_items";
            case ADDRESS:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/addresses";
            case ACCOUNT:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/accounts";
            case HISTORY:
                return "vnd.android.cursor.dir/com.solvavel.amzntracker.app/history";
            default:
                // Unregistered URIs fail here rather than getting a guessed type.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor retCursor;
        // Every branch either assigns retCursor or throws, so it is always set before
        // setNotificationUri runs.
        switch (sUriMatcher.match(uri)) {
            case SEARCH:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("searches",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case SEARCH_WITH_ID:
            {
                // The caller's selection and selectionArgs are replaced, not combined, so only the
                // id taken from the URI filters the rows; the placeholder keeps that id out of the
                // SQL text.
                retCursor = mOpenHelper.getReadableDatabase().query("searches",
                        projection,
                        "_id = ?",
                        new String[]{AmznContract.SearchEntry.getIdFromUri(uri)},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case PRODUCT:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("products",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PRODUCT_WITH_ID:
            {
                // Same replacement as for searches: the caller's selection is dropped in favour of
                // an _id match on the URI's id.
                retCursor = mOpenHelper.getReadableDatabase().query("products",
                        projection,
                        "_id = ?",
                        new String[]{AmznContract.ProductEntry.getIdFromUri(uri)},
                        null,
                        null,
                        sortOrder);
                break;
            }
            case ORDER:
            {
                // Whole-table reads use orders alone, so these rows lack the product columns that
                // ORDER_WITH_ID adds through the join.
                retCursor = mOpenHelper.getReadableDatabase().query("orders",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            case ORDER_WITH_ID:
            {
                // Goes through the products-orders join, so each row carries product columns
                // alongside order columns.
                retCursor = getOrderWithId(projection, selection, selectionArgs, sortOrder);

                break;
            }
            case RECOMMENDATION:
            {
                // The list form uses the outer join as well, so every product appears, with or
                // without a recommendation.
                retCursor = getRecommendations(projection, selection, selectionArgs, sortOrder);

                break;
            }
            case RECOMMENDATION_WITH_ID:
            {
                // concatenateWhere wraps both parts in parentheses and joins them with AND, and
                // appendSelectionArgs puts the URI's id first so it binds to the first
                // placeholder. For recommendations/7 with selection x > ? and args {3}, the clause
                // becomes (recommendations._id = ?) AND (x > ?) with args {7, 3}; with a null
                // selection only the id clause remains. The table prefix is needed because
                // products also has an _id column.
                retCursor = getRecommendations(projection,
                        DatabaseUtils.concatenateWhere("recommendations._id = ?", selection),
                        DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()}, selectionArgs), sortOrder);
                break;
            }
            case SHIPMENT:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("shipments",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case SHIPMENT_PACKAGE:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("shipment_packages",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case SHIPMENT_ITEM:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("shipment_items",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case SHIPMENT_ITEM_WITH_ID:
            {
                // Uses the join, so these rows include product columns, unlike plain
                // SHIPMENT_ITEM.
                retCursor = getShipmentItems(projection, selection, selectionArgs, sortOrder);

                break;
            }
            case ADDRESS:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("addresses",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case ACCOUNT:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("accounts",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case HISTORY: {
                retCursor = mOpenHelper.getReadableDatabase().query("historys",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Ties the cursor to the requested URI, so a later notifyChange on that URI, which insert,
        // update, delete and bulkInsert issue, tells the cursor's observers to requery.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The database is opened before the URI is matched, so even an unknown URI opens it before
        // the default branch throws.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri;
        long _id;

        switch(match){
            case SEARCH:
            {
                // CONFLICT_REPLACE deletes a row that collides on a unique or primary key and
                // inserts the new one instead of failing; the call returns the new row id, or -1
                // on error. The > 0 test rejects -1, and also a zero or negative id, by raising an
                // SQLException.
                _id = db.insertWithOnConflict(
                                                "searches",
                        null,
                                                values,
                                                SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.SearchEntry.buildProductUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case PRODUCT:
            {
                _id = db.insertWithOnConflict(
                                                "products",
                                                null,
                                                values,
                                                SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.ProductEntry.buildProductUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case ORDER:
            {
                _id = db.insertWithOnConflict(
                                                "orders",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.OrderEntry.buildOrderUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case RECOMMENDATION:
            {
                _id = db.insertWithOnConflict(
                                                                "recommendations",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.RecommendationEntry.buildRecommendationUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case SHIPMENT:
            {
                _id = db.insertWithOnConflict(
                                            "shipments",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )

                    returnUri = AmznContract.ShipmentEntry.buildShipmentUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case SHIPMENT_PACKAGE:
            {
                _id = db.insertWithOnConflict(
                                            "shipment_packages",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.ShipmentPackagesEntry.buildPackageUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case SHIPMENT_ITEM:
            {
                _id = db.insertWithOnConflict(
                                            "shipment_items",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.ShipmentItemsEntry.buildItemUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case ADDRESS:
            {
                _id = db.insertWithOnConflict(
                        "addresses",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.AddressEntry.buildItemUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case ACCOUNT:
            {
                _id = db.insertWithOnConflict(
                        "accounts",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.AccountEntry.buildAccountUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case HISTORY:
            {
                _id = db.insertWithOnConflict(
                        "historys",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if ( _id > 0 )
                    returnUri = AmznContract.HistoryEntry.buildHistoryUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            default:
            {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }

        }
        // Reached only after a successful insert, since every failure throws first; observers of
        // this URI, including cursors registered by query, are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsDeleted;

        //This makes the delete() method return the number of rows that were deleted.
        if (null == selection) selection = "1";

        // With selection turned into 1, a null selection deletes every row in the chosen table and
        // the count includes all of them.
        switch (match){
            case SEARCH:
            {
                rowsDeleted = db.delete("searches", selection,
                        selectionArgs);
                break;
            }
            case PRODUCT:
            {
                rowsDeleted = db.delete("products", selection,
                        selectionArgs);
                break;
            }
            case ORDER:
            {
                rowsDeleted = db.delete("orders", selection, selectionArgs);
                break;
            }
            case RECOMMENDATION:
            {
                rowsDeleted = db.delete(
                                "recommendations", selection,
                        selectionArgs);
                break;
            }
            case SHIPMENT:
            {
                rowsDeleted = db.delete(
                                "shipments", selection,
                        selectionArgs);
                break;
            }
            case SHIPMENT_PACKAGE:
            {
                rowsDeleted = db.delete(
                                "shipment_packages", selection,
                        selectionArgs);
                break;
            }
            case SHIPMENT_ITEM:
            {
                rowsDeleted = db.delete(
                                "shipment_items", selection,
                        selectionArgs);
                break;
            }
            case ADDRESS:
            {
                rowsDeleted = db.delete(
                        "addresses", selection,
                        selectionArgs);
                break;
            }
            case ACCOUNT:
            {
                rowsDeleted = db.delete(
                        "accounts", selection,
                        selectionArgs);
                break;
            }
            case HISTORY:
            {
                rowsDeleted = db.delete(
                        "historys", selection,
                        selectionArgs);
                break;
            }
            default:
            {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Notifies only when rows were actually removed, so a delete that matched nothing does not
        // make observers requery.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unlike delete, a null selection is passed through unchanged; SQLiteDatabase.update then
        // applies values to every row of the table.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsUpdated;

        switch (match) {
            case SEARCH: {
                rowsUpdated = db.update("searches", values, selection,
                        selectionArgs);
                break;
            }
            case PRODUCT: {
                rowsUpdated = db.update("products", values, selection,
                        selectionArgs);
                break;
            }
            case ORDER: {
                    rowsUpdated = db.update("orders", values, selection,
                    selectionArgs);
            break;
            }
                case RECOMMENDATION:{
                rowsUpdated = db.update("recommendations", values, selection,
                        selectionArgs);
                break;
                }
            case SHIPMENT:{
                rowsUpdated = db.update("shipments", values, selection,
                        selectionArgs);
                break;
                }
            case SHIPMENT_PACKAGE:{
                rowsUpdated = db.update("shipment_packages", values, selection,
                        selectionArgs);
                break;
                }
            case SHIPMENT_ITEM:{
                rowsUpdated = db.update("shipment_items", values, selection,
                        selectionArgs);
                break;
                }
            case ADDRESS:{
                rowsUpdated = db.update("addresses", values, selection,
                        selectionArgs);
                break;
                }
            case ACCOUNT:{
                rowsUpdated = db.update("accounts", values, selection,
                        selectionArgs);
                break;
            }
            case HISTORY:{
                rowsUpdated = db.update("historys", values, selection,
                        selectionArgs);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // A zero count skips the notification, as in delete.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each matched table is filled inside one transaction, so the successful inserts commit
        // together, or, if an exception escapes the loop, endTransaction rolls them all back.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int returnCount = 0;

        switch (match) {
            case SEARCH:
            {
                db.beginTransaction();
                try {
                    // insertWithOnConflict reports a failed row as -1 instead of throwing, so that
                    // row is left out of returnCount while the rest still commit; for three values
                    // where one fails, returnCount ends at 2.
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("searches",
                                            null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    // Marks the transaction for commit; reached only when the loop finishes, so an
                    // exception skips it and the finally block discards the batch.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // One notification covers the whole batch, sent after the commit and even when no
                // row was inserted, instead of one per row as repeated insert calls would send.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }

            case PRODUCT:
            {
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("products",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case ORDER:
            {
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("orders",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            // Same transaction, count and notify steps as the search branch, applied to
            // recommendations.
            case RECOMMENDATION:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("recommendations",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
                }
            case SHIPMENT:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("shipments",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
                }
            case SHIPMENT_PACKAGE:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("shipment_packages",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
                }
            case SHIPMENT_ITEM:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("shipment_items",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
                }
            case ADDRESS:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("addresses",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
                }
            // Same pattern for accounts; a row replaced through a key conflict still counts as one
            // inserted row.
            case ACCOUNT:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("accounts",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            }
            case HISTORY:{
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long _id = db.insertWithOnConflict("historys",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (_id != -1)
                        {
                            returnCount++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
                    }
            default:
            {
                // Any other code, including single-row URIs and NO_MATCH, goes to
                // ContentProvider's default, which calls insert once per value; insert then throws
                // for codes it does not handle.
                return super.bulkInsert(uri, values);
            }
        }
        // Holds how many values got a row id, summed over the single table chosen above.
        return returnCount;
    }

    @Override
    @TargetApi(11)
    public void shutdown() {
        mOpenHelper.close();
        super.shutdown();
    }
}
