/*
 * Fetches pages of teams through three entry points and loads each reply into one shared TeamPage
 * held in feed, which is handed to the callback. search and query reply through PageHandler, which
 * calls loadTeams with the loading flag and a first-page flag. fetchPage goes through
 * ApiRequests.searchObjectData and ResponseHandler, which calls parseTeamList. pageSize, loading
 * and feed persist across calls.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TeamPage;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedSearchRequest {

	private Context context;
	private ResponseCallback<TeamPage, ApiError> callback;
	private boolean loading;
	private int pageSize;
	private String sortOrder;
	private String filter;
	private String category;
	private String query;
	private TeamPage feed;
	
	
	public PagedSearchRequest(Context context, ResponseCallback<TeamPage, ApiError> callback) {
		// pageSize starts at 10 until a call supplies another.
		pageSize = 10;
		initDefaults();
		this.context = context;
		this.callback = callback;
	}
	

	public void search(String query, int pageSize, int pageNumber, boolean enabled) {
		loading = false;
		this.pageSize = pageSize;
		this.query = query;
		// With enabled true the sort is "relevancy"; otherwise the stored sortOrder is used, which
		// is "a-z" by default.
		JSONObject request = ApiRequests.getTeamList(this.pageSize, enabled?"relevancy":sortOrder, filter, this.query, category, pageNumber);
		// The first-page flag is true only for an empty query; a null query gives false.
		boolean firstPage = "".equals(query);
		new ApiRequest<JSONObject>(context, request, "witty", new PageHandler(firstPage));
		
	}
	
	
	public void fetchPage(int page, JSONObject data, int... records){
		loading = false;
		// An extra size argument replaces pageSize for this call and later ones: fetchPage(2,
		// data, 25) followed by fetchPage(3, data) uses 25 both times.
		if(records.length > 0) {
			pageSize = records[0];
		}
		String endpoint = "witty";
		String key = "team";
		ApiRequests.searchObjectData(context, key, data, pageSize, page, endpoint, new ResponseHandler());

	}

	
	public void query(int pageSize, String sortOrder, String filter, String endpoint) {
		loading = true;
		JSONObject request = ApiRequests.getUserTeamList(pageSize, sortOrder, filter, this.pageSize);
		new ApiRequest<JSONObject>(context, request, endpoint, new PageHandler(true));
	}
	
	
	
	private void initDefaults() {
		sortOrder = "a-z";
		filter = "all";
		category = "";
		feed = new TeamPage();
	}
	
	
	
	private class PageHandler implements ResponseCallback<JSONObject,ApiError> {

		boolean firstPage = true;
		
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject json) {
			handleJson(json);
		}

		public PageHandler(boolean firstPage) {
			this.firstPage = firstPage;
		}
		
		public void handleJson(JSONObject json) {
			
			try {
				// loading is read when the reply arrives, so a later call that changed it decides
				// how this reply is loaded.
				feed.loadTeams(json, loading, firstPage);
				callback.onSuccess(feed);
			} catch (JSONException e) {
				// parse errors are ignored
			}
			
		}
		
		public void handleError(ApiError result) {
			callback.onError(result);
		}
		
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

		public void handleJson(JSONObject json) {
			
			try {
				feed.parseTeamList(json);
				callback.onSuccess(feed);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		public void handleError(ApiError result) {
			callback.onError(result);
		}
		
		
		
	}
	
	
}
