/*
 * Shows one message thread as a list: the thread's MessageDetail comments, plus an optional "See
 * earlier" button row and an optional "See more" button row placed among them. getCount, getItem
 * and getItemViewType map list positions to comments by skipping the button rows, and getView
 * sends each row to bindItem or bindSeeMoreButton. bindItem picks a header, deleted, pending-chat
 * or full layout, and bindDetailContent then fills in the body, attachments, qualities, doers,
 * reactions and action icons. User actions send an ApiRequest whose inner ResponseCallback edits
 * the same MessageDetail objects, then calls notifyDataSetChanged or tells the host fragment
 * through notifyHostChanged. Subclasses supply refreshData and may override setProgressVisible,
 * which the request handlers call around network work.
 */
package com.torderel.android.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.AttachmentsAdapter;
import com.torderel.android.adapter.DoerAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.favorite.FavoriteType;
import com.torderel.android.favorite.FavoriteTypeSelector;
import com.torderel.android.model.AppreciationList;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.ProbableStatus;
import com.torderel.android.model.Quality;
import com.torderel.android.model.QualityGroup;
import com.torderel.android.model.ReactingUser;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.MyImageViewActivity;
import com.torderel.android.ui.activity.WBViewAllDoersActivity;
import com.torderel.android.ui.activity.WBAddManualTimeLogActivity;
import com.torderel.android.ui.activity.WBRemoveLogHoursActivity;
import com.torderel.android.ui.callbacks.DetailListener;
import com.torderel.android.ui.callbacks.ResultListener;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.module.ImageHandler;
import com.torderel.android.ui.module.WittyHtmlSpanner;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.Tooltips;
import com.torderel.android.util.UtilityFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for a message and its comments in the detail view, with attachments,
 * qualities, doers and reactions.
 */
