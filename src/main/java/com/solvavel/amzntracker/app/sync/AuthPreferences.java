/*
 * Reads and writes login and account identifiers in the "sync_status" preferences file. The same
 * file is used by SyncPreferences, and the key sets do not overlap. Each setter writes one key and
 * commits it right away. Getters return null when a key is unset, except getAccountId.
 */
package com.solvavel.amzntracker.app.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to shared preferences for auth settings and auth status.
 */
public class AuthPreferences {
    private static final String KEY_USER = "user";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_SELLER_ID = "seller_id";
    private static final String KEY_MARKETPLACE_ID = "marketplace_id";
    private static final String KEY_ACCOUNT_ID = "account_id";

    private SharedPreferences preferences;

    public AuthPreferences(Context context) {
        // This file name is shared with SyncPreferences, so both classes read and write the same
        // stored data.
        preferences = context.getSharedPreferences("sync_status", Context.MODE_PRIVATE);
    }

    public void setUser(String user) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER, user);
        // commit writes synchronously before returning, so a get right after a set sees the new
        // value.
        editor.commit();
    }

    public void setAuthToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AUTH_TOKEN, token);
        editor.commit();
    }

    public void setSellerId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SELLER_ID, id);
        editor.commit();
    }

    public void setMarketplaceId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_MARKETPLACE_ID, id);
        editor.commit();
    }

    public void setAccountId(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_ACCOUNT_ID, id);
        editor.commit();
    }

    public String getUser() {
        return preferences.getString(KEY_USER, null);
    }

    public String getAuthToken() {
        return preferences.getString(KEY_AUTH_TOKEN, null);
    }

    public String getSellerId() {
        return preferences.getString(KEY_SELLER_ID, null);
    }

    public String getMarketplaceId() {
        return preferences.getString(KEY_MARKETPLACE_ID, null);
    }

    public String getAccountId() {
        // The account id defaults to "1" rather than null. Order rows and product lookups
        // therefore always carry an account id.
        return preferences.getString(KEY_ACCOUNT_ID, "1");
    }
}
