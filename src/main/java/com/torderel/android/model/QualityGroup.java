/*
 * Groups a label, an Assignment option, an update timestamp, a set of selected ids and a list of
 * Quality entries parsed from JSON. The constructor starts the list empty so parseQualities can
 * append to it; parseQualities adds rather than replaces, so clearQualities is how earlier entries
 * are dropped before parsing again.
 */
package com.torderel.android.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QualityGroup {

	private String label;
	private Assignment option;
	private List<Quality> qualities;
	private long updatedAt;

	/**
	 * Stays null until setSelectedIds is called; the constructor does not create it.
	 */
	private HashSet<String> selectedIds;

	public QualityGroup(){

		setQualities(new ArrayList<Quality>());
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Assignment getOption() {
		return option;
	}

	public void setOption(Assignment option) {
		this.option = option;
	}

	/**
	 * Expects keys to be consecutive indices from "0": with keys "0", "1", "3" the length is 3, so
	 * "2" fails, its stack trace is printed, and "3" is never read.
	 */
	public void parseQualities(JSONObject json){
		int size = json.length();
		for(int i = 0; i < size; i++){
			Quality option = new Quality();
			try {
				option.parseJson(json.getJSONObject(i+""));
				qualities.add(option);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearQualities(){
		qualities.clear();
	}

	public HashSet<String> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(HashSet<String> selectedIds) {
		this.selectedIds = selectedIds;
	}

	public List<Quality> getQualities() {
		return qualities;
	}

	public void setQualities(List<Quality> qualities) {
		this.qualities = qualities;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}


}
