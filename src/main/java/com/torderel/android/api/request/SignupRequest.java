/*
 * Fetches one page of the doer list, narrowed by filter, query, role and status, from the "witty"
 * host, and delivers it to the callback as a DoerList.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.DoerList;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupRequest {

	private Context context;
	private ResponseCallback<DoerList, ApiError> callback;
    private DoerList users;
    private String filter, query, role, status;
    private int page;

	public SignupRequest(Context context,
			ResponseCallback<DoerList, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * All five arguments go to ApiRequests.getDoerList in this order; they are also kept in
	 * fields, which each call overwrites.
	 */
	public void signup(String filter, String query, String role, String status,
                       int page) {
        this.query = query;
        this.role = role;
        this.status = status;
        this.page = page;
        this.filter = filter;
		JSONObject object = ApiRequests.getDoerList(this.filter,
                this.query, this.role, this.status, this.page);
		new ApiRequest<>(context, object,
				"witty", new SignupListener());
	}

	private class SignupListener implements
			ResponseCallback<JSONObject, ApiError> {
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject result) {
            handleResponse(result);
        }

		public void handleResponse(JSONObject json) {
			try {
				// A new DoerList is made for every reply, so a list already given to the caller is
				// not refilled by a later page.
				users = new DoerList();
				users.loadFromJson(json);
				callback.onSuccess(users);
			} catch (JSONException e) {
				e.printStackTrace();
                // A parse failure becomes an ApiError that holds only the exception's localized
                // message.
                callback.onError(
                        new ApiError(e.getLocalizedMessage()));
			}
		}

		public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
