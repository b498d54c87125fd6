/*
 * The launcher screen. Without a stored seller id it goes to AccountActivity and finishes;
 * otherwise it shows SalesFragment and initialises the sync adapter. A selected product opens its
 * product page in a browser.
 */
package com.solvavel.amzntracker.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solvavel.amzntracker.app.sync.AmznTrackerSyncAdapter;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

/**
 * The launcher: the sales dashboard of the active account, or the accounts screen while there
 * is none.
 */
public class MainActivity extends ActionBarActivity implements SalesFragment.SalesFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null seller id means no account has been activated yet, because
        // AccountActivity.activate is what writes it.
        if (new AuthPreferences(this).getSellerId() == null) {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        initializeToolbar();
        // Only on first creation. After a recreation the fragment manager restores SalesFragment
        // itself, and adding it again would put a second copy on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new SalesFragment())
                    .commit();
        }
        // Runs on each creation of this screen while an account is active.
        AmznTrackerSyncAdapter.initializeSyncAdapter(this);
    }

    @Override
    public void onProductSelected(String productId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/dp/" + productId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A single browser package is tried first. If it is not installed, startActivity throws,
        // and the catch retries without a package so any app that handles the URL can open it.
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            startActivity(intent);
        }
    }
}
