/*
 * Lists search results in a RecyclerView, with one extra footer row after the last result.
 * getItemViewType maps each position to a header, user or footer layout, and onCreateViewHolder
 * inflates the matching holder. onBindViewHolder fills header text or user details from the
 * SearchItem. Taps on header and user rows report their SearchItem to the SearchResultListener,
 * while a tap on the footer calls onFooterClick.
 */
package com.torderel.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.db.User2;
import com.torderel.android.search.query.SearchItem;
import com.torderel.android.ui.view.ThumbnailImageView;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = SearchAdapter.class.getSimpleName();
    private List<SearchItem> results;
    private SearchResultListener listener;

    public SearchAdapter(List<SearchItem> items, SearchResultListener listener) {
        this.results = items;
        this.listener = listener;
    }

    // The last position is always the footer
    @Override
    public int getItemViewType(int position) {
        // Result types 0 (header) and 1 (user) are used directly as view types, and
        // Integer.MAX_VALUE marks the footer. With 3 results the count is 4, so position 3 is the
        // footer and positions 0 to 2 take their items' types.
        return position == getItemCount() - 1 ? Integer.MAX_VALUE : results.get(position).getType();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever the items before it are
        // inserted or removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        View v = null;

        // A view type other than 0, 1 or Integer.MAX_VALUE leaves the holder null.
        switch (viewType) {
            case 0:
                v = inflater.inflate(R.layout.custom_searchable_row_details, parent, false);
                holder = new HeaderViewHolder(v);
                break;
            case 1:
                v = inflater.inflate(R.layout.user_team_suggstion, parent, false);
                holder = new UserViewHolder(v);
                break;
            case Integer.MAX_VALUE:
                v = inflater.inflate(R.layout.suggestion_footer, parent, false);
                holder = new FooterViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The footer holder matches neither branch, so nothing is bound for it.
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.headerText.setText(results.get(position).getQuery());
        } else if (viewHolder instanceof UserViewHolder) {
            UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
            User2 u = results.get(position).getRecord();
            userViewHolder.thumbnail.setThumbnailImageForUser(u.toUserProfile());
            userViewHolder.name.setVisibility(View.VISIBLE);
            userViewHolder.name.setText(u.getDisplayName());
        }

    }

    @Override
    public int getItemCount() {
        // The added row is the footer, so even an empty result list shows one row.
        return results.size() + 1;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.rd_header_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A position of -1 (RecyclerView.NO_POSITION) means the holder is no longer
                    // tied to an adapter position, for example during a pending layout, so the
                    // click is logged and dropped.
                    if (position != -1) {
                        listener.onResultClick(results.get(position));
                    } else {
                        Log.w(TAG, "No position clicked!!");
                    }
                }
            });
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFooterClick();
                }
            });
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.autocomplete_iv_member_thumb)
        public ThumbnailImageView thumbnail;

        @BindView(R.id.autocomplete_tv_member_name)
        public TextView name;

        public UserViewHolder(View view) {
            super(view);

            // ButterKnife fills thumbnail and name before the click listener is set.
            ButterKnife.bind(this, view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1) {
                        listener.onResultClick(results.get(position));
                    } else {
                        Log.w(TAG, "No position clicked!!");
                    }
                }
            });
        }
    }

    public interface SearchResultListener {
        void onResultClick(SearchItem searchItem);

        void onFooterClick();
    }
}
