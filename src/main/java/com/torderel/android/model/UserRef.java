/*
 * Minimal user reference with an id, an email and a selected flag; loadFromJson reads id and email
 * with optString, so missing keys give empty strings.
 */
package com.torderel.android.model;

import org.json.JSONObject;

public class UserRef {
	private String userId;
	private String email;
	private boolean selected;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isSelected() {
		return selected;
	}
	public void loadFromJson(JSONObject jsonObj) {
		setUserId(jsonObj.optString("id"));
		setEmail(jsonObj.optString("email"));
	}
}
