/*
 * Shows each subtask as a row with the poster's thumbnail, the decorated subject and a "Subtask
 * by" line. Taps on live rows are reported to the OnSubtaskClickListener with the subtask's
 * message uid. Deleted rows instead show a deleted or purged label with no thumbnail or poster
 * line, and taps on them are ignored.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.MessageSummary;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

/**
 * Lists subtasks from an ItemList, whose items are MessageSummary.
 */
public class SubtaskListAdapter extends BaseAdapter {

    private Context context;
    private ItemList subtasks;
    /**
     * Set in the constructor to the same ItemList as subtasks, so both fields read one list.
     */
    ItemList subtaskList = new ItemList();
    private OnSubtaskClickListener clickListener;
    private LayoutInflater inflater = null;

    /**
     * Receives the message uid of the tapped subtask.
     */
    public static interface OnSubtaskClickListener {
        public void onSubtaskSelected(String subTaskId);
    }

    public SubtaskListAdapter(Context context, ItemList subtasks2, OnSubtaskClickListener onClick) {
        this.clickListener = onClick;
        this.subtasks = subtasks2;
        this.context = context;
        this.subtaskList = subtasks2;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return subtasks.size();
    }

    @Override
    public Object getItem(int position) {
        return subtasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MessageSummary item = subtasks.get(position);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.subtask_view, parent, false);
        ThumbnailImageView thumbnail = (ThumbnailImageView) convertView.findViewById(R.id.wb_subtask_list_img_profile);
        final TextView subject = (TextView) convertView.findViewById(R.id.wb_subtask_list_subject);
        TextView from = (TextView) convertView.findViewById(R.id.wb_subtask_list_insertion);
        convertView.setBackgroundColor(this.context.getResources().getColor(R.color.white));
        // INVISIBLE keeps the thumbnail's space, so deleted rows stay aligned with live ones. The
        // purged label takes precedence over the deleted one.
        if (item.isDeleted()) {
            thumbnail.setVisibility(View.INVISIBLE);
            if (item.isPurged()) {
                subject.setText(context.getString(R.string.subtasklist_purged_label));
            } else {
                subject.setText(context.getString(R.string.subtasklist_deleted_label));
            }
            from.setText("");
        } else {
            thumbnail.setVisibility(View.VISIBLE);
            WBApplication.getInstance().getImageLoader();
            // A recycled view keeps the listener, and the position, from its last live binding.
            // The check below compares the subject text with both labels, so a view now showing a
            // deleted or purged item does not report taps.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!(subject.getText().equals(context.getString(R.string.subtasklist_deleted_label)) || subject.getText().equals(context.getString(R.string.subtasklist_purged_label))))
                        clickListener.onSubtaskSelected(subtaskList.get(position).getMessageUid());
                }
            });
            thumbnail.setThumbnailImageForUser(item.getPoster());
            subject.setText(item.getDecoratedSubject());

            // The prefix goes in as plain text and the display name through appendDefault, giving
            // e.g. "Subtask by Ann Lee".
            StyledTextBuilder h = new StyledTextBuilder();
            h.append("Subtask by ");
            h.appendDefault(item.getPoster().getDisplayName(context));
            from.setText(h);
        }
        return convertView;
    }
}
