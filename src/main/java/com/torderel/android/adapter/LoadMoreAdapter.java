/*
 * RecyclerView adapter base that shows the subclass's item rows and, while more pages may exist,
 * one extra footer row after them. Subclasses build item holders through createItemViewHolder, and
 * callers drive the loading and hasMore flags through startLoading, finishLoading and the setters.
 * Those two flags decide the row count and whether the footer shows a retry button, a progress bar
 * or nothing. The footer holder from the latest bind is kept, so showLoadMoreButton can later
 * switch that same footer to its progress state.
 */
package com.torderel.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;

import java.util.List;

public abstract class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched in onCreateViewHolder; only these two
     * values are ever produced.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private boolean loading;
    private boolean hasMore = true;
    private List items;
    private final View headerView;
    /**
     * Set on every footer bind and read by showLoadMoreButton, so it stays null until a footer has
     * been bound at least once.
     */
    private FooterViewHolder footerHolder;

    public LoadMoreAdapter(List itemList, View header) {
        items = itemList;
        headerView = header;
    }

    public void setItems(List itemList) {
        items = itemList;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Clears loading and sets hasMore in one call; passing false drops the footer row from
     * getItemCount.
     */
    public void finishLoading(boolean hasMore) {
        this.loading = false;
        this.hasMore = hasMore;
    }

    /**
     * Also sets hasMore back to true, so the footer row returns even if an earlier
     * finishLoading(false) had removed it.
     */
    public void startLoading() {
        loading = true;
        hasMore = true;
    }

    @Override
    public final int getItemCount() {
        int itemCount = items.size();
        // Adds one slot for the footer only while hasMore is true; for example 10 items gives 11
        // rows, with the footer at position 10.
        return hasMore() ? itemCount + 1 : itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return isFooterPosition(position) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }

    private boolean isFooterPosition(int position) {
        // Goes through getItemCount, so only the last row can be the footer, and with hasMore
        // false no position is a footer.
        return hasMore() && (position == getItemCount() - 1);
    }

    public void onLoadMore() {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two constants, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            viewHolder = createItemViewHolder(parent);
        } else if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.progress_bar_footer, parent, false);
            viewHolder = new FooterViewHolder(view);
        }
        return viewHolder;
    }

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent);

    public void bindFooter(FooterViewHolder holder, int position) {
        bindFooterView(holder, position, null);
    }

    /**
     * Shared by bindFooter, which passes a null header, and bindFooterWithHeader; the header view
     * only changes the padding worked out below.
     */
    private void bindFooterView(FooterViewHolder holder, int position, View header) {
        footerHolder = holder;

        if (hasMore) {
            // While loading is set, the footer shows the retry button and hides the progress bar.
            if (loading) {
                footerHolder.retryButton.setVisibility(View.VISIBLE);
                footerHolder.progressBar.setVisibility(View.GONE);
                // A tap first switches this footer to its progress bar and then calls the
                // onLoadMore hook, which does nothing here unless a subclass overrides it.
                footerHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLoadMoreButton();
                        onLoadMore();
                    }
                });
            } else {
                footerHolder.retryButton.setVisibility(View.GONE);
                // With no items, the progress bar stays hidden even though more pages may exist.
                if (hasItems()) {
                    footerHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    footerHolder.progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            footerHolder.retryButton.setVisibility(View.GONE);
            footerHolder.progressBar.setVisibility(View.GONE);
        }

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) footerHolder.itemView.getLayoutParams();
        // Position 0 with hasMore means the footer is the only row, so it takes headerView's
        // height. For example, with headerView at 300 px and a 100 px header, height is 200, the
        // bottom padding is -200 and the row is 300 high. With no header, height is 0.
        if (position == 0 && hasMore) {
            int height = header != null ? headerView.getHeight() - header.getHeight() : 0;
            footerHolder.footerContainer.setPadding(0, 0, 0, -height);
            layoutParams.height = headerView.getHeight();
            footerHolder.itemView.requestLayout();
        } else {
            // Footer holders are recycled, so padding and height are reset here; otherwise a
            // footer once sized for the empty list would keep that size.
            footerHolder.footerContainer.setPadding(0, 0, 0, 0);
            layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            footerHolder.itemView.requestLayout();
        }
    }

    /**
     * Works on the footer kept from the last bind, so it needs bindFooter or bindFooterWithHeader
     * to have run first.
     */
    public void showLoadMoreButton() {
        footerHolder.retryButton.setVisibility(View.GONE);
        footerHolder.progressBar.setVisibility(View.VISIBLE);
    }

    public void bindFooterWithHeader(FooterViewHolder footerVH, int position, View header) {
        bindFooterView(footerVH, position, header);
    }

    private boolean hasItems() {
        return items.size() > 0;
    }
}
