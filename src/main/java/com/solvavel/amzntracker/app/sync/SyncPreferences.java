/*
 * Stores the sync timestamps, the last-shown time and a status string as plain strings. They go in
 * the same "sync_status" file that AuthPreferences uses. Setters commit immediately, and getters
 * return null when a key was never set.
 */
package com.solvavel.amzntracker.app.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to shared preferences for SyncAdapter settings and SyncAdapter status.
 */
public class SyncPreferences {
    private static final String KEY_LAST_UPDATED = "last_updated";
    private static final String KEY_AD_LAST_SHOWED = "last_showed";
    private static final String KEY_STATUS = "status";
    private SharedPreferences preferences;

    public SyncPreferences(Context context) {
        // The file is shared with AuthPreferences. Its keys must stay distinct from "user",
        // "auth_token", "seller_id", "marketplace_id" and "account_id".
        preferences = context.getSharedPreferences("sync_status", Context.MODE_PRIVATE);
    }

    public void setLastUpdated(String date) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_LAST_UPDATED, date);
        // commit blocks until the value is written, so callers should avoid this on time-sensitive
        // threads.
        editor.commit();
    }

    public void setLastShowed(String date) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_AD_LAST_SHOWED, date);
        editor.commit();
    }

    public void setStatus(String status) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_STATUS, status);
        editor.commit();
    }

    public String getLastUpdated() {
        return preferences.getString(KEY_LAST_UPDATED, null);
    }

    public String getLastShowed() {
        return preferences.getString(KEY_AD_LAST_SHOWED, null);
    }

    public String getStatus() {
        return preferences.getString(KEY_STATUS, null);
    }
}
