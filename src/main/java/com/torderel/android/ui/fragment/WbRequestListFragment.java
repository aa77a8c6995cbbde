/*
 * Shows a paged list of rapport suggestions fetched with RecentRequest in pages of 10. One
 * RapportSuggestionList object serves both as the pager and as the adapter's data. hasPendingLoad
 * gates next-page loading: removeFooter clears it when it sends a request, and a success or an
 * error sets it again. As a result, no second next-page request goes out while one is still
 * running. Each page that arrives is appended to the held list.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.adapter.RapportListAdapter;
import com.torderel.android.api.request.RecentRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.RapportSuggestionList;

public class WbRequestListFragment extends PagedListFragment<RapportSuggestionList> {

    private View rootView6;
    private final String tag = TaskReadersFragment.class.getSimpleName();

    private RapportSuggestionList requests;
    private RapportListAdapter adapter6;

    /**
     * True means removeFooter may send the next-page request.
     */
    private boolean hasPendingLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts true so the first onContentAvailable can request a page.
        hasPendingLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView6 = inflater.inflate(R.layout.fragment_wb_request_list, container, false);
        listView = (ListView) rootView6.findViewById(R.id.list);
        getActivity().setTitle(getString(R.string.rapport_suggestion_count));

        // pager and requests are the same object, so appendRequests updates the state that
        // pager.toJsonString() sends with the next request.
        pager = new RapportSuggestionList();
        requests = (RapportSuggestionList) pager;

        adapter6 = new RapportListAdapter(this, requests);

        return rootView6;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return adapter6;
    }

    @Override
    protected void showListView() {
        // When the network flag is off, no request is made and an offline ApiError is handed to a
        // fresh callback's onError instead.
        if (AppSettings.networkConnected)
            new RecentRequest(getActivity(), createCallback(true)).request(10, true, null);
        else createCallback(true).onError(new ApiError("The internet connection appears to be offline.",
                Integer.valueOf(-64003)));
    }

    @Override
    protected void onError(ApiError error) {
        // After an error, the gate reopens so a later onContentAvailable can retry, and hasMore is
        // set to false.
        progressView.showError(R.string.error_message_title, error.message);
        hasPendingLoad = true;
        adapter6.notifyDataSetChanged();
        setHasMore(false);
    }

    @Override
    protected void onItemsLoaded(RapportSuggestionList pager) {
        // Each page, the first included, is appended to requests; nothing in this class clears the
        // list.
        appendRequests(pager);
        hasPendingLoad = true;
        setHasMore(true);
    }

    @Override
    protected void onContentAvailable() {
        removeFooter();
    }

    public void appendRequests(RapportSuggestionList newList) {
        // Suggestions and their ids are appended side by side, while more and suggestionCount are
        // overwritten with the latest page's values.
        requests.suggestions.addAll(newList.suggestions);
        requests.suggestionIds.addAll(newList.suggestionIds);
        requests.more = newList.more;
        requests.suggestionCount = newList.suggestionCount;
        adapter6.notifyDataSetChanged();
    }

    // Requests the next page unless a request is already running
    public void removeFooter() {
        // The first page (true) comes from showListView; this sends follow-up pages (false),
        // passing the pager's serialized state with them.
        if (hasPendingLoad) {
            new RecentRequest(getActivity(), createCallback(false)).request(10, true, pager.toJsonString());
            hasPendingLoad = false;
        }
    }
}
