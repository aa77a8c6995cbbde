/*
 * Holds pages of notifications read from server JSON responses. parse builds one NotificationItem
 * per entry, records whether more pages exist and the index of the last entry, and gathers the
 * indexes of certain entries into the comma-separated feedIds string. Through JsonCollection the
 * list reports its items, size and paging state, and toJsonString returns the last index as the
 * cursor for the next request.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.JsonCollection;
import com.torderel.android.activity.NotificationStringTable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationList implements JsonCollection {

    public ArrayList<NotificationItem> items;
    private NotificationStringTable templateManager;
    /**
     * Index string of the last parsed entry; null after clear, and left unchanged when a page has
     * no entries.
     */
    private String lastIndex;
    private boolean hasMore;
    private String feedIds;

    public NotificationList(NotificationStringTable templateManager) {
        this.templateManager = templateManager;
        items = new ArrayList<NotificationItem>();
    }

    /**
     * Items are appended, not replaced, so successive pages accumulate until clear is called.
     */
    public void parse(JSONObject json) throws JSONException {
        
        hasMore = json.getInt("is_more") > 0;
        
        // notification_list is an object keyed "0" to length-1, and each key is looked up in that
        // order.
        int length = json.getJSONObject("notification_list").length();

        feedIds = "";
        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                JSONObject jsonItem = json.getJSONObject("notification_list").getJSONObject(Integer.toString(i));
                NotificationItem item = new NotificationItem(templateManager);
                item.parse(jsonItem);
                
                // Feed, team and rapport entries always count; profile entries count only for the
                // three listed notification types and only while unread.
                if (item.objectType.equals("feed") 
                        || item.objectType.equals("team")
                        || item.objectType.equals("rapport")
                        || (item.objectType.equals("profile") 
                            && (item.notificationType.equals("champagne") 
                                || item.notificationType.equals("bio_appreciate")
                                || item.notificationType.equals("website_appreciate")) 
                            && (!item.isRead)))
                    feedIds += item.index + ",";
                    
                items.add(item);
            }

            if (!TextUtils.isEmpty(feedIds)) {
                // Drops the trailing comma: indexes 12 and 15 give "12,15," and then "12,15".
                feedIds = feedIds.replaceAll(",$", "");
            }

            lastIndex = json.getJSONObject("notification_list").getJSONObject(Integer.toString(length - 1)).getString("index");
        }
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    public String getLastIndex() {
        return lastIndex;
    }

    @Override
    public void clear() {
        // Resets paging so the next load starts from the beginning; feedIds keeps its last value
        // until the next parse.
        hasMore = true;
        lastIndex = null;
        items.clear();
    }

    @Override
    public String toJsonString() {
        return getLastIndex();
    }

    @Override
    public ArrayList getItems() {
        return items;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public int getPosition() {
        return -1;
    }

    @Override
    public void fromJson(JSONObject o) throws JSONException {
        parse(o);
    }

    public String getFeedIds() {
        return feedIds;
    }
}
