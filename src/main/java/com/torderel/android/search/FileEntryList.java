/*
 * Holds one page of FileEntry objects parsed by fromJson, along with the server's total record
 * count (returned by getPosition) and whether more pages exist.
 */
package com.torderel.android.search;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.torderel.android.JsonCollection;

public class FileEntryList extends ArrayList<FileEntry> implements JsonCollection {
	private int totalRecords;
	private boolean hasMore = false;

	@Override
	public boolean hasMore() {
		return this.hasMore;
	}

	@Override
	public String toJsonString() {
		return "" + this.size();
	}

	@Override
	public ArrayList getItems() {
		return this;
	}

	@Override
	public int getPosition() {
		return this.totalRecords;
	}

	@Override
	public void fromJson(JSONObject foo) throws JSONException {
		JSONObject files = foo.getJSONObject("file_entry_list");
		this.totalRecords = foo.getInt("n_total_records");
		this.hasMore = foo.getInt("is_more") > 0;
		for (int i = 0, ilen = files.length(); i < ilen; i++) {
			// Entries sit in a JSON object keyed by the index strings "0", "1" and so on, so a gap
			// in those keys makes getJSONObject throw. Entries are appended to whatever the list
			// already holds.
			add(FileEntry.fromJson(files.getJSONObject("" + i)));
		}	
	}
}
