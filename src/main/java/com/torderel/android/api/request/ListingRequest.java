/*
 * Requests one page of a list from the "whereis" endpoint and loads the reply into a single
 * PersonPage, which goes to the callback. query saves its arguments into fields and sends.
 * ResponseHandler fills result through loadRequests, so every reply lands in the same object.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;

import org.json.JSONException;
import org.json.JSONObject;

public class ListingRequest {

	private Context context;
	private ResponseCallback<PersonPage, ApiError> callback;
	private int page;
	private int pageSize;
	private boolean enabled;
	private boolean sorted;
	private PersonPage result;
	
	public ListingRequest(Context context, ResponseCallback<PersonPage, ApiError> callback) {
		this.context = context;
		result = new PersonPage();
		this.callback = callback;
	}
	

	
	
	/**
	 * The parameters are reordered for the builder: size and current come first, then order before
	 * active. For example, query(20, 3, true, false) sends pageSize 20, page 3, sorted false and
	 * enabled true.
	 */
	public void query(int size, int current, boolean active, boolean order) {
		sorted = order;
		enabled = active;
		pageSize = size;
		page = current;
		JSONObject json = ApiRequests.getRapportRequestList(pageSize, page, sorted, enabled);
		new ApiRequest<JSONObject>(context, json, "whereis", new ResponseHandler());
	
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

		/**
		 * A reply that fails to parse reaches the callback as the JSON error.
		 */
		public void handleJson(JSONObject json) {
			
			try {
				result.loadRequests(json);
				callback.onSuccess(result);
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
