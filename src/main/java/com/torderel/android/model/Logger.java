/*
 * Static logging helpers keyed by a tag; logJson forwards its JSON object to logJsonAtLevel with
 * Log.DEBUG as the level.
 */
package com.torderel.android.model;

import android.util.Log;

import org.json.JSONObject;

public class Logger {
	
	public static void logInfo(String tag, String message) {
	}
	
	public static void logJson(String tag, JSONObject json) {
		logJsonAtLevel(Log.DEBUG, tag, json);
	}
	
	public static void logJsonAtLevel(int level, String tag, JSONObject json) {
	}
	
	public static void logWarning(String tag, String message) {
	}

	public static void logWithCode(String logDimension, String message, int code) {
	}
	
}
