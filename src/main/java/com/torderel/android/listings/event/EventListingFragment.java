/*
 * A fragment that shows a paged list of events, fetched ten at a time through TaskRequest with the
 * shared filter object held by MoreTabActivity, which StatusFilterDialog also writes. onCreateView
 * binds that filter and the views, then fetchListings calls loadListings, and a ListingCallback
 * either appends the parsed page or shows an error. More pages are requested from the scroll
 * listener and the adapter's onLoadMore; swipe refresh and sort changes reload from an empty
 * cursor. Sorting by due date needs a "status_type" filter first, so that click may open
 * StatusFilterDialog and apply the sort only once the dialog has stored one. The loading flag
 * stops scroll events from starting a second request while one is still running.
 */
package com.torderel.android.listings.event;

import android.app.Activity;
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
import com.torderel.android.listings.ListingLabels;
import com.torderel.android.listings.SelectableListingFragment;
import com.torderel.android.listings.StatusFilterDialog;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.MessageList;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.model.TeamSelection;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.SortingIndicatorView;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class EventListingFragment extends SelectableListingFragment {

    final String TAG4 = EventListingFragment.class.getSimpleName();
    /**
     * Sent as the item type on every page request.
     */
    private final String itemType = "task";
    private String searchText = "";
    private SortingIndicatorView postedSortView, dueSortView;
    private String filterQuery = "is:event";
    private SwipeRefreshLayout swipeContainer;
    private View rootView;
    private SnackbarHelper errorDialog;
    /**
     * Set true when loadListings starts a request and cleared by handleResponse or showError;
     * while it is true, the scroll listener ignores scrolls.
     */
    private boolean loading;
    private EventListAdapter listingAdapter;
    LinearLayoutManager layoutManager;
    StatusFilterDialog statusDialog;
    private OnFragmentInteractionListener listener;
    /**
     * Current toolbar title and subtitle. The pair is passed back into
     * ListingLabels.getFilterLabel so each new label is built from the previous one.
     */
    private Pair<String, String> titleFilter;
    /**
     * Sorting by due date is allowed only once a status filter exists. Without one, this opens the
     * status dialog with the current event state, so its rows match, and sorts only if the dialog
     * actually stored a status before closing.
     */
    View.OnClickListener dueSortClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Captured before the dialog opens, and the dismiss listener uses this same value. For
            // example, if the indicator reads true (ascending), the new ordering is "desc".
            boolean sorting = dueSortView.getSorting();
            if (!filter.getFilters().has("status_type")) {
                statusDialog = new StatusFilterDialog();
                Bundle args = new Bundle();
                args.putString("TYPE", "Events");
                args.putString("event_state", filter.getEventState());
                statusDialog.setArguments(args);
                statusDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (filter.getFilters().has("status_type")) {
                            dueSortView.setSorting(!sorting);
                            postedSortView.reset();
                            // Equivalent to !sorting, so the ordering is the inverse of the
                            // indicator's previous state.
                            applySort(sorting ? false : true, "due_date");
                            loadListings(filter, "");
                        }
                    }
                });
                if (statusDialog.getDialog() == null || !statusDialog.getDialog().isShowing()) {
                    statusDialog.show(getActivity().getSupportFragmentManager(), "STAUS_SELECT");
                }
            } else {
                dueSortView.setSorting(!sorting);
                postedSortView.reset();
                applySort(sorting ? false : true, "due_date");
                loadListings(filter, "");
            }
        }
    };
    /**
     * Toggles the posted-date indicator, clears the due-date one and reloads from the first page.
     * For example, if the indicator reads false, it becomes true and the "date" ordering is set to
     * "asc".
     */
    View.OnClickListener postedSortClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean sorting = postedSortView.getSorting();
            postedSortView.setSorting(!sorting);

            dueSortView.reset();
            applySort(!sorting, "date");
            loadListings(filter, "");

        }
    };

    /**
     * Only records the ordering on the filter, true giving "asc" and false giving "desc"; callers
     * must call loadListings themselves to fetch.
     */
    private void applySort(boolean value, String type) {
        if (value) {
            filter.setOrdering(type, "asc");
        } else {
            filter.setOrdering(type, "desc");
        }
    }

    /**
     * Bus subscriber that acts only on selections whose team id is "Events", which
     * StatusFilterDialog posts in Events mode. It clears the current rows, refetches, and rebuilds
     * the title from the selection and the previous title.
     */
    @Subscribe
    public void refineFactorAvailable(TeamSelection teamSelection) {
        if (teamSelection.getTeamId() != null && teamSelection.getTeamId().equals("Events")) {
            // StatusFilterDialog always posts selected=true, so this branch runs only for
            // selections posted from elsewhere.
            if (!teamSelection.isSelected()) {
                showSelection(new HashSet<>());
            }
            items.getMessages().clear();
            fetchListings();
            titleFilter = ListingLabels.getFilterLabel(getActivity(), teamSelection, titleFilter);
            ((ToolbarActivity) getActivity()).setTitleAndSubtitle(titleFilter.first, titleFilter.second);
        }
    }

    @Override
    protected void fetchListings() {
        // Continues from the last loaded message as the cursor; an empty string starts from the
        // first page.
        loadListings(filter, items.getLastMessage());
    }

    public EventListingFragment() {
        // Default title until a status selection changes it.
        titleFilter = new Pair<>("All events", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Shares the activity's filter object, so filters written by StatusFilterDialog are
        // visible here. The host must be a MoreTabActivity.
        filter = ((MoreTabActivity) getActivity()).filterState;
        filter.setFlagIfAbsent("event");
        items = new MessageList();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_event_layout, container, false);


        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.work_swipe_container);
        // Load-more requests from the adapter are routed to requestLoad.
        listingAdapter = new EventListAdapter(getActivity(), items, this, swipeContainer) {
            @Override
            public void onLoadMore() {
                requestLoad();
            }
        };

        setAdapter(listingAdapter);
        // Starts with hasMore set to true so that scroll paging can begin before the first
        // response arrives.
        listingAdapter.setHasMore(true);
        errorDialog = new SnackbarHelper(getActivity());
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks a user-started refresh. loadListings then sees the spinner already running
                // and does not post a second setRefreshing.
                recyclerView.setIsSwipeRefreshing(true);
                loadListings(filter, "");
            }
        });

        // Configure the refreshing colors
        UtilityFunctions.setSwipeRefreshColors(swipeContainer);
        // Assigned after the refresh listener is registered; that is fine because the listener
        // reads recyclerView only when a refresh happens.
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_listings);

        iconView = (ImageView) rootView.findViewById(R.id.iv_event_sort_favorite);
        postedSortView = (SortingIndicatorView) rootView.findViewById(R.id.layout_event_sort_posted);
        dueSortView = (SortingIndicatorView) rootView.findViewById(R.id.layout_event_sort_due);
        postedSortView.setOnClickListener(postedSortClick);
        dueSortView.setOnClickListener(dueSortClick);
        iconView.setOnClickListener(filterClickListener);

        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(listingAdapter);
        recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty), rootView.findViewById(R.id.list_error));
        recyclerView.setIsSwipeRefreshing(false);


        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (loading) {
                    return;
                }

                if (!listingAdapter.hasMore()) {
                    return;
                }
                int visibleItemCount = layoutManager.getChildCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();

                // Fetches once the last row is on screen. For example, with 5 visible children,
                // first visible position 15 and 20 items in total, 5 + 15 >= 20, so the next page
                // is requested.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {

                    // showError leaves the adapter's loading state set to true; it is cleared here
                    // so the retry starts from a normal state.
                    if (listingAdapter.isLoading()) {
                        listingAdapter.setLoading(false);
                        listingAdapter.notifyDataSetChanged();
                    }

                    fetchListings();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

            }
        });
        // Initial load every time the view is created.
        fetchListings();

        return rootView;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, otherwise attaching fails
     * with a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * An empty lastMessage means a first-page load. In that case the callback is built with true,
     * and handleResponse then replaces the existing rows instead of adding to them. The last task
     * end date is sent along with the cursor, and the page size is 10.
     */
    public void loadListings(TaskFilter filterstate, String lastMessage) {

        boolean first = false;
        // Shows the spinner for programmatic first-page loads only while refresh mode is flagged
        // and the spinner is not already showing.
        if (recyclerView.getIsSwipeRefreshing() && swipeContainer.isRefreshing() != true) {
            if (lastMessage.equals("")) {
                // A 0 ms post defers setRefreshing to the next pass of the UI message loop.
                swipeContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(true);
                    }
                }, 0);
            }
        }
        if (lastMessage.equals("")) {
            recyclerView.setIsLoadingMore(false);
            first = true;
        } else {
            recyclerView.setIsLoadingMore(true);
        }
        String lastDueDate = items.getLastTaskEndDate();
        recyclerView.setIsLoading(true);
        loading = true;
        TaskRequest listingRequest = new TaskRequest(getActivity(), new ListingCallback(first));
        listingRequest.request(itemType, filterstate.getFilters(), lastMessage, lastDueDate, 10);
    }

    @Override
    protected void onSelectionChanged() {
        loadListings(filter, "");
    }

    /**
     * One instance per request. Its flag records whether the request was for a first page.
     */
    private class ListingCallback implements ResponseCallback {

        private boolean append;

        public ListingCallback(boolean append) {
            this.append = append;
        }

        @Override
        public void onSuccess(Object response) {
            // The response is cast to String, so a non-string success value would throw here.
            handleResponse((String) response);
        }

        @Override
        public void onError(Object error) {
            showError((ApiError) error);
        }

        public void handleResponse(String response) {
            try {
                // A first-page response replaces the current rows; later pages are added after
                // them.
                if (append) {
                    items.getMessages().clear();
                }

                MessageList listingObj = new MessageList();
                listingObj.loadFromJson(new JSONObject(response));

                // The server's reported order decides which indicator is shown. Any other order
                // type leaves both indicators as they are.
                switch (listingObj.getOrderType()) {
                    case "due_date":
                        boolean sortval = listingObj.isAscending();
                        dueSortView.setSorting(sortval);
                        postedSortView.reset();
                        break;
                    case "posted_date":
                        postedSortView.setSorting(listingObj.isAscending());
                        dueSortView.reset();
                        break;
                }
                items.appendFrom(listingObj);

                if (listingAdapter.isLoading()) {
                    listingAdapter.setLoading(false);
                }

                // Paging continues only while the merged list reports that more items exist.
                listingAdapter.setHasMore(items.isHasMore());
                listingAdapter.notifyDataSetChanged();
                loading = false;
                swipeContainer.setRefreshing(false);
                recyclerView.setIsLoading(false);
                recyclerView.setIsDataSetEmptyError(false);
            } catch (JSONException e) {
                e.printStackTrace();
                // A response that cannot be parsed empties the list and shows the error empty view
                // along with the snackbar message.
                items.getMessages().clear();
                loading = false;
                swipeContainer.setRefreshing(false);
                recyclerView.setIsLoading(false);
                recyclerView.setIsDataSetEmptyError(true);

                errorDialog.showErrorMessage(getActivity().getString(R.string.error_message_title), e.getMessage());

            }
        }

        /**
         * Keeps the rows already loaded and leaves hasMore set to true, so scrolling can retry. It
         * also sets the adapter's loading state, which the scroll listener clears before that
         * retry. The spinner is stopped 10 ms later.
         */
        public void showError(ApiError apiError) {
            loading = false;
            swipeContainer.postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               swipeContainer.setRefreshing(false);
                                           }
                                       }

                    , 10);
            recyclerView.setIsDataSetEmptyError(true);
            listingAdapter.setHasMore(true);
            listingAdapter.setLoading(true);
            errorDialog.showErrorMessage(getActivity().getString(R.string.error_message_title), apiError.message);
            listingAdapter.notifyDataSetChanged();
            commitPending();


        }


    }


}
