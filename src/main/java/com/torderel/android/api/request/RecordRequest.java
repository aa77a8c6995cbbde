/*
 * Requests a user profile by record id from the whereis server and parses the reply into a
 * UserProfile for the callback.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for requesting a user profile from the whereis server.
 */
public class RecordRequest {

    private Context context;
    private String recordId;
    private ResponseCallback<UserProfile, ApiError> callback;
    private UserProfile userProfile;

    public RecordRequest(Context context, ResponseCallback<UserProfile, ApiError> callback) {
        this.context = context;
        this.callback = callback;
        // One UserProfile is made per RecordRequest and each reply is parsed into that same
        // object, so the caller receives the same instance every time.
        this.userProfile = new UserProfile();
    }

    public void request(String recordId) {
        this.recordId = recordId;
        JSONObject params = ApiRequests.getUserProfile(this.recordId);
        new ApiRequest<>(context, params, "whereis", new RecordResponseHandler());
    }

    private class RecordResponseHandler implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }

        public void handleSuccess(JSONObject response) {
            try {
                userProfile.parseProfile(response);
                callback.onSuccess(userProfile);
            } catch (JSONException e) {
                // A parse failure, or a JSONException from the caller's onSuccess, is only
                // printed; the caller gets no error callback.
                e.printStackTrace();
            }
        }
        public void handleError(ApiError error) {
            callback.onError(error);
        }
    }

}
