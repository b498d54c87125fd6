/*
 * Lists the seller accounts held by the provider, adds new ones and makes one of them active.
 * onCreate fills the marketplace spinner from Utils.MARKETPLACES and loads the accounts into the
 * adapter. Tapping a row and adding an account both end in activate. activate writes the account
 * to AuthPreferences, clears the sync state, starts AmznService and returns to MainActivity. The
 * spinner's positions line up with the rows of MARKETPLACES, and addAccount depends on that to
 * turn a position back into a marketplace id.
 */
package com.solvavel.amzntracker.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.data.AmznContract;
import com.solvavel.amzntracker.app.service.AmznService;
import com.solvavel.amzntracker.app.sync.AuthPreferences;
import com.solvavel.amzntracker.app.sync.SyncPreferences;

/**
 * The seller accounts: lists them, marks the active one, switches to a tapped one and adds a new
 * one from its Seller ID, MWS auth token and marketplace.
 */
public class AccountActivity extends ActionBarActivity {

    /**
     * Owns the accounts cursor that onCreate queries; onDestroy closes it.
     */
    private AccountAdapter mAccountAdapter;
    private EditText mSellerIdEditText, mAuthTokenEditText;
    private Spinner mMarketplaceSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        initializeToolbar();

        mSellerIdEditText = (EditText) findViewById(R.id.seller_id_edit_text);
        mAuthTokenEditText = (EditText) findViewById(R.id.auth_token_edit_text);
        mMarketplaceSpinner = (Spinner) findViewById(R.id.marketplace_spinner);
        // Spinner entry i is the name in column 1 of MARKETPLACES row i, so the selected position
        // later indexes the same row.
        String[] names = new String[Utils.MARKETPLACES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = Utils.MARKETPLACES[i][1];
        }
        mMarketplaceSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));

        mAccountAdapter = new AccountAdapter(this, new AccountAdapter.AccountAdapterOnClickHandler() {
            @Override
            public void onClick(AccountAdapter.AccountAdapterViewHolder vh, View v) {
                Cursor cursor = mAccountAdapter.getCursor();
                // If the position is no longer in the cursor, moveToPosition returns false and the
                // tap is ignored.
                if (cursor.moveToPosition(vh.getAdapterPosition())) {
                    // Column indexes follow the projection passed to the query below: 0 _id, 1
                    // seller_id, 2 mws_token, 3 marketplace.
                    activate(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAccountAdapter);
        // Rows are sorted by _id. The adapter holds this one cursor for the life of the screen,
        // and it is not queried again.
        mAccountAdapter.swapCursor(getContentResolver().query(AmznContract.AccountEntry.CONTENT_URI,
                new String[]{"_id", "seller_id", "mws_token", "marketplace"}, null, null, "_id"));

        findViewById(R.id.add_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAccount();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor from onCreate is released here, since no loader manages it.
        if (mAccountAdapter != null && mAccountAdapter.getCursor() != null) {
            mAccountAdapter.getCursor().close();
        }
    }

    private void addAccount() {
        String sellerId = mSellerIdEditText.getText().toString().trim();
        String authToken = mAuthTokenEditText.getText().toString().trim();
        // Both values are trimmed first, so a field holding only spaces counts as empty and no row
        // is inserted.
        if (sellerId.isEmpty() || authToken.isEmpty()) {
            Toast.makeText(this, "Please enter your Seller ID and MWS auth token.", Toast.LENGTH_LONG).show();
            return;
        }
        // Column 0 of the selected row is the marketplace id that is stored. For example, position
        // 4 stores the id of the fifth row, the United Kingdom row.
        String marketplaceId = Utils.MARKETPLACES[mMarketplaceSpinner.getSelectedItemPosition()][0];
        ContentValues account = new ContentValues();
        account.put("seller_id", sellerId);
        account.put("mws_token", authToken);
        account.put("marketplace", marketplaceId);
        // The returned URI ends with the new row's _id, which parseId reads so the new account can
        // be activated at once.
        Uri uri = getContentResolver().insert(AmznContract.AccountEntry.CONTENT_URI, account);
        activate(ContentUris.parseId(uri), sellerId, authToken, marketplaceId);
    }

    /** Makes the account the active one; its first sync is a full refresh. */
    private void activate(long accountId, String sellerId, String authToken, String marketplaceId) {
        // Signature and Utils.backendCall read these preferences on every request, so from now on
        // they sign and route with this account.
        AuthPreferences authPreferences = new AuthPreferences(this);
        authPreferences.setAccountId(Long.toString(accountId));
        authPreferences.setSellerId(sellerId);
        authPreferences.setAuthToken(authToken);
        authPreferences.setMarketplaceId(marketplaceId);
        SyncPreferences syncPreferences = new SyncPreferences(this);
        syncPreferences.setStatus(null);
        syncPreferences.setLastUpdated(null);
        // The preferences are written before the service starts, so its sync runs for this
        // account.
        startService(new Intent(this, AmznService.class));
        // With CLEAR_TOP, a MainActivity already on the back stack is reused and the screens above
        // it are removed. finish() also removes this screen when no MainActivity was below it.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
