/*
 * Keeps three sibling views in step with a RecyclerView's state: a content view shown while
 * loading, an error view and a no-content view. setAdapter moves a data observer onto the new
 * adapter, so each notifyDataSetChanged reruns updateEmptyViews. setIsLoading and
 * setIsDataSetEmptyError also rerun it, while the swipe-refresh and load-more setters only store
 * flags for the next run. setEmptyViews calls updateEmptyViews, so an adapter must be set before
 * it.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.ui.DividerItemDecoration;

/**
 * RecyclerView that shows or hides up to three sibling views from its state flags and adapter.getItemCount(),
 * keeping them in step with every full data change.
 */
public class WBRecyclerView extends RecyclerView {

	public final static String TAG = WBRecyclerView.class.getSimpleName();

	private View contentView;
	private View errorView;
	private View noContentView;
	
	/**
	 * Starts true, so the first update shows the content view and hides the no-content view until
	 * loading ends.
	 */
	private boolean isLoading = true;
	private boolean isLoadingMore = false;
	private boolean isSwipeRefreshing = false;
	private boolean isDataSetEmptyError = false;

	/**
	 * Only onChanged is overridden, so item-range notifications such as notifyItemInserted do not
	 * refresh the views.
	 */
	final RecyclerView.AdapterDataObserver adapterObserver = new AdapterDataObserver() {
		@Override
	    public void onChanged() {
			super.onChanged();
	        updateEmptyViews();
	    }
	};

	public WBRecyclerView(Context context) {
		super(context);
		initDivider();
	}

	public WBRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDivider();
	}

	public WBRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDivider();
	}

	private void initDivider() {
		addItemDecoration(new DividerItemDecoration(getContext(),
				1));
	}

	/**
	 * Throws if no adapter is set yet. A null view is skipped. noContentView shows only with no
	 * error, adapter.getItemCount() at 0 and not loading. contentView shows only while loading with no error,
	 * load-more or swipe refresh. errorView shows only with the error flag and adapter.getItemCount() at 0.
	 */
	public void updateEmptyViews() {
		final Adapter adapter = getAdapter();

		if (adapter == null) {
			throw new IllegalStateException(
					"You must specify adapter first");
		}

		if (noContentView != null) {
			if (!isDataSetEmptyError && adapter.getItemCount() == 0
					&& !isLoading) {
				noContentView.setVisibility(View.VISIBLE);
			} else {
				noContentView.setVisibility(View.GONE);
			}
		}

		if(contentView != null) {
			// Example: loading with no error, load-more or refresh shows the view; turning on
			// swipe refresh hides it.
			if(!isDataSetEmptyError && !isLoadingMore && isLoading && !isSwipeRefreshing) {
				contentView.setVisibility(View.VISIBLE);
			}
			else {
				contentView.setVisibility(View.GONE);
			}
		}
		
		if(errorView != null) {
			if (isDataSetEmptyError && adapter.getItemCount() == 0) {
				errorView.setVisibility(View.VISIBLE);
			} else {
				errorView.setVisibility(View.GONE);
			}
		}
	}
	
	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
		updateEmptyViews();
	}
	
	public boolean getIsSwipeRefreshing() {
		return isSwipeRefreshing;
	}
	
	/**
	 * Does not refresh the views; the new flag counts from the next updateEmptyViews call.
	 */
	public void setIsSwipeRefreshing(boolean isSwipeRefreshing) {
		this.isSwipeRefreshing = isSwipeRefreshing;
	}
	
	public boolean getIsLoadingMore() {
		return isLoadingMore;
	}
	
	public void setIsLoadingMore(boolean isLoadingMore) {
		this.isLoadingMore = isLoadingMore;
	}
	
	@Override
    public void setAdapter(Adapter adapter) {
        // The observer comes off the old adapter first, so only the current adapter drives updates
        // and the same observer is never registered twice.
        Adapter oldAdapter = getAdapter();
        if(oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if(adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

    }
	
	public void setEmptyViews(View contentView, View errorView) {
		this.contentView = contentView;
		this.errorView = errorView;
		
		// contentView must be non-null and have a parent; tv_no_content is searched for under that
		// parent.
		View rootView = (View) contentView.getParent();
		
		// A view set earlier, as setEmptyViewsWithNoContent does before calling here, is kept and
		// not searched for.
		if(noContentView == null)
		{
			noContentView = rootView.findViewById(R.id.tv_no_content);
		}
		
		if(noContentView != null) {
			noContentView.setVisibility(View.GONE);
		}
		else
		{
			Log.e(TAG, "No \"No content\" view found");
		}
		
		updateEmptyViews();
	}
	
	public void setEmptyViewsWithNoContent(View contentView, View errorView, View noContentView) {
		this.noContentView = noContentView;
		
		setEmptyViews(contentView, errorView);
	}
	
	/**
	 * Example: error true with 0 items shows only the error view; with 3 items all three views are
	 * hidden. Setting it false with 0 items shows the no-content view, since loading was cleared.
	 */
	public void setIsDataSetEmptyError(boolean isError) {
		this.isDataSetEmptyError = isError;
		
		this.isLoading = false;
		this.isSwipeRefreshing = false;
		this.isLoadingMore = false;
		
		updateEmptyViews();
	}
}
