/*
 * Shows the team tab of a search and loads its results page by page. onResults starts each search:
 * it bumps searchGeneration, clears the list and either calls fetchTeams(0) or shows an empty
 * state. fetchTeams sends a PagedSearchRequest whose SearchTeamsCallback drops any response from
 * an older generation and merges the rest into resultList. Swipe refresh and the adapter's
 * load-more call loadTeams, which clears the list on the next success. The scroll listeners then
 * fetch more pages starting at the loaded count. The loadingMore flag keeps only one fetch in
 * flight from scrolling, and mute events from the application bus update matching rows.
 */
package com.torderel.android.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.equiis.collaborator.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.PagedSearchRequest;
import com.torderel.android.event.SelectionEvent;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.model.TeamPage;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.fragment.TeamListFragment;
import com.torderel.android.ui.scroll.EndlessScrollListener;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.JsonCollection;

import java.util.ArrayList;

public class TeamSearchFragment extends SearchResultFragment implements SearchPagerAdapter.ResultListener {
    /**
     * The tag borrows TeamListFragment's simple name, so log lines from this class appear under
     * that name.
     */
    final String logTag = TeamListFragment.class.getSimpleName();
    private TeamPage resultList;
    private View rootView;

    private ProgressBar emptyProgressBar;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private SnackbarHelper toaster;
    /**
     * Set by loadTeams so the next successful response clears the old results before merging the
     * new page.
     */
    private boolean isRefreshing;
    private Bus eventBus;
    /**
     * True while a fetch is outstanding; scroll listeners skip fetching while it is set, and both
     * callback paths reset it.
     */
    private boolean loadingMore;
    /**
     * Incremented for each new search; callbacks compare it with the value they captured to ignore
     * results of older searches.
     */
    private int searchGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultList = new TeamPage();
        toaster = new SnackbarHelper(getActivity());
        isRefreshing = false;

