/*
 * Shows the options for one assignee's date entry on a message: marking one of its probable
 * statuses, changing, removing or adding a due date, and adding or removing the assignee. onCreate
 * reads everything from the arguments bundle, and onCreateView builds the rows, with visibility
 * decided by rights flags, event versus task type, and the date's state. Date and add-assignee
 * actions launch activities and dismiss the dialog. Status, date-removal and assignee-removal
 * actions send API requests whose inner callback classes clear requestPending, hide the progress
 * bar, notify the change listener, update the local model or send broadcasts, then dismiss.
 * requestPending is shared by every click handler, so only one action starts per dialog.
 */
package com.torderel.android.detail;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hirondelle.date4j.DateTime;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.adapter.WBViewDoerDatesWithoutDoerAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.DoerDeleteRequest;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.ProbableStatus;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.SnackbarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DoerDateOptionsDialog extends DialogFragment {

    /**
     * Used as the title for error messages shown by DueDateUpdateListener and
     * RemoveDueDateListener.
     */
    private final String errorTitle = "Error";
    /**
     * Assignment read from the "doer" argument; applyStatusUpdate edits its due-date list in
     * place.
     */
    private Assignment doer;
    /**
     * The date entry this dialog acts on; applyStatusUpdate replaces it with the updated entry so
     * later broadcasts carry the new state.
     */
    private TaskStatus doerDate;
    /**
     * The position fields default to -1 when absent and are only passed on to activities,
     * broadcasts and the change listener.
     */
    private int flatViewPosition;
    private String messageUid;
    private View markDivider;
    private TextView markTextView, changeDueDateView, removeDueDateView, addDueDateView, addDoerView, removeDoerView;
    private LinearLayout changeDateLayout, removeDateLayout, addDateLayout, addDoerLayout, removeDoerLayout;
    private DoerDateChangeListener changeListener;
    /**
     * Set through setChangeListener; after a date removal, a broadcast is sent only when this is
     * true or the response holds "DYTBD".
     */
    private boolean refreshFlag;
    private String doerUid;
    private int doerListPosition, doerDatePosition;
    private boolean hasRights, hasDeleteRights;
    private String eventType;
    private boolean isEventType;
    private SnackbarHelper dialogHelper;
    private boolean canAddDoer;
    private String teamId, doerAlias, messageAlias;
    /**
     * Stays null when the date has no end date, which makes isStatusAllowed accept every status.
     */
    private Boolean hasDate;
    private final String logTag = "WBDoerDateOptions";
    /**
     * Lowercase, underscore forms offered for event dates whose end is still ahead of server time.
     */
    private HashSet<String> allowedStatuses;
    /**
     * Offered for event dates whose end has passed; "cancelled" appears in both sets.
     */
    private HashSet<String> attendedStatuses;
    private WorkStatusHelper statusHelper;
    private ProgressBar progressBar;
    /**
     * Set true by whichever action runs first and reset only in the network callbacks; actions
     * that launch an activity never reset it and dismiss the dialog instead.
     */
    private boolean requestPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // The bundle must hold "doer", "DOERDATE" and "event_type", since eventType.equals and
        // doer.getUserId are called without null checks.
        Bundle args = getArguments();
        doer = (Assignment) args.getSerializable("doer");
        doerDate = (TaskStatus) args.getSerializable("DOERDATE");
        messageUid = args.getString("MESSAGE_UID");
        eventType = args.getString("event_type");
        doerDatePosition = args.getInt("doerdate_position", -1);
        // Only the exact value "e" selects event wording and event status filtering.
        isEventType = eventType.equals("e");
        doerUid = doer.getUserId();
        statusHelper = new WorkStatusHelper(getActivity());
        flatViewPosition = args.getInt("flatview_position", -1);
        doerListPosition = args.getInt("DoerList_Position", -1);
        hasRights = args.getBoolean("has_rights", false);
        hasDeleteRights = args.getBoolean("has_delete_doer_rights", false);
        canAddDoer = args.getBoolean("doer_add_rights", false);
        dialogHelper = new SnackbarHelper(getActivity());
        // These string arguments default to the empty string, so later equalsIgnoreCase and
        // putExtra calls get a non-null value.
        teamId = args.getString("team_id", "");
        messageAlias = args.getString("message_alias", "");
        doerAlias = args.getString("doer_alias", "");

        Log.d(logTag, "flatViewPosition = " + flatViewPosition);

        // Entries are compared after isStatusAllowed normalizes a label, e.g. "Will Attend"
        // becomes "will_attend".
        allowedStatuses = new HashSet<>();
        allowedStatuses.add("will_attend");
        allowedStatuses.add("pass");
        allowedStatuses.add("cancelled");

        attendedStatuses = new HashSet<>();
        attendedStatuses.add("attended");
        attendedStatuses.add("did_not_show_up");
        attendedStatuses.add("cancelled");

        requestPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against any
        // container.
        View view = inflater.inflate(R.layout.fragment_doerdateoptions, null);
        LinearLayout lnLayout = (LinearLayout) view.findViewById(R.id.doerdateoption_ll_status);
        FrameLayout footerFrame = (FrameLayout) view.findViewById(R.id.doer_status_footer_load_more_retry);
        markTextView = (TextView) view.findViewById(R.id.txtmark);
        markDivider = view.findViewById(R.id.vwmark);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // One params object is shared by every status row added below.
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        List<ProbableStatus> probableStatuses = doerDate.getProbableStatuses();
        final int size = probableStatuses.size();

        //Taking selectable background from Theme
        TypedValue typedValue = new TypedValue();
        DoerDateOptionsDialog.this.getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        changeDueDateView = (TextView) view.findViewById(R.id.doerdateoption_tv_changeduedate);
        removeDueDateView = (TextView) view.findViewById(R.id.doerdateoption_tv_removeduedate);
        addDueDateView = (TextView) view.findViewById(R.id.doerdateoption_tv_addduedate);
        addDoerView = (TextView) view.findViewById(R.id.doerdateoption_tv_adddoer);
        removeDoerView = (TextView) view.findViewById(R.id.doerdateoption_tv_removedoer);
        changeDateLayout = (LinearLayout) view.findViewById(R.id.doerdateoption_ll_changeduedate);
        removeDateLayout = (LinearLayout) view.findViewById(R.id.doerdateoption_ll_removeduedate);
        addDateLayout = (LinearLayout) view.findViewById(R.id.doerdateoption_ll_addduedate);
        addDoerLayout = (LinearLayout) view.findViewById(R.id.doerdateoption_ll_adddoer);
        removeDoerLayout = (LinearLayout) view.findViewById(R.id.doerdateoption_ll_removedoer);

        // Events use schedule and invitee wording; tasks use due-date wording and the assignee
        // alias.
        if (isEventType) {
            changeDueDateView.setText(getString(R.string.change_schedule_date));
            removeDueDateView.setText(getString(R.string.remove_schedule_date));
            addDoerView.setText(getString(R.string.txt_add_invitee));
            addDueDateView.setText(getString(R.string.add_invitee_date));
            removeDoerView.setText(getString(R.string.txt_remove_invitee));
        } else {
            changeDueDateView.setText(getString(R.string.change_due_date));
            removeDueDateView.setText(getString(R.string.remove_due_date));

            // When the alias equals the default assignee string, the plain labels are used;
            // otherwise the alias is formatted into them.
            if (doerAlias.equalsIgnoreCase(getString(R.string.doer))) {
                addDoerView.setText(getString(R.string.txt_add_doer));
                removeDoerView.setText(getString(R.string.txt_remove_doer));
            } else {
                addDoerView.setText(getString(R.string.txt_add_alias_doer, doerAlias));
                removeDoerView.setText(getString(R.string.txt_remove_alias_doer, doerAlias));
            }
            addDueDateView.setText(getString(R.string.add_due_date));
        }

        // Based on the unfiltered list; rows removed later by isStatusAllowed do not affect this
        // header.
        if (probableStatuses.size() == 0) {
            markTextView.setVisibility(View.GONE);
            markDivider.setVisibility(View.GONE);
        } else {
            markTextView.setVisibility(View.VISIBLE);
            markDivider.setVisibility(View.VISIBLE);
        }

        TextView endDateTextView = (TextView) view.findViewById(R.id.doerdateoption_tv_enddate);

        addDoerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs canAddDoer; the activity is started from the host activity with request
                // code 303, so the host, not this fragment, receives the result.
                if (canAddDoer && !requestPending) {
                    requestPending = true;
                    Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
                    intent.putExtra("create_view", CreateTaskActivity.CreateMode.ADD_DOER);
                    // The event alias is passed only for events; tasks get a null extra.
                    intent.putExtra("event-type",
                            eventType.equals("e") ? messageAlias : null);
                    intent.putExtra("doer_alias", doerAlias);
                    intent.putExtra("message_uid", messageUid);
                    intent.putExtra("team_id", teamId);
                    getActivity().startActivityForResult(intent, 303);
                    dismiss();
                }
            }
        });

        removeDoerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other actions, the dialog stays open with the progress bar showing
                // until DoerDeleteListener answers.
                if (hasDeleteRights && !requestPending) {
                    requestPending = true;
                    progressBar.setVisibility(View.VISIBLE);
                    DoerDeleteRequest deleteRequest = new DoerDeleteRequest(getActivity(),
                            new DoerDeleteListener(doerUid, doerListPosition));
                    deleteRequest.deleteDoer(messageUid, doerUid);
                }
            }
        });

        DateTime endDate = doerDate.getEndDateTime();
        DateTime startDate = doerDate.getStartDateTime();

        if (endDate != null) {
            // True only when the end date lies after the server time. For events
            // this picks allowedStatuses over attendedStatuses in isStatusAllowed.
            hasDate = endDate.compareTo(ServerTime.getServerDateTime()) > 0;

            Calendar endCal = Calendar.getInstance();
            Calendar startCal = Calendar.getInstance();
            // startDate is read whenever endDate exists, so both are expected together; each is
            // converted to millis in the device's default time zone.
            endCal.setTimeInMillis(endDate.getMilliseconds(TimeZone.getDefault()));
            startCal.setTimeInMillis(startDate.getMilliseconds(TimeZone.getDefault()));

            Date endDate1 = endCal.getTime();
            Date startDate1 = startCal.getTime();

            String dateString;
            if (!isEventType) {
                // Tasks show only the end: "Due - 02:05 PM," then a newline and the weekday, day
                // number, full month name and year.
                SimpleDateFormat endDateFormat = new SimpleDateFormat("'Due - 'hh:mm a',\n'EEE d MMMM y");
                dateString = endDateFormat.format(endDate1);
            } else {
                // Events show a time range, e.g. "Due - 09:00 AM - 10:30 AM," followed by the
                // end's date on a new line.
                SimpleDateFormat startDateFormat = new SimpleDateFormat("'Due - 'hh:mm a' - '");
                SimpleDateFormat endDateFormat = new SimpleDateFormat("hh:mm a',\n'EEE d MMMM y");
                dateString = startDateFormat.format(startDate1)
                        + endDateFormat.format(endDate1);
            }
            // Lowercases the markers, turning "02:05 PM" into "02:05 pm".
            endDateTextView.setText(dateString.replaceAll("AM", "am").replaceAll("PM", "pm"));
            endDateTextView.setVisibility(View.VISIBLE);
        } else {
            endDateTextView.setVisibility(View.GONE);
        }

        // Clears earlier rows so a rebuilt view does not list statuses twice.
        if (lnLayout.getChildCount() > 0) {
            lnLayout.removeAllViews();
        }

        for (int i = 0; i < size; i++) {
            final ProbableStatus probableStatus = probableStatuses.get(i);

            // Statuses rejected for the event's time state get neither a row nor a divider.
            if (isStatusAllowed(probableStatus.getStatus())) {
                TextView txtStatus = new TextView(getActivity());
                txtStatus.setLayoutParams(LLParams);

                //Status icon on the left
                txtStatus.setCompoundDrawablesWithIntrinsicBounds(
                        statusHelper.getImageForStatus(probableStatus.getStatusType()), null, null, null);
                // Padding and margin numbers here are raw pixels, not density-scaled values.
                txtStatus.setCompoundDrawablePadding(20);
                txtStatus.setText(probableStatus.getStatus());
                txtStatus.setTextColor(statusHelper.getColorForStatus(probableStatus.getStatusType()));

                //Divider View
                View divider = new View(getActivity());
                LinearLayout.LayoutParams lLParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                lLParams1.setMargins(10, 12, 10, 12);
                divider.setLayoutParams(lLParams1);
                divider.setBackgroundColor(getActivity().getResources().getColor(R.color.wb_lightest_grey));

                int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.dv_mark_status_padding);
                txtStatus.setPadding(padding, padding, padding, padding);
                txtStatus.setBackgroundResource(R.drawable.gray_selector);

                txtStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!requestPending) {
                            requestPending = true;
                            footerFrame.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);

                            // The body carries the message uid, the chosen label and this date's
                            // timestamp; the user id is sent only when the assignee already has
                            // due dates, otherwise null.
                            JSONObject changeStatusObj = ApiRequests.changeDoerStatus(messageUid,
                                    probableStatus.getStatus(), doerDate.getTimestampMillis(),
                                    doer.getDueDates().size() > 0 ? doer.getUserId() : null);
                            // The request object is not kept; its outcome arrives through
                            // DueDateUpdateListener.
                            new ApiRequest<JSONObject>(getActivity(), changeStatusObj,
                                    "witty", new DueDateUpdateListener());
                        }
                    }
                });

                //Adding views to layout
                lnLayout.addView(txtStatus);

                //Adding divider between statuses
                if (i != size - 1)
                    lnLayout.addView(divider);
            }
        }

        // Tasks need only canAddDoer; events also need more than one due date, so an event with
        // exactly 1 date hides this row.
        if (((canAddDoer && !isEventType) || (isEventType && canAddDoer && doer.getDueDates().size() > 1))) {
            removeDateLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.doerdateoption_tv_removeduedate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!requestPending) {
                        requestPending = true;
                        // The timestamp is sent as a string, built by concatenating with "".
                        JSONObject deleteObj = ApiRequests.deleteDoerDate(messageUid, "" + doerDate.getTimestampMillis());
                        progressBar.setVisibility(View.VISIBLE);
                        new ApiRequest<JSONObject>(getActivity(), deleteObj, "witty",
                                new RemoveDueDateListener());
                    }
                }
            });
        } else {
            removeDateLayout.setVisibility(View.GONE);
        }

        // Shown on rights alone here; the status and missing-date checks further down can hide it
        // again.
        if (canAddDoer) {
            changeDateLayout.setVisibility(View.VISIBLE);
            // The activity receives the full doer, date and positions so it can edit this entry
            // and locate it in the lists.
            view.findViewById(R.id.doerdateoption_tv_changeduedate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!requestPending) {
                        requestPending = true;
                        dismiss();
                        Intent changeDateActivity = new Intent(getActivity(), WBChangeDueDateActivity.class);
                        changeDateActivity.putExtra("doer", doer);
                        changeDateActivity.putExtra("date", doerDate);
                        changeDateActivity.putExtra("MESSAGE_UID", messageUid);
                        changeDateActivity.putExtra("event_type", eventType);
                        changeDateActivity.putExtra("flatview_position", flatViewPosition);
                        changeDateActivity.putExtra("DoerList_Position", doerListPosition);
                        changeDateActivity.putExtra("doerdate_position", doerDatePosition);
                        getActivity().startActivity(changeDateActivity);
                    }
                }
            });
        } else {
            changeDateLayout.setVisibility(View.GONE);
        }

        // The listener is always attached; whether the row is visible is decided further down.
        view.findViewById(R.id.doerdateoption_tv_addduedate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!requestPending) {
                    requestPending = true;
                    Intent addDueDateIntent = new Intent(getActivity(), WBChangeDueDateActivity.class);
                    addDueDateIntent.putExtra("doer", doer);
                    addDueDateIntent.putExtra("doerDateStatus", "supply_due_date");
                    addDueDateIntent.putExtra("MESSAGE_UID", messageUid);
                    addDueDateIntent.putExtra("flatview_position", flatViewPosition);
                    addDueDateIntent.putExtra("event_type", eventType);
                    addDueDateIntent.putExtra("DoerList_Position", doerListPosition);
                    // Started from the fragment itself, while the change-date action starts from
                    // the host activity.
                    DoerDateOptionsDialog.this.startActivity(addDueDateIntent);
                    dismiss();
                }
            }
        });

        // These checks run after the rights checks and override them: reviewed tasks lose change
        // and remove, cancelled events lose change only.
        if (!isEventType) {
            if (doerDate.getStatusType().equals("reviewed") || doerDate.resolveDisplayStatus().equals("reviewed")) {
                changeDateLayout.setVisibility(View.GONE);
                removeDateLayout.setVisibility(View.GONE);
            }
        } else if (isEventType) {
            // Either the raw status type or the resolved display status being "cancelled" is
            // enough to hide the change row.
            if (isEventType && doerDate.getStatusType().equals("cancelled") || doerDate.resolveDisplayStatus().equals("cancelled")) {
                changeDateLayout.setVisibility(View.GONE);
            }
        }

        // No due dates, or a missing start or end date, hides change and remove whatever the
        // rights are.
        if (doer.getDueDates().size() == 0 || doerDate.getStartDate() == null || doerDate.getEndDate() == null) {
            changeDateLayout.setVisibility(View.GONE);
            removeDateLayout.setVisibility(View.GONE);
        }

        // Adding an assignee is offered only when this one has no due dates yet and there are
        // statuses to mark.
        if (doer.getDueDates().size() == 0 && doerDate.getProbableStatuses().size() > 0)
            addDoerLayout.setVisibility(View.VISIBLE);
        else addDoerLayout.setVisibility(View.GONE);

        // Add-date shows for the current user when the entry lacks a start or end, or, when an end
        // date exists, for the current user or anyone with canAddDoer.
        if ((doer.getDueDates().size() > 0 && (doerDate.getStartDate() == null || doerDate.getEndDate() == null)
                && doer.getUserId().equals(AppSettings.getCurrentUser().getUserId())))
            addDateLayout.setVisibility(View.VISIBLE);
        else if (doer.getDueDates().size() > 0 && doerDate.getEndDate() != null &&
                (doer.getUserId().equals(AppSettings.getCurrentUser().getUserId()) || canAddDoer))
            addDateLayout.setVisibility(View.VISIBLE);
        else
            addDateLayout.setVisibility(View.GONE);

        // Follows hasDeleteRights alone; the click handler checks the same flag again.
        if (hasDeleteRights) removeDoerLayout.setVisibility(View.VISIBLE);
        else removeDoerLayout.setVisibility(View.GONE);

        return view;
    }

    /**
     * Normalizes the label, then allows everything for tasks or dateless entries; for events it
     * uses allowedStatuses before the end date and attendedStatuses after it. Example: "Did Not
     * Show Up" becomes "did_not_show_up" and is listed only once the end has passed.
     */
    private boolean isStatusAllowed(String status) {
        status = status.replace(" ", "_").toLowerCase();
        return hasDate == null || !isEventType ? true : hasDate ?
                allowedStatuses.contains(status) : attendedStatuses.contains(status);
    }

    /**
     * requestRefresh is read only by RemoveDueDateListener; the listener itself is used by both
     * the status-change and removal callbacks.
     */
    public void setChangeListener(DoerDateChangeListener changeListener, boolean requestRefresh) {
        this.changeListener = changeListener;
        this.refreshFlag = requestRefresh;
    }

    /**
     * Finds the entry in the assignee's list whose timestamp matches doerDate, copies in the
     * status type, the "status" string as the date uid and the parsed probable statuses, and also
     * builds a fresh TaskStatus from the same JSON.
     */
    private void applyStatusUpdate(JSONObject doerObj) {
        ArrayList<TaskStatus> doerDates = doer.getDueDates();

        int size = doerDates.size();
        TaskStatus doerDateObj = new TaskStatus();
        TaskStatus currentDoerDate = null;

        for (int i = 0; i < size; i++) {
            currentDoerDate = doerDates.get(i);
            if (currentDoerDate.getTimestampMillis() == doerDate.getTimestampMillis()) {
                try {
                    currentDoerDate.setStatusType(doerObj.getString("status_type"));
                    currentDoerDate.setDoerDateUid(doerObj.getString("status"));
                    currentDoerDate.setProbableStatuses(ProbableStatus.parseAll(doerObj.getJSONObject("probable_statuses")));

                    // A JSONException here is only logged, so fields set before the failure stay
                    // on the entry.
                    doerDateObj.loadFromJson(doerObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The fresh object replaces the list entry only when it supplies a start or end
                // date the existing entry lacks.
                if ((currentDoerDate.getStartDate() == null && doerDateObj.getStartDate() != null) ||
                        (currentDoerDate.getEndDate() == null && doerDateObj.getEndDate() != null))
                    currentDoerDate = doerDateObj;

                doerDates.set(i, currentDoerDate);
                break;
            }
        }

        // With an empty list, the parsed entry is inserted at index 0 and becomes doerDate.
        if (size == 0) try {
            doerDateObj.loadFromJson(doerObj);
            doer.getDueDates().add(0, doerDateObj);
            doerDate = doerDateObj;
        } catch (JSONException e) {
            e.printStackTrace();
            doerDate = currentDoerDate;
        }
        else doerDate = currentDoerDate;

        // Sent after doerDate is reassigned, so receivers get the updated entry.
        sendUpdateBroadcast("date_list_update");
    }

    /**
     * Extras let receivers find the row by flat position, assignee uid, list position and date
     * position.
     */
    private void sendUpdateBroadcast(String intentAction) {
        Intent refreshDateListIntent = new Intent(intentAction);
        refreshDateListIntent.putExtra("flatview_position", flatViewPosition);
        refreshDateListIntent.putExtra("doer_uid", doer.getUserId());
        refreshDateListIntent.putExtra("DoerList_Position", doerListPosition);
        refreshDateListIntent.putExtra("doerdate_position", doerDatePosition);
        refreshDateListIntent.putExtra("DOERDATE", doerDate);
        getActivity().sendBroadcast(refreshDateListIntent);
    }

    /**
     * Same extras as sendUpdateBroadcast plus the status object as a JSON string, since a
     * JSONObject cannot be put in an Intent directly.
     */
    private void sendStatusBroadcast(String intentAction, JSONObject doer_list) {
        Intent refreshDateListIntent = new Intent(intentAction);
        refreshDateListIntent.putExtra("flatview_position", flatViewPosition);
        refreshDateListIntent.putExtra("doer_uid", doer.getUserId());
        refreshDateListIntent.putExtra("DoerList_Position", doerListPosition);
        refreshDateListIntent.putExtra("doerdate_position", doerDatePosition);
        refreshDateListIntent.putExtra("DOERDATE", doerDate);
        refreshDateListIntent.putExtra("status_obj", doer_list.toString());
        getActivity().sendBroadcast(refreshDateListIntent);
    }

    /**
     * onDateChanged follows a date removal; onDateChangedWithStatus follows a status change and
     * passes the raw response.
     */
    public interface DoerDateChangeListener {
        public void onDateChanged(int groupPosition, int childPosition, String entityUid, long doerDateTimeStamp);

        public void onDateChangedWithStatus(int groupPosition, int childPosition,
                                            String entityUid, long doerDateTimeStamp, JSONObject statusObj);
    }

    /**
     * Callback for assignee removal; onError expects an ApiError and onSuccess a JSONObject, and
     * both casts fail on other types.
     */
    private class DoerDeleteListener implements ResponseCallback {
        private String doerUid;
        private int doerListPosition;

        public DoerDeleteListener(String doerUid, int doerListPosition) {
            this.doerUid = doerUid;
            this.doerListPosition = doerListPosition;
        }

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public void handleSuccess(final JSONObject result) {
            requestPending = false;
            progressBar.setVisibility(View.GONE);
            // Broadcast under "wb.doer.delete" so list screens can drop the assignee at the given
            // positions.
            Intent deleteDoerIntent = new Intent("wb.doer.delete")
                    .putExtra("message_uid", messageUid)
                    .putExtra("doer_uid", doerUid)
                    .putExtra("DoerList_Position", doerListPosition)
                    .putExtra("flatview_position", flatViewPosition);

            // The optional "DYTBD" object is forwarded as a string under "status_obj".
            if (result.has("DYTBD")) {
                deleteDoerIntent.putExtra("status_obj",
                        result.optJSONObject("DYTBD").toString());
            }

            getActivity().sendBroadcast(deleteDoerIntent);
            dismiss();
        }

        /**
         * Clears the guard and shows the server message before dismissing.
         */
        public void handleError(ApiError error) {
            requestPending = false;
            progressBar.setVisibility(View.GONE);
            dialogHelper.showErrorText(error.message);
            dismiss();
        }
    }

    /**
     * Callback for the status change sent from a status row.
     */
    private class DueDateUpdateListener implements ResponseCallback {

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) throws JSONException {
            handleSuccess((JSONObject) result);
        }

        /**
         * The listener, if any, is told first with the raw response; the local model is then
         * updated only when the listener is one of the two adapter types or when there is no
         * listener at all.
         */
        public void handleSuccess(JSONObject result) throws JSONException {
            JSONObject changeObj = result;
            requestPending = false;

            if (changeListener != null) {
                Log.d(logTag, "listener not null");
                changeListener.onDateChangedWithStatus(flatViewPosition, doerListPosition, doerUid,
                        doerDate.getTimestampMillis(), changeObj);

                if (changeListener instanceof WBViewDoerDatesWithoutDoerAdapter ||
                        changeListener instanceof ActionDetailAdapter) {
                    Log.d(logTag, "listener is of doerlist");
                    // For a date whose timestamp is 0, the entry is taken from
                    // doer_list["0"].dates["0"] instead of the top-level response.
                    if (changeObj.has("doer_list") &&
                            doerDate.getTimestampMillis() == 0) {
                        applyStatusUpdate(changeObj.getJSONObject("doer_list")
                                .getJSONObject("0")
                                .getJSONObject("dates")
                                .optJSONObject("0"));
                    } else applyStatusUpdate(changeObj);
                }
            } else {
                Log.d(logTag, "listener null");
                if (changeObj.has("doer_list") &&
                        doerDate.getTimestampMillis() == 0) {
                    applyStatusUpdate(changeObj.getJSONObject("doer_list").getJSONObject("0")
                            .getJSONObject("dates")
                            .optJSONObject("0"));
                } else applyStatusUpdate(changeObj);
            }

            // Hidden only after the model update and broadcast, just before dismissal.
            progressBar.setVisibility(View.GONE);
            dismiss();
        }

        /**
         * Clears the guard and hides the progress bar before dismissing, then shows the server
         * message under errorTitle.
         */
        public void handleError(ApiError error) {
            requestPending = false;
            progressBar.setVisibility(View.GONE);
            dismiss();
            if (error.code == -60001) {
                dialogHelper.showErrorMessage(errorTitle, error.message);
            } else dialogHelper.showErrorMessage(errorTitle, error.message);
        }
    }

    /**
     * Callback for the date removal sent from the remove-date row.
     */
    public class RemoveDueDateListener implements ResponseCallback {

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public void handleError(ApiError error) {
            requestPending = false;
            progressBar.setVisibility(View.GONE);

            // Error code -32003 with that exact message text gets a generic retry message; every
            // other error shows the server's own message.
            if (error.code == -32003 && error.message.contains("provide valid doer date uid"))
                dialogHelper.showErrorText("Something went wrong, please try again later.");
            else dialogHelper.showErrorMessage(errorTitle, error.message);

            dismiss();
        }

        /**
         * The listener gets the removed date's timestamp; "date_list_remove" is broadcast only
         * when refreshFlag is set or the response holds "DYTBD", and in the latter case that
         * object is forwarded.
         */
        public void handleSuccess(JSONObject result) {
            requestPending = false;
            progressBar.setVisibility(View.GONE);

            if (changeListener != null) {
                changeListener.onDateChanged(flatViewPosition, doerListPosition, doerUid, doerDate.getTimestampMillis());
            }
            if (refreshFlag || result.has("DYTBD")) {
                if (result.has("DYTBD"))
                    sendStatusBroadcast("date_list_remove", result.optJSONObject("DYTBD"));
                else sendUpdateBroadcast("date_list_remove");
            }

            dismiss();
        }
    }
}
