/*
 * Both fetch methods build a JSON body through ApiRequests and send it to the "witty" host with an
 * ApiRequest that is not kept, so the reply reaches the caller only through BatchListener, which
 * passes it on to the callback given at construction. One instance can serve several fetches,
 * since nothing about a single request is stored in its fields.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TaskFilter;

import org.json.JSONObject;

/**
 * Fetches updates as raw JSON, sending nothing while networkConnected is false.
 */
public class BatchRequest {

	private Context context;
	/**
	 * Receives the server reply, the server's error, or the offline error raised by either fetch
	 * method.
	 */
	private ResponseCallback<JSONObject, ApiError> callback;

	public BatchRequest(Context context,
			ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * When networkConnected is false, this reports the offline error code -64003 instead of sending.
	 */
	public void fetchItem(long wittyId, TaskFilter filter) {
        if (AppSettings.networkConnected) {
            JSONObject object = ApiRequests
                    .getElevationUpdates(wittyId, filter);
            new ApiRequest<>(context, object,
                    "witty",
                    new BatchListener());
        } else {
            callback.onError(new ApiError("The internet connection appears to be offline.",
                    -64003));
        }
	}

	/**
	 * The filters and values arrays go to ApiRequests.getServerUpdates together with the doer id and the
	 * highest known witty id.
	 */
	public void fetchItems(long doerId, int maxWittyId, String[] filters,
			String[] values) {
        if (AppSettings.networkConnected) {
            JSONObject object = ApiRequests.getServerUpdates(doerId, maxWittyId, filters,
                values);
            new ApiRequest<>(context, object,
                	"witty",
                	new BatchListener());
        } else {
            callback.onError(new ApiError("The internet connection appears to be offline.",
                    -64003));
        }
	}

	/**
	 * Passes ApiRequest results to the outer callback; as an inner class it reads the callback
	 * field of the BatchRequest that created it.
	 */
	private class BatchListener implements
			ResponseCallback<JSONObject, ApiError> {
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject result) {
			handleResponse(result);
		}

		public void handleResponse(JSONObject response) {
			// If the caller's onSuccess throws, the stack trace is printed and the same callback
			// gets onError with an ApiError holding only the exception's message, so a failure
			// while using the reply still reaches the caller.
			try {
				callback.onSuccess(response);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(
                        new ApiError(e.getMessage()));
            }
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
