/*
 * Registers a user together with a captcha answer, first obtaining a client identifier when
 * AppSettings has none. submitCaptcha stores every argument in fields and then either sends at
 * once or starts a SessionRequest. That request's TokenHandler saves the returned token and calls
 * send, which reads those fields. Replies and failures from both steps end at the one callback,
 * and a NullPointerException from calling it is caught and logged under the class's simple name.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.ServerUrls;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.UserProfile;
import com.torderel.android.model.WBCaptcha;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaRequest {

	private Context context;
	private ResponseCallback<JSONObject, ApiError> callback;
	private UserProfile user;
	private String answer;
	private WBCaptcha captcha;
	private String session;
	private String email;
	private boolean remember;
	private boolean notify;
	private String tag = CaptchaRequest.class.getSimpleName();
	
	
	public CaptchaRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	
	/**
	 * The fields must be set before the session branch, because send may run later from
	 * TokenHandler and reads them then; a second call made before that reply overwrites them.
	 */
	public void submitCaptcha(UserProfile user, String answer, WBCaptcha captcha, String session, String email, boolean remember, boolean notify) {
		this.user = user;
		this.answer = answer;
		this.captcha = captcha;
		this.session = session;
		this.email = email;
		this.remember = remember;
		this.notify = notify;
		
		// Without a client identifier a session has to be fetched first
		if (AppSettings.getClientIdentifier() == null) {
			SessionRequest request = new SessionRequest(context, new TokenHandler());
			request.fetchSession();
		} else {
			send();
		}
	}

	
	private void send() {
		
		// Name and email come from user, the locale is fixed at "en_us", and the captcha supplies
		// hint and captchaId; the separate email argument is passed as well.
		JSONObject json = ApiRequests.registerUser(context, user.getFirstName(), user.getLastName(), answer, user.getEmail(), "en_us", captcha.hint, captcha.captchaId, session, email, remember, notify);
		int code = 9;
		// The URL is entry 9 of ServerUrls.whereisUrls rather than a fixed endpoint name.
		new ApiRequest<JSONObject>(context, json, ServerUrls.whereisUrls.get(code), new ResultHandler());
	}
	
	
	private class TokenHandler implements ResponseCallback<String, ApiError> {

		@Override
		public void onSuccess(String json) {
			handleToken(json);
		}

		@Override
		public void onError(ApiError result) {
			handleError(result);
		}
		
		
		public void handleToken(String token) {
			// Saving the token first means later submits skip the session fetch.
			AppSettings.setClientIdentifier(token);
			send();
		}
		
		public void handleError(ApiError result) {
			
			try {
				callback.onError(result);
			} catch (NullPointerException e) {
				ErrorLogger.logNpe(e, tag);
			}
			
		}
		
	}
	
	
	
	
	private class ResultHandler implements ResponseCallback<JSONObject, ApiError> {

		@Override
		public void onSuccess(JSONObject result) throws JSONException {
			handleJson(result);
		}

		@Override
		public void onError(ApiError error) {
			handleError(error);
		}
		
		
		public void handleJson(JSONObject json) throws JSONException {
			
			try {
				callback.onSuccess(json);
			} catch (NullPointerException e) { ErrorLogger.logNpe(e, tag);	}
		}
		

		
		public void handleError(ApiError error) {
			try {
				callback.onError(error);
			} catch (NullPointerException e) {
				ErrorLogger.logNpe(e, tag);
			}
			
		}

	}
	
	
}
