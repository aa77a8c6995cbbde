/*
 * Helpers that decide whether a push becomes a notification, build the intent a tapped
 * notification launches, and cancel posted notifications by type. The bundle's type string picks
 * the target screen: 1 and 7 open the message detail, 3 and 5 a user or team profile, 2, 4 and 6 a
 * dashboard destination, and anything else the splash screen. Cancelling reads the ids
 * NotificationStorage keeps for the type before clearing that storage. Bundle key names live in
 * the public static fields, which NotificationPayload and WBGcmListenerService also read.
 */
package com.torderel.android.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.torderel.android.WBApplication;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.model.Logger;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.SplashActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.fragment.DashboardChooserFragment;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();

    public static String messageKey = "message";
    public static String titleKey = "title";
    public static String soundKey = "sound";
    public static String vibrateKey = "vibrate";
    public static String badgeKey = "badge";
    public static String uidKey = "m_uid";
    public static String typeKey = "type";
    public static String userAliasKey = "user_alias";
    public static String teamUidKey = "team_uid";



    /**
     * Implemented by a screen that can tell whether a push's data is already shown on it; accept
     * returning true suppresses the notification.
     */
    public interface BundleCheck {
        public boolean accept(Bundle bundle);
    }


    // Opens the tab screen first and the screen for the notification type on top of it.
    public static PendingIntent createContentIntent(Context context, Bundle data) {
        Intent mainIntent = new Intent(context, WBTabAnimationActivity.class);
        // REORDER_TO_FRONT brings an existing tab screen forward instead of creating a second copy
        // beneath the type screen.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Intent secondaryIntent = createIntentForType(context, data);

        // The two intents form a back stack with the type screen on top of the tab screen. The
        // request code comes from uptime, so separate notifications get separate pending intents
        // instead of one updating the other's extras. ONE_SHOT lets each one be used only once.
        return PendingIntent.getActivities(context, (int)SystemClock.elapsedRealtime() , new Intent[] { mainIntent, secondaryIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    }


    /**
     * Returns true unless the screen the application reports as current implements BundleCheck and
     * accepts the data; with no current screen the notification is always shown.
     */
    public static boolean shouldShowNotification(Context context, Bundle data) {
        WBApplication application = (WBApplication) context.getApplicationContext();
        Activity currentActivity = application.getCurrentActivity();
        if (currentActivity != null) {
            Logger.logInfo("currentActivity", currentActivity.getClass().getName());
            if (currentActivity instanceof BundleCheck) {
                boolean shouldShow = !((BundleCheck) currentActivity).accept(data);
                Logger.logInfo("currentActivity", "is same activity : " + !shouldShow);
                return shouldShow;
            }
        }

        return true;
    }


    public static PendingIntent createPendingIntent(Context context, Bundle data) {
        return createContentIntent(context, data);
    }


    /**
     * Sets badge count.
     *
     * @param context     the context
     * @param badgeNumber the badge number
     */
    public static void setBadgeCount(Context context, int badgeNumber) {
        try {
            // Failures are only logged, so callers carry on as if the badge had been set.
            me.leolin.shortcutbadger.ShortcutBadger.applyCountOrThrow(context, badgeNumber);
        } catch (me.leolin.shortcutbadger.ShortcutBadgeException shortcutBadgeException) {
            Log.e(TAG, "Unable to execute badge");
        }
    }


    public static void cancelAllNotifications(Context context) {
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }


    public static void cancelNotificationsOfType(Context context, String type) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationStorage storage = new NotificationStorage(context);
        // The ids must be read before clearNotifications removes them; for silent types 3 and 5
        // the array is empty and nothing is cancelled.
        int[] ids = storage.getNotificationIds(type);
        for (int i = 0; i < ids.length; i++) {
            manager.cancel(ids[i]);
        }
        storage.clearNotifications(type);
    }


    private static Intent createIntentForType(Context context, Bundle data) {
        Intent intent;
        String type = data.getString(typeKey);

        // The splash screen is the fallback for a missing type and for any value not listed below.
        intent = new Intent(context, SplashActivity.class);
        if (type != null) {
            switch(type) {
                case "1":
                case "7":
                    intent = createExpandIntent(context, data);
                    break;
                case "2":
                    intent = createRapportRequestIntent(context, data);
                    break;
                case "3":
                    intent = createUserProfileIntent(context, data);
                    break;
                case "4":
                    intent = createTeamRequestIntent(context, data);
                    break;
                case "5":
                    intent = createTeamProfileIntent(context, data);
                    break;
                case "6":
                    intent = createNotificationIntent(context, data);
                    break;
            }
        }

        return intent;
    }


    private static Intent createUserProfileIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
        intent.putExtra("user_alias", data.getString(userAliasKey));
        return intent;
    }


    private static Intent createTeamProfileIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, TeamProfileActivity.class);
        intent.putExtra("profile_option", TeamProfileActivity.TeamProfileOption.VIEW_PROFILE);
        intent.putExtra("team_uid", data.getString(teamUidKey));
        return intent;
    }


    private static Intent createRapportRequestIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, DashboardContainerActivity.class);
        // Types 2, 4 and 6 all open the dashboard container and differ only in the destination
        // extra, which BaseNotificationActivity maps back to the type it clears.
        intent.putExtra("item", DashboardChooserFragment.OnDestinationSelectedListener.Destination.RAPPORT_REQUEST);
        return intent;
    }


    private static Intent createTeamRequestIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, DashboardContainerActivity.class);
        intent.putExtra("item", DashboardChooserFragment.OnDestinationSelectedListener.Destination.TEAM_REQUEST);
        return intent;
    }


    private static Intent createNotificationIntent(Context context, Bundle data) {
        Intent intent = new Intent(context, DashboardContainerActivity.class);
        intent.putExtra("item", DashboardChooserFragment.OnDestinationSelectedListener.Destination.NOTIFICATION);
        return intent;
    }


    private static Intent createExpandIntent(Context context, Bundle data) {
        Logger.logWarning(TAG, "getExpandIntent: " + data.getString(uidKey));
        Intent detailIntent = new Intent(context, ActionDetailActivity.class);
        // clear_notification makes BaseNotificationActivity cancel types 1 and 7 when this screen
        // opens.
        detailIntent.putExtra("clear_notification", true);
        detailIntent.putExtra("Message_ID",data.getString(uidKey));
        detailIntent.putExtra("showRootTask", true);
        detailIntent.putExtra("team_details_required", true);
        // The video call id is added only when is_video_call is the string "1"; any other value
        // leaves it out.
        if (data.containsKey("is_video_call") && data.getString("is_video_call").equals("1")) {
            detailIntent.putExtra("video_call_id", data.getString("video_call_id"));
        }
        return detailIntent;
    }

}
