/*
 * Lets the user pick a date and time for a doer on a calendar and sends it to the server as a date
 * add or date edit operation. A single time is picked for a due date, and a start-to-end range
 * when event_type is "e" (a schedule). onCreate reads the doer, any existing TaskStatus and the
 * list positions from the Intent, fills the header and calendar, and wires the buttons. Tapping an
 * allowed day opens TimeDialogFragment, and its callbacks store selectedDate and selectedTime for
 * the OK handler to build the request from. DueDateResponseHandler broadcasts the saved date on
 * success, or shows the conflict controls on an error.
 */
package com.torderel.android.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.DateConflict;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.fragment.CalendarFragment;
import com.torderel.android.ui.fragment.TimeDialogFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.util.DateUtils;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WBChangeDueDateActivity extends ToolbarActivity implements
        TimeDialogFragment.TimeDialogListener {

    private final String TAG2 = "WBChangeDueDateActivity";
    private final String ERROR_TAG = "Error";
    private CalendarFragment calendarFragment;
    /**
     * The day last chosen. It is set from the existing date, by auto-resolve or by onTimeSaved,
     * and onSelectDate compares it with the tapped day. The OK handler declares its own local of
     * the same name and reads the calendar's selection instead.
     */
    private DateTime selectedDate;
    /**
     * Either a single "hh:mm a" time or, for schedules, "start to end". The OK handler tells the
     * two apart by whether it contains "to". onTimeRemoved sets it to the empty string.
     */
    private String selectedTime;
    TextView dueDateText;
    private WBProgressView progressView;
    SimpleDateFormat dateFormat;
    private Button okButton;
    /**
     * True only when the event_type extra equals "e".
     */
    private boolean isSchedule;
    private SnackbarHelper messageDialog;
    private Button autoResolveButton;
    /**
     * When this is "supply_due_date", the screen runs in add mode and sends date_add even if a
     * date extra is present.
     */
    private String doerDateStatus = "";
    private CheckBox saveAnywayCheckBox;
    private String eventType;
    /**
     * The date the server suggests in a conflict error. Only handleError sets it, and only the
     * auto-resolve button reads it. onCreate declares a local of the same name, which leaves this
     * field untouched.
     */
    private Date dueDate;
    /**
     * A date4j pattern passed to DateTime.format. onCreate parses its output back with
     * displayPattern.
     */
    private String serverPattern = "YYYY-MM-DD hh:mm:ss";
    private String displayPattern = "yyyy-MM-dd HH:mm:ss";
    private String[] monthNames;
    /**
     * Midnight of the server's current day, in milliseconds. onSelectDate ignores any day that
     * starts before it.
     */
    private long minimumTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_due_date);
        messageDialog = new SnackbarHelper(this);

        Calendar serverCalendar = ServerTime.getServerCalendar();
        // Without server time there is no lower bound for the calendar, so the error is shown and
        // return stops the rest of setup.
        if (serverCalendar == null) { //error occured
            messageDialog.showErrorText("server time not available");
            finish();
            return;
        } else {
            // Zeroing the hour, minute, second and millisecond turns the server's current instant
            // into the start of that day.
            serverCalendar.set(Calendar.HOUR_OF_DAY, 0);
            serverCalendar.set(Calendar.MINUTE, 0);
            serverCalendar.set(Calendar.SECOND, 0);
            serverCalendar.set(Calendar.MILLISECOND, 0);
            minimumTime = serverCalendar.getTimeInMillis();
        }

        // Indexed with the 1-based date4j month minus one in onSelectDate.
        monthNames = getResources().getStringArray(R.array.months);

        Intent intent = getIntent();
        final Assignment doer = (Assignment) intent.getSerializableExtra("doer");
        final TaskStatus date = (TaskStatus) intent.getSerializableExtra("date");
        doerDateStatus = intent.getStringExtra("doerDateStatus");
        final String messageUid = intent.getStringExtra("MESSAGE_UID");
        // A position defaults to -1 when the extra is absent. All three positions are passed
        // unchanged to the response handler and then to the broadcast.
        final int flatPosition = intent.getIntExtra("flatview_position", -1);
        final int doerListPosition = intent.getIntExtra("DoerList_Position", -1);
        final int doerDatePosition = intent.getIntExtra("doerdate_position", -1);
        eventType = intent.getStringExtra("event_type");
        isSchedule = eventType.equals("e");

        // The save anyway checkbox and the auto-resolve button stay hidden until handleError
        // reveals them for a conflict response.
        saveAnywayCheckBox = (CheckBox) findViewById(R.id.chkSaveAnyway);
        saveAnywayCheckBox.setVisibility(View.GONE);
        autoResolveButton = (Button) findViewById(R.id.btnAutoResolve);
        autoResolveButton.setVisibility(View.GONE);

        TextView tvName = (TextView) findViewById(R.id.changeduedate_tv_name);
        tvName.setText(doer.getDisplayName());
        dueDateText = (TextView) findViewById(R.id.changeduedate_tv_date);
        progressView = (WBProgressView) findViewById(R.id.change_progress_bar);

        autoResolveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dueDate is null until a non-schedule conflict supplies one, so this button does
                // nothing before then.
                if (dueDate != null) {
                    Date tempDate = DateUtils.applyTimeZoneShift(dueDate);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
                    selectedDate = CalendarHelper.convertDateToDateTime(tempDate);
                    // Storing a plain single time, with no "to", makes the OK handler send it
                    // through normalizeTime.
                    selectedTime = timeFormat.format(tempDate);

                    // update the due date text
                    dateFormat = new SimpleDateFormat("'Due - 'hh:mm a',\n'EEE d MMMM y");
                    dueDateText.setText(dateFormat.format(tempDate));

                    // update the calendar
                    ArrayList<Date> selectedDates = new ArrayList<Date>();
                    selectedDates.add(tempDate);

                    // The calendar is reduced to the suggested day and scrolled to it. Both
                    // conflict controls are then hidden again.
                    calendarFragment.setSelectedDates(selectedDates);
                    calendarFragment.refreshView();
                    calendarFragment.moveToDate(selectedDates.get(0));
                    autoResolveButton.setVisibility(View.GONE);
                    saveAnywayCheckBox.setVisibility(View.GONE);
                }
            }
        });

        Bundle bundle = new Bundle();
        // This is the same add-mode test the OK handler uses to choose date_add. Here the calendar
        // opens on the server's current month with nothing selected.
        if (date == null ||
                (doerDateStatus != null && (doerDateStatus.equals("supply_due_date")))) {
            // set title
            if (isSchedule) {
                this.setTitle(getString(R.string.add_schedule_date));
            } else {
                this.setTitle(getString(R.string.add_due_date));
            }

            // set due date to empty
            dueDateText.setText("");

            // set current server date to the calendar
            Calendar serverTime = ServerTime.getServerCalendar();
            // Calendar.MONTH counts from 0, so adding one gives the 1–12 month the calendar
            // argument expects. For example, 0 for January becomes 1.
            bundle.putInt("month", serverTime.get(Calendar.MONTH) + 1);
            bundle.putInt("year", serverTime.get(Calendar.YEAR));
        } else {
            // set title
            if (isSchedule) {
                this.setTitle(getString(R.string.title_activity_wbchange_schedule_date));
            } else {
                this.setTitle(getString(R.string.title_activity_wbchange_due_date));
            }

            Calendar calendar = Calendar.getInstance();
            // The date4j end time is converted to milliseconds in the device's default zone, so
            // the Date and the Calendar describe the same local moment.
            calendar.setTimeInMillis(date.getEndDateTime().getMilliseconds(TimeZone.getDefault()));
            Date dueDate = calendar.getTime();

            // update due date text
            dateFormat = new SimpleDateFormat("'Due - 'hh:mm a',\n'EEE d MMMM y");
            dueDateText.setText(dateFormat.format(dueDate));

            ArrayList<String> selectedDates = new ArrayList<String>();
            // The existing end date is handed to the calendar fragment as a string in
            // serverPattern, so that day shows as selected.
            selectedDates.add(date.getEndDateTime().format(serverPattern));

            // set the due date's month & year to the calendar
            bundle.putInt("month", calendar.get(Calendar.MONTH) + 1);
            bundle.putInt("year", calendar.get(Calendar.YEAR));

            // initialize selected date, time local fields for later use
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            // selectedDate is seeded so that tapping the same day again reopens the picker with
            // the stored time.
            selectedDate = CalendarHelper.convertDateToDateTime(dueDate);
            Date start = null;
            // For schedules, the start is parsed and the header is rebuilt as "Due - start - end,
            // day", with AM and PM lowercased. selectedTime becomes "start to end". If parsing
            // fails, the single-time header set earlier stays and selectedTime is left unset.
            if (isSchedule) {
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(displayPattern);
                try {
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("'Due - 'hh:mm a' - '");
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("hh:mm a',\n'EEE d MMMM y");
                    start = simpleDateFormat2.parse(date.getStartDateTime().format(serverPattern));
                    String startTime = timeFormat.format(start);
                    String dateStringPart1 = dateFormat1.format(start);
                    String dateStringPart2 = dateFormat2.format(dueDate);
                    selectedTime = startTime + " to " + timeFormat.format(dueDate);
                    String duedateString = dateStringPart1 + dateStringPart2;
                    dueDateText.setText(duedateString.replaceAll("AM", "am").replaceAll("PM", "pm"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                selectedTime = timeFormat.format(dueDate);
            }
            bundle.putStringArrayList("selectedDates", selectedDates);
        }

        // Setup calendarFragment
        calendarFragment = new CalendarFragment();

        // After a restart, Caldroid restores its own saved state from the key. The swipe,
        // six-week, Sunday-start and minimum-date setup applies only on a fresh start.
        if (savedInstanceState != null) {
            calendarFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            bundle.putBoolean("enableSwipe", true);
            bundle.putBoolean("sixWeeksInCalendar", true);
            bundle.putInt("startDayOfWeek", CaldroidFragment.SUNDAY);
            calendarFragment.setArguments(bundle);
            calendarFragment.setMinDate(ServerTime.getServerDate());
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.changeduedate_ll_calendar, calendarFragment);
        fragmentTransaction.commit();

        // The listener is attached to the fragment instance itself, so it is in place whether or
        // not the state was restored.
        calendarFragment.setCaldroidListener(caldroidListener);
        okButton = (Button) findViewById(R.id.changeduedate_btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<DateTime> selectedDates = calendarFragment.getSelectedDates();
                JSONObject timeOperations = new JSONObject();

                // Only exactly one selected day builds a request. Zero days shows an error, and
                // more than one does nothing.
                if (selectedDates.size() == 1) {
                    JSONObject completeParams = new JSONObject();
                    JSONObject dateOperations = new JSONObject();

                    // single date selected
                    DateTime selectedDate = selectedDates.get(0);
                    String timeString = "";

                    if (!TextUtils.isEmpty(selectedTime)) {
                        // For a range, the text goes to timeOperations, keyed by the selected
                        // day's millisecond value, and timeString stays empty.
                        if (!selectedTime.contains("to"))
                            timeString = DateUtils.normalizeTime(selectedTime);
                        else {
                            try {
                                timeOperations.put(selectedDate.getMilliseconds(TimeZone.getDefault()) + "", selectedTime);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // With no time chosen, the hour and minute are zero-padded to two
                        // digits, so 9 and 5 become "09:05". This matches the HH:mm part of
                        // simpleDateFormat2.
                        timeString = String.format("%02d", selectedDate.getHour()) + ":" + String.format("%02d", selectedDate.getMinute());
                    }

                    // Builds "yyyy-MM-dd HH:mm" with two-digit month and day. For example, month
                    // 3, day 7 and timeString "14:05" give "yyyy-03-07 14:05". For a range,
                    // timeString is empty and the string ends in a space.
                    String dateString = selectedDate.getYear() + "-"
                            + String.format("%02d", selectedDate.getMonth()) + "-"
                            + String.format("%02d", selectedDate.getDay()) + " "
                            + timeString;

                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                    try {
                        String action = "";
                        // The edit path sends doer_date_uid, which is the existing date's
                        // timestamp millis as a string. Otherwise the operation is date_add.
                        if (date != null && (doerDateStatus == null || !doerDateStatus.equals("supply_due_date"))) {
                            action = "date_edit";
                            dateOperations.put("doer_date_uid", "" + date.getTimestampMillis());
                        } else
                            action = "date_add";

                        dateOperations.put("user_id", doer.getUserId());
                        // org.json's putOpt leaves out the alias key when the alias is null.
                        dateOperations.putOpt("alias", doer.getAlias());

                        if (!isSchedule) {
                            // end_dates is sent after DateUtils.undoTimeZoneShift. The past check
                            // below compares the unshifted parse with the device clock. Returning
                            // there means no request is made, even though end_dates was already
                            // put.
                            dateOperations.put("end_dates", simpleDateFormat2.format(DateUtils.undoTimeZoneShift(simpleDateFormat2.parse(dateString))));

                            if (simpleDateFormat2.parse(dateString).getTime() < new Date().getTime()) {
                                messageDialog.showErrorText(getString(R.string.duedate_before_currentdate));
                                return;
                            }
                        } else {
                            // formatTimeRanges gives text split on "|". One part means there is no
                            // end time, which is an error. Two parts are start and end, and each
                            // is shifted and checked against now. Any other count skips both
                            // checks. A ParseException here is only logged, and the request still
                            // goes ahead.
                            String result = DateUtils.formatTimeRanges(timeOperations).trim();
                            try {
                                String[] tempDateString = result.split("\\|");
                                if (tempDateString.length == 1) {
                                    messageDialog.showErrorMessage(ERROR_TAG, getString(R.string.event_endtime_missing));
                                    return;
                                } else if (tempDateString.length == 2) {
                                    Date tempDateStart = DateUtils.applyTimeZoneShift(simpleDateFormat2.parse(tempDateString[0]));
                                    Date tempDateENd = DateUtils.applyTimeZoneShift(simpleDateFormat2.parse(tempDateString[1]));
                                    if (tempDateStart.getTime() < new Date().getTime() || tempDateENd.getTime() < new Date().getTime()) {
                                        messageDialog.showErrorText(getString(R.string.scheduledate_before_currentdate));
                                        return;
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // The single operation is filed under key "0" of the parameters.
                        completeParams.put("0", dateOperations);

                        JSONObject dueDateParams;
                        // Only schedule requests carry dateString. Both kinds pass the save anyway
                        // checkbox state, which lets a retry go ahead despite a reported conflict.
                        if (isSchedule)
                            dueDateParams = ApiRequests.saveDoerDateOperation(messageUid, action, false, saveAnywayCheckBox.isChecked(), completeParams, timeOperations, dateString);
                        else
                            dueDateParams = ApiRequests.saveDoerDateOperation(messageUid, action, false, saveAnywayCheckBox.isChecked(), completeParams, timeOperations, null);
                        // The loading view stays on until the handler's handleSuccess or
                        // handleError turns it off.
                        progressView.setLoading(true, WBChangeDueDateActivity.this);
                        new ApiRequest<JSONObject>(WBChangeDueDateActivity.this,
                                dueDateParams,
                                "witty",
                                new DueDateResponseHandler(flatPosition,
                                        doerListPosition, doerDatePosition, doer.getUserId(), date)
                        );
                    } catch (Exception e) {
                        // Any exception before the request is constructed, such as a parse failure
                        // of dateString, is only logged, and no request is made.
                        e.printStackTrace();
                    }
                } else if (selectedDates.size() == 0) {
                    //show error message no date selected
                    messageDialog.showErrorMessage(ERROR_TAG,
                            isSchedule ? getString(R.string.pls_enter_valid_schedule) : getString(R.string.pls_enter_date));
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.changeduedate_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView ivThumb = (ImageView) findViewById(R.id.changeduedate_iv_thumb);

        // The thumbnail loads through Volley's ImageLoader, with the greyed logo shown both while
        // loading and on failure.
        WBApplication.getInstance().getImageLoader().get(doer.getThumbnailUrl(),
                com.android.volley.toolbox.ImageLoader.getImageListener(ivThumb, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
    }

    /**
     * Listener for caldroid
     */
    private CaldroidListener caldroidListener = new CaldroidListener() {

        // opens the time picker for a date that is not before the server's current day
        @Override
        public void onSelectDate(Date date, View view) {
            // Taps on days before the server's current day are silently ignored.
            if (minimumTime <= date.getTime()) {
                DateTime calendarDate = CalendarHelper.convertDateToDateTime(date);
                Bundle bundle = new Bundle();

                TimeDialogFragment timePicker = new TimeDialogFragment();
                bundle.putSerializable("datetime", calendarDate);
                bundle.putInt("day", calendarDate.getDay());
                // date4j months run from 1 to 12, so month 1 maps to index 0 of monthNames.
                bundle.putString("month", monthNames[calendarDate.getMonth() - 1]);
                bundle.putInt("year", calendarDate.getYear());

                // The stored time is offered only when the tapped day equals selectedDate and a
                // time exists. Otherwise the picker is flagged as a first pick.
                if (selectedDate != null && selectedDate.equals(calendarDate)
                        && !TextUtils.isEmpty(selectedTime)) {
                    bundle.putString("time", selectedTime);
                } else
                    bundle.putBoolean("isfirst", true);

                // Schedules get a start and end range picker, and due dates get a single time.
                if (isSchedule)
                    bundle.putBoolean("isTimeRange", true);
                else
                    bundle.putBoolean("isTimeRange", false);

                timePicker.setArguments(bundle);
                timePicker.setCancelable(true);
                timePicker.show(getFragmentManager(), "WBTimeDialogFragment");
            }
        }

    };

    /**
     * Inner class to handle the Response of due date request
     */
    private class DueDateResponseHandler implements ResponseCallback {

        /**
         * Holds the context of one request: the list positions, the original date and the doer,
         * which handleSuccess passes on in the broadcast.
         */
        private int flatPosition;
        private int doerListPosition;
        private TaskStatus doerDate;
        private int doerDatePosition;
        private String doerUid;
        /**
         * The existing date's timestamp millis, or 0 when there was no date. It is broadcast as
         * date_uid.
         */
        private long dateUid;
        /**
         * Filled from the response only for schedule edits.
         */
        private ArrayList<Assignment> doerList;

        @Override
        public void onError(Object error) {
            // The error object is cast to ApiError for handleError.
            ApiError apiError = (ApiError) error;
            handleError(apiError);
        }

        @Override
        public void onSuccess(Object response) {
            JSONObject responseMessage = (JSONObject) response;
            handleSuccess(responseMessage);
        }

        // accepts some parameters and assign to instance variables
        public DueDateResponseHandler(int flat, int doerList, int doerDate,
                                      String doerUid, TaskStatus date) {
            // The flat argument holds the flat view position, doerList holds the doer list
            // position and doerDate holds the doer date position.
            this.flatPosition = flat;
            this.doerListPosition = doerList;
            this.doerUid = doerUid;
            this.doerDate = date;
            this.doerDatePosition = doerDate;
            if (date != null)
                this.dateUid = date.getTimestampMillis();
            else
                this.dateUid = 0;
            this.doerList = new ArrayList<Assignment>();
        }

        // shows the result message, broadcasts the new date and closes the activity
        public void handleSuccess(JSONObject message) {
            try {
                // The loading view is turned off on both paths. A response without a "message" key
                // is only logged.
                progressView.setLoading(false, WBChangeDueDateActivity.this);
                messageDialog.showSuccess(message.getString("message"));

            } catch (JSONException e) {
                progressView.setLoading(false, WBChangeDueDateActivity.this);
                e.printStackTrace();
            }
            String action = "";
            // With no existing date and no "supply_due_date" status this is a first add. A
            // "supply_due_date" status also creates a fresh TaskStatus, because there is no
            // earlier date object to update.
            if (doerDate == null && !"supply_due_date".equals(doerDateStatus)) {
                action = "due_date_added";
                doerDate = new TaskStatus();
            } else if (doerDateStatus != null && doerDateStatus.equals("supply_due_date")) {
                action = "due_date_supplied";
                doerDate = new TaskStatus();
            } else
                action = "duedate_changed";

            try {
                // For a schedule edit, each entry of doer_list under keys "0" to "size-1" is
                // parsed into an Assignment for the broadcast.
                if (isSchedule && action == "duedate_changed") {
                    JSONObject jsonDoerList = message.optJSONObject("doer_list");
                    if (jsonDoerList != null) {
                        int size = jsonDoerList.length();
                        for (int i = 0; i < size; i++) {
                            Assignment assignment = new Assignment();
                            assignment.parseCourseName(jsonDoerList.getJSONObject(i + ""));
                            doerList.add(assignment);
                        }
                    }
                }
                // The saved date is read from doer_list."0".dates."0" into doerDate. If any key is
                // missing, the JSONException skips the broadcast, but the activity still closes
                // below.
                JSONObject dateObject = message.getJSONObject("doer_list").getJSONObject("0")
                        .getJSONObject("dates").getJSONObject("0");

                doerDate.loadFromJson(dateObject);
                broadcastResult(action);
            } catch (JSONException e) {
                Log.e(TAG2, "Not able to find new/added date");
                e.printStackTrace();
            }

            // Closing is delayed by 2000 ms, and it happens whether or not the broadcast was sent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }

        // broadcast the result to receivers
        private void broadcastResult(String action) {
            // The action string becomes the intent action, so a receiver can tell an added,
            // supplied or changed date apart.
            Intent intent = new Intent(action);
            intent.putExtra("DoerList_Position", doerListPosition);
            intent.putExtra("doerdate_position", doerDatePosition);
            intent.putExtra("flatview_position", flatPosition);
            intent.putExtra("doer_uid", doerUid);
            intent.putExtra("date", doerDate);
            // The parsed doer list is attached only for schedule edits, matching the step that
            // filled it.
            if (action == "duedate_changed" && isSchedule)
                intent.putExtra("doer_list", doerList);
            intent.putExtra("date_uid", dateUid);
            sendBroadcast(intent);
        }

        //show error message
        public void handleError(ApiError error) {
            // The loading view is cleared and the server's message shown before the conflict data
            // is examined.
            progressView.setLoading(false, WBChangeDueDateActivity.this);
            messageDialog.showErrorMessage(ERROR_TAG, error.message);
            ArrayList<DateConflict> doers = new ArrayList<>();
            try {
                if (error.data != null) {
                    JSONObject errorObject = null;
                    // due_date_conflicts holds entries keyed "0", "1" and so on. For due dates,
                    // all of them are parsed, and the first conflict's release date becomes
                    // dueDate for auto-resolve. For schedules, only the save anyway checkbox
                    // appears.
                    errorObject = error.data.optJSONObject("due_date_conflicts");
                    if (errorObject != null) {
                        int size = errorObject.length();
                        if (size > 0 && !isSchedule) {
                            for (int i = 0; i < size; i++) {
                                DateConflict dateInfo = new DateConflict();
                                try {
                                    doers.addAll(dateInfo.parseCourseName(errorObject.optJSONObject(i + "")));
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (doers.size() > 0) {
                                dueDate = (doers.get(0)).getDates().getReleaseDate();
                                saveAnywayCheckBox.setVisibility(View.VISIBLE);
                                autoResolveButton.setVisibility(View.VISIBLE);
                            }
                        } else if (size > 0) {
                            saveAnywayCheckBox.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Cancelling the picker keeps the current selection and time.
     */
    @Override
    public void onTimeCancelled(Bundle bundle) {

    }

    /**
     * @params bundle
     * @returns void
     * Method that receives time from the time dialog fragemnt and sets the selected date and time
     * for the calendar so that 12 hour time can be converted to 24 hour time later.
     */
    @Override
    public void onTimeSaved(Bundle bundle) {
        // A "newtime" value takes precedence over "time".
        if (bundle.containsKey("newtime"))
            selectedTime = bundle.getString("newtime");
        else
            selectedTime = bundle.getString("time");
        // The picked day replaces any earlier calendar selection, so the OK handler always sees
        // exactly one day after a save.
        selectedDate = (DateTime) bundle.getSerializable("datetime");
        ArrayList<Date> selectedDates = new ArrayList<Date>();
        selectedDates.add(CalendarHelper.convertDateTimeToDate(selectedDate));
        calendarFragment.setSelectedDates(selectedDates);
        calendarFragment.moveToDate(selectedDates.get(0));
        calendarFragment.refreshView();
    }

    @Override
    public void onTimeRemoved(Bundle bundle) {
        // Clearing both the time and the selection means a later OK tap reports that no date is
        // selected. The calendar scrolls back to the server's current date.
        selectedTime = "";
        calendarFragment.setSelectedDates(new ArrayList<Date>());
        calendarFragment.moveToDate(ServerTime.getServerDate());
        calendarFragment.refreshView();
    }
}
