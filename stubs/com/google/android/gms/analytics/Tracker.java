// Stand-in for Google Play services analytics (com.google.android.gms.analytics.Tracker, not
// served on Maven Central): keeps its settings and the fields of the last hit; sends nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<String, String>();
    private Map<String, String> lastHit;
    private boolean exceptionReporting;
    private boolean advertisingIdCollection;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** Takes a hit built by a HitBuilder; the stand-in keeps it as the last hit. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        lastHit = hit;
    }

    public Map<String, String> getLastHit() {
        return lastHit;
    }
}