public abstract class ActionDetailAdapter extends BaseAdapter implements DoerDateOptionsDialog.DoerDateChangeListener,
        ImageHandler.ImageReadyListener {

    /**
     * Protected and static, so subclasses can read it; it holds null.
     */
    protected static final String defaultTag = null;
    private final int unsetPosition = Integer.MAX_VALUE;
    private final int unsetIndex = Integer.MAX_VALUE;
    private final String tag = "ActionDetailAdapter";
    /**
     * The thread these rows come from: paging flags (isHasPrev/isHasNext), the pending and comment
     * counts, and the witty URL and owner magic word used for images. Count, position and margin
     * logic all read it.
     */
    private CommentThread detailInfo;
    /**
     * Set by bindItem each time a content row is bound, and read again inside bindDetailContent.
     * It is the same object as that method's item argument only while bindDetailContent is reached
     * from bindItem.
     */
    private MessageDetail currentItem;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list returned by entries.getComments() at construction. Its indices are list positions
     * with the button rows removed, and the date-change callbacks index it directly.
     */
    private ArrayList<MessageDetail> items;
    /**
     * Stored only; DetailCallback declares no methods.
     */
    private DetailCallback callback;
    private ImageLoader imageLoader;
    private String errorTitle;
    private boolean showHeader;
    /**
     * Receives load-previous/load-next taps, file selection and forwarding. The attachment and
     * forward handlers call it without a null check, so it must be set before those rows are used.
     */
    private DetailListener listener;
    /**
     * Reassigned on every bindQualities call, so these always point at the views of the row bound
     * most recently.
     */
    private View qualityLayout,qualitySeparator;
    private TextView qualityText;
    private LinearLayout qualitiesContainer;
    private ActionDetailFragment host;
    /**
     * The last menu or picker dialog this adapter created. Every option listener dismisses
     * whatever dialog this field holds when it is clicked, so each menu stores itself here before
     * it is shown.
     */
    private AlertDialog dialog;
    /**
     * Opens the read-by list and the per-reaction user lists when those links are tapped.
     */
    private ResultListener linkHandler;
    private OptionsLayoutBuilder optionsView;
    private SnackbarHelper errorDisplay;
    /**
     * Stored from the constructor's name argument.
     */
    private final String adapterName;
    /**
     * Taken from host.isFromTrash(). It hides both paging button rows and lets deleted rows still
     * bind their full content under the deleted background.
     */
    private final boolean compactMode;

    /**
     * Three types: 0 content row, 1 earlier button, 2 more button. This must match the values from
     * getItemViewType, because ListView only offers a recycled convertView to rows of the same
     * type.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Both helper positions are -1 when their button is absent, so no real position matches
        // and every row becomes type 0.
        if (getEarlierPosition() == position)
            return 1;
        else if (getMorePosition() == position)
            return 2;
        return 0;
    }

    /**
     * The context must be an Activity: it is cast for SnackbarHelper here and later for setResult,
     * finish and keyboard hiding. host is dereferenced for isFromTrash, so it must be non-null
     * when the adapter is built.
     */
    public ActionDetailAdapter(Context self, CommentThread entries, String name, ResultListener handler, ActionDetailFragment host) {
        items = entries.getComments();
        detailInfo = entries;
        imageLoader = WBApplication.getInstance().getImageLoader();
        context = self;
        this.host = host;
        inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        errorDisplay = new SnackbarHelper((Activity)context);
        errorTitle = context.getString(R.string.error_message_title);
        adapterName = name;
        linkHandler = handler;
        optionsView = new OptionsLayoutBuilder(context);
        compactMode = host.isFromTrash();
    }

    /**
     * Linear scan of the doer's due dates for one whose timestamp equals createdAt exactly; the
     * first match is returned, or null. For dates at 1000 and 2000, createdAt 2000 returns the
     * second, and 1500 returns null.
     */
    public static TaskStatus findTaskStatus(Assignment option, long createdAt) {
        ArrayList<TaskStatus> list = option.getDueDates();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getTimestampMillis() == createdAt) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * Read by setItemMargins to decide whether the first row gets a top margin under a task
     * header.
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Has no methods; it only gives setDetailCallback a type.
     */
    public interface DetailCallback {

    }

    /**
     * Sets the callback.
     */
    public void setDetailCallback(DetailCallback handler) {
        callback = handler;
    }

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Comments plus one row per button. With 5 comments and both hasPrev and hasNext set, the
        // list has 7 rows.
        int count = items.size();
        if (detailInfo.isHasPrev())
            count++;
        if (detailInfo.isHasNext())
            count++;
        return count;
    }

    /**
     * Turns a list position into a comment by subtracting the button rows above it, and returns
     * null for a button position. The earlier button sits at 1, so position 0 is comments[0]. With
     * 5 comments, both flags and pending 2: count is 7 and the more button is at 4. Position 3 is
     * between the buttons and gives comments[2]; position 5 is past both and gives comments[3];
     * positions 1 and 4 return null.
     */
    @Override
    public Object getItem(int position) {
        Object object = null;
        Log.i(tag, "position: " + position);
        // Past both buttons: two rows to skip.
        if (detailInfo.isHasPrev() && detailInfo.isHasNext()
                && position > getMorePosition()) {
            Log.i(tag, "New position: " + (position - 2));
            object = items.get(position - 2);
        } else if ((!detailInfo.isHasNext() && detailInfo.isHasPrev() && position > getEarlierPosition())
                || (detailInfo.isHasNext() && !detailInfo.isHasPrev() && position > getMorePosition())
                || (detailInfo.isHasPrev() && detailInfo.isHasNext() && getEarlierPosition() < position
                && position < getMorePosition())) {
            // Past exactly one button: either earlier only, more only, or between the two.
            Log.i(tag, "New position: " + (position - 1));
            object = items.get(position - 1);
        } else if (position != getMorePosition() && position != getEarlierPosition()) {
            Log.i(tag, "New position: " + position);
            object = items.get(position);
        } else {
            Log.i(tag, "New position: (button item)" + position);
        }
        return object;
    }

    /**
     * The earlier button is the second row, under the first comment, not the first row; -1 means
     * no button.
     */
    public int getEarlierPosition() {
        if (detailInfo.isHasPrev())
            return 1;
        return -1;

    }

    /**
     * Places the more button pendingCount rows before the end, so the pending comments are listed
     * below it. With count 8 and pending 2 it sits at 5; with pending 0 it is the last row.
     */
    public int getMorePosition() {
        if (detailInfo.isHasNext())
            return getCount() - 1 - detailInfo.getPendingCount();
        return -1;
    }


    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift whenever rows are added or removed above.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;

        switch (getItemViewType(position)) {
            case 0:
                view = bindItem(position, convertView);
                break;
            case 1:
                // The earlier row always draws its tree line (hasFlag true). Its click asks the
                // listener for older comments when one is set.
                view = bindSeeMoreButton(position, convertView, "See earlier comments", true, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.loadPrevious();
                    }
                });
                // In compact mode the row keeps its position but is hidden, so the position
                // mapping above is unchanged.
                if (compactMode) {
                    (view).setVisibility(View.GONE);
                }
                break;
            case 2:
                // The more row draws its tree line only while there are pending comments to load.
                view = bindSeeMoreButton(position, convertView, "See more comments", detailInfo.getPendingCount() > 0, new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.loadNext();
                    }
                });
                if (compactMode) {
                    (view).setVisibility(View.GONE);
                }
                break;
        }
        return view;
    }

    /**
     * Only called with a freshly inflated today_header_detail view. When hasFlag is false the
     * tree-line view stays null and setHeaderMargins leaves its height alone; both current callers
     * pass true.
     */
    private View bindHeader(int position, View convertView, String value, Boolean hasFlag, int gravity) {
        View view = null;
        if (hasFlag) {
            view = convertView.findViewById(R.id.flatview_tree_straight);
            view.setVisibility(View.VISIBLE);
        }
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.ll_today_header);
        linearLayout.setGravity(gravity);

        TextView drawleft = (TextView) convertView.findViewById(R.id.today_header);
        drawleft.setText(value);

        // The tree line is passed so its height can grow by the same top margin the header gets,
        // which keeps the connector joined across the gap.
        setHeaderMargins((ImageView) view, linearLayout, position);

        return convertView;
    }

    /**
     * Reuses convertView, because type 1 and 2 rows are only given recycled views of their own
     * type. A new see_more_comments view is inflated only when there is none.
     */
    private View bindSeeMoreButton(int position, View convertView, String text, Boolean hasFlag, OnClickListener onClickListener) {
        View view = convertView;
        View flatView = null;
        if (view == null) {
            view = inflater.inflate(R.layout.see_more_comments, null);
        }

        // The tree line is shown or hidden on every bind because a recycled view may keep the
        // other state. flatView stays null when it is hidden, so setButtonMargins does not resize
        // it.
        if (hasFlag) {
            flatView = view.findViewById(R.id.flatview_tree_straight);
            flatView.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.flatview_tree_straight).setVisibility(View.GONE);
        }

        // Text and listener are reset each time, since a recycled button may carry the other
        // button's label and action.
        Button button = (Button) view.findViewById(R.id.b_more);
        button.setText(text);
        button.setOnClickListener(onClickListener);

        setButtonMargins((ImageView) flatView, button, position);

        return view;
    }

    /**
     * Picks the layout for a content row and then binds it. Header rows get a new view every time;
     * other rows reuse convertView unless it looks like a header layout.
     */
    private View bindItem(final int position, View convertView) {

        View view = convertView;
        // Type 0 rows never fall on a button position, so the cast gets a MessageDetail rather
        // than null.
        currentItem = (MessageDetail) getItem(position);

        // At least one flag is true inside this block, so one of the two returns below always
        // fires and header rows never reach the content binding.
        if (currentItem.isToday || currentItem.isNotified) {
            view = inflater.inflate(R.layout.today_header_detail, null);

            if (currentItem.isToday)
                return bindHeader(position, view, "Today", true, Gravity.RIGHT);
            if (currentItem.isNotified)
                return bindHeader(position, view, currentItem.pendingCount + " unread", true, Gravity.CENTER);
        } else if (convertView == null || (convertView.findViewById(R.id.today_header) != null
                && convertView.findViewById(R.id.flatview_tree_straight) != null)) {
            view = inflater.inflate(R.layout.action_detail_view, null);
        }

        LinearLayout llcontainer = (LinearLayout) view
                .findViewById(R.id.flatview_ll_container);

        if (llcontainer == null)
            Log.i(tag, "llContainer is null convertView" + view);


        View tree = view.findViewById(R.id.flatview_tree);
        View treeLast = view.findViewById(R.id.flatview_tree_last);

        // Comments draw a tree connector. The end-style connector is used when the row is the item
        // marked isLast and sits at or past the last comment index: count - 1, or count - 2 when a
        // more button takes the last slot. With 6 comments and both buttons, count is 8, the index
        // is 6, and row 6 with isLast gets treeLast.
        if (currentItem.isComment) {
            int index = getCount() - 1;
            if (detailInfo.isHasNext())
                index = index - 1;
            if (position >= index && currentItem.isLast) {
                treeLast.setVisibility(View.VISIBLE);
                tree.setVisibility(View.GONE);
            } else {
                treeLast.setVisibility(View.GONE);
                tree.setVisibility(View.VISIBLE);
            }
        } else {
            // Messages that are not comments draw no connector at all.
            treeLast.setVisibility(View.GONE);
            tree.setVisibility(View.GONE);
        }

        View deletedContainer = view.findViewById(R.id.detail_deleted_layout);
        View chatHeaderContainer = view.findViewById(R.id.detail_chat_header);

        // Deleted and purged rows show the banner and hide the content and chat header.
        // refreshData, which subclasses supply, runs each time such a row is bound.
        if (currentItem.isDeleted() || currentItem.isPurged()) {
            refreshData();
            TextView textView = (TextView) view.findViewById(R.id.flatview_tv_deleted);

            llcontainer.setVisibility(View.GONE);
            chatHeaderContainer.setVisibility(View.GONE);
            deletedContainer.setVisibility(View.VISIBLE);

            setItemMargins(deletedContainer, position);

            String defaultText = context.getString(R.string.deleted);
            // Purged rows show the purged string. Deleted rows show the deleted string with a link
            // movement method so any spans in it respond to taps.
            if (currentItem.isPurged()) {
                String purgedText = context.getString(R.string.purged);
                textView.setText(new SpannableStringBuilder(purgedText));
            } else {
                textView.setText(new SpannableStringBuilder(defaultText));
                textView.setMovementMethod(new LinkMovementMethod());
            }
            // In compact mode the deleted background goes on the content container. The method
            // then goes on to bind the content, so trash rows stay readable; elsewhere it returns
            // here with only the banner showing.
            View bgView = compactMode ? llcontainer : deletedContainer;
            bgView.setBackgroundResource(R.drawable.deleted_message);
            if (!compactMode) return view;
        }

        // The type code is lowercased and trimmed here, so "PCH" or "pch " also match. Only the
        // first row, while loading, becomes a chat header. It reads "Chat - N" when the thread has
        // comments and is hidden when it has none.
        if (currentItem.getTypeCode().toLowerCase().trim().equals("pch") && currentItem.isLoading() && position == 0) {
            TextView pendingChatTextView;
            pendingChatTextView = (TextView) chatHeaderContainer
                    .findViewById(R.id.flatview_tv_chat_header);

            llcontainer.setVisibility(View.GONE);
            deletedContainer.setVisibility(View.GONE);
            if (detailInfo.getCommentCount() > 0) {
                chatHeaderContainer.setVisibility(View.VISIBLE);
                setItemMargins(chatHeaderContainer, position);
                pendingChatTextView.setText("Chat - " + String.valueOf(detailInfo.getCommentCount()));
            } else
                chatHeaderContainer.setVisibility(View.GONE);

        } else {

            // Every remaining case is a normal content row; the list position goes on to
            // bindDetailContent as its width count.
            setItemMargins(llcontainer, position);

            llcontainer.setVisibility(View.VISIBLE);
            deletedContainer.setVisibility(View.GONE);
            chatHeaderContainer.setVisibility(View.GONE);

            bindDetailContent(llcontainer, currentItem, position);
        }


        return view;
    }

    /**
     * Both dimensions come from the same resource, so top and other are equal. Position 0 gets top
     * and bottom margins under a shown task header, none when it is the only comment, and a bottom
     * margin otherwise. Position 1 gets none, and every later row gets a top margin. New
     * MATCH_PARENT params replace any params a recycled view had.
     */
    private void setItemMargins(View view, int position) {

        int top = context.getResources().getDimensionPixelSize(R.dimen.dv_standard_padding_new);
        int other = context.getResources().getDimensionPixelSize(R.dimen.dv_standard_padding_new);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        if (position == 0) {
            if (detailInfo.getTaskItem() != null && showHeader)
                layoutParams.setMargins(0, other, 0, top);
            else if (detailInfo.getComments().size() == 1)
                layoutParams.setMargins(0, 0, 0, 0);
            else
                layoutParams.setMargins(0, 0, 0, top);
        } else if (position == 1) {
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(0, other, 0, 0);
        }

        view.setLayoutParams(layoutParams);
    }

    /**
     * Position 1 writes the existing margins back unchanged. Other positions get the standard top
     * margin, and the tree line grows by the same amount so the connector reaches across it. The
     * growth is added to the current height, which applies once because bindHeader always gets a
     * freshly inflated view.
     */
    private void setHeaderMargins(ImageView imageView, LinearLayout linearLayout, int position) {
        int top = context.getResources().getDimensionPixelSize(R.dimen.dv_standard_padding_new);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
        if (position == 1) {
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        } else {
            if (imageView != null)
                imageView.getLayoutParams().height = imageView.getLayoutParams().height + top;
            layoutParams.setMargins(layoutParams.leftMargin, top, layoutParams.rightMargin, layoutParams.bottomMargin);
        }

        linearLayout.setLayoutParams(layoutParams);
    }

    /**
     * Unlike the header, the tree-line height is set to an absolute value (button height + top
     * margin), so rebinding a recycled button row does not make it taller each time.
     */
    private void setButtonMargins(ImageView imageView, Button button, int position) {
        int top = context.getResources().getDimensionPixelSize(R.dimen.dv_standard_padding_new);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
        if (position == 1) {
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        } else {
            if (imageView != null)
                imageView.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen.dv_see_more_button_height)
                        + top;
            layoutParams.setMargins(layoutParams.leftMargin, top, layoutParams.rightMargin, layoutParams.bottomMargin);
        }

        button.setLayoutParams(layoutParams);
    }

    /**
     * count is the list position; only count > 0 is used, to narrow the image width for rows after
     * the first.
     */
    private void bindDetailContent(final View convertView,
                                   final MessageDetail item, int count) {
        GifTextView description;
        View seperator;
        TextView timedetail;

        description = (GifTextView) convertView
                .findViewById(R.id.flatview_tv_task_description);
        seperator = convertView
                .findViewById(R.id.flatview_tv_task_description_seperator);
        ThumbnailImageView messageThumb = (ThumbnailImageView) convertView
                .findViewById(R.id.flatview_iv_profile_pic);
        ImageView readByList = (ImageView) convertView
                .findViewById(R.id.flatview_iv_readbylist);
        ViewGroup failedButton = (ViewGroup) convertView.findViewById(R.id.ll_stuck_try_again);
        View tryAgain = failedButton.findViewById(R.id.tv_try_again);
        // Re-enabled each bind, since the recycled view may come from a row whose retry was
        // disabled.
        tryAgain.setEnabled(true);


        // The assignee's picture is shown; it opens the user's profile only when the member has an
        // alias, and the listener is cleared otherwise so a recycled view does not open another
        // user.
        final ContactMember member = item.assignee;
        if (member != null) {

            messageThumb.setVisibility(View.VISIBLE);
            messageThumb.setThumbnailImageForUser(member);

            if (member.hasAlias()) {
                messageThumb.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openUserProfile(member.getAlias(), true, v.getContext());
                    }
                });
            } else {
                messageThumb.setOnClickListener(null);
            }
        } else {
            messageThumb.setVisibility(View.GONE);
            messageThumb.setOnClickListener(null);
        }


        // Comments and type "i" rows use the smaller comment-sized picture; other rows use the
        // full profile size. Both sizes are set on every bind because the view may be recycled.
        if (item.isComment || item.getTypeCode().equals("i")) {
            messageThumb.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.dv_comment_profile_pic_height);
            messageThumb.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.dv_comment_profile_pic_width);
        } else {
            messageThumb.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.dv_profile_pic_height);
            messageThumb.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.dv_profile_pic_width);
        }

        timedetail = (TextView) convertView
                .findViewById(R.id.flatview_tv_task_importance);
        // The row shows getDueDate here and getTitle in the time view below. Tapping the title
        // shows the created date in a tooltip.
        timedetail.setText(item.getDueDate());
        TextView time = (TextView) convertView
                .findViewById(R.id.flatview_tv_time_of_task);
        time.setVisibility(View.VISIBLE);

        time.setText(item.getTitle());
        time.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The created date is parsed by ServerTime and formatted with
                // DateUtils.DISPLAY_DATE_FORMAT in the default locale; "AM"/"PM" are lowercased
                // before display.
                String dueDate = item.getCreatedDate();
                Calendar calendar = ServerTime.parseDateTime(dueDate);
                String convertedDate = new SimpleDateFormat(
                        DateUtils.DISPLAY_DATE_FORMAT).format(calendar
                        .getTime());
                Tooltips.newBuilder(context)
                        .setText(convertedDate.replace("AM", "am").replace("PM", "pm"))
                        .setTextSize(14.0F)
                        .build()
                        .setOffset(30).show(v);
            }
        });
        TextView desc_user_message = (TextView) convertView
                .findViewById(R.id.flatview_tv_task_insertion);
        TextView subject = (TextView) convertView
                .findViewById(R.id.flatview_tv_subject);


        // Selectability and style are reset first because the branches below change them and the
        // view may be recycled.
        subject.setTextIsSelectable(false);
        subject.setText(item.getDisplayTitle());
        subject.setTextAppearance(context, R.style.subjectText);

        // Defaults for every row: the insertion line and retry button hidden, time shown; the
        // branches below turn on what they need.
        desc_user_message.setVisibility(View.GONE);
        time.setVisibility(View.VISIBLE);
        failedButton.setVisibility(View.GONE);
        // Lays the subject out to the right of the thumbnail before any of the branches below add
        // text or indent it.
        TextLayoutHelper.setRightOfThumbnail(subject, messageThumb);

        // Type "i" rows show only the insertion text in normal style, with no body, separator or
        // read-by icon.
        if (item.getTypeCode().equals("i")) {

            subject.setTextAppearance(context, R.style.normalText);
            subject.setText(item.getInsertion());
            description.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
            readByList.setVisibility(View.GONE);
        } else {
            String htmlText = item.getBody();

            // The read-by icon shows only for state 0. Tapping it hides the keyboard before
            // linkHandler opens the reader list for this message and assignee.
            if (!"i".equals(item.getTypeCode()) && item.getState() == 0) {
                readByList.setVisibility(View.VISIBLE);
                readByList.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UtilityFunctions.hideKeyboard((Activity) context);
                        linkHandler.openReadByList(item.getMessageUid(), item.assignee);
                    }
                });
            } else
                readByList.setVisibility(View.GONE);

            // Width for inline images: screen width minus four standard paddings minus 10 px, and
            // four more paddings for rows after the first. With a 1080 px screen and a 16 px
            // padding, padding is 64, so maxWidth is 1006, or 942 for position > 0.
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int padding = (int) context.getResources().getDimension(R.dimen.dv_standard_padding_new) * 4;
            int maxWidth = width - padding - 10;
            if (count > 0) maxWidth = maxWidth - padding;

            description.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
            // Types "ch" and "m" put the sender's name and body inline in the subject as "Name:
            // body". member is dereferenced here, so these rows need an assignee.
            if (item.getTypeCode().equals("ch") || item.getTypeCode().equals("m")) {
                StyledTextBuilder styledText = new StyledTextBuilder();
                styledText.appendHighlightStyled(UtilityFunctions.capitalizeFirst(member
                        .getDisplayName(context))
                        + ": ");

                seperator.setVisibility(View.GONE);

                // Bodies with a table, image or list tag are found by plain substring match and
                // rendered in the separate description view. Simpler bodies are appended to the
                // subject text after the name.
                if (htmlText.contains("<table") || htmlText.contains("<img") || htmlText.contains("<ol") || htmlText.contains("<ul")) {
                    description.setVisibility(View.VISIBLE);
                    bindDescription(htmlText, description, item, maxWidth);
                } else {
                    styledText.append(formatDescription(htmlText, item, maxWidth));
                    description.setVisibility(View.GONE);
                }

                subject.setTextAppearance(context, R.style.normalText);

                // The display is passed so setIndentedText can wrap the styled text around the
                // thumbnail.
                Display display = ((Activity) context)
                        .getWindowManager().getDefaultDisplay();
                // Only these inline rows make the subject selectable; its links are drawn black
                // and made tappable.
                subject.setTextIsSelectable(true);
                TextLayoutHelper
                        .setIndentedText(styledText,
                                messageThumb, subject, display, context);

                subject.setLinkTextColor(Color.BLACK);
                subject.setMovementMethod(LinkMovementMethod.getInstance());

            } else {
                // Other types get a one-line header: the alias's message text (or the type name
                // when there is no alias), the auto number when it is not empty, then "by Name"
                // when there is an assignee. The body goes into the description view under a
                // separator.
                desc_user_message.setVisibility(View.VISIBLE);

                StyledTextBuilder textBuilder = new StyledTextBuilder();


                String assigneeText = item.alias != null ? item.alias.getMessageText() : item.getTypeName();
                textBuilder
                        .append(assigneeText);
                textBuilder.append(" ");
                if (!TextUtils.isEmpty(item.getAutoNumber())) {
                    textBuilder.append(item.getAutoNumber());
                    textBuilder.append(" ");
                }
                if (item.assignee != null) {
                    textBuilder
                            .append("by ");
                    textBuilder.appendDefault(member == null ? "" : member
                            .getDisplayName(context));
                }

                description.setVisibility(View.VISIBLE);

                seperator.setVisibility(View.VISIBLE);
                bindDescription(htmlText, description, item, maxWidth);

                desc_user_message.setText(textBuilder);

            }
        }

        // Attachments, qualities and doers are bound for every content row, including type "i"
        // rows.
        bindAttachments(item, convertView);
        bindQualities(item, convertView);
        bindDoers(item, convertView);

        TextView readMore = (TextView) convertView
                .findViewById(R.id.flatview_tv_readMore);
        // Both counts are passed as 0, so setReadMoreText falls through to the plain READ_MORE
        // label.
        setReadMoreText(0, 0, readMore);
        // Tapping "read more" asks the server for the full message; EditResponseHandler swaps in
        // the body, clears the view-more flag and refreshes the list, which then hides this link.
        readMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                setProgressVisible(true);
                JSONObject jsonObject = ApiRequests.getMessageViewMore(
                        item.getMessageUid());
                new ApiRequest<>(context,
                        jsonObject, "witty",
                        new EditResponseHandler(item));
            }
        });
        if (item.isViewMore())
            readMore.setVisibility(View.VISIBLE);
        else
            readMore.setVisibility(View.GONE);

        View appreciateLayout = convertView.findViewById(R.id.flatview_tv_appreciate_layout);
        // The reactions block shows when the item has any reviews. Each bindReaction call hides
        // its own line when its list is empty.
        if (item.getReviewCount() > 0) {
            TextView appreciate = (TextView) convertView.findViewById(R.id.flatview_tv_appreciateDetail);
            TextView thank = (TextView) convertView.findViewById(R.id.flatview_tv_thnks);
            TextView jobdone = (TextView) convertView.findViewById(R.id.flatview_tv_greatjob);
            TextView welldone = (TextView) convertView.findViewById(R.id.flatview_tv_welldone);

            AppreciationList list = item.getReview("appreciate");
            // "appreciates" is used when exactly one person appreciated and it is not the current
            // user ("Name appreciates this."); otherwise the verb stays plural ("You and Name
            // appreciate this.").
            String appreciateText = "appreciate";
            if (list != null && list.getTotal() == 1 && !item.isAppreciated()) {
                appreciateText += "s";
            }

            bindReaction(list, appreciate, item.isAppreciated(), appreciateText + " this.", "appreciate", item.getMessageUid());
            bindReaction(item.getReview("well_done"), welldone, item.isWellDone(), context.getString(R.string.welldone_this), "well_done", item.getMessageUid());
            bindReaction(item.getReview("thank"), thank, item.isThanked(), context.getString(R.string.thanks_this), "thank", item.getMessageUid());
            bindReaction(item.getReview("great_job"), jobdone, item.isGreatJob(), context.getString(R.string.greatjob_this), "great_job", item.getMessageUid());

            appreciateLayout.setVisibility(View.VISIBLE);
        } else {
            appreciateLayout.setVisibility(View.GONE);
        }

        // Rows other than "i" and "pch" get the appreciate, more and favourite icons, but only in
        // state 0; every other case goes to the status backgrounds below.
        boolean larger = !item.getTypeCode().equals("i") && !item.getTypeCode().equals("pch");

        final ImageView appreciate = (ImageView) convertView.findViewById(R.id.flatview_iv_appreciate);
        final ImageView more = (ImageView) convertView.findViewById(R.id.flatview_iv_more);
        final ImageView favorite = (ImageView) convertView.findViewById(R.id.flatview_iv_favourite);

        if (larger && item.getState() == 0) {

            // The current appreciated flag is passed as "removing", so a tap on an appreciated
            // item withdraws the reaction.
            appreciate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleReaction("appreciate", item.isAppreciated(), item, item.getMessageUid(), appreciate);
                }
            });
            appreciate.setSelected(item.isAppreciated());


            // This listener is replaced just below in both branches; which menu opens depends on
            // whether the item is deleted or purged.
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreMenu(item, more);
                }
            });
            favorite.setVisibility(View.VISIBLE);
            // When reached from bindItem, currentItem is this same item, so deleted or purged rows
            // (which only reach here in compact mode) get the trash menu.
            if (!currentItem.isDeleted() && !currentItem.isPurged()) {
                more.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMoreMenu(item, more);
                    }
                });
                appreciate.setVisibility(View.VISIBLE);
                favorite.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder favoriteDialogBuilder = new AlertDialog.Builder(context);
                        // The Clear row is offered only when the item already has a favorite
                        // type. The choice is applied before the request returns.
                        final FavoriteTypeSelector dialog = new FavoriteTypeSelector(context);
                        final AlertDialog dlg = favoriteDialogBuilder.create();
                        dlg.setView(dialog.createTypeView(new FavoriteTypeSelector.OnTypeSelectedListener() {
                            @Override
                            public void onTypeSelected(FavoriteType viewSettings) {
                                dlg.dismiss();
                                // The chosen type's server value is sent as the "favorite" flag.
                                // The handler's constructor already shows the new type, before the
                                // request returns.
                                JSONObject jsonObject = ApiRequests.setMessageFlag(
                                        item.getMessageUid(), "favorite", viewSettings.getServerValue());
                                new ApiRequest<>(context,
                                        jsonObject, "witty",
                                        new FavouriteResponseHandler(item, viewSettings));
                            }
                        }, !item.getFavoriteType().isClear()));
                        dlg.show();
                    }

                });
                // Read and unread items get different borders.
                if (currentItem.isRead())
                    convertView.setBackgroundResource(R.drawable.gray_rectangle_border_light);
                else
                    convertView
                            .setBackgroundResource(R.drawable.gray_rectangle_border_light_unread);

            } else {

                // Trash rows lose the appreciate icon and favourite tap; their more icon opens the
                // restore/purge menu.
                appreciate.setVisibility(View.GONE);
                favorite.setOnClickListener(null);
                more.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTrashMenu(item, more);
                    }
                });

            }

            more.setVisibility(View.VISIBLE);

            // The star icon comes from the item's current favourite type, so an optimistic change
            // shows after the next refresh.
            favorite.setImageResource(item.getFavoriteType().getIconRes());

        } else {
            appreciate.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            favorite.setVisibility(View.GONE);

            // State 1 gets a plain border. State 3 gets the deleted background, a retry button
            // that hands the tap to item.onActionClick, and no time. Any other state gets the grey
            // background.
            if (item.getState() == 1) {
                convertView.setBackgroundResource(R.drawable.gray_rectangle_border_light);
            } else if (item.getState() == 3) {
                convertView
                        .setBackgroundResource(R.drawable.deleted_message);
                failedButton.setVisibility(View.VISIBLE);
                time.setVisibility(View.GONE);
                tryAgain.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.onActionClick(v);
                    }
                });
            } else {
                convertView
                        .setBackgroundResource(R.drawable.gray_rectangle_border_light_with_grey_bg);
            }
        }

    }

    /**
     * Attachments show only when both the count and the parsed list are non-zero. m/ch rows show
     * the files without a heading; other types show an "N attachments" heading and separator.
     */
    private void bindAttachments(final MessageDetail item, View convertView) {
        TextView attachmentHeading;
        View attachmentLayout;
        View attachmentSeperator;
        ListView attachments;
        attachmentLayout = convertView
                .findViewById(R.id.flatview_tv_attachment_layout);
        attachmentSeperator = convertView
                .findViewById(R.id.flatview_attachment_seperator);
        attachments = (ListView) convertView
                .findViewById(R.id.flatview_lv_attachments);
        attachmentHeading = (TextView) convertView
                .findViewById(R.id.flatview_tv_attachment_heading);

        if (item.getAttachmentCount() > 0
                && item.getAttachments().size() > 0) {
            AttachmentsAdapter attachmentsAdapter = new AttachmentsAdapter(
                    context, R.layout.list_attachments,
                    item.getAttachments());

            // The inner list's height is set right after its adapter, from
            // UtilityFunctions.setListViewHeight, because it sits inside another list row.
            attachments.setAdapter(attachmentsAdapter);
            UtilityFunctions.setListViewHeight(attachments);

            if (item.getTypeCode().equalsIgnoreCase("m")
                    || item.getTypeCode().equalsIgnoreCase("ch")) {
                attachmentSeperator.setVisibility(View.GONE);
                attachmentHeading.setVisibility(View.GONE);
            } else {

                attachmentHeading.setVisibility(View.VISIBLE);
                attachmentHeading.setText(context.getString(
                        R.string.ATTACHMENT_HEADING_NUM,
                        item.getAttachments().size()));
                attachmentSeperator.setVisibility(View.VISIBLE);
            }
            // Taps pass the selected FileItem to the listener by index into the item's attachment
            // list.
            attachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int index, long id) {
                    FileItem file = item.getAttachments().get(index);
                    listener.onFileSelected(file);
                }
            });
            attachments.setVisibility(View.VISIBLE);
            attachmentLayout.setVisibility(View.VISIBLE);
        } else {
            attachments.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.GONE);
            attachmentSeperator.setVisibility(View.GONE);
        }

    }

    /**
     * Picks which doer and due date the quality checkboxes reflect, builds one checkbox per
     * quality, and writes the summary line with its clickable doer and date parts.
     */
    private void bindQualities(final MessageDetail item, View convertView) {

        qualityLayout = convertView.findViewById(R.id.flatview_tv_quality_layout);
        qualitySeparator = convertView.findViewById(R.id.flatview_quality_seperator);
        qualityText = (TextView) convertView.findViewById(R.id.flatview_tv_qualitytext);
        qualitiesContainer = (LinearLayout) convertView.findViewById(R.id.flatview_ll_qualities);

        if (item.getQualityCount() > 0) {
            final QualityGroup qualityGroup = item.qualityList;
            List<Quality> qualities = qualityGroup.getQualities();
            int size = qualities.size();

            // without a valid doer, pick the first doer that has dates
            if (qualityGroup.getOption() == null || item.findDoer(qualityGroup.getOption().getUserId()) == null || qualityGroup.getOption().getDatedCount() == 0) {
                // The stored doer is dropped and replaced by the first doer that has dates, and
                // updatedAt becomes that doer's first date. If doers A (0 dates) and B (2 dates)
                // exist, B and B's first timestamp are chosen; if none has dates, the option stays
                // null.
                qualityGroup.setOption(null);
                for (int i = 0; i < item.getDoers().size(); i++) {
                    if (item.getDoers().get(i).getDatedCount() > 0) {
                        qualityGroup.setOption(item.getDoers().get(i));
                        qualityGroup.setUpdatedAt(item.getDoers().get(i).getDueDates().get(0).getTimestampMillis());
                        break;
                    }
                }
            }

            Assignment doer = qualityGroup.getOption();
            // With a doer, the status for updatedAt (or its first date) supplies the checked
            // quality ids, the timestamp and the end-date label.
            if (doer != null) {
                TaskStatus status;
                // findTaskStatus matches updatedAt exactly and returns null when nothing matches,
                // in which case the doer's first date is used.
                if (qualityGroup.getUpdatedAt() != 0) {
                    status = findTaskStatus(doer, qualityGroup.getUpdatedAt());
                    if (status == null)
                        status = doer.getDueDates().get(0);
                } else {
                    status = doer.getDueDates().get(0);
                }
                qualityGroup.setSelectedIds(status.getCheckedQualities());
                qualityGroup.setUpdatedAt(status.getTimestampMillis());
                qualityGroup.setLabel(status.getEndDate());
            } else {
                // Without a doer, the group is reset to no label, timestamp 0 and no selection, so
                // all boxes show unchecked.
                qualityGroup.setLabel(null);
                qualityGroup.setUpdatedAt(0L);
                qualityGroup.setSelectedIds(new HashSet<String>());
            }

            // Boxes are editable only when the selected doer has check rights and a real date
            // timestamp; createdAt and selectedIds are captured for the listeners below.
            final boolean enable = qualityGroup.getOption() != null && qualityGroup.getOption().getQualityCheckRights();
            final long createdAt = qualityGroup.getUpdatedAt();
            final HashSet<String> selectedIds = qualityGroup.getSelectedIds();

            // The container is emptied first because the row may be recycled and the boxes are
            // rebuilt from scratch.
            qualitiesContainer.removeAllViews();
            for (int i = 0; i < size; i++) {
                final Quality quality = qualities.get(i);
                android.support.v7.widget.AppCompatCheckBox checkBox = new android.support.v7.widget.AppCompatCheckBox(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins and padding are raw pixels, not density-scaled.
                layoutParams.setMargins(0, 10, 5, 5);
                checkBox.setGravity(Gravity.TOP);
                checkBox.setPadding(0, 10, 0, 5);
                checkBox.setLayoutParams(layoutParams);
                if (enable && createdAt != 0)
                    checkBox.setEnabled(true);
                else
                    checkBox.setEnabled(false);
                // The checked state is set before the listener is attached, so binding does not
                // fire a request.
                checkBox.setChecked(selectedIds.contains(quality.getUid()));
                final String qualityText = quality.getUid();
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The quality uid is sent as an int, so it must be a numeric string. The
                        // doer and the createdAt captured at bind time identify the date. On
                        // success QualityCheckHandler records the change in selectedIds; on error
                        // the list is refreshed and the box returns to the stored selection.
                        int check = isChecked ? 1 : 0;
                        JSONObject jsonObject = ApiRequests.checkMessageQuality(
                                Integer.parseInt(qualityText), item.getMessageUid(),
                                qualityGroup.getOption().getUserId(),
                                qualityGroup.getOption().getDisplayName(),
                                createdAt,
                                check);
                        new ApiRequest<>(context,
                                jsonObject, "witty",
                                new QualityCheckHandler(item, isChecked, qualityText));
                    }
                });
                checkBox.setText(quality.getText());
                qualitiesContainer.addView(checkBox);
            }
            // doerCount (getDoerCount) is forwarded into the doer-list request, while
            // buildQualityText uses totalDoerCount to decide whether links are shown.
            SpannableStringBuilder qualities_text = buildQualityText(item, qualityGroup, item.getDoerCount(), item.getMessageUid(), size);

            qualityText.setText(qualities_text);

            // A link movement method is needed for the doer and date spans to take taps.
            qualityText.setMovementMethod(new LinkMovementMethod());
            qualityText.setLinkTextColor(0xFF2875A7);

            qualityLayout.setVisibility(View.VISIBLE);
            qualitySeparator.setVisibility(View.VISIBLE);
        } else {
            qualitySeparator.setVisibility(View.GONE);
            qualityLayout.setVisibility(View.GONE);
            qualitiesContainer.removeAllViews();
        }

    }

    /**
     * Builds the quality summary line. With a selected doer, the text names the doer ("You" for
     * the current user) and can end with the selected date. The doer name is tappable when there
     * is more than one doer in total, and the date when the doer's getWittyUrlValue is above 1.
     */
    private SpannableStringBuilder buildQualityText(final MessageDetail item, final QualityGroup qualityGroup, final int doerCount, final String uid, int size) {
        SpannableStringBuilder qualities_text;
        ClickableSpan doerSpan, dateSpan = null;
        int doerCount1 = item.totalDoerCount();

        if (doerCount1 > 0 && qualityGroup.getOption() != null) {
            String time;
            String doerName;
            String date = "";
            int dateStart = 0;
            int dateEnd;

            // This branch reads getOption() without a further null check, so it runs only when a
            // doer is selected.
            if (qualityGroup.getOption().getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                doerName = UtilityFunctions.capitalizeFirst(context.getString(R.string.you));
            } else {
                doerName = UtilityFunctions.capitalizeFirst(qualityGroup.getOption().getFirstName() + " " + qualityGroup.getOption().getLastName());
            }

            // For doers with more than one dated entry, the label date is appended as " dd MMM
            // yyyy" and dateStart marks where it begins. A 30-character sentence plus a
            // 12-character date gives a date span from 30 to 42.
            if (qualityGroup.getOption().getDatedCount() > 1) {
                date = " " + new SimpleDateFormat("dd MMM yyyy")
                        .format(ServerTime.parseDateTime(qualityGroup.getLabel()).getTime());

                // Plural or singular wording is picked by the number of qualities, with separate
                // strings when the doer is the current user.
                if (size > 1) {
                    if (doerName.equalsIgnoreCase(context.getString(R.string.you))) {
                        time = context.getString(R.string.s_meet_n_qualities_for_you, doerName, size);
                    } else {
                        time = context.getString(R.string.s_meet_n_qualities_for_, doerName, size);

                    }
                } else {
                    if (doerName.equalsIgnoreCase(context.getString(R.string.you))) {
                        time = context.getString(R.string.s_meet_n_quality_for_you, doerName, size);
                    } else {
                        time = context.getString(R.string.s_meet_n_quality_for_, doerName, size);
                    }
                }
                dateStart = time.length();
                time = time + date;

            } else {
                // One dated entry: no date text, so date stays "" and dateStart 0, which makes
                // dateEnd 0 as well.
                if (size > 1) {
                    if (doerName.equalsIgnoreCase(context.getString(R.string.you))) {
                        time = context.getString(R.string.s_meet_these_qualities_you, doerName, size);
                    } else {
                        time = context.getString(R.string.s_meet_these_qualities_n, doerName, size);
                    }

                } else {
                    if (doerName.equalsIgnoreCase(context.getString(R.string.you))) {
                        time = context.getString(R.string.s_meet_this_quality_you, doerName, size);
                    } else {
                        time = context.getString(R.string.s_meet_this_quality_n, doerName, size);
                    }
                }

            }

            qualities_text = new SpannableStringBuilder(
                    time);

            dateEnd = dateStart + date.length();

            // The doer name (from 0 to its length) becomes a link when several doers exist. It
            // fetches the doer list in "doer" mode, and the handler then shows a picker.
            if (doerCount1 > 1) {
                doerSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        setProgressVisible(true);
                        JSONObject jsonObject = ApiRequests.getDoerDateList(
                                uid,
                                "doer", Integer.MAX_VALUE,
                                doerCount,
                                null,
                                null,
                                null, null);
                        new ApiRequest<>(context,
                                jsonObject, "witty",
                                new DoerDateResponseHandler(
                                        item,
                                        qualityGroup,
                                        uid,
                                        false, false));
                    }
                };

                qualities_text.setSpan(doerSpan, 0, doerName.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The date span fetches this doer's dates in "date" mode. The handler, created with
            // both mode flags true, opens the single date or a date picker and then reloads the
            // qualities.
            if (qualityGroup.getOption().getWittyUrlValue() > 1) {
                dateSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        setProgressVisible(true);
                        JSONObject jsonObject = ApiRequests.getDoerDateList(
                                uid, "date", Integer.MAX_VALUE,
                                Integer.MAX_VALUE, null,
                                qualityGroup.getOption().getUserId(), qualityGroup.getOption().getDisplayName(),
                                null);
                        new ApiRequest<>(context,
                                jsonObject, "witty",
                                new DoerDateResponseHandler(
                                        item,
                                        qualityGroup,
                                        uid,
                                        true, true));
                    }
                };

                qualities_text.setSpan(dateSpan, dateStart, dateEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            String text;

            // With no doers, or none selected, there is nothing to link, so plain text is shown.
            if (size > 1) {
                // These fallback sentences are fixed English literals, not string resources.
                text = "Doer(s) have to meet these qualities - " + size;
            } else {
                text = "Doer(s) have to meet " + "this quality - 1";
            }

            qualities_text = new SpannableStringBuilder(text);
        }
        return qualities_text;
    }

    /**
     * Fills the doer section: a heading, the doer list, a "see all" link and the who-is-working
     * line. Without doers, flagged non-comment messages get a tappable "undecided" header instead.
     */
    private void bindDoers(final MessageDetail item, View convertView) {
        ListView doers;
        LinearLayout doerHeader;
        TextView undecidedDoersHeading;
        TextView workingPersons;
        TextView workingSince;
        TextView doerstyped;
        doers = (ListView) convertView
                .findViewById(R.id.flatview_lv_doers);
        doerHeader = (LinearLayout) convertView.findViewById(R.id.lldoer_header);
        undecidedDoersHeading = (TextView) convertView.findViewById(R.id.undecided_doer_header);
        workingPersons = (TextView) convertView
                .findViewById(R.id.flatview_tv_working_persons);
        workingSince = (TextView) convertView
                .findViewById(R.id.flatview_tv_working_hours);
        // The undecided header starts hidden on every bind and is shown again only for flagged
        // non-comment items without doers.
        doerHeader.setVisibility(View.GONE);
        doerstyped = (TextView) convertView.findViewById(R.id.flatview_tv_doers);
        // The layout's original heading text is kept in the view's tag on first bind, so a
        // recycled view can put it back when the alias does not rename doers.
        if (undecidedDoersHeading.getTag() == null)
            undecidedDoersHeading.setTag(undecidedDoersHeading.getText().toString());
        // A custom doer alias (anything other than the default "doer" string, ignoring case) gives
        // e.g. "Reviewer undecided"; otherwise the stored default is restored.
        if (item.alias != null && item.alias.getDoerName() != null && !item.alias.getDoerName().equalsIgnoreCase(context.getString(R.string.doer)))
            undecidedDoersHeading.setText(item.alias.getDoerName() + " undecided");
        else
            undecidedDoersHeading.setText((String) undecidedDoersHeading.getTag());
        View doerLayout = convertView.findViewById(R.id.flatview_tv_doer_layout);
        View doerSeperator = convertView.findViewById(R.id.flatview_doer_seperator);
        TextView seeAllDoers = (TextView) convertView
                .findViewById(R.id.flatview_tv_see_all_doers);
        // item.alias and its doer name are dereferenced throughout this branch, so rows with doers
        // need an alias.
        if (item.getDoerCount() > 0) {

            seeAllDoers.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The see-all screen gets the message id, rights flags, creation time and
                    // alias, with position 0 as its flat-view position.
                    Intent intent = new Intent(context, WBViewAllDoersActivity.class);
                    intent.putExtra("message_uid", item.getMessageUid());
                    intent.putExtra("has_generic_rights", item.hasGenericRights());
                    intent.putExtra("has_task_add_rights", item.hasTaskAddRights());
                    intent.putExtra("created_date", item.getCreatedMillis());
                    intent.putExtra("doer_add_rights", item.hasDoerAddRights());
                    intent.putExtra("doer_alias", item.alias.getDoerName());
                    intent.putExtra("FLATVIEW_POSITION", 0);
                    intent.putExtra("message_type", item.getTypeCode());

                    context.startActivity(intent);
                }
            });
            String doersText = "See ";
            // "See " plus "all " when there are several doers, then the alias pluralised for the
            // count.
            if (item.getDoerCount() > 1) {
                doersText += "all ";
            }
            seeAllDoers.setText(doersText
                    + UtilityFunctions.pluralize(item.alias.getDoerName(), item.getDoerCount(), false));

            // This adapter is passed in as well as the item.
            DoerAdapter doerAdapter = new DoerAdapter(context, this, R.layout.list_item_doer, 0, item);
            doers.setAdapter(doerAdapter);
            UtilityFunctions.setListViewHeight(doers);

            // The heading is the alias with its first letter uppercased, pluralised for the count,
            // then " - N"; the alias must have at least one character for substring(0, 1).
            String titleTextView = UtilityFunctions.pluralizeWithCase(item.alias.getDoerName().substring(0, 1).toUpperCase()
                    + item.alias.getDoerName().substring(1), item.getDoerCount(), false, true)
                    + " - " + String.valueOf(item.getDoerCount());
            doerstyped.setText(titleTextView);
            seeAllDoers.setVisibility(View.VISIBLE);
            doerstyped.setVisibility(View.VISIBLE);
            workingPersons.setVisibility(View.VISIBLE);
            workingSince.setVisibility(View.VISIBLE);
            doers.setVisibility(View.VISIBLE);

            bindWorkingPerson(item, workingPersons);

            doerLayout.setVisibility(View.VISIBLE);
            doerSeperator.setVisibility(View.VISIBLE);

        } else {
            doerLayout.setVisibility(View.GONE);
            seeAllDoers.setVisibility(View.GONE);
            doerstyped.setVisibility(View.GONE);
            workingPersons.setVisibility(View.GONE);
            workingSince.setVisibility(View.GONE);
            doers.setVisibility(View.GONE);
            doerSeperator.setVisibility(View.GONE);


            // With no doers, a tap can open the date-options dialog if there are probable
            // statuses. Otherwise it falls back to the add-doer screen for users with add rights.
            final boolean hasViewMore = (item.hasGenericRights() || item.getProbableStatuses().size() > 0);

            if (!item.isComment && item.isFlagged()) {
                doerHeader.setVisibility(View.VISIBLE);
                // Without probable statuses to show, the heading's background is removed.
                if (!hasViewMore || item.getProbableStatuses().size() <= 0)
                    undecidedDoersHeading.setBackgroundResource(0);
                doerHeader.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The dialog is given the current user as a doer with no dates, inactive,
                        // and a TaskStatus that only carries the item's probable statuses.
                        // Position 0 is passed, so the change callbacks update items.get(0).
                        if (hasViewMore && item.getProbableStatuses().size() > 0) {
                            Assignment self = new Assignment();
                            self.setUserId(AppSettings.getCurrentUser().getUserId());
                            self.setAlias(AppSettings.getCurrentUser().getAlias());
                            self.setEmail(AppSettings.getCurrentUser().getEmail());
                            self.setThumbnailUrl(AppSettings.getCurrentUser().getThumbnailUrl());
                            self.setCity(AppSettings.getCurrentUser().getCity());
                            self.setLocale(AppSettings.getCurrentUser().getLocale());

                            self.setDueDates(new ArrayList<TaskStatus>());
                            self.setActive(false);

                            TaskStatus dueDate = new TaskStatus();
                            dueDate.setProbableStatuses(item.getProbableStatuses());

                            DoerDateOptionsDialog dialog = new DoerDateOptionsDialog();
                            // This adapter is the dialog's change listener, so its onDateChanged
                            // and onDateChangedWithStatus receive the result.
                            dialog.setChangeListener(ActionDetailAdapter.this, false);

                            Bundle args = new Bundle();

                            args.putSerializable("doer", self);
                            args.putSerializable("DOERDATE", dueDate);

                            args.putString("MESSAGE_UID", item.getMessageUid());
                            args.putInt("flatview_position", 0);
                            args.putString("message_alias", item.alias.getMessageText());
                            args.putString("doer_alias", item.alias.getDoerName());
                            args.putString("team_id", item.getParent().getTeamUid());
                            args.putBoolean("has_rights", item.hasGenericRights());
                            args.putBoolean("doer_add_rights", item.hasDoerAddRights());
                            args.putString("event_type", item.getTypeCode());

                            dialog.setArguments(args);
                            // The context must be an AppCompatActivity for this cast; the
                            // framework fragment manager is the one used.
                            dialog.show(((android.support.v7.app.AppCompatActivity) context)
                                    .getFragmentManager(), "WBDoerDateOptionsFragment");
                        } else if (item.hasDoerAddRights()) {
                            openAddDoerScreen(item);
                        }

                    }
                });
            }
        }
    }

    /**
     * Shown only when others are working and the worker list is not empty. The first worker's
     * first name leads: count 1 gives "Name is working on this", count 3 gives "Name and 2 others
     * are working on this".
     */
    private void bindWorkingPerson(MessageDetail item, TextView workingPersons) {
        if (item.worklog != null
                && item.worklog.getOtherUsersWorking() > 0
                && item.worklog.getWittyUrlValue().size() > 0) {
            workingPersons.setVisibility(View.VISIBLE);
            String textString = null;
            String workerName = null;
            workerName = item.worklog.getWittyUrlValue().get(0)
                    .getFirstName();
            int count = item.worklog.getOtherUsersWorking();
            if (count > 1) {
                textString = context.getString(R.string.s_and_n_others_are_working_on_this, workerName, (count - 1));
            } else {
                textString = context.getString(R.string.s_is_working_on_this, workerName);
            }

            // The span covers the first workerName.length() characters, which assumes the string
            // resources begin with the name. Its click only writes a log line.
            int fromIndex = 0;
            int toIndex = workerName.length();
            SpannableString iconizedString = new SpannableString(textString);
            iconizedString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    Log.d(tag, "Working person's name clicked");
                }
            }, fromIndex, toIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            workingPersons.setText(iconizedString);
            workingPersons.setMovementMethod(LinkMovementMethod
                    .getInstance());
        } else
            workingPersons.setVisibility(View.GONE);
    }

    private void setReadMoreText(int attachmentSize, int qualityCount, TextView readMore) {

        // Chooses the label by which counts exceed 1, e.g. (3, 2) uses the combined string and (3,
        // 0) the attachments-only string.
        if (attachmentSize > 1 && qualityCount > 1)
            readMore.setText(
                    context.getString(R.string.READ_MORE_n_attachmetns_n_qualities, attachmentSize, qualityCount));
        else if (attachmentSize > 1)
            readMore.setText(context.getString(R.string.READ_MORE_n_attachments, attachmentSize));
        else if (qualityCount > 1)
            readMore.setText(context.getString(R.string.READ_MORE_n_qualities, qualityCount));
        else
            readMore.setText(context.getString(R.string.READ_MORE));
    }

    private void bindReaction(AppreciationList list, TextView out, boolean reacted, String message, final String action, final String uid) {

        // A reaction line shows only when its list exists with a positive total; otherwise its
        // view is hidden.
        if (list != null && list.getTotal() > 0) {

            // The span drops the underline and opens the list of users for this message and
            // reaction type.
            ClickableSpan more = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    try {
                        ds.setUnderlineText(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClick(View widget) {
                    try {
                        linkHandler.openReviewList(uid, action);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            StyledTextBuilder builder = new StyledTextBuilder();
            // Counts the reactions of users other than the current one (getOther).
            int reactions = list.getOther();
            // The current user appears first as "You". The first listed user follows, and the link
            // goes on the "N others" part. otherCount is reactions - 1, so 3 other users give "2
            // others".
            if (reacted) {
                // "You" is built from the resource with its first letter uppercased.
                builder.appendColored(context.getString(R.string.you).substring(0, 1).toUpperCase() + context.getString(R.string.you).substring(1),
                        0xFF24678F);
                if (reactions > 1) {
                    String doerName = list.getUsers().get(0).getFirstName();

                    builder.append(", ");
                    int otherCount = reactions - 1;
                    String others = otherCount + " " + UtilityFunctions.pluralize("other", otherCount, false);

                    builder.appendColored(doerName, 0xFF24678F).append(context.getString(R.string.spaced_and_on_both_side));
                    builder.appendColored(others, 0xFF24678F).append(" ").append(message);
                    if (!TextUtils.isEmpty(others)) {
                        // The link is placed on the first place the "N others" text appears in the
                        // built string, using the flags of any span already on that text.
                        int index = builder.toString().indexOf(others);
                        builder.setSpan(more, index, index + others.length(), builder.getSpanFlags(others));
                    }

                    out.setText(builder);
                } else if (reactions == 1) {
                    // With one other reactor: "You and Name message".
                    String doerName = list.getUsers().get(0).getFirstName();
                    builder.append(context.getString(R.string.spaced_and_on_both_side));
                    builder.appendColored(doerName, 0xFF24678F).append(" ").append(message);
                    out.setText(builder);
                } else {
                    // With no others: "You message".
                    builder.append(" ").append(message);
                    out.setText(builder);
                }
            } else {
                // When the user has not reacted, the line needs at least one listed user; the
                // first one's first name leads the sentence.
                if (list.getUsers() != null && list.getUsers().size() > 0) {
                    String doerName = list.getUsers().get(0).getFirstName();
                    if (reactions > 1) {

                        int otherCount = reactions - 1;
                        String others = otherCount + " " + UtilityFunctions.pluralize("other", otherCount, false);

                        builder.appendColored(doerName, 0xFF24678F).append(context.getString(R.string.spaced_and_on_both_side));
                        builder.appendColored(others, 0xFF24678F).append(" ").append(message);

                        if (!TextUtils.isEmpty(others)) {
                            int index = builder.toString().indexOf(others);
                            builder.setSpan(more, index, index + others.length(), builder.getSpanFlags(others));
                        }

                        out.setText(builder);
                    } else if (reactions == 1) {
                        builder.appendColored(doerName, 0xFF24678F).append(" ").append(message);

                        out.setText(builder);
                    }
                    out.setVisibility(View.VISIBLE);
                } else {
                    out.setVisibility(View.GONE);
                }
            }
            // A fresh link movement method lets the "N others" span take taps.
            out.setMovementMethod(new LinkMovementMethod());
            out.setVisibility(View.VISIBLE);
        } else {
            out.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the status of a doer's due date after it was changed in the date options dialog.
     */
    @Override
    public void onDateChangedWithStatus(int position, int pos, String uid, long createdAt, JSONObject object) {

        // position indexes items directly, not a list position; the undecided-header dialog passes
        // 0, so this updates the first comment.
        MessageDetail item = items.get(position);

        JSONObject list = null;
        Assignment newDoer = null;
        boolean changed = false;

        // doer_list is an object keyed "0", "1", …. A single entry replaces the existing doer with
        // the same user id. When nothing is replaced, or there are several entries, each entry is
        // appended and doerPosition grows by its getWittyUrlValue: two new doers with values 1 and
        // 2 add 3.
        if (object.has("doer_list")) {
            try {
                list = object.getJSONObject("doer_list");

                int length = list.length();

                if (length == 1) {

                    JSONObject jsonObject = list.getJSONObject("" + 0);
                    newDoer = new Assignment();
                    newDoer.parseCourseName(jsonObject);

                    ArrayList<Assignment> doers = item.getDoers();

                    for (int i = 0; i < doers.size(); i++) {
                        if (doers.get(i).getUserId().equals(newDoer.getUserId())) {
                            changed = true;
                            doers.set(i, newDoer);
                        }
                    }
                }

                if (!changed || length > 1) {

                    for (int i = 0; i < length; i++) {
                        JSONObject jsonObject = list.getJSONObject("" + i);
                        newDoer = new Assignment();
                        newDoer.parseCourseName(jsonObject);
                        item.setDoerPosition(item.getDoerPosition()
                                + newDoer.getWittyUrlValue());
                        item.getDoers().add(newDoer);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Assignment> doers = item.getDoers();

        int dateCount = doers.size();

        JSONObject latest = null;

        // When an existing doer was replaced, its first date in the response supplies the new
        // status; otherwise the response's top-level fields are used.
        if (changed) {
            try {
                latest = object.getJSONObject("doer_list").getJSONObject("0").getJSONObject("dates").optJSONObject("0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The doer is found by uid and the date by exact createdAt. A date that was
        // "created_overdue" becomes started-overdue when the new status_type is "started".
        for (int i = 0; i < dateCount; i++) {
            Assignment doer = doers.get(i);
            if (doer.getUserId().equals(uid)) {
                ArrayList<TaskStatus> dueDates = doer.getDueDates();
                int count = dueDates.size();
                for (int j = 0; j < count; j++) {
                    TaskStatus dueDate = dueDates.get(j);
                    if (dueDate.getTimestampMillis() == createdAt) {
                        try {
                            if (dueDate.resolveDisplayStatus().equals("created_overdue") && object.getString("status_type").equals("started")) {
                                dueDate.setCreatedOverdue(false);
                                dueDate.setStartedOverdue(true);
                            }
                            if (changed) {
                                dueDate.setStatusType(latest.getString("status_type"));
                                dueDate.setDoerDateUid(latest.getString("status"));
                                dueDate.setProbableStatuses(ProbableStatus.parseAll(latest.getJSONObject("probable_statuses"), new List[0]));
                            } else {
                                dueDate.setStatusType(object.getString("status_type"));
                                dueDate.setDoerDateUid(object.getString("status"));
                                dueDate.setProbableStatuses(ProbableStatus.parseAll(object.getJSONObject("probable_statuses"), new List[0]));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The edited date and doer are stored back, and the host refreshes its
                        // first item before the list is redrawn.
                        dueDates.set(j, dueDate);
                        doer.setDueDates(dueDates);
                        notifyHostChanged(false);
                        break;
                    }
                }
                doers.set(i, doer);
                item.setDoers(doers);
                break;
            }
        }
        items.set(position, item);
        notifyDataSetChanged();
    }


    /**
     * Removes a doer's due date after it was deleted in the date options dialog.
     */
    @Override
    public void onDateChanged(int position, int pos, String uid, long createdAt) {

        // Removes the date matching uid and createdAt. The doer's count and the item's
        // doerPosition drop by one, and a doer left at 0 is removed with doerCount reduced by one.
        // For a doer with one date, deleting it removes the doer.
        MessageDetail item = items.get(position);
        ArrayList<Assignment> doers = item.getDoers();
        int dateCount = doers.size();
        for (int i = 0; i < dateCount; i++) {
            Assignment doer = doers.get(i);
            if (doer.getUserId().equals(uid)) {
                ArrayList<TaskStatus> dueDates = doer.getDueDates();
                int count = dueDates.size();
                for (int j = 0; j < count; j++) {
                    TaskStatus dueDate = dueDates.get(j);
                    if (dueDate.getTimestampMillis() == createdAt) {
                        dueDates.remove(j);
                        doer.setCount(doer.getWittyUrlValue() - 1);
                        item.setDoerPosition(item.getDoerPosition() - 1);
                        doer.setDueDates(dueDates);
                        if (doer.getWittyUrlValue() == 0) {
                            doers.remove(doer);
                            item.setDoerCount(item.getDoerCount() - 1);
                        }
                        notifyHostChanged(false);
                        break;
                    }
                }
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The trash menu has two options. Restore sends deleteMessage with true; purge goes through
     * ApiRequests.purgeMessage. Both use a TrashResponseHandler with removeFromTrash true, so on
     * success the item is undeleted and the activity finishes with "removed-from-trash".
     */
    private void showTrashMenu(final MessageDetail item, final ImageView button) {
        AlertDialog.Builder moreBuilder = new AlertDialog.Builder(context);

        ArrayList<OptionsLayoutBuilder.OptionItem> optionItems = new ArrayList<>();

        optionItems.add(new OptionsLayoutBuilder.OptionItem("Restore", null, new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {

                JSONObject jsonObject = ApiRequests.deleteMessage(item.getMessageUid(), true, false);
                new ApiRequest<>(context,
                        jsonObject, "witty",
                        new TrashResponseHandler(item, true));

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }));

        // Users with generic rights see "Purge from all".
        String purge_label = item.hasGenericRights() ? "Purge from all" : "Purge";

        optionItems.add(new OptionsLayoutBuilder.OptionItem(purge_label, null, new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                ApiRequests.purgeMessage(context, item, new TrashResponseHandler(item, true));

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }));
        moreBuilder.setView(optionsView.createLayout(optionItems));
        // The dialog is stored before it is shown so each option's listener can dismiss it.
        dialog = moreBuilder.create();
        dialog.show();
    }

    /**
     * Builds the overflow menu: three reaction toggles whose labels switch to undo when set, share
     * for users with task or reader add rights, forward, add doers, hour logging and mute for
     * "t"/"st", and trash.
     */
    private void showMoreMenu(final MessageDetail item, final ImageView button) {
        AlertDialog.Builder moreBuilder = new AlertDialog.Builder(context);

        ArrayList<OptionsLayoutBuilder.OptionItem> optionItems = new ArrayList<>();

        optionItems.add(new OptionsLayoutBuilder.OptionItem(item.isThanked() ? context.getString(R.string.flatview_more_undo_thanx) :
                context.getString(R.string.flatview_more_thanx), null, new OptionsLayoutBuilder.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {

                // The more icon is passed as the reaction icon, so toggleReaction marks it
                // selected for these non-appreciate reactions.
                toggleReaction("thank", item.isThanked(), item, item.getMessageUid(), button);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }));
        optionItems.add(new OptionsLayoutBuilder.OptionItem(item.isWellDone() ? context.getString(R.string.flatview_more_undo_welldone) :
                context.getString(R.string.flatview_more_welldone), null, new OptionsLayoutBuilder.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {

                toggleReaction("well_done", item.isWellDone(), item, item.getMessageUid(), button);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }));
        optionItems.add(new OptionsLayoutBuilder.OptionItem(item.isGreatJob() ? context.getString(R.string.flatview_more_undo_greatjob) :
                context.getString(R.string.flatview_more_greatjob), null, new OptionsLayoutBuilder.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {

                toggleReaction("great_job", item.isGreatJob(), item, item.getMessageUid(), button);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }));

        if (item.hasTaskAddRights() || item.hasReaderAddRights()) {
            optionItems.add(new OptionsLayoutBuilder.OptionItem(context.getString(
                    R.string.task_share_option), null, new OptionsLayoutBuilder.OnItemClickListener() {

                @Override
                public void onItemClick(int index) {

                    // Opens the add-readers screen through the host fragment with request code 305
                    // so the fragment gets the result. Subtasks ("st") also pass their own uid.
                    Intent intent = new Intent(context, CreateTaskActivity.class);

                    intent.putExtra("create_view", CreateTaskActivity.CreateMode.ADD_READERS);
                    intent.putExtra("task_uid", item.getParent().getTaskUid());

                    if (item.getTypeCode().equals("st")) {
                        intent.putExtra("is_subtask", true);
                        intent.putExtra("subtask_uid", item.getMessageUid());
                    } else {
                        intent.putExtra("is_subtask", false);
                    }

                    // Alias text comes from the parent's task item when there is one, otherwise
                    // from this item.
                    if (item.getParent().getTaskItem() != null) {
                        intent.putExtra("alias", item.getParent().getTaskItem().alias.getMessageText());
                        intent.putExtra("guest_alias", item.getParent().getTaskItem().alias.getGuest());
                    } else {
                        intent.putExtra("alias", item.alias.getMessageText());
                        intent.putExtra("guest_alias", item.alias.getGuest());
                    }

                    host.startActivityForResult(intent, 305);

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }));
        }

        String forwardText = "Forward";
        // Loading items label the option "Forward as message".
        if (item.isLoading()) forwardText += " as message";
        optionItems.add(new OptionsLayoutBuilder.OptionItem(forwardText, null, new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {

                UtilityFunctions.hideKeyboard((Activity) context);
                listener.onShareItem(item);

                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }));
        if (item.hasDoerAddRights()) {
            // Label is "Add " + the lowercased doer alias + "s".
            optionItems.add(new OptionsLayoutBuilder.OptionItem("Add " + item.alias.getDoerName().toLowerCase() + "s", null,
                    new OptionsLayoutBuilder.OnItemClickListener() {

                        @Override
                        public void onItemClick(int index) {
                            openAddDoerScreen(item);

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }));
        }
        // Hours are logged on tasks and subtasks; both screens return with request code 307.
        if (item.getTypeCode().equals("t") || item.getTypeCode().equals("st")) {
            for (final Class<?> screen : new Class<?>[] {WBAddManualTimeLogActivity.class, WBRemoveLogHoursActivity.class}) {
                optionItems.add(new OptionsLayoutBuilder.OptionItem(screen == WBAddManualTimeLogActivity.class ? "Log hours" : "Remove hours", null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int index) {
                                Intent intent = new Intent(context, screen);
                                intent.putExtra("message_uid", item.getMessageUid());
                                intent.putExtra("has_generic_rights", item.hasGenericRights());
                                host.startActivityForResult(intent, 307);

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }));
            }
        }
        if (item.getTypeCode().equals("t")) {
            // "t" and "st" use different labels but the same mute/unmute requests;
            // FlagResponseHandler stores the new muted flag on success.
            if (!item.isMuted())
                optionItems.add(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.flatview_more_mute_title_t), null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int index) {

                                JSONObject jsonObject = ApiRequests.muteTask(item.getMessageUid());
                                new ApiRequest<>(context,
                                        jsonObject, "witty",
                                        new FlagResponseHandler(item, true));

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }));
            else
                optionItems.add(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.flatview_more_unmute_t), null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int index) {

                                JSONObject jsonObject = ApiRequests.unmuteTask(item.getMessageUid());
                                new ApiRequest<>(context,
                                        jsonObject, "witty",
                                        new FlagResponseHandler(item, false));

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }));
        } else if (item.getTypeCode().equals("st")) {
            if (!item.isMuted())
                optionItems.add(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.flatview_more_mute_title_st), null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int index) {

                                JSONObject jsonObject = ApiRequests.muteTask(item.getMessageUid());
                                new ApiRequest<>(context,
                                        jsonObject, "witty",
                                        new FlagResponseHandler(item, true));

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }));
            else
                optionItems.add(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.flatview_more_unmute_st), null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int index) {

                                JSONObject jsonObject = ApiRequests.unmuteTask(item.getMessageUid());
                                new ApiRequest<>(context,
                                        jsonObject, "witty",
                                        new FlagResponseHandler(item, false));

                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }));
        }
        optionItems.add(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.flatview_more_trashtask), null,
                new OptionsLayoutBuilder.OnItemClickListener() {

                    @Override
                    public void onItemClick(int index) {

                        // Trash sends deleteMessage with false; on success the item is marked
                        // deleted, and deleting the first comment closes the screen.
                        JSONObject jsonObject = ApiRequests.deleteMessage(item.getMessageUid(), false, false);
                        new ApiRequest<>(context,
                                jsonObject, "witty",
                                new TrashResponseHandler(item, false));

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }));

        moreBuilder.setView(optionsView.createLayout(optionItems));
        dialog = moreBuilder.create();
        dialog.show();

    }

    /**
     * Opens the add-doer screen with request code 303 through the host fragment. The "event-type"
     * extra carries the alias text only for type "e" items and is null otherwise.
     */
    private void openAddDoerScreen(MessageDetail item) {
        Intent intent = new Intent(context, CreateTaskActivity.class);

        intent.putExtra("create_view", CreateTaskActivity.CreateMode.ADD_DOER);
        intent.putExtra("event-type", item.getTypeCode().equals("e") ? item.alias.getMessageText() : null);
        intent.putExtra("doer_alias", item.alias.getDoerName());
        intent.putExtra("message_uid", item.getMessageUid());
        intent.putExtra("team_id", item.getParent().getTeamUid());

        host.startActivityForResult(intent, 303);
    }

    /**
     * Applies a mute or unmute result: success stores the flag on the item and passes it to the
     * host; errors are shown in the snackbar.
     */
    private class FlagResponseHandler implements ResponseCallback {

        private MessageDetail item;
        private boolean flag;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public FlagResponseHandler(MessageDetail item, boolean flag) {
            this.item = item;
            this.flag = flag;
        }

        public void handleSuccess(JSONObject result) {
            item.setMuted(flag);
            notifyHostChanged(flag);
        }

        public void handleError(ApiError error) {
            errorDisplay.showErrorMessage(errorTitle, error.message);
        }
    }


    /**
     * Handles restore/purge (removeFromTrash true) and trash (false) results.
     */
    private class TrashResponseHandler implements ResponseCallback {

        private MessageDetail item;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public TrashResponseHandler(MessageDetail item, boolean purge) {
            this.removeFromTrash = purge;
            this.messageUid = item.getMessageUid();
            this.item = item;
        }

        private boolean removeFromTrash;
        private String messageUid;

        public void handleSuccess(JSONObject result) {
            // Restore or purge marks the item not deleted and closes the screen with
            // "removed-from-trash" set.
            if (removeFromTrash) {
                item.setDeleted(false);

                Bundle data = new Bundle();
                Intent intent = new Intent();
                data.putBoolean("removed-from-trash", true);
                intent.putExtras(data);
                ((Activity)context).setResult(Activity.RESULT_OK, intent);
                ((Activity)context).finish();
            } else {
                item.setDeleted(true);

                // Index 0 is the thread's first comment. Deleting it closes the screen with
                // "is_deleted"; any other deleted comment stays and is redrawn with the deleted
                // banner.
                int index = items.indexOf(item);
                if (index == 0) {
                    Bundle data = new Bundle();
                    Intent intent = new Intent();
                    data.putBoolean("is_deleted", true);
                    intent.putExtras(data);
                    ((Activity)context).setResult(Activity.RESULT_OK, intent);
                    ((Activity)context).finish();
                }

                notifyDataSetChanged();
            }
        }

        public void handleError(ApiError error) {
            errorDisplay.showErrorMessage(errorTitle, error.message);
        }
    }

    /**
     * Applies a quality list fetched for one doer date. quality_uids is an object keyed "0".."n-1"
     * whose values become the new selection, both on the group and on the due date matched by
     * updatedAt. Check rights come from has_user_check_rights == 1. Any exception is printed and
     * the list is not refreshed.
     */
    private class QualityResponseHandler implements ResponseCallback {

        private MessageDetail item;
        private QualityGroup qualities;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public QualityResponseHandler(MessageDetail item, QualityGroup qualities) {
            this.item = item;
            this.qualities = qualities;
        }

        public void handleSuccess(JSONObject result) {
            setProgressVisible(false);
            try {
                MessageDetail item = this.item;
                HashSet<String> cut = new HashSet<>();
                JSONObject jQualities = result.getJSONObject("quality_uids");
                int count = jQualities.length();
                for (int i = 0; i < count; i++) {
                    cut.add(jQualities.getString("" + i));
                }
                qualities.setSelectedIds(cut);
                TaskStatus dueDate = findTaskStatus(qualities.getOption(), qualities.getUpdatedAt());
                dueDate.setCheckedQualities(cut);
                qualities.getOption().setQualityCheckRights(UtilityFunctions.getJsonInt(result, "has_user_check_rights") == 1);
                item.qualityList = qualities;
                notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void handleError(ApiError error) {
            setProgressVisible(false);
            errorDisplay.showErrorMessage(errorTitle, error.message);
        }
    }

    /**
     * Handles the three doer/date lookups: isDueDates lists a doer's dates and loads qualities for
     * one, isSingleDate loads qualities for the first date, and neither lists doers to pick from.
     */
    private class DoerDateResponseHandler implements ResponseCallback {

        private MessageDetail item;
        private QualityGroup qualities;
        private boolean isSingleDate, isDueDates;
        private String uid;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public DoerDateResponseHandler(MessageDetail item, QualityGroup qualities, String uid, boolean isSingleDate, boolean isDueDates) {
            this.item = item;
            this.qualities = qualities;
            this.uid = uid;
            this.isSingleDate = isSingleDate;
            this.isDueDates = isDueDates;
        }

        public void handleSuccess(final JSONObject result) {
            setProgressVisible(false);

            // The doer's count is set to the number of returned dates. Each date is formatted "dd
            // MMM yyyy 'at' hh:mm a" for the picker; one date is opened directly without a dialog.
            if (isDueDates) {
                try {
                    final JSONObject dates = result.getJSONObject("dates");
                    int count = dates.length();

                    String[] dueDates = new String[count];
                    qualities.getOption().setCount(count);
                    for (int i = 0; i < count; i++) {
                        JSONObject temp = dates.getJSONObject("" + i);
                        Calendar calendar = ServerTime.parseDateTime(temp.getString("due_date"));
                        dueDates[i] = new SimpleDateFormat("dd MMM yyyy 'at' hh:mm a").format(calendar.getTime());
                    }
                    if (count == 1) {
                        showDueDate(dates, 0);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setItems(dueDates, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    showDueDate(dates, which);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isSingleDate) {
                // Single-date mode opens the first returned date and does nothing when none came
                // back.
                try {
                    final JSONObject dates = result.getJSONObject("dates");
                    if (dates.length() > 0) {
                        showDueDate(dates, 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                try {
                    // Doer mode: list entries are keyed "0".."n-1", each holding a "doer" object.
                    // The current user shows as "You"; others as "First Last", or the display name
                    // when either part is empty.
                    final JSONObject list = result.getJSONObject("list");

                    int count = list.length();

                    String[] doers = new String[count];

                    Assignment doer;

                    JSONObject temp;

                    for (int i = 0; i < count; i++) {
                        temp = list.getJSONObject("" + i).getJSONObject("doer");
                        if (temp.getString("id").equals(AppSettings.getCurrentUser().getUserId())) {
                            doers[i] = UtilityFunctions.capitalizeFirst(context.getString(R.string.you));
                        } else {
                            doer = new Assignment();
                            doer.parseCourseName(temp);
                            if (!TextUtils.isEmpty(doer.getFirstName()) && !TextUtils.isEmpty(doer.getLastName())) {
                                doers[i] = UtilityFunctions.capitalizeFirst(doer.getFirstName() + " " + doer.getLastName());
                            } else {
                                doers[i] = UtilityFunctions.capitalizeFirst(doer.getDisplayName());
                            }
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setItems(doers, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject temp = list.getJSONObject("" + which).getJSONObject("doer");
                                Assignment doer = new Assignment();
                                doer.parseCourseName(temp);

                                // The picked doer becomes the selected doer, with its first date,
                                // only if it is already on this message. Its dates are then
                                // fetched in single-date mode.
                                for (int i = 0; i < item.getDoers().size(); i++) {
                                    // Doer ids are compared by user id; the first match wins.
                                    if (item.getDoers().get(i).getUserId().equals(doer.getUserId())) {
                                        qualities.setOption(item.getDoers().get(i));
                                        qualities.setUpdatedAt(item.getDoers().get(i).getDueDates().get(0).getTimestampMillis());
                                        break;
                                    }
                                }

                                // The picked doer's dates are fetched in single-date mode, so the
                                // first date's qualities load next.
                                setProgressVisible(true);
                                JSONObject jsonObject = ApiRequests.getDoerDateList(
                                        uid, "date", Integer.MAX_VALUE,
                                        Integer.MAX_VALUE, null,
                                        doer.getUserId(),
                                        null,
                                        null);
                                new ApiRequest<>(context,
                                        jsonObject, "witty",
                                        new DoerDateResponseHandler(
                                                item,
                                                qualities,
                                                uid,
                                                true, false));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Stored in the shared dialog field; fast scroll helps with long doer lists.
                    dialog = builder.create();
                    dialog.getListView().setFastScrollEnabled(true);
                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Records the chosen date as the group's label and timestamp (optLong gives 0 when "uid"
         * is missing), then requests that date's quality list; QualityResponseHandler applies it.
         */
        private void showDueDate(JSONObject dates, int i) throws JSONException {
            JSONObject temp = dates.getJSONObject("" + i);
            qualities.setLabel(temp.getString("due_date"));
            qualities.setUpdatedAt(temp.optLong("uid"));
            setProgressVisible(true);

            JSONObject jsonObject = ApiRequests.getMessageQualityList(
                    uid, qualities.getUpdatedAt(), true);
            new ApiRequest<>(context,
                    jsonObject, "witty",
                    new QualityResponseHandler(item, qualities));
        }

        public void handleError(ApiError error) {
            setProgressVisible(false);
            errorDisplay.showErrorMessage(errorTitle, error.message);
        }
    }

    /**
     * Success only updates the stored selection, because the checkbox already shows the new state.
     * Errors refresh the list so the box is rebuilt from the unchanged selection.
     */
    private class QualityCheckHandler implements ResponseCallback {

        private MessageDetail item;
        private boolean checked;
        private String uid;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public QualityCheckHandler(MessageDetail item, boolean isChecked, String uid) {
            this.item = item;
            this.checked = isChecked;
            this.uid = uid;
        }

        public void handleSuccess(JSONObject result) {
            if (checked) {
                item.qualityList.getSelectedIds().add(uid);
            } else {
                item.qualityList.getSelectedIds().remove(uid);
            }
        }

        public void handleError(ApiError error) {
            notifyDataSetChanged();
            Log.e("error", error.message);
        }
    }

    /**
     * Applies the full message returned by the "read more" request.
     */
    private class EditResponseHandler implements ResponseCallback {

        MessageDetail item;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public EditResponseHandler(MessageDetail item) {
            this.item = item;
        }

        public void handleSuccess(JSONObject result) {
            setProgressVisible(false);

            try {
                // Update Message Body
                item.setBody(result.getString("message_body"));
                // Clearing view-more hides the read-more link on the next bind.
                item.setViewMore(false);

                // Attachments are re-parsed only when the item expects some and the response has a
                // non-null file_entry_list.
                if (item.getAttachmentCount() > 0
                        && !result.isNull("file_entry_list")) {
                    item.parseAttachments(result.getJSONObject("file_entry_list"));
                }

                // For items with qualities, the thread's owner id and witty URL are updated, then
                // the quality list is cleared and parsed again from quality_list.
                if (item.getQualityCount() > 0) {
                    detailInfo.setThreadId(UtilityFunctions.getJsonString(result, "file_owner_id"));
                    detailInfo.setWittyUrl(UtilityFunctions.getJsonString(result, "witty_url"));
                    item.qualityList.clearQualities();
                    item.qualityList.parseQualities(result
                            .getJSONObject("quality_list"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The list refreshes even after a parse failure, so any fields set before the failure
            // still show.
            notifyDataSetChanged();
        }

        public void handleError(ApiError error) {
            setProgressVisible(false);
            errorDisplay.showErrorMessage(errorTitle, error.message);
        }
    }

    /**
     * Optimistic reaction toggle: the main constructor applies the change right away, and an error
     * applies it again to undo it. Errors with code -32017 leave the change and show nothing.
     */
    private class ReactionResponseHandler implements ResponseCallback {

        private String reactionType;
        private boolean wasSet;
        private boolean skipRequest = false;
        private MessageDetail item;
        private ImageView reactionIcon;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public ReactionResponseHandler(String type, boolean currentState, MessageDetail item, ImageView icon) {
            this.reactionType = type;
            this.wasSet = currentState;
            this.reactionIcon = icon;
            this.item = item;
            applyReaction(currentState);
        }

        /**
         * With skipRequest true, applyReaction returns at once and the success and error callbacks
         * do nothing, so only the request is sent.
         */
        public ReactionResponseHandler(String type, boolean currentState, boolean skipRequest) {
            this.reactionType = type;
            this.wasSet = currentState;
            this.skipRequest = skipRequest;
            applyReaction(currentState);
        }

        /**
         * Flips the item's flag for this reaction and adjusts the count. reverted true lowers the
         * total by one, and the list must already exist. Otherwise a missing list is created with
         * total 1, or the total rises by one. Example: total 2, not appreciated, removing false
         * gives flag true, total 3, uid added; an error then calls applyReaction(true), giving
         * flag false, total 2, uid removed.
         */
        private void applyReaction(boolean reverted) {

            if (!skipRequest) {

                AppreciationList appreciation = item.getReview(reactionType);

                // Each reaction has its own flag as MessageDetail parses it ("great_job" is
                // isGreatJob, "well_done" isWellDone, "appreciate" isAppreciated). Binding, the
                // more-menu and this handler all use the same pairing.
                switch (reactionType) {
                    case "appreciate":
                        item.setAppreciated(!item.isAppreciated());
                        break;
                    case "thank":
                        item.setThanked(!item.isThanked());
                        break;
                    case "great_job":
                        item.setGreatJob(!item.isGreatJob());
                        break;
                    case "well_done":
                        item.setWellDone(!item.isWellDone());
                        break;
                }

                if (reverted) {
                    appreciation.setTotal(appreciation.getTotal() - 1);
                } else {
                    if (appreciation == null) {
                        appreciation = new AppreciationList(reactionType);
                        appreciation.setTotal(1);
                        appreciation.setUsers(new ArrayList<ReactingUser>());
                    } else {
                        appreciation.setTotal(appreciation.getTotal() + 1);
                    }
                }
                // The current user's id is added or removed to match the new flag, so the "You"
                // wording follows the local state.
                String uid = AppSettings.getCurrentUser().getUserId();
                switch (reactionType) {
                    case "appreciate":
                        if (item.isAppreciated())
                            appreciation.addUid(uid);
                        else
                            appreciation.removeUid(uid);
                        break;
                    case "thank":
                        if (item.isThanked())
                            appreciation.addUid(uid);
                        else
                            appreciation.removeUid(uid);
                        break;
                    case "great_job":
                        if (item.isGreatJob())
                            appreciation.addUid(uid);
                        else
                            appreciation.removeUid(uid);
                        break;
                    case "well_done":
                        if (item.isWellDone())
                            appreciation.addUid(uid);
                        else
                            appreciation.removeUid(uid);
                        break;
                }
                item.putReview(reactionType, appreciation);

                // Redraws the rows and re-enables the icon if one was given.
                notifyDataSetChanged();

                if (reactionIcon != null) {
                    reactionIcon.setEnabled(true);
                }
            }
        }

        public void handleSuccess(JSONObject result) {
            if (skipRequest) return;
        }

        public void handleError(ApiError error) {
            if (skipRequest) return;
            if (error.code != -32017) {
                applyReaction(!wasSet);
                errorDisplay.showErrorMessage(errorTitle, error.message);
            }
        }
    }

    /**
     * Sends a review change with no local update, through a handler built with skipRequest true.
     */
    public void requestReaction(String appreciate, boolean removing, String messageUid) {
        JSONObject jsonObject = ApiRequests.setMessageReview(messageUid, appreciate, removing);
        new ApiRequest<>(context,
                jsonObject, "witty",
                new ReactionResponseHandler(appreciate, removing, true));
    }

    /**
     * The current state is sent as "removing", so a set reaction is withdrawn and an unset one is
     * added. Non-appreciate reactions mark the icon selected right away.
     */
    public void toggleReaction(String reactionType, boolean removing, MessageDetail item, String messageUid, ImageView reactionIcon) {
        if (!reactionType.equals("appreciate"))
            reactionIcon.setSelected(true);

        JSONObject jsonObject = ApiRequests.setMessageReview(messageUid, reactionType, removing);
        new ApiRequest<>(context,
                jsonObject, "witty",
                new ReactionResponseHandler(reactionType, removing, item, reactionIcon));
    }

    /**
     * Optimistic favourite change: the constructor keeps the previous type in viewSettings and
     * shows the new one at once. An error other than code -32017 restores the previous type;
     * success tells the host to refresh its first item.
     */
    private class FavouriteResponseHandler implements ResponseCallback {

        private MessageDetail item;
        private FavoriteType viewSettings;

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object result) {
            handleSuccess((JSONObject) result);
        }

        public FavouriteResponseHandler(MessageDetail item, FavoriteType viewSettings) {
            this.item = item;
            this.viewSettings = item.getFavoriteType();
            item.setFavoriteType(viewSettings);

            notifyDataSetChanged();
        }

        public void handleSuccess(JSONObject result) {
            notifyHostChanged(false);
        }

        public void handleError(ApiError error) {
            if (-32017 != error.code) {
                errorDisplay.showErrorMessage(errorTitle, error.message);
                item.setFavoriteType(viewSettings);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The view is hidden when formatting leaves no text. The raw HTML goes to setGifSource and the
     * formatted spans to setText.
     */
    private void bindDescription(String htmlText, final GifTextView description, MessageDetail item, int width) {
        SpannableStringBuilder builder = formatDescription(htmlText, item, width);

        if (TextUtils.isEmpty(builder)) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
        }

        description.setLinkTextColor(Color.BLACK);
        description.setGifSource(htmlText);
        description.setText(builder);
        description.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Converts the body HTML to spans, limiting images to width. Each loaded image span gets a tap
     * handler, and trailing newlines are trimmed.
     */
    private SpannableStringBuilder formatDescription(String htmlText, MessageDetail item, int width) {
        // &amp; is turned back into & before spanning.
        htmlText = htmlText.replaceAll("&amp;", "&");

        // The spanner gets this adapter, so onImageReady redraws the list once an image loads.
        WittyHtmlSpanner imageSpanner = new WittyHtmlSpanner(context, ActionDetailAdapter.this, width,

                detailInfo.getOwnerWittyMagicWord(), item);
        CharSequence body = imageSpanner.fromHtml(htmlText);

        SpannableStringBuilder builder = new SpannableStringBuilder(body);
        ImageHandler.LoadedImageSpan spans[] = builder.getSpans(0, body.length(),
                ImageHandler.LoadedImageSpan.class);

        // The span array is taken before any spaces are inserted, but attachImageSpan reads each
        // span's current start and end, so later images stay aligned after earlier insertions.
        for (ImageHandler.LoadedImageSpan span : spans) {
            attachImageSpan(builder, span, item);
        }

        return UtilityFunctions.trimTrailingNewlines(builder);
    }

    /**
     * Wraps one image span in a clickable span with the same range and flags, then inserts a space
     * after the image.
     */
    private void attachImageSpan(SpannableStringBuilder descriptionBuilder, final ImageHandler.LoadedImageSpan span, final MessageDetail item){
        int start = descriptionBuilder.getSpanStart(span);
        int end = descriptionBuilder.getSpanEnd(span);
        int flags = descriptionBuilder.getSpanFlags(span);

        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Only images whose source starts with the thread's witty URL and that have a
                // non-empty name open the image viewer; other images do nothing on tap.
                if (span.getSource().startsWith(detailInfo.getWittyUrl())) {
                    String imageId = span.getName();
                    if (!TextUtils.isEmpty(imageId)) {
                        Intent intent = new Intent(context, MyImageViewActivity.class);
                        intent.putExtra("image_id", imageId);
                        intent.putExtra("owner_witty_magic_word", detailInfo.getOwnerWittyMagicWord());
                        intent.putExtra("message_uid", item.getMessageUid());

                        context.startActivity(intent);
                    }
                }
            }
        };
        descriptionBuilder.setSpan(clickSpan, start, end, flags);

        descriptionBuilder.insert(end, " ");
    }

    @Override
    public void onImageReady() {
        // Images arrive after binding, so the rows are redrawn to show them.
        notifyDataSetChanged();
    }

    /**
     * Subclasses supply this; bindItem calls it each time it binds a deleted or purged row.
     */
    public abstract void refreshData();

    /**
     * Does nothing here; handlers call it with true before requests and false when they finish, so
     * subclasses can show a spinner.
     */
    public void setProgressVisible(boolean visible) {
    }

    public void notifyHostChanged(boolean hasFavorite) {
        // Asks the host fragment to refresh its first item; FlagResponseHandler passes the new
        // muted flag as hasFavorite.
        if (host != null)
            host.refreshFirstItem(hasFavorite);
    }
}
