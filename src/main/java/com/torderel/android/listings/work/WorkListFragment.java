/*
 * Shows a paged list of work items fetched through TaskRequest, with pull-to-refresh, paging as
 * the user scrolls, and two sort headers for posted date and due date. onCreateView takes the
 * shared TaskFilter from the hosting activity, wires the views and starts the first fetch. Every
 * load goes through requestListings, which sets the loading flags and hands a
 * ListingsResponseCallback either a flag to replace the list (empty anchor) or one to append to
 * it. The requestInFlight flag is set by each request and cleared by each callback outcome, and
 * the scroll listener checks it so that page requests do not overlap. The Otto @Subscribe methods
 * reload the list on team selection changes and update rows on mute events.
 */
package com.torderel.android.listings.work;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.equiis.collaborator.R;
import com.squareup.otto.Subscribe;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.TaskRequest;
import com.torderel.android.event.SelectionEvent;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.listings.ListingLabels;
import com.torderel.android.listings.MessageItem;
import com.torderel.android.listings.SelectableListingFragment;
import com.torderel.android.listings.StatusFilterDialog;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.model.MessageList;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.model.TeamSelection;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.SortingIndicatorView;
import com.torderel.android.ui.view.WBRecyclerView;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the Work Tab.
 */
public class WorkListFragment extends SelectableListingFragment {
    final String tag = WorkListFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefresh;
    private SortingIndicatorView dueSortIndicator;
    private SortingIndicatorView postedSortIndicator;
    private LinearLayoutManager layoutManager;
    private View rootView;
    private SnackbarHelper alertDialog;
    private WorkListAdapter adapter2;
    /**
     * True from the moment requestListings sends a request until the callback handles success, a
     * JSON failure or an error; only the scroll listener checks it, so refresh and sort clicks can
     * still start a request.
     */
    private boolean requestInFlight;
    private final String listingType = "task";
    /**
     * The first value is the toolbar title and the second is the subtitle; it starts as "All work"
     * with no subtitle.
     */
    private Pair<String, String> sortFilter;
    StatusFilterDialog statusDialog;

    public WorkListFragment(){
        super();
        sortFilter = new Pair<>("All work", null);
    }

    /**
     * true maps to "asc" and false to "desc" on the shared filter; posted-date clicks pass the
     * column "date", while due-date clicks pass "due_date".
     */
    private void setSortOrder(boolean order, String column) {
        if (order) {
            filter.setOrdering(column, "asc");
        } else {
            filter.setOrdering(column, "desc");
        }
    }

    @Subscribe
    public void refineFactorAvailable(TeamSelection selection) {
        // Only selections whose team id is "Work" concern this tab; all others are ignored.
        if (selection.getTeamId() != null && selection.getTeamId().equals("Work")) {
            if(!selection.isSelected()){
                showSelection(new HashSet<>());
            }
            // Clears the current rows before fetching, so the reload does not append to the old
            // list.
            items.getMessages().clear();
            fetchListings();
            sortFilter = ListingLabels.getFilterLabelWithQuestion(getActivity(), selection,
                    sortFilter);
            ((ToolbarActivity) getActivity()).setTitleAndSubtitle(sortFilter.first,
                    sortFilter.second);

            // Due-date sorting is turned off when the user is the poster viewing cancelled items,
            // or when the filter is for an undecided doer.
            boolean canShowDate = true;
            if ((filter.isPoster() && "cancelled".equals(filter.getStatusType())) || filter.isUndecidedDoer()) {
                canShowDate = false;
            }
            dueSortIndicator.setEnabled(canShowDate);
        }
    }

