/*
 * Sends a filtered, sorted and paged search over witty when the network flag is on, and returns
 * the reply to the caller as a JSON string on the UI thread. While ServerTime is unset, a reply's
 * "current_time" also sets it.
 */
package com.torderel.android.api.request;

import android.app.Activity;

import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for sending paged, filtered and sorted search requests to the server.
 */
public class TaskRequest {

    private Activity activity;
    private ResponseCallback<String, ApiError> callback;
    private String searchType;
    private int page;
    private String sortField;
    private String sortOrder;
    private JSONObject filters;
    private boolean includeFiltered;

    public TaskRequest(Activity activity, ResponseCallback<String, ApiError> callback) {
        this.activity = activity;
        this.callback = callback;
        // Starts as "task" and is replaced by the type given to each request.
        this.searchType = "task";
    }

    public void request(String type, JSONObject filters, String sortField, String sortOrder, int page) {
        // Fields are set before the network check, so they hold the latest arguments even when
        // nothing is sent.
        this.page = page;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.filters = filters;
        this.searchType = type;

        // Sends only when AppSettings.networkConnected is true. Otherwise OFFLINE_ERROR is reported at
        // once, on the caller's thread.
        if (AppSettings.networkConnected) {
            sendRequest();
        } else {
            callback.onError(ApiError.OFFLINE_ERROR);
        }
    }

    public void request(String type, JSONObject filters, String sortField, String sortOrder, int page, boolean includeFiltered) {
        // includeFiltered is set before delegating; the five-argument overload never resets it, so
        // after a call with true, a later five-argument call still sends true.
        this.includeFiltered = includeFiltered;
        request(type, filters, sortField, sortOrder,page);
    }

    private void sendRequest() {
        JSONObject params = ApiRequests.getSearchObjectDataFiltered(searchType, page, filters, sortField, sortOrder, includeFiltered);
        new ApiRequest<>(activity, params, "witty", new TaskResponseHandler());
    }

    private class TaskResponseHandler implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }

        public void handleSuccess(final JSONObject response) {
            // Success is delivered on the UI thread; errors passed to handleError arrive on
            // whatever thread delivered them.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Server time is taken from the reply only while
                        // ServerTime.serverTimeMillis is 0.
                        if (ServerTime.serverTimeMillis == 0 && response.has("current_time")) {
                            String time_str = response.getString("current_time");
                            ServerTime.setServerTime(time_str);
                        }
                        callback.onSuccess(response.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSONException from reading "current_time" or from the caller's
                        // onSuccess becomes an error via ApiError.fromJsonException.
                        callback.onError(ApiError.fromJsonException(e));
                    }
                }
            });
        }
        public void handleError(ApiError error) {
            callback.onError(error);
        }
    }

}
