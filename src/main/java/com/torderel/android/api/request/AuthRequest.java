/*
 * Builds a JSON request body through ApiRequests, hands it with the "witty" endpoint to a new
 * ApiRequest, and routes the reply to the callback given at construction. Each submit overload
 * picks its own body builder, and both use ResponseHandler, which passes the JSON reply or the
 * ApiError on unchanged.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TeamRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthRequest {

	private Context context;
	private ResponseCallback<JSONObject, ApiError> callback;
	
	
	public AuthRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	
	/**
	 * Four-argument form: the body comes from confirmTeamMembershipRequest and carries the
	 * TeamRequest as well as the three strings.
	 */
	public void submit(String email, String id, String auth, TeamRequest request) {
		JSONObject json =  ApiRequests.confirmTeamMembershipRequest(email, id, auth, request);
		new ApiRequest<JSONObject>(context, json, "witty", new ResponseHandler());
	}
	
	
	public void submit(String email, String id, String auth) {
		JSONObject json =  ApiRequests.changeAward(email, id, auth);
		new ApiRequest<JSONObject>(context, json, "witty", new ResponseHandler());
	}
	
	
	private class ResponseHandler implements ResponseCallback<JSONObject,ApiError> {

		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject json) throws JSONException {
			handleJson(json);
		}

		/**
		 * A JSONException thrown by the callback is not caught here; onSuccess declares it and
		 * lets it go up.
		 */
		public void handleJson(JSONObject json) throws JSONException {
			callback.onSuccess(json);
		}
		
		public void handleError(ApiError result) {
			callback.onError(result);		
		}
		
	}
	
	
}
