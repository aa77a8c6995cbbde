/*
 * Lists teams page by page in a ListView, with pull-to-refresh and loading on scroll. loadTeams
 * asks for 20 teams after nextCursor; TeamListCallback appends the parsed teams, stores the
 * is_more flag in hasMore and moves nextCursor to the last team's uid. onRefresh clears the list
 * and the cursor to start again from the first page. onScroll fetches the next page when the end
 * of the list is visible, using the footer spinner's visibility to avoid a second request, and a
 * failed request shows a retry button in the footer.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.TeamListAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Team;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WBTeamListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private TeamListAdapter adapter;
    private ArrayList<Team> teams;
    private View footerView;
    private ProgressBar footerProgress;
    private Button retryButton;
    /**
     * A null cursor asks for the first page; after each successful load it holds the uid of the
     * last team received.
     */
    private String nextCursor;
    /**
     * Copied from the server's is_more value; while it is 0, scrolling to the end loads nothing
     * more.
     */
    private int hasMore = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        teams = new ArrayList<>();
        rootView = inflater.inflate(R.layout.fragment_wb_team_list, null, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        UtilityFunctions.setSwipeRefreshColors(swipeRefresh);

        listView = (ListView) rootView.findViewById(R.id.list);

        adapter = new TeamListAdapter(getActivity(), teams);

        footerView = inflater.inflate(R.layout.progress_bar_footer, null);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.progressBar);

        retryButton = (Button) footerView.findViewById(R.id.btn_list_retry);
        // The retry button stays hidden until a request fails.
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying reuses the current cursor, so the failed page is requested again rather
                // than the first page.
                retryButton.setVisibility(View.GONE);
                loadTeams();
            }
        });

        // The footer is added before setAdapter so that older ListView versions accept it; it also
        // counts as one item in onScroll's totalItemCount.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        loadTeams();
        return rootView;
    }

    private void loadTeams( ){
        // Asks for pages of 20 teams, starting after nextCursor.
        JSONObject params=ApiRequests.getTeamList(20, "a-z", "all", nextCursor, "", 1) ;

        // The request object is not kept; its results reach the fragment only through
        // TeamListCallback.
        new ApiRequest<>(getActivity(),params,"witty",new TeamListCallback());

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onRefresh() {
        // Clearing the list and the cursor makes the next load start again from the first page.
        teams.clear();
        nextCursor=null;
        loadTeams();
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // The footer is included in the total. For example, 20 teams plus the footer give 21
        // items, so firstVisibleItem 15 with 6 visible reaches 21 and triggers a load if the
        // server reported more.
        if (firstVisibleItem + visibleItemCount >= totalItemCount && hasMore > 0) {
            // Load more teams
            if (footerProgress.getVisibility() == View.GONE) {
                footerProgress.setVisibility(View.VISIBLE);
                loadTeams();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    private class TeamListCallback implements ResponseCallback {

        @Override
        public void onError(Object result) {
            onLoadFailed((ApiError)result);
        }

        @Override
        public void onSuccess(Object result) {
            onTeamsLoaded((JSONObject)result);
        }

        public void onTeamsLoaded(JSONObject result) {
            try {
                // A response without team_list changes nothing in the list, but the spinners below
                // are still cleared.
                if(result.has("team_list")) {
                    hasMore = result.getInt("is_more") ;
                    JSONObject jsonTeams=result.getJSONObject("team_list");
                    int length = jsonTeams.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++){
                            // Teams arrive as an object keyed "0", "1", and so on up to length -
                            // 1, so each one is read by its index turned into a string.
                            JSONObject jsonTeam=jsonTeams.getJSONObject(Integer.toString(i));
                            Team team=  Team.fromJson(jsonTeam);
                            teams.add(team);
                        }

                        // The uid of the last team appended becomes the cursor for the next page;
                        // with 20 teams, that is the uid of the team under key "19".
                        nextCursor = teams.get(teams.size()-1).getUid() ;
                        if(teams!=null && teams.size()>0)
                        adapter.setTeams(teams);
                        else
                           adapter.notifyDataSetInvalidated();
                    }
                }
                if(footerProgress.getVisibility() ==  View.VISIBLE)
                    footerProgress.setVisibility(View.GONE);

                swipeRefresh.setRefreshing(false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onLoadFailed(ApiError apiError){
            // The footer spinner is hidden and the retry button shown, so the scroll guard no
            // longer blocks and the user can retry by hand.
            retryButton.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }
    }





}
