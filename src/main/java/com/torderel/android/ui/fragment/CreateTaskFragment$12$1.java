package com.torderel.android.ui.fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torderel.android.util.DateUtils;

/**
 * Applies the page's JSON result on the UI thread: fills scheduledTimes and marks the dates in the
 * calendar.
 */
class CreateTaskFragment$12$1
    implements Runnable
{

    final CreateTaskFragment$12 this$1;
    final String val$json;

    @Override
    public void run()
    {
        // Counts dates, among the first 30, that are not before today.
        int k = 0;
        try {
            JSONObject jsonobject = new JSONObject(val$json);
            this$1.this$0$.calendarContainer.setVisibility(0);
            this$1.this$0$.nlpText = this$1.this$0$.nlpInput.getText().toString();
            if (jsonobject.getBoolean("result")) {
                JSONObject jsonobject1 = jsonobject.getJSONObject("times");
                JSONArray jsonarray = jsonobject.getJSONArray("dates");
                Calendar calendar = Calendar.getInstance();
                // When "times" has more than 30 entries, only the first 30 dates are kept. "dates"
                // must then hold at least 30 entries, or get(n) throws.
                if (jsonobject1.length() > 30) {
                    this$1.this$0$.scheduledTimes = new JSONObject();
                    for (int n = 0; n < 30; n++) { // parse dates for the task
                        String date1 = jsonarray.get(n).toString();
                        calendar.setTimeInMillis(DateUtils.parseTimestamp(date1));
                        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so each
                        // key is the local midnight of that date in millis.
                        calendar.set(11, 0);
                        calendar.set(12, 0);
                        calendar.set(13, 0);
                        calendar.set(14, 0);
                        // Times are looked up by the raw date string, so every date must also be a
                        // key in "times". A missing key throws.
                        this$1.this$0$.scheduledTimes.put(String.valueOf(calendar.getTimeInMillis()), jsonobject1.get(date1));
                    }
                } else {
                    this$1.this$0$.scheduledTimes = new JSONObject();
                    for (int m = 0; m < jsonarray.length(); m++) { // parse dates for the task
                        String date = jsonarray.get(m).toString();
                        calendar.setTimeInMillis(DateUtils.parseTimestamp(date));
                        calendar.set(11, 0);
                        calendar.set(12, 0);
                        calendar.set(13, 0);
                        calendar.set(14, 0);
                        this$1.this$0$.scheduledTimes.put(String.valueOf(calendar.getTimeInMillis()), jsonobject1.get(date));
                    }
                }

                ArrayList<Date> arraylist = new ArrayList<>();
                int i1 = jsonarray.length();
                for (int l = 0; l < i1 && l < 30; l++) {
                    long l1 = DateUtils.parseTimestamp(jsonarray.get(l).toString());
                    // Dates before todayMillis are not selected.
                    if (this$1.this$0$.todayMillis <= l1) {
                        k++;
                        arraylist.add(new Date(l1));
                    }
                }

                this$1.this$0$.calendarFragment.setSelectedDates(arraylist);
                this$1.this$0$.calendarFragment.refresh();
                if (k > 0) {
                    CalendarFragment calendarfragment = this$1.this$0$.calendarFragment;
                    int j;
                    // Selects the last date added; for example, k = 5 selects index 4.
                    if (k > 30) {
                        j = 29;
                    } else {
                        j = k - 1;
                    }
                    calendarfragment.selectDate(arraylist.get(j));
                }
            } else if (jsonobject.getJSONArray("dates").length() == 0) {
                this$1.this$0$.calendarFragment.setSelectedDates(new ArrayList<Date>());
                this$1.this$0$.calendarFragment.refresh();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    CreateTaskFragment$12$1(CreateTaskFragment$12 bridge, String json)
    {
        this$1 = bridge;
        val$json = json;
    }
}
