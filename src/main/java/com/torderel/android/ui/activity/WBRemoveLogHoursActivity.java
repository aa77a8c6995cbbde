/*
 * Collects a day, a number of hours and an optional doer, then sends them through HistoryRequest
 * with the message uid from the intent. On success the server message comes back as the "result"
 * extra. The doer field is shown only with has_generic_rights. Typing in it builds an autocomplete
 * request, and DoerSearchCallback handles the reply by refreshing the list behind the adapter. The
 * date picker edits startDate in place, so the removal request reads the day last picked.
 */
package com.torderel.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.adapter.MemberAutocompleteAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.HistoryRequest;
import com.torderel.android.ServerTime;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.WBAutoCompleteTextView;
import com.torderel.android.ui.view.LoadingDialog;
import com.torderel.android.ui.view.SnackbarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Lets the user pick a day, a number of hours and an optional doer, and sends them as a time log
 * removal (operation "remove") for the message in "message_uid".
 */
public class WBRemoveLogHoursActivity extends ToolbarActivity implements View.OnClickListener, TokenCompleteTextView.TokenListener {

    /**
     * The adapter is built over doers. Each search reply is passed to parseUsersWithStatus
     * together with that list, and the adapter is reloaded from the result.
     */
    private MemberAutocompleteAdapter doerAdapter;
    private WBAutoCompleteTextView<Contact> doerInput;
    private List<Contact> doers;

    private EditText messageInput;
    private NumberPicker hoursPicker;
    private String messageUid;

    private SnackbarHelper alertHelper;
    private LoadingDialog progressDialog;
    /**
     * Day of the log, held at midnight. After creation only its day, month and year are changed,
     * by the date picker.
     */
    private Calendar startDate;

