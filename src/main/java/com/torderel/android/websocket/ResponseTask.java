/*
 * Passes a value from the calling thread to a ResponseCallback on the main thread by way of
 * AsyncTask. doInBackground does no work; it hands the first execute argument to onPostExecute.
 * onPostExecute picks onSuccess or onError by the type given at construction and casts the value
 * to R or ApiError. NullPointerExceptions thrown by the callback are logged through ErrorLogger,
 * and JSONExceptions from onSuccess are printed.
 */
package com.torderel.android.websocket;

import android.os.AsyncTask;

import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;

import org.json.JSONException;

public class ResponseTask<R> extends AsyncTask<Object, Void, Object> {

    public static final String TAG = ResponseTask.class.getSimpleName();
    private ResponseCallback<R, ApiError> callback;
    private int responseType;

    public ResponseTask(ResponseCallback<R, ApiError> callback, int type) {
        this.callback = callback;
        this.responseType = type;
    }

    @Override
    protected Object doInBackground(Object[] results) {
        // Only the first argument is used, so callers pass exactly one value to execute.
        return results[0];
    }

    @Override
    protected void onPostExecute(Object response) {
        super.onPostExecute(response);
        // type 1 delivers a response, any other type delivers an error
        if (responseType == 1) {
            try {
                callback.onSuccess((R) response);
            } catch (NullPointerException nPointerException) {
                ErrorLogger.logNpe(nPointerException, TAG);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        } else {
            try {
                callback.onError((ApiError) response);
            } catch (NullPointerException nPointerException) {
                ErrorLogger.logNpe(nPointerException, TAG);
            }
        }
    }
}
