package com.torderel.android.listings.whatsnew;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.torderel.android.AppConstants;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.MessageList;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.callbacks.ListingListener;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

import java.util.ArrayList;

/**
 * List adapter for what's new messages, with a footer handled by LoadMoreAdapter. Each row splits
 * its content across two text rows, and isSecondaryRow decides which row carries the message body.
 */
public class WBWhatsNewListAdapter extends LoadMoreAdapter {

    private static final String TAG = WBWhatsNewListAdapter.class.getSimpleName();

    private Context context;

    /**
     * Scratch state for the bind in progress. Every onBindViewHolder call overwrites it, and
     * isSecondaryRow reads it.
     */
    private WhatsNewMessageViewHolder currentHolder;
    private MessageItem currentItem;
    private ImageLoader imageHelper;
    /**
     * Notify types that put the body on the second row and show the child marker. Lookups are a
     * linear contains over this list.
     */
    private ArrayList<String> notifyTypes;
    private WorkStatusHelper workStatusHelper;
    private MessageList messages;
    private ListingListener listener;

    /**
     * Binding and clicks both index messageList.getMessages() by adapter position, so that list
     * must stay aligned with the positions the base class reports.
     */
    public WBWhatsNewListAdapter(final Context context, MessageList messageList,
                                 ListingListener listener, View footerView){
        super(messageList.getMessages(), footerView);
        this.messages = messageList;
        this.context = context;
        this.listener = listener;
        this.imageHelper = WBApplication.getInstance().getImageLoader();
        workStatusHelper = new WorkStatusHelper(context);
        notifyTypes = new ArrayList<>();
        notifyTypes.add("workflow_mark_complete_on_time");
        notifyTypes.add("workflow_mark_complete_liberally");
        notifyTypes.add("workflow_review");
        notifyTypes.add("workflow_review_score_comment");
        notifyTypes.add("workflow_review_admin_score");
        notifyTypes.add("workflow_cancel");
        notifyTypes.add("completion_date_change");
        notifyTypes.add("completion_time_change");
        notifyTypes.add("completion_due_date");
        notifyTypes.add("scheduled_date_change");
        notifyTypes.add("scheduled_time_change");
        notifyTypes.add("workflow_after_inviter_marked_double_check");
        notifyTypes.add("workflow_after_inviter_marked_cross");
        notifyTypes.add("workflow_before_inviter_marked_cross");
        notifyTypes.add("workflow_before_invitee_marked_cross");
        notifyTypes.add("workflow_before_inviter_marked_pulse");
        notifyTypes.add("workflow_before_invitee_marked_check");
        notifyTypes.add("workflow_after_invitee_marked_cross");
        notifyTypes.add("workflow_before_inviter_marked_cancelled");
        notifyTypes.add("doer_delete");
        notifyTypes.add("workflow_created");
        notifyTypes.add("workflow_started");
    }

