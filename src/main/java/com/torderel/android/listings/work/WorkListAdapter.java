package com.torderel.android.listings.work;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.AppSettings;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.MessageList;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.callbacks.ListingListener;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;

/**
 * Lists tasks and subtasks with a load-more footer, adding a parent subject line for subtasks. The
 * Context must be an Activity, because the constructor and the footer binding both cast it.
 */
public class WorkListAdapter extends LoadMoreAdapter {
    private MessageList listings;
    private Context context;
    private SnackbarHelper dialogHelper;
    private WorkStatusHelper statusHelper;
    private ImageLoader imageLoader;
    private String taskFormat = "(@task@ @autonumber@by @poster@)";
    private ListingListener selectListener;

    public WorkListAdapter(Context c, MessageList t, ListingListener f, View view){
        super(t.getMessages(), view);
        this.listings = t;
        this.context= c;
        this.imageLoader = WBApplication.getInstance().getImageLoader();
        // Throws ClassCastException if c is not an Activity.
        this.dialogHelper = new SnackbarHelper((Activity) c);
        this.statusHelper = new WorkStatusHelper(c);
        this.selectListener = f;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View FooterRowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_work_layout, parent, false);
        WorkViewHolder viewHolder = new WorkViewHolder(FooterRowView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        int res;
        // Every field is set on each bind because holders are reused between positions.
        if(holder instanceof WorkViewHolder) {
            MessageItem task = listings.getMessages().get(position);
            WorkViewHolder viewHolder = (WorkViewHolder) holder;
            if (task.isRead()) {
                res = R.color.wb_message_read_background;
            } else {
                res = R.color.wb_message_unread_background;
            }
            viewHolder.cardView.setBackgroundColor(context.getResources().getColor(res));
            viewHolder.teamName.setText(task.getTeamSpan());
            viewHolder.subject.setText(task.getDisplayTitle());
            viewHolder.importance.setText(task.getImportanceMarks());
            viewHolder.date.setText(task.getFormattedDate());
            viewHolder.profileImage.setThumbnailImageForUser(task.getPoster());

            // When isClear() is true, the star shows icon_unfavourite instead of being
            // hidden as in EventListAdapter.
            if (!task.getFavoriteType().isClear()) {
                viewHolder.starIcon.setVisibility(View.VISIBLE);
                viewHolder.starIcon.setImageResource(task.getFavoriteType().getIconRes());

            } else {
                viewHolder.starIcon.setImageResource(R.drawable.icon_unfavourite);
            }
            // unreadCount and unreadCountLabel are one view, so the later setVisibility call wins.
            // Both branches show the count, and a zero count hides it.
            if (task.getUnreadCount() > 0) {
                if (task.getImportance() != 0){
                    viewHolder.unreadCount.setVisibility(View.GONE);
                    viewHolder.unreadCountLabel.setVisibility(View.VISIBLE);
                    viewHolder.unreadCountLabel.setText(task.getUnreadCountText());

                }
                else {
                    viewHolder.unreadCountLabel.setVisibility(View.GONE);
                    viewHolder.unreadCount.setVisibility(View.VISIBLE);
                    viewHolder.unreadCount.setText(task.getUnreadCountText());

                }
            } else {
                viewHolder.unreadCount.setVisibility(View.GONE);
                viewHolder.unreadCountLabel.setVisibility(View.GONE);
            }
            StyledTextBuilder sb = new StyledTextBuilder();
            sb.append(taskFormat);
            if (task.getPoster().getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                sb.replaceAndHighlight("@poster@", "you");
            } else {
                sb.replaceAndHighlight("@poster@", task.getPoster().getDisplayName(context));
            }
            if(TextUtils.isEmpty(task.getAutoNumber())){
                sb.replaceFirst("@autonumber@", "");
            }
            else{
                // The trailing space keeps the number apart from "by".
                sb.replaceFirst("@autonumber@", task.getAutoNumber() + " ");

            }

            if (task.getAlias() != null && !TextUtils.isEmpty(task.getAlias().getMessageText())) {
                sb.replaceFirst("@event@", task.getAlias().getMessageText());
            } else {
                sb.replaceFirst("@event@", "Event");
            }
            viewHolder.summary.setText(sb);
            // Hidden by default; only the "st" case shows the parent label.
            viewHolder.parentLabel.setVisibility(View.GONE);
            // A null type code throws NullPointerException here, as switching on a null String
            // does.
            switch (task.getTypeCode()) {
                case "st":
                    // For subtasks, an alias equal to "task" in any case falls back to "Subtask",
                    // so a subtask is never labelled as a plain task.
                    if (task.getAlias() != null && !TextUtils.isEmpty(task.getAlias().getMessageText()) && !task.getAlias().getMessageText().toLowerCase().equals("task")) {
                        sb.replaceFirst("@task@", task.getAlias().getMessageText());
                    } else {
                        sb.replaceFirst("@task@", "Subtask");
                    }
                    viewHolder.parentSubject.setVisibility(View.VISIBLE);
                    viewHolder.parentLabel.setVisibility(View.VISIBLE);
                    viewHolder.parentSubject.setText(task.getParentSubject());
                    // The summary is set again now that @task@ is filled in.
                    viewHolder.summary.setText(sb);
                    break;
                case "t":
                    viewHolder.parentSubject.setVisibility(View.GONE);
                    if (task.getAlias() != null && !TextUtils.isEmpty(task.getAlias().getMessageText())) {
                        sb.replaceFirst("@task@", task.getAlias().getMessageText());

                    } else {

                        sb.replaceFirst("@task@", "Task");
                    }
                    viewHolder.summary.setText(sb);
            }
            Assignment assignment = task.getDoer();
            // A missing doer hides the status row. Otherwise only the first due date drives the
            // status text, colour and icon.
            if (assignment == null) {
                viewHolder.doerStatusLayout.setVisibility(View.GONE);
            } else {
                viewHolder.doerStatusLayout.setVisibility(View.VISIBLE);
                if (!assignment.getDueDates().isEmpty()) {
                    TaskStatus doerDate = assignment.getDueDates().get(0);
                    String statusType = doerDate.resolveDisplayStatus();
                    viewHolder.doerStatus.setText(statusHelper.buildWorkStatusText(doerDate.getDoerDateUid(),
                            task.getTypeCode(), doerDate, statusHelper.asUser(assignment)));
                    viewHolder.doerStatus.setTextColor(statusHelper.getColorForStatus(
                            statusType));
                    viewHolder.doerStatusIcon.setImageDrawable(
                            statusHelper.getImageForStatus(statusType));
                }
            }
        }
        else if (holder instanceof FooterViewHolder) {
            Activity activity = ((Activity) context);
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            View appbar = activity.findViewById(android.R.id.content);
            if(activity instanceof WBTabAnimationActivity){
                bindFooterWithHeader(footerHolder, position, appbar);
            }
            else{
                bindFooter(footerHolder, position);
            }
        }
    }

