/*
 * Sends add and remove worklog requests over witty, with times formatted as "yyyy-MM-dd HH:mm:ss"
 * after DateUtils.undoTimeZoneShift, and reports the reply's "message" string through the callback
 * given to setCallback.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryRequest {

	private Context context;
    private ResponseCallback<String, ApiError> callback;
    private SimpleDateFormat dateFormat;

	/**
	 * The callback is not set here; setCallback must be called before a reply arrives, or the
	 * handler calls methods on a null callback.
	 */
	public HistoryRequest(Context context) {
		this.context = context;
	}
    
	public void setCallback(ResponseCallback<String, ApiError> callback) {
        this.callback = callback;
    }
	
	/**
	 * Adds a worklog between two times; HH is the 24-hour field, so 2:05:07 in the afternoon is
	 * written 14:05:07, and the format applies the default time zone after the shift is undone.
	 */
	public void request(Calendar startDate, Calendar endDate, String amount, String memo, String server) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date from = DateUtils.undoTimeZoneShift(startDate.getTime());
        Date to = DateUtils.undoTimeZoneShift(endDate.getTime());
        JSONObject params = ApiRequests.addWorklog(dateFormat.format(from), dateFormat.format(to), amount, memo, server);
        new ApiRequest<>(context, params, "witty", new HistoryResponseHandler());

    }

    /**
     * Removes the worklog with the given id at one time, formatted the same way.
     */
    public void request(Calendar date, int id, String amount, String memo, String server) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date at = DateUtils.undoTimeZoneShift(date.getTime());
        JSONObject params = ApiRequests.removeWorklog(dateFormat.format(at), id, amount, memo, server);
        new ApiRequest<>(context, params, "witty", new HistoryResponseHandler());

    }


    private class HistoryResponseHandler implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError response) {
            handleError(response);
        }

        @Override
        public void onSuccess(JSONObject response) {
            handleSuccess(response);
        }
        
        /**
         * A reply without a "message" string goes to onError with the exception message.
         */
        public void handleSuccess(JSONObject response) {
        	try {
				callback.onSuccess(response.getString("message"));
			} catch (JSONException e) {
				callback.onError(new ApiError(e.getLocalizedMessage()));
			}
        }

        public void handleError(ApiError error) {
            callback.onError(error);
        }
    }
	
}
