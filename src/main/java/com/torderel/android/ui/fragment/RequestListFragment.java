/*
 * Lists requests on top of PagedListFragment, 10 at a time, through ListingRequest, appending each
 * page into one PersonPage shared with a RapportListAdapter. The first page comes from
 * showListView and later pages from onContentAvailable through removeFooter. The refreshAllowed
 * flag lets only one next-page request be pending. When AppSettings.networkConnected is off, no
 * request is sent and a fixed offline error goes to the same callback. The title shows
 * requestCount after each page.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.adapter.RapportListAdapter;
import com.torderel.android.api.request.ListingRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.ui.callbacks.ActionHandler;

import java.text.MessageFormat;

public class RequestListFragment extends PagedListFragment<PersonPage> implements ActionHandler {

	private RapportListAdapter requestAdapter;
	/**
	 * Cleared when removeFooter sends a next-page request and set again on its response or error,
	 * so later footer hits do nothing in between.
	 */
	private boolean refreshAllowed;

	private final String logTag = TaskReadersFragment.class.getSimpleName();

    private View contentView;
    private PersonPage rapportPage;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		refreshAllowed = true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		contentView = inflater.inflate(
				R.layout.fragment_wb_request_list, container, false);
		
		listView = (ListView) contentView.findViewById(R.id.list);
		// pager and rapportPage are the same object, and appendRapports reads it back through
		// pager.
		pager = new PersonPage();
		rapportPage = (PersonPage) pager;

		requestAdapter = new RapportListAdapter(this, rapportPage);

		updateViewState();

		return contentView;
	}

	@Override
	protected BaseAdapter createAdapter() {

		return requestAdapter;
	}

	@Override
	protected void showListView() {
		// With networkConnected off no request is sent. The callback gets a fixed offline error instead.
		if(AppSettings.networkConnected){
			new ListingRequest(getActivity(),createCallback(true))
					.query(10, 0, true, true);
		}else {
			ApiError error = new ApiError("The internet connection appears to be offline.",-64003);
			createCallback(true).onError(error);
		}
	}

	@Override
	protected void onError(ApiError error) {

		if (getActivity() != null && isAdded())
		{
			refreshAllowed = true;

			// After an error, the message is shown and hasMore is turned off, which stops further
			// paging.
			progressView.showError(R.string.error_message_title,
					error.message);

			setHasMore(false);
		}
	}

	@Override
	protected void onItemsLoaded(PersonPage payload) {

		if (getActivity() != null && isAdded())
		{
			appendRapports(payload);
			refreshAllowed = true;

			// hasMore is set to true after every page, whatever the value of page.more; page.more
			// is only stored on rapportPage.
			setHasMore(true);

		}
	}

	@Override
	protected void onContentAvailable() {
		// The next page is requested only when online; otherwise the offline error goes through a
		// non-initial callback.
		if(AppSettings.networkConnected){
			removeFooter();
		}else {
			ApiError error = new ApiError("The internet connection appears to be offline.",-64003);
			createCallback(false).onError(error);
		}
	}


	/**
	 * Appends the new items and copies the more flag and requestCount onto the shared page before
	 * updating the title and the adapter.
	 */
	public void appendRapports(PersonPage page) {

		rapportPage = (PersonPage) pager;
        rapportPage.items.addAll(page.items);
		rapportPage.more = page.more;
		rapportPage.requestCount = page.requestCount;

		updateViewState();

		requestAdapter.notifyDataSetChanged();

	}

	private void updateViewState()
	{
		getActivity().setTitle(MessageFormat.format(getString(R.string.rapport_request_title), rapportPage.requestCount));
	}

	public void removeFooter(){
		if(refreshAllowed) {

			// The next page starts after the last loaded item's value; the flag is cleared only
			// after the request is built.
			new ListingRequest(getActivity(), createCallback(false))
					.query(10, rapportPage.getLastItemValue(), true, false);
			refreshAllowed = false;
		}
	}

	@Override
	public void loadPeopleFirstPage() {

		Log.i(logTag, "count:" + rapportPage.requestCount);

		// The title is updated only while the fragment is attached, since it needs the activity.
		if (getActivity() != null && isAdded())
		{
			updateViewState();
        }
	}
}