    private TextView startDateText;
    private Button removeButton;
    /**
     * From has_generic_rights. A missing extra reads as false, which hides the doer field.
     */
    private boolean hasGenericRights;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wbremove_log_hours);
        // getExtras() is used directly, so the caller must supply extras containing message_uid.
        messageUid = getIntent().getExtras().getString("message_uid");
        hasGenericRights = getIntent().getExtras().getBoolean("has_generic_rights");

        doerInput = (WBAutoCompleteTextView) findViewById(R.id.wbatv_remove_manual_time_log_doer);
        doerInput.setVisibility(hasGenericRights ? View.VISIBLE : View.GONE);

        startDateText = (TextView) findViewById(R.id.tv_manual_time_log_selected_start_date);
        removeButton = (Button) findViewById(R.id.b_remove_work_log);
        removeButton.setOnClickListener(this);

        doers = new ArrayList<>();
        // keepObject accepts every item, so each search result that arrives is listed.
        doerAdapter = new MemberAutocompleteAdapter(this, R.layout.person_layout, doers) {
            @Override
            protected boolean keepObject(final Object item,
                                final String constraint) {
                final boolean isValid = true;
                return isValid;
            }
        };

        // Tapping a doer token deletes it.
        doerInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        doerInput.setAdapter(doerAdapter);
        doerInput.setTokenListener(this);

        doerInput.setTokenListener(this);
        doerInput.setOnClickListener(this);
        doerInput.addTextChangedListener(new AutoCompleteWatcher(doerInput) {
            @Override
            public void afterTextChanged(Editable editable) {

                // Skips text equal to the hint and empty text. Otherwise the typed text, for
                // example "an", goes into an autocomplete request with the fixed second argument
                // 0.
                if (!editable.toString().equals(doerInput.getHint().toString())) {
                    if (editable.length() > 0 && !editable.toString().isEmpty()) {

                        final JSONObject postData = ApiRequests.getReaderAutocomplete(editable.toString(), 0);
                        final ApiRequest<JSONObject> doerListRequest = new ApiRequest<>(WBRemoveLogHoursActivity.this,
                                postData, "witty", new DoerSearchCallback());
                    }
                }
            }
        });

        hoursPicker = (NumberPicker) findViewById(R.id.np_remove_time_log_hours_hours);
        // Hours range from 0 to 60 without wrapping; the chosen value is sent as the hours to remove.
        hoursPicker.setMaxValue(60);
        hoursPicker.setMinValue(0);
        hoursPicker.setWrapSelectorWheel(false);

        alertHelper = new SnackbarHelper(this);
        progressDialog = new LoadingDialog(this);
        messageInput = (EditText) findViewById(R.id.et_manual_time_log_message);

        // start at midnight of the current server day (HOUR_OF_DAY set last, so an afternoon's
        // PM marker does not make HOUR 0 noon)
        startDate = ServerTime.getServerCalendar();
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.set(Calendar.HOUR, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);

        findViewById(R.id.ll_manual_time_log_start_date).setOnClickListener(this);
        // Shown as day/month/year, with the 0-based month shifted by one; for example, month index
        // 2 displays as 3.
        startDateText.setText(startDate.get(Calendar.DAY_OF_MONTH) + "/" + (startDate.get(Calendar.MONTH) + 1) + "/" + startDate.get(Calendar.YEAR));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Builds the removal request. The loader shown here stays until RemoveLogCallback
            // dismisses it.
            case R.id.b_remove_work_log: {
                HistoryRequest addManualLogHoursRequest = new HistoryRequest(this);
                addManualLogHoursRequest.setCallback(new RemoveLogCallback());
                progressDialog.show();
                String doerUid = null;
                // Only the first token is used as the doer. With no token, doerUid stays null.
                if (doerInput.getObjects().size() > 0) {
                    doerUid = ((Contact) doerInput.getObjects().get(0)).getUserId();
                }
                // the operation "remove" takes the hours as they are
                addManualLogHoursRequest.request(startDate, hoursPicker.getValue(), messageInput.getText().toString(), messageUid, doerUid);
                break;
            }
            case R.id.ll_manual_time_log_start_date: {
                // Reuses the add activity's date picker and passes startDate under "date". The
                // picked day is written back into startDate; the month arrives 0-based, is stored
                // as given and is shown plus one.
                DialogFragment datePicker = new WBAddManualTimeLogActivity.DatePickerFragment() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        super.onDateSet(view, year, month, day);
                        startDate.set(Calendar.DAY_OF_MONTH, day);
                        startDate.set(Calendar.MONTH, month);
                        startDate.set(Calendar.YEAR, year);
                        startDateText.setText(day + "/" + (month + 1) + "/" + year);
                    }
                };
                Bundle args = new Bundle();
                args.putSerializable("date", startDate);
                datePicker.setArguments(args);
                datePicker.show(getSupportFragmentManager(), "datePicker");
                break;
            }
        }
    }

    @Override
    public void onTokenAdded(final Object item) {
        // Once a doer token is added, the field stops taking focus so no more text is typed beside
        // it.
        doerInput.setFocusable(false);
    }

    @Override
    public void onTokenRemoved(final Object item) {
        // Removing the token lets the field take focus on touch again.
        doerInput.setFocusableInTouchMode(true);
    }

    private class RemoveLogCallback implements ResponseCallback {
        @Override
        public void onError(final Object response) {
            handleError((ApiError) response);
        }

        @Override
        public void onSuccess(final Object response) {
            handleSuccess((String) response);
        }

        public void handleSuccess(final String message) {
            // Dismisses the loader, shows a snackbar and returns the server message as "result"
            // with RESULT_OK before closing.
            progressDialog.dismiss();
            alertHelper.showSuccess("Successfully added");
            Intent intent = new Intent();
            intent.putExtra("result", message);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        public void handleError(final ApiError error) {
            // On failure the activity stays open with its inputs unchanged, so the user can send
            // again.
            progressDialog.dismiss();
            alertHelper.showErrorMessage("Error adding time log", error.message);
        }
    }

    private class DoerSearchCallback implements ResponseCallback {

        @Override
        public void onSuccess(Object response) {
            handleSuccess((JSONObject) response);
        }

        public void handleSuccess(final JSONObject data) {
            // The list returned by parseUsersWithStatus becomes the new doers and replaces the
            // adapter's contents.
            doers = Contact.parseUsersWithStatus(data, doers);
            doerAdapter.clear();
            doerAdapter.addAll(doers);
        }

        @Override
        public void onError(Object response) {
            handleError((ApiError) response);
        }

        /**
         * Search errors are ignored, leaving the previous suggestions in place.
         */
        public void handleError(final ApiError error) {
        }
    }

}
