/*
 * Holds the SQLite schema for the app's local store and the steps that bring an older on-device
 * database up to it. Android's SQLiteOpenHelper calls onCreate on a fresh install and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. onUpgrade resets the sync preferences,
 * then drops and recreates every table except accounts and products. It keeps the rows of those
 * two tables by reading them into memory, recreating the table and inserting them again. Accounts
 * are migrated first because the account id it settles on is written into products that have none.
 */
package com.solvavel.amzntracker.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvavel.amzntracker.app.Utils.LogHelper;
import com.solvavel.amzntracker.app.sync.AuthPreferences;
import com.solvavel.amzntracker.app.sync.SyncPreferences;

import java.util.Vector;

/**
 * SQLiteOpenHelper opens the database lazily and chooses between onCreate and onUpgrade by
 * comparing the file's stored version with the one passed to super.
 */
public class AmznDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes every existing install run onUpgrade on its next open, which
     * empties all tables except accounts and products.
     */
    private static final int DATABASE_VERSION = 43;

    public static final String DATABASE_NAME = "AmznTracker.db";
    /**
     * Kept so onUpgrade can build SyncPreferences and AuthPreferences, which the database
     * callbacks do not otherwise receive.
     */
    private Context mContext;

    public AmznDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * _id is not a primary key here; rows are keyed by (sku, account_id), so inserting the same
     * SKU for the same account deletes the old row and stores the new one. Money and flag columns
     * are TEXT with string defaults such as '0' and 'false'. Orders refer to this table's _id
     * through their asin column.
     */
    final String SQL_CREATE_PRODUCT_TABLE = "CREATE TABLE products (" +
            "_id TEXT, " +
            "sku TEXT, " +
            "title TEXT, " +
            "category TEXT, " +
            "link_url TEXT, " +
            "image_url TEXT, " +
            "wholesale_price TEXT DEFAULT '0', " +
            "buy_box_seller TEXT DEFAULT 'false', " +
            "sell_price TEXT DEFAULT '0', " +
            "fba_fees TEXT DEFAULT '0', " +
            "buy_box_price TEXT, " +
            "description TEXT, " +
            "bsr INTEGER DEFAULT 0, " +
            "sellers INTEGER DEFAULT 0, " +
            "inventory INTEGER DEFAULT 0, " +
            "is_fba TEXT DEFAULT 'true', " +
            "sort_by INTEGER, " +
            "account_id INTEGER DEFAULT 1, " +

            // Each product belongs to an account
            " FOREIGN KEY (account_id) REFERENCES accounts (_id), " +

            // One row per SKU and account; a newer row replaces the old one
            " UNIQUE (sku, account_id) ON CONFLICT REPLACE);";

    /**
     * Searches are keyed by _id alone and carry no account column, so a repeated _id replaces the
     * earlier row whatever account it came from.
     */
    final String SQL_CREATE_SEARCH_TABLE = "CREATE TABLE searches (" +
            "_id TEXT PRIMARY KEY, " +
            "title TEXT, " +
            "category TEXT, " +
            "link_url TEXT, " +
            "image_url TEXT, " +
            "wholesale_price TEXT, " +
            "buy_box_seller TEXT DEFAULT 'false', " +
            "fba_fees TEXT DEFAULT '0', " +
            "buy_box_price TEXT, " +
            "description TEXT, " +
            "bsr INTEGER DEFAULT 0, " +
            "sellers INTEGER DEFAULT 0, " +
            "inventory INTEGER DEFAULT 0, " +

            " UNIQUE (_id) ON CONFLICT REPLACE);";

    /**
     * The key spans order id, SKU and account, so one order with several SKUs keeps one row per
     * SKU, and a repeat of the same triple replaces it.
     */
    final String SQL_CREATE_ORDER_TABLE = "CREATE TABLE orders (" +
            "_id TEXT, " +
            "asin TEXT, " +
            "sku TEXT, " +
            "status TEXT, " +
            "quantity INTEGER, " +
            "total_price TEXT, " +
            "purchase_date TEXT, " +
            "account_id INTEGER DEFAULT 1, " +
            " FOREIGN KEY (account_id) REFERENCES accounts (_id), " +
            " FOREIGN KEY (asin) REFERENCES products (_id), " +
            " FOREIGN KEY (sku) REFERENCES products (sku), " +

            " UNIQUE (_id, sku, account_id) ON CONFLICT REPLACE);";

    /**
     * Although rows carry an account_id, uniqueness is on _id only, so a later row with the same
     * _id replaces the earlier one even when the accounts differ.
     */
    final String SQL_CREATE_RECOMMENDATION_TABLE = "CREATE TABLE recommendations (" +
            "_id TEXT, " +
            "sales_14 INTEGER, " +
            "sales_40 INTEGER, " +
            "days_out_of_stock INTEGER, " +
            "days_of_stock INTEGER, " +
            "lost_sales_30 INTEGER, " +
            "reason TEXT, " +
            "account_id INTEGER DEFAULT 1, " +

            " FOREIGN KEY (account_id) REFERENCES accounts (_id), " +

            " UNIQUE (_id) ON CONFLICT REPLACE);";

    /**
     * Shipments are keyed by _id alone; sort_by gives them a display order in the same way as
     * products.
     */
    final String SQL_CREATE_SHIPMENT_TABLE = "CREATE TABLE shipments (" +
            "_id TEXT, " +
            "name TEXT, " +
            "destination_id TEXT, " +
            "prep_type TEXT, " +
            "status TEXT, " +
            "from_address TEXT, " +
            "label TEXT, " +
            "sort_by INTEGER, " +
            "account_id INTEGER DEFAULT 1, " +

            " FOREIGN KEY (account_id) REFERENCES accounts (_id), " +

            " UNIQUE (_id) ON CONFLICT REPLACE);";

    /**
     * Each package points at its shipment through shipment_id; a repeated package _id replaces the
     * stored row.
     */
    final String SQL_CREATE_SHIPMENT_PACKAGE_TABLE = "CREATE TABLE shipment_packages (" +
            "_id TEXT, " +
            "shipment_id TEXT, " +
            "shipper TEXT, " +
            "estimate_cost TEXT, " +
            "status TEXT, " +
            "weight TEXT, " +

            " FOREIGN KEY (shipment_id) REFERENCES shipments (_id), " +

            " UNIQUE (_id) ON CONFLICT REPLACE);";

    /**
     * One row per item within a shipment; the same item _id may appear once in each shipment. This
     * table has no account column.
     */
    final String SQL_CREATE_SHIPMENT_ITEM_TABLE = "CREATE TABLE shipment_items (" +
            "_id TEXT, " +
            "shipment_id TEXT, " +
            "sent INTEGER, " +
            "received INTEGER, " +

            " UNIQUE (_id, shipment_id) ON CONFLICT REPLACE);";

    /**
     * _id autoincrements, but uniqueness is on postal_code plus address_line_1. Under SQLite's
     * REPLACE, a clash deletes the old row, so an insert without _id gets a new id rather than the
     * old one.
     */
    final String SQL_CREATE_ADDRESS_TABLE = "CREATE TABLE addresses (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "city TEXT, " +
            "country_code TEXT, " +
            "postal_code TEXT, " +
            "name TEXT, " +
            "address_line_1 TEXT, " +
            "address_line_2 TEXT, " +
            "state_code TEXT, " +
            "account_id INTEGER DEFAULT 1, " +

            " FOREIGN KEY (account_id) REFERENCES accounts (_id), " +

            " UNIQUE (postal_code, address_line_1) ON CONFLICT REPLACE);";

    /**
     * AUTOINCREMENT supplies the numeric id that account_id in the other tables defaults to, with
     * 1 as the default.
     */
    final String SQL_CREATE_ACCOUNT_TABLE = "CREATE TABLE accounts (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "seller_id TEXT, " +
            "mws_token TEXT, " +
            "marketplace TEXT, " +
            // An existing seller/marketplace pair is kept, duplicates are ignored
            " UNIQUE (seller_id, marketplace) ON CONFLICT IGNORE);";

    /**
     * ON CONFLICT IGNORE keeps the first row stored for an asin and account. A later insert for
     * the same pair is dropped rather than replacing it.
     */
    final String SQL_CREATE_HISTORY_TABLE = "CREATE TABLE historys (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "asin TEXT, " +
            "keepa BLOB, " +
            "last_updated TEXT, " +
            "account_id INTEGER DEFAULT 1, " +

            " UNIQUE (asin, account_id) ON CONFLICT IGNORE);";

    /**
     * Runs only when no database file exists yet and creates all ten tables with their current
     * schema.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_PRODUCT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ORDER_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_RECOMMENDATION_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SEARCH_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SHIPMENT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SHIPMENT_PACKAGE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SHIPMENT_ITEM_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ADDRESS_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ACCOUNT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The stored sync status and last-updated time are set to null because the tables they
        // describe are about to be dropped and refilled.
        SyncPreferences mSyncPreferences = new SyncPreferences(mContext);
        mSyncPreferences.setStatus(null);
        mSyncPreferences.setLastUpdated(null);

        // Drop everything except products and accounts, whose rows are carried over below
        String sqlDrop = "DROP TABLE IF EXISTS searches";
        // IF EXISTS lets each drop succeed on databases where a table was never created in an
        // older schema.
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS orders";
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS recommendations";
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS shipments";
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS shipment_packages";
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS shipment_items";
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS addresses";
        sqLiteDatabase.execSQL(sqlDrop);

        sqlDrop = "DROP TABLE IF EXISTS historys";
        sqLiteDatabase.execSQL(sqlDrop);

        // Recreate
        sqLiteDatabase.execSQL(SQL_CREATE_ORDER_TABLE);
        // The tables dropped above are recreated empty; their data is not carried over.
        sqLiteDatabase.execSQL(SQL_CREATE_RECOMMENDATION_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SEARCH_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SHIPMENT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SHIPMENT_PACKAGE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SHIPMENT_ITEM_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ADDRESS_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_HISTORY_TABLE);

        // Carry existing accounts over, or create a default one from the stored seller info
        Long acctId = 1L;
        // Existing accounts are read fully into memory before the table is dropped. Their _id
        // values are copied as well, so account_id values in products still point at the same
        // accounts after recreation.
        if(isTableExists(sqLiteDatabase, "accounts", false)) {
            String[] projectionColumns = new String[]{
                "_id",
                    "seller_id",
                    "mws_token",
                    "marketplace"
            };
            Cursor cursor = sqLiteDatabase.query("accounts",
                    projectionColumns, null, null, null, null, null);
            Vector<ContentValues> cVVector = new Vector<ContentValues>();
            while (null != cursor && cursor.moveToNext()) {
                ContentValues accountValues = new ContentValues();
                accountValues.put("_id", cursor.getInt(0));
                accountValues.put("seller_id", cursor.getString(1));
                accountValues.put("mws_token", cursor.getString(2));
                accountValues.put("marketplace", cursor.getString(3));
                cVVector.add(accountValues);
            }
            if (null != cursor) {
                cursor.close();
            }
            // The drop runs only after the cursor is closed and every row has been buffered in
            // cVVector.
            String sql = "DROP TABLE IF EXISTS accounts";
            sqLiteDatabase.execSQL(sql);
            sqLiteDatabase.execSQL(SQL_CREATE_ACCOUNT_TABLE);
            // An accounts table that exists but has no rows is treated like a missing one: a
            // single default account is seeded from the stored credentials.
            if ( cVVector.size() > 0 ) {
                for(ContentValues value : cVVector) {
                    sqLiteDatabase.insertWithOnConflict("accounts", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else {
                // current seller info
                AuthPreferences mAuthPreferences = new AuthPreferences(mContext);

                // Add seller with marketplace
                ContentValues account = new ContentValues();
                // The id is fixed at 1 to match the account_id default of 1 in the other tables
                // and the "1" saved to preferences two lines below.
                account.put("_id", 1);
                account.put("seller_id", mAuthPreferences.getSellerId());
                account.put("mws_token", mAuthPreferences.getAuthToken());
                account.put("marketplace", "ATVPDKIKX0DER");
                mAuthPreferences.setMarketplaceId("ATVPDKIKX0DER");
                mAuthPreferences.setAccountId("1");
                // acctId becomes the row id returned by insert, normally 1 here. The products
                // migration below uses it for rows that have no account.
                acctId = sqLiteDatabase.insert("accounts", null, account);
            }
        } else {
            // On a database without an accounts table, the table is created and seeded with the
            // same default account as in the empty-table case.
            sqLiteDatabase.execSQL(SQL_CREATE_ACCOUNT_TABLE);

            // current seller info
            AuthPreferences mAuthPreferences = new AuthPreferences(mContext);

            // Add seller with marketplace
            ContentValues account = new ContentValues();
            account.put("_id", 1);
            account.put("seller_id", mAuthPreferences.getSellerId());
            account.put("mws_token", mAuthPreferences.getAuthToken());
            account.put("marketplace", "ATVPDKIKX0DER");
            mAuthPreferences.setMarketplaceId("ATVPDKIKX0DER");
            mAuthPreferences.setAccountId("1");
            acctId = sqLiteDatabase.insert("accounts", null, account);
        }

        // Products are migrated through memory like accounts, but only the nine listed columns are
        // copied. Every other column, such as sell_price or bsr, takes its table default or null
        // in the new table.
        if(isTableExists(sqLiteDatabase, "products", false)) {
            Vector<ContentValues> cVVector = new Vector<ContentValues>();

            // The projection depends on the old layout. A table without account_id cannot be
            // queried for it, so the two branches read different column sets.
            if(existsColumnInTable(sqLiteDatabase, "products", "account_id")) {
                String[] projectionColumns = new String[]{
                        "_id",
                        "wholesale_price",
                        "account_id",
                        "sku",
                        "title",
                        "image_url",
                        "inventory",
                        "category",
                        "fba_fees"
                };
                // Cursor indexes follow projectionColumns: 0 is _id, 1 is wholesale_price, 2 is
                // account_id, 3 is sku, and so on up to 8 for fba_fees.
                Cursor cursor = sqLiteDatabase.query("products", projectionColumns, null, null, null, null, null);
                while (null != cursor && cursor.moveToNext()) {
                    ContentValues productValues = new ContentValues();
                    productValues.put("_id", cursor.getString(0));
                    productValues.put("sku", cursor.getString(3));
                    productValues.put("wholesale_price", cursor.getString(1));
                    productValues.put("title", cursor.getString(4));
                    productValues.put("image_url", cursor.getString(5));
                    // inventory is read as a string and written back into an INTEGER column, where
                    // SQLite's type affinity stores numeric text as an integer.
                    productValues.put("inventory", cursor.getString(6));
                    productValues.put("category", cursor.getString(7));
                    productValues.put("fba_fees", cursor.getString(8));
                    // A row whose account_id is null gets acctId. For example, with the default
                    // account just inserted as 1, such a product ends up under account 1.
                    if(cursor.isNull(2)) {
                        productValues.put("account_id", acctId);
                    } else {
                        productValues.put("account_id", cursor.getInt(2));
                    }
                    cVVector.add(productValues);
                }
                if (null != cursor) {
                    cursor.close();
                }
            } else {
                // Old layout with no account_id column: every product is assigned acctId, and the
                // indexes shift down by one compared with the branch above.
                String[] projectionColumns = new String[]{
                        "_id",
                        "wholesale_price",
                        "sku",
                        "title",
                        "image_url",
                        "inventory",
                        "category",
                        "fba_fees"
                };

                Cursor cursor = sqLiteDatabase.query("products", projectionColumns, null, null, null, null, null);
                while (null != cursor && cursor.moveToNext()) {
                    ContentValues productValues = new ContentValues();
                    productValues.put("_id", cursor.getString(0));
                    productValues.put("sku", cursor.getString(2));
                    productValues.put("wholesale_price", cursor.getString(1));
                    productValues.put("account_id", acctId);
                    productValues.put("title", cursor.getString(3));
                    productValues.put("image_url", cursor.getString(4));
                    productValues.put("inventory", cursor.getString(5));
                    productValues.put("category", cursor.getString(6));
                    productValues.put("fba_fees", cursor.getString(7));
                    cVVector.add(productValues);
                }
                if (null != cursor) {
                    cursor.close();
                }
            }

            // The table is dropped only after every row has been buffered, and is then rebuilt
            // with the current schema and its (sku, account_id) key.
            String sql = "DROP TABLE IF EXISTS products";
            sqLiteDatabase.execSQL(sql);
            sqLiteDatabase.execSQL(SQL_CREATE_PRODUCT_TABLE);
            // Reinsertion uses REPLACE, so two old rows with the same sku and account collapse
            // into the one inserted last. For example, two rows for SKU "A" under account 1 leave
            // only the second.
            for(ContentValues value : cVVector) {
                sqLiteDatabase.insertWithOnConflict("products", null, value, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } else {
            // With no products table in the old database, an empty one is created so the schema is
            // complete.
            sqLiteDatabase.execSQL(SQL_CREATE_PRODUCT_TABLE);
        }
    }

    /**
     * Returns true when sqlite_master has at least one entry whose tbl_name matches; onUpgrade
     * passes openDb as false and so uses the database handed to it.
     */
    private boolean isTableExists(SQLiteDatabase mDatabase, String mTableName, boolean openDb) {
        if(openDb) {
            // With openDb set, a missing or closed handle is replaced by getReadableDatabase. A
            // writable handle is then closed and reopened through getReadableDatabase.
            if(mDatabase == null || !mDatabase.isOpen()) {
                mDatabase = getReadableDatabase();
            }
            if(!mDatabase.isReadOnly())
            {
                mDatabase.close();
                mDatabase = getReadableDatabase();
            }
        }
        // sqlite_master lists a table and its indexes under the same tbl_name, for example the
        // automatic index a UNIQUE constraint creates. DISTINCT reduces these to one row, and only
        // whether any row exists matters.
        Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{mTableName});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Reports whether a table has the named column. Any failure, including a missing table, is
     * reported as false, and onUpgrade treats false as the older products layout.
     */
    private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column layout
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
            return mCursor.getColumnIndex(columnToCheck) != -1;

        } catch (Exception exp) {
            // Something went wrong. Missing the database? The table?
            LogHelper.d("... - existsColumnInTable", "When checking whether a column exists in the table, an error occurred: " + exp.getMessage());
            return false;
        } finally {
            // The cursor is closed on both the return path and the exception path; it stays null
            // only if rawQuery itself threw.
            if (mCursor != null) mCursor.close();
        }
    }
}