    /**
     * True for type code "ch", child type "ch" or "m", or a listed notify type. It reads
     * currentItem, so call it only after onBindViewHolder has set it. getTypeCode() and
     * getChildType() must not be null, since equals is called on them.
     */
    private boolean isSecondaryRow(){
        return currentItem.getTypeCode().equals("ch")
                || currentItem.getChildType().equals("ch")
                || currentItem.getChildType().equals("m")
                || (currentItem.getBodyInfo() != null && notifyTypes.contains(currentItem.
                getBodyInfo().getType()) );
    }
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_whats_new_layout_2, parent, false);
        return new WhatsNewMessageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof WhatsNewMessageViewHolder) {

            currentItem = (MessageItem)messages.getMessages().get(position);
            currentHolder = (WhatsNewMessageViewHolder)holder;
            currentHolder.posterThumbnail
                    .setThumbnailImageForUser(currentItem.getPoster());

            // Highlight only when the item is relevant and still has unread messages. Any other
            // combination uses the read background.
            int backgroundId = currentItem.isRelevant()
                    && currentItem.getUnreadCount() > 0 ? R.color.wb_message_relevant_background
                                                            : R.color.wb_message_read_background;
            ((WhatsNewMessageViewHolder) holder).cv.setBackgroundColor(context
                    .getResources().getColor(backgroundId));
            currentHolder.tvReader.setText(currentItem.getTeamSpan());
            currentHolder.tvTextDateWhen.setText(currentItem.getFormattedDate());

            // Holders are recycled, so the summary rules are reset on every bind. ALIGN_LEFT is
            // cleared (0 removes a rule) and RIGHT_OF the child marker is restored before any
            // override below.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    currentHolder.summary.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.tv_wb_task_heirarchy_child);
            boolean isSubTask = false;
            //parent is shown only if type is subtask
            if(currentItem.getTypeCode().equals("st")){
                currentHolder.tvParentSubject.setVisibility(View.VISIBLE);
                currentHolder.tvHierarchyParent.setVisibility(View.VISIBLE);
                currentHolder.tvParentSubject.setText(currentItem.getTitle());
                isSubTask = true;
            }else{
                currentHolder.tvParentSubject.setVisibility(View.GONE);
                currentHolder.tvHierarchyParent.setVisibility(View.GONE);
            }
            //Child marker for messages and the listed notify types
            if(!currentItem.getTypeCode().equals("ch")
                    && (currentItem.getChildType().equals("m")
                        || (currentItem.getBodyInfo() != null
                            && notifyTypes.contains(currentItem.getBodyInfo()
                                .getType())))){
                currentHolder.tvHierarchyChild.setVisibility(View.VISIBLE);
            }else{
                currentHolder.tvHierarchyChild.setVisibility(View.GONE);
                // A subtask without the child marker aligns the summary's left edge with
                // vg_action_txt_insertion instead of sitting right of the hidden marker.
                if (isSubTask){
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT,
                            R.id.vg_action_txt_insertion);
                }
            }
            //unreadCount row positioning
            currentHolder.unreadCountView.setVisibility(View.GONE);
            currentHolder.tvUnreadCountRow1.setVisibility(View.GONE);

            if(currentItem.getUnreadCount() > 0) {
                boolean summaryText = currentItem.getMessageBody() == null
                        && currentItem.getDisplayTitle() != null;
                boolean importance = currentItem.getImportance() > 0;

                // The count goes to unreadCountView for type "ch", when there is a body or no
                // display title, or when the secondary-row flag equals the importance flag.
                // Otherwise it goes to tvUnreadCountRow1.
                if (currentItem.getTypeCode().equals("ch")
                        || !summaryText
                        || isSecondaryRow() == importance) {
                    currentHolder.unreadCountView.setText(currentItem
                            .getUnreadCountText());
                    currentHolder.unreadCountView.setVisibility(View.VISIBLE);
                } else {
                    currentHolder.tvUnreadCountRow1.setText(currentItem.getUnreadCountText());
                    currentHolder.tvUnreadCountRow1.setVisibility(View.VISIBLE);
                }
            }
            //Importance row positioning
            if(currentItem.getImportance() > 0){
                if(isSecondaryRow()){
                    currentHolder.tvImportanceRow2.setVisibility(View.GONE);
                    currentHolder.tvImportanceRow1.setVisibility(View.VISIBLE);
                    currentHolder.tvImportanceRow1.setText(currentItem
                            .getImportanceMarks());
                }else{
                    currentHolder.tvImportanceRow1.setVisibility(View.GONE);
                    currentHolder.tvImportanceRow2.setVisibility(View.VISIBLE);
                    currentHolder.tvImportanceRow2.setText(currentItem
                            .getImportanceMarks());
                }
            }else{
                currentHolder.tvImportanceRow1.setVisibility(View.GONE);
                currentHolder.tvImportanceRow2.setVisibility(View.GONE);
            }

            // Reset single-line mode for recycled holders. Below, the body's row switches to
            // multi-line only when the body contains AppConstants.lineSeparator.
            currentHolder.row2TextView.setSingleLine(true);
            currentHolder.row1TextView.setSingleLine(true);

            // getBody() must not be null, since toString() is called on it.
            StyledTextBuilder text = currentItem.getBody();
            boolean containsNewLine = text.toString().contains(AppConstants.lineSeparator);

            // Body and type label swap rows. Secondary rows put the body on row 2 and the label on
            // row 1, with row 1 hidden for type "ch". Other rows do the reverse.
            if(isSecondaryRow()) {
                currentHolder.row2TextView.setSingleLine(
                        containsNewLine ? false : true );
                currentHolder.row2TextView.setText(text);
                if (currentItem.getTypeCode().equals("ch")) {
                    currentHolder.row1TextView.setVisibility(View.GONE);
                } else {
                    currentHolder.row1TextView.setVisibility(View.VISIBLE);
                    currentHolder.row1TextView.setText(currentItem.getTypeLabel());
                }
            }else{
                currentHolder.row1TextView.setSingleLine(containsNewLine ? false : true );
                currentHolder.row1TextView.setText(text);
                currentHolder.row1TextView.setVisibility(View.VISIBLE);
                currentHolder.row2TextView.setText(currentItem.getTypeLabel());
            }

            Assignment doer = currentItem.getDoer();
            RelativeLayout.LayoutParams summaryParams = (RelativeLayout.LayoutParams)
                    currentHolder.summary.getLayoutParams();
            // With no doer, the work-status block is hidden and the summary gets the
            // new_vertical_spacing_minus_descent bottom margin. With a doer, it gets text_spacing
            // instead.
            if (doer == null) {
                summaryParams.setMargins(0, 0, 0,
                        context.getResources().getDimensionPixelSize(R.dimen
                                .new_vertical_spacing_minus_descent));
                currentHolder.workStatus.setVisibility(View.GONE);
            } else {
                summaryParams.setMargins(0, 0, 0,
                        context.getResources().getDimensionPixelSize(R.dimen
                                .text_spacing));
                currentHolder.workStatus.setVisibility(View.VISIBLE);
                // Only the first due date is shown, and getDueDates() must not be null. Its
                // resolved display status picks both the text colour and the icon.
                if(!doer.getDueDates().isEmpty()){
                    TaskStatus taskStatus = (TaskStatus)doer.getDueDates().get(0);
                    String workStatusText = taskStatus.resolveDisplayStatus();
                    currentHolder.tvDoerStatus
                            .setText(workStatusHelper
                                    .buildWorkStatusText(
                                            taskStatus.getDoerDateUid(),
                                            currentItem.getTypeCode(), taskStatus,
                                            workStatusHelper.asUser(doer)));
                    currentHolder.tvDoerStatus
                            .setTextColor(workStatusHelper
                                    .getColorForStatus(workStatusText));
                    currentHolder.imgDoerStatus
                            .setImageDrawable(workStatusHelper
                                    .getImageForStatus(workStatusText));
                }
            }

        }else if(holder instanceof FooterViewHolder){
            // context must be an Activity whenever a footer is bound. Any other Context fails this
            // cast.
            Activity activity = (Activity)context;
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            View v = activity.findViewById(android.R.id.content);
            // Inside WBTabAnimationActivity, the footer is bound with its header, using the
            // activity's content root view.
            if(activity instanceof WBTabAnimationActivity) {
                bindFooterWithHeader(footerViewHolder, position, v);
            }else{
                bindFooter( footerViewHolder, position );
            }
        }

    }

    /**
     * Holder for one message row. ButterKnife binds its views from row_whats_new_layout_2, and a
     * click hands the item at the holder's position to the listener.
     */
    public class WhatsNewMessageViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rl_base_layout) View cv;
        @BindView(R.id.wb_action_txt_team_name) TextView tvReader;
        @BindView(R.id.wb_action_txt_parent_subject) TextView tvParentSubject;
        @BindView(R.id.wb_action_txt_insertion) TextView row1TextView;
        @BindView(R.id.wb_action_summary) TextView row2TextView;
        @BindView(R.id.wb_action_tv_doer_work_status)
        TextView tvDoerStatus;
        @BindView(R.id.wb_action_txt_date) TextView tvTextDateWhen;
        @BindView(R.id.wb_action_tv_importance_row_2) TextView tvImportanceRow2;
        @BindView(R.id.wb_action_tv_unread_count_row_1) TextView tvUnreadCountRow1;
        TextView unreadCountView;
        @BindView(R.id.wb_action_tv_importance_row_1) TextView tvImportanceRow1;
        @BindView(R.id.tv_wb_task_heirarchy_parent) TextView tvHierarchyParent;
        @BindView(R.id.tv_wb_task_heirarchy_child) TextView tvHierarchyChild;
        @BindView(R.id.wb_action_iv_doer_work_status)
        ImageView imgDoerStatus;
        @BindView(R.id.wb_action_img_profile)
        ThumbnailImageView posterThumbnail;
        @BindView(R.id.rl_work_status) View workStatus;
        @BindView(R.id.layout_summary)  View summary;

        public WhatsNewMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // unreadCountView is not bound by id. It points at tvUnreadCountRow1, so both
            // unread-count branches in onBindViewHolder write the same view.
            unreadCountView = tvUnreadCountRow1;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clicked = getAdapterPosition();
                    // On RecyclerView.NO_POSITION the click is only logged and never reaches the
                    // listener.
                    if (clicked != RecyclerView.NO_POSITION) {
                        MessageItem selectedMessage = (MessageItem) messages.getMessages().get(clicked);
                        listener.onItemClick(selectedMessage);
                    } else {
                        Log.w(TAG, "No position clicked!!");
                    }
                }
            });
        }
    }
}
