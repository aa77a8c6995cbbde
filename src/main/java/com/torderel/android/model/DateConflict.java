/*
 * Reads a user and the list of date conflicts attached to it, producing one object per conflict.
 * Each object is a shallow clone of the parsed user with its own DateSet, in which the conflicted
 * date fills both the due date and the reported date and the resolved date fills the release date.
 */
package com.torderel.android.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DateConflict extends UserProfile implements Cloneable {
	private DateSet dates = new DateSet();

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public DateConflict() {

	}

	/**
	 * User fields are set on this object first, so every clone carries them. Dates are parsed as
	 * "yyyy-MM-dd HH:mm", for example "2000-01-31 14:05".
	 */
	public ArrayList<DateConflict> parseCourseName(JSONObject json)
			throws CloneNotSupportedException, JSONException {
		ArrayList<DateConflict> list = new ArrayList<DateConflict>();
		setFirstName(json.getJSONObject("user").optString("first_name"));
		setLastName(json.getJSONObject("user").optString("last_name"));
		setUserId(json.getJSONObject("user").optString("id"));
		setAlias(json.getJSONObject("user").optString("alias"));
		setThumbnailUrl(json.getJSONObject("user").optString("thumbnail_url"));		
		int count = json.optJSONObject("date_conflicts").length();				
		JSONObject jsonConficts = json.optJSONObject("date_conflicts");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int ii = 0; ii < count; ii++) {
			DateConflict itemCopy = new DateConflict();
			itemCopy = (DateConflict) clone();
			DateSet dates = new DateSet();
			JSONObject innerConflict = jsonConficts.optJSONObject(""+ii);
			// A ParseException stops at the failing field: if the conflicted date parses but the
			// resolved date does not, the due date is set while the release and reported dates
			// stay null.
			try {
			    Date conflictDate = (Date)sdf1.parse(innerConflict.optString("conflicted_date"));
				dates.setDueDate(conflictDate);
				dates.setReleaseDate(sdf1.parse(innerConflict.optString("resolved_date")));				
				dates.setReportedDate(conflictDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			itemCopy.setDates(dates);
			list.add(itemCopy);
		}

		return list;

	}

	public DateSet getDates() {
		return dates;
	}

	public void setDates(DateSet dates) {
		this.dates = dates;
	}	

}
