/*
 * Shows a paged list of rapports for one user id, which comes from the fragment arguments. The
 * list is loaded 10 at a time through SearchRequest into a PersonPage that backs a
 * RapportRecyclerAdapter. The next page is requested by the adapter's onLoadMore, by an
 * EndlessScrollListener while the last page reported more, and on every resume. A swipe refresh
 * reloads from the start, and the handler clears the old items only once the response arrives. The
 * activity title shows the total count from each response.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.RapportRecyclerAdapter;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.SearchRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.ui.activity.WBRapportActivity;
import com.torderel.android.ui.scroll.EndlessScrollListener;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;

public class RapportListFragment extends android.support.v4.app.Fragment
{
	// Components
	private WBRecyclerView recyclerView;
	private RapportRecyclerAdapter adapter;
	private SnackbarHelper errorDisplay;
	private SwipeRefreshLayout refreshLayout;

	// Data
	private PersonPage rapportPage;

	private LinearLayoutManager layoutManager;

	// State
	private boolean loading;
	/**
	 * User id sent with every search; it falls back to "0" when the argument is missing.
	 */
	private String rapportId = "0";
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rapportPage = new PersonPage();
		errorDisplay = new SnackbarHelper(getActivity());
		// getArguments() must not be null here, or onCreate throws.
		rapportId = getArguments().getString(
				  WBRapportActivity.USER_ID_EXTRA);
		if (rapportId == null){
			rapportId = "0";
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		rootView = inflater.inflate(
				R.layout.fragment_rapport_list,
				container, false);

		adapter = new RapportRecyclerAdapter(getActivity(), rapportPage.getItems(), rootView)
		{
			@Override public void onLoadMore()
			{
				loadRapports(false);
			}
		};

		// The adapter starts by assuming there is more data, until the first response sets the
		// real value.
		adapter.setHasMore(true);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.rapport_swipe_container);
		UtilityFunctions.setSwipeRefreshColors(refreshLayout);
		recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_rapport_list);
		layoutManager = new LinearLayoutManager(
				getActivity().getBaseContext());
		
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty),
				  rootView.findViewById(R.id.list_error));

		recyclerView.setHasFixedSize(true);
		
		recyclerView.setIsSwipeRefreshing(false);
		
		// A next page is requested only while the last response said more.
		recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, getActivity())
		{
			@Override public void onLoadMore(int page)
			{
				if (rapportPage.more)
				{
					loadRapports(false);
				}
			}
		});
	
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override public void onRefresh()
			{
				recyclerView.setIsSwipeRefreshing(true);

				refreshRapports();
			}
		});
		
		return rootView;
	}

	private void refreshRapports()
	{
		// Posts the spinner to the next message-loop turn only when a refresh is flagged and the
		// spinner is not already showing.
		if (recyclerView.getIsSwipeRefreshing() && !refreshLayout.isRefreshing())
		{
			refreshLayout.postDelayed(new Runnable()
			{
				@Override public void run()
				{
					refreshLayout.setRefreshing(true);
				}
			}, 0);
		}

		recyclerView.setIsSwipeRefreshing(true);
		recyclerView.setIsLoading(true);
		recyclerView.setIsLoadingMore(false);

		loadRapports(true);
	}

	public void reload(){
		loadRapports(true);
	}
	
	private void loadRapports(boolean reset)
	{
		// A reset sends an empty cursor to fetch the first page; otherwise the id of the last
		// loaded item is sent.
		String lastId = reset ? "" : rapportPage.getLastItemId();
		
		new SearchRequest(getActivity(), new RapportListResponseHandler(reset))
		.search(10, true, lastId, rapportId);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume requests the page after the last loaded item rather than starting over.
		loadRapports(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop(); 
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private class RapportListResponseHandler implements ResponseCallback
	{
		/**
		 * Captured when the request starts; it decides whether the response replaces the list or
		 * extends it.
		 */
		private boolean reset;

		public RapportListResponseHandler(boolean reset)
		{
			this.reset = reset;
		}
		
		@Override public void onError(Object error)
		{
			showError((ApiError) error);
		}

		@Override public void onSuccess(Object data)
		{
			showRapports((PersonPage) data);
		}

		public void showRapports(PersonPage page)
		{
			// Clearing here keeps the old rows visible until the new ones arrive. The scroll
			// listener is replaced with a fresh instance, so its paging restarts from the top.
			if (reset)
			{
				rapportPage.clear();
				
				// Make sure if it reaches the end still will load new rapports
				recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, getActivity())
				{
					@Override public void onLoadMore(int page)
					{
						if (rapportPage.more)
						{
							loadRapports(false);
						}
					}
				});
			}

			refreshLayout.setRefreshing(false);
			recyclerView.setIsLoading(false);

			if (adapter.isLoading())
			{
				adapter.setLoading(false);
			}
			
			rapportPage.append(page);
			// The adapter's more flag copies page.more, so the loading row shows only when another
			// page exists.
			if (page.more)
			{
				adapter.setHasMore(true);
			}
			else
			{
				adapter.setHasMore(false);
			}

			getActivity().setTitle("Rapports - " + page.total);

			adapter.notifyDataSetChanged();

			loading = false;
		}

		/**
		 * Leaves the adapter in the loading, has-more state, flags an empty-data error on the
		 * list, hides the spinner after 10 ms, and shows the message in a snackbar.
		 */
		public void showError(ApiError error)
		{
			loading = false;
			
			adapter.setHasMore(true);
			adapter.setLoading(true);
			recyclerView.setIsDataSetEmptyError(true);
			
			refreshLayout.postDelayed(new Runnable()
			{
				@Override public void run()
				{
					refreshLayout.setRefreshing(false);
				}
			}, 10);

			errorDisplay.showErrorMessage(getActivity().getString(R.string.error_message_title),
					error.message);

			adapter.notifyDataSetChanged();

		}
	}
}
