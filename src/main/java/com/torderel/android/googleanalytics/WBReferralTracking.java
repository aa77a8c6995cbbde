/*
 * Handles install-referral broadcasts only while no user is signed in. It parses the referrer
 * query string into utm parameters and saves four of them as string preferences. It then asks the
 * API to resolve the utm_content value into an invited user, and passes the intent on to the
 * analytics campaign receiver. The inner callback saves the invited user's JSON, or an empty
 * string on error, and posts a BooleanFlag on the application bus to report whether resolution
 * succeeded.
 */
package com.torderel.android.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.squareup.otto.Bus;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.SocketManager;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.BooleanFlag;
import com.torderel.android.model.Registration;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class WBReferralTracking extends BroadcastReceiver {
    private Context context;
    private final String tag = getClass().toString();
    private Registration invitedUser;
    /**
     * Application bus, assigned in onReceive before the API request is made, so the callback
     * always has a bus to post to.
     */
    private Bus bus;
    /**
     * Referrer parameters keyed by name, such as utm_source or utm_content.
     */
    private Map<String, String> utmParams;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Referral handling goes on only when no user is signed in; for a signed-in user the
        // broadcast is dropped.
        if (SessionManager.isSignedIn(context)) {
            Log.w(tag, "already logged in user, so ignore referral");
            return;
        }
        this.context = context;
        String referrer = intent.getStringExtra("referrer");
        Log.w(tag, "onReceive referrer : " + referrer);
        // Fetched here rather than at construction because the callback below posts its result on
        // this bus.
        bus = WBApplication.getInstance().getBus();
        if (!TextUtils.isEmpty(referrer)) {
            storeReferrerParams(referrer);
            // The utm_content value is the key the server resolves into the inviting record; a
            // referrer without it passes null.
            ApiRequests.processUri(context, utmParams.get("utm_content"), new InvitedUserCallback());
            (new CampaignTrackingReceiver()).onReceive(context, intent);
        }
    }

    private void storeReferrerParams(String referrer) {
        try {
            // Splits the referrer string into name/value pairs, for example
            // "utm_source=a&utm_content=b" gives two entries.
            utmParams = UtilityFunctions.parseQueryString(referrer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (String key : utmParams.keySet()) {
            Log.w(tag, key + " , " + utmParams.get(key));
        }

        // Stored under the same key names as the parameters, so readers elsewhere can look them up
        // by their utm names.
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "utm_source", utmParams.get("utm_source"));
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "utm_medium", utmParams.get("utm_medium"));
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "utm_campaign", utmParams.get("utm_campaign"));
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "utm_content", utmParams.get("utm_content"));
    }

    public class InvitedUserCallback implements ResponseCallback {

        @Override public void onError(Object e) {
            handleInviteError((ApiError)e);
        }

        @Override public void onSuccess(Object o) {
            handleInvitedUser((JSONObject)o);

        }

        public void handleInvitedUser(JSONObject object) {
            Log.w(tag, object.toString());
            invitedUser = new Registration();
            invitedUser.loadFromJson(object);

            // The raw JSON is kept as a preference so the invited user can be rebuilt later
            // without another request.
            UtilityFunctions.setStringPref(WBApplication.getInstance(), "invited_user_json", object.toString());
            // A true flag tells bus subscribers that an invited user was resolved and saved.
            bus.post(new BooleanFlag(true));
        }

        public void handleInviteError(ApiError err) {
            Log.e(tag, err.toString());
            // Clearing the saved JSON keeps an earlier invite from being read after a failed
            // lookup.
            UtilityFunctions.setStringPref(WBApplication.getInstance(), "invited_user_json", "");
            bus.post(new BooleanFlag(false));
        }
    }
}
