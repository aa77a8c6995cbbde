/*
 * Loads a company profile by key from the "witty" host and hands it to the callback as a WBCompany
 * parsed from the reply.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCompany;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyRequest {
	
	/**
	 * Created once in the constructor and filled by parseDetails on each reply, so every fetch on
	 * one instance delivers this same object.
	 */
	private WBCompany company;
	private ResponseCallback<WBCompany, ApiError> callback;
	private Context context;
	
	public CompanyRequest(Context context, ResponseCallback<WBCompany, ApiError> callback) {
		this.context = context;
		this.callback = callback;
		company = new WBCompany();
	}
	
	public void fetchCompany(String key) {
		JSONObject object = ApiRequests.getCompanyProfile(key);
		new ApiRequest<>(context, object, "witty",
			new CompanyListener());
	}
	
	private class CompanyListener implements ResponseCallback<JSONObject, ApiError> {

		@Override public void onError(ApiError error) {
			handleError(error);
		}
		/**
		 * Successful replies are parsed in onCompanyJson; errors pass to the callback unchanged
		 * through handleError.
		 */
		@Override public void onSuccess(JSONObject result) {
            onCompanyJson(result);
		}

        public void onCompanyJson(JSONObject jsonObject) {
            try {
                company.parseDetails(jsonObject);
                callback.onSuccess(company);
            } catch (JSONException e1) {
                // A parse failure reaches the callback as the JSON error.
                e1.printStackTrace();
                callback.onError(ApiError.fromJsonException(e1));
            }
        }

        public void handleError(ApiError error) {
			callback.onError(error);
		}
	}
}
