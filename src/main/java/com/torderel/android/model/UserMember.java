/*
 * Fills a UserProfile from a member JSON record; user_id, first_name, last_name and alias are all
 * required, and a missing one throws JSONException with earlier fields already set.
 */
package com.torderel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMember extends UserProfile {

	public void parseCourseName(JSONObject json) throws JSONException{
		this.setUserId(json.getString("user_id"));
		this.setFirstName(json.getString("first_name"));
		this.setLastName(json.getString("last_name"));
		this.setAlias(json.getString("alias"));
	}
}
