/*
 * Concrete list base that uses a plain ListView and hands data loading to loadContent. It sets
 * listView before the base onViewCreated runs, and each showListView from the base makes the list
 * visible and calls loadContent. The showingEmpty flag, set by setHasMore(true), hides the list
 * and drives isListEmpty, which returns its inverse instead of counting rows.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;

public abstract class SimpleListFragment extends BaseListFragment<ListView> {

	private boolean showingEmpty;

	@Override
	protected boolean isListEmpty() {
		return !showingEmpty;
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new ArrayAdapter<String>(getActivity(),
				R.layout.fragment_image_loader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Must come before super.onViewCreated, which uses listView straight away.
		listView = (ListView) view.findViewById(R.id.dummy_list);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void showListView() {
		listView.setVisibility(View.VISIBLE);
		showingEmpty = false;
		loadContent();
	}

	@Override
	protected void onContentAvailable() {
	}

	@Override
	protected boolean canLoadMore() {
		// Returning false stops the base onScroll from ever starting a paged load.
		return false;
	}

	@Override
	protected void setHasMore(boolean more) {
		if (more) {
			showingEmpty = true;
		}
		if (more) {
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
		}
		super.setHasMore(more);
	}

	protected abstract void loadContent();
}
