package com.torderel.android.ui.fragment;

import android.os.Bundle;

import com.roomorama.caldroid.a_2;
import com.roomorama.caldroid.d_2;
import com.torderel.android.ServerTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Caldroid based calendar fragment with two-letter weekday headers and
 * access to the selected dates.
 */
public class CalendarFragment extends a_2 {
	
	private final String logTag = "WBCaldroidFragment";
    
	// Stores the current server time under "today" before the base state is saved
	@Override
	public void g(Bundle outState)
	{
	    // The value is read from ServerTime rather than from the device clock.
	    outState.putLong("today", ServerTime.getServerTimeMillis());
	    super.g(outState);
	}
	
	/**
	 * @return Current list of dates selected on the Calendar
	 */
	public ArrayList<b.a.a_2> getSelectedDates() {
		// Returns the field itself, not a copy, so changes made by the caller act on the same
		// list.
		return aq;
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
			aq.clear();
			for (int i = 0; i < len; i++) {
				aq.add(d_2.a(dates.get(i)));
			}
		}
	}
	
	/**
     * Two-letter titles for the 7 weekday headers
     * 
     * @return the weekday titles
     */
    @Override
    protected ArrayList<String> an() {
        ArrayList<String> weekdaysList = new ArrayList<String>();
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());

        b.a.a_2 sunday = new b.a.a_2(2013, 2, 17, 0, 0, 0, 0);
        // Shifts the starting date by ay - aa before building the headers.
        sunday = sunday.a(ay - aa);

        for (int i = 0; i < 7; i++) {
            Date date = d_2.a(sunday);
            String weekday = formatter.format(date);
            // Keeps the first two characters of the abbreviated name; a three-letter name becomes
            // two letters.
            weekdaysList.add(weekday.substring(0, 2));
            // Seven passes give one header per weekday column.
            sunday = sunday.a(1);
        }
        return weekdaysList;
    }
}
