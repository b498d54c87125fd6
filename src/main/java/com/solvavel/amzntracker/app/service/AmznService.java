package com.solvavel.amzntracker.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.solvavel.amzntracker.app.R;
import com.solvavel.amzntracker.app.sync.AmznTrackerSyncAdapter;

/**
 * Runs the sync adapter's work for the active account off the main thread when the user pulls
 * to refresh, then broadcasts "sync_complete", whether or not the sync succeeded. The boolean
 * extra "SYNC_SHIPMENTS" also refreshes the inbound shipments.
 */
public class AmznService extends IntentService {

    public AmznService() {
        super("AmznService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
            new AmznTrackerSyncAdapter(getApplicationContext(), false).onPerformSync(null, extras,
                    getString(R.string.content_authority), null, new SyncResult());
        } finally {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("sync_complete"));
        }
    }
}
