/*
 * Sends a user bio update to the whereis server and hands the reply's "message" string to the
 * callback.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONObject;

public class MessageRequest {
    Context context;
    private ResponseCallback<String, ApiError> callback;

    public MessageRequest(Context context, ResponseCallback<String, ApiError> callback) {
        this.context = context;
        this.callback = callback;

    }


    public void request(String bio) {
        JSONObject params = ApiRequests.updateUserBio(bio);
        new ApiRequest<>(context, params, "whereis", new MessageResponseHandler());
    }

    private class MessageResponseHandler implements ResponseCallback<JSONObject, ApiError> {
        /**
         * Any exception here, whether a missing "message" or one thrown by the caller's onSuccess,
         * is only printed, and the caller hears nothing.
         */
        public void handleSuccess(JSONObject response) {
            try {
                callback.onSuccess(response.getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public void handleError(ApiError error) {
           callback.onError(error);
        }
        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }
    }
}
