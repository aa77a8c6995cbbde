/*
 * Carries an error from a server call or from a local failure: a message, a numeric code, and
 * optionally a captcha, extra data and the request path it came from. Preset instances cover
 * offline, clock, server, timeout and unknown failures, and the static code values let callers
 * compare against code. parseResponse fills an instance from an error response, fromJsonException
 * wraps a parse failure, and setSource records the path.
 */
package com.torderel.android.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {
	public String message;
	public Integer code;
	/**
	 * Set by parseResponse only when the data object carries captcha_id; data stays null in that
	 * case.
	 */
	public WBCaptcha captcha;
	public JSONObject data;
	public String source;
	
	/**
	 * The presets use negative codes; fromJsonException uses -64004, which none of these presets
	 * take.
	 */
	public static final ApiError OFFLINE_ERROR = new ApiError("The internet connection appears to be offline.", -64003);
	public static final ApiError DATE_TIME_ERROR = new ApiError("Please check device date & time", -64005);
	public static final ApiError UNKNOWN_ERROR = new ApiError("Something went wrong!", -64006);
	public static final ApiError SERVER_ERROR = new ApiError("Internal server error", -64002);
	public static final ApiError TIMEOUT_ERROR = new ApiError("Server timeout error !!", -64007);
	public static int DEFAULT_CODE = 102;
	public static String RELIABLE_CONNECTION_MESSAGE = "Cannot establish reliable connection with Brightnest server";
	public static int CODE_32600 = -32600;
	public static int CODE_404 = 404;
	public static int CODE_32002 = -32002;
	public static int CODE_32003 = -32003;
	public static int CODE_32004 = -32004;
	public static int CODE_32005 = -32005;
	public static int CODE_32006 = -32006;
	public static int CODE_32001 = -32001;
	public static int CODE_32000 = -32000;
	public static int CODE_32603 = -32603;
	public static int CODE_32011 = -32011;
	public static int CODE_99999 = -99999;
	public static int CODE_99998 = -99998;
	public static int CODE_32015 = -32015;
	/**
	 * A rapport request or suggestion that changed on the server since it was listed (already
	 * answered, cancelled or removed); the row shows the server's message.
	 */
	public static int CODE_STALE_REQUEST = -32016;
	/**
	 * A rapport request that the server refused to send; the row shows the server's message.
	 */
	public static int CODE_REQUEST_FAILED = -32019;
	
	
	@Override
	public String toString() {
		// Logs code, message and source at error level as a side effect, then returns the default
		// Object string rather than that text.
		Log.e("WBError", "error : " + code + "," + message + "," + source);
		return super.toString();
	}

	public ApiError() {
		super();
	}

	public ApiError(String message, Integer code) {
		super();
		this.message = message;
		this.code = code;
	}
	
	public ApiError(String message) {
		super();
		this.message = message;
	}

	/**
	 * The code is fixed at -64004, and the message is the exception's own text.
	 */
	public static ApiError fromJsonException(JSONException e) {
		ApiError error = new ApiError();
		error.code = -64004;
		error.message = e.getMessage();
		return error;
	}

	public void parseResponse(JSONObject rsp) throws JSONException {

		// getJSONObject throws if data is present but is not an object, so the optJSONObject calls
		// below only run on an object.
		if (rsp.has("data")) {
			if (rsp.getJSONObject("data").has("captcha_id")) {
				captcha = new WBCaptcha();
				captcha.parseJson(rsp.optJSONObject("data"));
			} else {
				data = rsp.optJSONObject("data");
			}
		}
		// Both keys are required: a missing message or code throws JSONException after captcha or
		// data may already have been set.
		message = rsp.getString("message");
		code = rsp.getInt("code");
	}

	public void setSource(String path) {
		source = path;
		
	}
}
