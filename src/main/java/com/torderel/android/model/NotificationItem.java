/*
 * Builds one notification from a server JSON record. parse reads the object details, the read
 * flag, the user count and at most two users, then fills placeholders such as @USERS@ and
 * @OTHER_USERS@. It passes them, with the object and notification types, to the
 * NotificationStringTable to produce message, adjusts that text, and formats the received date
 * relative to server time. parse must run before message, users or getFormattedDate hold anything.
 */
package com.torderel.android.model;

import com.torderel.android.ServerTime;
import com.torderel.android.activity.NotificationStringTable;
import com.torderel.android.util.DateUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {
    public boolean isRead;
    public long index;
    public String notificationType;
    public String objectType;
    public String objectId;
    public String objectName;
    public String lastReceivedDate;
    public int userCount;
    public String message;
    public String teamSummary;
    public ArrayList<UserProfile> users;
    public String alias;

    /**
     * Supplies the message template for an object type and notification type; set once by the
     * constructor and used only in parse.
     */
    private NotificationStringTable templateManager;
    private String formattedDate;

    public NotificationItem(NotificationStringTable templateManager) {
        this.templateManager = templateManager;
    }

    public void parse(JSONObject json) throws JSONException {
        index = json.getLong("index");
        
        JSONObject objectDetails = json.getJSONObject("object_details");
        objectId = objectDetails.getString("id");
        objectType = objectDetails.getString("type");
        alias = objectDetails.getString("alias");
        
        notificationType = json.getString("notification_type");
        
        if (objectDetails.has("name"))
            objectName = objectDetails.getString("name");
        else
            objectName = "";
        
        isRead = json.getInt("is_read") > 0;
        userCount = json.getInt("n_users");
        // Only the first two users are read: n_users 5 gives maxUsers 2, while userCount keeps 5
        // for the @OTHER_USERS@ text.
        int maxUsers = userCount < 2 ? userCount : 2;
        
        users = new ArrayList<UserProfile>();
        for (int i = 0; i < maxUsers; i++) {
            // user_list is an object keyed by position strings "0", "1", not an array, so each
            // user is fetched by its index turned into a string.
            JSONObject jsonUser = json.getJSONObject("user_list").getJSONObject(Integer.toString(i));
            UserProfile2 user = new UserProfile2();

            user.setUserId(jsonUser.getString("id"));
            user.setFirstName(jsonUser.getString("first_name") != null ? jsonUser.getString("first_name") : " ");
            user.setThumbnailUrl(jsonUser.getString("thumbnail_url"));
            user.setAlias(jsonUser.getString("alias"));
            user.setConfidential(jsonUser.getInt("is_confidential") > 0);

            users.add(user);
        }
        
        HashMap<String, String> parts = new HashMap<String, String>();
        Map<String, String> aliasToTopic = new HashMap<String, String>();
        aliasToTopic.put("t", "task");
        aliasToTopic.put("st", "subtask");
        aliasToTopic.put("e", "event");
        aliasToTopic.put("m", "comment");
        aliasToTopic.put("c", "call");
        aliasToTopic.put("ch", "chat");
        // An alias that is not a key here gives null for @ALIAS@.
        aliasToTopic.put("", "Work");

        parts.put("@ALIAS@", aliasToTopic.get(alias));

        parts.put("@USERS@", users.get(0).getFirstName());
        
        if (objectType.equals("team")) {
            teamSummary = objectDetails.getString("summary");
            parts.put("@TEAM@", teamSummary);
        }
        
        if (userCount > 1)
        {
            // For n_users 3 this gives "and 2 others " and for n_users 2 it gives "and 1 other ";
            // the trailing space is part of the placeholder text.
            int numOtherUsers = userCount - 1;
            String text = "and " + numOtherUsers + (numOtherUsers > 1 ? " others " : " other ");
            parts.put("@OTHER_USERS@", text);
        }
        else
        {
            parts.put("@OTHER_USERS@", "");
        }
        
        // @s@ becomes "s" only for exactly one user; zero or several users give an empty string.
        if (userCount == 1)
        {
            parts.put("@s@", "s");
        }
        else
        {
            parts.put("@s@", "");
        }
        
        message = templateManager.formatNotification(objectType, notificationType, parts);
        // Must run after formatNotification because it edits the finished text: for a work object
        // with a well_done notification and the ch alias, "your work in" becomes "your".
        fixWorkMessage();
        lastReceivedDate = json.getString("last_received_date");
        
        DateTime date = new DateTime(lastReceivedDate);
        // The stored date is read as GMT and shifted to the device's default zone, then compared
        // with the server's current time to build the relative text kept in formattedDate.
        DateTime UaTotalTime = date.changeTimeZone(TimeZone.getTimeZone("GMT"), TimeZone.getDefault());
        formattedDate = DateUtils.formatRelativeTime(UaTotalTime, ServerTime.getServerDateTime());
    }

    private void fixWorkMessage()
    {
        if (objectType.equalsIgnoreCase("work"))
        {
            if (notificationType.equals("well_done"))
            {
                if (alias.equalsIgnoreCase("ch"))
                {
                    message = message.replace("your work in", "your");
                }
            }
        }
    }
    
    public String getFormattedDate() {
        return formattedDate;
    }
}
