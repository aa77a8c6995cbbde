/*
 * Base for list fragments that load data in pages through asynchronous callbacks. Subclasses
 * obtain a callback from createCallback, passing true for an initial load, so PageCallback clears
 * pager before handing the response to onItemsLoaded; errors go to the fragment's onError.
 * canLoadMore defers to pager.hasMore(), so subclasses must assign pager before the base list asks
 * whether to load more.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;

import com.torderel.android.JsonCollection;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.view.SnackbarHelper;

/**
 * Paged list fragment.
 */
public abstract class PagedListFragment<T> extends BaseListFragment {

    protected JsonCollection pager;
    protected SnackbarHelper progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because it needs the host activity, which is attached by then.
        progressView = new SnackbarHelper(getActivity());
    }

    @Override
    protected boolean canLoadMore() {
        return pager.hasMore();
    }

    protected abstract void onItemsLoaded(T response);

    protected abstract void onError(ApiError error);

    protected PageCallback createCallback(boolean isInitialLoad) {
        return new PageCallback(isInitialLoad);
    }

    protected class PageCallback implements ResponseCallback<T, ApiError> {

        boolean clearFirst = false;

        public PageCallback(boolean clearFirst) {
            this.clearFirst = clearFirst;
        }

        @Override
        public void onSuccess(T response) {
            if (clearFirst) {
                // Cleared only once the new page has arrived, so a failed refresh keeps the
                // previous items on screen.
                pager.clear();
            }
            onItemsLoaded(response);
        }

        @Override
        public void onError(ApiError error) {
            // The qualified call is needed; a plain onError here would resolve to this method and
            // call itself.
            PagedListFragment.this.onError(error);
        }
    }
}
