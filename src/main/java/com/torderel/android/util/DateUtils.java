/*
 * Converts between 12-hour time text, calendar hour and minute fields, server minute-format
 * strings and short relative labels such as "3d" or "2wk ago". Server timestamps are parsed by
 * trying DATE_PATTERNS in order as UTC and are rendered in the device zone. formatTimeRanges
 * chains setTimeOfDay, undoTimeZoneShift and the shared minute format from AppConstants.
 * formatDueText builds on formatTimeRemaining, which measures against ServerTime instead of the
 * device clock. The only shared state is the public static pattern fields, which any caller can
 * reassign.
 */
package com.torderel.android.util;

import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.AppConstants;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DateUtils {
	public final static String TAG = DateUtils.class.getSimpleName();

	/**
	 * Order matters: each pattern is tried in turn and the first that parses wins, so a value with
	 * only hours and minutes fails the first two and falls through to the third.
	 */
	public static String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss.SSSSSS", "yyyy-MM-dd HH:mm" };

	/**
	 * The quoted " · " parts are literal separators, h is the 1 to 12 hour and a is the AM/PM
	 * marker, which callers lowercase afterwards.
	 */
	public static String DISPLAY_DATE_FORMAT = "EEE' · 'd MMM yyyy' · 'h:mm a";

	/* sets hour and minute of calendar specified from a 12-hour time text */
	public static void setTimeOfDay(Calendar calendar, String newTime) {
		// Minutes default to "00" when there is no colon, so "9am" sets minute 0.
		String hours, minutes = "00", amPmText;
		// With a colon, the hour is the text before it and the minutes are the first two
		// characters after it. The am/pm marker is read from the next two characters, or from one
		// position later if a space is there. For example, "1:05 pm" gives "05" and then " p", so
		// "pm" is read at 3 to 5. Text after the colon needs at least four characters, or five
		// with a space.
		if (newTime.contains(":")) {
			hours = newTime.split(":")[0];
			minutes = newTime.split(":")[1].substring(0, 2);
			if (newTime.split(":")[1].substring(2, 4).contains(" "))
				amPmText = newTime.split(":")[1].substring(3, 5);
			else
				amPmText = newTime.split(":")[1].substring(2, 4);
		} else {
			// Without a colon, a digit in the second place means a two-digit hour: "11pm" gives
			// hour "11". "9 am" has a space in the second place, so the hour is "9" and "am" is
			// read after the space.
			if (TextUtils.isDigitsOnly("" + newTime.charAt(1))) {
				hours = newTime.substring(0, 2);
				if (newTime.substring(2, 4).contains(" "))
					amPmText = newTime.substring(3, 5);
				else
					amPmText = newTime.substring(2, 4);
			} else {
				hours = newTime.substring(0, 1);
				if (newTime.substring(1, 3).contains(" "))
					amPmText = newTime.substring(2, 4);
				else
					amPmText = newTime.substring(1, 3);
			}
		}
		int hours_int = Integer.parseInt(hours);
		// Any marker other than "am" counts as pm. So "12am" becomes 0, "12pm" stays 12, and "3pm"
		// becomes 15.
		boolean isAM = amPmText.equalsIgnoreCase("am");
		int hours_24 = isAM ? hours_int : hours_int + 12;
		if (isAM && hours_int == 12)
			hours_24 = 0;
		else if (!isAM && hours_int == 12)
			hours_24 = 12;
		int minutes_int = Integer.parseInt(minutes);
		// Only the hour and minute are set. The calendar's date, seconds and milliseconds keep
		// their previous values.
		calendar.set(Calendar.HOUR_OF_DAY, hours_24);
		calendar.set(Calendar.MINUTE, minutes_int);
	}

	/**
	 * Formats a 24-hour clock hour and minute as 12-hour text, such as 9am or
	 * 1:05pm.
	 */
	public static String formatHour(int syncHour, int syncMin) {
		// Zero minutes are left out and minutes 1 to 9 get a leading zero. For example, (0,0)
		// gives "12am", (12,30) gives "12:30pm" and (13,5) gives "1:05pm".
		String min = "";
		String oclock = "am";
		if (syncMin > 0 && syncMin < 10)
			min = ":0" + syncMin;
		else if (syncMin > 9)
			min = ":" + syncMin;

		if (syncHour > 12) {
			syncHour = syncHour - 12;
			oclock = "pm";
			return syncHour + min + oclock;
		} else if (syncHour == 12) {
			oclock = "pm";
			return "12" + min + oclock;
		} else if (syncHour == 0) {
			return "12" + min + oclock;
		} else
			return syncHour + min + oclock;

	}

	/**
	 * Converts times keyed by day timestamp into minute-format dates shifted by
	 * the time zone offset. A range's two ends are joined by "|", entries by
	 * ",".
	 * 
	 * @param timeRanges
	 *            time ranges
	 */
	public static String formatTimeRanges(JSONObject timeRanges) {
		// Each key is an epoch-millisecond value that picks the day. Its value is either one time
		// or "start to end".
		Iterator<String> keys = timeRanges.keys();
		StringBuilder stringBuilder = new StringBuilder();
		while (keys.hasNext()) {
			String currentKey = keys.next();
			Calendar cal = Calendar.getInstance();
			// This parse is outside the try, so a non-numeric key ends the whole call with
			// NumberFormatException.
			cal.setTimeInMillis(Long.parseLong(currentKey));

			try {
				String range = timeRanges.getString(currentKey);
				if (range.contains("to")) {
					// range
					String beginning = range.split("to")[0].trim();
					String ending = range.split("to")[1].trim();
					setTimeOfDay(cal, beginning);
					stringBuilder
							.append(AppConstants.DateFormats.minuteFormat
									.format(undoTimeZoneShift(cal.getTime())))
							.append("|");
					setTimeOfDay(cal, ending);
					stringBuilder.append(AppConstants.DateFormats.minuteFormat
							.format(undoTimeZoneShift(cal.getTime())));
				} else {
					setTimeOfDay(cal, range.trim());
					stringBuilder.append(AppConstants.DateFormats.minuteFormat
							.format(undoTimeZoneShift(cal.getTime())));
				}
				
				// The comma is appended only when another key follows, so entries are separated
				// but not terminated.
				if (keys.hasNext()) {
					stringBuilder.append(",");
				}

			} catch (JSONException e) {
				// A key whose value cannot be read as a string is logged and skipped.
				e.printStackTrace();
			}
		}

		return stringBuilder.toString();
	}
	
	/**
	 * Turns 12-hour text into zero-padded 24-hour "HH:mm" through setTimeOfDay. For example, "1:05
	 * pm" gives "13:05" and "12am" gives "00:00".
	 */
	public static String normalizeTime (String time) {
		int hour, minute;
		Calendar cal = Calendar.getInstance();
		DateUtils.setTimeOfDay(cal, time);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		return String.format("%02d", hour) + ":" + String.format("%02d", minute);
	}

	/**
	 * Parses in the minute format, moves the result back by the zone offset and reformats it. Text
	 * that does not parse is returned unchanged after its stack trace is printed.
	 */
	public static String toServerDate(String dateIn) {
		String dateOut = dateIn;
		try {
			Date serverDate = undoTimeZoneShift(AppConstants.DateFormats.minuteFormat
					.parse(dateIn));
			dateOut = AppConstants.DateFormats.minuteFormat.format(serverDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateOut;
	}

	/**
	 * Treats the millis as wall-clock time and subtracts the raw offset, then the DST savings when
	 * the result falls in daylight time. With a raw offset of +1h and 1h of savings, a summer
	 * value moves back 2h. If the second step would land in standard time, it moves back only 1h.
	 */
	public static Date undoTimeZoneShift(Date date) {
		TimeZone tz = TimeZone.getDefault();
		Date ret = new Date(date.getTime() - tz.getRawOffset());

		// if we are now in DST, back off by the delta. Note that we are checking
		// the GMT time, this is the trick.
		if (tz.inDaylightTime(ret)) {
			Date dstDate = new Date(ret.getTime() - tz.getDSTSavings());

			// check to make sure we have not crossed back into standard time this
			// results in an ambiguous time
			if (tz.inDaylightTime(dstDate)) {
				ret = dstDate;
			}
		}
		return ret;
	}

	/**
	 * getOffset includes any DST in force at the given instant. For example, a +1h zone with 1h of
	 * savings adds 2h in summer and 1h in winter.
	 */
	public static Date applyTimeZoneShift(Date myDate) {
		TimeZone timeZone = TimeZone.getDefault();
		Date localTime = new Date(myDate.getTime()
				+ timeZone.getOffset(myDate.getTime()));
		return localTime;
	}

	/**
	 * The caller decides isOverDue, because formatTimeRemaining measures an absolute gap and
	 * cannot tell past from future.
	 */
	public static String formatDueText(DateTime dueDate, boolean isOverDue) {
		String prefixText = formatTimeRemaining(dueDate);
		if (isOverDue)
			return (prefixText + WBApplication.getInstance().getResources()
					.getString(R.string.due_date_overdue));
		else
			return (prefixText + WBApplication.getInstance().getResources()
					.getString(R.string.due_date_to_go));
	}

	public static String formatTimeRemaining(DateTime dueDate) {
		String nowDue = "";
		DateTime nowDate = ServerTime.getServerDateTime();
		// This is the absolute gap in seconds between server time and the due time.
		long diff = Math.abs((nowDate.getMilliseconds(TimeZone.getDefault()) - dueDate
				.getMilliseconds(TimeZone.getDefault())) / 1000);
		// Under a day, the label is whole minutes below an hour and whole hours otherwise. For
		// example, 5400 s gives "1h ".
		if (diff / 86400 < 1) {
			// seconds | minutes | hours
			if (diff < 3600) {
				nowDue = diff / 60 + "m ";
			} else {
				nowDue = diff / 3600 + "h ";
			}
		} else {
			// From a day on, the gap is recounted between midnights, so it counts calendar days.
			// For example, 30 hours spanning two midnights gives "2d ".
			DateTime todayDate = DateTime.forDateOnly(nowDate.getYear(),
					nowDate.getMonth(), nowDate.getDay());
			DateTime dueDateOnly = DateTime.forDateOnly(dueDate.getYear(),
					dueDate.getMonth(), dueDate.getDay());
			// days | weeks | months | years
			diff = Math.abs((todayDate.getMilliseconds(TimeZone.getDefault()) - dueDateOnly
					.getMilliseconds(TimeZone.getDefault())) / 1000);
			diff /= 86400;
			// Days are used below 7 and weeks while the week count is below 8, that is up to 55
			// days. For example, 20 days gives "2wk ".
			if (diff < 7) {
				nowDue = diff + "d ";
			} else if (diff / 7 < 8) {
				nowDue = diff / 7 + "wk ";
			} else {
				// Months are counted as year*12+month. Gaps under 13 months show as months; larger
				// gaps show the difference in calendar years.
				long dueInt = (dueDateOnly.getYear() * 12)
						+ (dueDateOnly.getMonth());
				long nowInt = (todayDate.getYear() * 12)
						+ (todayDate.getMonth());
				diff = Math.abs(nowInt - dueInt);
				if (diff < 13) {
					nowDue = diff + "mo ";
				} else {
					nowDue = Math.abs(todayDate.getYear() - dueDateOnly.getYear())
							+ "yr ";
				}
			}
		}
		return nowDue;
	}

	public static String formatRelativeTime(DateTime time, DateTime curr) {
		String nowDue = "";
		// This is the day count between time and curr. A count of 0 shows the clock time, and 1
		// shows "Yesterday".
		long diff = time.numDaysFrom(curr);

		if (diff == 0) {
			SimpleDateFormat hourSdf = new SimpleDateFormat("h:mm a");
			hourSdf.setTimeZone(TimeZone.getDefault());
			nowDue = hourSdf
					.format(time.getMilliseconds(TimeZone.getDefault()))
					.replace("AM", "am").replace("PM", "pm");
		} else if (diff == 1) {
			nowDue = "Yesterday";
		} else if (diff < 7) {
			// days | weeks | months | dates
			nowDue = diff + "d ago";
		} else if (diff / 7 < 8) {
			// days | weeks | months | dates
			nowDue = diff / 7 + "wk ago";
		} else {
			// From 56 days on, the gap is counted in calendar months. Below 24 months it shows as
			// "mo ago"; otherwise only the year is shown.
			long dueInt = time.getYear() * 12 + time.getMonth();
			long nowInt = curr.getYear() * 12 + curr.getMonth();
			diff = Math.abs(dueInt - nowInt);
			if (diff < 24) {
				nowDue = diff + "mo ago";
			} else {
				nowDue = "in " + time.getYear();
			}
		}

		return nowDue;
	}

	public static String formatDisplayDate(String fromDate) {
		Date date = null;
		// parse() need not consume the whole text, so the first pattern also accepts values with
		// fractions, which the display drops anyway. Input is read as UTC and shown in the device
		// zone; if no pattern parses, the input comes back unchanged.
		for (String pattern : DATE_PATTERNS) {
			try {
				DateFormat sdf = new SimpleDateFormat(pattern);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = sdf.parse(fromDate);
				fromDate = new SimpleDateFormat(DISPLAY_DATE_FORMAT)
						.format(date).replace("AM", "am").replace("PM", "pm");
				break;
			} catch (Exception e) {
				// Any failure, including null input, moves on to the next pattern.
				continue;
			}
		}

		return fromDate;
	}

	/**
	 * Returns null when no pattern parses. Fractions of a second are dropped because the output
	 * pattern ends at seconds.
	 */
	public static DateTime parseDate(String fromDate) {
		Date date = null;
		DateTime cal = null;
		for (String pattern : DATE_PATTERNS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				date = sdf.parse(fromDate);
				// Re-formatted in the device zone, so the DateTime holds local wall time; null
				// if no pattern parses.
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				cal = new DateTime(sdf.format(date));
				break;
			} catch (Exception e) {
				continue;
			}
		}

		return cal;
	}

	/**
	 * Parses "HH:mm" as UTC and formats it in the device zone with am/pm lowercased. For example,
	 * "13:05" in a zone at +2h gives "3:05pm". The parsed date is the epoch day, so that day's
	 * offset is used. Unparseable input gives null.
	 */
	public static String formatTime12Hour(String isoTime) {
		String formattedTime = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(isoTime);
			formattedTime = new SimpleDateFormat("h:mm a").format(date)
					.replace("AM", "am").replace("PM", "pm");
		} catch (ParseException e) {
		}
		return formattedTime;
	}

	/**
	 * Non-numeric text throws NumberFormatException.
	 */
	public static long parseTimestamp(String timestamp) {
		return Long.parseLong(timestamp);
	}
}
