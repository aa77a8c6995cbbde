/*
 * Holds one reviewer entry parsed from JSON: confidentiality and initiator flags, an index, the
 * review time, and a nested UserProfile. parseJson stores the review time as text relative to the
 * server's current time rather than the raw value. getDisplayLabel gives the current user a
 * localised "you" label and everyone else their full name.
 */
package com.torderel.android.model;

import android.content.Context;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class Reviewer
{
    private boolean isInitiator;
    private boolean isConfidential;
    
    private String reviewTime;
    private String label = null;
    private String cachedLabel = null;
    private String index;

    /**
     * Created eagerly so the getters that delegate to user never dereference null, even before
     * parseJson runs.
     */
    private UserProfile user = new UserProfile();

    public String getReviewTime()
    {
        return reviewTime;
    }

    public String getFullName()
    {
        // Joins first and last name with one space, so a missing part yields a leading or trailing
        // space.
        return user.getFirstName() + " " + user.getLastName();
    }

    /**
     * Returns the profile's alias, not its user id.
     */
    public String getUserUid()
    {
        return user.getAlias();
    }

    public String getUserId()
    {
        return user.getUserId();
    }

    public Reviewer()
    {
    }

    public void parseJson(JSONObject json) throws JSONException
    {
        if (json.has("index"))
            index = UtilityFunctions.getJsonString(json, "index");

        // is_confidential is read before "user" so that setConfidential below receives the value
        // from this same JSON object.
        if (json.has("is_confidential"))
            isConfidential = UtilityFunctions.getJsonBoolean(json, "is_confidential");

        if (json.has("is_initiator"))
            isInitiator = UtilityFunctions.getJsonBoolean(json, "is_initiator");

        if (json.has("review_time"))
        {
            reviewTime = UtilityFunctions.getJsonString(json, "review_time");
            // Overwrites the raw timestamp with relative text computed against ServerTime, so
            // getReviewTime never returns the original value.
            reviewTime = DateUtils.formatRelativeTime(DateUtils.parseDate(reviewTime), ServerTime.getServerDateTime());
        }

        if (json.has("user"))
        {
            user.parseUser(json.getJSONObject("user"));
            user.setConfidential(isConfidential);
        }
    }

    /**
     * Compares against the current user's id to pick the localised "you" string; anyone else gets
     * "First Last".
     */
    public String getDisplayLabel(Context context)
    {
        if (cachedLabel == null)
        {
            if (getUserId().equals(AppSettings.getCurrentUser().getUserId()))
                setLabel(context.getString(R.string.you));
            else
                setLabel(getFullName());
        }

        return label;
    }

    public String getIndex()
    {
        return index;
    }

    public UserProfile getUser()
    {
        return user;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

}
