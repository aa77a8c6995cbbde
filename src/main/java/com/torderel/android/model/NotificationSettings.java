/*
 * Reads and writes the mobile push-notification switch, stored as integer 1 or 0.
 */
package com.torderel.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettings implements Serializable
{

    private boolean enabled;

    public NotificationSettings()
    {

    }

    public void parseJson(JSONObject json)
            throws JSONException
    {
        // Input must nest notification.mobile.push_notifications, and a missing level throws.
        // toJson writes only the "mobile" level, without the "notification" wrapper.
        json = json.getJSONObject("notification");
        json = json.getJSONObject("mobile");

        // Any value other than exactly 1 counts as disabled.
        enabled = (json.getInt("push_notifications") == 1);
    }

    public JSONObject toJson()
            throws JSONException
    {
        JSONObject json = new JSONObject();

        JSONObject mobileChilds = new JSONObject();
        mobileChilds.put("push_notifications", enabled ? 1 : 0);
        json.put("mobile", mobileChilds);

        return json;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
