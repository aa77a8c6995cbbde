/*
 * Holds one media entry's id, URL and size as strings. Equality and hash use only the URL, so two
 * items with the same URL count as duplicates.
 */
package com.torderel.android.detail.media;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem {
	private String id, url, width, height;

	public MediaItem(String id, String url, String height, String width) {
		this.id = id;
		this.url = url;
		this.height = height;
		this.width = width;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Writes resize flags and integer sizes into pin; a null or non-numeric height or width throws
	 * NumberFormatException.
	 */
	public void addSizeInfo(JSONObject pin) throws JSONException{
		pin.put("is_resized", 1);
		pin.put("is_deleted", 0);
		pin.put("height", Integer.valueOf(height));
		pin.put("width", Integer.valueOf(width));
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof MediaItem && TextUtils.equals(url, ((MediaItem)o).getUrl())) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}
}
