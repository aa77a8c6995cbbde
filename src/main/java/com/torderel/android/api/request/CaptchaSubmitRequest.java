/*
 * Submits a captcha answer with a code, email and secret through ApiRequests.resetPassword to
 * whereisUrls entry 9, and passes the raw JSON reply, or any error, to the callback. submitCaptcha
 * keeps its arguments in fields because sendSubmit may run later, from SessionFetchListener, after
 * a missing client identifier has been fetched and stored in AppSettings.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.ServerUrls;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaSubmitRequest {

	private Context context;
	private ResponseCallback<JSONObject, ApiError> callback;
	private WBCaptcha captcha;
	private String code, email, secret;
    private String logTag = CaptchaSubmitRequest.class.getSimpleName();

	public CaptchaSubmitRequest(Context context,
			ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Each call overwrites the stored arguments, so overlapping calls on one instance send
	 * whichever values were stored last.
	 */
	public void submitCaptcha(String code, String email, String secret,
			WBCaptcha captcha) {
		this.code = code;
		this.email = email;
		this.secret = secret;
		this.captcha = captcha;
		if (AppSettings.getClientIdentifier() == null) {
			SessionRequest session = new SessionRequest(context,
					new SessionFetchListener());
			session.fetchSession();
		} else {
			sendSubmit();
		}
	}

	/**
	 * Reads the client identifier from AppSettings at send time, so it must run after the session
	 * step has stored one.
	 */
	private void sendSubmit() {
		JSONObject json = ApiRequests.resetPassword(captcha,
				AppSettings.getClientIdentifier(), secret, email, this.code);
		new ApiRequest<>(context, json, ServerUrls.whereisUrls.get(9),
				new SubmitListener());
	}

	private class SessionFetchListener implements
			ResponseCallback<String, ApiError> {
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(String result) {
			handleResponse(result);
		}

		/**
		 * Stores the fetched identifier globally before sending, so later requests that check
		 * AppSettings skip the session step.
		 */
		public void handleResponse(String response) {
			AppSettings.setClientIdentifier(response);
			sendSubmit();
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}

	private class SubmitListener implements
			ResponseCallback<JSONObject, ApiError> {

		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject result) throws JSONException {
			handleResponse(result);
		}

		/**
		 * A JSONException from the caller's onSuccess is not caught here and goes back to whoever
		 * invoked onSuccess.
		 */
		public void handleResponse(JSONObject json) throws JSONException {
			callback.onSuccess(json);
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
