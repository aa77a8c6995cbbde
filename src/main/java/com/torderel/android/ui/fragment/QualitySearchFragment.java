/*
 * Shows search results in an expandable list of up to four groups, filled by two API calls:
 * "witty" returns task and team qualities, and "whereis" returns checklists and qualities.
 * onCreate reads the team uid and optional list arguments and builds the adapter; onCreateView
 * wires the clicks and starts the first load. Each response merges into groupNames (slot to name)
 * and groupEntries (name to rows), then rebuildGroups orders the groups by slot and the adapter is
 * refreshed. With a List_id argument there is one group named listTitle in slot 0. Tapping an
 * "is_more" row loads the next page of its group, and tapping any other row opens the list
 * fragment in the host activity.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.QualitySearchAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.activity.WBQualitySearchActivity;
import com.torderel.android.ui.view.WBProgressView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QualitySearchFragment extends android.support.v4.app.Fragment {

    /**
     * Built in onCreate over the groups list and the groupEntries map; each response handler
     * passes both to updateData after merging.
     */
    private QualitySearchAdapter adapter;

    /**
     * Page sizes for the first overview load, so each group starts with at most four rows; "more"
     * pages ask for 10.
     */
    private final int qualityGroupLimit = 4;
    private final int taskGroupLimit = 4;
    private final int teamGroupLimit = 4;
    private final int checklistGroupLimit = 4;

    private WBProgressView progressBar;

    private ExpandableListView listView;

    /**
     * Group names in display order, recreated from groupNames by rebuildGroups after every
     * response.
     */
    private ArrayList<String> groups;

    /**
     * Rows per group name: the key is the item id and the value is its text, except the "is_more"
     * row, whose value holds the last loaded id to use as the paging cursor.
     */
    private HashMap<String, List<AbstractMap.SimpleEntry<String, String>>> groupEntries;

    private final String logTag = "WBQualitySearchFragment";

    private QualitySelectionListener listener;

    private String searchQuery = "";

    private String listId;

    private String listTitle;

    private String teamUid;

    /**
     * Taken from the arguments and passed both to the adapter and to showListFragment.
     */
    private ArrayList<String> disabledList;

    /**
     * True from a swipe refresh until a response or error is handled; while it is set, requests
     * skip the progress bar and the handlers drop the old groups before adding new ones.
     */
    private boolean refreshing;
    private SwipeRefreshLayout refreshLayout;

    private boolean isTaskList;

    /**
     * Set only when a non-empty List_id argument is given; it switches every load to the
     * single-list mode.
     */
    private boolean hasList;

    /**
     * Set once setSearchQuery receives a blank query and never reset here, so from then on every
     * request is handled as filtered.
     */
    private boolean emptyQuery;

    /**
     * Slot weights: 0 is listTitle or team qualities, 1 is checklists, 2 is tasks, 3 is qualities.
     */
    private HashMap<Integer, String> groupNames;

    @Override
    public void onAttach(Activity context) {

        super.onAttach(context);
        try {
            // The host activity must implement QualitySelectionListener; any other activity fails
            // here with a ClassCastException.
            this.listener = (QualitySelectionListener) context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString() + " must implement OnSelectQualityListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();

        ArrayList<String> enabledList = new ArrayList<>();

        // Without the extra, teamUid is an empty string, and it is sent on every searchQuality
        // payload.
        if (intent.hasExtra("Team_UID")) {
            teamUid = intent.getStringExtra("Team_UID");
        } else {
            teamUid = "";
        }

        Bundle args = getArguments();

        if ( args != null ) {
            enabledList = args.getStringArrayList("List");
            disabledList = args.getStringArrayList("Disable_List");

            listId = args.getString("List_id");
            // List mode needs only a non-empty id; the title and the task-list flag are read only
            // in that case.
            if ( !TextUtils.isEmpty(listId) ) {
                hasList = true;
                listTitle = args.getString("List_title");
                isTaskList = args.getBoolean("Is_task_list");
            }

        }

        groupNames = new HashMap<>();

        groups = new ArrayList<>();

        groupEntries = new HashMap<>();

        // The override passes the adapter's updated selection to the listener and returns null to
        // its own caller.
        adapter = new QualitySearchAdapter(getActivity(), groups, groupEntries,
                enabledList, disabledList) {

            @Override public ArrayList<String> toggleSelection(String entryId, boolean selectable) {

                if ( listener != null ) {
                    listener.onQualitiesSelected(super.toggleSelection(entryId, selectable));
                }

                return null;
            }
        };

        refreshing = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_quality_search, null);

        listView = (ExpandableListView) rootView.findViewById(R.id.qualitysearch_elv);
        progressBar = (WBProgressView) rootView.findViewById(R.id.qualitysearch_progress_bar);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srlqualities);

        listView.setAdapter(adapter);

        // Returning true marks the group click as handled, so tapping a header does not run the
        // default expand or collapse.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long l) {
                return true;
            }

        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {

                // Taps are ignored while the progress bar shows, so a new page or search does not
                // start while a load is still pending.
                if ( !progressBar.isShown() ) {

                    AbstractMap.SimpleEntry<String, String> entry = (AbstractMap.SimpleEntry<String, String>) adapter.getChild(groupPosition, childPosition);

                    String group = (String) adapter.getGroup(groupPosition);
                    String value = entry.getKey();
                    String title = entry.getValue();

                    // For an "is_more" row, the title variable holds the last loaded id, which
                    // becomes the cursor for the next page.
                    if (value.equals("is_more")) {
                        loadGroupItems(group, title);
                    } else {
                        launchSearch(group, title, value);
                    }

                }

                return false;
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe refresh turns on only when the first row sits exactly at the top, so a
                // downward swipe mid-list scrolls instead of refreshing.
                boolean enable = false;
                if(listView != null && listView.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                refreshLayout.setEnabled(enable);
            }
        });

        // Initial load. In list mode, 10 rows of that list are requested: from "witty" for a task
        // list, otherwise from "whereis" with listId parsed as a number, which must be numeric. In
        // overview mode, both calls run with 4 per group, and only when groups is still empty,
        // because groups survives view recreation.
        if ( hasList ) {
            if (isTaskList) {
                requestQualities("", listId, 10, 0);
            } else {
                requestWhereIs(0, 10, 0, Integer.parseInt(listId));
            }
        } else {
            if (groups.isEmpty()) {
                requestQualities("", "", qualityGroupLimit, teamGroupLimit);
                requestWhereIs(checklistGroupLimit, taskGroupLimit, 0, 0);
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Set before the requests so that they skip the progress bar and their handlers
                // clear the stale groups.
                refreshing = true;

                if (hasList) {
                    if (isTaskList) {
                        requestQualities("", listId, 10, 0);
                    } else {
                        requestWhereIs(0, 10, 0, Integer.parseInt(listId));
                    }
                } else {
                    requestQualities("", "", qualityGroupLimit, teamGroupLimit);
                    requestWhereIs(checklistGroupLimit, taskGroupLimit, 0, 0);
                }
            }
        });

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Fills the listener again from the host activity when it is missing; the cast needs the
        // same interface.
        if ( listener == null ) {

            listener = (QualitySelectionListener) getActivity();
        }

    }

    public void setSearchQuery(String query) {
        // Only a changed query triggers a reload. Every reload asks for the first page, because
        // the cursor passed is empty or 0.
        if (!searchQuery.equals(query)) {

            if(TextUtils.isEmpty(query)){
                this.emptyQuery = true;
            }
            searchQuery = query;

            if ( hasList ) {
                if (isTaskList) {
                    requestQualities("", listId, 10, 0);
                } else {
                    requestWhereIs(0, 10, 0, Integer.parseInt(listId));
                }
            } else {
                requestQualities("", "", qualityGroupLimit, teamGroupLimit);
                requestWhereIs(checklistGroupLimit, taskGroupLimit, 0, 0);
            }
        }
    }

    private void launchSearch(String searchType, String title, String listId) {

        ((WBQualitySearchActivity) getActivity()).showListFragment(searchType, title, listId, disabledList);

    }

    /**
     * Picks the endpoint and which of its limits gets 10 from the group name, which is compared
     * with localized strings. For example, "more" on the checklists group calls requestWhereIs(10,
     * 0, lastId, 0). For "whereis" groups the cursor must be numeric.
     */
    private void loadGroupItems(String group, String lastId) {

        if ( hasList ) {
            if (isTaskList) {
                requestQualities(lastId, listId, 10, 0);
            } else {
                requestWhereIs(0, 10, Integer.parseInt(lastId), Integer.parseInt(listId));
            }
        } else {
            if (group.equals(getString(R.string.tasks))) {
                requestQualities(lastId, "", 10, 0);
            } else if (group.equals(getString(R.string.team_qualities))) {
                requestQualities(lastId, "", 0, 10);
            } else if (group.equals(getString(R.string.checklists))) {
                requestWhereIs(10, 0, Integer.parseInt(lastId), 0);
            } else if (group.equals(getString(R.string.qualities))) {
                requestWhereIs(0, 10, Integer.parseInt(lastId), 0);
            }
        }
    }

    /**
     * A non-empty lastMessageUid marks a page append; the handler is also told whether the results
     * are filtered and whether this is a refresh, as those values stood when the request was
     * built.
     */
    private void requestQualities(String lastMessageUid, String listId, int taskLimit,
                                  int teamQualityLimit) {

        JSONObject payload = ApiRequests.searchQuality(lastMessageUid, searchQuery, listId,
                taskLimit, teamUid, teamQualityLimit);

        if ( !refreshing ) {
            progressBar.setLoading(true, getActivity());
        }

        new ApiRequest<>(getActivity(), payload, "witty",
                new TaskQualityResponseHandler(!TextUtils.isEmpty(lastMessageUid),
                        (emptyQuery || !TextUtils.isEmpty(searchQuery)), refreshing));
    }

    private void requestWhereIs(int checklistLimit, int qualityLimit, int lastQualityId, int templateId) {

        // The shared searchQuery filters these results, and a non-zero lastQualityId marks a page
        // append.
        JSONObject payload = ApiRequests.searchQualityChecklist(searchQuery, checklistLimit, qualityLimit, lastQualityId, templateId);

        if ( !refreshing ) {
            progressBar.setLoading(true, getActivity());
        }

        new ApiRequest<>(getActivity(), payload, "whereis",
                new ChecklistQualityResponseHandler(lastQualityId != 0,
                        (emptyQuery || !TextUtils.isEmpty(searchQuery)), refreshing));

    }

    /**
     * True only when the key maps to a non-empty JSON object. A missing key gives false, and a
     * value that is not an object throws a JSONException, which is caught and also gives false.
     */
    private boolean hasArray(JSONObject object, String key) {

        boolean hasKey = false;

        try {
            if ( object.has(key) && object.getJSONObject(key).length() > 0) {
                hasKey = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return hasKey;

    }

    /**
     * Adds one group's rows from an object keyed "0", "1", and so on. For example,
     * {"0":{quality_id:5},"1":{quality_id:9}} with the more flag at 1 adds rows 5 and 9 and then
     * ("is_more", "9"). When showMore is set, the old last row, which is expected to be the
     * "is_more" row, is removed first so the new page follows the real rows. On a JSON error, the
     * rows parsed so far are still stored.
     */
    private void parseEntries(String groupName, JSONObject json, String listKey, String idKey,
                              String valueKey, String moreKey, boolean showMore) {

        List<AbstractMap.SimpleEntry<String, String>> entries = groupEntries.get(groupName);

        if ( entries == null ) {
            entries = new ArrayList<>();
        } else {
            if ( showMore ) {
                entries.remove(entries.size() - 1);
            }
        }

        try {

            JSONObject list = json.getJSONObject(listKey);
            String lastId = "";

            for (int i = 0; i < list.length(); i++) {

                JSONObject entry = list.getJSONObject("" + i);
                Object id = entry.get(idKey);
                String name = entry.getString(valueKey);
                lastId = String.valueOf(id);

                entries.add(new AbstractMap.SimpleEntry<>(lastId, name));

            }

            int qualityCount = json.getInt(moreKey);

            // Only the value 1 adds the "is_more" row; any other value ends the group.
            if (qualityCount == 1) {
                entries.add(new AbstractMap.SimpleEntry<>("is_more", lastId));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        groupEntries.put(groupName, entries);

    }

    /**
     * Skips the name when any stored name contains it as a substring; otherwise it puts the name
     * at its slot, replacing whatever was there.
     */
    private void addGroupName(int weight, String name) {
        boolean exists = false;
        for (String value : groupNames.values()) {
            if (value.contains(name)) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            try {
                groupNames.put(weight, name);
            } catch (IndexOutOfBoundsException exception) {
                // Only for safety. It should never happen
            }
        }
    }

    /**
     * Walks slots 0 to 3 in order and skips empty ones; for example, {1: checklists, 3: qualities}
     * gives [checklists, qualities].
     */
    private void rebuildGroups() {
        groups.clear();
        for (int i = 0; i < 4; i++) {
            String name = groupNames.get(i);
            if (name != null) {
                groups.add(groupNames.get(i));
            }
        }
    }

    /**
     * Merges a "witty" response into slots 0 and 2; hasGroupName is true when the request was a
     * page append.
     */
    private class TaskQualityResponseHandler implements ResponseCallback {

        private boolean hasGroupName;
        private boolean filtered;
        private boolean isRefresh;

        public TaskQualityResponseHandler(boolean hasName, boolean isFiltered, boolean isRefreshed) {
            hasGroupName = hasName;
            filtered = isFiltered;
            isRefresh = isRefreshed;
        }

        @Override
        public void onError(Object errorObject) {
            showError((ApiError) errorObject);
        }

        @Override
        public void onSuccess(Object payload) {
            handleTaskResult((JSONObject) payload);
        }

        public void handleTaskResult(JSONObject result) {

            // On refresh, stale groups are dropped first. A task_qualities result clears the list
            // group in slot 0; otherwise, tasks in slot 2 are cleared, and team qualities in slot
            // 0 are cleared only if they held rows.
            if (isRefresh) {
                refreshLayout.setRefreshing(false);
                if (hasArray(result, "task_qualities")) {
                    groupNames.remove(0);
                    groupEntries.remove(listTitle);
                } else {
                    groupNames.remove(2);
                    groupEntries.remove(getString(R.string.tasks));
                    if (groupEntries.get(getString(R.string.team_qualities)) != null) {
                        if (groupEntries.get(getString(R.string.team_qualities)).size() > 0) {
                            groupNames.remove(0);
                            groupEntries.remove(getString(R.string.team_qualities));
                        }
                    }
                }
                refreshing = false;
            }

            if (hasArray(result, "task_qualities")) {
                // For the first page of a filtered search, the old groups are removed so the
                // results replace them; page appends keep them so parseEntries can extend them.
                if (filtered) {
                    if (!hasGroupName) {
                        groupNames.remove(0);
                        groupEntries.remove(listTitle);
                    }
                }
                addGroupName(0, listTitle);
                parseEntries(listTitle, result, "task_qualities", "quality_id",
                        "quality_text", "is_more_task", hasGroupName);
            } else {
                if (filtered) {
                    if (!hasGroupName) {
                        groupNames.remove(0);
                        groupNames.remove(2);
                        groupEntries.remove(getString(R.string.team_qualities));
                        groupEntries.remove(getString(R.string.tasks));
                    }
                }
                if (hasArray(result, "team_qualities")) {
                    addGroupName(0, getString(R.string.team_qualities));
                    parseEntries(getString(R.string.team_qualities), result, "team_qualities",
                            "quality_id", "quality_text", "is_more_quality", hasGroupName);
                }
                if (hasArray(result, "task_list")) {
                    addGroupName(2, getString(R.string.tasks));
                    parseEntries(getString(R.string.tasks), result, "task_list",
                            "message_uid", "subject", "is_more_task", hasGroupName);
                }
            }

            // Slots must be turned back into the ordered list before the adapter receives it.
            rebuildGroups();

            adapter.updateData(groups, groupEntries);
            progressBar.setLoading(false, getActivity());

        }

        /**
         * Clears the refresh flag and both spinners, so the next request shows the progress bar
         * again.
         */
        public void showError(ApiError error) {
            Log.e(logTag, error.message);
            refreshLayout.setRefreshing(false);
            refreshing = false;
            progressBar.setLoading(false, getActivity());
        }
    }

    /**
     * Merges a "whereis" response. The mode is chosen by whether listTitle is empty, not by
     * hasList: overview mode uses slots 1 and 3, and list mode uses slot 0.
     */
    private class ChecklistQualityResponseHandler implements ResponseCallback {

        private boolean hasGroupName;
        private boolean filtered;
        private boolean isRefresh;

        public ChecklistQualityResponseHandler(boolean isMore, boolean isFiltered, boolean isRefreshed) {
            hasGroupName = isMore;
            filtered = isFiltered;
            isRefresh = isRefreshed;
        }

        @Override
        public void onError(Object errorObject) {
            showError((ApiError) errorObject);
        }

        @Override
        public void onSuccess(Object payload) {
            handleChecklistResult((JSONObject) payload);
        }

        public void handleChecklistResult(JSONObject payload) {

            // On refresh, it clears the checklist and quality slots in overview mode, or the
            // listTitle group in list mode.
            if (isRefresh) {
                refreshLayout.setRefreshing(false);
                if (TextUtils.isEmpty(listTitle)) {
                    groupNames.remove(1);
                    groupNames.remove(3);
                    groupEntries.remove(getString(R.string.checklists));
                    groupEntries.remove(getString(R.string.qualities));
                } else {
                    groupNames.remove(0);
                    groupEntries.remove(listTitle);
                }
                refreshing = false;
            }

            if (TextUtils.isEmpty(listTitle)) {
                if (filtered) {
                    if (!hasGroupName) {
                        groupNames.remove(1);
                        groupNames.remove(3);
                        groupEntries.remove(getString(R.string.checklists));
                        groupEntries.remove(getString(R.string.qualities));
                    }
                }
                if (hasArray(payload, "checklist")) {
                    addGroupName(1, getString(R.string.checklists));
                    parseEntries(getString(R.string.checklists), payload, "checklist",
                            "checklist_id", "checklist", "is_more_checklist", hasGroupName);
                }
                if (hasArray(payload, "qualities")) {
                    addGroupName(3, getString(R.string.qualities));
                    parseEntries(getString(R.string.qualities), payload, "qualities",
                            "quality_id", "quality_text", "is_more_quality", hasGroupName);
                }
            } else {
                if (filtered) {
                    if (!hasGroupName) {
                        groupNames.remove(0);
                        groupEntries.remove(listTitle);
                    }
                }
                // In list mode, the response's "qualities" object fills the single listTitle
                // group.
                addGroupName(0, listTitle);
                parseEntries(listTitle, payload, "qualities", "quality_id",
                        "quality_text", "is_more_quality", hasGroupName);
            }

            rebuildGroups();

            adapter.updateData(groups, groupEntries);
            progressBar.setLoading(false, getActivity());
        }

        public void showError(ApiError error) {
            Log.e(logTag, error.message);
            refreshLayout.setRefreshing(false);
            refreshing = false;
            progressBar.setLoading(false, getActivity());
        }
    }

    /**
     * Implemented by the host activity; it receives the selection list that the adapter returns
     * after each toggle.
     */
    public interface QualitySelectionListener {

        public void onQualitiesSelected(ArrayList<String> data);

    }

}
