/*
 * Sends a cancel request for one TeamRequest over witty and passes the raw JSON reply or the error
 * unchanged to the caller's callback.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TeamRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for cancelling a team membership request or invitation on the server.
 */
public class AppointmentRequest {

    private Context context;
    private ResponseCallback<JSONObject, ApiError> callback;

    public AppointmentRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
        this.context = context;
        this.callback = callback;

    }

    /**
     * Unlike the list request, there is no networkConnected check before sending.
     */
    public void request(TeamRequest teamRequest) {
        JSONObject params = ApiRequests.cancelTeamRequest(teamRequest);
        new ApiRequest<>(context, params, "witty", new AppointmentResponseHandler());
    }

    private class AppointmentResponseHandler implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            handleSuccess(response);
        }

        /**
         * A JSONException from the caller's onSuccess is not caught here; it propagates to whoever
         * delivered the reply.
         */
        public void handleSuccess(JSONObject response) throws JSONException {
            callback.onSuccess(response);
        }

        public void handleError(ApiError error) {
            callback.onError(error);
        }
    }

}
