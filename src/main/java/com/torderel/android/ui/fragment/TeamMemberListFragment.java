/*
 * Shows a team's members in a paged, pull-to-refresh list and lets a team creator or admin
 * promote, demote or remove members through a per-member action menu. onCreateView reads the team
 * identifiers and the viewer's own team status from the fragment arguments, builds the adapter and
 * requests the first page. Later pages come from the adapter's loadMore and the endless scroll
 * listener, and both go through loadMembers. A role change or removal records its target row in
 * pendingPosition (and pendingRole) before the request goes out, and the response callbacks read
 * those fields to update the local list. A successful change to the viewer's own role also updates
 * myTeamStatus, which shapes the menu built on the next tap.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.PagedTeamMemberAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.ResultSearchRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.scroll.EndlessScrollListener;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TeamMemberListFragment extends android.support.v4.app.Fragment implements PagedTeamMemberAdapter.OnMemberClickListener {

    /**
     * Backing list shared with the adapter; its size is the offset for the next page, and a
     * refresh replaces it together with the adapter.
     */
    private List<Rapport> members;
    private PagedTeamMemberAdapter memberAdapter;
    private String teamUid;
    private String teamOwnerUrl;
    private String teamOwnerId;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private View rootView;
    /**
     * Cleared by the list and removal callbacks once a request finishes.
     */
    private boolean loading;

    private ProgressDialog progressDialog;
    private WBRecyclerView recyclerView;

    private SnackbarHelper messages;

    /**
     * Most recently received page; its more flag decides whether scrolling to the end fetches
     * another page.
     */
    private PersonPage pager;
    private TextView emptyText;
    private AlertDialog actionDialog;
    /**
     * Passed unchanged to every search request.
     */
    private String magicWord;
    /**
     * Viewer's own role in the team, compared case-insensitively with "team_creator" and
     * "team_admin"; it must be non-null before the first tap, because showMemberMenu calls
     * equalsIgnoreCase on it.
     */
    private String myTeamStatus;
    private OptionsLayoutBuilder actionMenuFactory;
    /**
     * Index in members of the row whose role change or removal is pending; it holds 0 until the
     * first action, and the callbacks set it to -1 once they have handled a response.
     */
    private int pendingPosition;
    /**
     * Either "admin" or "member"; the role callback treats anything other than "admin" as a
     * demotion.
     */
    private String pendingRole;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both helpers are created here, before any view exists, so showProgress and hideProgress
        // always find a dialog.
        actionMenuFactory = new OptionsLayoutBuilder(getActivity());
        progressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        //setup action bar, etc.
        ((TeamProfileActivity) getActivity()).setTitleAndSubtitle(getString(R.string.profile_team_members), null);
    }

    // Inflate the view for the fragment user interface
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_teammember_list, container, false);

        messages = new SnackbarHelper(getActivity());
        pager = new PersonPage();
        members = new ArrayList<Rapport>();

        // The adapter's loadMore appends the next page through loadMembers(false).
        memberAdapter = new PagedTeamMemberAdapter(getActivity(), members, AppSettings.getCurrentUser().getUserId(), rootView) {

            @Override
            public void loadMore() {
                loadMembers(false);
            }
        };
        memberAdapter.setOnMemberClickListener(this);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlTeamMemberList);

        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.rvTeamMembers);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(memberAdapter);

        emptyText = (TextView) rootView.findViewById(R.id.txtMembersListEmpty);
        recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty),
                rootView.findViewById(R.id.list_error));
        recyclerView.setIsSwipeRefreshing(false);
        recyclerView.setHasFixedSize(true);

        // The fragment needs arguments; only teamOwnerUrl falls back to "" when absent, while the
        // other values stay null.
        teamUid = getArguments().getString("teamUid");
        teamOwnerId = getArguments().getString("teamOwnerId");
        teamOwnerUrl = getArguments().getString("teamOwnerUrl", "");
        magicWord = getArguments().getString("magicword");
        myTeamStatus = getArguments().getString("myteamstatus");

        // Pulling to refresh restarts from offset 0 and replaces the whole list.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMembers(true);
            }
        });

        recyclerView.setHasFixedSize(true);
        setupScrollListener();

        UtilityFunctions.setSwipeRefreshColors(refreshLayout);

        // The first load appends onto the empty list, so its offset is 0.
        recyclerView.setIsLoading(true);
        loadMembers(false);

        return rootView;
    }

    /**
     * Picks the request offset: a reload always asks from 0 with a replacing callback, while an
     * append asks from members.size(), so with 20 rows held the next request starts at 20.
     */
    private void loadMembers(final boolean reload) {
        if (reload) {
            refreshLayout.setRefreshing(true);
            new ResultSearchRequest(getActivity(), new MemberListCallback(reload)).search(0, teamUid,
                    teamOwnerId, magicWord, teamOwnerUrl);
        } else {
            new ResultSearchRequest(getActivity(), new MemberListCallback(reload)).search(
                    members.size(), teamUid, teamOwnerId, magicWord, teamOwnerUrl);
        }
    }

    /**
     * The page number passed to onLoadMore is ignored; the offset comes from members.size() inside
     * loadMembers.
     */
    private void setupScrollListener() {
        recyclerView.setOnScrollListener(new EndlessScrollListener(layoutManager, getActivity()) {
            @Override
            public void onLoadMore(int page) {
                // A load starts only while the last page reported more rows, so scrolling after
                // the final page sends nothing.
                if (pager.more) {
                    loadMembers(false);
                }
            }
        });
    }

    /**
     * Member list item click handling
     *
     * @param position position of the item in the list that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        showMemberMenu(position);
    }

    /**
     * Shows a modal wait dialog that a touch outside cannot dismiss; the role and removal
     * callbacks close it through hideProgress.
     */
    private void showProgress(boolean showing) {
        if (progressDialog != null) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void hideProgress(){
        // Checking isShowing lets every callback path call this whether or not the dialog is up.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the result of a role change; it relies on pendingPosition and pendingRole being set
     * by the menu click before the request was sent.
     */
    private class RoleChangeCallback implements ResponseCallback {

        @Override
        public void onError(Object error) {
            ApiError apiError = (ApiError) error;
            handleRoleChangeError(apiError);
        }

        @Override
        public void onSuccess(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            handleRoleChangeResponse(jsonResponse);
        }

        public void handleRoleChangeResponse(JSONObject response) {
            hideProgress();
            // Only a non-empty "message" in the response counts as success; otherwise the list and
            // the pending fields stay unchanged.
            if (!TextUtils.isEmpty(response.optString("message"))) {
                // When the viewer changed their own role, myTeamStatus is updated as well, so
                // their next menu reflects the new rights.
                boolean self = members.get(pendingPosition).getUserId().equals(AppSettings.getCurrentUser().getUserId());
                if (pendingRole.equalsIgnoreCase("admin")) {
                    messages.showSuccess(getString(R.string.now_admin_success, members
                            .get(pendingPosition)
                            .getFirstName()));
                    members.get(pendingPosition).setMembershipStatus("team_admin");
                    if (self) {
                        setMyTeamStatus("team_admin");
                    }
                    memberAdapter.notifyDataSetChanged();
                } else {
                    messages.showSuccess(getString(R.string.unadmin_success, members
                            .get(pendingPosition)
                            .getFirstName()));
                    members.get(pendingPosition).setMembershipStatus("team_member");
                    if (self) {
                        setMyTeamStatus("team_member");
                    }
                    memberAdapter.notifyDataSetChanged();
                }
                // Clearing the pending fields keeps a later response from acting on this row.
                pendingRole = "";
                pendingPosition = -1;
            }
        }

        /**
         * The pending fields stay as they were, so the next menu action overwrites them.
         */
        public void handleRoleChangeError(ApiError error) {
            Log.d("problem sending request", error.message);
            hideProgress();
            messages.showErrorMessage("Error", error.message);
        }
    }

    /**
     * Builds the action list from the viewer's role and the tapped member's state, shows it in a
     * dialog, or opens the profile directly when no action applies.
     */
    private void showMemberMenu(int position) {

        final int pos = position;
        final Rapport member = members.get(pos);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayList<OptionsLayoutBuilder.OptionItem> options = new ArrayList<OptionsLayoutBuilder.OptionItem>();

        // Viewers who are neither creator nor admin get no management actions.
        if (!myTeamStatus.equalsIgnoreCase("team_creator")
                && !myTeamStatus.equalsIgnoreCase("team_admin")) {
            // Nothing has been added to options at this point, so the else branch opens the
            // profile without a menu.
            if (options.size() > 0) {
                options.add(new OptionsLayoutBuilder.OptionItem(
                        getString(R.string.view_user_profile),
                        null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int position) {
                                openProfile(member);
                                actionDialog.dismiss();
                            }
                        }));
            } else {
                openProfile(member);
            }
        } else {
            // Members with status "mark_for_delete" get no management actions, only the profile.
            if (!member.getStatus().equalsIgnoreCase("mark_for_delete")) {
                // A creator may promote any member who is not already an admin and is not the team
                // owner; for example, a creator tapping an ordinary member sees "make team admin".
                if (myTeamStatus.equalsIgnoreCase("team_creator")
                        && !member.getMembershipStatus().equalsIgnoreCase("team_admin")
                        && !member.getUserId().equals(teamOwnerId)) {
                    options.add(new OptionsLayoutBuilder.OptionItem(
                            getString(R.string.make_team_admin),
                            null,
                            new OptionsLayoutBuilder.OnItemClickListener() {

                                @Override
                                public void onItemClick(int position) {
                                    showProgress(true);
                                    pendingPosition = pos;
                                    pendingRole = "admin";
                                    changeMemberRole(member.getUserId(), "admin");
                                    actionDialog.dismiss();
                                }
                            }));

                }

                // Within this branch the viewer is the creator or an admin, so only a creator gets
                // this demotion option for an admin member.
                if (member.getMembershipStatus().equalsIgnoreCase("team_admin")
                        && !myTeamStatus.equalsIgnoreCase("team_admin")) {
                    options.add(new OptionsLayoutBuilder.OptionItem(
                            getString(R.string.undo_team_admin, member.getUserId().equals(AppSettings.getCurrentUser().getUserId()) ? getString(R.string.your) : member.getFirstName()),
                            null,
                            new OptionsLayoutBuilder.OnItemClickListener() {

                                @Override
                                public void onItemClick(int position) {
                                    showProgress(true);
                                    pendingPosition = pos;
                                    pendingRole = "member";
                                    changeMemberRole(member.getUserId(), "member");
                                    actionDialog.dismiss();
                                }
                            }));

                }

                // An admin tapping their own row can demote themselves; the label uses
                // R.string.your instead of the member's first name.
                if (member.getMembershipStatus().equalsIgnoreCase("team_admin")
                        && member.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                    options.add(new OptionsLayoutBuilder.OptionItem(
                            getString(R.string.undo_team_admin, member.getUserId().equals(AppSettings.getCurrentUser().getUserId()) ? getString(R.string.your) : member.getFirstName()),
                            null,
                            new OptionsLayoutBuilder.OnItemClickListener() {

                                @Override
                                public void onItemClick(int position) {
                                    showProgress(true);
                                    pendingPosition = pos;
                                    pendingRole = "member";
                                    changeMemberRole(member.getUserId(), "member");
                                    actionDialog.dismiss();
                                }
                            }));

                }

                // Who may be removed is decided by canRemoveMember.
                if (canRemoveMember(member)) {
                    options.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.remove_from_team),
                            null,
                            new OptionsLayoutBuilder.OnItemClickListener() {

                                @Override
                                public void onItemClick(int position) {
                                    confirmRemoveMember(pos);
                                    actionDialog.dismiss();
                                }
                            }));
                }
            }

            // The profile entry is added last, and only when some other action exists; otherwise
            // the profile opens immediately.
            if (options.size() > 0) {
                options.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.view_user_profile),
                        null,
                        new OptionsLayoutBuilder.OnItemClickListener() {

                            @Override
                            public void onItemClick(int position) {
                                openProfile(member);
                                actionDialog.dismiss();
                            }
                        }));
            } else {
                openProfile(member);
            }
        }

        if (options.size() > 0) {
            // The dialog is kept in actionDialog so each option's listener can dismiss it after
            // acting.
            dialogBuilder.setView(actionMenuFactory.createLayout(options));
            actionDialog = dialogBuilder.create();
            actionDialog.show();
        }
    }

    private void openProfile(Rapport member) {
        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
        // The viewer's own row opens their own profile, not a friend profile; either way the
        // target is identified by alias.
        if (member.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
            intent.putExtra("isFriendProfile", false);
        } else {
            intent.putExtra("isFriendProfile", true);
        }
        intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
        intent.putExtra("user_alias", member.getAlias());
        startActivity(intent);
    }

    /**
     * Handles the result of a removal; pendingPosition was set by removeMemberFromTeam before the
     * request.
     */
    private class RemoveMemberCallback implements ResponseCallback {

        @Override
        public void onError(Object error) {
            ApiError apiError = (ApiError) error;
            handleRemoveError(apiError);
        }

        @Override
        public void onSuccess(Object response) {
            JSONObject jsonResponse = (JSONObject) response;
            handleRemoveResponse(jsonResponse);
        }

        public void handleRemoveResponse(JSONObject response) {
            // Any exception raised while updating the list or closing the activity is shown as an
            // error message and does not propagate.
            try {
                hideProgress();
                if (pendingPosition == -1) {//own membership was removed
                    // The "wb.team.exit" broadcast carries the team uid, and
                    // TeamMembershipRequestFragment's exitReceiver drops that team's request when
                    // it receives it.
                    Intent intent = new Intent("wb.team.exit");
                    intent.putExtra("team_uid", teamUid);
                    WBApplication.getBroadcastManager().sendBroadcast(intent);

                    //finish activity
                    getActivity().finish();
                } else {
                    // A non-empty value under key "0" counts as success; only then is the row
                    // removed locally.
                    if (!TextUtils.isEmpty(response.optString("0"))) {
                        messages.showSuccess(getString(R.string.member_removed_notification));
                        members.remove(pendingPosition);
                        memberAdapter.notifyDataSetChanged();
                    }
                    // Reset whether or not the removal succeeded.
                    pendingPosition = -1;
                }
            } catch (Exception e) {
                hideProgress();
                e.printStackTrace();
                messages.showErrorMessage("Error", e.getMessage());
            }
        }

        public void handleRemoveError(ApiError error) {
            hideProgress();
            loading = false;
            messages.showErrorMessage(getActivity().getString(R.string.error_message_title), error.message);
        }
    }

    /**
     * The refresh flag, fixed at construction, decides whether a received page replaces the list
     * or is appended to it.
     */
    private class MemberListCallback implements ResponseCallback {
        private final boolean refresh;

        @Override
        public void onError(Object error) {
            ApiError apiError = (ApiError) error;
            handleMemberError(apiError);
        }

        @Override
        public void onSuccess(Object page) {
            PersonPage reportPage = (PersonPage) page;
            handleMemberPage(reportPage);
        }

        public MemberListCallback(final boolean refresh) {
            this.refresh = refresh;
        }

        /*
         This logic is the same for the initial load and all successive page loads.
         */
        public void handleMemberPage(PersonPage foundFriendPage) {
            // On refresh the list, pager and adapter are all rebuilt rather than cleared, and the
            // scroll listener is installed again so its paging state starts over.
            if (refresh) {
                pager = new PersonPage();
                members = new ArrayList<Rapport>();
                memberAdapter = new PagedTeamMemberAdapter(getActivity(), members, AppSettings.getCurrentUser().getUserId(), rootView) {

                    @Override
                    public void loadMore() {
                        loadMembers(false);
                    }
                };
                memberAdapter.setOnMemberClickListener(TeamMemberListFragment.this);
                recyclerView.setAdapter(memberAdapter);
                memberAdapter.notifyDataSetChanged();
                setupScrollListener();
            }
            refreshLayout.setRefreshing(false);
            pager = foundFriendPage;
            // The adapter is told whether further pages exist.
            memberAdapter.setHasMore(pager.more);
            pager = foundFriendPage;
            // The empty text appears only when no rows are held and the page brings none; an empty
            // later page after 20 rows leaves the list visible.
            if (members.isEmpty() && foundFriendPage.getItems2().size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                members.addAll(pager.getItems2());
                memberAdapter.notifyDataSetChanged();
            }
            loading = false;
            recyclerView.setIsLoading(false);
        }

        /**
         * The adapter is switched into its load-error state and the message is shown; the rows
         * already loaded stay in place.
         */
        public void handleMemberError(ApiError error) {
            loading = false;
            refreshLayout.setRefreshing(false);
            memberAdapter.onLoadError();
            messages.showErrorMessage(getActivity().getString(R.string.error_message_title), error.message);
            memberAdapter.notifyDataSetChanged();
        }
    }

    private void removeMemberFromTeam(int pos) {
        Rapport member = members.get(pos);
        // Recorded before the request so that RemoveMemberCallback knows which row to remove.
        pendingPosition = pos;
        ApiRequests.removeTeamMember(teamUid, member.getUserId(), getActivity(),
                new RemoveMemberCallback());
    }

    /**
     * Builds the role-change JSON for this team and user and creates the request with a
     * RoleChangeCallback, which handles its result.
     */
    public void changeMemberRole(String userId, String role) {
        JSONObject json = ApiRequests.changeTeamMemberRole(this.teamUid,
                userId, role);

        new ApiRequest<>(getActivity(), json, "witty", new RoleChangeCallback());
    }

    /**
     * The owner and the viewer can never be removed here; a creator may remove anyone else, and an
     * admin only non-admins. For example, an admin viewer tapping another "team_admin" gets false.
     */
    private boolean canRemoveMember(Rapport member) {
        boolean is = false;
        boolean owner = member.getUserId().equals(teamOwnerId);
        boolean you = member.getUserId().equals(AppSettings.getCurrentUser().getUserId());
        if (!owner && !you) {
            String role = member.getMembershipStatus();
            String status = this.myTeamStatus;
            if (status.equalsIgnoreCase("team_creator")) {
                is = true;
            } else if (status.equalsIgnoreCase("team_admin")
                    && !role.equalsIgnoreCase("team_admin")) {
                is = true;
            }
        }
        return is;
    }

    private void setMyTeamStatus(String teamStatus) {
        this.myTeamStatus = teamStatus;
    }

    /**
     * Asks for confirmation, naming the member as "First Last" when both names exist, null when
     * neither does, and the first name alone when only that is set.
     */
    private void confirmRemoveMember(int pos) {
        String name = "";
        Rapport selectedMember = members.get(pos);
        if (!TextUtils.isEmpty(selectedMember.getFirstName())
                && !TextUtils.isEmpty(selectedMember.getLastName())) {
            name = selectedMember.getFirstName() + " " + selectedMember.getLastName();
        } else if (TextUtils.isEmpty(selectedMember.getFirstName())
                && TextUtils.isEmpty(selectedMember.getLastName())) {
            name = null;
        } else if (!TextUtils.isEmpty(selectedMember.getFirstName())) {
            name = selectedMember.getFirstName();
        } else {
            name = " " + selectedMember.getLastName() != null ? selectedMember.getLastName() : "";
        }

        final int position = pos;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                getActivity());
        builder.setTitle(getString(R.string.teamremove_header));
        // setCancelable(false) means only the two buttons close the dialog; the positive one shows
        // progress and starts the removal.
        builder.setMessage(getString(R.string.teamremove_description, name))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.teamexit_confirmoption),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                showProgress(true);
                                removeMemberFromTeam(position);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getString(R.string.teamexit_canceloption),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {

                                dialog.cancel();
                            }
                        });
        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = builder.create();

        alertDialog.show();

    }
}
