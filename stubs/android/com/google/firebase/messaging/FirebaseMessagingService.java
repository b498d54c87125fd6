/*
 * Stand-in for Firebase Cloud Messaging's messaging service, a service that can't be had here:
 * the host calls onMessageReceived with each pushed message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
