/*
 * Holds one incoming push message read from its data bundle and can merge it with earlier messages
 * kept in preferences, so several pushes share one notification id and one growing text.
 */
package com.torderel.android.gcm;

import android.content.SharedPreferences;
import android.os.Bundle;

public class NotificationPayload {
    private String title;
    private String message;
    private String messageUid;
    private String type;
    private int notificationId;


    public NotificationPayload(Bundle data, int randomness) {
        message = data.getString(NotificationUtils.messageKey);
        // Literal backslash-n sequences in the payload become real line breaks, and each line
        // later counts as one message in the summary.
        message = message.replace("\\n", "\n");
        title = data.getString(NotificationUtils.titleKey);
        type = data.getString(NotificationUtils.typeKey, null);
        // The caller passes a time-derived value; saveTo may replace it with an id stored earlier.
        notificationId = randomness;
        messageUid = data.getString(NotificationUtils.uidKey, null);
    }


    public int getNotificationId() {
        return notificationId;
    }


    public String getTitle() {
        return title;
    }


    public String getMessage() {
        return message;
    }


    public String getMessageUid() {
        return messageUid;
    }


    public String getType() {
        return type;
    }


    /**
     * Merges this message with one already stored under the key, reusing the stored
     * notification id, or stores it as the first one.
     *
     * @param storage the storage
     * @param key     the key
     */
    public void saveTo(SharedPreferences storage, String key) {
        // Each group uses two preference keys: key_ holds the joined text and key_id holds the id.
        // For a uid "abc", stored "A" and new "B" give the text "A\nB" under "abc_", and the id
        // already stored under "abc_id" is kept.
        key += "_";
        if (storage.contains(key)) {
            message = storage.getString(key, "") + "\n" + message;
            notificationId = storage.getInt(key+"id", -1);
            storage.edit().putString(key,message).apply();
        } else {
            storage.edit().putString(key, message).putInt(key+"id", notificationId).apply();
        }
    }


    public String getTypeLabel() {
        String label = "";
        switch (type) {
            case "1":
            case "7":
                label = "messages";
                break;
            case "2":
                label = "rapport requests";
                break;
            case "4":
                label = "team requests";
                break;
        }

        return label;
    }
}
