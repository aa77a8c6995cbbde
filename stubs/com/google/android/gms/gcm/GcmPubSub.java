// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmPubSub, Play services, not
// served on Maven Central): keeps the topic subscriptions of this app in its preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String PREFS = "gcm_pubsub";

    private static GcmPubSub instance;

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Only records the topic under the token in this app's preferences, with nothing sent; the
     * real GcmPubSub makes a blocking request to the GCM servers, which can fail with IOException.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token: " + registrationToken);
        }
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<String>(prefs.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet(registrationToken, topics).apply();
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        Set<String> topics = new HashSet<String>(prefs.getStringSet(registrationToken, new HashSet<String>()));
        topics.remove(topic);
        prefs.edit().putStringSet(registrationToken, topics).apply();
    }
}
