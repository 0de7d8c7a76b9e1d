/*
 * Fetches a GCM registration token as background work, passes it to Api.sendGcmToken, then
 * subscribes it to each topic in TOPICS. The "sentTokenToServer" flag in the default
 * SharedPreferences records whether all these steps ran without throwing.
 */
package io.quarafen.quarafen.io.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.io.api.Api;

import java.io.IOException;

public class RegistrationJobIntentService extends JobIntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    /**
     * JobIntentService expects the same job id on every enqueue for this service class.
     */
    private static final int JOB_ID = 100001;

    public static void enqueueWork(Context context, Intent intent) {

        enqueueWork(context, RegistrationJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token;

        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking token request for the default sender id with the "GCM" scope, which can run
            // here because onHandleWork runs off the main thread.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

            Log.d(TAG, "GCM Registration Token received");

            Log.d("Corvel - GCM", "Sending token to server...");
            sendRegistrationToServer(token);
            subscribeTopics(token);

            // Set to true only after sending and subscribing both return normally; an exception at
            // any earlier step stores false instead.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {

            Log.e(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    private void sendRegistrationToServer(String token) {

        Api.sendGcmToken(token, this);
    }

    private void subscribeTopics(String token) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {

            // GcmPubSub topic names take the "/topics/" prefix, so "global" becomes
            // "/topics/global".
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
