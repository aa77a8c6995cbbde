/*
 * Shows a paged list of doers for one message, each an assignment with its due dates, in a
 * RecyclerView with swipe-to-refresh and endless scrolling. Rights, ids and labels come from
 * intent extras. refreshCaptcha requests the first page and replaces the list. Scrolling near the
 * end asks for the next page, using the last row as a cursor, and appends the result.
 * DoerListCallback merges each page into doerGroups, which the adapter displays, and updates the
 * title with the row count. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, edits one row in place when a date is changed or added. It reloads the whole list for
 * removals, deletions, messages of type "e" and dates it cannot match.
 */
package com.torderel.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.DoerListAdapter;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.SignupRequest;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.DoerList;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.scroll.EndlessScrollListener;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;

import java.util.ArrayList;

public class WBViewAllDoersActivity extends ToolbarActivity implements SwipeRefreshLayout.OnRefreshListener{

    private boolean hasGenericRights;
    private String doerAlias;
    private String messageUid;
    private LinearLayoutManager layoutManager;
    private EndlessScrollListener scrollListener;
    private DoerListAdapter adapter;
    private SnackbarHelper errorPanel;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar emptyProgress;
    private DoerList doerGroups;
    private WBRecyclerView recyclerView;
    private long createdDate;
    private IntentFilter intentFilter;
    private BroadcastReceiver receiver = new DoerDateReceiver();
    private boolean isEventType;
    private boolean canAddDoer;
    private boolean canAddTask;
    private String messageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_all_doer_list);
        doerGroups = new DoerList();

        // The intent must carry extras including message_uid, and message_type must be present too
        // because equals is called on it below.
        messageUid = getIntent().getExtras().getString("message_uid");
        hasGenericRights = getIntent().getExtras().getBoolean("has_generic_rights", false);
        canAddDoer = getIntent().getExtras().getBoolean("doer_add_rights", false);
        canAddTask = getIntent().getExtras().getBoolean("has_task_add_rights", false);
        createdDate = getIntent().getLongExtra("created_date", -1);
        doerAlias = getIntent().getStringExtra("doer_alias");
        messageType = getIntent().getStringExtra("message_type");
        isEventType = messageType.equals("e");
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.vg_swipe_to_refresh);
        emptyProgress = (ProgressBar) findViewById(R.id.list_empty);

        // Render the colors of the spinner
        UtilityFunctions.setSwipeRefreshColors(refreshLayout);

        // The adapter's own load-more request reloads from the first page through refreshCaptcha
        // instead of appending.
        adapter = new DoerListAdapter(this, doerGroups, messageUid, hasGenericRights, canAddDoer, canAddTask, getIntent().getIntExtra("FLATVIEW_POSITION", -1), messageType, doerAlias, refreshLayout, createdDate) {
            @Override
            public void onLoadMore() {
                refreshCaptcha();
            }
        };
        errorPanel = new SnackbarHelper(this);
        recyclerView = (WBRecyclerView) findViewById(R.id.doerList_rv);
        refreshLayout.setOnRefreshListener(this);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);


        adapter.setHasMore(true);
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);
        recyclerView.setIsSwipeRefreshing(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyViews(findViewById(R.id.list_empty),findViewById(R.id.list_error));
        // Set before any data arrives, so the count passed to pluralize is 0 here.
        setTitle("List of " + UtilityFunctions.pluralize(doerAlias, doerGroups.getDoers().size(), false));

        scrollListener = new EndlessScrollListener(layoutManager, this, true) {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int dy)
            {
                super.onScrollStateChanged(recyclerView, dy);
            }
            @Override
            public void onLoadMore(int page) {
                // Only one page request runs at a time, and only while the last response reported
                // more rows.
                if (doerGroups.hasMore && !getLoading()) {
                    // The cursor is the last row's user id plus the timestamp of that user's last
                    // due date, passed as a decimal string; the reply is appended because
                    // clearExisting is false.
                    Assignment lastAssignment = doerGroups.getDoers().get(doerGroups.getDoers().size() - 1);
                    TaskStatus lastDoerDate = lastAssignment.getDueDates().get(lastAssignment.getDueDates().size() - 1);
                    SignupRequest request = new SignupRequest(WBViewAllDoersActivity.this, new DoerListCallback(false));
                    request.signup(null, lastAssignment.getUserId(), Long.toString(lastDoerDate.getTimestampMillis()), messageUid, 10);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setIsLoading(true);
        recyclerView.setIsLoadingMore(false);
        // Initial load of the first page, which replaces whatever doerGroups holds.
        refreshCaptcha();

        // The actions handled by DoerDateReceiver; onDestroy unregisters the receiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction("due_date_added");
        intentFilter.addAction("duedate_changed");
        intentFilter.addAction("due_date_supplied");
        intentFilter.addAction("date_list_remove");
        intentFilter.addAction("wb.doer.delete");
        registerReceiver(receiver, intentFilter);
    }

    private void refreshCaptcha() {
        // No user id or timestamp cursor is given, so the first page is requested, and the
        // callback replaces the list.
        SignupRequest request = new SignupRequest(this, new DoerListCallback(true));
        request.signup(null, null, null, messageUid, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar closes this screen directly.
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    private class DoerListCallback implements ResponseCallback{
        /**
         * True for full reloads, which empty doerGroups before adding rows; false for scroll
         * pages, which append.
         */
        private final boolean clearExisting;

        public DoerListCallback(boolean clearExisting) {
            this.clearExisting = clearExisting;
        }

        @Override
        public void onError(Object t) {
            onLoadError((ApiError) t);
        }

        @Override
        public void onSuccess(Object t) {
            onDoersLoaded((DoerList) t);
        }

        public void onDoersLoaded(DoerList doerList) {
            if (adapter.isLoading()) {
                adapter.setLoading(false);
            }
            if (clearExisting) {
                doerGroups.getDoers().clear();
            }
            // Uses doerGroups.hasMore as the previous response left it; the value from this
            // response is stored only after the rows are merged.
            if (doerGroups.hasMore) {
                adapter.setHasMore(true);
            } else {
                adapter.setHasMore(false);
            }
            // A user's dates can span two pages because paging resumes at that user's last date.
            // If the new page starts with the same user as the last row shown, its dates join that
            // row and its duplicate entry is dropped; e.g. [A(d1,d2)] plus the page [A(d3), B(d4)]
            // gives [A(d1,d2,d3), B(d4)].
            if (!doerGroups.getDoers().isEmpty() && doerGroups.getDoers().get(doerGroups.getDoers().size() - 1).getUserId().equals(doerList.getDoers().get(0).getUserId())) {
                doerGroups.getDoers().get(doerGroups.getDoers().size() - 1).getDueDates().addAll(doerList.getDoers().get(0).getDueDates());
                doerList.getDoers().remove(0);
            }
            doerGroups.getDoers().addAll(doerList.getDoers());
            recyclerView.refreshDrawableState();
            if (doerList.hasMore) {
                adapter.finishLoading(true);
            } else {
                adapter.finishLoading(false);
            }
            doerGroups.hasMore = doerList.hasMore;
            adapter.notifyDataSetChanged();
            // Frees the scroll listener, so the next scroll near the end may request another page.
            scrollListener.setLoading(false);
            // The count is the number of doer rows after merging, not the number of dates.
            setTitle("List of " + UtilityFunctions.pluralize(doerAlias, doerGroups.getDoers().size(), false));
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            recyclerView.setIsLoading(false);
            recyclerView.setIsDataSetEmptyError(false);
        }


        public void onLoadError(ApiError error) {
            // Flags a dataset error so the error view given to setEmptyViews can show, shows the
            // server message, and releases the scroll lock so a later scroll or swipe can retry.
            emptyProgress.setVisibility(View.GONE);
            adapter.setHasMore(true);
            adapter.setLoading(true);
            recyclerView.setIsDataSetEmptyError(true);
            errorPanel.showErrorMessage("Error fetching data", error.message);
            scrollListener.setLoading(false);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh()
    {
        // Puts the list into its swipe-refresh loading state and reloads from the first page.
        recyclerView.setIsSwipeRefreshing(true);
        recyclerView.setIsLoading(true);
        recyclerView.setIsLoadingMore(false);
        emptyProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        refreshCaptcha();
    }

    private class DoerDateReceiver extends BroadcastReceiver {
        private int listPosition;
        private TaskStatus doerDate;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removals and doer deletions are not edited locally; the whole list is reloaded.
            if (intent.getAction() == "date_list_remove") {
                doerDate = (TaskStatus)intent.getSerializableExtra("DOERDATE");
                listPosition = intent.getIntExtra("DoerList_Position", 0);
                refreshCaptcha();
                return;
            }
            if(intent.getAction() == "wb.doer.delete") {
                refreshCaptcha();
                return;
            }
            else
                doerDate = (TaskStatus) intent.getSerializableExtra("date");
            // Defaults to -1 when the extra is missing; the position must index an existing row of
            // doerGroups.
            listPosition = intent.getIntExtra("DoerList_Position", -1);
            Assignment doerGroup = doerGroups.getDoers().get(listPosition);
            ArrayList<TaskStatus> doerDates = doerGroup.getDueDates();
            switch (intent.getAction()) {
                case "duedate_changed":
                    // For messages of type "e", every date change triggers a full reload instead
                    // of an edit in place.
                    if(isEventType){
                        refreshCaptcha();
                        return;
                    }
                    // Replaces the stored date whose timestamp equals the broadcast one, or
                    // reloads the whole list when none matches.
                    int datePosition = findDatePosition();
                    if (datePosition < 0) {
                        refreshCaptcha();
                        return;
                    }
                    doerDates.set(datePosition, doerDate);
                    adapter.notifyItemChanged(listPosition);
                    break;
                case "due_date_added":
                case "due_date_supplied":
                    if(isEventType){
                        refreshCaptcha();
                        return;
                    }
                    // A first entry whose uid is "due_date_not_set" is removed before the new date
                    // is added, so it does not remain beside the new date.
                    if (doerDates.size() > 0 && TextUtils.equals(doerDates.get(0).getDoerDateUid(), "due_date_not_set")) {
                        doerDates.remove(0);
                    }
                    doerDates.add(doerDate);
                    // The row's count becomes getWittyUrlValue() plus one, and then only that row
                    // is redrawn.
                    doerGroup.setCount(doerGroup.getWittyUrlValue() + 1);
                    adapter.notifyItemChanged(listPosition);
                    break;
            }
        }

        /**
         * Linear scan of the row at listPosition; the first date with an equal timestamp wins, and
         * -1 means none matched.
         */
        private int findDatePosition() {
            Assignment doerGroup = doerGroups.getDoers().get(listPosition);
            ArrayList<TaskStatus> doerDates = doerGroup.getDueDates();
            for (int i = 0; i < doerDates.size(); i++) {
                TaskStatus dateStatus = doerDates.get(i);
                if (doerDate.getTimestampMillis() == dateStatus.getTimestampMillis()) {
                    return i;
                }
            }
            return -1;
        }
    }
}
