/*
 * Turns the server's reply into SignupSettings for the callback. loadModel keeps email, strict and
 * captcha in fields because sendModel may run later, from ModelSessionListener, once a fetched
 * identifier is in AppSettings. The check goes to whereisUrls entry 9 through
 * ApiRequests.checkUserExists. Errors from the session fetch and from the check reach the same
 * callback.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.ServerUrls;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.SignupSettings;
import com.torderel.android.model.WBCaptcha;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether a user exists, fetching a client identifier first when none
 * is stored.
 */
public class ModelLoadRequest {

	private Context context;
	private boolean loaded;
	private ResponseCallback<SignupSettings, ApiError> callback;
	private String email;
	private boolean strict;
    private WBCaptcha captcha;
    private String logTag = ModelLoadRequest.class.getSimpleName();

	public ModelLoadRequest(Context context,
							ResponseCallback<SignupSettings, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	public void loadModel(String email, boolean strict, WBCaptcha captcha) {
		this.email = email;
		this.strict = strict;
		this.captcha = captcha;
		if (AppSettings.getClientIdentifier() == null) {
			SessionRequest session = new SessionRequest(context,
					new ModelSessionListener());
			session.fetchSession();
		} else {
			sendModel();
		}
	}

	/**
	 * Sends the check with the values stored by the last loadModel call, reading the identifier
	 * from AppSettings at send time.
	 */
	public void sendModel() {
		JSONObject object = ApiRequests.checkUserExists(this.email,
                AppSettings.getClientIdentifier(), strict, captcha);
		new ApiRequest<>(context, object,
                ServerUrls.whereisUrls.get(9),
				new ModelListener());
	}

	private class ModelSessionListener implements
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
		 * The identifier is stored globally, so later loadModel calls go straight to sendModel.
		 */
		public void handleResponse(String response) {
			AppSettings.setClientIdentifier(response);
			sendModel();
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}

	private class ModelListener implements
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
		 * A new SignupSettings is built for every reply; a JSONException from parse leaves this
		 * method before the callback is called, so the callback hears nothing of it here.
		 */
		public void handleResponse(JSONObject json) throws JSONException {
			SignupSettings model = new SignupSettings();
			model.parse(json);
			loaded = true;
			callback.onSuccess(model);
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
