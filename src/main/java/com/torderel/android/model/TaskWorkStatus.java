/*
 * Reads a task's work status from JSON and builds a UserMember for each of the other users
 * working. The status covers whether a work log can be started, the status text, the start date,
 * the total minutes and how many other users are working. getWittyUrlValue returns that list of
 * working users.
 */
package com.torderel.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torderel.android.util.UtilityFunctions;

public class TaskWorkStatus extends UserProfile {

	private String
	        startedDate,
	        taskStatus
	;
	private boolean
	        canStartWorklog
	;
	private int
	        otherUsersWorking,
	        totalWorkMinutes
	;
	private ArrayList<UserMember>
	        workingUsers = new ArrayList<UserMember>()
	;

	public int getOtherUsersWorking () {
		return otherUsersWorking;
	}

	public void setOtherUsersWorking (int otherUsersWorking) {
		this.otherUsersWorking = otherUsersWorking;
	}

	public ArrayList<UserMember> getWittyUrlValue () {
		return workingUsers;
	}

	public void setTotalWorkMinutes (int totalWorkMinutes) {
		this.totalWorkMinutes = totalWorkMinutes;
	}

	public void setStartedDate (String startedDate) {
		this.startedDate = startedDate;
	}

	public void setTaskStatus (String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setCanStartWorklog (boolean canStartWorklog) {
		this.canStartWorklog = canStartWorklog;
	}

	public void parseCourseName (JSONObject obj)
	    throws JSONException {
		// Only a value of exactly 1 enables starting a work log.
		setCanStartWorklog (UtilityFunctions.getJsonInt (obj, "can_start_worklog") == 1);
		setOtherUsersWorking (UtilityFunctions.getJsonInt (obj, "n_other_user_working"));
		setTaskStatus (UtilityFunctions.getJsonString (obj, "task_status"));
		setTotalWorkMinutes (UtilityFunctions.getJsonInt (obj, "total_work_minutes"));
		setStartedDate (UtilityFunctions.getJsonString (obj, "started_date"));

		// The loop runs n_other_user_working times over the keys of other_users_working, so a
		// count larger than the key count makes names.getString throw JSONException; a count of
		// zero skips the list.
		if (otherUsersWorking > 0 && obj.has ("other_users_working")) {
			JSONObject jWorkers = obj.getJSONObject ("other_users_working");
			JSONArray names = jWorkers.names ();

			for (int i = 0; i < otherUsersWorking; i++) {
				UserMember um = new UserMember ();
				um.parseCourseName (jWorkers.getJSONObject (names.getString (i)));
				// Users are appended without clearing, so a second parse adds to the first list.
				workingUsers.add (um);
			}
		}
	}
}
