/*
 * Holds the summary of a message read from a JSON object: flags, identifiers, subject, poster and
 * an optional alias message. Keys that are absent leave the matching field untouched.
 * getDecoratedSubject turns the subject into a SpannableString, prefixing a mute icon for muted
 * messages.
 */
package com.torderel.android.model;

import android.text.SpannableString;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSummary
{
    private ActivityMessage alias;
    private boolean hasGenericRights;
    private boolean isDeleted;
    private boolean isFavourite;
    private boolean isPurged;
    private boolean isRead;
    private boolean isMuted;
    private String autoNumber;
    private String createdDate;
    private String messageType;
    private String messageUid;
    private String parentUid;
    private UserProfile poster;
    private String subject;
    private String viewType;

    /**
     * Booleans and strings are read through UtilityFunctions helpers; alias and poster are nested
     * objects parsed by their own classes.
     */
    public void parseJson(JSONObject json)
    {
        // A JSONException ends parsing at the failing key and is swallowed. Fields set before it
        // keep their new values, later ones keep their old values, and the caller gets no signal.
        try
        {
            if (json.has("alias"))
            {
                alias = new ActivityMessage();
                alias.parse(json.getJSONObject("alias"));
            }

            if (json.has("auto_number"))
                autoNumber = json.getString("auto_number");

            if (json.has("created_date"))
                createdDate = json.getString("created_date");

            if (json.has("has_generic_rights"))
                hasGenericRights = UtilityFunctions.getJsonBoolean(json, "has_generic_rights");

            if (json.has("is_deleted"))
                isDeleted = UtilityFunctions.getJsonBoolean(json, "is_deleted");

            if (json.has("is_favourite"))
                isFavourite = UtilityFunctions.getJsonBoolean(json, "is_favourite");

            if (json.has("is_purged"))
                isPurged = UtilityFunctions.getJsonBoolean(json, "is_purged");

            if (json.has("is_read"))
                isRead = UtilityFunctions.getJsonBoolean(json, "is_read");

            if (json.has("is_muted"))
                isMuted = UtilityFunctions.getJsonBoolean(json, "is_muted");

            if (json.has("message_type"))
                messageType = UtilityFunctions.getJsonString(json, "message_type");

            if (json.has("message_uid"))
                messageUid = UtilityFunctions.getJsonString(json, "message_uid");

            if (json.has("parent_uid"))
                parentUid = UtilityFunctions.getJsonString(json, "parent_uid");

            if (json.has("poster"))
            {
                poster = new UserProfile();
                poster.parseUser(json.getJSONObject("poster"));
            }

            if (json.has("subject"))
                subject = UtilityFunctions.getJsonString(json, "subject");

            if (json.has("view_type"))
                viewType = UtilityFunctions.getJsonString(json, "view_type");
        }
        catch (JSONException e)
        {
        }
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }

    public boolean isPurged()
    {
        return isPurged;
    }

    public boolean isMuted()
    {
        return isMuted;
    }

    public String getMessageUid()
    {
        return messageUid;
    }

    public UserProfile getPoster()
    {
        return poster;
    }

    /**
     * A muted message gets the mute icon drawn before the subject, using the application instance
     * as context.
     */
    public SpannableString getDecoratedSubject()
    {
        SpannableString decorated;
        if (isMuted())
            decorated = UtilityFunctions.createIconPrefixedText(WBApplication.getInstance(), R.drawable.mute_icon, subject);
        else
        {
            // Starts from an empty span, so a non-muted message with a null or empty subject still
            // returns a non-null value.
            decorated = new SpannableString("");

            if (!TextUtils.isEmpty(subject))
                decorated = new SpannableString(subject);
        }

        return decorated;
    }
}
