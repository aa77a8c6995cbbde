/*
 * Drives a list screen whose single footer view holds a progress bar, a retry button and an
 * empty-state text, with optional swipe-to-refresh. A subclass must assign listView before calling
 * onViewCreated. That method wires the scroll and refresh listeners, attaches the footer, installs
 * the adapter from createAdapter and runs updateViewState. The shared isLoading flag gates
 * loading: onScroll and onRefresh set it, and only setHasMore (through finishLoading) clears it,
 * so a subclass must call setHasMore when each load ends. The hooks showListView,
 * onContentAvailable and canLoadMore decide what loading and showing content mean.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.util.UtilityFunctions;

public abstract class BaseListFragment<T extends ListView> extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener {

	protected T listView;
	private BaseAdapter adapter;
	public TextView emptyText;

	/**
	 * hasMore and isLoading gate the load trigger in onScroll; footerAdded keeps the footer from
	 * being added or removed twice.
	 */
	private boolean hasMore, isLoading, footerAdded;
	private SwipeRefreshLayout refreshLayout;

	private ProgressBar progressBar;
	private Button retryButton;
	private View footerView, rootView, emptyView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;

		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.vg_swipe_to_refresh);
		if (refreshLayout != null) {
			refreshLayout.setOnRefreshListener(this);
			UtilityFunctions.setSwipeRefreshColors(refreshLayout);
		}

		// listView is never assigned in this class, so the subclass must set it before this point.
		listView.setOnScrollListener(this);

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent, so its layout params stay null until the list attaches it,
		// which is why the footer height methods retry.
		footerView = inflater.inflate(R.layout.progress_bar_footer, null);

		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		retryButton = (Button) footerView.findViewById(R.id.btn_list_retry);
		footerView.setVisibility(View.VISIBLE);

		retryButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// Added before setAdapter, so getExtraViewCount already counts the footer in the first
		// updateViewState.
		addFooter();

		adapter = createAdapter();
		listView.setAdapter(adapter);

		// The empty view lives inside the footer, so it can only show while the footer is
		// attached.
		emptyView = footerView.findViewById(R.id.list_item_empty_view);
		emptyView.setVisibility(View.GONE);
		emptyText = (TextView) emptyView.findViewById(R.id.txtEmpty);

		// Retry shows the spinner again and reruns updateViewState, which calls showListView when
		// the list has no rows.
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				updateViewState();
			}
		});
		// Stretches the footer to the root height, so the progress bar or empty text fills the
		// screen while the list is empty.
		updateFooterHeight();
		updateViewState();
	}

	protected abstract BaseAdapter createAdapter();

	public void addFooter() {
		if (!footerAdded) {
			listView.addFooterView(footerView, null, false);
			footerAdded = true;
		}
	}

	private void removeFooter() {
		if (listView != null && footerAdded) {
			listView.removeFooterView(footerView);
			footerAdded = false;
		}
	}

	/**
	 * Sets the footer height to the root view's height. If the footer has no layout params yet, it
	 * posts itself to run again, repeating until params exist.
	 */
	public void updateFooterHeight() {
		ViewGroup.LayoutParams params = footerView.getLayoutParams();
		if (params != null) {
			params.height = rootView.getHeight();
			footerView.requestLayout();
		} else {
			// Not laid out yet; try again once the footer is attached
			footerView.post(new Runnable() {

				@Override
				public void run() {
					updateFooterHeight();
				}
			});
		}
	}

	/**
	 * Restores a wrap-content height, using the same post-and-retry path as updateFooterHeight.
	 */
	private void resetFooterHeight() {
		ViewGroup.LayoutParams params = footerView.getLayoutParams();
		if (params != null) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			footerView.requestLayout();
		} else {
			footerView.post(new Runnable() {

				@Override
				public void run() {
					resetFooterHeight();
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Header and footer counts are added on top, so the trigger fires early. For example, with
		// first 10, visible 8 and one footer, this gives 19, which meets a total of 19 (18 rows
		// plus the footer) while row 18 is still off screen.
		int lastVisibleItem = firstVisibleItem + visibleItemCount + getExtraViewCount();
		// Every condition must hold. Once it fires, isLoading stays true, so further scrolls do
		// nothing until setHasMore clears it.
		if (visibleItemCount > 0 && hasMore && lastVisibleItem >= (totalItemCount) && canLoadMore() && !isLoading) {
			isLoading = true;
			addFooter();
			retryButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			updateViewState();
		}

		// Pull to refresh only when the list is scrolled to the very top
		boolean enableRefresh = false;
		// Refresh is enabled only when adapter position 0 is shown with its top edge at zero; with
		// no child views it stays disabled.
		if (listView != null && listView.getChildCount() > 0) {
			boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
			boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
			enableRefresh = firstItemVisible && topOfFirstItemVisible;
		}
		if (refreshLayout != null) {
			refreshLayout.setEnabled(enableRefresh);
		}
	}

	/**
	 * Counts only adapter rows by subtracting header and footer views. With rows it calls
	 * onContentAvailable; otherwise it hides the empty view and calls showListView.
	 */
	private void updateViewState() {
		if (listView.getCount() - getExtraViewCount() > 0) {
			onContentAvailable();
		} else {
			emptyView.setVisibility(View.GONE);
			showListView();
		}
	}

	protected abstract void showListView();

	protected abstract void onContentAvailable();

	protected abstract boolean canLoadMore();

	protected boolean isListEmpty() {
		return listView.getCount() - getExtraViewCount() == 0;
	}

	@Override
	public void onRefresh() {
		// A refresh during a running load is refused and its spinner stopped at once; otherwise it
		// marks loading and calls showListView.
		if (!isLoading) {
			isLoading = true;
			emptyView.setVisibility(View.GONE);
			showListView();
		} else {
			if (refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * After clearing the flag and spinner, the footer is sized: wrap-content when the adapter has
	 * rows, full root height when it has none.
	 */
	private void finishLoading() {
		isLoading = false;
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		if (adapter.getCount() > 0) {
			resetFooterHeight();
		} else {
			updateFooterHeight();
		}
	}

	/**
	 * Ends a load. With true, the footer is dropped and re-added with the empty text shown only if
	 * isListEmpty holds, and progress and retry are hidden. With false, the footer is ensured, the
	 * empty text hidden and the retry button shown.
	 */
	protected void setHasMore(boolean more) {
		hasMore = more;
		finishLoading();

		if (hasMore) {
			removeFooter();
			if (isListEmpty()) {
				addFooter();
				emptyView.setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.txtEmpty).setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(View.GONE);
			retryButton.setVisibility(View.GONE);

		} else {
			if (listView != null && listView.getFooterViewsCount() == 0)
				addFooter();

			emptyView.setVisibility(View.GONE);
			footerView.findViewById(R.id.txtEmpty).setVisibility(View.GONE);
			footerView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			retryButton.setVisibility(View.VISIBLE);
		}
	}

	private int getExtraViewCount() {
		return listView.getHeaderViewsCount() + listView.getFooterViewsCount();
	}
}
