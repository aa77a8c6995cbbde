/*
 * Shows a retry screen for when the stored server time has to be fetched again. onCreate reads the
 * optional isFromProfile and error extras and shows the error text when one is given. A retry
 * either sends a ServerTimeRequest or, in profile mode, just returns RESULT_OK to the caller. The
 * request's ServerTimeListener stores the received time, marks the session active and finishes
 * with RESULT_OK. If the request fails, it re-enables the button and shows the error in a
 * snackbar.
 */
package com.torderel.android.errorhandling;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.ServerTimeRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.view.SnackbarHelper;

/**
 * Invoked in case locally stored time is missing or has time travelled.
 * Lets the user retry fetching the time from the server.
 */

public class GetServerTimeActivity extends ToolbarActivity {

    @BindView(R.id.b_retry)
    Button retry;

    public static final String TAG3 = GetServerTimeActivity.class.getSimpleName();

    private SnackbarHelper errorView;
    private boolean isFromProfile;
    private String errorMessage;

    @OnClick(R.id.b_retry)
    public void tryToGetServerTime() {
        // The button is disabled first so a second tap can't start another request while one is
        // pending; only the listener's callbacks turn it back on.
        retry.setEnabled(false);
        if (!isFromProfile) {
            new ServerTimeRequest(this, new ServerTimeListener()).fetchServerTime();
        } else {
            // Profile mode makes no request here and only reports RESULT_OK to the caller.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (isFromProfile) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_get_time_failed);
        errorView = new SnackbarHelper(this);
        // Both extras are optional: a missing isFromProfile reads as false, and a missing error
        // leaves errorMessage null, which TextUtils.isEmpty treats as empty, so no snackbar
        // appears.
        isFromProfile = getIntent().getBooleanExtra("isFromProfile", false);
        errorMessage = getIntent().getStringExtra("error");
        // Binding comes after setContentView so the retry button is already in the layout being
        // searched.
        ButterKnife.bind(this);

        if (!TextUtils.isEmpty(errorMessage))
            errorView.showErrorText(errorMessage);

    }

    /**
     * An inner class, so its callbacks can reach the activity's retry button, errorView, setResult
     * and finish.
     */
    private class ServerTimeListener implements ResponseCallback<String, ApiError> {

        @Override
        public void onError(ApiError errorResponse) {
            onTimeError(errorResponse);
        }

        @Override
        public void onSuccess(String response) {
            onTimeReceived(response);
        }

        /* Get time from server and store it as Local Time */
        public void onTimeReceived(String serverTime) {
            retry.setEnabled(true);
            ServerTime.setServerTime(serverTime);
            setResult(RESULT_OK);
            WBApplication.getInstance().setSessionActive(true);
            finish();
        }

        public void onTimeError(ApiError error) {
            retry.setEnabled(true);
            errorView.showErrorResponse(error);
        }

    }
}
