package com.torderel.android.trash;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.TaskRequest;
import com.torderel.android.listings.ListingFragment;
import com.torderel.android.listings.work.WorkListAdapter;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.MessageList;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.ui.view.WBRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trash screen's list: the user's trashed work, asked for with the work list's search and the
 * "deleted" flag. Deleted rows are shown here, so a tap opens the task from the trash, and a
 * restore or purge there ("removed-from-trash") takes its row off this list.
 */
public class TrashListFragment extends ListingFragment {
    private final TaskFilter filter = new TaskFilter();
    private WorkListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDeletedVisible(true);
        filter.setFlagIfAbsent("task");
        filter.setFlagIfAbsent("deleted");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trash_list, container, false);
        items = new MessageList();
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_listings);
        adapter = new WorkListAdapter(getActivity(), items, this, null);
        // One page, without a load-more footer.
        adapter.setHasMore(false);
        setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyViewsWithNoContent(rootView.findViewById(R.id.list_loading),
                rootView.findViewById(R.id.list_error), rootView.findViewById(R.id.list_empty));
        fetchListings();
        return rootView;
    }

    @Override
    protected void fetchListings() {
        recyclerView.setIsLoading(true);
        new TaskRequest(getActivity(), new ResponseCallback<String, ApiError>() {
            @Override
            public void onSuccess(String result) {
                try {
                    MessageList page = new MessageList();
                    page.loadFromJson(new JSONObject(result));
                    items.appendFrom(page);
                    recyclerView.setIsDataSetEmptyError(false);
                } catch (JSONException e) {
                    recyclerView.setIsDataSetEmptyError(true);
                }
                adapter.notifyDataSetChanged();
                recyclerView.setIsLoading(false);
            }

            @Override
            public void onError(ApiError error) {
                recyclerView.setIsDataSetEmptyError(true);
                recyclerView.setIsLoading(false);
            }
        }).request("task", filter.getFilters(), items.getLastMessage(), null, 10);
    }
}
