/*
 * Sends user reviews, team appreciation and company reviews, and hands the reply's "message"
 * string to the callback; the channel is "witty" unless a non-empty override is given, and server
 * errors reach onError unchanged.
 */
package com.torderel.android.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSender {

    private ResponseCallback<String, ApiError> callback;
    Context context;

    public MessageSender(Context context, ResponseCallback<String, ApiError> callback) {
        this.context = context;
        this.callback = callback;

    }

    /**
     * User reviews always go over witty.
     */
    public void sendReview(String review, String rateCost, String rateWork, String rateCommunication) {
        JSONObject params = ApiRequests.setUserReview(review, rateCost, rateWork, rateCommunication);
        new ApiRequest<>(context, params, "witty", new MessageSendResponseHandler());
    }

    /**
     * server picks the channel: any non-empty value is passed as which, and an empty or null one
     * falls back to "witty"; it is not part of the request body.
     */
    public void sendAppreciation(String source, String amount, String message, String server) {
        JSONObject params = ApiRequests.appreciateTeam(source, amount, message);

        if (!TextUtils.isEmpty(server)) {
            new ApiRequest<>(context, params, server, new MessageSendResponseHandler());

        }
        else {
            new ApiRequest<>(context, params, "witty", new MessageSendResponseHandler());

        }
    }

    /**
     * Here server goes into the request body and rating, when non-empty, is passed as the channel
     * name; an empty or null rating uses "witty".
     */
    public void sendCompanyReview(String server, String review, String rating) {
        JSONObject params = ApiRequests.setCompanyReview(server, review);

        if (!TextUtils.isEmpty(rating)) {
            new ApiRequest<>(context, params, rating, new MessageSendResponseHandler());

        }
        else {
            new ApiRequest<>(context, params, "witty", new MessageSendResponseHandler());

        }

    }

    private class MessageSendResponseHandler implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }

        /**
         * A reply without a "message" string is only printed; neither callback method is called.
         */
        public void handleSuccess(JSONObject response) {
            try {
                callback.onSuccess(response.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        public void handleError(ApiError error) {
            callback.onError(error);
        }
    }
}
