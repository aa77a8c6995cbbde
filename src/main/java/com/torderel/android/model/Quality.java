/*
 * Holds one quality entry's text and uid, filled from a JSON record or through the setters.
 */
package com.torderel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Quality{

	private String text, uid;

	/**
	 * Throws JSONException if either key is missing; when only quality_uid is absent, the text has
	 * already been set.
	 */
	public void parseJson(JSONObject json) throws JSONException {
		this.setText(json.getString("quality_text"));
		this.setUid(json.getString("quality_uid"));
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
