/*
 * Lets the user log a span of worked time against a message by picking a start and a pause date
 * and time, then sends both to the server. Two Calendar fields hold the span. Every date or time
 * picker callback writes into one of them and recomputes hoursElapsed from both. The Add button
 * checks that value before HistoryRequest sends the times, the typed message, the "message_uid"
 * extra and an optional doer. Users with generic rights also see a doer field, whose suggestions
 * come from a server autocomplete request on each text change. On success the activity finishes
 * with RESULT_OK and the server's string under "result"; Cancel finishes with RESULT_CANCELED.
 */
package com.torderel.android.ui.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.ServerTime;
import com.torderel.android.adapter.MemberAutocompleteAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.HistoryRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.LoadingDialog;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class WBAddManualTimeLogActivity extends ToolbarActivity implements View.OnClickListener, TokenCompleteTextView.TokenListener {

    /**
     * Start and pause of the span. Both come from the server clock with seconds and milliseconds
     * zeroed, and the pickers change only date, hour and minute, so the difference between them is
     * always a whole number of minutes.
     */
    private Calendar startCalendar;
    private Calendar pauseCalendar;
    private Button addButton;
    private Button cancelButton;
    /**
     * Span length in hours, recomputed after every pick as (pause − start) milliseconds divided by
     * 3,600,000. For example, 09:00 to 10:30 gives 5,400,000 / 3,600,000 = 1.5. It goes negative
     * when pause is before start.
     */
    private float hoursElapsed;
    private TextView startDateText;
    private TextView startTimeText;
    private TextView pauseDateText;
    private TextView pauseTimeText;
    private TextView hoursText;
    private EditText messageEdit;
    private String messageUid;
    private String message = "";
    /**
     * Read from the "has_generic_rights" extra; it decides whether the doer field is shown at all.
     */
    private boolean hasGenericRights;
    private LinearLayout startDateLayout;
    private LinearLayout startTimeLayout;
    private LinearLayout pauseDateLayout;
    private LinearLayout pauseTimeLayout;

    private WBAutoCompleteTextView<Contact> doerView;
    private List<Contact> doers;
    private MemberAutocompleteAdapter doerAdapter;
    private boolean isFocusable = true;

    private boolean isStartPicking;
    private SnackbarHelper messenger;
    private LoadingDialog progressDialog;

    private int pickedHour;
    private int pickedMinute;

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            pickedHour = hourOfDay;
            pickedMinute = minute;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wbadd_manual_time_log);
        // getExtras() must not be null here, or this throws NullPointerException. hasGenericRights
        // has to be read before initViews, which uses it for the doer field's visibility.
        messageUid = getIntent().getExtras().getString("message_uid");
        hasGenericRights = getIntent().getExtras().getBoolean("has_generic_rights");

        // Both ends start at the same server time, so the span begins at zero hours, and Add is
        // refused until the user moves one end.
        startCalendar = ServerTime.getServerCalendar();
        pauseCalendar = ServerTime.getServerCalendar();
        pauseCalendar.set(Calendar.SECOND, 0);
        pauseCalendar.set(Calendar.MILLISECOND, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        hoursElapsed = 0;
        initViews();

        //Doer Auto Complete View
        doers = new ArrayList<>();
        // Because keepObject accepts every item, the adapter does no local filtering; the list
        // shows exactly the contacts returned by the last server search.
        doerAdapter = new MemberAutocompleteAdapter(this, R.layout.person_layout, doers) {
            @Override
            protected boolean keepObject(Object object, String filter) {
                return true;
            }
        };

        // With the Delete style, clicking a token removes it.
        doerView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        doerView.setAdapter(doerAdapter);
        doerView.setTokenListener(this);
        doerView.setTokenListener(this);
        doerView.setOnClickListener(this);

        doerView.addTextChangedListener(new AutoCompleteWatcher(doerView) {
            @Override
            public void afterTextChanged(Editable s) {
                // Text equal to the hint is ignored, so the hint is never sent as a query. Every
                // other non-empty change sends its own autocomplete request, which
                // SearchDoerCallback answers.
                if (!s.toString().equals(doerView.getHint().toString())) {
                    if (s.length() > 0 && !s.toString().isEmpty()) {
                        JSONObject userAutoCompleteJSON = ApiRequests.getReaderAutocomplete(s.toString(), 0);
                        new ApiRequest<>(WBAddManualTimeLogActivity.this, userAutoCompleteJSON, "witty", new SearchDoerCallback());
                    }
                }
            }
        });
    }

    private void initViews() {
        messenger = new SnackbarHelper(this);
        progressDialog = new LoadingDialog(this);
        doerView = (WBAutoCompleteTextView<Contact>) findViewById(R.id.wbatv_manual_time_log_doer);
        // Without generic rights the doer field is gone, so no token can be picked and Add sends a
        // null doer.
        doerView.setVisibility(hasGenericRights ? View.VISIBLE : View.GONE);
        messageEdit = (EditText) findViewById(R.id.et_manual_time_log_message);
        pauseDateLayout = (LinearLayout) findViewById(R.id.ll_manual_time_log_pause_date);
        pauseTimeLayout = (LinearLayout) findViewById(R.id.ll_manual_time_log_pause_time);
        startDateLayout = (LinearLayout) findViewById(R.id.ll_manual_time_log_start_date);
        startTimeLayout = (LinearLayout) findViewById(R.id.ll_manual_time_log_start_time);
        addButton = (Button) findViewById(R.id.btn_manual_time_log_hours_add);
        cancelButton = (Button) findViewById(R.id.btn_manual_time_log_hours_cancel);

        startDateText = (TextView) findViewById(R.id.tv_manual_time_log_selected_start_date);
        startTimeText = (TextView) findViewById(R.id.tv_manual_time_log_selected_start_time);
        pauseDateText = (TextView) findViewById(R.id.tv_manual_time_log_selected_pause_date);
        pauseTimeText = (TextView) findViewById(R.id.tv_manual_time_log_selected_pause_time);
        hoursText = (TextView) findViewById(R.id.tv_manual_time_log_hours);

        pauseDateLayout.setOnClickListener(this);
        pauseTimeLayout.setOnClickListener(this);
        startDateLayout.setOnClickListener(this);
        startTimeLayout.setOnClickListener(this);
        messageEdit.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addButton.setOnClickListener(this);


        // Dates show as day/month/year without zero padding. Calendar.MONTH counts from 0, hence
        // the +1, so a month index of 0 shows as 1.
        startDateText.setText(startCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (startCalendar.get(Calendar.MONTH) + 1) + "/" + startCalendar.get(Calendar.YEAR));
        pauseDateText.setText(pauseCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (pauseCalendar.get(Calendar.MONTH) + 1) + "/" + pauseCalendar.get(Calendar.YEAR));
        updateTimeText(startCalendar, startTimeText);
        updateTimeText(pauseCalendar, pauseTimeText);
        // Matches the zero span of the two equal starting calendars.
        hoursText.setText("00.00");
    }

    /**
     * Formats as a 12-hour clock with an AM/PM marker, in the device's default locale and time
     * zone; each call makes a new formatter.
     */
    private void updateTimeText(Calendar startCalendar, TextView startTimeText) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        startTimeText.setText(sdf.format(startCalendar.getTime()));
    }

    @Override
    public void onTokenAdded(Object token) {
        // Turning focus off here stops further typing into the doer field; onTokenRemoved and a
        // tap on the field turn touch focus back on.
        doerView.setFocusable(false);
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Lets the user tap into the field again to search for another doer once the token is
        // gone.
        doerView.setFocusableInTouchMode(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_manual_time_log_pause_date:
                // The picker reads its starting date from the "date" argument. Its result comes
                // back through the listener field, which is set directly because the outer class
                // can reach the nested class's private members.
                final DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The fragment hands the picked date on to this listener. The picker's
                        // month is already zero-based, as Calendar.MONTH expects.
                        pauseCalendar.set(Calendar.DAY_OF_MONTH, day);
                        pauseCalendar.set(Calendar.MONTH, month);
                        pauseCalendar.set(Calendar.YEAR, year);
                        // The cast to float before dividing keeps fractions of an hour; integer
                        // division would turn 1.5 hours into 1.
                        hoursElapsed = ((float)(pauseCalendar.getTimeInMillis() - startCalendar.getTimeInMillis())) / (60*60*1000);
                        pauseDateText.setText(day+"/"+(month+1)+"/"+year);
                        // Shows two decimals with a leading space in the default locale; for
                        // example, 1.5 becomes " 1.50".
                        hoursText.setText(String.format(" %.2f", hoursElapsed));
                    }
                };
                Bundle args = new Bundle();
                args.putSerializable("date", pauseCalendar);
                datePickerFragment.setArguments(args);
                datePickerFragment.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.ll_manual_time_log_pause_time:
                isStartPicking = false;
                // The final false makes this a 12-hour picker, and it opens on the pause
                // calendar's current hour and minute.
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Only hour and minute change, so a date picked separately stays. The span
                        // is recomputed on every pick, whichever end or part was picked first.
                        pauseCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        pauseCalendar.set(Calendar.MINUTE, minute);
                        updateTimeText(pauseCalendar, pauseTimeText);
                        hoursElapsed = ((float)(pauseCalendar.getTimeInMillis() - startCalendar.getTimeInMillis())) / (60*60*1000);
                        hoursText.setText(String.format(" %.2f", hoursElapsed));
                    }
                }, pauseCalendar.get(Calendar.HOUR_OF_DAY), pauseCalendar.get(Calendar.MINUTE), false).show();
                break;
            case R.id.ll_manual_time_log_start_date:
                isStartPicking = true;
                final DatePickerFragment datePickerFragment1 = new DatePickerFragment();
                datePickerFragment1.listener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        startCalendar.set(Calendar.DAY_OF_MONTH, day);
                        startCalendar.set(Calendar.MONTH, month);
                        startCalendar.set(Calendar.YEAR, year);
                        // Same formula as for the pause picks, so moving the start past the pause
                        // makes the span negative.
                        hoursElapsed = ((float)(pauseCalendar.getTimeInMillis() - startCalendar.getTimeInMillis())) / (60*60*1000);
                        startDateText.setText(day+"/"+(month+1)+"/"+year);
                        hoursText.setText(String.format(" %.2f", hoursElapsed));
                    }
                };
                Bundle startDate = new Bundle();
                startDate.putSerializable("date", startCalendar);
                datePickerFragment1.setArguments(startDate);
                datePickerFragment1.show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.ll_manual_time_log_start_time:
                isStartPicking = true;
                new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                        startCalendar.set(Calendar.MINUTE, minute);
                        updateTimeText(startCalendar, startTimeText);
                        hoursElapsed = ((float)(pauseCalendar.getTimeInMillis() - startCalendar.getTimeInMillis())) / (60*60*1000);
                        hoursText.setText(String.format(" %.2f", hoursElapsed));
                    }
                }, startCalendar.get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), false).show();
                break;
            case R.id.btn_manual_time_log_hours_add:
                message = messageEdit.getText().toString();
                // The request goes out only when the span is positive; the message is read first
                // but is sent only in that case.
                if (refreshOnlineStatus()) {
                    HistoryRequest historyRequest = new HistoryRequest(this);
                    historyRequest.setCallback(new SaveTimeLogCallback());
                    // Shown before the request and dismissed by SaveTimeLogCallback on both
                    // success and error.
                    progressDialog.show();
                    // Only the first token counts as the doer; with no token the request carries
                    // null.
                    String doerUid = doerView.getObjects().size() > 0 ? doerView.getObjects().get(0).getUserId() : null;
                    historyRequest.request(startCalendar, pauseCalendar, message, messageUid, doerUid);
                }
                break;

            case R.id.btn_manual_time_log_hours_cancel:
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.wbatv_manual_time_log_doer:
                // Tapping the doer field clears the selected doer so another one can be picked
                doerView.setFocusableInTouchMode(true);
                if (doerView.getObjects().size() > 0) {
                    doerView.removeObject(doerView.getObjects().get(0));
                }
                break;
            default:
                break;
        }
    }

    /**
     * This only validates the span. It returns false and shows an error snackbar whenever
     * hoursElapsed is zero or negative. For example, start 10:00 and pause 09:30 give −0.5 and are
     * refused, and equal times give 0 and are refused too.
     */
    private boolean refreshOnlineStatus() {

        boolean isPauseTimeValid = true;
        if (hoursElapsed <= 0) {
            isPauseTimeValid = false;
            messenger.showErrorMessage("Validation Error", "Pause time should not be greater than current date and lesser than start time");
        }
        return isPauseTimeValid;
    }

    /**
     * A public static class with the default constructor, so the fragment manager can recreate it.
     * It needs a "date" argument holding a Calendar, from which it takes the dialog's starting
     * year, zero-based month and day, and it forwards each pick to listener.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private DatePickerDialog.OnDateSetListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle b = getArguments();
            // A missing "date" argument makes the get calls below throw NullPointerException.
            Calendar calendar = (Calendar) b.getSerializable("date");
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // After the activity is recreated the listener is not restored, so the pick is dropped.
            if (listener != null) {
                listener.onDateSet(view, year, month, day);
            }
        }
    }

    /**
     * Fills the doer suggestions from each autocomplete response.
     */
    private class SearchDoerCallback implements ResponseCallback {

        public void handleSuccess(JSONObject response) {

            // The current list is passed in and the returned list replaces it. The adapter is then
            // cleared and refilled, so it shows just that result.
            doers = Contact.parseUsersWithStatus(response, doers);
            doerAdapter.clear();
            doerAdapter.addAll(doers);
        }

        @Override
        public void onSuccess(Object response) {
            // Expects the response to be a JSONObject; any other type throws ClassCastException.
            handleSuccess((JSONObject) response);
        }

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        /**
         * A failed search does nothing and leaves the previous suggestions in place.
         */
        public void handleError(ApiError errorResponse) {
        }
    }

    private class SaveTimeLogCallback implements ResponseCallback {
        @Override
        public void onError(Object response) {
            handleError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            // The success payload is treated as a String and handed back to the caller under
            // "result".
            handleSuccess((String) response);
        }

        public void handleSuccess(String request) {
            progressDialog.dismiss();
            messenger.showSuccess("Successfully added");
            Intent intent = new Intent();
            intent.putExtra("result", request);
            setResult(RESULT_OK, intent);
            finish();
        }

        /**
         * The activity stays open after an error, so the user can adjust the span and press Add
         * again.
         */
        public void handleError(ApiError response) {
            progressDialog.dismiss();
            messenger.showErrorMessage("Error adding time log", response.message);
        }
    }
}
