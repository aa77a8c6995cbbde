// Stand-in for Google Play services analytics (com.google.android.gms.analytics.
// CampaignTrackingReceiver, not served on Maven Central): takes the install-referrer broadcast;
// with no analytics service behind it, it only keeps the referrer.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    private String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }

    public String getReferrer() {
        return referrer;
    }
}
