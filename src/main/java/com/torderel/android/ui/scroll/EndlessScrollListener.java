package com.torderel.android.ui.scroll;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.torderel.android.model.Logger;

/**
 * Calls onLoadMore with the next page number when the last item becomes visible. Pages start at 1,
 * so the first request is for page 2.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessScrollListener.class.getSimpleName();

    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    private boolean mayLoad = true;
    private int visibleThreshold = 5;
    private boolean loadOnlyWhenIdle = false;
    private boolean loading;

    // The index of the last requested page, starting at 1
    private int currentPage = 1;
    private int offset = 0;

    // Item counts taken from the last scroll event
    int totalItemCount;
    int visibleItemCount;
    int firstVisibleItem;

    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager, Context context) {
        this.layoutManager = layoutManager;
    }

    /**
     * Creates a listener that loads the next page once the end of the list is reached and then waits
     * until {@link #setLoading(boolean)} clears the loading flag. The boolean argument is not read.
     */
    public EndlessScrollListener(LinearLayoutManager layoutManager, Context context, boolean newCode) {
        this.layoutManager = layoutManager;
        this.loadOnlyWhenIdle = true;
    }

    /*
    * Gets called when the user scrolls the list
    * */
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        Logger.logInfo("loadmore", "dx : " + dx + ", dy : " + dy);
        visibleItemCount = view.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        Logger.logInfo("loadmore", "visibleItemCount : " + visibleItemCount + ", totalItemCount : " + totalItemCount +
                ", firstVisibleItem : " + firstVisibleItem + ", previousTotal : " + previousTotal);
        // Without the idle flag, one request is allowed each time the item count grows. With a
        // first page of 20, the count rises past 0 and previousTotal becomes 20. Reaching item 20
        // then asks for page 2, and nothing more is asked until the count exceeds 20.
        if (!loadOnlyWhenIdle) {
            // Once the item count has grown, the previously requested page has arrived.
            if (mayLoad && totalItemCount > previousTotal) {
                mayLoad = false;
                previousTotal = totalItemCount;
            }
            // Load the next page when the last item is visible.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !mayLoad) {
                currentPage++;
                onLoadMore(currentPage);
                mayLoad = true;
            }
        }
        else {
            // In this mode only setLoading(false) reopens loading, even if no new items arrived.
            if (!loading && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                currentPage++;
                onLoadMore(currentPage);
                loading = true;
            }
        }
    }

    public boolean getLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page);

}
