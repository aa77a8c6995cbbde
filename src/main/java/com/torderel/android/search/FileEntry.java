/*
 * Builds a file search result from a JSON object. fromJson makes an empty entry, and parseJson
 * fills the base fields through readJson, then the upload flag, the owner id, an optional team and
 * a base URL. getLabel joins these with the current user's id into a download path.
 */
package com.torderel.android.search;

import com.torderel.android.AppSettings;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.WBTeam;
import com.torderel.android.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FileEntry extends FileItem {
	private boolean fullyUploaded;
	private String wittyUrl;
	private String fileOwnerId;
	private WBTeam team;
	
	
	public static FileEntry fromJson(JSONObject jsonObject) throws JSONException {
		FileEntry newEntry = new FileEntry();
		return newEntry.parseJson(jsonObject);
	}

	public boolean isFullyUploaded() {
		return fullyUploaded;
	}
	
	public WBTeam getTeam(){
		return this.team;
	}
	
	public FileEntry parseJson(JSONObject jsonObject) throws JSONException {
		readJson(jsonObject);
		wittyUrl = jsonObject.optString("witty_url", null);
		// getInt throws JSONException when the key is missing or not numeric. Any positive value
		// counts as fully uploaded.
		fullyUploaded = jsonObject.getInt("is_fully_uploaded") > 0;
		fileOwnerId = JsonUtils.optStringOrNull(jsonObject, "file_owner_id");
		if(jsonObject.has("team")){
			team = new WBTeam();
			team.parseCategorized(jsonObject.getJSONObject("team"));
		}
		return this;
	}
	
	@Override
	public String getLabel() {
		// addtional fileOwnerId to url
		return wittyUrl + "/filedownload/" + getMagicWord() + "/"
				+ AppSettings.getCurrentUser().getUserId() + "/" + fileOwnerId + "/0/"
				+ getUid();
	}
	
}
