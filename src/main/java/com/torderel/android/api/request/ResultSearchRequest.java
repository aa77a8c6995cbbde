/*
 * Searches team membership details and returns them as a PersonPage. search builds the body from
 * query, type, species, a fixed page size of 10 and the page number, then sends it to the given
 * endpoint. ResponseHandler parses each reply into a new PersonPage.
 */
package com.torderel.android.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultSearchRequest {

	private Context context;
	private ResponseCallback<PersonPage, ApiError> callback;
	private int code;
	private PersonPage results;
	private int pageSize;
	
	
	public ResultSearchRequest(Context context, ResponseCallback<PersonPage, ApiError> callback) {
		pageSize = 10;
		this.context = context;
		this.callback = callback;
	}
	
	public void search(int page, String query, String type, String species, String endpoint) {
		
		this.code = page;
		JSONObject json = ApiRequests.getTeamMembershipDetailList(query, type, species, pageSize, this.code);
		// TextUtils.isEmpty is true for both null and empty strings, so either one falls back to
		// "witty".
		if (!TextUtils.isEmpty(endpoint)) {
			new ApiRequest<JSONObject>(context, json, endpoint, new ResponseHandler());
		} else {
			new ApiRequest<JSONObject>(context, json, "witty", new ResponseHandler());
		}
		
	}
	
	
	
	private class ResponseHandler implements ResponseCallback<JSONObject, ApiError> {

		@Override
		public void onSuccess(JSONObject data) {
			handleJson(data);
		}

		@Override
		public void onError(ApiError result) {
			handleError(result);
		}
		
		
		public void handleJson(JSONObject json) {
			// A fresh object per reply means a page handed out earlier is not changed by later
			// replies.
			results = new PersonPage();
			
			try {
				results.loadMembers(json);
				callback.onSuccess(results);
			} catch (JSONException e) {
				e.printStackTrace();
				// The error carries only the exception's localized message.
				callback.onError(new ApiError(e.getLocalizedMessage()));
			}
			
		}
		
		
		public void handleError(ApiError result) {
			callback.onError(result);
		}

		
	}
	
}
