/*
 * One possible status for a task, holding its text, type, high-probability flag and sequence
 * number. parseAll turns every child object of a JSON object into a status and sorts the result by
 * sequence number, using compareTo.
 */
package com.torderel.android.model;

import com.torderel.android.util.UtilityFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProbableStatus implements Serializable, Comparable {

	private String status;
	private String statusType;
	private boolean highProbable;
	private int sequenceNumber;

	/**
	 * The optional dest list is cleared and filled in place, so a caller can keep its own list;
	 * without it a new list is returned. The JSON key order is ignored because the result is
	 * sorted by seq_no, so seq 3, 1, 2 becomes 1, 2, 3.
	 */
	public static List<ProbableStatus> parseAll(JSONObject jsonObject,
			List<ProbableStatus>... dest) throws JSONException {
		List<ProbableStatus> statuses;
		if (dest.length > 0) {
			statuses = dest[0];
		} else {
			statuses = new ArrayList<ProbableStatus>();
		}
		statuses.clear();
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			ProbableStatus status = new ProbableStatus();
			status.loadFromJson(jsonObject.getJSONObject(key));
			statuses.add(status);			
		}
		Collections.sort(statuses);
		return statuses;
	}

	public void loadFromJson(JSONObject json) {
		// is_high_probable counts only when it is exactly 1, and seq_no defaults to 0 when absent.
		setHighProbable(UtilityFunctions.getJsonInt(json, "is_high_probable") == 1);
		setStatus(UtilityFunctions.getJsonString(json, "status"));
		setSequenceNumber(json.optInt("seq_no"));
		setStatusType(UtilityFunctions.getJsonString(json, "status_type"));
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusType() {
		return statusType;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	public void setHighProbable(boolean highProbable) {
		this.highProbable = highProbable;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public int compareTo(Object o) {
		// The difference of sequence numbers gives a negative, zero or positive result. Passing
		// anything other than a ProbableStatus throws ClassCastException at the cast.
		return sequenceNumber - ((ProbableStatus)o).sequenceNumber;
	}
	
}
