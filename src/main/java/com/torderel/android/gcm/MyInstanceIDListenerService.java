/*
 * When the instance token is refreshed, clears the stored "gt" token and the "sentTokenToServer"
 * flag, then starts RegistrationIntentService, which fetches a new token and sets both again on
 * success.
 */
package com.torderel.android.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit().putBoolean("sentTokenToServer",false).apply();
        sharedPreferences.edit().remove("gt").apply();
        // Fetch the updated token again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
