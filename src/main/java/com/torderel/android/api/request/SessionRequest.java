package com.torderel.android.api.request;

import android.content.Context;
import android.os.SystemClock;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a client identifier from the server, recording the request time and
 * the reported IP address.
 */
public class SessionRequest {

	private Context context;
	private ResponseCallback<String, ApiError> callback;

	public SessionRequest(Context context,
			ResponseCallback<String, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * The request goes to the login host, so LoginRequest has to set that host before a session is
	 * fetched.
	 */
	public void fetchSession() {
		JSONObject object = ApiRequests.getUserIdentifier();
        new ApiRequest<>(context, object,
                AppSettings.getLoginHostUrl(),
				new SessionResponseListener());
	}

	private class SessionResponseListener implements
			ResponseCallback<JSONObject, ApiError> {
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject result) {
			handleResponse(result);
		}

		public void handleResponse(JSONObject json) {
			try {
				// elapsedRealtime counts from boot and is not wall-clock time, so the stored value
				// is only comparable with other elapsedRealtime readings.
				AppSettings.setLastRemindTime(SystemClock.elapsedRealtime());
				// "ip_address" is optional here; optString yields "" when the key is absent.
				AppSettings.setIpAddress(json.optString("ip_address"));
				// "identifier" is required. If it is missing, getString throws, and the callback
				// hears of it as the JSON error.
				callback.onSuccess(json.getString("identifier"));
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onError(ApiError.fromJsonException(e));
			}
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
