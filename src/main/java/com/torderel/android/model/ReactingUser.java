/*
 * Parses a reacting user by delegating entirely to UserProfile.parseUser.
 */
package com.torderel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactingUser extends UserProfile
{

    public void parseCourseName(JSONObject json)
            throws JSONException
    {
        parseUser(json);
    }
}
