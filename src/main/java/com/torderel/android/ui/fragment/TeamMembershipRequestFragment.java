/*
 * Shows a paged list of team requests inside the PagedListFragment framework, supplying it with
 * the adapter and the requests for the first and the following pages. Each loaded page is merged
 * into the single TeamRequestPage held in requests, after which the adapter gets the data and the
 * activity title is reformatted with the total count. While the fragment exists, a local broadcast
 * receiver listens for "wb.team.exit" and drops that team's request from the list. Tapping a row
 * opens the team's profile.
 */
package com.torderel.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.TeamMembershipAdapter;
import com.torderel.android.api.request.AppointmentListRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.model.TeamRequestPage;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.callbacks.ActionHandler;

import java.text.MessageFormat;

public class TeamMembershipRequestFragment extends PagedListFragment<TeamRequestPage>
        implements ActionHandler {

    private View rootView7;
    private TeamMembershipAdapter requestAdapter;
    /**
     * Refers to the same object as the inherited pager, so merged pages and paging state live in
     * one place.
     */
    private TeamRequestPage requests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registers exitReceiver, and updateViewState in onDestroy() unregisters it, so the two calls
        // must stay paired.
        removeFooter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updateViewState();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new TeamRequestPage();

        requests = (TeamRequestPage) pager;

        requestAdapter = new TeamMembershipAdapter(this, requests);

        rootView7 = inflater.inflate(R.layout.fragment_wb_team_membership_request_list,
                container, false);
        listView = (ListView) rootView7.findViewById(R.id.list);

        // Runs before any load, so the title first shows the count held by the empty page.
        finishLoading();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTeamProfile(position);
            }
        });

        return rootView7;
    }

    /**
     * Sets the activity title with the total number of requests.
     */
    private void finishLoading() {
        getActivity().setTitle(MessageFormat.format(getString(R.string.team_request_title), requests
                .totalRequests));
    }

    @Override
    protected BaseAdapter createAdapter() {
        return this.requestAdapter;
    }

    @Override
    protected void showListView() {
        AppointmentListRequest req = new AppointmentListRequest(getActivity(), createCallback(true));
        // The first page starts at 0 and asks for 10 entries.
        req.request(0, 10, true);
    }

    @Override
    protected void onContentAvailable() {
        // Each following page continues from the last record id already held, again 10 at a time.
        new AppointmentListRequest(getActivity(), createCallback(false)).request(requests.getLastRecId(),
                10, true);
    }

    @Override
    protected void onError(ApiError error) {
        // After an error no further pages are requested and the error is shown in the progress
        // view.
        setHasMore(false);
        progressView.showError(R.string.error_message_title, error.message);
        if (getActivity() != null) {
            mergeRequests(true, null);
        }
    }

    @Override
    protected void onItemsLoaded(TeamRequestPage items) {
        // A page can arrive after the fragment has left its activity; merging then is skipped
        // because finishLoading needs the activity.
        if (getActivity() != null) {
            mergeRequests(false, items);
        }
        setHasMore(true);
    }

    /**
     * Merges the received data with what was possibly already received, and updates the list.
     *
     * @param error               Whether there was an error
     * @param additionalResponses Additional responses
     */
    public void mergeRequests(final boolean error, TeamRequestPage additionalResponses) {
        // On error nothing is merged and the title is left as it was.
        if (!error) {
            requests.hasMore = additionalResponses.hasMore;
            requests.totalRequests = additionalResponses.totalRequests;
            // New entries are appended, while hasMore and the total are overwritten by the latest
            // page.
            requests.requests.addAll(additionalResponses.requests);

            requestAdapter.setData(requests);

            finishLoading();

        }
    }

    @Override
    public void loadPeopleFirstPage() {
        Log.i("WBTeamMembershipRequestFragment", "count:" + requests.totalRequests);
        finishLoading();
    }

    private void openTeamProfile(int pos) {
        Intent intent = new Intent(getActivity(), TeamProfileActivity.class);
        intent.putExtra("profile_option", TeamProfileActivity.TeamProfileOption.VIEW_PROFILE);
        // The position indexes requests.requests directly, so list rows must match that list
        // one-to-one.
        intent.putExtra("team_uid", requests.requests.get(pos).team.getUid());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    public void removeFooter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("wb.team.exit");
        // Registered on the application's broadcast manager, so removals of the current user's own
        // membership in TeamMemberListFragment reach this list.
        WBApplication.getBroadcastManager().registerReceiver(exitReceiver, filter);
    }

    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("wb.team.exit")) {
                String teamUid = intent.getStringExtra("team_uid");
                Log.d("WBTeamMembershipRequestFragment", "broadcast listener team exit");
                removeTeam(teamUid);
            }
        }
    };

    public void updateViewState() {
        //get the broadcastmanager instance and unregister the receiver
        WBApplication.getBroadcastManager().unregisterReceiver(exitReceiver);
    }

    public void removeTeam(String teamUid) {
        Logger.logInfo("WBTeamMembershipRequestFragment", "Removing team with uid : " + teamUid);
        // Removes only the first request whose team uid matches, and stops there so the index
        // shift after removal does not matter; an unknown uid changes nothing.
        for (int i = 0; i < requests.requests.size(); i++) {
            if (requests.requests.get(i).team.getUid().equals(teamUid)) {
                requests.requests.remove(i);
                requestAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
