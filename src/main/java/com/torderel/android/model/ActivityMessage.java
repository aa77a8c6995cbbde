/*
 * Holds one activity entry: parse copies the message, doer and guest strings out of a JSON object,
 * and the text getters then turn underscores into spaces and trim. Call parse or setMessage first,
 * since message starts null.
 */
package com.torderel.android.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ActivityMessage {
	private String
		message,
		guest,
		doer
	;
	
	public void parse (JSONObject jMessage) {
		this.message = jMessage.optString("message");
		this.doer = jMessage.optString("doer");
		this.guest = jMessage.optString("guest");
	}
	
	public String getMessageText () {
		return message.replace("_", " ").trim();
	}
	
	public String getDoerName () {
		return TextUtils.isEmpty (doer) ? "doer" : doer.replace("_", " ").trim();
	}

	public void setMessage (String message) {
		this.message = message;
	}
	
	public String getMessage () {
		return message;
	}

	public String getGuest () {
		return guest;
	}
	
	public ActivityMessage () {}
}
