/*
 * Shows event type names in a RecyclerView by extending LoadMoreAdapter, so footer rows are bound
 * by the inherited bindFooter while name rows use EventTypeViewHolder. A tap on a row goes from
 * the holder's click handler to the OnItemClickListener given at construction, along with the
 * row's adapter position. A row renders as selected when its position equals selectedPosition.
 */
package com.torderel.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;

import java.util.ArrayList;

/**
 * Adapter listing event type names, with a selectable item and a load more footer.
 */

public abstract class EventTypeAdapter extends LoadMoreAdapter {

    private EventTypeViewHolder.OnItemClickListener listener;

    private ArrayList<String> items;
    private int selectedPosition = -1;

    /**
     * The same list reference goes to the superclass and is kept here, so the names read in
     * onBindViewHolder are the superclass's items.
     */
    public EventTypeAdapter(ArrayList<String> items, EventTypeViewHolder.OnItemClickListener listener,
                               View loadMoreView) {
        super(items, loadMoreView);
        this.listener = listener;
        this.items = items;
    }

    /**
     * Binds data to to each view
     * @param holder recycler view holder
     * @param position position of the item
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Item rows get their name and selected state, and with selectedPosition at -1 no row is
        // selected. Footer rows are passed on with their position.
        if (holder instanceof EventTypeViewHolder) {
            ((EventTypeViewHolder) holder).nameText.setText(items.get(position));
            ((EventTypeViewHolder) holder).nameText.setSelected(position == selectedPosition);
        } else if (holder instanceof FooterViewHolder) {
            bindFooter((FooterViewHolder) holder, position);
        }
    }

    /**
     * Takes care or creating of viewHolders
     * @param parent ViewHolder's container
     * @return ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        // attachToRoot is false: the parent supplies layout params, and RecyclerView attaches the
        // view itself.
        View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_type_list_item, parent, false);

        return new EventTypeViewHolder(itemLayout, listener);
    }

    public static class EventTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View rootView;
        public TextView nameText;
        private OnItemClickListener listener;

        public EventTypeViewHolder(View rootView, OnItemClickListener listener) {
            super(rootView);
            this.rootView = rootView;
            this.rootView.setOnClickListener(this);
            nameText = (TextView) this.rootView.findViewById(R.id.tv_name);

            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed, so the listener receives -1 in that case.
            listener.onItemClick(getAdapterPosition());
        }

        public interface OnItemClickListener {
            void onItemClick(int position);
        }
    }
}
