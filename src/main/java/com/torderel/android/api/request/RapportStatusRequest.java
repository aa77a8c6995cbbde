/*
 * Sends a rapport status change (user id, operation, confidential flag) to the "whereis" endpoint
 * and reports the outcome to the caller's callback. changeStatus builds the body with
 * ApiRequests.changeRapportStatus and starts an ApiRequest whose reply goes to ResponseHandler,
 * which passes on success or error.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class RapportStatusRequest {

	private Context context;
	private ResponseCallback<String, ApiError> callback;
	
	
	public RapportStatusRequest(Context context, ResponseCallback<String, ApiError> callback) {
		this.context = context;
		this.callback = callback;	
	}

	
	/**
	 * Only the reply's "message" string reaches onSuccess.
	 */
	public void changeStatus(String userId, String operation, boolean confidential) {
		JSONObject json = ApiRequests.changeRapportStatus(userId, operation, confidential);
		// The new ApiRequest is not kept, so the reply reaches the caller only through this
		// handler.
		new ApiRequest<JSONObject>(context, json, "whereis", new ResponseHandler());
	}
	
	
	/**
	 * Forwards with confidential false.
	 */
	public void changeStatus(String userId, String operation) {
		changeStatus(userId, operation, false);
	}
	
	
	/**
	 * Each changeStatus call makes its own handler, which holds no state and uses the outer
	 * callback field.
	 */
	private class ResponseHandler implements ResponseCallback<JSONObject, ApiError> {

		@Override
		public void onSuccess(JSONObject result) {
			handleJson(result);
		}

		@Override
		public void onError(ApiError result) {
			handleError(result);
		}
		
		
		/**
		 * A reply without "message" throws JSONException. It is only printed, and the callback is
		 * not called.
		 */
		public void handleJson(JSONObject json) {
			
			try {
				callback.onSuccess(json.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		
		public void handleError(ApiError result) {
			callback.onError(result);
		}
		
	}
}
