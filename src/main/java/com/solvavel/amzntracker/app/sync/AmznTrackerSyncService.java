/*
 * Hosts the account sync adapter. One adapter instance is created lazily and shared by all service
 * instances. Every bind returns that adapter's binder.
 */
package com.solvavel.amzntracker.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to handle Amazon Tracker account sync.
 */
public class AmznTrackerSyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static AmznTrackerSyncAdapter sAmznTrackerSyncAdapter = null;

    @Override
    public void onCreate() {
        Log.d("AmznTrackerSyncService", "onCreate - AmznTrackerSyncService");
        synchronized (sSyncAdapterLock) {
            // The static lock and null check ensure that only one adapter is created, even when
            // onCreate runs more than once.
            if (sAmznTrackerSyncAdapter == null) {
                sAmznTrackerSyncAdapter = new AmznTrackerSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having already set the adapter.
        return sAmznTrackerSyncAdapter.getSyncAdapterBinder();
    }
}
