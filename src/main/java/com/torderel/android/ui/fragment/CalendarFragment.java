package com.torderel.android.ui.fragment;

import android.os.Bundle;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CalendarHelper;
import com.torderel.android.ServerTime;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Caldroid based calendar fragment with two-letter weekday headers and
 * access to the selected dates.
 */
public class CalendarFragment extends CaldroidFragment {
	
	private final String logTag = "WBCaldroidFragment";
    
	// Stores the current server time under "today" before the arguments are set
	@Override
	public void setArguments(Bundle outState)
	{
	    // The value is read from ServerTime rather than from the device clock.
	    outState.putLong("today", ServerTime.getServerTimeMillis());
	    super.setArguments(outState);
	}
	
	/**
	 * @return Current list of dates selected on the Calendar
	 */
	public ArrayList<DateTime> getSelectedDates() {
		// Returns the field itself, not a copy, so changes made by the caller act on the same
		// list.
		return selectedDates;
	}
	
	/**
	 * Sets the list of dates selected on the Calendar. Current selected dates are overwritten.
	 * A null list leaves the selection unchanged.
	 * @param dates List of Date objects to be set as selected dates on Calendar
	 */
	public void setSelectedDates(ArrayList<Date> dates) {
		// An empty list still clears the selection; only null skips it.
		if (dates != null) {
			int len =dates.size();
			selectedDates.clear();
			for (int i = 0; i < len; i++) {
				selectedDates.add(CalendarHelper.convertDateToDateTime(dates.get(i)));
			}
		}
	}
	
	/**
     * Two-letter titles for the 7 weekday headers
     * 
     * @return the weekday titles
     */
    @Override
    protected ArrayList<String> getDaysOfWeek() {
        ArrayList<String> weekdaysList = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());

        DateTime sunday = new DateTime(2013, 2, 17, 0, 0, 0, 0);
        // Shifts the starting date by startDayOfWeek - SUNDAY before building the headers.
        sunday = sunday.plusDays(startDayOfWeek - SUNDAY);

        for (int i = 0; i < 7; i++) {
            Date date = CalendarHelper.convertDateTimeToDate(sunday);
            String weekday = formatter.format(date);
            // Keeps the first two characters of the abbreviated name; a three-letter name becomes
            // two letters.
            weekdaysList.add(weekday.substring(0, 2));
            // Seven passes give one header per weekday column.
            sunday = sunday.plusDays(1);
        }
        return weekdaysList;
    }
}
