/*
 * Describes one file, built either from a local File or from server JSON, with a readable size
 * label in KB or MB and an upload progress value. Local items get an index from
 * ApiRequests.requestCounter. addEntryTo appends the item's uid to a numbered JSON file list.
 */
package com.torderel.android.model;

import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.util.UtilityFunctions;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileItem implements Serializable {

	private int index;

	private String name;

	private String thumbnailUrl;

	private String magicWord;

	private String uid;

	private String fileType;

	private String label;

	private long size;

	private String sizeLabel;

	private float progress;

	private File file;

	private boolean media;

	private boolean deleted;

	private boolean synced;

	private String note;

	/**
	 * The shared counter is pre-incremented, so each locally built item gets the next number and
	 * the counter keeps that value.
	 */
	public FileItem(File file2) {
		file = file2;
		this.name = file2.getName();
		this.size = file2.length();
		updateSizeLabel();
		setFileType(UtilityFunctions.getLastSegment(file2.getName()));

		index = ++ApiRequests.requestCounter;
	}

	public FileItem() {
	}

	/**
	 * file_entry_uid takes priority over uid when both are present. The "{magic_word}" token is
	 * replaced by the stored preference of the same name.
	 */
	public void readJson(JSONObject json) throws JSONException {
		this.uid = UtilityFunctions.getJsonString(json, "uid");
		if (json.has("file_entry_uid")) {
			this.uid = UtilityFunctions.getJsonString(json, "file_entry_uid");
		}

		// getString throws when thumbnail_url is missing, whereas the other fields are read
		// through the utility helpers.
		this.thumbnailUrl = json.getString("thumbnail_url");
		this.name = UtilityFunctions.getJsonString(json, "name");
		this.fileType = UtilityFunctions.getJsonString(json, "file_type");
		this.magicWord = UtilityFunctions.getJsonString(json, "magic_word");
		if (magicWord.equals("{magic_word}")) {
			magicWord = UtilityFunctions.getStringPref(WBApplication.getInstance(), "magic_word");
		}
		this.size = UtilityFunctions.getJsonLong(json, "size");
		// Sizes up to 1000 KB are labelled in KB; anything larger is labelled in MB.
		if (UtilityFunctions.bytesToKilobytes(getSize()) <= 1000)
			formatSize(UtilityFunctions.bytesToKilobytes(getSize()), "KB");
		else
			formatSize(UtilityFunctions.bytesToMegabytes(getSize()), "MB");
		this.media = UtilityFunctions.getJsonBoolean(json, "is_media");
		this.deleted = UtilityFunctions.getJsonBoolean(json, "is_deleted");
		this.synced = UtilityFunctions.getJsonBoolean(json, "is_synced");
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getSizeLabel() {
		return sizeLabel;
	}

	/**
	 * Formats with two decimals in the default locale, so 12.5f and "KB" give "12.50 KB" where the
	 * decimal mark is a point.
	 */
	private void formatSize(float sizeint, String o) {

		sizeLabel = String.format("%.2f", sizeint) + " " + o;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMagicWord() {
		return magicWord;
	}

	public long getSize() {
		return size;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// Values above 100 are capped at 100; there is no lower bound.
		this.progress = progress > 100.0f ? 100.0f : progress;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public File getFile() {
		return file;
	}

	public void addEntryTo(JSONObject fileList) throws JSONException {
		JSONObject entry = new JSONObject();
		entry.put("uid", this.uid);
		entry.put("is_inline", 0);

		// The key is the list's current length, so a list holding only such entries gets keys "0",
		// "1", "2" in order.
		fileList.put("" + fileList.length(), entry);
	}

	private void updateSizeLabel() {
		if (UtilityFunctions.bytesToKilobytes(size) <= 1000)
			formatSize(UtilityFunctions.bytesToKilobytes(size), "KB");
		else
			formatSize(UtilityFunctions.bytesToMegabytes(size), "MB");
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
