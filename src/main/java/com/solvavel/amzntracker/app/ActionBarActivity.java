/*
 * Base activity for the app's screens. A subclass calls initializeToolbar after setContentView,
 * and the base adds four menu items whose ids onOptionsItemSelected maps to a screen class and
 * starts.
 */
package com.solvavel.amzntracker.app;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.solvavel.amzntracker.app.FBAShipment.ShipmentActivity;

/**
 * Base of the app's screens: its toolbar menu leads to each of the others.
 */
public class ActionBarActivity extends AppCompatActivity {

    /**
     * The ids count up from Menu.FIRST, so they are distinct and each one matches exactly one case
     * below.
     */
    static final int MENU_SALES = Menu.FIRST;
    static final int MENU_SEARCH = Menu.FIRST + 1;
    static final int MENU_SHIPMENTS = Menu.FIRST + 2;
    static final int MENU_ACCOUNTS = Menu.FIRST + 3;

    protected void initializeToolbar() {
        // The layout must contain R.id.toolbar. The toolbar is installed only when no action bar
        // exists yet, so a second call does nothing.
        if (getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SALES, Menu.NONE, "Sales");
        menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, "Search");
        menu.add(Menu.NONE, MENU_SHIPMENTS, Menu.NONE, R.string.title_activity_shipment);
        menu.add(Menu.NONE, MENU_ACCOUNTS, Menu.NONE, R.string.title_activity_accounts);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case MENU_SALES: screen = MainActivity.class; break;
            case MENU_SEARCH: screen = SearchActivity.class; break;
            case MENU_SHIPMENTS: screen = ShipmentActivity.class; break;
            case MENU_ACCOUNTS: screen = AccountActivity.class; break;
            // Any other id, such as the home button, is handled by the superclass.
            default: return super.onOptionsItemSelected(item);
        }
        // No flags are added, so choosing the current screen's item starts it again, subject to
        // the launch mode declared for it.
        startActivity(new Intent(this, screen));
        return true;
    }
}
