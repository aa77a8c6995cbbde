/*
 * The request goes to the "witty" host, and each outcome is passed straight to the callback given
 * at construction; the instance holds no per-request state, so it can be reused.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends messageUid and doerId through ApiRequests.deleteDoerDateForUsers and returns the raw JSON
 * reply.
 */
public class DoerDeleteRequest {
	
	private ResponseCallback<JSONObject, ApiError> callback;
	private Context context;
	
	public DoerDeleteRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	public void deleteDoer(String messageUid, String doerId) {
        JSONObject object = ApiRequests.deleteDoerDateForUsers(messageUid,
                doerId);
		new ApiRequest<>(context, object, "witty",
				new DeleteListener());
	}
	
	private class DeleteListener implements ResponseCallback<JSONObject, ApiError> {

		@Override public void onError(ApiError error) {
			handleError(error);
		}
		@Override public void onSuccess(JSONObject result) {
			handleResponse(result);
		}

		public void handleResponse(JSONObject jsonObject) {
            // callback.onSuccess may throw a JSONException; it is caught here and only its stack
            // trace is printed, so onError is not called for it.
            try {
                callback.onSuccess(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
