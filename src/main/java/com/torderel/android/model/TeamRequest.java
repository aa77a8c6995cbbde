/*
 * Parses one team invitation or join request: team, owner, record id and list type are required,
 * the user and reason optional, and the list type then decides the kind.
 */
package com.torderel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamRequest {
	public String listType;
	public String type;
	public int recId;
	public String membershipReason;
	public UserProfile user;
	public UserProfile owner = new UserProfile();
	public WBTeam team = new WBTeam();
	public boolean spareFlag1 = false;
	public boolean spareFlag2 = false;
	public boolean spareFlag3 = false;
	public String spareText1;
	public String spareText2;

	public void parse(JSONObject json) throws JSONException {
		team.parseBasic(json.getJSONObject("team"));
		owner.parseUser(json.getJSONObject("owner"));
		if (json.has("user")) {
			user = new UserProfile();
			user.parseUser(json.getJSONObject("user"));
		}

		// A JSON null reason leaves the field as it was.
		if (json.has("membership_reason") && !json.isNull("membership_reason")) {
			membershipReason = json.optString("membership_reason");
		}
		recId = json.getInt("rec_id");
		listType = json.getString("list_type");
		classify(listType);
	}

	public void classify(String listType2) {
		// Any list type containing inv, such as invitations_received, is an invitation; everything
		// else is a request.
		if (listType2.contains("inv")) {
			type = "invitation";
		} else {
			type = "request";
		}
	}

}
