/*
 * Shows the people who reviewed a post in one way (read, appreciate, thank, great job or well
 * done), loading them from the API in pages of 20. The fragment arguments supply the post id, the
 * poster's uid and the review type. The review type sets the title and decides which of two
 * adapters is shown, and both adapters share one ReadByList. The first request starts at offset
 * "0" and empties the list. Each later request continues from the index of the last reader held.
 * Every response goes through a ReadByCallback, which adds the parsed readers to the shared list,
 * refreshes the adapter and stores the "is_more" value that canLoadMore checks.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.ReadByAdapter;
import com.torderel.android.adapter.ReadByList;
import com.torderel.android.adapter.ReviewAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Reviewer;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadByListFragment extends BaseListFragment {

	private View rootView5;

	private String postId;
	private String posterUid;
	private String reviewType;
	
	private ReadByList readers;

	private ReadByAdapter readByAdapter;
	private ReviewAdapter appreciateAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView5 = inflater.inflate(R.layout.read_by_list, container, false);
		
		// Get arguments
		Bundle bundle = this.getArguments();
		// The arguments bundle must exist and must hold review_type, because the switch below
		// throws a NullPointerException on a null string.
		postId = bundle.getString("id");
		posterUid = bundle.getString("poster_uid");
		reviewType = bundle.getString("review_type");

		// Both adapters wrap the same ReadByList, so any clear or add on readers changes what
		// either one shows; createAdapter hands only one of them to the list.
		readers = new ReadByList();
		readByAdapter = new ReadByAdapter(getActivity(), readers);
                appreciateAdapter = new ReviewAdapter(getActivity(), readers);

		listView = (ListView) rootView5.findViewById(R.id.read_by_listview);

              // A review type outside these five cases leaves the title unchanged, while the
              // subtitle below is cleared in every case; the cast requires the host to be a
              // ToolbarActivity.
              switch (reviewType) {
                  case "read":
                      getActivity().setTitle("Read by");
                      break;
                  case "appreciate":
                      getActivity().setTitle("People who appreciate this post");
                      break;
                  case "thank":
                      getActivity().setTitle("People who say \"Thanks!\"");
                      break;
                  case "great_job":
                      getActivity().setTitle("People who say \"Great job!\"");
                      break;
                  case "well_done":
                      getActivity().setTitle("People who say \"Well done!\" ");
                      break;
              }
              ((ToolbarActivity) getActivity()).setSubtitle((CharSequence) null);

		return rootView5;
	}

	@Override
	protected BaseAdapter createAdapter() {
        // Only the "read" type uses ReadByAdapter; every other type is shown with ReviewAdapter.
        return reviewType.equalsIgnoreCase("read") ? readByAdapter : appreciateAdapter;
	}

	@Override
	protected void showListView() {
		// First page: 20 readers from offset "0", with a callback that clears the old readers
		// before adding the new ones.
		JSONObject params = ApiRequests.getMessageReviewDetails(postId, reviewType,
				20, "0");
        new ApiRequest<>(getActivity(), params, "witty",
                new ReadByCallback(true));
	}

	@Override
	protected boolean canLoadMore() {
		// totalCount holds the "is_more" value from the latest response that had one, so a
		// response with is_more 0 stops further paging.
		return readers.totalCount > 0;
	}

	@Override
	protected void onContentAvailable() {
		// The next page continues after the last reader held, using that reader's index as the
		// offset, so this relies on readers holding at least one entry.
		JSONObject params = ApiRequests.getMessageReviewDetails(postId, reviewType,
				20, readers.get(readers.size() - 1).getIndex());
        new ApiRequest<>(getActivity(), params, "witty",
                new ReadByCallback(false));
	}

    /**
     * Handles the result of one request; reloadFromStart decides whether the shared list is
     * emptied before the new page is added.
     */
    private class ReadByCallback implements ResponseCallback {
        private boolean reloadFromStart;

        public ReadByCallback(boolean reloadFromStart) {
            this.reloadFromStart = reloadFromStart;
        }

        @Override
        public void onError(Object e) {
            // The casts assume the API layer passes an ApiError on failure and a JSONObject on
            // success; any other type throws ClassCastException.
            onFailure((ApiError) e);
        }

        @Override
        public void onSuccess(Object data) {
            onResponse((JSONObject) data);
        }

        public void onResponse(JSONObject response) {
            // Both adapters are notified so that neither keeps rows from the old list while the
            // fresh first page is parsed.
            if(reloadFromStart) {
                readers.clear();
                readByAdapter.notifyDataSetChanged();
                appreciateAdapter.notifyDataSetChanged();
            }
            parseReaders(response);
            // Any successful response marks more as available; paging then stops through
            // canLoadMore once totalCount reaches 0.
            setHasMore(true);

            if (reviewType.equalsIgnoreCase("read")) {
                // Only the "read" type sets this empty-list text.
                emptyText.setText(getString(R.string.readby_none));
            }
        }

        public void onFailure(ApiError error) {
            setHasMore(false);
        }

        private void parseReaders(JSONObject readerResponse) {
            try {
                // "list" is a JSON object keyed "0", "1", "2" and so on rather than an array, so
                // entry i is fetched by the string of i; for three entries the keys "0", "1" and
                // "2" are read.
                if (readerResponse.has("list")) {
                    JSONObject jsonReaderList = readerResponse.getJSONObject("list");


                    for (int i = 0; i < jsonReaderList.length(); i++) {
                        try {
                            Reviewer reader = new Reviewer();
                            JSONObject jsonReader = jsonReaderList.getJSONObject("" + i);
                            reader.parseJson(jsonReader);

                            // Don't add the writer of the rapport
                            if (reviewType.equalsIgnoreCase("read")
                                    && (reader.getUserId().equals(posterUid))) {
                                continue;
                            } else {
                                readers.add(reader);
                            }
                        } catch (JSONException e) {
                            // The per-entry catch skips only a malformed entry, so the remaining
                            // readers are still added.
                            e.printStackTrace();
                        }
                    }

                    // Only the adapter that createAdapter chose for this review type is refreshed.
                    if (reviewType.equalsIgnoreCase("read")) {
                        readByAdapter.notifyDataSetChanged();
                    } else {
                        appreciateAdapter.notifyDataSetChanged();
                    }
                }

                // A failure here, or anywhere in the parsing outside the per-entry try, is
                // swallowed silently and leaves totalCount unchanged.
                if (readerResponse.has("is_more"))
                    readers.totalCount = UtilityFunctions.getJsonInt(readerResponse, "is_more");
            } catch (JSONException ex) {
            }
        }
    }
	
}
