package com.torderel.android.listings.event;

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
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.MessageList;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.callbacks.ListingListener;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;

/**
 * Lists event messages from a MessageList, with a load-more footer from LoadMoreAdapter. The
 * Context must be an Activity, because the constructor and the footer binding both cast it.
 */
public class EventListAdapter extends LoadMoreAdapter {
    private MessageList listings;
    private Context context;
    private SnackbarHelper dialogHelper;
    private WorkStatusHelper statusHelper;
    private ImageLoader imageLoader;
    private String eventFormat = "(@event@ by @poster@)";
    private ListingListener selectListener;

    public EventListAdapter(Context c, MessageList t, ListingListener f, View view){
        super(t.getMessages(), view);
        this.selectListener = f;
        this.listings = t;
        this.context= c;
        this.imageLoader = WBApplication.getInstance().getImageLoader();
        // Throws ClassCastException if c is not an Activity.
        this.dialogHelper = new SnackbarHelper((Activity) c);
        this.statusHelper = new WorkStatusHelper(c);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View FooterRowView = LayoutInflater.from(parent.getContext())
                .inflate(com.equiis.collaborator.R.layout.row_event_layout, parent, false);
        EventViewHolder viewHolder = new EventViewHolder(FooterRowView);
        return viewHolder;
    }

    /**
     * Does nothing here; paging only happens if a caller overrides this.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int res;

        if (holder instanceof EventViewHolder) {

            MessageItem task = listings.getMessages().get(position);
            EventViewHolder viewHolder = (EventViewHolder) holder;
            // Read and unread messages differ only by the card's background colour.
            if (task.isRead()) {
                res = R.color.wb_message_read_background;
            } else {
                res = R.color.wb_message_unread_background;
            }
            ((EventViewHolder) holder).cardView.
                    setBackgroundColor(context.getResources().getColor(res));
            viewHolder.teamName.setText(task.getTeamSpan());
            viewHolder.subject.setText(task.getDisplayTitle());
            viewHolder.importance.setText(task.getImportanceMarks());
            viewHolder.date.setText(task.getFormattedDate());
            viewHolder.profileImage.setThumbnailImageForUser(task.getPoster());
            // The star is shown, with the item's own icon, only when getSubjectText() is false.
            if (!task.getFavoriteType().isClear()) {
                viewHolder.starIcon.setVisibility(View.VISIBLE);
                viewHolder.starIcon.setImageResource(task.getFavoriteType().getIconRes());
            } else {
                viewHolder.starIcon.setVisibility(View.GONE);

            }
            // unreadCount and unreadCountLabel are one view, so the later setVisibility call wins.
            // Both branches leave it visible with the count text, and a zero count hides it.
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
            sb.append(eventFormat);
            // The poster is highlighted as "you" when the poster's user id equals the current
            // user's.
            if (task.getPoster().getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                sb.replaceAndHighlight("@poster@", "you");
            } else {
                sb.replaceAndHighlight("@poster@", task.getPoster().getDisplayName(context));
            }
            if(TextUtils.isEmpty(task.getAutoNumber())){
                sb.replaceFirst("@autonumber@", "");
            }
            else{
                sb.replaceFirst("@autonumber@", task.getAutoNumber());

            }

            // Falls back to "Event" when there is no alias or its display value is empty.
            if (task.getAlias() != null && !TextUtils.isEmpty(task.getAlias().getMessageText())) {
                sb.replaceFirst("@event@", task.getAlias().getMessageText());
            } else {
                sb.replaceFirst("@event@", "Event");
            }
            viewHolder.summary.setText(sb);
            Assignment assignment = task.getDoer();
            // No doer hides the status row. With a doer, only the first due date drives the status
            // text, colour and icon.
            if (assignment == null) {
                viewHolder.doerStatusLayout.setVisibility(View.GONE);

            } else {
                viewHolder.doerStatusLayout.setVisibility(View.VISIBLE);
                if(!assignment.getDueDates().isEmpty()) {
                    TaskStatus doerDate = assignment.getDueDates().get(0);
                    String statusType = doerDate.resolveDisplayStatus();
                    viewHolder.doerStatus.setText(assignment.getSummary());
                    viewHolder.doerStatus.setText(statusHelper.buildWorkStatusText(doerDate.getDoerDateUid(),
                            task.getTypeCode(), doerDate, statusHelper.asUser(assignment)));
                    viewHolder.doerStatus.setTextColor(statusHelper.getColorForStatus(
                            statusType ));
                    viewHolder.doerStatusIcon.setImageDrawable(
                            statusHelper.getImageForStatus(statusType));
                }

            }
        } else if (holder instanceof FooterViewHolder) {
            Activity activity = ((Activity) context);
            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // Only WBTabAnimationActivity hosts get bindFooterWithHeader, which also receives the
            // content root view. Other hosts get the plain footer.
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
     * Holds the views of row_event_layout. A row click passes the message at the clicked position
     * to the ListingListener.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        TextView teamName;
        View cardView;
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
        LinearLayout doerStatusLayout;

        public EventViewHolder(View view){
            super(view);
            cardView = view.findViewById(R.id.cardlist_event);
            teamName = (TextView) view.findViewById(R.id.wb_event_txt_team_name);
            subject = (TextView) view.findViewById(R.id.wb_event_txt_subject);
            doerStatus = (TextView) view.findViewById(R.id.wb_event_tv_doer_event_status);
            date = (TextView) view.findViewById(R.id.wb_event_txt_date);
            unreadCount = (TextView) view.findViewById(R.id.wb_event_tv_unread_count_row_1);
            // Both unread count fields refer to the same view.
            unreadCountLabel = unreadCount;
            importance = (TextView) view.findViewById(R.id.wb_event_tv_importance);
            summary = (TextView) view.findViewById(R.id.wb_event_txt_summary);
            profileImage = (ThumbnailImageView) view.findViewById(R.id.wb_event_img_profile);
            doerStatusIcon = (ImageView) view.findViewById(R.id.wb_event_iv_doer_event_status);
            starIcon = (ImageView) view.findViewById(R.id.wb_event_iv_star);
            doerStatusLayout = (LinearLayout) view.findViewById(R.id.doer_status_event);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // A position of -1 is logged and the click is ignored.
                    if (pos != -1) {
                        // The item is read from listings at click time, so it reflects the list as
                        // it is now, not as it was when bound.
                        MessageItem task = listings.getMessages().get(pos);
                        selectListener.onItemClick(task);
                    } else {
                        Log.w("WBEventListAdapter", "No position clicked!!");
                    }
                }
            });

        }

    }
}
