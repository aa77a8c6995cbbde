/*
 * Keeps, per push type, the ids of posted notifications so they can later be cancelled together,
 * plus the text of merged messages. Three preference files are used: one maps a type to a
 * comma-joined id list, one holds merged text keyed by message uid, and one holds merged text for
 * types 2 and 4. Types 3 and 5 are silent here: nothing is stored, no ids are returned and
 * clearing does nothing.
 */
package com.torderel.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NotificationStorage {
    private final SharedPreferences notificationStorage;
    private final SharedPreferences muidStorage;
    private final SharedPreferences typeStorage;
    private final Context context;

    public static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public static List<Pair<String, Integer>> pendingIdsByType = new ArrayList<>();


    public NotificationStorage(Context context) {
        this.context = context;
        notificationStorage = context.getSharedPreferences("notification_storage", Context.MODE_PRIVATE);
        muidStorage = context.getSharedPreferences("notification_storage_muids", Context.MODE_PRIVATE);
        typeStorage = context.getSharedPreferences("notification_storage_type", Context.MODE_PRIVATE);
    }


    /**
     * Stores the payload and appends its notification id to the ids kept for its type.
     *
     * @param payload the payload
     * @return the payload, possibly merged with earlier messages
     */
    public NotificationPayload storeNotification(NotificationPayload payload) {
        String type = payload.getType();

        if (!isSilentType(type)) {
            // A message uid takes precedence, so such messages merge with others that have the
            // same uid; without a uid, only types 2 and 4 are merged, per type.
            if (payload.getMessageUid() != null) {
                payload.saveTo(muidStorage, payload.getMessageUid());
            } else if (type.equals("2") || type.equals("4")) {
                payload.saveTo(typeStorage, type);
            }
            String notificationIds = notificationStorage.getString(type, "");
            // Each id is prefixed with a comma, so the list reads ",111,222". When a merge reused
            // an id, that id is appended again and may appear twice.
            notificationIds += ","+payload.getNotificationId();
            notificationStorage.edit().putString(type, notificationIds).apply();
        }
        return payload;
    }


    private boolean isSilentType(String type) {
        return type.equals("5") || type.equals("3");
    }


    /**
     * Returns the notification ids stored for the type.
     *
     * @param type the type
     * @return the ids, empty if none are stored
     */
    public int[] getNotificationIds(String type) {
        int[] ids;
        if (isSilentType(type)) {
            ids = new int[0];
        } else {

            String idsString = notificationStorage.getString(type, null);
            if (idsString != null) {
                // The stored string starts with a comma, so the first value is empty.
                String[] values = COMMA_PATTERN.split(idsString);
                // For ",111,222" the split gives ["", "111", "222"], so two ids are read from
                // index 1 onward.
                ids = new int[values.length - 1];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt(values[i + 1]);
                }
            } else {
                ids = new int[0];
            }
        }
        return ids;
    }


    public void clearNotifications(String type) {
        if (!isSilentType(type)) {
            clearMuidStorage(type);
            clearTypeStorage(type);

            // Writing null for a key removes it from SharedPreferences, so getNotificationIds
            // returns an empty array afterwards.
            notificationStorage.edit().putString(type, null).apply();
        }
    }


    private void clearMuidStorage(String type) {
        if (type.equals("1") || type.equals("7")) {
            // Uid-keyed text is not grouped by type, so the whole file is cleared for either
            // message type.
            muidStorage.edit().clear().apply();
        }
    }


    private void clearTypeStorage(String type) {
        if (type.equals("2") || type.equals("4")) {
            SharedPreferences.Editor typeEdit = typeStorage.edit();
            // Removing keys that start with "2_" drops both the text key and its "2_id" entry
            // written by NotificationPayload.saveTo.
            type += "_";
            for (String key : typeStorage.getAll().keySet()) {
                if (key.startsWith(type))
                    typeEdit.remove(key);
            }
            typeEdit.apply();
        }
    }

}
