/*
 * Base screen that, once created, clears notification state for the screen being shown and may
 * refresh configuration from the server. onPostCreate first runs onSessionExpired when the
 * "CURRENT_WBUSER" preference is non-empty. That zeroes the launcher badge and cancels the
 * notifications whose type matches this screen, using the type codes NotificationUtils uses to
 * open it. It then fetches a config when a session exists and the remind flag is on;
 * WBGcmListenerService sets that flag on each push, and a successful reply turns it off.
 */
package com.torderel.android.gcm;

import android.os.Bundle;
import android.text.TextUtils;

import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.ConfigRequest;
import com.torderel.android.permission.ExpiryNoticeActivity;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class BaseNotificationActivity extends ExpiryNoticeActivity {

    public static final String LOG_TAG = BaseNotificationActivity.class.getSimpleName();


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(!TextUtils.isEmpty(UtilityFunctions.getStringPref(WBApplication.getInstance(), "CURRENT_WBUSER"))) {
            onSessionExpired();
        }
        // This runs whether or not the step above did; the request goes out only with a non-empty
        // session id and the remind flag set, so repeated screen creations do not refetch once a
        // reply has cleared the flag.
        if (!TextUtils.isEmpty(AppSettings.getCurrentUser().sessionId)) {
            if (AppSettings.isRemindEnabled()) {
                new ConfigRequest(this, new ResponseListener()).fetch();
            }
        }
    }


    // Resets the badge and clears the notifications that belong to the shown screen.
    private void onSessionExpired() {
        NotificationUtils.setBadgeCount(this, 0);
        if (this instanceof ActionDetailActivity) {
            // NotificationUtils.createExpandIntent sets this extra to true, so notifications of
            // types 1 and 7 are cleared only when the detail screen was opened from a
            // notification.
            if (getIntent().getBooleanExtra("clear_notification", false)) {
                onTeamNameEntered("1");
                onTeamNameEntered("7");
            }
        } else if (this instanceof DashboardContainerActivity) {
            DashboardContainerActivity activity = (DashboardContainerActivity) this;
            String type = null;
            // Maps the dashboard destination back to the type code NotificationUtils used to open
            // it; any other destination leaves type null and nothing is cancelled.
            switch (activity.getItem()) {
                case NOTIFICATION:
                    type = "6";
                    break;
                case RAPPORT_REQUEST:
                    type = "2";
                    break;
                case TEAM_REQUEST:
                    type = "4";
                    break;
            }
            if (type != null) {
                onTeamNameEntered(type);
            }
        } else if (this instanceof UserProfileActivity) {
            onTeamNameEntered("3");
        } else if (this instanceof TeamProfileActivity) {
            onTeamNameEntered("5");
        }
    }


    private void onTeamNameEntered(String type) {
        NotificationUtils.cancelNotificationsOfType(this, type);
    }


    private class ResponseListener implements ResponseCallback {


        @Override
        public void onSuccess(Object object) {
            handleSuccess((JSONObject) object);
        }


        @Override
        public void onError(Object object) {
            logError((ApiError) object);
        }


        /**
         * Handle success.
         *
         * @param response the response
         */
        public void handleSuccess(JSONObject response) {
            // The response body is not read; clearing the flag stops later screens from refetching
            // until another push sets it again.
            AppSettings.setRemindEnabled(false);
        }


        /**
         * Log error.
         *
         * @param error the error
         */
        public void logError(ApiError error) {
            // On failure the remind flag stays set, so the next screen that reaches onPostCreate
            // sends the request again.
            Logger.logInfo(LOG_TAG, error.message);
        }

    }

}
