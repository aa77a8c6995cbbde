/*
 * Keeps an estimate of the server clock. setServerTime parses a GMT "yyyy-MM-dd HH:mm:ss" string
 * and records the device's elapsed realtime at that moment. getServerTimeMillis then adds the time
 * elapsed since that moment, so later changes to the device wall clock don't shift the result.
 * Until a sync succeeds it falls back to device time and asks WBApplication to fetch the server
 * time. The parse helpers return a Calendar at the current device time when the string is empty or
 * unparsable.
 */
package com.torderel.android;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class ServerTime {

	private static String logTag = "WBServerTimeSyncClass";
	private static String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
	private static String dateTimeMillisPattern = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Zero means never synced; WBApplication.refreshData reads it to decide whether to request the
	 * time.
	 */
	public static long serverTimeMillis = 0;
	private static long elapsedRealtimeAtSync;

	public static void setServerTime(String dateString) {
		// On a parse failure parseServerMillis returns the previous value, so zero stays zero.
		serverTimeMillis = parseServerMillis(dateString);
		elapsedRealtimeAtSync = SystemClock.elapsedRealtime();
		Log.i(logTag, "Setting server time from server");
	}

	public static Calendar parseDateTime(String dateString) {
		return parseDateTimeCalendar(dateString, false);
	}

	/**
	 * Uses the pattern with milliseconds; when showInLocalTimezone is false the text is read as
	 * GMT, otherwise in the device zone.
	 */
	public static Calendar parseCalendar(String dateString, boolean showInLocalTimezone) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeMillisPattern);
		if (!showInLocalTimezone) {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		Calendar cal = Calendar.getInstance();
		try {
			if (!TextUtils.isEmpty(dateString)) {
				cal.setTime(sdf.parse(dateString));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return cal;
	}

	private static Calendar parseDateTimeCalendar(String dateString, boolean showInLocalTimezone) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
		if (!showInLocalTimezone) {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		Calendar cal = Calendar.getInstance();
		try {
			if (!TextUtils.isEmpty(dateString)) {
				cal.setTime(sdf.parse(dateString));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return cal;
	}

	private static long parseServerMillis(String dateString) {
		long calculatedTimeMillis = serverTimeMillis;

		try {
			SimpleDateFormat sourceFormat = new SimpleDateFormat(dateFormatPattern);

			sourceFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			Date parsed = sourceFormat.parse(dateString);

			calculatedTimeMillis = parsed.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return calculatedTimeMillis;
	}

	public static DateTime getServerDateTime() {
		return DateTime.forInstant(getServerTimeMillis(), TimeZone.getDefault());
	}

	public static DateTime getServerDateTimeTruncatedToHour() {
		return getServerDateTime().truncate(DateTime.Unit.HOUR);
	}

	public static Calendar getServerCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getServerTimeMillis());
		return cal;
	}

	// Server time advanced by the time elapsed since the last sync; local time until synced.
	public static long getServerTimeMillis() {
		long currentTimeMillis;

		if (serverTimeMillis != 0) {
			// Example: synced to 1,000,000 ms when elapsedRealtime was 50,000; at elapsedRealtime
			// 53,000 this returns 1,003,000.
			currentTimeMillis = serverTimeMillis + (SystemClock.elapsedRealtime() - elapsedRealtimeAtSync);
		} else {
			// Called on every read until synced; refreshData returns at once while a request holds
			// its lock.
			WBApplication.getInstance().refreshData();
			Log.e(logTag, "Using local time due to server time is not there");
			currentTimeMillis = Calendar.getInstance().getTimeInMillis();
		}
		return currentTimeMillis;
	}

	public static Date getServerDate() {
		return new Date(getServerTimeMillis());
	}

}
