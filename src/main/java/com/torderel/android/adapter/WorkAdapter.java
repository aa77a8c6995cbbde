/*
 * Lists UserAccount works as radio-button rows, optionally followed by one extra "none of the
 * above" row. getCount adds that row, and getWork returns null for any index past the list, which
 * getView renders as the none row. The checked row is the one whose position equals
 * selectedPosition, which callers set and read.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.model.UserAccount;

import java.util.ArrayList;

public class WorkAdapter extends BaseAdapter {

    private ArrayList<UserAccount> works;
    private Context context;
    private final String forPrefix = "For ";
    /**
     * -1 leaves every row unchecked.
     */
    int selectedPosition = -1;
    private boolean showNoneOption;

    @Override
    public Object getItem(int position) {
        return getWork(position);
    }

    public WorkAdapter(Context context, ArrayList<UserAccount> works, boolean showNoneOption) {

        this.context = context;
        this.works = works;
        this.showNoneOption = showNoneOption;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        // Example: three works with the none option give four rows, and position 3 is the none
        // row.
        return showNoneOption ? works.size() + 1 : works.size();
    }

    /**
     * Returns null for any index at or past the list size, not only for the none row.
     */
    public UserAccount getWork(int index) {
        return index >= works.size() ? null : works.get(index);
    }

    @Override
    public long getItemId(int Position) {
        // Every row reports the same ID, -1.
        return -1;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent_) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WorkViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_work_item, null);
            holder = new WorkViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (WorkViewHolder) convertView.getTag();
        }

        final UserAccount work = getWork(position);

        if (getWork(position) == null) {
            // No Work
            holder.rbworkitem.setText(context.getString(R.string.select_work_none_above));

        } else {
            // Work
            if (!TextUtils.isEmpty(work.getCompany().getCompanyId())) {
                holder.rbworkitem.setText(work.getCompany().getName());
            } else {
                holder.rbworkitem.setText(forPrefix + work.getFirstName() + " " + work.getLastName());
            }
        }

        // The checked state is set on every bind, so a recycled row never keeps another row's
        // check.
        if (selectedPosition == position) {
            holder.rbworkitem.setChecked(true);
        } else {
            holder.rbworkitem.setChecked(false);
        }

        return convertView;
    }


    static class WorkViewHolder {

        @BindView(R.id.rbworkitem) RadioButton rbworkitem;

        WorkViewHolder(View itemView) {
            // Fills rbworkitem through the generated binding, so the layout must contain that id.
            ButterKnife.bind(this, itemView);
        }
    }
}
