/*
 * Binds one doer's due-date entries (TaskStatus) into ListView rows with a status icon, colored
 * status text, a date and time line and an optional progress bar. getView decides for each row
 * whether a tap opens DoerDateOptionsDialog with the message, doer and position context in a
 * Bundle, or, for the current user's own unset due date, starts WBChangeDueDateActivity. The
 * adapter registers itself as the dialog's change listener. onDateChangedWithStatus rewrites a
 * date's status from the server response and onDateChanged removes a date, and both then redraw
 * the list. progressResolution comes from a resource through ButterKnife in the constructor and
 * scales every progress fraction.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindInt;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.detail.DoerDateOptionsDialog;
import com.torderel.android.detail.WBChangeDueDateActivity;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.ProbableStatus;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WBViewDoerDatesWithoutDoerAdapter extends BaseAdapter implements DoerDateOptionsDialog.DoerDateChangeListener {
    private final String tag = "WBViewDoerDatesWithoutDoerAdapter";
    private ArrayList<TaskStatus> doerDates;
    private Context context;
    private Assignment doer;
    private LayoutInflater inflater;
    /**
     * True only when eventType is "e". It changes which statuses show a progress bar and how
     * progress is computed.
     */
    private boolean isEditMode;
    private int flatviewPosition;
    private final int doerListPosition;
    private WorkStatusHelper statusHelper;
    private String eventType;
    private Boolean hasManageRights;
    private Boolean doerAddRights;

    private String doerAlias;
    /**
     * The time that edit-mode progress is measured against, together with the doer's assigned
     * date.
     */
    private long referenceTime;
    /**
     * Overwritten by every getView call with that row's entry, so it only describes the row
     * currently being bound.
     */
    private TaskStatus currentDoerDate;

    private SnackbarHelper progressDialog;
    private String messageUid;
    /**
     * When true, the time column shows start time to end time, and deleting a doer from the dialog
     * also needs more than one doer (doerCount).
     */
    private boolean showBothTimes;
    private int doerCount;
    private UpdateListener updateListener;

    /**
     * Number of ProgressBar units per whole progress fraction. If it were 100, a fraction of 0.25
     * would set progress 25.
     */
    @BindInt(R.integer.progress_resolution)
    int progressResolution;

    public WBViewDoerDatesWithoutDoerAdapter(ArrayList<TaskStatus> doerDates, Context c, String messageUid, Assignment doer,
                                             int flatviewPosition, String eventType, Boolean hasManageRights,
                                             Boolean doerAddRights, int doerListPosition, long referenceTime,
                                             boolean showBothTimes, int doerCount, String doerAlias) {
        this.doerListPosition = doerListPosition;
        this.doer = doer;
        this.messageUid = messageUid;
        this.doerDates = doerDates;
        this.context = c;
        // The Context must be an Activity: this cast and the fragment manager used in the click
        // handler both rely on it.
        progressDialog = new SnackbarHelper((Activity) c);
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.flatviewPosition = flatviewPosition;
        statusHelper = new WorkStatusHelper(c);
        // Binding against a throwaway View only fills progressResolution from resources through
        // the generated binding's context constructor. It must run before getView.
        ButterKnife.bind(this, new View(c));
        // eventType must be non-null here.
        isEditMode = eventType.equals("e");
        this.eventType = eventType;
        this.hasManageRights = hasManageRights;
        this.doerAddRights = doerAddRights;
        this.referenceTime = referenceTime;
        this.showBothTimes = showBothTimes;
        this.doerCount = doerCount;
        this.doerAlias = doerAlias;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public static class DoerDateViewHolder {
        LinearLayout secondLine;
        TextView nameText;
        TextView statusText;
        TextView dateText;
        TextView timeText;
        TextView statusOnlyText;
        ImageView statusIcon;
        ProgressBar progressBar;
    }

    @Override
    public int getCount() {
        return doerDates.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public Object getItem(int position) {
        return doerDates.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The ID is simply the row position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DoerDateViewHolder holder;
        // A new row view is inflated once and its child views are cached in the tag. Recycled
        // views reuse that holder, so every field below must be set on each call to clear the
        // previous row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_doer_date, null);
            holder = new DoerDateViewHolder();
            holder.secondLine = (LinearLayout) convertView.findViewById(R.id.flatview_doerlv_secondline);
            holder.nameText = (TextView) convertView.findViewById(R.id.flatview_doerlv_tv_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.flatview_doerlv_tv_status);
            holder.dateText = (TextView) convertView.findViewById(R.id.flatview_doerlv_tv_date);
            holder.timeText = (TextView) convertView.findViewById(R.id.flatview_doerlv_tv_time);
            holder.statusOnlyText = (TextView) convertView.findViewById(R.id.flatview_doerlv_tv_status_only);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.flatview_doerlv_progress);
            convertView.setTag(holder);
        } else {
            holder = (DoerDateViewHolder) convertView.getTag();
        }

        currentDoerDate = doerDates.get(position);

        final TaskStatus contextDoerDate = doerDates.get(position);
        // The resolved status string drives the progress drawable, the bar's visibility, the icon,
        // the colors and part of the click rules.
        final String status = contextDoerDate.resolveDisplayStatus();

        // Selects the right progress drawable according to the status
        if(status.equals("created")) {
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_created));
        } else if (status.equals("completed")) {
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_completed));
        } else {
            holder.progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress));
        }


        // The bar shows for "assigned" and "created" in any mode, and for "completed" only in edit
        // mode. In edit mode it is hidden again when the entry is in progress or past due.
        // Example: "completed" outside edit mode falls to the else branch and hides the bar.
        if (status.equals("assigned") || ((isEditMode && status.equals("completed")) || status.equals("created"))) {
            holder.progressBar.setVisibility(View.VISIBLE);
            if (isEditMode) {
                if (contextDoerDate.isInProgress() || contextDoerDate.isPastDue()) {
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    // Edit mode measures progress at referenceTime from the doer's assigned date.
                    // Other modes use progressSince with the assigned date only.
                    double progress = contextDoerDate.computeProgress(referenceTime, doer.getAssignedDate());
                    holder.progressBar.setProgress((int) (progress * progressResolution));
                }
            } else {
                holder.progressBar.setProgress((int) (contextDoerDate.progressSince(doer.getAssignedDate()) * progressResolution));
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        String capitalizedStatus = statusHelper.buildCapitalizedStatus(contextDoerDate.getDoerDateUid(), isEditMode, contextDoerDate, doer);
        // The suffix decides the layout below: when it is empty, the status moves into the single
        // statusOnlyText.
        String statusSuffix = statusHelper.buildStatusSuffix(null);

        // If there is a status suffix, we display the first line (name, status and due date),
        // otherwise, we hide that one an use the status for the next line
        holder.nameText.setText(capitalizedStatus);
        holder.statusText.setText(statusSuffix);

        // A non-empty formatted end date must split on the middle dot into at least three parts,
        // or the indexing below throws. Example: "A · B · C" gives dateText "A·B" and timeText
        // "C".
        String date = DateUtils.formatDisplayDate(currentDoerDate.getEndDate());
        String time = "";

        String firstPart;
        String secondPart;
        String thirdPart;

        if(showBothTimes) {
            time = DateUtils.formatDisplayDate(currentDoerDate.getStartDate());
        }

        if (!TextUtils.isEmpty(date)) {
            firstPart = date.split("\u00b7")[0];
            secondPart = date.split("\u00b7")[1];
            thirdPart = date.split("\u00b7")[2];
            holder.dateText.setText(firstPart.trim() + "\u00b7" + secondPart.trim());
            if(showBothTimes) {
                // With both times shown, the start date's third part S is joined as "S - C", so
                // the start date must also format to three parts.
                String firstTimePart = time.split("\u00b7")[2];
                holder.timeText.setText(firstTimePart.trim() + " - " +thirdPart.trim());
            } else {
                holder.timeText.setText(thirdPart.trim());
            }

            // Changes the layout of the message doer list to fill horizontally the single line info
            if (TextUtils.isEmpty(statusSuffix)) {
                holder.nameText.setText("");
                holder.statusText.setText("");
                holder.statusOnlyText.setText(capitalizedStatus);
                holder.statusOnlyText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(capitalizedStatus);
                holder.statusText.setText(statusSuffix);
                holder.statusOnlyText.setText("");
                holder.statusOnlyText.setVisibility(View.GONE);
            }
            holder.secondLine.setVisibility(View.VISIBLE);

        } else {
            // If there is no date found
            holder.dateText.setText("");
            holder.timeText.setText("");
            holder.statusOnlyText.setText("");
            holder.statusOnlyText.setVisibility(View.GONE);

            // If there is no status suffix and no date found, them we hide the second line
            if (TextUtils.isEmpty(statusSuffix)) {
                holder.secondLine.setVisibility(View.GONE);
            } else {
                holder.secondLine.setVisibility(View.VISIBLE);
            }
        }

        // Decides which interactions to enable / disable
        final boolean canOpenPopup;
        final boolean hasBorder;
        final boolean canOpen;

        // A popup is allowed with manage rights, doer rights on this entry, any probable status, a
        // reviewed entry the user may score that has a scoring style set, or when the doer is the
        // current user. hasManageRights is unboxed, so it must be non-null.
        if (hasManageRights || contextDoerDate.isHasDoerRights() ||
                contextDoerDate.getProbableStatuses().size() > 0 ||
                (status.equals("reviewed") && contextDoerDate.isHasScoreEditRights() && !TextUtils.isEmpty(contextDoerDate.getScoringStyle())) ||
                doer.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
            canOpenPopup = true;

        } else {
            canOpenPopup = false;
        }

        // An entry whose uid is "due_date_not_set" opens only when it also gets a border, which
        // needs the current user to be the doer or probable statuses to exist. Example: a manager
        // viewing another user's unset date with no probable statuses gets canOpenPopup true but
        // hasBorder and canOpen false, so the tap does nothing.
        if (doerDates.get(position).getDoerDateUid().equals("due_date_not_set")) {
            if (canOpenPopup || contextDoerDate.getProbableStatuses().size() > 0) {
                hasBorder = doer.getUserId().equals(AppSettings.getCurrentUser().getUserId()) || contextDoerDate.getProbableStatuses().size() > 0;
            } else {
                hasBorder = canOpenPopup;
            }
            canOpen = hasBorder;

        } else {

            // For real dates, the border marks entries that can open and also have probable
            // statuses. Opening follows canOpenPopup alone.
            if (canOpenPopup && contextDoerDate.getProbableStatuses().size() > 0) {
                hasBorder = true;
            } else {
                hasBorder = false;
            }
            canOpen = canOpenPopup;

        }

        // Updates the icon of the doer's status and adds border around
        holder.statusIcon.setImageDrawable(statusHelper.getImageForStatus(status));
        // Both branches set the same padding so recycled icons keep their size; only the
        // background differs.
        if (hasBorder) {
            holder.statusIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gray_circle_border));
            final int padding = context.getResources().getDimensionPixelSize(R.dimen.dv_layout_horizontal_margin);
            holder.statusIcon.setPadding(padding, padding, padding, padding);
        } else {
            holder.statusIcon.setBackgroundDrawable(null);
            final int padding = context.getResources().getDimensionPixelSize(R.dimen.dv_layout_horizontal_margin);
            holder.statusIcon.setPadding(padding, padding, padding, padding);
        }

        // Updates the status color
        int color = statusHelper.getColorForStatus(status);
        holder.statusOnlyText.setTextColor(color);
        holder.nameText.setTextColor(color);
        holder.statusText.setTextColor(color);

        // Starts the due date popup window on click
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The entry is read at click time, so after onDateChangedWithStatus replaces the
                // list, this gives the current entry at this position.
                TaskStatus dubStatus = doerDates.get(position);

                if (canOpen) {
                    DoerDateOptionsDialog optionsDialog = new DoerDateOptionsDialog();

                    Bundle args = new Bundle();
                    args.putString("MESSAGE_UID", messageUid);
                    args.putSerializable("doer", doer);
                    args.putInt("flatview_position", flatviewPosition);
                    args.putInt("DoerList_Position", doerListPosition);
                    args.putSerializable("DOERDATE", dubStatus);
                    args.putInt("doerdate_position", position);
                    args.putString("event_type", eventType);
                    args.putSerializable("has_rights", dubStatus.isHasDoerRights());
                    // doerAddRights is unboxed and must be non-null.
                    args.putBoolean("doer_add_rights", doerAddRights);
                    args.putString("doer_alias", doerAlias);
                    // Deleting needs manage rights, and when both times show it also needs more
                    // than one doer. Example: showBothTimes true with doerCount 1 gives false.
                    args.putBoolean("has_delete_doer_rights",
                            (!showBothTimes && hasManageRights) || (showBothTimes && hasManageRights && doerCount > 1));
                    // The adapter receives the dialog's change callbacks below.
                    optionsDialog.setChangeListener(WBViewDoerDatesWithoutDoerAdapter.this, true);
                    optionsDialog.setArguments(args);
                    optionsDialog.show(((Activity)context).getFragmentManager(), "WBDoerDateOptionsFragment");

                } else {
                    // Without popup access, only the current user's own unset due date reacts to a
                    // tap, opening the screen to supply one.
                    if (doer.getUserId().equals(AppSettings.getCurrentUser().getUserId())
                            && dubStatus.getDoerDateUid().equals("due_date_not_set")) {
                        Intent intent = new Intent(context, WBChangeDueDateActivity.class);
                        intent.putExtra("doer", doer);
                        intent.putExtra("doerDateStatus", "supply_due_date");
                        intent.putExtra("MESSAGE_UID", messageUid);
                        intent.putExtra("flatview_position", flatviewPosition);
                        intent.putExtra("event_type", eventType);
                        intent.putExtra("DoerList_Position", position);

                        context.startActivity(intent);
                    }
                }
            }
        });

        return convertView;
    }



    /**
     * When the response holds "doer_list", its entry "0" is parsed into a new Assignment whose due
     * dates replace both the doer's list and this adapter's list. That entry's dates "0" object
     * then becomes the status source; otherwise the response itself is. A JSONException from the
     * outer steps is printed and the remaining steps are skipped, including the redraw.
     */
    @Override
    public void onDateChangedWithStatus(int position, int doerlistPosition, String doerDateStatus, long doerLocalStatusId, JSONObject jsonRespond) {
        try {
            JSONObject doerList = null;
            if (jsonRespond.has("doer_list")) {
                try {
                    JSONObject doer_list = jsonRespond.getJSONObject("doer_list");

                    Assignment newDoer = new Assignment();
                    newDoer.parseCourseName(doer_list.getJSONObject("0"));
                    this.doer.setDueDates(newDoer.getDueDates());
                    doerDates = newDoer.getDueDates();
                    // optJSONObject yields null when dates "0" is absent.
                    doerList = jsonRespond.getJSONObject("doer_list").getJSONObject("0").getJSONObject("dates").optJSONObject("0");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            // If there is only one status, selects that one, otherwise, retrieves it with the localStatusId
            TaskStatus selectedStatus = jsonRespond.has("doer_list") && doerLocalStatusId == 0 && doer.getDueDates()
                    .size() == 1 ? doer.getDueDates().get(0) : doer.findDueDate(doerLocalStatusId);

            // Updates the status info and the associated view
            jsonRespond = jsonRespond.has("doer_list") ? doerList : jsonRespond;
            // The chosen entry is the only date when a doer list came back, the local id is 0 and
            // exactly one date exists; otherwise it is looked up by local id. Its uid then takes
            // the response's "status".
            selectedStatus.setDoerDateUid(jsonRespond.getString("status"));
            // A date shown as "created_overdue" that the response reports as "started" moves its
            // overdue flag from created to started.
            if(selectedStatus.resolveDisplayStatus().equals("created_overdue") &&
                    jsonRespond.getString("status_type").equals("started")) {
                selectedStatus.setCreatedOverdue(false);
                selectedStatus.setStartedOverdue(true);
            }
            selectedStatus.setStatusType(jsonRespond.getString("status_type"));

            // Updates the "probable_statuses" array if the respond contains on
            if (jsonRespond.has("probable_statuses")) {
                JSONObject probableStatusesJSON = jsonRespond.getJSONObject("probable_statuses");
                // An empty probable_statuses object leaves the existing list untouched, and a
                // non-empty one replaces it in place.
                if (probableStatusesJSON.length() > 0) {
                    List<ProbableStatus> probableStatuses = selectedStatus.getProbableStatuses();
                    probableStatuses.clear();
                    ProbableStatus.parseAll(probableStatusesJSON, probableStatuses);
                }
            }

            // Updates the visual state of the doer list
            notifyDataSetChanged();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateChanged(int position, int doerlistPosition, String doerDateStatus, long doerLocalStatusId) {
        // The date is removed from the doer by its local id before the redraw and the optional
        // listener call.
        doer.removeDueDate(doerLocalStatusId);
        notifyDataSetChanged();
        if(updateListener != null) {
            updateListener.onDatesChanged();
        }
    }

    /**
     * Notified only from onDateChanged, after a date is removed.
     */
    public interface UpdateListener {
        void onDatesChanged();
    }

}
