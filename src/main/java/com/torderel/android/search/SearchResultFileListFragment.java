/*
 * Runs the file tab of the search screen: it builds a paged file query from the activity's
 * filters, fetches results into a FileEntryList and shows them through the sectioned adapter set
 * up by SearchResultFragment. onResults starts a fresh search or clears the list, loadResults
 * sends each page request, and the scroll listener and the adapter's onLoadMore ask for further
 * pages. isRequesting allows one non-refresh request at a time, and requestGeneration lets
 * ResultCallback drop responses from requests a newer search or clear has replaced. Tapping a file
 * opens a local copy when one exists, otherwise downloads it, asking for storage permission first
 * if needed.
 */
package com.torderel.android.search;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.db.AttachmentDetail;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.FileItem;
import com.torderel.android.ui.callbacks.ModelListener;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.AttachmentPicker;
import com.torderel.android.util.DownloadHelper;
import com.torderel.android.util.UtilityFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFileListFragment extends SearchResultFragment 
        implements SwipeRefreshLayout.OnRefreshListener, SearchPagerAdapter.ResultListener, ModelListener {
    private static final String logTag = SearchResultFileListFragment.class.getSimpleName();
    @BindView(R.id.swipe_container) SwipeRefreshLayout mSwipeRefreshLayout;

    private JSONObject requestParams;
    private FileEntryList resultList;
    private boolean isRequesting;
    /**
     * Incremented by each new request and by each clear; each ResultCallback remembers the value
     * at its creation.
     */
    private int requestGeneration;
    private LinearLayoutManager layoutManager;
    private SnackbarHelper errorView;
    private DownloadHelper fileOpener;
    /**
     * File waiting for the storage permission answer; a later tap before the answer replaces it.
     */
    private FileItem pendingFile;
    private View rootView;
    private boolean filesOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_result_activities, null);
        ButterKnife.bind(this, rootView);
        resultList = new FileEntryList();
        errorView = new SnackbarHelper(getActivity());

        // The adapter must exist before super.onViewCreated runs, because
        // SearchResultFragment.onViewCreated wraps it in sections and replaces the RecyclerView's
        // adapter with the wrapped one; its setHasMore(false) also overrides the true set below.
        adapter = new SearchResultFileListAdapter(resultList, rootView, this, selectionWrapper) {
            @Override
            public void onLoadMore() {
                loadResults(false);
            }
        };

        adapter.setHasMore(true);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setEnabled(false);
        UtilityFunctions.setSwipeRefreshColors(mSwipeRefreshLayout);

        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int visibleItemCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();

                // Counts come from the wrapped adapter, so they include header and footer rows.
                // Example: 5 children shown from position 15 of 20 items gives 5 + 15 = 20 >= 20,
                // so the next page is requested; loadResults itself drops it while a request is
                // running.
                if(visibleItemCount + layoutManager.findFirstVisibleItemPosition() >= itemCount) {
                    if(adapter.hasMore()) {
                        loadResults(false);
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty),
                rootView.findViewById(R.id.list_error));
    }

    private boolean isRefresh;

    private void loadResults(boolean isRefresh) {
        // A refresh is never blocked; it proceeds even with a request in flight, and the
        // generation bump below makes that older request's callback ignore its answer.
        if(isRequesting && !isRefresh) {
            return;
        }

        clearHeader();
        isRequesting = true;
        requestGeneration++;
        this.isRefresh = isRefresh;
        if(isRefresh) {
            // Clearing first makes resultList.size() zero, so the refresh asks for the first page.
            resultList.clear();
            wrappedAdapter.notifyDataSetChanged();
        }

        // The offset is the number of entries already loaded, and the page size is 3 when
        // filesOnly is set, else 10. The ResultCallback is created after the generation bump, so
        // it matches only this request.
        ApiRequests.searchObjectData(getActivity(), "file",
                requestParams, filesOnly ? 3 : 10, resultList.size(), "witty", new ResultCallback());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fileOpener != null) {
            fileOpener.unregisterDownloadReceiver();
        }
    }

    @Override
    public void onRefresh() {
        recyclerView.setIsSwipeRefreshing(true);
        // A swipe during a running request stops the spinner and starts nothing new.
        if(!isRequesting) {
            loadResults(true);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onFileSelected(FileItem fileItem) {
        if (fileOpener == null) {
            fileOpener = new DownloadHelper(rootView);
        }
        // Only the first stored attachment detail for the entry's uid supplies a file name; no
        // record, or no external file, leads to the download path.
        List<AttachmentDetail> attachemntDetails = WBApplication.getInstance().getDao().getAttachmentDetailDao()
                .findByEntryUid(fileItem.getUid());
        String fileName = attachemntDetails != null && attachemntDetails.size() > 0 ? attachemntDetails.get(0).getFileName(): null;
        File externalFile = fileName != null ? AttachmentPicker.findExternalFile(fileName, getActivity()): null;

        if (externalFile == null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fileOpener.download(fileItem);
            } else {
                // Kept for onRequestPermissionsResult, which downloads it once request code 1 is
                // granted.
                pendingFile = fileItem;
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Snackbar.make(rootView, R.string.permission_download_file_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            })
                            .show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        } else {
            DownloadHelper.openFile(Uri.fromFile(externalFile).toString(), getActivity());
        }
    }

    @Override
    public void onResults(ArrayList<SearchFilters.FilterCategory> queryParams) {
        disableAdapterItems();
        clearHeader();
        
        // Nothing is fetched when neither the file nor the others category is selected, or when
        // the built file query has no keys.
        if((!queryParams.contains(SearchFilters.FilterCategory.file) &&
                !queryParams.contains(SearchFilters.FilterCategory.others))
                || ((SearchActivity)getActivity()).buildQuery(SearchFilters.FilterCategory.file).length() <= 0) {
            // Bumping the generation makes any in-flight response be ignored, so it cannot refill
            // the list just cleared.
            requestGeneration++;
            isRequesting = false;
            resultList.clear();
            adapter.finishLoading(false);
            wrappedAdapter.notifyDataSetChanged();
            recyclerView.setIsDataSetEmptyError(false);
            resetList();
        } else {
            requestParams = ((SearchActivity)getActivity()).buildQuery(SearchFilters.FilterCategory.file);
            recyclerView.setIsLoading(true);
            loadResults(true);
        }
    }

    private void resetList() {
        resultList.clear();
        adapter.finishLoading(false);
        wrappedAdapter.notifyDataSetChanged();
        recyclerView.setIsDataSetEmptyError(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only a single granted result counts; a denial, or the empty result array of a
            // cancelled request, shows the not-granted message.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fileOpener.download(pendingFile);
            } else {
                Snackbar.make(rootView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private class ResultCallback implements ResponseCallback {
        /**
         * Set when loadResults constructs the callback, after its generation bump, so it matches
         * only until a newer request or clear. Example: request 4 is pending, a refresh makes it
         * 5, and request 4's answer is dropped.
         */
        private final int generation = requestGeneration;

        @Override
        public void onError(Object object) {
            if (generation != requestGeneration) {
                return;
            }
            handleError((ApiError)object);
        }

        @Override
        public void onSuccess(Object object) throws JSONException {
            if (generation != requestGeneration) {
                return;
            }
            handleSuccess((JSONObject)object);
        }

        public void handleSuccess(JSONObject response) throws JSONException {
            resultList.fromJson(response);
            // Paging continues only while the list reports more results and filesOnly is off.
            adapter.finishLoading(resultList.hasMore() && !filesOnly);
            updateSummary(resultList);
            wrappedAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
            recyclerView.setIsDataSetEmptyError(false);
            isRequesting = false;
        }

        public void handleError(ApiError error) {
            // The empty-error flag is set first; for the codes below, resetList sets it back to
            // false, so those errors show as an empty result.
            recyclerView.setIsDataSetEmptyError(true);
            isRequesting = false;
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 10);

            // These codes are treated as an empty result instead of an error
            if(error.code == ApiError.CODE_32003 || error.code == ApiError.CODE_32603 ||
                    error.code == -64002) {
                resetList();
            } else {
                recyclerView.setIsDataSetEmptyError(true);
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 10);

                errorView.showErrorMessage(
                        getActivity().getString(R.string.error_message_title), error.message);
                adapter.startLoading();
                wrappedAdapter.notifyDataSetChanged();
            }
        }
    }
}
