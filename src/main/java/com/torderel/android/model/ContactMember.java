/*
 * Builds contact entries as UserProfile subclasses, either by copying a member profile's name, id,
 * thumbnail, alias and confidentiality or by reading a JSON record whose shape is chosen by
 * whether it carries an alias key.
 */
package com.torderel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactMember extends UserProfile {

    public static ContactMember fromMember(UserProfile member) {
        ContactMember contact = new ContactMember();
        contact.setFirstName(member.getFirstName());
        contact.setUserId(member.getUserId());
        contact.setThumbnailUrl(member.getThumbnailUrl());
        contact.setLastName(member.getLastName());
        contact.setAlias(member.getAlias());
        contact.setConfidential(member.isConfidential());
        return contact;
    }

	public void parseCourseName(JSONObject json) throws JSONException {
		// Records with an alias carry the full name set, records without one carry only id,
		// confidentiality and email; in both, a missing id or is_confidential throws
		// JSONException, while optString gives "" for absent names.
		if(json.has("alias")){
			this.setFirstName(json.optString("first_name"));
			this.setUserId(json.getString("id"));
			this.setThumbnailUrl(json.optString("thumbnail_url"));
			this.setLastName(json.optString("last_name"));
			this.setAlias(json.optString("alias"));
            // Any positive is_confidential, such as 1, counts as confidential; 0 does not.
            this.setConfidential(json.getInt("is_confidential") > 0);
		}
		else{
			this.setUserId(json.getString("id"));
            this.setConfidential(json.getInt("is_confidential") > 0);
			this.setEmail(json.getString("email"));
		}
	}

}
