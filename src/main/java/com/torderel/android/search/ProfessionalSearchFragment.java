/*
 * Shows a paged, pull-to-refresh list of professionals fetched by a search request. onResults
 * starts a new search: it bumps a generation counter, clears the shared results, and then either
 * requests the first page or shows an empty list. loadPage asks for 10 items starting at the
 * number of results already held, and each callback remembers the generation it was created under
 * so it can ignore answers from an earlier search. On success a page is appended to results and
 * passed to the adapter; on error the list is marked as failed and a message is shown.
 */
package com.torderel.android.search;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds and displays the list of professionals
 */
public class ProfessionalSearchFragment extends SearchResultFragment implements SearchPagerAdapter.ResultListener {

    private SwipeRefreshLayout swipeContainer;
    private LinearLayoutManager layoutManager;
    /**
     * Set before a page request made by scrolling or by the adapter, and cleared by every
     * response, error or new search, so scrolling can't start a second page request while one is
     * pending.
     */
    private boolean loadingMore = false;
    /**
     * Incremented by each onResults; every callback compares its own captured value against this
     * to drop responses that belong to a superseded search.
     */
    private int searchGeneration = 0;
    /**
     * Accumulates every page received so far; its count is the offset for the next page request.
     */
    private PersonPage results;
    private SnackbarHelper messageDialog;
    private View rootView;

    /**
     * Initiates the instance variables
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        results = new PersonPage();
        messageDialog = new SnackbarHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        rootView = inflater.inflate(R.layout.fragment_professional_list, container, false);

        // The loadingMore check stops the adapter from starting a request while another paged
        // request is still pending.
        adapter = new RapportAdapter(getActivity(), results, rootView, selectionWrapper) {
            @Override
            public void onLoadMore() {
                if (!loadingMore) {
                    loadingMore = true;
                    loadPage(true);
                }
            }
        };

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.professional_swipe_container);
        UtilityFunctions.setSwipeRefreshColors(swipeContainer);

        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_professional_list);
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setIsSwipeRefreshing(false);

        // The first scroll event only swaps this listener for the one that checks for the end of
        // the list, so nothing loads until the user has scrolled once.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int visible = layoutManager.getItemCount();

                        // Despite its name, visible holds the total item count; for example, first
                        // visible 5 plus 6 attached children is 11, which is at least 11 items, so
                        // the end is on screen and the next page is requested.
                        if ((firstVisible + layoutManager.getChildCount() >= visible) &&
                                !loadingMore && adapter.hasMore()) {
                            loadingMore = true;
                            loadPage(false);
                        }
                    }
                });
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The recycler view's own swipe flag guards against starting a second refresh
                // while one is already running.
                if (!recyclerView.getIsSwipeRefreshing()) {
                    recyclerView.setIsSwipeRefreshing(true);
                    refresh();
                }
            }
        });

        // Pull-to-refresh starts disabled and idle.
        swipeContainer.setEnabled(false);
        swipeContainer.setRefreshing(false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Empty and error placeholders are registered here, once the inflated view exists.
        recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty), rootView.findViewById(R.id.list_error));

    }

    private void refresh() {
        if (!swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(true);
        }

        recyclerView.setIsSwipeRefreshing(true);

        // A count of zero makes loadPage request from offset 0; parseResponse then clears the old
        // items because the swipe container is still refreshing.
        results.setCount(0);
        recyclerView.setIsLoading(false);
        loadPage(false);

        // reinstall the scroll listener that loads further pages
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Same two-step install as in onCreateView: the real end-of-list check is only
                // installed on the next scroll.
                recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int visible = layoutManager.getItemCount();

                        if ((firstVisible + layoutManager.getChildCount() >= visible) &&
                                !loadingMore && adapter.hasMore()) {
                            loadingMore = true;
                            loadPage(false);
                        }
                    }
                });
            }
        });
    }

    private void loadPage(boolean isLoadingMore) {
        // The cast requires the host activity to be a SearchActivity; the new callback captures
        // the current searchGeneration at this moment.
        ApiRequests.searchObjectData(getActivity(), "professional",
                ((SearchActivity) getActivity()).buildQuery(SearchFilters.FilterCategory.professional),
                10, results.getCount(), "whereis", new ProfessionalSearchCallback());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResults(ArrayList<SearchFilters.FilterCategory> activeCategories) {
        // Raising the generation first makes any response still in flight for the previous search
        // return without touching the list.
        searchGeneration++;
        loadingMore = false;
        disableAdapterItems();
        results.clear();
        clearHeader();

        recyclerView.setIsLoading(true);
        recyclerView.setIsLoadingMore(false);

        boolean shouldSearchProfessional = false;

        // A request is only sent if the professional or others category is active and the
        // professional query is non-empty; otherwise the else branch shows an empty result.
        for (int i = 0; i < activeCategories.size(); i++) {
            if ((activeCategories.get(i) == SearchFilters.FilterCategory.professional ||
                    activeCategories.get(i) == SearchFilters.FilterCategory.others) &&
                    ((SearchActivity) getActivity()).buildQuery(SearchFilters.FilterCategory.professional).length() > 0) {
                shouldSearchProfessional = true;
                break;
            }
        }

        if (shouldSearchProfessional) {
            loadPage(false);
        } else {
            // Appending an empty page gives the adapter an empty item list, and
            // finishLoading(false) tells it there is nothing more to load.
            results.append(new PersonPage());
            recyclerView.setIsDataSetEmptyError(false);
            adapter.setItems(results.getItems());
            adapter.finishLoading(false);

        }

        wrappedAdapter.notifyDataSetChanged();
    }

    private class ProfessionalSearchCallback implements ResponseCallback {

        /**
         * Initialized when the callback is constructed, that is, inside loadPage, so it records
         * the search the request belongs to.
         */
        private final int generation = searchGeneration;

        @Override
        public void onError(Object error) {
            if (generation != searchGeneration) {
                return;
            }
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object response) {
            if (generation != searchGeneration) {
                return;
            }
            parseResponse((JSONObject) response);
        }

        public void parseResponse(JSONObject jsonObject) {
            try {
                // A refresh that is still running means this response is the first page of a
                // reload, so the previously held items are dropped before the new page is
                // appended.
                if (swipeContainer.isRefreshing()) {
                    results.clear();
                }
                loadingMore = false;
                swipeContainer.setRefreshing(false);
                PersonPage pp = new PersonPage();
                pp.loadProfessionals(jsonObject);
                results.append(pp);
                recyclerView.setIsDataSetEmptyError(false);
                adapter.setItems(results.getItems());
                // results.hasMore decides whether the adapter keeps offering further pages.
                adapter.finishLoading(results.hasMore());
                updateSummary(results);

                wrappedAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                swipeContainer.setRefreshing(false);
                e.printStackTrace();
                messageDialog.showErrorMessage("Error", e.getMessage());
                recyclerView.setVisibility(View.GONE);
            }
        }

        /**
         * Clears loadingMore so a later scroll can retry, and flags the dataset as an error so the
         * error placeholder is used.
         */
        public void handleError(final ApiError error) {
            loadingMore = false;
            adapter.startLoading();
            recyclerView.setIsDataSetEmptyError(true);
            // Stopping the refresh spinner is posted with a 10 ms delay rather than done at once.
            swipeContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeContainer.setRefreshing(false);
                }
            }, 10);
            messageDialog.showErrorMessage(
                    getActivity().getString(R.string.error_message_title),
                    error.message);
            wrappedAdapter.notifyDataSetChanged();
        }

    }

}
