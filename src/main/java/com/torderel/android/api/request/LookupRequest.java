/*
 * Asks the whereis server which of the given users are online and forwards the JSON reply
 * unchanged, keeping the last reported error in a field.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupRequest {

    private Context context;
    /**
     * Log entries are tagged with this class's simple name.
     */
    private String tag = LookupRequest.class.getSimpleName();
    private JSONObject requestBody;
    private ResponseCallback<JSONObject, ApiError> callback;
    /**
     * Holds whichever error was last passed to the callback, from either handler path.
     */
    private ApiError error;

    public LookupRequest(Context context, ResponseCallback<JSONObject, ApiError> callback) {
        this.context = context;
        this.callback = callback;

    }

    /**
     * The users string goes into ApiRequests.checkUsersOnline as is; requestBody keeps the latest
     * body built.
     */
    public void lookup(String messageUsers) {
        requestBody = ApiRequests.checkUsersOnline(messageUsers);
        new ApiRequest<>(context, requestBody, "whereis", new LookupResponseHandler());
    }


    private class LookupResponseHandler implements ResponseCallback<JSONObject, ApiError> {
        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }

        /**
         * A JSONException thrown by the caller's onSuccess is turned into an error callback, so one
         * response can reach both onSuccess and onError. A NullPointerException is only logged.
         */
        public void handleSuccess(JSONObject response){
            try {
                callback.onSuccess(response);
            } catch (JSONException e) {
                e.printStackTrace();
                error = new ApiError(e.getMessage());
                callback.onError(error);
            } catch (NullPointerException e) {
                ErrorLogger.logNpe(e, tag);
            }
        }

        public void handleError(ApiError error) {
            try {
                // The error is stored before forwarding; a NullPointerException, for example from
                // a null callback, is logged with the tag instead of thrown.
                LookupRequest.this.error = error;
                callback.onError(LookupRequest.this.error);
            } catch (NullPointerException e) {
                ErrorLogger.logNpe(e, tag);
            }
        }

    }
}
