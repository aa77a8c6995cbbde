/*
 * Sends the request body built by ApiRequests.deleteBadgeCache to the "witty" endpoint and gives
 * the raw JSON reply or the ApiError to the callback.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequest {

	private Context context;
	private ResponseCallback<JSONObject, ApiError> callback;
	
	public ConfigRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	
	/**
	 * Each call builds a fresh body and a fresh handler, so calls share no state beyond the
	 * callback.
	 */
	public void fetch() {
		JSONObject request =  ApiRequests.deleteBadgeCache();
		new ApiRequest<JSONObject>(context, request, "witty", new ResponseHandler());
		
	}
	
	
	
	private class ResponseHandler implements ResponseCallback<JSONObject,ApiError> {
		
		@Override
		public void onError(ApiError error) {
			handleResult(error);
		}

		@Override
		public void onSuccess(JSONObject json) {
			handleJson(json);
		}

		/**
		 * A JSONException thrown by the callback's onSuccess is caught and printed here, so it
		 * never reaches onError and the caller sees no failure.
		 */
		public void handleJson(JSONObject json) {
			
			try {
				callback.onSuccess(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
		}
		
		public void handleResult(ApiError result) {
			callback.onError(result);		
		}
		
	}
}
