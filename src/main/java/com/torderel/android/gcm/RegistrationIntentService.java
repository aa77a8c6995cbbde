/*
 * Obtains a fresh push token for the app's sender id on a worker thread, subscribes it to the
 * global topic and records the result in default preferences. On success the token is stored under
 * "gt" and "sentTokenToServer" is set; any exception clears both instead. Either way a local
 * "registrationComplete" broadcast follows, which MainActivity uses to hide its progress bar.
 */
package com.torderel.android.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.equiis.collaborator.R;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.torderel.android.model.Logger;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // Deleting the current token first makes getToken issue a new one rather than
            // returning the token already held.
            instanceID.deleteToken(getString(R.string.gcm_defaultSenderId), "GCM");
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            Log.i(TAG, "GCM Registration Token: " + token);
            logToken(token);
            // Subscribe to topic channels
            subscribeTopics(token);

            // Remember the token and that registration succeeded.
            sharedPreferences.edit().putBoolean("sentTokenToServer",true).apply();
            sharedPreferences.edit().putString("gt",token).apply();
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer",false).apply();
            sharedPreferences.edit().remove("gt").apply();
        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // This is sent after the try and catch, so listeners hear about failures as well as
        // successes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }


    private void logToken(String token) {
        Logger.logInfo("gcm token :", token);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Topic names get the "/topics/" prefix, giving "/topics/global" for the single entry.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
