/*
 * Turns server JSON for one user into a list of TaskStatus due-date entries, filling the inherited
 * profile fields from a nested or separate user object. When the JSON carries no dates, the list
 * gets a single entry whose uid and status type are both "due_date_not_set", and later parsing
 * reloads into that entry instead of appending. Probable statuses and score-edit rights are
 * attached to the first entry only, and the summary is built from that first entry, so the list
 * must stay non-empty once parsed.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.util.UtilityFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Assignment extends UserProfile implements Serializable {

	private int count;

	private String summary;

	private boolean active;

	private String assignedDate;

	private ArrayList<TaskStatus> dueDates;

	private List<ProbableStatus> probableStatuses;

	private boolean qualityCheckRights;

	public Assignment() {
		dueDates = new ArrayList<TaskStatus>();
		probableStatuses = new ArrayList<ProbableStatus>();
	}

	/**
	 * Reads entries from "dates" under keys "0" to length-1; a missing key makes getJSONObject
	 * throw. Each entry is matched to an existing one by timestamp and reloaded into it, otherwise
	 * appended; two entries with the same timestamp therefore yield one list item.
	 */
	public void parseCourseName(JSONObject json) throws JSONException {

		this.parseUser(json.getJSONObject("user"));
		setAssignedDate(json.optString("assigned_date"));
		// Only an integer value of exactly 1 grants the rights; any other value clears them.
		this.qualityCheckRights = (UtilityFunctions.getJsonInt(json, "has_quality_check_rights") == 1);		
		if (json.has("dates") && json.getJSONObject("dates").length()>0) {
			JSONObject dates = json.getJSONObject("dates");
			for (int ii = 0; ii < dates.length(); ii++) {
				JSONObject innerDate = dates.getJSONObject(String.valueOf(ii));
				TaskStatus dueDate = new TaskStatus();
				dueDate.loadFromJson(innerDate);
				TaskStatus taskStatus = findDueDate(dueDate.getTimestampMillis());
				// The placeholder check runs after the timestamp lookup and overrides it, so while
				// the first entry is the placeholder every parsed date reloads into it.
				if (dueDates!=null && dueDates.size()>0 && dueDates.get(0)!=null && 
						dueDates.get(0).getDoerDateUid().equals("due_date_not_set")) {
					taskStatus = dueDates.get(0);					
				}
				if (taskStatus == null) {
					dueDates.add(dueDate);
					updateSummary();
				} else {
					taskStatus.loadFromJson(innerDate);
				}
			}
		} else {
			// Without dates a placeholder is added so that index 0 always exists for the probable
			// statuses and the summary.
			TaskStatus dueDate = new TaskStatus();
			dueDate.setStatusType("due_date_not_set");
			dueDate.setDoerDateUid("due_date_not_set");
			dueDates.add(dueDate);
		}
		if (json.optJSONObject("probable_statuses") != null) {
			ProbableStatus.parseAll(json.getJSONObject("probable_statuses"), probableStatuses);
			// parseAll fills the shared probableStatuses list, which then hangs on the first entry
			// only.
			dueDates.get(0).setProbableStatuses(probableStatuses);
		}
		count = dueDates.size();
		
		updateSummary();		
	}

	/**
	 * Date entries sit directly in data under keys "0", "1" and so on; the loop bound is
	 * data.length(), which also counts other keys, and has() skips indices that are absent. No
	 * timestamp matching is done here, so entries are appended unless the first entry is the
	 * placeholder.
	 */
	public void parseJsonPair(JSONObject data, JSONObject user) throws JSONException {

		parseUser(user);
		setAssignedDate(data.optString("assigned_date"));
		// When the key is absent, the earlier value of the rights flag is kept rather than
		// cleared.
		if(data.has("has_quality_check_rights")) {
			this.qualityCheckRights = (UtilityFunctions.getJsonInt(data, "has_quality_check_rights") == 1);
		}
		
		if (data.has("0")) {
			for (int ii = 0; ii < data.length(); ii++) {
				if (data.has(String.valueOf(ii))) {
					JSONObject innerDate = data.getJSONObject(String.valueOf(ii));
					TaskStatus dueDate = new TaskStatus();
					TaskStatus taskStatus = null;
					if (dueDates!=null && dueDates.size()>0 && dueDates.get(0)!=null && 
							dueDates.get(0).getDoerDateUid().equals("due_date_not_set")) {
						taskStatus = dueDates.get(0);					
					}
					if (taskStatus == null) {
						if (dueDate.getTimestampMillis() == 0) {
							dueDate.loadFromJson(innerDate);
						}
						// An entry with no uid becomes a placeholder itself; if that happens to
						// the first entry, every later entry in the same data reloads into it
						// instead of being appended.
						if(TextUtils.isEmpty(dueDate.getDoerDateUid())) {
							dueDate.setDoerDateUid("due_date_not_set");
						}
						if(TextUtils.isEmpty(dueDate.getStatusType())) {
							dueDate.setStatusType("due_date_not_set");
						}
						dueDates.add(dueDate);
						updateSummary();
					} else {
						taskStatus.loadFromJson(innerDate);
					}
				}
			}
		} else {
			TaskStatus dueDate = new TaskStatus();
			dueDate.setStatusType("due_date_not_set");
			dueDate.setDoerDateUid("due_date_not_set");
			dueDates.add(dueDate);
		}
		
		if (data.optJSONObject("probable_statuses") != null) {
			ProbableStatus.parseAll(data.getJSONObject("probable_statuses"), probableStatuses);
			dueDates.get(0).setProbableStatuses(probableStatuses);
		}		
		// optInt yields 0 for a missing key, so the rights default to off.
		dueDates.get(0).setHasScoreEditRights(data.optInt("has_score_edit_rights") == 1);
		updateSummary();		
		count = dueDates.size();						
		
	}

	/**
	 * Returns 0 as soon as any placeholder entry is met, otherwise the list size: two real dates
	 * give 2, and the lone placeholder gives 0.
	 */
	public int getDatedCount() {
		int count = 0;
		for (int i = 0; i < dueDates.size(); i++) {
			if (dueDates.get(i).getDoerDateUid().equals("due_date_not_set")) {
				return 0;
			}
			count++;
		}
		return count;
	}

	/**
	 * Returns the first entry with exactly this timestamp, or null when none matches.
	 */
	public TaskStatus findDueDate(long timestampMillis) {
		TaskStatus foundDueDate = null;
		for (int i = 0; i < dueDates.size(); i++) {
			if (dueDates.get(i).getTimestampMillis() == timestampMillis) {
				foundDueDate = dueDates.get(i);
				break;
			}
		}
		return foundDueDate;
	}

	/**
	 * Removes only the first match; later entries with the same timestamp remain.
	 */
	public boolean removeDueDate(long timestampMillis) {
		boolean removed = false;
		for (int i = 0; i < dueDates.size(); i++) {
			if (dueDates.get(i).getTimestampMillis() == timestampMillis) {
				dueDates.remove(i);
				removed = true;
				break;
			}
		}
		return removed;
	}

	/**
	 * Reads the live list size, not the count field that the parsers store.
	 */
	public int getWittyUrlValue() {

		return dueDates.size();
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<TaskStatus> getDueDates() {
		return dueDates;
	}

	public void setDueDates(ArrayList<TaskStatus> dueDates) {
		this.dueDates = dueDates;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getAssignedDate() {
		return assignedDate;
	}

	public void setAssignedDate(String assignedDate) {
		this.assignedDate = assignedDate;
	}

	/**
	 * Joins the first entry's uid, the greeting name and the first entry's end text with single
	 * spaces; dueDates must hold at least one entry or get(0) throws.
	 */
	public void updateSummary() {		
		String name = getGreetingName();
		summary = dueDates.get(0).getDoerDateUid() + " " + name + " " + dueDates.get(0).getEndDisplayText();
	}

	public String getSummary() {		
		return summary;
	}	

	public boolean getQualityCheckRights() {
		return qualityCheckRights;
	}
	
	public void setQualityCheckRights(boolean qualityCheckRights) {
		this.qualityCheckRights = qualityCheckRights;
	}

	public String getLabel() {		
		
		return getGreetingName();
	}
}
