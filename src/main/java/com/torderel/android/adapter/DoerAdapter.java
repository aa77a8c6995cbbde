/*
 * Shows up to five doers (Assignment) of one message as rows, each with a thumbnail, a status
 * line, an optional second line, a status icon and a progress bar. The constructor copies the
 * message's rights, type and creation time into fields, so getView can decide for each row which
 * progress to draw, whether the status icon gets a bordered background, and what a tap does. A tap
 * either opens DoerDateOptionsDialog with the doer and its first due date, with the given
 * ActionDetailAdapter as the dialog's change listener, or starts WBChangeDueDateActivity for the
 * current user to supply a missing due date.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.detail.ActionDetailAdapter;
import com.torderel.android.detail.DoerDateOptionsDialog;
import com.torderel.android.detail.MessageDetail;
import com.torderel.android.detail.WBChangeDueDateActivity;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.ThumbnailImageView;

import java.util.ArrayList;

public class DoerAdapter extends ArrayAdapter<Assignment>
{
    private final String TAG = "WBDoerAdapter";

    private Context context;
    private int layoutResId;
    private ActionDetailAdapter fragment;

    private ArrayList<Assignment> doers;
    private int flatviewPosition;
    private LayoutInflater inflater;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private String messageUid;
    private WorkStatusHelper statusHelper;
    private boolean hasRights;
    private final boolean doerAddRights;

    private String doerAlias;
    private boolean isEvent;
    private String eventType;
    private long referenceTime;

    /**
     * context must be an Activity, because its layout inflater is taken by cast, and an
     * AppCompatActivity, because the tap handler casts it that way to show the dialog.
     */
    public DoerAdapter(Context context, ActionDetailAdapter fragment, int resId,
                       int flatviewPosition, MessageDetail message)
    {
        super(context, resId, message.getDoers());
        imageLoader = WBApplication.getInstance().getImageLoader();
        ButterKnife.bind(this, new View(context));
        this.context = context;
        this.layoutResId = resId;
        this.doers = message.getDoers();
        this.inflater = ((Activity) context).getLayoutInflater();
        this.messageUid = message.getMessageUid();
        this.fragment = fragment;
        this.flatviewPosition = flatviewPosition;
        this.hasRights = message.hasGenericRights();
        this.doerAddRights = message.hasDoerAddRights();
        this.doerAlias = message.alias.getDoerName();
        this.statusHelper = new WorkStatusHelper(context);
        this.eventType = message.getTypeCode();
        // isEvent is true only when the message's type name is exactly "Event"; it changes the
        // progress rule, the status-line text and the delete rights passed to the dialog.
        this.isEvent = message.getTypeName().equals("Event");
        this.referenceTime = message.getCreatedMillis();
    }

    /**
     * With seven doers this returns 5, so rows past index 4 are never requested.
     */
    public int getCount()
    {
        // Show at most five doers
        return (doers.size() < 5) ? doers.size() : 5;
    }

    /**
     * Multiplier that turns a fractional progress into the bar's integer value; for example, 0.42
     * becomes 420.
     */
    int progressScale = 1000;

    /**
     * Only rows whose doer has a positive getWittyUrlValue get a status, a progress bar and a
     * click handler; the others are blanked. Child views are looked up on each call, because no
     * holder is kept.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View retval = convertView;
        final Assignment doer = doers.get(position);

        if (retval == null)
            retval = inflater.inflate(layoutResId, parent, false);

        ThumbnailImageView thumb = (ThumbnailImageView) retval
                .findViewById(R.id.flatview_doerlv_iv_thumb);
        TextView name = (TextView) retval.findViewById(R.id.flatview_doerlv_tv_name);
        TextView status = (TextView) retval.findViewById(R.id.flatview_doerlv_tv_status);
        ImageView statusImg = (ImageView) retval.findViewById(R.id.iv_status);

        ProgressBar progress = (ProgressBar) retval.findViewById(R.id.flatview_doerlv_progress);
        thumb.setThumbnailImageForUser(doer);

        if (doer.getWittyUrlValue() > 0)
        {
            // Only the first due date is read, so a doer with several shows the status of index 0
            // alone; the dialog is given doerdate_position 0 to match.
            TaskStatus doerdate = doer.getDueDates().get(0);
            String currentStatus = doerdate.resolveDisplayStatus();

            // The status string selects the bar's drawable: created and completed each have their
            // own, and any other status uses the default progress drawable.
            if (currentStatus.equals("created"))
            {
                progress.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.progress_created));
            }
            else if (currentStatus.equals("completed"))
            {
                progress.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.progress_completed));
            }
            else
            {
                progress.setProgressDrawable(context.getResources().getDrawable(
                        R.drawable.progress));
            }

            // Since && binds tighter than ||, the bar is shown for assigned or created, and for
            // completed only when the message is an event.
            if (currentStatus.equals("assigned") || isEvent && currentStatus.equals("completed")
                    || currentStatus.equals("created"))
            {
                progress.setVisibility(View.VISIBLE);

                // Event progress is measured from the message's creation time and the assignment
                // date, and an event that is in progress or past due hides the bar. Non-events
                // measure from the assignment date alone.
                if (isEvent)
                {
                    if (doerdate.isInProgress() || doerdate.isPastDue())
                        progress.setVisibility(View.GONE);
                    else
                        progress.setProgress((int) (doerdate.computeProgress(referenceTime,
                                doer.getAssignedDate()) * progressScale));
                }
                else
                {
                    progress.setProgress((int) (doerdate.progressSince(doer.getAssignedDate()) * progressScale));
                }
            }
            else
            {
                progress.setVisibility(View.GONE);
            }

            String firstLine;
            String secondLine;
            // When no due date is set, the helper builds the two lines separately; otherwise its
            // single text is split on the bullet character.
            if (doerdate.getDoerDateUid().equals("due_date_not_set"))
            {
                firstLine = statusHelper.buildStatusLine(doerdate.getDoerDateUid(), isEvent,
                        doerdate, doer);
                secondLine = statusHelper.buildStatusSuffix(doer);
            }
            else
            {
                String currentStatusText = statusHelper.buildWorkStatusText(
                        doerdate.getDoerDateUid(), eventType, doerdate, doer);
                // Text such as "Due Friday • 2 days left" splits into "Due Friday" and "2 days
                // left". Text with no bullet, or with more than one, is kept whole as the first
                // line with an empty second line, which hides the status view.
                String[] lines = currentStatusText.split("\u2022");
                if (lines.length == 2)
                {
                    firstLine = lines[0].trim();
                    secondLine = lines[1].trim();
                }
                else
                {
                    firstLine = currentStatusText.trim();
                    secondLine = "";
                }
            }

            name.setText(firstLine);
            if (TextUtils.isEmpty(secondLine))
            {
                status.setVisibility(View.GONE);
            }
            else
            {
                status.setVisibility(View.VISIBLE);
                status.setText(secondLine);
            }

            // The options dialog is allowed when the user has generic rights, the due date grants
            // doer rights, status moves are available, a reviewed date can have its score edited
            // and has a scoring style, or the doer is the current user.
            boolean showDiamondIcon = (hasRights
                    || doerdate.isHasDoerRights()
                    || doerdate.getProbableStatuses().size() > 0
                    || (currentStatus.equals("reviewed")
                    && doerdate.isHasScoreEditRights() && (!TextUtils
                    .isEmpty(doerdate.getScoringStyle()))) || doer.getUserId().equals(
                    AppSettings.getCurrentUser().getUserId()));
            boolean showActionPopup;
            // With a due date set, the bordered icon needs both dialog access and at least one
            // possible status move.
            if (!doerdate.getDoerDateUid().equals("due_date_not_set"))
            {
                showActionPopup = (showDiamondIcon && doerdate.getProbableStatuses().size() > 0);
            }
            else
            {
                // Either show a popup for the change due date or action. If the
                // user can perform either of these show both.
                showDiamondIcon = (doer.getUserId().equals(AppSettings.getCurrentUser().getUserId()) || doerdate
                        .getProbableStatuses().size() > 0);
                showActionPopup = showDiamondIcon;
            }

            // Both branches apply the same padding; only the border background differs, so the
            // icon takes up the same space either way.
            boolean showDateChanger = showActionPopup;
            statusImg.setImageDrawable(statusHelper.getImageForStatus(currentStatus));
            if (showDateChanger)
            {
                statusImg.setBackgroundDrawable(context.getResources().getDrawable(
                        R.drawable.gray_circle_border));
                int pixels = context.getResources().getDimensionPixelSize(
                        R.dimen.dv_layout_horizontal_margin);
                statusImg.setPadding(pixels, pixels, pixels, pixels);
            }
            else
            {
                statusImg.setBackgroundDrawable(null);
                int pixels = context.getResources().getDimensionPixelSize(
                        R.dimen.dv_layout_horizontal_margin);
                statusImg.setPadding(pixels, pixels, pixels, pixels);
            }
            status.setTextColor(statusHelper.getColorForStatus(currentStatus));
            name.setTextColor(statusHelper.getColorForStatus(currentStatus));

            // The click handler uses showDiamondIcon, not showActionPopup, so a row can open the
            // dialog even when its icon has no border.
            final boolean showDialog = showDiamondIcon;
            retval.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (showDialog)
                    {
                        DoerDateOptionsDialog doerActions = new DoerDateOptionsDialog();
                        doerActions.setChangeListener(fragment, false);
                        Bundle args = new Bundle();
                        args.putSerializable("doer", doer);
                        args.putSerializable("DOERDATE", doerdate);
                        args.putInt("doerdate_position", 0);
                        args.putString("MESSAGE_UID", messageUid);
                        args.putInt("flatview_position", flatviewPosition);
                        args.putBoolean("has_rights", hasRights);
                        // Delete rights need generic rights, and for an event also more than one
                        // doer. An event with rights and a single doer passes false; a non-event
                        // with rights passes true.
                        args.putBoolean("has_delete_doer_rights",
                                ((isEvent == false && hasRights == true) ? true : (isEvent == true
                                        && hasRights == true && doers.size() > 1 ? true : false)));
                        args.putString("doer_alias", doerAlias);
                        args.putInt("DoerList_Position", position);
                        args.putBoolean("doer_add_rights", doerAddRights);
                        args.putString("event_type", eventType);
                        doerActions.setArguments(args);
                        doerActions.show(((android.support.v7.app.AppCompatActivity) context).getFragmentManager(),
                                "WBDoerDateOptionsFragment");
                    }
                    else
                    {
                        // Without dialog access, the only action is for the current user to supply
                        // a missing due date; any other tap does nothing.
                        if (doer.getUserId().equals(AppSettings.getCurrentUser().getUserId())
                                && (doerdate.getDoerDateUid().equals("due_date_not_set")))
                        {
                            Intent chooseDate = new Intent(context,
                                    WBChangeDueDateActivity.class);
                            chooseDate.putExtra("doer", doer);
                            chooseDate.putExtra("doerDateStatus", "supply_due_date");
                            chooseDate.putExtra("MESSAGE_UID", messageUid);
                            chooseDate.putExtra("flatview_position", flatviewPosition);
                            chooseDate.putExtra("event_type", eventType);
                            chooseDate.putExtra("DoerList_Position", position);
                            context.startActivity(chooseDate);
                        }
                    }
                }
            });
        }
        else
        {
            // A recycled row is fully blanked here, including its click listener, so it cannot act
            // on the doer it showed before. The thumbnail set above still shows this doer.
            name.setText("");
            status.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            statusImg.setImageDrawable(null);
            statusImg.setBackgroundDrawable(null);
            retval.setOnClickListener(null);
        }
        return retval;
    }
}
