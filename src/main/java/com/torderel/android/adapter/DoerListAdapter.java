/*
 * Shows one row per assignment of a DoerList in a RecyclerView with a load-more footer. Each row
 * has a thumbnail, a name and a nested ListView of that assignment's dates, driven by
 * WBViewDoerDatesWithoutDoerAdapter. A per-row overflow button opens an anchored popup whose
 * entries depend on the permission flags and the event type. One entry launches
 * WBChangeDueDateActivity with the assignment and its list position; the other sends a
 * DoerDeleteRequest. A successful delete removes nothing from doers here but broadcasts
 * "wb.doer.delete" with the uids and positions, while the nested adapter's observer removes a row
 * locally once its dates run out.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.DoerDeleteRequest;
import com.torderel.android.detail.WBChangeDueDateActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.DoerList;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class DoerListAdapter extends LoadMoreAdapter {
    private final String TAG = DoerListAdapter.class.getSimpleName();
    private DoerList doers;
    private Context context;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private SnackbarHelper alertHelper;
    private com.android.volley.toolbox.ImageLoader apiClient;
    private boolean canManage;
    private boolean canChangeDates;
    private boolean canChangeDueDate;
    /**
     * Forwarded unchanged to every nested dates adapter, the due-date intent, the delete request
     * and the delete broadcast.
     */
    private String messageUid;
    /**
     * Not used for layout here; it is only passed on to the nested adapter, the due-date intent
     * and the delete broadcast.
     */
    private int flatPosition;
    private String eventType;
    /**
     * True only when eventType is exactly "e". It picks the "add schedule date" label over "add
     * due date" and limits deletion to lists with more than one doer.
     */
    private boolean isScheduleType;
    /**
     * Set once in the constructor and shared by every row's popup texts and nested adapter.
     */
    private final String doerLabel;
    private long dueDateMillis;
    /**
     * Holds the index the most recent delete request was sent for, taken at click time rather than
     * bind time.
     */
    private int pendingPosition;

    public DoerListAdapter(Context context, DoerList doers, String messageUid, boolean canManage, boolean canChangeDates, boolean canChangeDueDate, int flatPosition,
                           String eventType, String doerLabel, View footerView, long dueDateMillis) {
        super(doers, footerView);
        this.messageUid = messageUid;
        this.doers = doers;
        this.context = context;
        // The cast means the adapter can only be built with an Activity context; any other Context
        // throws ClassCastException here.
        alertHelper = new SnackbarHelper((Activity) context);
        apiClient = WBApplication.getInstance().getImageLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = new ProgressDialog(context);
        this.canManage = canManage;
        this.canChangeDates = canChangeDates;
        this.canChangeDueDate = canChangeDueDate;
        this.flatPosition = flatPosition;
        Log.d(TAG, "flatViewPosition = " + flatPosition);
        this.eventType = eventType;
        // eventType must be non-null, or equals throws before the adapter is usable.
        this.isScheduleType = eventType.equals("e");
        // A label equal to the app's own R.string.doer text is stored lowercased, and any other
        // label is kept as passed. For example, a caller passing exactly that resource string gets
        // its lowercase form.
        this.doerLabel = doerLabel.equals(context.getString(R.string.doer)) ? context.getString(R.string.doer).toLowerCase() : doerLabel;
        this.dueDateMillis = dueDateMillis;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lst_viewdoerslist, parent, false);
        return new DoerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof DoerViewHolder) {
            // Positions index doers.getDoers() directly, so only item positions reach this branch;
            // the footer is bound in the else branch below.
            final Assignment assignment = (Assignment) doers.getDoers().get(position);
            DoerViewHolder doerViewHolder = (DoerViewHolder) holder;
            doerViewHolder.thumbnail.setThumbnailImageForUser(assignment);
            // The click target is set or cleared on every bind, so a recycled holder never keeps
            // the profile click of a row it showed before.
            if (assignment != null && assignment.hasAlias()) {
                doerViewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openUserProfile(assignment.getUserId(), true, context);
                    }
                });
            } else {
                doerViewHolder.thumbnail.setOnClickListener(null);
            }

            // An email-shaped display name is shown as stored, and any other name gets its first
            // letter capitalized.
            if (UtilityFunctions.isValidEmail(assignment.getDisplayName())) {
                doerViewHolder.nameView.setText(assignment.getDisplayName(context));
            } else {
                doerViewHolder.nameView.setText(UtilityFunctions.capitalizeFirst(assignment.getDisplayName(context)));
            }

            // A fresh dates adapter is built on every bind, taking this row's position and the
            // current doers.size() so the nested rows know their context.
            final WBViewDoerDatesWithoutDoerAdapter adapter = new WBViewDoerDatesWithoutDoerAdapter(assignment.getDueDates(), context, messageUid, assignment, flatPosition, eventType, canManage, canChangeDates, position, dueDateMillis, isScheduleType, doers.size(), doerLabel);
            // Any date change inside a row redraws the whole outer list, not just this row.
            adapter.setUpdateListener(new WBViewDoerDatesWithoutDoerAdapter.UpdateListener() {
                @Override
                public void onDatesChanged() {
                    notifyDataSetChanged();
                }
            });
            doerViewHolder.taskList.setAdapter(adapter);

            // Only the first due date drives the checks below, so every assignment must carry at
            // least one due-date entry.
            TaskStatus taskDate = (TaskStatus) assignment.getDueDates().get(0);
            boolean hasProbableStatuses = false;
            if (taskDate != null && taskDate.getProbableStatuses().size() > 0)
                hasProbableStatuses = true;
            // The button is hidden when the user can't manage and either can't change dates or
            // (has no probable statuses and the row isn't their own), or when the first date is
            // the "due_date_not_set" placeholder. For example, canManage false, canChangeDates
            // true, no probable statuses and own row makes the first part false, so the button
            // shows. With canManage true but a placeholder first date it stays hidden.
            if ((!canManage && (!canChangeDates || (!hasProbableStatuses && !assignment.getUserId().equals(AppSettings.getCurrentUser().getUserId())))) || ((TaskStatus) assignment.getDueDates().get(0)).getDoerDateUid().equals("due_date_not_set")) {
                doerViewHolder.moreButton.setVisibility(View.INVISIBLE);
            } else {
                doerViewHolder.moreButton.setVisibility(View.VISIBLE);
                doerViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View popupView = inflater.inflate(R.layout.popup_add_remove_doer, null);
                        // popupWindow is one shared field that each click replaces; the entry
                        // handlers dismiss whichever popup is current.
                        popupWindow = new AnchoredDialogFragment(view, popupView, 0, 0);
                        TextView addDueSchedule = (TextView) popupView.findViewById(R.id.tv_popup_add_doer_date);
                        if (isScheduleType)
                            addDueSchedule.setText(context.getString(R.string.add_schedule_date));
                        else
                            addDueSchedule.setText(context.getString(R.string.add_due_date));
                        if (canChangeDueDate) {
                            addDueSchedule.setVisibility(View.VISIBLE);
                            addDueSchedule.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popupWindow.dismiss();

                                    Intent dueDateIntent = new Intent(context, WBChangeDueDateActivity.class);
                                    dueDateIntent.putExtra("doer", assignment);
                                    dueDateIntent.putExtra("MESSAGE_UID", messageUid);
                                    dueDateIntent.putExtra("flatview_position", flatPosition);
                                    dueDateIntent.putExtra("event_type", eventType);
                                    // The index is looked up at click time, so it reflects rows
                                    // removed since this holder was bound; it is -1 if the
                                    // assignment is gone.
                                    dueDateIntent.putExtra("DoerList_Position", doers.getDoers().indexOf(assignment));
                                    // The extra tells the opened screen that the first date is
                                    // still the unset placeholder.
                                    if (assignment.getDueDates().get(0) != null && ((TaskStatus) assignment.getDueDates().get(0)).getDoerDateUid().equals("due_date_not_set"))
                                        dueDateIntent.putExtra("doerDateStatus", "supply_due_date");
                                    context.startActivity(dueDateIntent);
                                }
                            });
                        } else {
                            addDueSchedule.setVisibility(View.GONE);
                        }
                        TextView remove = (TextView) popupView.findViewById(R.id.tv_popup_delete_doer);
                        // Deletion needs canManage. On a schedule event it also needs at least two
                        // doers, so the last one can't be removed; for example, a schedule with
                        // one doer hides the entry.
                        if ((canManage && isScheduleType && doers.size() > 1) || (!isScheduleType && canManage)) {
                            remove.setVisibility(View.VISIBLE);
                            remove.setText("Delete " + doerLabel.toLowerCase());
                            remove.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popupWindow.dismiss();

                                    progressDialog.setMessage("Deleting " + doerLabel.toLowerCase());
                                    progressDialog.show();
                                    // Like the due-date index, this is taken at click time and is
                                    // -1 if the assignment has left the list.
                                    int currentPosition = doers.getDoers().indexOf(assignment);
                                    pendingPosition = currentPosition;
                                    // The doer is identified by the owner user id of the
                                    // assignment bound to this row, at its current position.
                                    String doerUid = assignment.getUserId();

                                    // The callback captures the uid and index now, so later list
                                    // changes don't alter what the broadcast reports.
                                    DoerDeleteRequest request = new DoerDeleteRequest(context, new DeleteDoerCallback(doerUid, currentPosition));
                                    request.deleteDoer(messageUid, doerUid);
                                }
                            });
                        } else {
                            remove.setVisibility(View.GONE);
                        }
                        // The Activity cast is the same requirement as in the constructor.
                        popupWindow.show(((Activity) context).getFragmentManager(), "Doer Status");
                    }
                });
            }

            // The nested ListView is sized from its adapter now, and again on each later change by
            // the observer below.
            UtilityFunctions.setListViewHeightCached(doerViewHolder.taskList, adapter);
            final DoerViewHolder finalDoerViewHolder2 = doerViewHolder;
            // A new observer is registered on each bind, tied to that bind's dates adapter and
            // holder.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // When an assignment's last date is removed, the assignment leaves doers at
                    // its current index and only that row is animated out, instead of re-sizing an
                    // empty list.
                    if (adapter.getCount() == 0) {
                        int index = doers.getDoers().indexOf(assignment);
                        doers.getDoers().remove(index);
                        notifyItemRemoved(index);
                    } else {
                        UtilityFunctions.setListViewHeightCached(finalDoerViewHolder2.taskList, adapter);
                    }
                }
            });
        } else if (holder instanceof FooterViewHolder) {
            bindFooter((FooterViewHolder) holder, position);
        }
    }

    /**
     * Holds only the most recently opened popup, shared by all rows.
     */
    AnchoredDialogFragment popupWindow;

    @Override
    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever rows before it are inserted or
        // removed.
        return position;
    }

    /**
     * Receives the DoerDeleteRequest result for one doer, using the uid and index captured when
     * Delete was tapped.
     */
    private class DeleteDoerCallback implements ResponseCallback {

        private String doerUid;
        private int position;

        public DeleteDoerCallback(String doerUid, int position) {
            this.doerUid = doerUid;
            this.position = position;
        }

        @Override
        public void onSuccess(Object result){
            // A successful response is expected to be a JSONObject; any other type throws
            // ClassCastException.
            JSONObject rawResult = (JSONObject) result;
            onDeleteSucceeded(rawResult);
        }
        @Override
        public void onError(Object errorResult){
            ApiError apiError = (ApiError) errorResult;
            onDeleteFailed(apiError);
        }

        public void onDeleteSucceeded(JSONObject rawResult) {
            finishLoading(false);
            progressDialog.dismiss();
            // The list itself is left unchanged here. Receivers of this broadcast get the message
            // uid, doer uid, list index and flat position to act on.
            Intent intent = new Intent("wb.doer.delete");
            intent.putExtra("message_uid", messageUid);
            intent.putExtra("doer_uid", doerUid);
            intent.putExtra("DoerList_Position", position);
            intent.putExtra("flatview_position", flatPosition);
            // When the response holds a "DYTBD" object, it is forwarded as JSON text under
            // "status_obj"; otherwise that extra is absent.
            if (rawResult.has("DYTBD")) {
                intent.putExtra("status_obj", rawResult.optJSONObject("DYTBD").toString());
            }
            context.sendBroadcast(intent);
        }

        public void onDeleteFailed(ApiError error) {
            progressDialog.dismiss();
            // The progress dialog is closed first, then the API error text appears through the
            // activity's snackbar helper.
            alertHelper.showErrorText(error.message);
        }
    }

    /**
     * Views are looked up once per inflated row and reused on every rebind of that holder.
     */
    public static class DoerViewHolder extends RecyclerView.ViewHolder {
        ThumbnailImageView thumbnail;
        TextView nameView;
        ImageView moreButton;
        ListView taskList;

        public DoerViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.lst_doer_tv_doername);
            taskList = (ListView) v.findViewById(R.id.lst_doer_lst_tasks);
            thumbnail = (ThumbnailImageView) v.findViewById(R.id.lst_doer_iv_doerpic);
            moreButton = (ImageView) v.findViewById(R.id.lst_doer_iv_more);
        }
    }
}
