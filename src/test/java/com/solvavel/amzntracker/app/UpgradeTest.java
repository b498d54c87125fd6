/*
 * Checks that opening the app's database helper on a file made under an older schema keeps its
 * data. olderInstall builds that file at version 40 from raw SQL. rows() then opens it through
 * AmznDbHelper, whose open runs the upgrade, and flattens a query's result into one comparable
 * string. One test starts with an accounts table already present; the other starts without one and
 * relies on the seller id and token held in AuthPreferences.
 */
package com.solvavel.amzntracker.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvavel.amzntracker.app.data.AmznDbHelper;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An older install's database, opened by the current app, keeps its accounts and products. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Creates the database file under the app's name, stamped as version 40, by running the given
     * statements in onCreate. The file is new, so onUpgrade is never reached, and closing it lets
     * the app's helper open it next.
     */
    private static void olderInstall(final String... statements) {
        Context context = RuntimeEnvironment.getApplication();
        new SQLiteOpenHelper(context, AmznDbHelper.DATABASE_NAME, null, 40) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : statements) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();
    }

    private static String rows(String table, String columns) {
        StringBuilder rows = new StringBuilder();
        // Opening through AmznDbHelper brings the older file up to date before the query runs;
        // ordering by the first two columns keeps the string stable.
        try (Cursor c = new AmznDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + columns + " FROM " + table + " ORDER BY 1, 2", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are comma-joined and each row ends with ';', so an empty table gives
                    // an empty string.
                    rows.append(i == 0 ? "" : ",").append(c.getString(i));
                }
                rows.append(';');
            }
        }
        return rows.toString();
    }

    @Test
    public void accountsAndProductsAreCarriedOver() {
        olderInstall("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, seller_id TEXT, mws_token TEXT, marketplace TEXT)",
                "INSERT INTO accounts VALUES (1, 'S1', 'T1', 'ATVPDKIKX0DER'), (2, 'S2', 'T2', 'A2EUQ1WTGCTBG2')",
                "CREATE TABLE products (_id TEXT, sku TEXT, title TEXT, category TEXT, image_url TEXT, wholesale_price TEXT,"
                        + " inventory INTEGER, fba_fees TEXT, account_id INTEGER)",
                "INSERT INTO products VALUES ('B1', 'SKU-1', 'One', 'Toy', 'u1', '4.50', 7, '3.10', 2), ('B2', 'SKU-2', 'Two', 'Home', 'u2', '1', 3, '2', 1),"
                        + " ('B3', 'SKU-3', 'Three', 'Toy', 'u3', '2', 1, '1', NULL)",
                "CREATE TABLE orders (_id TEXT)");
        assertEquals("1,S1,T1,ATVPDKIKX0DER;2,S2,T2,A2EUQ1WTGCTBG2;", rows("accounts", "_id, seller_id, mws_token, marketplace"));
        // B3 had no account and ends up with account 1; category, image and fees aren't compared.
        assertEquals("B1,SKU-1,One,4.50,7,2;B2,SKU-2,Two,1,3,1;B3,SKU-3,Three,2,1,1;", rows("products", "_id, sku, title, wholesale_price, inventory, account_id"));
        // The old orders table had no account_id, so this query succeeding on an empty table shows
        // the column now exists.
        assertEquals("", rows("orders", "_id, account_id"));
    }

    @Test
    public void anInstallFromBeforeAccountsGetsOneForItsSellerAndKeepsItsProducts() {
        // The seller id and token are stored before rows() opens the helper, since the account
        // built during that open is expected to carry them.
        new AuthPreferences(RuntimeEnvironment.getApplication()).setSellerId("S9");
        new AuthPreferences(RuntimeEnvironment.getApplication()).setAuthToken("T9");
        olderInstall("CREATE TABLE products (_id TEXT, sku TEXT, title TEXT, category TEXT, image_url TEXT, wholesale_price TEXT,"
                        + " inventory INTEGER, fba_fees TEXT)",
                "INSERT INTO products VALUES ('B1', 'SKU-1', 'One', 'Toy', 'u1', '4.50', 7, '3.10')");
        // The built account gets id 1 and the same marketplace as account 1 in the first test; its
        // product is tied to it.
        assertEquals("1,S9,T9,ATVPDKIKX0DER;", rows("accounts", "_id, seller_id, mws_token, marketplace"));
        assertEquals("B1,SKU-1,4.50,1;", rows("products", "_id, sku, wholesale_price, account_id"));
        // AuthPreferences then points at the new account.
        assertEquals("1", new AuthPreferences(RuntimeEnvironment.getApplication()).getAccountId());
    }
}
