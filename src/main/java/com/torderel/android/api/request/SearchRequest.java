/*
 * Requests a page of rapports from the "whereis" endpoint and loads each reply into one
 * PersonPage, which is also exposed through getResult. search builds the body before checking
 * AppSettings.networkConnected, so the body is built even when no request goes out. After a
 * successful load, enabled is set from result.more before the callback runs.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest {

	private Context context;
	private ResponseCallback<PersonPage, ApiError> callback;
	private int page;
	private boolean enabled;
	private boolean sorted;
	private PersonPage result;
	
	public SearchRequest(Context context, ResponseCallback<PersonPage, ApiError> callback) {
		this.context = context;
		this.callback = callback;
		this.result = new PersonPage();
	}

	
	/**
	 * Returns the shared page, which later replies refill.
	 */
	public PersonPage getResult() {
		return result;
	}
	
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	public void search(int page, boolean enabled, String query, String feed) {
		
		// The enabled argument becomes the sorted flag; the enabled field changes only through
		// setEnabled.
		sorted = enabled;
		this.page = page;
		JSONObject json = ApiRequests.getRapportList(this.page, query, sorted, feed);
		
		
			// Offline no request is sent. The callback gets OFFLINE_ERROR before this
			// method returns.
			if (AppSettings.networkConnected){
				new ApiRequest<JSONObject>(context, json, "whereis", new ResponseHandler());
			} else {
				callback.onError(ApiError.OFFLINE_ERROR);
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
			
			// If parsing fails, the exception is printed and the callback gets an error.
			try {
				// loadRapports fills the same PersonPage each time, so the object given to the
				// callback is the one held here.
				result.loadRapports(json);
				setEnabled(result.more);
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
