/*
 * Lists team types in a RecyclerView with a load-more footer, and any entry with an empty value
 * becomes a non-clickable divider row. Item rows report taps by adapter position to an
 * OnTeamTypeClickListener. The row at selectedPosition is drawn selected.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.model.WBTeamType;

import java.util.ArrayList;

public abstract class TeamTypeAdapter extends LoadMoreAdapter {

    /**
     * View type returned for entries with an empty value.
     */
    private final int dividerViewType = 2;

    private Context context;

    private ArrayList<WBTeamType> teamTypes;

    private TeamTypeViewHolder.OnTeamTypeClickListener listener;

    /**
     * -1 means no row is drawn selected.
     */
    private int selectedPosition = -1;

    public TeamTypeAdapter(Context context, ArrayList<WBTeamType> teamTypes, TeamTypeViewHolder.OnTeamTypeClickListener listener, View footerView) {
        super(teamTypes, footerView);
        this.context = context;
        this.teamTypes = teamTypes;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == dividerViewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.teamtype_divider, parent, false);
            viewHolder = new DividerViewHolder(v);
        } else {
            // Item and footer holders come from LoadMoreAdapter, which calls createItemViewHolder
            // for items.
            viewHolder = super.onCreateViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_type_list_item, parent, false);
        return new TeamTypeViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider holders match neither branch and need no binding.
        if (holder instanceof TeamTypeViewHolder) {
            WBTeamType teamType = teamTypes.get(position);

            ((TeamTypeViewHolder) holder).nameView.setText(teamType.getValue());
            // Set on every bind so recycled rows drop a stale selected state.
            holder.itemView.setSelected((position == selectedPosition));
        } else if (holder instanceof  FooterViewHolder) {
            bindFooter((FooterViewHolder) holder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list, such as the footer, defer to LoadMoreAdapter's type.
        if (teamTypes.size() > 0 && teamTypes.size() > position) {
            WBTeamType teamType = teamTypes.get(position);

            // entries without a value are shown as dividers
            if (TextUtils.isEmpty(teamType.getValue())) {
                return dividerViewType;
            }
        }
        return super.getItemViewType(position);
    }

    /**
     * No redraw is triggered; the caller must notify for the new selection to show.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public static class TeamTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View rootView;
        private OnTeamTypeClickListener clickListener;

        public TextView nameView;

        public TeamTypeViewHolder(View v, OnTeamTypeClickListener listener) {
            super(v);
            this.rootView = v;
            rootView.setOnClickListener(this);
            nameView = (TextView) rootView.findViewById(R.id.tv_name);
            this.clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out, and that value is passed on as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        public interface OnTeamTypeClickListener {
            public void onItemClick(int position);
        }
    }

    public static class DividerViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public DividerViewHolder(View v) {
            super(v);
            this.rootView = v;
        }
    }
}
