/*
 * Shows a paged, pull-to-refresh list of teams in one of two modes. In the first mode it lists the
 * user's own teams and pages by the uid of the last loaded team. In the second mode, used when the
 * arguments carry friendUserId, it lists teams shared with that user and pages by how many teams
 * are already loaded. First load, endless scroll, swipe refresh, bus retry and a successful
 * create-team result all end in a PagedSearchRequest. Its TeamCallback merges each page into the
 * one TeamPage that backs the adapter, then updates the header. A local team-exit broadcast and
 * bus mute events also edit that list in place.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.TeamAdapter;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.PagedSearchRequest;
import com.torderel.android.event.LogoutEvent;
import com.torderel.android.event.SelectionEvent;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.model.WBTeam;
import com.torderel.android.model.TeamPage;
import com.torderel.android.ui.activity.CreateEventActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.scroll.EndlessScrollListener;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;

public class TeamListFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    final String logTag = TeamListFragment.class.getSimpleName();
    private com.squareup.otto.Bus eventBus;
    private LinearLayoutManager layoutManager;
    /**
     * The single list behind teamAdapter. The callback appends to it, removeTeam and the mute
     * handler edit it, and clearOnLoad decides when it is emptied.
     */
    private TeamPage teamList;
    private TeamAdapter teamAdapter;
    private SnackbarHelper errorPopup;
    private TextView aboutText;
    private LinearLayout aboutInfoLayout;
    private WBRecyclerView recyclerView;
    private ProgressBar progressBar;
    private Button createTeamButton;
    private LinearLayout emptyLayout;
    /**
     * Set in onCreateView from the presence of the friendUserId argument, and read by every fetch,
     * header and empty-view branch to choose mutual-team or own-team behaviour.
     */
    private boolean isFriendProfile = false;
    private String friendUserId = null;
    private String magicWord;
    private String wittyUrl = null;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private View divider;
    private boolean requestPending;
    /**
     * Set by fetchTeams(true) and consumed by handleTeams, so a refresh empties the list only when
     * new data arrives. A failed refresh leaves it set, and the next successful load still clears.
     */
    private boolean clearOnLoad;

    /**
     * Handles only the "wb.team.exit" action, the same action registered in registerExitReceiver,
     * and removes the team named by the "team_uid" extra from the visible list.
     */
    private BroadcastReceiver teamExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("wb.team.exit")) {
                String team_uid = intent.getStringExtra("team_uid");
                Log.d(logTag, "broadcast listener team exit");
                removeTeam(team_uid);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        teamList = new TeamPage();
        errorPopup = new SnackbarHelper(getActivity());
        clearOnLoad = false;
        // Paired with unregisterExitReceiver in onDestroy(), so each registration made here is released
        // once.
        registerExitReceiver();
        eventBus = WBApplication.getInstance().getBus();
        eventBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_team_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.team_swipe_container);
        // The adapter shares teamList with this fragment, so every later mutation of teamList must
        // be followed by a notifyDataSetChanged call.
        teamAdapter = new TeamAdapter(getActivity(), teamList, swipeRefresh, this) {
            @Override
            public void onLoadMore() {
                // With nothing loaded, a LogoutEvent is posted, and this fragment's own
                // retryPresses receives it and reloads. With teams present, the next page is
                // fetched directly.
                if (teamList.size() == 0) { // allow retry
                    eventBus.post(new LogoutEvent());
                } else {
                    loadMore();
                }
            }
        };

        // A missing friendUserId key gives friendUserId "" and leaves own-team mode in place.
        if (null != getArguments()) { // profile team list
            isFriendProfile = getArguments().containsKey("friendUserId");
            friendUserId = getArguments().getString("friendUserId", "");
        }

        setupViews();

        // Emptied before the first request, so a recreated view never shows teams from an earlier
        // view on top of the first page.
        teamList.clear();
        if (isFriendProfile) { // for friends
            magicWord = getArguments().getString("magic_word", "");
            wittyUrl = getArguments().getString("witty_url", "");
            rootView.findViewById(R.id.ll_about_team).setVisibility(View.GONE);
            ((UserProfileActivity) getActivity()).setTitleAndSubtitle("Mutual teams", null);
            // Offset 0 asks for the first page of mutual teams.
            fetchMutualTeams(friendUserId, magicWord, wittyUrl, 0);
        } else {
            friendUserId = "";
            aboutText.setVisibility(View.VISIBLE);
            // An empty last-team id asks for the first page.
            fetchTeamPage(""); // fetch all team list
        }

        return rootView;
    }

    private void loadMore() {
        fetchTeams(false);
    }

    private void setupViews() {

        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rv_nav_filter_team_list_frag);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(teamAdapter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.list_empty);
        createTeamButton = (Button) rootView.findViewById(R.id.btnCreateNewTeam);
        createTeamButton.setOnClickListener(this);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.llTeamListEmpty);

        // Own-team mode also passes emptyLayout, which holds the create-team button, so an empty
        // result can show it, while friend mode has only the progress and error views.
        if (isFriendProfile) { // for friends
            recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty), rootView.findViewById(R.id.list_error));
        } else {
            recyclerView.setEmptyViewsWithNoContent(rootView.findViewById(R.id.list_empty), rootView.findViewById(R.id.list_error), emptyLayout);
        }

        recyclerView.setIsSwipeRefreshing(false);
        recyclerView.setHasFixedSize(true); // set true to improve the performance
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, getActivity()) {
            @Override
            public void onLoadMore(int current_page) {
                // Nothing is requested once the list reports no more pages. Friend mode pages by
                // loaded count, so with 25 teams loaded the offset is 25. Own mode pages after the
                // last team's uid, so with teams a, b and c loaded it sends "c", or "" when the
                // list is empty.
                if (teamList.hasMore()) {
                    if (isFriendProfile) { // for friends
                        fetchMutualTeams(friendUserId, magicWord, wittyUrl, teamList.getLoadedCount());
                    } else {
                        String lastTeamId = (teamList.getTeams().size() > 0) ? teamList.getTeams().get(teamList.getTeams().size() - 1).getUid() : "";
                        fetchTeamPage(lastTeamId);
                    }
                }
            }
        });

        aboutText = (TextView) rootView.findViewById(R.id.txtAboutTeams);
        aboutInfoLayout = (LinearLayout) rootView.findViewById(R.id.llTeamAboutInfo);
        aboutInfoLayout.setOnClickListener(this);
        divider = rootView.findViewById(R.id.dvdTeam);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe flag is set before fetchTeams(true), so fetchTeams knows the refresh
                // came from a swipe, and the progress bar is hidden so only the swipe spinner
                // shows.
                recyclerView.setIsSwipeRefreshing(true);
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                fetchTeams(true);
            }
        });

        UtilityFunctions.setSwipeRefreshColors(swipeRefresh);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @com.squareup.otto.Subscribe
    public void retryPresses(LogoutEvent logoutEvent) {
        // Only reloads while the list is empty, so a LogoutEvent arriving with teams already shown
        // does nothing here.
        if (teamList.size() == 0) {
            loadMore();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both releases mirror the registrations in onCreate. Without them the receiver and the
        // bus would keep delivering to a destroyed fragment.
        unregisterExitReceiver();
        if (eventBus != null)
            eventBus.unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a UserProfileActivity host shows the up arrow for this list.
        if (getActivity() instanceof UserProfileActivity) {
            ((UserProfileActivity) getActivity()).showHomeUp();
        }
    }

    /**
     * With firstPage true the request starts from the beginning (offset 0 or last uid "") and
     * clearOnLoad is set. Otherwise it continues from the loaded count or the last team's uid.
     */
    public void fetchTeams(boolean firstPage) { // load or refresh
        // Shows the swipe spinner only when a swipe-driven refresh is flagged but the layout is
        // not already showing it. Posting the call runs it after the current message, not inside
        // this call.
        if (recyclerView.getIsSwipeRefreshing() && !swipeRefresh.isRefreshing()) {
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            }, 0);
        }

        String lastTeamUid = "";

        if (isFriendProfile) {
            int offset = 0;
            if (firstPage) {
                clearOnLoad = true;
            } else {
                // For example, with 40 mutual teams loaded the next request uses offset 40.
                offset = teamList.getLoadedCount();
            }
            fetchMutualTeams(friendUserId, magicWord, wittyUrl, offset);
        } else {
            if (firstPage) {
                clearOnLoad = true;
            } else if (teamList.getTeams().size() > 0) {
                lastTeamUid = teamList.getTeams().get(teamList.getTeams().size() - 1).getUid();
            }
            fetchTeamPage(lastTeamUid);
        }

        recyclerView.setIsLoading(true);
        recyclerView.setIsLoadingMore(false);
        // Replaces the listener set in setupViews with a new one using the same paging rules,
        // after the recycler view's loading flags are reset for this fetch.
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, getActivity()) {
            @Override
            public void onLoadMore(int current_page) {
                if (teamList.hasMore()) {
                    if (isFriendProfile) { // for friends
                        fetchMutualTeams(friendUserId, magicWord, wittyUrl, teamList.getLoadedCount());
                    } else {
                        String lastTeamId = (teamList.getTeams().size() > 0) ? teamList.getTeams().get(teamList.getTeams().size() - 1).getUid() : "";
                        fetchTeamPage(lastTeamId);
                    }

                }
            }
        });
    }

    public void fetchTeamPage(String lastTeamId) {
        requestPending = true;
        // Each call makes a new request and callback, and every response lands in the same
        // teamList.
        PagedSearchRequest request = new PagedSearchRequest(getActivity(), new TeamCallback());
        // Own teams are requested 10 per page, starting after lastTeamId; the third argument is
        // sent as is_guest_teams, 1 as the other team-list callers send it.
        request.search(lastTeamId, 10, 1, false);
    }

    public void fetchMutualTeams(String currentUserId, String magicWord, String wittyUrl, int offset) {
        requestPending = true;
        PagedSearchRequest request = new PagedSearchRequest(getActivity(), new TeamCallback());
        // Mutual teams are paged by offset, and the friend's id, magicWord and wittyUrl are passed
        // through unchanged.
        request.query(offset, currentUserId, magicWord, wittyUrl);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void registerExitReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wb.team.exit");
        WBApplication.getBroadcastManager().registerReceiver(teamExitReceiver, intentFilter);
    }

    public void unregisterExitReceiver() {
        WBApplication.getBroadcastManager().unregisterReceiver(teamExitReceiver);
    }

    public void removeTeam(String team_uid) {
        Logger.logInfo(logTag, "Removing team with uid : " + team_uid);
        // Removes only the first team whose uid matches, then stops. The loop index never runs
        // past the removal, and an unknown uid changes nothing.
        for (int i = 0; i < teamList.size(); i++) {
            WBTeam currentTeam = teamList.get(i);
            if (currentTeam.getUid().equals(team_uid)) {
                teamList.remove(currentTeam);
                // Lowering the total by one keeps the header count in step with the removal
                // without a new request.
                teamList.setTotalRecords(teamList.getTotalRecords() - 1);
                teamAdapter.notifyDataSetChanged();
                updateHeader();
                break;
            }
        }
    }

    private void updateHeader() {
        if (isFriendProfile) { // for friends
            ((UserProfileActivity) getActivity()).setTitleAndSubtitle(getString(R.string.profile_common_teams, teamList.getTotalRecords()), null);
        } else {
            String headerName = UtilityFunctions.pluralize(getString(R.string.teams_aboutheader), teamList.getTotalRecords(), false);
            // With a total of 3 the text becomes the pluralized, capitalized header word followed
            // by " - 3".
            headerName = UtilityFunctions.capitalizeFirst(headerName) + " - " + teamList.getTotalRecords();
            aboutText.setText(headerName);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnCreateNewTeam:
                Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                intent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE); // option
                intent.putExtra("listType", "TeamType"); // type of calling
                intent.putExtra("isFromTeamList", true);
                // Request code 200 is the one onActivityResult checks to reload the list after a
                // team is created.
                startActivityForResult(intent, 200);
                break;
            case R.id.llTeamAboutInfo:
                intent = new Intent(getActivity(), TeamProfileActivity.class);
                intent.putExtra("profile_option", TeamProfileActivity.TeamProfileOption.ABOUT_TEAM);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void openTeamProfile(int position, String teamId) {
        Intent intent = new Intent(getActivity(), TeamProfileActivity.class);
        intent.putExtra("profile_option", TeamProfileActivity.TeamProfileOption.VIEW_PROFILE);
        intent.putExtra("team_uid", teamId);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful create-team result reloads from the first page, and any other result
        // goes to the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 200) {
            fetchTeams(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @com.squareup.otto.Subscribe
    public void receiveTeamMuteEvent(SelectionEvent selectionEvent) {
        Logger.logInfo(logTag, " team mute : " + selectionEvent.getTeamUid() + " : " + selectionEvent.isMuted());
        boolean dataChanged = false;
        // Every team with the matching uid is updated, and the adapter is notified only if at
        // least one matched.
        for (WBTeam team : teamList.getTeams()) {
            if (team.getUid().equals(selectionEvent.getTeamUid())) {
                team.setMuted(selectionEvent.isMuted());
                dataChanged = true;
            }
        }
        if (dataChanged)
            teamAdapter.notifyDataSetChanged();
    }

    private class TeamCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            ApiError error = (ApiError) data;
            handleError(error);
        }

        @Override
        public void onSuccess(Object data) {
            TeamPage teamPage = (TeamPage) data;
            handleTeams(teamPage);
        }

        public void handleTeams(TeamPage page) {

            // Clears the adapter's loading state, then, if a refresh was requested, empties the
            // list before merging so the new page replaces the old rows.
            if (teamAdapter.isLoading()) {
                teamAdapter.setLoading(false);
            }
            if (clearOnLoad) {
                teamList.clear();
                teamAdapter.notifyDataSetChanged();
                clearOnLoad = false;
            }
            teamList.mergeFrom(page);
            // The adapter's has-more flag follows the merged list, so it stops offering more once
            // the last page is in.
            if (teamList.hasMore()) {
                teamAdapter.setHasMore(true);
            } else {
                teamAdapter.setHasMore(false);
            }
            teamAdapter.notifyDataSetChanged();
            recyclerView.refreshDrawableState();
            // The header lookups need an attached activity, so the header is skipped after
            // detachment.
            if (getActivity() != null) {
                updateHeader();
            }
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            requestPending = false;
            recyclerView.setIsLoading(false);
            recyclerView.setIsDataSetEmptyError(false);
        }

        public void handleError(ApiError error) {
            // No view is touched when getActivity() returns null.
            if (getActivity() != null) {
                progressBar.setVisibility(View.GONE);
                requestPending = false;
                // Leaves the adapter marked as having more and loading, and flags the recycler
                // view with a data-set error. The spinner is stopped on a 10 ms delayed post, and
                // the ApiError message is shown in the error popup.
                teamAdapter.setHasMore(true);
                teamAdapter.setLoading(true);
                recyclerView.setIsDataSetEmptyError(true);

                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                }, 10);
                errorPopup.showErrorMessage(getActivity().getString(R.string.error_message_title), error.message);
                teamAdapter.notifyDataSetChanged();
            }
        }
    }
}
