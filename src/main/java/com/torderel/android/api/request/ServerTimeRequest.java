/*
 * Fetches the server time from the "witty" endpoint and hands the reply's "current_time" string to
 * the callback. The last ApiError is kept in the result field, whether it came from the server or
 * from a reply without that key. A NullPointerException while handling either outcome is caught
 * and logged under the class's simple name.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeRequest {

	private Context context;
	private ResponseCallback<String, ApiError> callback;
	private ApiError result;
	private String tag = ServerTimeRequest.class.getSimpleName();
	/**
	 * Holds the request body built by getServerTime, not a reply.
	 */
	private JSONObject response;
	
	public ServerTimeRequest(Context context, ResponseCallback<String, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	
	public void fetchServerTime() {
		
		response = ApiRequests.getServerTime();
		new ApiRequest<JSONObject>(context, response, "witty", new ResponseHandler());

	}
	
	
	private class ResponseHandler implements ResponseCallback<JSONObject, ApiError> {

		@Override
		public void onSuccess(JSONObject result) {
			handleJson(result);
		}

		@Override
		public void onError(ApiError error) {
			handleResult(error);
		}
		
		
		public void handleJson(JSONObject jsonResult) {
			
			try {
				callback.onSuccess(jsonResult.getString("current_time"));
			} catch (JSONException e) {
				e.printStackTrace();
				result = new ApiError(e.getMessage());
				callback.onError(result);
			} catch (NullPointerException e) {
				ErrorLogger.logNpe(e, tag);
			}
			
		}
		
		
		public void handleResult(ApiError result) {
			
			try {
				// The qualifier is needed because the parameter named result hides the field;
				// without it the field would never be set.
				ServerTimeRequest.this.result = result;
				callback.onError(ServerTimeRequest.this.result);
			} catch (NullPointerException e) {
				ErrorLogger.logNpe(e, tag);
			}
			
		}
		
	}
}
