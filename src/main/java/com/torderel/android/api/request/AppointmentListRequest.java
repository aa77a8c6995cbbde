/*
 * Sends the list type, page number and unread filter over witty and parses the JSON reply into a
 * TeamRequestPage for the caller; JSON errors reach the caller's onError with the exception
 * message.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TeamRequestPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for requesting a page of membership requests and parsing it into a {@link TeamRequestPage}.
 */
public class AppointmentListRequest {

    private Context context;
    private ResponseCallback<TeamRequestPage, ApiError> callback;
    private int listType;
    private boolean unreadOnly;
    private int pageNumber;

    private TeamRequestPage requestPage;

    public AppointmentListRequest(Context context, ResponseCallback<TeamRequestPage, ApiError> callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The arguments are stored in fields before the request is built, so each call overwrites the
     * previous call's values.
     */
    public void request(int listType, int page, boolean unreadOnly) {
        this.unreadOnly = unreadOnly;
        this.pageNumber = page;
        this.listType = listType;

        // Same networkConnected gate as other requests. When it is off, error code -64003 is reported
        // without any request.
        if (AppSettings.networkConnected) {
            JSONObject object = ApiRequests.getMembershipRequestList(this.listType, this.pageNumber, this.unreadOnly);
            // The ApiRequest is not kept; the handler is the only path back to this object.
            new ApiRequest<>(context, object, "witty", new AppointmentListResponseHandler());
        } else {
            callback.onError(new ApiError("The internet connection appears to be offline.", -64003));
        }
    }

    private class AppointmentListResponseHandler implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }

        public void handleSuccess(JSONObject response) {
            // A new page is built for each reply and replaces the field's previous page.
            requestPage = new TeamRequestPage();
            try {
                requestPage.parseRequests(response);
                callback.onSuccess(requestPage);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(new ApiError(e.getLocalizedMessage()));
            }
        }
        public void handleError(ApiError error) {
            callback.onError(error);
        }
    }

}