        eventBus = WBApplication.getInstance().getBus();
        // Registered here and unregistered in onDestroy, so mute events reach this fragment for
        // its whole life.
        eventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_team_list, container, false);

        // The anonymous subclass routes the adapter's load-more hook to loadTeams, which restarts
        // from offset 0 rather than appending.
        adapter = new TeamSearchAdapter(getActivity(), resultList, rootView, selectionWrapper) {
            @Override
            public void onLoadMore() {
                loadTeams();
            }
        };

        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty),
                rootView.findViewById(R.id.list_error));

    }

    private void setupRecyclerView() {
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_search_team_list);
        recyclerView.setLayoutManager(layoutManager);

        emptyProgressBar = (ProgressBar) rootView.findViewById(R.id.list_empty);
        recyclerView.setIsSwipeRefreshing(false);
        recyclerView.setHasFixedSize(true);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Despite its name this is the number of visible children; adding the first
                // visible position gives the index just past the last visible row.
                int lastVisibleItem = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // Check if we have reached end of list
                if (lastVisibleItem + layoutManager.findFirstVisibleItemPosition() >= totalItemCount &&
                        !loadingMore && adapter.hasMore()) {
                    loadingMore = true;
                    fetchTeams(resultList.getLoadedCount());
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.team_swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                recyclerView.setIsSwipeRefreshing(true);
                loadTeams();
            }
        });

        UtilityFunctions.setSwipeRefreshColors(swipeRefresh);
        // Pull-to-refresh starts disabled; only the listener wired above reacts once it is
        // enabled.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(eventBus != null) {
            eventBus.unregister(this);
        }
    }

    /**
     * Fetches from offset 0. It sets isRefreshing, so the next successful response clears the
     * list before merging, and it installs the scroll listener that fetches later pages.
     */
    public void loadTeams() {

        // Posting the change, even with no delay, runs it on a later turn of the main loop, which
        // lets the spinner appear when the layout is ready.
        if (recyclerView.getIsSwipeRefreshing() && !swipeRefresh.isRefreshing()) {
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            }, 0);
        }

        isRefreshing = true;
        recyclerView.setIsLoading(true);
        recyclerView.setIsLoadingMore(false);

        // Replaces the earlier scroll listener, so after a refresh only this one decides when to
        // load later pages.
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, getActivity()) {
            @Override
            public void onLoadMore(int page) {
                if (resultList.hasMore() && !loadingMore) {
                    loadingMore = true;
                    fetchTeams(resultList.getLoadedCount());
                }

            }
        });
        fetchTeams(0);
    }

    /**
     * Takes searchGeneration when constructed, and fetchTeams builds one per request, so each
     * response knows which search it belongs to.
     */
    private class SearchTeamsCallback implements ResponseCallback<TeamPage, ApiError> {
        private final int generation = searchGeneration;

        @Override
        public void onSuccess(TeamPage response) {
            // For example a request made at generation 1 that answers after onResults moved the
            // counter to 2 is dropped and changes nothing.
            if (generation != searchGeneration) {
                return;
            }
            if (adapter.isLoading()) {
                adapter.setLoading(false);
            }

            // Clearing here instead of in loadTeams keeps the old rows on screen until the
            // replacement page has arrived.
            if (isRefreshing) {
                resultList.clear();
                adapter.notifyDataSetChanged();
                wrappedAdapter.notifyDataSetChanged();
                isRefreshing = false;

            }

            resultList.mergeFrom(response);
            // Passes whether the merged list has more pages so the adapter knows if another page
            // can be requested.
            adapter.finishLoading(resultList.hasMore());
            updateSummary((JsonCollection) resultList);
            wrappedAdapter.notifyDataSetChanged();

            swipeRefresh.setRefreshing(false);
            recyclerView.setIsDataSetEmptyError(false);
            loadingMore = false;
        }

        @Override
        public void onError(ApiError error) {
            if (generation != searchGeneration) {
                return;
            }

            // A response can arrive after the fragment is detached; then getActivity is null and
            // the error is not shown.
            if (getActivity() != null) {
                loadingMore = false;
                adapter.startLoading();
                recyclerView.setIsDataSetEmptyError(true);

                // The spinner is stopped 10 ms later on a posted task rather than directly.
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 10);

                toaster.showErrorMessage(getActivity()
                        .getString(R.string.error_message_title), error.message);
                wrappedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callers pass 0 or resultList.getLoadedCount(), so the argument acts as the number of items
     * already loaded.
     */
    private void fetchTeams(int pageIndex) {
        // Set for page 0 too, so scrolling cannot start a second fetch while the first page is
        // still loading.
        loadingMore = true;

        PagedSearchRequest request = new PagedSearchRequest(getActivity(), new SearchTeamsCallback());
        // The host activity must be a SearchActivity; it supplies the query text for the team
        // category.
        request.fetchPage(pageIndex, ((SearchActivity) getActivity()).buildQuery(SearchFilters.FilterCategory.team));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResults(ArrayList<SearchFilters.FilterCategory> filters) {
        // Incremented before anything else, so responses still in flight for the previous search
        // are ignored.
        searchGeneration++;
        loadingMore = false;
        disableAdapterItems();
        clearHeader();

        resultList.clear();

        recyclerView.setIsLoading(true);
        recyclerView.setIsLoadingMore(false);

        boolean fetchFresh = false;
        // A fetch happens only when the team or others filter is selected and the team query is
        // non-empty; for example, filters [team] with an empty query lead to the empty state.
        for (int i=0; i<filters.size(); i++) {
            if ((filters.get(i) == SearchFilters.FilterCategory.team
                    || filters.get(i) == SearchFilters.FilterCategory.others) &&
                    ((SearchActivity) getActivity()).buildQuery(SearchFilters.FilterCategory.team).length() > 0) {
                fetchFresh = true;
                break;
            }
        }

        wrappedAdapter.notifyDataSetChanged();

        if (fetchFresh) {
            fetchTeams(0);
        } else {
            showEmptyState();
        }
    }

    /**
     * Merging an empty page and finishing with no more pages leaves the list empty without showing
     * the error view.
     */
    private void showEmptyState() {
        resultList.mergeFrom(new TeamPage());

        recyclerView.setIsDataSetEmptyError(false);
        adapter.finishLoading(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * Delivered through the Otto bus. Every listed team with a matching uid takes the new mute
     * state, and the adapter refreshes only if one matched.
     */
    @Subscribe
    public void receiveTeamMuteEvent(SelectionEvent event) {
        Logger.logInfo(logTag, " team mute : " + event.getTeamUid() + " : " + event.isMuted());
        boolean doRefresh = false;
        for(WBTeam team : resultList.getTeams()) {
            if(team.getUid().equals(event.getTeamUid())) {
                team.setMuted(event.isMuted());
                doRefresh = true;
            }
        }
        if(doRefresh) adapter.notifyDataSetChanged();
    }
}
