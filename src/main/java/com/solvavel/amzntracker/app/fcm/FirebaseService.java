package com.solvavel.amzntracker.app.fcm;

import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solvavel.amzntracker.app.Utils.LogHelper;
import com.solvavel.amzntracker.app.Utils.Utils;
import com.solvavel.amzntracker.app.sync.AuthPreferences;

public class FirebaseService extends FirebaseInstanceIdService {

    static final String TAG = FirebaseService.class.getSimpleName();

    /** A Java system property that, when set, points the device registration at another backend. */
    public static final String BACKEND_PROPERTY = "amzntracker.backend";


    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogHelper.d(TAG, "Refreshed token: " + refreshedToken);

        // Send the Instance ID token to the app server so it can push
        // order notifications to this device.
        sendTokenToServer(refreshedToken);
        super.onTokenRefresh();
    }


    void sendTokenToServer(String refreshedToken) {

        AuthPreferences authPreferences = new AuthPreferences(getBaseContext());
        String buildUrl = Uri.parse(System.getProperty(BACKEND_PROPERTY, "https://backend.example")).buildUpon()
                .appendEncodedPath("api").appendEncodedPath("v1")
                .appendEncodedPath("device")
                .appendQueryParameter("seller_id", authPreferences.getSellerId())
                .appendQueryParameter("mws_token", authPreferences.getAuthToken())
                .appendQueryParameter("device_id", refreshedToken)
                .appendQueryParameter("device_type", "ANDROID")
                .build().toString();

        Utils.backendCall(getBaseContext(), "POST", buildUrl, null);
    }
}
