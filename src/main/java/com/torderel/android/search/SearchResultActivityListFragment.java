/*
 * Shows the activity tab of search results. When the host SearchActivity reports results,
 * onResults builds an action query and starts a first-page request. Later pages are requested on
 * scrolling to the end or through the adapter's load-more hook, each using the last loaded message
 * as the cursor. ResultCallback appends each response to resultList, updates the adapter and the
 * summary, and clears the loading flag. requestGeneration makes callbacks from superseded
 * first-page requests return without touching the list.
 */
package com.torderel.android.search;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.TaskRequest;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.MessageList;
import com.torderel.android.ui.callbacks.ListingListener;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivityListFragment extends SearchResultFragment
    implements SwipeRefreshLayout.OnRefreshListener, SearchPagerAdapter.ResultListener,
    ListingListener {
  protected MessageList resultList;
  private JSONObject searchQuery;
  private LinearLayoutManager layoutManager;
  private SnackbarHelper errorDialog;
  @BindView(R.id.swipe_container) SwipeRefreshLayout mSwipeRefreshLayout;
  private boolean loading = false;
  /** Bumped on each first-page request so responses for an earlier query are ignored. */
  private int requestGeneration = 0;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // resultList is created once here and handed to each adapter that onCreateView builds, so the
    // loaded results survive when the view is recreated.
    resultList = new MessageList();
    errorDialog = new SnackbarHelper(getActivity());
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_result_activities, container, false);
    ButterKnife.bind(this, view);
    // selectionWrapper from SearchResultFragment becomes the adapter's paging controller, and
    // onLoadMore is overridden to fetch the page after the last loaded message.
    adapter = new SearchResultActivityListAdapter(getActivity(), resultList, this,
        mSwipeRefreshLayout, selectionWrapper) {
      @Override public void onLoadMore() {
        loadListings(searchQuery, resultList.getLastMessage());
      }
    };
    mSwipeRefreshLayout.setOnRefreshListener(this);
    mSwipeRefreshLayout.setEnabled(false);
    UtilityFunctions.setSwipeRefreshColors(mSwipeRefreshLayout);
    layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Example: with first visible position 15, 5 visible children and 20 items, 15 + 5 >= 20
        // holds, so the next page is fetched unless a request is running or the adapter reports no
        // more items.
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        // Request the next page once the end of the list is reached
        if (firstVisibleItem + visibleItemCount >= totalItemCount && !loading
            && adapter.hasMore()) {
          loadListings(searchQuery, resultList.getLastMessage());
        }
      }

      @Override public void onScrollStateChanged(RecyclerView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
      }
    });
    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The list is attached to wrappedAdapter rather than adapter, which is why every data change
    // in this class notifies wrappedAdapter.
    recyclerView.setAdapter(wrappedAdapter);
    recyclerView.setEmptyViews(view.findViewById(R.id.list_empty),
        view.findViewById(R.id.list_error));
  }

  @Override public void onRefresh() {
    recyclerView.setIsSwipeRefreshing(true);
    // While a request is running, the swipe spinner is stopped at once instead of a second request
    // being started.
    if (!loading) {
      loadListings(searchQuery, "");
    } else {
      mSwipeRefreshLayout.setRefreshing(false);
    }
  }

  public void loadListings(JSONObject query, String cursor) {
    // An empty cursor marks a first-page request. The generation is bumped so that callbacks from
    // earlier requests are dropped, and the header and list are cleared before the new request
    // goes out. cursor must not be null, because equals is called on it.
    boolean isRefresh = cursor.equals("");
    if (isRefresh) {
      requestGeneration++;
      clearHeader();
      resultList.getMessages().clear();
      wrappedAdapter.notifyDataSetChanged();
    }
    loading = true;
    // loading is set before the request so that scrolling cannot start another page while this one
    // is outstanding. Each request gets a new ResultCallback, which captures the current
    // generation.
    new TaskRequest(getActivity(), new ResultCallback()).request("task", query, cursor,
        null, 10, true);
  }

  @Override public void onResults(ArrayList<SearchFilters.FilterCategory> categories) {
    disableAdapterItems();
    clearHeader();
    // A query runs only when the action or others category is selected and the action query from
    // buildQuery has a nonzero length. Otherwise the list is emptied.
    if ((categories.contains(SearchFilters.FilterCategory.action)
        || categories.contains(SearchFilters.FilterCategory.others)) &&
        ((SearchActivity) getActivity()).buildQuery(
            SearchFilters.FilterCategory.action).length() > 0) {
      searchQuery = ((SearchActivity) getActivity()).buildQuery(
          SearchFilters.FilterCategory.action);
      recyclerView.setIsLoading(true);
      loadListings(searchQuery, "");
    } else {
      // Bumping the generation here makes any response still in flight return early, so it cannot
      // refill the list that was just cleared.
      requestGeneration++;
      loading = false;
      clearResults();
    }
  }

  private void clearResults() {
    resultList.getMessages().clear();
    adapter.finishLoading(false);
    wrappedAdapter.notifyDataSetChanged();
    recyclerView.setIsDataSetEmptyError(false);
  }

  private class ResultCallback implements ResponseCallback {
    /**
     * This field is set when loadListings constructs the callback, so it holds the generation of
     * its own request. Example: a request sent at generation 3 is superseded by a refresh that
     * bumps the counter to 4, and its late response sees 3 != 4 and is ignored.
     */
    private final int generation = requestGeneration;

    @Override public void onError(Object response) {
      if (generation != requestGeneration) return;
      handleError((ApiError) response);
    }

    @Override public void onSuccess(Object response) throws JSONException {
      if (generation != requestGeneration) return;
      handleResponse((String) response);
    }

    public void handleResponse(String jsonResponse) throws JSONException {
      MessageList results = new MessageList();
      JSONObject jObjectArr = new JSONObject(jsonResponse);
      results.loadFromJson(jObjectArr);
      // Total records are copied only from the first page, while resultList is still empty; later
      // pages only append.
      if (resultList.size() == 0) resultList.copyTotalRecords(results);
      resultList.appendFrom(results);
      adapter.finishLoading(resultList.isHasMore());
      updateSummary(resultList);
      wrappedAdapter.notifyDataSetChanged();
      mSwipeRefreshLayout.setRefreshing(false);
      recyclerView.setIsDataSetEmptyError(false);
      loading = false;
    }

    public void handleError(ApiError apiError) {
      // These error codes clear the list instead of showing an error
      if (apiError.code.intValue() == ApiError.CODE_32003
          || apiError.code.intValue() == ApiError.CODE_32603
          || apiError.code.intValue() == -64002) {
        loading = false;
        clearResults();
      } else {
        // Other errors put the list into its error state, stop the swipe spinner through
        // postDelayed after 10 ms, show the server's message through errorDialog, and clear
        // loading so that a later request can run.
        adapter.startLoading();
        recyclerView.setIsDataSetEmptyError(true);
        mSwipeRefreshLayout.postDelayed(new Runnable() {
          @Override public void run() {
            mSwipeRefreshLayout.setRefreshing(false);
          }
        }, 10);

        errorDialog.showErrorMessage(
            SearchResultActivityListFragment.this.getActivity()
                .getString(R.string.error_message_title), apiError.message);
        wrappedAdapter.notifyDataSetChanged();
        loading = false;
      }
    }
  }

  @Override public void onItemClick(MessageItem item) {
    ActivityLauncher.openMessageDetails(item, this, -1, false, false);
  }
}