    /**
     * Holds the views of row_work_layout. A row click passes the message at the clicked position
     * to the ListingListener.
     */
    public class WorkViewHolder extends RecyclerView.ViewHolder {
        LinearLayout doerStatusLayout;
        TextView teamName;
        View cardView;
        TextView parentSubject;
        TextView subject;
        TextView doerStatus;
        TextView date;
        TextView unreadCount;
        private final TextView unreadCountLabel;
        TextView importance;
        TextView summary;
        ThumbnailImageView profileImage;
        ImageView doerStatusIcon;
        ImageView starIcon;
        TextView parentLabel;

        public WorkViewHolder(View view){
            super(view);

            cardView = view.findViewById(R.id.cardlist_work);
            teamName = (TextView) view.findViewById(R.id.wb_work_txt_team_name);
            parentSubject = (TextView) view.findViewById(R.id.wb_work_txt_parent_subject);
            subject = (TextView) view.findViewById(R.id.wb_work_txt_subject);
            doerStatus = (TextView) view.findViewById(R.id.wb_work_tv_doer_work_status);
            date = (TextView) view.findViewById(R.id.wb_work_txt_date);
            unreadCount = (TextView) view.findViewById(R.id.wb_work_tv_unread_count_row_1);
            // Both unread count fields refer to the same view.
            unreadCountLabel = unreadCount;
            importance = (TextView) view.findViewById(R.id.wb_work_tv_importance);
            summary = (TextView) view.findViewById(R.id.wb_work_txt_summary);
            profileImage = (ThumbnailImageView) view.findViewById(R.id.wb_work_img_profile);
            doerStatusIcon = (ImageView) view.findViewById(R.id.wb_work_iv_doer_work_status);
            starIcon = (ImageView) view.findViewById(R.id.wb_work_iv_star);
            parentLabel = (TextView) view.findViewById(R.id.tv_wb_work_heirarchy_parent);
            doerStatusLayout = (LinearLayout) view.findViewById(R.id.doer_status_work);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // A position of -1 is logged and the click is ignored.
                    if (pos != -1) {
                        // The item is read at click time, so it reflects the current list.
                        MessageItem task = listings.getMessages().get(pos);
                        selectListener.onItemClick(task);
                    } else {
                        Log.w("WBWorkListAdapter", "No position clicked!!");
                    }
                }
            });

        }

    }
}
