/*
 * Holds a task's status type, start and end dates, rights, scoring style, checked qualities and
 * probable statuses read from JSON. From these it derives overdue flags, display texts and
 * progress figures against server time. updateEndDate sets the created and started overdue flags
 * that resolveDisplayStatus and the due texts depend on, so it must run before either is used.
 * Dates arrive in GMT and are shifted to the device's default zone before formatting and
 * comparison.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import com.torderel.android.ServerTime;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.UtilityFunctions;

import hirondelle.date4j.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatus implements Serializable {
	private String endDate, doerDateUid = "", statusType = "";
	private DateTime endDateTime,startDateTime;
	public Calendar endCal; 
	private String startDate;
	private long timestampMillis;
	private HashSet<String> checkedQualities = new HashSet<String>();
	private List<ProbableStatus> probableStatuses = new ArrayList<ProbableStatus>();
	
	
	public DateTime getEndDateTime() {
		return endDateTime;
	}

	/**
	 * The value of status is stored as doerDateUid and passed to updateEndDate, which needs it to
	 * split overdue into created and started, while timestampMillis comes from doer_date_uid.
	 * setStartDate runs first, so its display text uses the startedOverdue value from before this
	 * call, which is false on a new object.
	 */
	public void loadFromJson(JSONObject json) throws JSONException {
		setStatusType(UtilityFunctions.getJsonString(json, "status_type"));
		setTimestampMillis(UtilityFunctions.getJsonLong(json, "doer_date_uid"));
		setDoerDateUid(UtilityFunctions.getJsonString(json, "status"));
		setStartDate(UtilityFunctions.getJsonString(json, "start_date"));
		updateEndDate(UtilityFunctions.getJsonString(json, "end_date"),getDoerDateUid());
		setHasDoerRights(UtilityFunctions.getJsonInt(json, "has_doer_rights") == 1);
		setHasScoreEditRights(UtilityFunctions.getJsonInt(json, "has_score_edit_rights") == 1);
		setScoringStyle(json.optString("scoring_style").trim());
		setCheckedQualityCount(UtilityFunctions.getJsonInt(json, "n_checked_qualities"));
		// Indices 0 to count-1 are read as string keys, and a missing index throws JSONException.
		// Entries are added to the existing set, which is not cleared here.
		if(checkedQualityCount > 0 && json.has("checked_qualities") ) {
			JSONObject checkedQualityList =	json.getJSONObject("checked_qualities");
			for (int i = 0; i < checkedQualityCount; i++) {
				checkedQualities.add(checkedQualityList.getString("" + i));
			}
		}
		if(json.has("probable_statuses")) {
			// parseAll clears and refills the held list in place, sorted by seq_no.
			ProbableStatus.parseAll(json.getJSONObject("probable_statuses"),getProbableStatuses());
		}
		endCal= ServerTime.parseDateTime(endDate);
	}
	
	/**
	 * Returns the fraction of the span from startdate to the end date that has passed at server
	 * time: start 0, end 100 and now 25 gives 0.25. The result is not clamped, so it is negative
	 * before startdate and above 1 after the end. Equal start and end give infinity or NaN from
	 * the double division.
	 */
	public float progressSince(String startdate) {
		
		float progress = 0;
		long NowTimestamp = ServerTime.getServerTimeMillis();
		long startedDate = ServerTime.parseCalendar(startdate,false).getTimeInMillis();
		long endDate = ServerTime.parseDateTime(TaskStatus.this.endDate).getTimeInMillis();
		long startDate = ServerTime.parseDateTime(TaskStatus.this.startDate).getTimeInMillis();
		
		progress = (float)(((double) NowTimestamp - startedDate) / (endDate - startedDate));

		return progress;
		
		
	}
	
	/**
	 * True only strictly between start and end; at either instant itself it is false.
	 */
	public boolean isInProgress() {
		long NowTimestamp = ServerTime.getServerTimeMillis();
		long endDate = ServerTime.parseDateTime(TaskStatus.this.endDate).getTimeInMillis();
		long startDate = ServerTime.parseDateTime(TaskStatus.this.startDate).getTimeInMillis();
		
		if(NowTimestamp>startDate && NowTimestamp<endDate)
			return true;
		return false;
	}
	
	/**
	 * True only once server time is strictly after the end date.
	 */
	public boolean isPastDue() {
		long NowTimestamp = ServerTime.getServerTimeMillis();
		long endDate = ServerTime.parseDateTime(TaskStatus.this.endDate).getTimeInMillis();
		
		if(NowTimestamp>endDate)
			return true;
		return false;
	}
	
	/**
	 * Has three cases. Created before the start while now is still before it gives
	 * (now-created)/(start-created): created 0, start 100, now 40 gives 0.4. Once now passes the
	 * start it gives (now-start)/(now-created), so now 150 gives 50/150, about 0.33. Created at or
	 * after the start gives 0. Negative results are clamped to 0.
	 */
	public float computeProgress(long currentTime,String creationDate) {
		
		float progress = 0;
		long NowTimestamp = ServerTime.getServerTimeMillis();
		long startedDate = ServerTime.parseDateTime(startDate).getTimeInMillis();
		long createdTime = ServerTime.parseCalendar(creationDate,false).getTimeInMillis();
		
		if (createdTime < startedDate){
			if(NowTimestamp>startedDate){
				progress = (float)(((double) NowTimestamp-startedDate)/(NowTimestamp-createdTime));
			}else {
				progress = (float)(((double) NowTimestamp-createdTime)/(startedDate-createdTime));
			}
			
		} else if(createdTime > startedDate) {
				progress = 0;
		}
		if(progress < 0){
			progress = 0;
		}
		return progress;
	}
	
	public TaskStatus() {
		super();
	}
	public String getDoerDateUid() {
		return doerDateUid;
	}
	/**
	 * An empty date leaves the end date, flags and texts unchanged. If the shifted end is already
	 * past server time, status created or invited sets createdOverdue and any other status sets
	 * startedOverdue; otherwise both flags are cleared. The texts are rebuilt after the flags so
	 * that formatDueText sees the new startedOverdue.
	 */
	public void updateEndDate(String date,String status) {
		if(!TextUtils.isEmpty(date)){
			endDate = date;	
			endDateTime = new DateTime(endDate).changeTimeZone(TimeZone.getTimeZone("GMT"),TimeZone.getDefault());
			if(endDateTime.compareTo(ServerTime.getServerDateTime()) <0) {
				if(status.equalsIgnoreCase("created") || status.equalsIgnoreCase("invited")) {
					setCreatedOverdue(true);
					setStartedOverdue(false);
				}else {
					setCreatedOverdue(false);
					setStartedOverdue(true);
				}
			}else {
				setStartedOverdue(false);
				setCreatedOverdue(false);
			}
			endDisplayText=DateUtils.formatDueText(endDateTime,startedOverdue);
			endPlainText= DateUtils.formatTimeRemaining(endDateTime);
		}	
	}
	public String getEndDate() {
		return endDate;
	}
	public void setDoerDateUid(String doerDateUid) {
		this.doerDateUid = doerDateUid;
	}
	public String getStatusType() {
		return statusType;
	}
	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}		
	private String endDisplayText = "";
	public String getEndDisplayText() {
		return endDisplayText;
	}
	private String startDisplayText;
	private String endPlainText;
	private String startPlainText;
	/**
	 * plaintext selects the time-remaining text; otherwise the due text, built with the overdue
	 * flag, is returned.
	 */
	public String getDisplayText(boolean plaintext) {
		return plaintext ? endPlainText : getEndDisplayText();
	}
	
	public String getStartDisplayText() {
		return startDisplayText;
	}
	private boolean hasDoerRights;

	public boolean isHasDoerRights() {
		return hasDoerRights;
	}
	
	private boolean startedOverdue;

	public void setStartedOverdue(boolean startedOverdue) {
		this.startedOverdue = startedOverdue;
	}

	public HashSet<String> getCheckedQualities() {
		return checkedQualities;
	}

	public void setCheckedQualities(HashSet<String> checkedQualities) {
		this.checkedQualities = checkedQualities;
	}

	public void setCheckedQualityCount(int checkedQualityCount) {
		this.checkedQualityCount = checkedQualityCount;
	}

	private int checkedQualityCount;

	public boolean isStartedOverdue() {
		return startedOverdue;
	}

	public void setHasDoerRights(boolean hasDoerRights) {
		this.hasDoerRights = hasDoerRights;
	}

	public long getTimestampMillis() {
		return timestampMillis;
	}

	public void setTimestampMillis(long timestampMillis) {
		this.timestampMillis = timestampMillis;
	}
	
	public List<ProbableStatus> getProbableStatuses() {
		return probableStatuses;
	}

	public void setProbableStatuses(List<ProbableStatus> probableStatuses) {
		this.probableStatuses = probableStatuses;
	}

	/**
	 * Maps statusType to a display key, and done becomes completed. progressing and created each
	 * check only their own overdue flag. Any other type checks createdOverdue first, then
	 * startedOverdue, and falls back to assigned.
	 */
	public String resolveDisplayStatus() {
		switch (statusType) {
		case "due_date_not_set":
			displayStatus = "due_date_not_set";
			break;
		case "done":
			displayStatus = "completed";
			break;

		case "cancelled":
			displayStatus = "cancelled";
			break;

		case "reviewed":
			displayStatus = "reviewed";
			break;

		case "progressing":
			if(startedOverdue)
				displayStatus="started_overdue";
			else
				displayStatus="assigned";
			break;

		case "created":
			if(createdOverdue)
				displayStatus = "created_overdue";
			else
				displayStatus = "created";
			break;
		default:
			//in case if type is not found consier similar logic with progressing
			if (createdOverdue) {
				displayStatus = "created_overdue" ;
			} else {
				if(startedOverdue) {
					displayStatus = "started_overdue" ;
				} else {
					displayStatus = "assigned";
				}
			}
		}
		return displayStatus;
	}
	
	private String displayStatus;
	private String scoringStyle;
	private boolean hasScoreEditRights;
	private boolean createdOverdue;
	
	public boolean isHasScoreEditRights() {
		return hasScoreEditRights;
	}

	public void setHasScoreEditRights(boolean hasScoreEditRights) {
		this.hasScoreEditRights = hasScoreEditRights;
	}
	public DateTime getStartDateTime() {
		return startDateTime;
	}

	public String getStartDate() {
		return startDate;
	}

	/**
	 * Empty input is ignored and the previous start is kept. The due text is formatted with the
	 * startedOverdue value current at the time of the call.
	 */
	public void setStartDate(String startDate) {
		if(!TextUtils.isEmpty(startDate)){
			this.startDate = startDate;
			startDateTime = new DateTime(startDate).changeTimeZone(TimeZone.getTimeZone("GMT"),TimeZone.getDefault());
			startDisplayText=DateUtils.formatDueText(startDateTime,startedOverdue);
			startPlainText= DateUtils.formatTimeRemaining(startDateTime);
		}	
	}
	public boolean isCreatedOverdue() {
		return createdOverdue;
	}

	public void setCreatedOverdue(boolean createdOverdue) {
		this.createdOverdue = createdOverdue;
	}
	public String getScoringStyle() {
		return scoringStyle;
	}

	public void setScoringStyle(String scoringStyle) {
		this.scoringStyle = scoringStyle;
	}
	
}
