/*
 * send builds the body with ApiRequests.setTypingStatus and posts it with a fresh ResponseHandler.
 * A JSONException thrown by the callback's onSuccess becomes an ApiError carrying its message,
 * which is stored in result and given to onError. Server errors are stored there too before being
 * forwarded. A NullPointerException from the onSuccess call or from handleResult is caught and
 * logged under tag.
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

/**
 * Sends a thread's typing status to the "whereis" endpoint and passes the raw JSON reply to the callback.
 */
public class TypingStatusRequest {

	private Context context;
	private ResponseCallback<JSONObject, ApiError> callback;
	private ApiError result;
	private String tag = ServerTimeRequest.class.getSimpleName();
	/**
	 * Holds the request body, not the reply.
	 */
	private JSONObject response;
		
	public TypingStatusRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}
	
	/**
	 * messageUid and isTyping go straight into the body, and each call is sent on its own with no
	 * check against the last status sent.
	 */
	public void send(String messageUid, boolean isTyping) {
		
		response = ApiRequests.setTypingStatus(messageUid, isTyping);
		new ApiRequest<JSONObject>(context, response, "whereis", new ResponseHandler());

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
				callback.onSuccess(jsonResult);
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
				// Qualified because the parameter result hides the field of the same name.
				TypingStatusRequest.this.result = result;
				callback.onError(TypingStatusRequest.this.result);
			} catch (NullPointerException e) {
				ErrorLogger.logNpe(e, tag);
			}
			
		}
		
	}
}
