package com.torderel.android.filterpanel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.PagedSearchRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.model.TeamPage;
import com.torderel.android.model.TeamSelection;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.RecyclerItemClickListener;

/**
 * Team list of the filter drawer for "Work", "Events" or "What's new?". Row 0 is "All teams".
 * Picking a row writes the team into the host's filter, posts a TeamSelection of this type on the
 * bus and asks the host to close the list.
 */
public class TeamFilterFragment extends Fragment implements RecyclerItemClickListener.OnItemClickListener {

    private String type;
    private OnCloseListener listener;
    private final TeamPage teams = new TeamPage();
    private TeamFilterAdapter adapter;
    private boolean hasMore;
    private boolean requestInFlight;

    public interface OnCloseListener {
        public void onClose();
    }

    public static TeamFilterFragment newInstance(String type) {
        TeamFilterFragment fragment = new TeamFilterFragment();
        Bundle args = new Bundle();
        args.putString("param1", type);
        fragment.setArguments(args);
        return fragment;
    }

    public TeamFilterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_team_filter, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_nav_filter_team_list_frag);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TeamFilterAdapter(this, teams, view) {
            @Override
            public void onLoadMore() {
                fetchTeams(lastTeamUid());
            }
        };
        adapter.setHasMore(false);
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The next page is asked for once the last row shows, one request at a time.
                if (hasMore && !requestInFlight
                        && layoutManager.findLastVisibleItemPosition() >= teams.size() - 1) {
                    fetchTeams(lastTeamUid());
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnCloseListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Drops the loaded teams and loads the first page again.
     */
    public void reloadTeams() {
        teams.clear();
        teams.add(allTeams());
        if (adapter != null) {
            adapter.setHasMore(true);
            adapter.notifyDataSetChanged();
        }
        fetchTeams("");
    }

    private WBTeam allTeams() {
        WBTeam all = new WBTeam();
        all.setName(WBApplication.getInstance().getString(R.string.all_teams));
        return all;
    }

    /**
     * Teams are paged by the uid of the last loaded team; "" asks for the first page.
     */
    private String lastTeamUid() {
        String uid = teams.get(teams.size() - 1).getUid();
        return uid == null ? "" : uid;
    }

    private void fetchTeams(String lastTeamUid) {
        requestInFlight = true;
        new PagedSearchRequest(WBApplication.getInstance(), new ResponseCallback<TeamPage, ApiError>() {
            @Override
            public void onSuccess(TeamPage page) {
                requestInFlight = false;
                teams.mergeFrom(page);
                hasMore = page.hasMore();
                if (adapter != null) {
                    adapter.finishLoading(hasMore);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ApiError error) {
                requestInFlight = false;
                if (adapter != null) {
                    // Loading stays set with more pages, so the footer offers its retry button.
                    adapter.setHasMore(true);
                    adapter.setLoading(true);
                    adapter.notifyDataSetChanged();
                }
            }
        }).search(lastTeamUid, 10, 0, false);
    }

    @Override
    public void onItemClick(View view, int position) {
        adapter.setSelectedPosition(position);
        WBTeam team = teams.get(position);
        // Work and Events write the team into their host's filter; "What's new?" has none.
        TaskFilter filter = null;
        if ("Work".equals(type)) {
            filter = ((WBTabAnimationActivity) getActivity()).workFilter;
        } else if ("Events".equals(type)) {
            filter = ((MoreTabActivity) getActivity()).filterState;
        }
        TeamSelection selection = new TeamSelection();
        selection.setTeamId(type);
        // Row 0, "All teams", has no uid: the team filter is dropped and no team is selected.
        if (team.getUid() == null) {
            if (filter != null)
                filter.removeFilter("team");
            selection.setTeam(null);
        } else {
            if (filter != null)
                filter.setTeamUid(team.getUid());
            selection.setTeam(team);
        }
        WBApplication.getInstance().getBus().post(selection);
        if (listener != null)
            listener.onClose();
    }
}
