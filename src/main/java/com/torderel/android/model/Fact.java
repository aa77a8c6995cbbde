/*
 * Holds one tag, its value and an id, read with optString and optInt so that missing keys become
 * empty strings or 0.
 */
package com.torderel.android.model;

import org.json.JSONObject;

public class Fact {
	private int factId;
	private final String logTag = Fact.class.getSimpleName();
	private String tagValue = "";
	private String tag = "";
	
	public void loadFromJson(JSONObject json) {
		tag = json.optString("tag");
		tagValue = json.optString("tag_value");
		factId = json.optInt("fact_id");
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getTagValue() {
		return tagValue;
	}

}
