/*
 * Fetches a team profile by username from the "witty" endpoint. The reply is parsed into the
 * WBTeam created in the constructor, and that object goes to the callback; server errors are
 * forwarded unchanged.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBTeam;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamProfileRequest {

	private Context context;
	private ResponseCallback<WBTeam,ApiError> callback;
	/**
	 * There is one instance per request object, so a caller holding a team from an earlier fetch
	 * sees it change on the next one.
	 */
	private WBTeam team;
	
	
	public TeamProfileRequest(Context context, ResponseCallback<WBTeam,ApiError> callback) {
		this.context = context;
		this.callback = callback;
		team = new WBTeam();
	}
	
	
	
	public void fetchTeam(String username) {
		// Each call sends a new request with its own handler, but all handlers write into the same
		// team.
		JSONObject json = ApiRequests.getTeamProfile(username);
		new ApiRequest<JSONObject>(context, json, "witty", new ResponseHandler());
	}
	
	
	private class ResponseHandler implements ResponseCallback<JSONObject,ApiError> {
		
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject json) {
			handleJson(json);
		}

		/**
		 * parseFull fills the same team each time. A reply that fails to parse reaches the
		 * callback as the JSON error.
		 */
		public void handleJson(JSONObject json) {
			
			try {
				team.parseFull(json);
				callback.onSuccess(team);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onError(ApiError.fromJsonException(e));
			}
			
			
			
		}
		
		public void handleError(ApiError result) {
			callback.onError(result);		
		}
		
	}
}
