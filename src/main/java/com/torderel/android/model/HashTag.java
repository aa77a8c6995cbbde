/*
 * Holds hash-tag text with an optional numeric id and reads a tag list from JSON.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HashTag {

	private int id = -1;

	private String text;

	public HashTag(String text) {
		this.text = text;
	}

	/**
	 * Reads "hash_tag_list" under keys "0", "1" and so on, skips missing or empty names and
	 * prefixes each kept name with "#"; a JSONException returns whatever was added so far.
	 */
	public static List<HashTag> parseHashTags(JSONObject response, List<HashTag> dataList) {
		try {
			JSONObject result = response.getJSONObject("hash_tag_list");
			int n = result.length();
			dataList.clear();
			for (int i = 0; i < n; i++) {
				if (result.has("" + i)) {
					String hashTagName = result.getString("" + i);
					if (!TextUtils.isEmpty(hashTagName)) {
						dataList.add(new HashTag("#" + hashTagName));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	/**
	 * Two tags are equal only when this tag's id is set and the ids match; with the default -1,
	 * even identical text compares unequal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof HashTag) {
			if (getId() != -1) {
				isEqual = (getId() == ((HashTag) o).getId());
			}
		}
		return isEqual;
	}
}
