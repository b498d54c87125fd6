package com.solvavel.amzntracker.app;

import android.content.ContentResolver;
import android.content.SyncRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's sync manager for SyncRequest-based requests (the periodic sync), which Robolectric
 * leaves out: each request is recorded, as requestSync(account, authority, extras) is.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {
    public static final List<SyncRequest> REQUESTS = new ArrayList<>();

    @Implementation
    protected static void requestSync(SyncRequest request) {
        REQUESTS.add(request);
    }
}
