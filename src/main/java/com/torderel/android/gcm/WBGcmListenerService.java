/*
 * Receives push messages and, while a user session exists, posts them as system notifications and
 * sets the remind flag that BaseNotificationActivity checks. Each shown message passes through
 * NotificationStorage, which may merge it with earlier ones and reuse their id so the existing
 * notification is replaced. The merged text then yields a count summary, and the bundle's badge
 * value updates the launcher badge.
 */
package com.torderel.android.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.torderel.android.AppSettings;
import com.torderel.android.model.Logger;

public class WBGcmListenerService extends GcmListenerService {


    private static final String TAG = WBGcmListenerService.class.getCanonicalName();
    private NotificationStorage notificationStorage;


    @Override
    public void onCreate() {
        super.onCreate();
        notificationStorage = new NotificationStorage(this);
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (from != null) {
            if (from.startsWith("/topics/")) {
                // message received from some topic.
            } else {
                // normal downstream message.
            }
        }
        // Pushes that arrive with no session id are dropped and leave the remind flag unchanged.
        if (!TextUtils.isEmpty(AppSettings.getCurrentUser().sessionId)) {
            showNotification(data);
            AppSettings.setRemindEnabled(true);
        }
    }


    private void showNotification(Bundle data) {
        if(NotificationUtils.shouldShowNotification(this, data)) {
            Logger.logInfo("notification", "showing");
            long time = System.currentTimeMillis();
            // Casting the millisecond clock to int keeps only its low 32 bits; the result serves
            // as a new notification id unless storage reuses an earlier one.
            NotificationPayload payload = new NotificationPayload(data, (int)time);

            payload = notificationStorage.storeNotification(payload);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            String message = payload.getMessage();
            style.bigText(message);
            // The count is of lines in the merged text: three stored messages "A\nB\nC" of type 1
            // give "3 new messages" as the collapsed text, while bigText still shows every line.
            int messageCount = message.split("\n").length;
            if (messageCount > 1) {
                message = messageCount + " new " + payload.getTypeLabel();
                style.setSummaryText(message);
            }

            // The intent is built from the latest bundle, so tapping a merged notification opens
            // the target for the newest message.
            PendingIntent pendingIntent = NotificationUtils.createPendingIntent(this, data);
            NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.launcher_old)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setContentTitle(payload.getTitle())
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setStyle(style)
                    .setLights(getResources().getColor(R.color.title_bar), 500, 2000)
                    .setWhen(time);

            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with a reused id replaces the earlier notification for the same group
            // instead of adding another.
            mNotificationManager.notify(payload.getNotificationId(), mNotificationBuilder.build());


            String badge = data.getString(NotificationUtils.badgeKey);
            if (badge != null) {
                // The badge value must be a decimal integer string; a missing key resets the badge
                // to zero.
                int badgeNumber = Integer.parseInt(badge);
                NotificationUtils.setBadgeCount(this, badgeNumber);
            } else {
                NotificationUtils.setBadgeCount(this, 0);
            }
        } else {
            Logger.logInfo("notification", "not showing");
        }
    }

}
