/*
 * Requests a page of suggestions from the "witty" endpoint and loads each reply into one
 * RapportSuggestionList that goes to the callback. request stores the page and sort flag and then
 * either sends, or reports an error through the same handler when AppSettings shows no network. A
 * reply that fails to parse reaches the callback as the ApiError built from the JSONException.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.RapportSuggestionList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentRequest {

	private Context context;
	private ResponseCallback<RapportSuggestionList, ApiError> callback;
	private int page;
	private boolean sorted;
	private RapportSuggestionList result;
	
	public RecentRequest(Context context, ResponseCallback<RapportSuggestionList, ApiError> callback) {
		this.context = context;
		// Created once, so every successful reply refills and returns this same list.
		result = new RapportSuggestionList();
		this.callback = callback;
	}
	
	
	/**
	 * The active argument becomes the sorted flag; query is passed only to the request builder.
	 */
	public void request(int page, boolean active, String query) {
		sorted = active;
		this.page = page;
		
		// Offline the error goes through the handler at once with code -64003, so
		// callers get it before request returns.
		if (AppSettings.networkConnected){
			JSONObject request = ApiRequests.getRapportSuggestionList(this.page, sorted, query);
			new ApiRequest<JSONObject>(context, request, "witty", new ResponseHandler());
		} else {
			new ResponseHandler().handleError(
					new ApiError("The internet connection appears to be offline.", -64003));
		}
		
	}

	
	
	private class ResponseHandler implements ResponseCallback<JSONObject, ApiError> {
		
		@Override
		public void onSuccess(JSONObject result) {
			handleJson(result);
		}

		@Override
		public void onError(ApiError result) {
			handleError(result);
		}
		
		
		public void handleJson(JSONObject json) {
			
			try {
				result.loadSuggestions(json);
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
