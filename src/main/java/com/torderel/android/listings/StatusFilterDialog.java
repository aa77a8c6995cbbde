/*
 * A dialog that lists status choices for either the "Work" or the "Events" listing, chosen by the
 * "TYPE" argument, and on a tap writes the chosen status code into the host activity's filter
 * under "status_type". onCreateView first fills the list through addWorkStatuses or
 * addEventStatuses, then builds the adapter, so row positions line up with the list order. The
 * click handler maps the tapped position to a code, stores it, posts a TeamSelection on the
 * application bus and dismisses. onDismiss then calls any listener given to setOnDismissListener.
 * Arguments must be set before the fragment is created, because onCreate reads them.
 */
package com.torderel.android.listings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.StatusListAdapter;
import com.torderel.android.model.LabeledRange;
import com.torderel.android.model.TeamSelection;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusFilterDialog extends DialogFragment {

    private StatusListAdapter adapter;
    private View rootView;
    private ListView statusList;
    /**
     * Row order is significant: the Work click handler maps a position straight to a code, so this
     * list and that switch must stay in the same order.
     */
    private ArrayList<LabeledRange> statuses;
    /**
     * Expected to be "Work" or "Events"; any other value leaves the list empty.
     */
    private String statusType;
    private DialogInterface.OnDismissListener dismissListener;


    /**
     * Optional; onDismiss calls it after the fragment's own dismissal handling, so set it before
     * showing the dialog.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener){this.dismissListener=dismissListener;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: arguments must carry "TYPE", otherwise statusType is null and the equals
        // check in onCreateView throws.
        statusType = getArguments().getString("TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.work_status_popup, container, false);
        statusList = (ListView) rootView.findViewById(R.id.list_work_status);
        statuses = new ArrayList<>();

        ((TextView) rootView.findViewById(R.id.tv_title)).setText("Select single status type");
        if (statusType.equals("Work")) {
            addWorkStatuses();
        } else if (statusType.equals("Events")) {
            addEventStatuses();
        }
        adapter = new StatusListAdapter(getActivity(), statuses);
        statusList.setAdapter(adapter);
        // Runs inside onCreateView, before the fragment's view is placed into the dialog; the
        // window feature has to be requested before content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        AdapterView.OnItemClickListener statusClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Always marked selected. The teamId and the selected range are filled in only
                // after the filter has been written.
                TeamSelection sel = new TeamSelection();
                sel.setSelected(true);
                JSONObject statusObj = new JSONObject();
                try {
                    if (statusType.equals("Work")) {

                        // Work codes come from the position alone. For example, tapping the third
                        // row (position 2) stores {"0":"over_due"}. Position 9 exists only when
                        // the tenth row was added, that is, when "is_doer_you" was false.
                        switch (position) {
                            case 0:
                                statusObj.put("0", "created");
                                break;
                            case 1:
                                statusObj.put("0", "started");
                                break;
                            case 2:
                                statusObj.put("0", "over_due");
                                break;
                            case 3:
                                statusObj.put("0", "done");
                                break;
                            case 4:
                                statusObj.put("0", "done_on_time");
                                break;
                            case 5:
                                statusObj.put("0", "done_liberally");
                                break;
                            case 6:
                                statusObj.put("0", "reviewed");
                                break;
                            case 7:
                                statusObj.put("0", "cancelled");
                                break;
                            case 8:
                                statusObj.put("0", "doer_without_date");
                                break;
                            case 9:
                                statusObj.put("0", "doer_to_be_decided");
                                break;
                        }
                        // The Work path requires the host to be a WBTabAnimationActivity; any
                        // other host makes this cast throw.
                        WBTabAnimationActivity tab = (WBTabAnimationActivity) getActivity();
                        tab.workFilter.putFilter("status_type", statusObj);
                    } else if (statusType.equals("Events")) {
                        // Events rows carry their own code, passed as the last constructor
                        // argument in addEventStatuses. For example, with event_state "future"
                        // position 1 is "Will attend", which stores "done".
                        statusObj.put("0", statuses.get(position).getNote());
                        ((MoreTabActivity) getActivity()).filterState.putFilter("status_type", statusObj);
                    }
                    // The type is sent as the team id so that subscribers can tell which listing
                    // the selection belongs to; EventListingFragment reacts only to "Events".
                    sel.setTeamId(statusType);
                    sel.setSelection(statuses.get(position));
                    // The filter is already stored before this post and before the dismiss, so
                    // both the bus subscribers and the dismiss listener see the new "status_type".
                    WBApplication.getInstance().getBus().post(sel);
                    getDialog().dismiss();
                } catch (JSONException e) {
                }
            }
        };
        statusList.setOnItemClickListener(statusClick);

        return rootView;
    }
    /**
     * Forwards the dismissal to the optional listener after the framework has handled it; does
     * nothing extra when no listener is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        if(dismissListener!=null){
            dismissListener.onDismiss(dialog);
        }

    }
    /**
     * Builds nine fixed Work rows plus a tenth "doer to be decided" row. Each LabeledRange takes
     * the display text, the string id, a colour and an icon.
     */
    private void addWorkStatuses() {
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_created),
                R.string.filter_work_status_created,
                R.color.created,
                R.drawable.created));

        statuses.add(new LabeledRange(getString(R.string.filter_work_status_started),
                R.string.filter_work_status_started,
                R.color.assigned,
                R.drawable.assign));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_overdue),
                R.string.filter_work_status_overdue,
                R.color.overdue,
                R.drawable.assign_overdue));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_completed),
                R.string.filter_work_status_completed,
                R.color.completed,
                R.drawable.completed));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_completed_on_time),
                R.string.filter_work_status_completed_on_time,
                R.color.completed,
                R.drawable.ic_completed_on_time));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_completed_liberally),
                R.string.filter_work_status_completed_liberally,
                R.color.completed,
                R.drawable.ic_complet_liberally));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_reviewed),
                R.string.filter_work_status_reviewed,
                R.color.reviewed,
                R.drawable.reviewed));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_cancelled),
                R.string.filter_work_status_cancelled,
                R.color.cancelled,
                R.drawable.cancelled));
        statuses.add(new LabeledRange(getString(R.string.filter_work_status_due_date_not_supplied),
                R.string.filter_work_status_due_date_not_supplied,
                R.color.created,
                R.drawable.created));
        // A missing "is_doer_you" counts as false, so the tenth row is shown unless the caller
        // passes true.
        if (!getArguments().getBoolean("is_doer_you", false)) {
            statuses.add(new LabeledRange(getString(R.string.filter_work_status_doer_to_be_decided),
                    R.string.filter_work_status_doer_to_be_decided,
                    R.color.created,
                    R.drawable.created));
        }
    }

    /**
     * The row set depends on "event_state". "future" gives four rows: need to confirm, will
     * attend, cancelled, will pass. "past", or any other value including none, gives six, because
     * the Attended and Didn't show up rows are added whenever the state is not "future".
     */
    private void addEventStatuses() {
        String eventState = getArguments().getString("event_state");
        boolean future = "future".equals(eventState);
        boolean past = "past".equals(eventState);
        // Labels switch to past tense only when the state is exactly "past". The fifth argument is
        // the status code that the click handler reads back with getNote.
        statuses.add(new LabeledRange(past ? "Didn't confirm" : "Need to confirm",
                past ? R.string.filter_event_past_you_unconfimred
                        : R.string.filter_event_future_you_unconfimred,
                R.color.assigned,
                R.drawable.created,
                "created"));
        if (!future) {
            statuses.add(new LabeledRange("Attended",
                    R.string.filter_event_past_you_attend,
                    R.color.reviewed,
                    R.drawable.reviewed,
                    "reviewed"));
        }
        statuses.add(new LabeledRange(past ? "Agreed to attend" : "Will attend",
                past ? R.string.filter_event_agreed_to_attend
                        : R.string.filter_event_future_you_attend,
                R.color.completed,
                R.drawable.completed,
                "done"));
        statuses.add(new LabeledRange("Cancelled",
                past ? R.string.filter_event_past_you_cancelled
                        : R.string.filter_event_future_you_cancelled,
                R.color.cancelled,
                R.drawable.cancelled,
                "cancelled"));
        // This choice is keyed on future rather than past, so an unknown state shows "Passed" here
        // while the first row still reads "Need to confirm".
        statuses.add(new LabeledRange(future ? "Will pass" : "Passed",
                future ? R.string.filter_event_future_you_pass
                        : R.string.filter_event_past_you_pass,
                R.color.cancelled,
                R.drawable.cancelled,
                "passed"));
        if (!future) {
            statuses.add(new LabeledRange("Didn't show up",
                    R.string.filter_event_past_you_dint_show_up,
                    R.color.cancelled,
                    R.drawable.cancelled,
                    "did_not_show_up"));
        }
    }
}
