/*
 * Fills a user profile from server JSON at one of two depths: parseMember reads identity plus
 * hierarchy, membership status, vacation and moderator flags, then marks the object complete,
 * while parseSummary reads only identity fields and marks it partial. Keys absent from the JSON
 * leave current values in place, so a summary can later be upgraded by parseMember on the same
 * object.
 */
package com.torderel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Member extends UserProfile {
	private boolean partial;
	private boolean moderator;
	private String hierarchy;
	private boolean onVacation;
	private String membershipStatus;

	private int depth;

	public String getHierarchy() {
		return hierarchy;
	}

	public String getMembershipStatus() {
		return membershipStatus;
	}

	public void parseMember(JSONObject json) throws JSONException {
		if (json.has("first_name")) {
			this.setFirstName(json.getString("first_name"));
		}
		if (json.has("last_name")) {
			this.setLastName(json.getString("last_name"));
		}
		if (json.has("alias")) {
			this.setAlias(json.getString("alias"));
		}
		if (json.has("id")) {
			this.setUserId(json.getString("id"));
		}
		if (json.has("email")) {
			this.setEmail(json.getString("email"));
		}
		if (json.has("hierarchy")) {
			hierarchy = json.getString("hierarchy");
		}
		if (json.has("membership_status")) {
			membershipStatus = json.getString("membership_status");
		}
		if (json.has("is_on_vacation")) {
			// Any positive integer counts as true; 0 or a negative value counts as false.
			onVacation = json.getInt("is_on_vacation") > 0;
		}
		if (json.has("is_moderator")) {
			this.moderator = json.getInt("is_moderator") > 0;
		}
		// Depth comes from whatever hierarchy is held after the reads above, so the hierarchy key
		// must arrive in this call or an earlier one.
		setDepth(hierarchyDepth(hierarchy));
		setPartial(false);
	}

	private int hierarchyDepth(String hierarchy) {
		// Each four characters beyond the first four add one level: a 12-character hierarchy gives
		// (12 - 4) / 4 = 2, and a 6-character one gives 0 by integer division.
		return ((hierarchy.length() - 4) / 4);
	}

	public void parseSummary(JSONObject json) throws JSONException {
		if (json.has("first_name")) {
			setFirstName(json.getString("first_name"));
		}
		if (json.has("last_name")) {
			setLastName(json.getString("last_name"));
		}
		if (json.has("alias")) {
			setAlias(json.getString("alias"));
		}
		if (json.has("id")) {
			setUserId(json.getString("id"));
		}
		if (json.has("email")) {
			setEmail(json.getString("email"));
		}

		setPartial(true);
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}
}
