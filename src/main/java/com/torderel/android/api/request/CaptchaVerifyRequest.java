/*
 * Sends a captcha with a secret through ApiRequests.sendPasswordSecret to whereisUrls entry 9, and
 * passes the raw JSON reply, or any error, to the callback. verifyCaptcha keeps secret and captcha
 * in fields because sendVerify may run later, from SessionFetchListener, once a client identifier
 * has been fetched and stored in AppSettings.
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

public class CaptchaVerifyRequest {

	private Context context;
	private ResponseCallback<JSONObject, ApiError> callback;
	private WBCaptcha captcha;
	private String secret;
    private String logTag = CaptchaVerifyRequest.class.getSimpleName();

	public CaptchaVerifyRequest(Context context,
			ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	public void verifyCaptcha(String secret, WBCaptcha captcha) {
		this.secret = secret;
		this.captcha = captcha;
		// With an identifier already stored, the request goes out at once; otherwise the session
		// reply stores one first, and a session error goes to the same callback as a verify error.
		if (AppSettings.getClientIdentifier() == null) {
			SessionRequest session = new SessionRequest(context,
					new SessionFetchListener());
			session.fetchSession();
		} else {
			sendVerify();
		}
	}

	private void sendVerify() {
		JSONObject json = ApiRequests.sendPasswordSecret(captcha,
				secret, AppSettings.getClientIdentifier());
		new ApiRequest<>(context, json, ServerUrls.whereisUrls.get(9),
				new VerifyListener());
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
		 * The identifier is stored in AppSettings before sendVerify, which reads it from there.
		 */
		public void handleResponse(String response) {
			AppSettings.setClientIdentifier(response);
			sendVerify();
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}

	private class VerifyListener implements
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
		 * A JSONException from the caller's onSuccess passes back to whoever invoked onSuccess.
		 */
		public void handleResponse(JSONObject json) throws JSONException {
			callback.onSuccess(json);
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