    public Pair<String, String> getSortFilter() {
        return sortFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This is the same filter object the activity holds, so ordering and status changes made
        // here are seen there as well.
        filter = ((WBTabAnimationActivity) getActivity()).workFilter;
        filter.setFlagIfAbsent(listingType);
        items = new MessageList();
        rootView = inflater.inflate(R.layout.fragment_work_layout, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.work_swipe_container);
        adapter2 = new WorkListAdapter(getActivity(), items, this , swipeRefresh){
            @Override
            public void onLoadMore() {
                requestLoad();
            }
        };
        setAdapter(adapter2);
        // Assumes there are more pages until the first response reports otherwise through
        // items.isHasMore().
        adapter2.setHasMore(true);
        alertDialog = new SnackbarHelper(getActivity());

        //Refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The empty anchor makes this a first-page load that replaces the list, and the
                // flag lets requestListings show the refresh spinner.
                recyclerView.setIsSwipeRefreshing(true);
                requestListings(filter, "");
            }
        });
        UtilityFunctions.setSwipeRefreshColors(swipeRefresh);
        // The refresh listener reads the recyclerView field only when a refresh happens, so
        // assigning it after the listener is set still works.
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_listings);
        iconView = (ImageView) rootView.findViewById(R.id.iv_work_sort_favorite);
        postedSortIndicator = (SortingIndicatorView) rootView.findViewById(R.id.layout_work_sort_posted);
        dueSortIndicator = (SortingIndicatorView) rootView.findViewById(R.id.layout_work_sort_due);
        postedSortIndicator.setOnClickListener(postedSortClickListener);
        dueSortIndicator.setOnClickListener(dueSortClickListener);
        iconView.setOnClickListener(filterClickListener);
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter2);
        recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty),
                rootView.findViewById(R.id.list_error));
        recyclerView.setIsSwipeRefreshing(false);

        //set on scroll Listener
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skips paging while a request is pending or after the server has said there are
                // no further pages.
                if (requestInFlight || !items.isHasMore()) {
                    return;
                }
                int pastVisiblesItems, visibleItemCount, totalItemCount;
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                // The end of the list has been reached, for example 3 visible rows + first visible
                // position 7 >= 10 total rows, which triggers the next page.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                    // Clears the loading state that showError leaves on the adapter, so the next
                    // page can be shown normally.
                    if (adapter2.isLoading()) {
                        adapter2.setLoading(false);
                        adapter2.notifyDataSetChanged();
                    }
                    fetchListings();
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        //Read listings from the server and populate the view.
        fetchListings();
        return rootView;
    }


    @Override
    protected void fetchListings(){
        // Uses the last loaded message as the anchor, so the server returns the page that follows
        // it.
        requestListings(filter, items.getLastMessage());

    }

    /**
     * Loads up a list of tasks.
     * @param filter the filter for which tasks to render.
     * @param anchor where to render from.
     */
    public void requestListings(TaskFilter filter, String anchor) {
        boolean clearExisting = false;

        // Shows the spinner only for a swipe-started, first-page load when it is not already
        // showing; posting it runs the call after the current UI work has finished.
        if (recyclerView.getIsSwipeRefreshing() && !swipeRefresh.isRefreshing()  && anchor.equals("")) {
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                }, 0);
        }
        // An empty anchor means a fresh load whose response replaces the list; any other anchor
        // appends a further page.
        if (anchor.equals("")) {
            recyclerView.setIsLoadingMore(false);
            clearExisting = true;
        } else {
            recyclerView.setIsLoadingMore(true);
            clearExisting = false;
        }

        String pendingDate = null;


        // Simple status filters also page by the end date of the last loaded task.
        if(filter.isStatusSimple()){
            pendingDate = items.getLastTaskEndDate();
        }

        recyclerView.setIsLoading(true);
        requestInFlight = true;

        // Requests pages of 10 "task" items; the callback records at send time whether to replace
        // or append.
        new TaskRequest(getActivity(), new ListingsResponseCallback(clearExisting)).request(
                "task", filter.getFilters(),
                anchor, pendingDate, 10);
    }

    @Subscribe
    public void receiveTeamMuteEvent(SelectionEvent te) {
        Logger.logInfo(tag," team mute : "+  te.getTeamUid()+" : "+te.isMuted());
        boolean isDataSetChanged = false;
        // Compares each row's team name with the event's team uid, updates every row that matches,
        // and redraws only once, at the end.
        for(MessageItem t : items.getMessages()){
            if(t.getTeam()!=null)
                if(t.getTeam().getName().equals(te.getTeamUid())) {
                    t.getTeam().setMuted(te.isMuted());
                    isDataSetChanged = true;
                }
        }
        if(isDataSetChanged){
            adapter2.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSelectionChanged() {
        // Any change to the selection reloads the list from the first page.
        requestListings(filter, "");
    }

    private class ListingsResponseCallback implements ResponseCallback {
        /**
         * Fixed for this request; true makes a successful response replace the list instead of
         * extending it.
         */
        private boolean replaceExisting;

        public ListingsResponseCallback(boolean clear) {
            replaceExisting = clear;
        }

        @Override
        public void onError(Object result) {
            // Expects an ApiError; a result of any other type fails this cast.
            showError((ApiError) result);
        }

        @Override
        public void onSuccess(Object result) {
            handleResponse((String) result);
        }

        public void handleResponse(String result){
            try {
                // The clear happens before parsing, so a parse failure also leaves the list empty.
                if (replaceExisting) {
                    items.getMessages().clear();
                }
                MessageList resultMessageList = new MessageList();
                resultMessageList.loadFromJson(new JSONObject(result));
                String orderType = resultMessageList.getOrderType();
                // The order the server reports decides which header shows the sort direction; the
                // other header is reset, so only one appears sorted.
                switch (orderType) {
                    case due_date:
                        boolean order12 = resultMessageList.isAscending();
                        dueSortIndicator.setSorting(order12);
                        postedSortIndicator.reset();
                        break;
                    case posted_date:
                        boolean order1 = resultMessageList.isAscending();
                        postedSortIndicator.setSorting(order1);
                        dueSortIndicator.reset();
                        break;
                    default:
                        break;
                }
                // Appends the new page to the shared list the adapter renders.
                items.appendFrom(resultMessageList);
                if (adapter2.isLoading()) {
                    adapter2.setLoading(false);
                }
                // Copies the server's has-more state to the adapter, which ends paging once it is
                // false.
                adapter2.setHasMore(items.isHasMore());
                adapter2.notifyDataSetChanged();
                // Clearing the flag here lets the scroll listener request the next page.
                requestInFlight = false;
                swipeRefresh.setRefreshing(false);
                recyclerView.setIsLoading(false);
                recyclerView.setIsDataSetEmptyError(false);
            } catch (JSONException e) {
                e.printStackTrace();
                requestInFlight = false;
                swipeRefresh.setRefreshing(false);
                recyclerView.setIsLoading(false);
                // On malformed JSON the list is emptied and the error view is shown, along with
                // the parser's message.
                items.getMessages().clear();
                recyclerView.setIsDataSetEmptyError(true);
                alertDialog.showErrorMessage(getActivity().getString(R.string.error_message_title),  e.getMessage());
            }
        }

        public void showError(ApiError result){
            requestInFlight = false;
            // Stops the spinner after a 10 ms delay through the view's queue.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 10);
            recyclerView.setIsDataSetEmptyError(true);
            // Leaves the adapter in a loading, has-more state; the scroll listener resets loading
            // before it fetches again.
            adapter2.setHasMore(true);
            adapter2.setLoading(true);
            alertDialog.showErrorMessage(getActivity().getString(R.string.error_message_title), result.message);
            adapter2.notifyDataSetChanged();
            commitPending();
        }
    }
    // SORT FILTER CLICKS
    // Sorting On Posted Date
    private static final String posted_date = "posted_date";
    private static final String due_date = "due_date";
    View.OnClickListener postedSortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the current direction of the posted-date header, resets the due-date header
            // and reloads from the first page.
            boolean boolOrderAscending = postedSortIndicator.getSorting();
            postedSortIndicator.setSorting(!boolOrderAscending);
            dueSortIndicator.reset();
            setSortOrder(!boolOrderAscending, "date");
            requestListings(filter, "");
        }
    };

    View.OnClickListener dueSortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean boolOrderAscending = dueSortIndicator.getSorting();
            // With no status_type in the filter, a status dialog is shown first, and the due-date
            // sort is applied only if a status has been chosen by the time it closes.
            if (!filter.getFilters().has("status_type")) {
                statusDialog = new StatusFilterDialog();
                Bundle data = new Bundle();
                data.putString("TYPE", "Work");
                data.putBoolean("is_doer_you", filter.isDoer());
                statusDialog.setArguments(data);
                if (statusDialog.getDialog() == null || statusDialog.getDialog()
                        .isShowing() == false) {
                    statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (filter.getFilters().has("status_type")) {
                                // For an undecided doer the due-date header is disabled, and
                                // sorting falls back to posted date, descending.
                                dueSortIndicator.setEnabled(!filter.isUndecidedDoer());
                                if (!dueSortIndicator.isEnabled()) {
                                    dueSortIndicator.reset();
                                    postedSortIndicator.setSorting(false);
                                    setSortOrder(false, "date");

                                } else {
                                    // Uses the direction read when the header was clicked, because
                                    // the dialog may close much later.
                                    dueSortIndicator.setSorting(!boolOrderAscending);
                                    postedSortIndicator.reset();
                                    setSortOrder(!boolOrderAscending, due_date);
                                }
                                // Reloads only when a status was actually chosen; dismissing the
                                // dialog without one changes nothing.
                                requestListings(filter, "");
                            }
                        }
                    });
                    statusDialog.show(getActivity().getSupportFragmentManager(), "STAUS_SELECT");

                }

            } else {
                // When a status is already set, the due-date direction is toggled at once and the
                // list reloads from the first page.
                dueSortIndicator.setSorting(!boolOrderAscending);
                postedSortIndicator.reset();
                setSortOrder(!boolOrderAscending, due_date);
                requestListings(filter, "");
            }
        }
    };
}
