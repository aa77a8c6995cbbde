/*
 * Base for search result tabs: it places a count header above the subclass's LoadMoreAdapter in a
 * SectionManager and shows the wrapped adapter in the list. A subclass must assign adapter before
 * onViewCreated runs, since the sections and the wrapped adapter are built there. clearHeader
 * removes the header, and showHeaderCount puts it back at index 0 with the given count.
 */
package com.torderel.android.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.equiis.collaborator.R;
import com.torderel.android.JsonCollection;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.search.view.SimpleHeaderView;
import com.torderel.android.ui.view.WBRecyclerView;

import sectioned.recycler.adapter.AdapterSection;
import sectioned.recycler.adapter.HeaderSection;
import sectioned.recycler.adapter.SectionManager;

public class SearchResultFragment extends Fragment {

    @BindView(R.id.rv_result_activities) public WBRecyclerView recyclerView;
    protected LoadMoreAdapter adapter;
    protected SimpleHeaderView headerView;
    protected HeaderSection headerItem;
    protected SectionManager sectionAdapter = new SectionManager();
    protected RecyclerView.Adapter wrappedAdapter;
    /**
     * Built from sectionAdapter when the fragment is constructed and passed to subclass adapters,
     * which use it to map sectioned list positions to item indexes.
     */
    protected SectionManager.PagingController selectionWrapper = new SectionManager.PagingController(sectionAdapter);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerView = new SimpleHeaderView();
        headerItem = new HeaderSection(R.layout.header_search_results, headerView);
        sectionAdapter.addSection(headerItem);
        sectionAdapter.addSection(new AdapterSection(adapter, 1, 0));

        adapter.setHasMore(false);
        wrappedAdapter = sectionAdapter.buildAdapter();
        recyclerView.setAdapter(wrappedAdapter);
    }

    protected void clearHeader() {
        sectionAdapter.removeSection(headerItem);
    }

    protected void showHeaderCount(int count) {
        sectionAdapter.insertSection(headerItem, 0);
        headerView.setCount(count);
    }

    public void updateSummary(JsonCollection jsonCollection) {
        // A position of zero or less leaves the header out.
        if(jsonCollection.getPosition() > 0) {
            showHeaderCount(jsonCollection.getPosition());
        }
    }

    public void disableAdapterItems() {
        adapter.setHasMore(false);
    }
}
