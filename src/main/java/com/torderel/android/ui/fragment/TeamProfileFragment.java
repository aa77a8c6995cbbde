/*
 * Shows one team's profile and lets the viewer act on it according to their role. Each resume, and
 * each swipe-to-refresh, fetches the team through TeamProfileRequest into `team`; TeamLoadCallback
 * then fills the member list and calls refreshUi, which pushes names, picture, counts,
 * role-dependent buttons and the mute state into the views. Tapping a member builds a menu whose
 * options send role-change or removal requests, and each request has its own inner callback class
 * that hides the progress dialog and patches `team` and the list locally. `selectedMemberIndex`
 * and `pendingRole` carry the tapped row and the requested role from the menu to those callbacks,
 * with -1 marking no row or the current user leaving.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.TeamMemberAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.MessageSender;
import com.torderel.android.api.request.TeamProfileRequest;
import com.torderel.android.errorhandling.GetServerTimeActivity;
import com.torderel.android.event.SelectionEvent;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.CreateEventActivity;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.ui.view.WBExtendedListView;
import com.torderel.android.util.BlurHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view registered in bindViews goes to the single onClick below, which dispatches
 * on the view id.
 */
public class TeamProfileFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    private static final String TAG = TeamProfileFragment.class.getSimpleName();
    /**
     * Host activity cast in onAttach; used to push child fragments such as the image crop screen
     * and the full member list.
     */
    private OnTeamProfileListener listener;
    private com.android.volley.toolbox.ImageLoader dataManager;
    private ThumbnailImageView centerPicView;
    private View requestsDivider;
    private SwitchCompat muteSwitch;
    private RelativeLayout yourRoleLayout, seeFilesLayout, createNewLayout,
            seeEventsLayout, seeWorkLayout, seeAllMembersLayout, requestsLayout;
    private LinearLayout addMemberLayout, appreciateLayout,
            unappreciateLayout, messageLayout, teamEmailLayout;
    private TextView memberCountText, emptyMembersText, createdByText,
            muteMessageText, teamTypeText, teamEmailText,
            teamMemberCountText, requestCountText, teamNameText, yourRoleText;
    private Button exitButton;
    private TextView appreciationsText;
    private SnackbarHelper alertHelper;
    private ProgressDialog progressDialog;
    private WBExtendedListView membersList;
    /**
     * Starts as an empty WBTeam from onCreate and is replaced whole by each successful load; the
     * callbacks below mutate it in place between loads.
     */
    private WBTeam team;
    private OptionsLayoutBuilder actionListBuilder;
    /**
     * Replaced by a new adapter over a leading slice of at most eight members after each load and
     * each member removal.
     */
    private TeamMemberAdapter memberAdapter;
    private ImageView teamPicView, editPicView;
    private ProgressBar progressBar;
    private View rootView, teamMembersDivider, allMembersDivider;
    private SwipeRefreshLayout refreshLayout;
    private boolean isLoading;
    /**
     * Kept from the moment the chat-details request is sent until MessageCallback, which passes
     * this same object on to the conversation screen.
     */
    private JSONObject messageJson;
    private com.squareup.otto.Bus eventBus;
    /**
     * The member menu currently shown; every option handler dismisses it after doing its work.
     */
    private AlertDialog actionDialog;
    /**
     * Index into team.getMembers() of the row being acted on, or -1 for none;
     * LeaveOrRemoveCallback reads -1 as the current user leaving the team.
     */
    private int selectedMemberIndex;
    /**
     * "admin" or "member" while a role change is in flight and "" otherwise; RoleChangeCallback
     * reads it to pick the message and the new status.
     */
    private String pendingRole;
    /**
     * Read from the fragment arguments in onCreateView; an absent "team_uid" yields an empty
     * string.
     */
    private String teamUid;

    /**
     * Sends the role change with the same "witty" argument the mute request uses.
     * RoleChangeCallback depends on selectedMemberIndex and pendingRole, so callers set both
     * before calling this.
     */
    public void postTeamAction(String id, String role) {
        JSONObject command = ApiRequests.changeTeamMemberRole(teamUid, id, role);
        new ApiRequest<>(getActivity(), command, "witty", new RoleChangeCallback());
    }

    /**
     * Fails fast with a ClassCastException naming the activity, so a host that lacks the interface
     * is reported at attach time instead of at the first showFragment call.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnTeamProfileListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Creates the helpers that need the activity and binds the adapter to the empty team's list,
     * so the list view has an adapter before the first load; -1 and "" mark that no member action
     * is pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertHelper = new SnackbarHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        team = new WBTeam();
        memberAdapter = new TeamMemberAdapter(getActivity(), team.getMembers(), AppSettings.getCurrentUser().getUserId());
        actionListBuilder = new OptionsLayoutBuilder(getActivity());
        selectedMemberIndex = -1;
        pendingRole = "";
        eventBus = WBApplication.getInstance().getBus();
    }

    /**
     * No data is fetched here; the first load happens in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_team_profile, container, false);
        bindViews(inflater);
        teamUid = getArguments().getString("team_uid", "");
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true skips the modal progress dialog, since the swipe spinner is already
                // showing; refreshUi or the failure path turns the spinner off.
                refreshLayout.setRefreshing(true);
                loadTeam(teamUid, true);
            }
        });
        return rootView;
    }

    /**
     * Must run after rootView is inflated and after onCreate, because it attaches memberAdapter
     * and reads `team` for the mute switch.
     */
    private void bindViews(LayoutInflater inflater) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlTeamProfile);
        dataManager = WBApplication.getInstance().getImageLoader();
        teamPicView = (ImageView) rootView.findViewById(R.id.imgTeamProfile);
        centerPicView = (ThumbnailImageView) rootView.findViewById(R.id.iv_team_pic_center);
        centerPicView.setOnClickListener(this);
        editPicView = (ImageView) rootView.findViewById(R.id.iv_edit_profile_pic);
        editPicView.setOnClickListener(this);
        createNewLayout = (RelativeLayout) rootView.findViewById(R.id.rlCreateNew);
        createNewLayout.setOnClickListener(this);
        seeFilesLayout = (RelativeLayout) rootView.findViewById(R.id.rlSeeFiles);
        seeFilesLayout.setOnClickListener(this);
        yourRoleLayout = (RelativeLayout) rootView.findViewById(R.id.rlyour_role);
        // Hidden until a team has loaded; refreshUi makes it visible.
        yourRoleLayout.setVisibility(View.GONE);
        teamEmailLayout = (LinearLayout) rootView.findViewById(R.id.ll_teamemailroot);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.ll_message);
        messageLayout.setOnClickListener(this);
        addMemberLayout = (LinearLayout) rootView.findViewById(R.id.ll_add_member);
        addMemberLayout.setOnClickListener(this);
        appreciateLayout = (LinearLayout) rootView.findViewById(R.id.ll_appreciate);
        appreciateLayout.setOnClickListener(this);
        unappreciateLayout = (LinearLayout) rootView.findViewById(R.id.ll_unappreciate);
        seeEventsLayout = (RelativeLayout) rootView.findViewById(R.id.rlSeeEvents);
        seeEventsLayout.setOnClickListener(this);
        seeWorkLayout = (RelativeLayout) rootView.findViewById(R.id.rlSeeWork);
        seeWorkLayout.setOnClickListener(this);
        requestsLayout = (RelativeLayout) rootView.findViewById(R.id.rlRequests);
        memberCountText = (TextView) rootView.findViewById(R.id.txtMemberCount);
        emptyMembersText = (TextView) rootView.findViewById(R.id.txtMembersListEmpty);
        appreciationsText = (TextView) rootView.findViewById(R.id.txtTeamAppreciations);
        yourRoleText = (TextView) rootView.findViewById(R.id.txtyour_role);
        seeAllMembersLayout = (RelativeLayout) rootView.findViewById(R.id.rlSeeAllTeamMembers);
        seeAllMembersLayout.setOnClickListener(this);
        createdByText = (TextView) rootView.findViewById(R.id.txtTeamCreatedBy);
        requestCountText = (TextView) rootView.findViewById(R.id.txtRequestCount);
        teamMemberCountText = (TextView) rootView.findViewById(R.id.txtTeamMemberCount);
        teamNameText = (TextView) rootView.findViewById(R.id.txtTeamName);
        teamTypeText = (TextView) rootView.findViewById(R.id.txtTeamType);
        teamEmailText = (TextView) rootView.findViewById(R.id.txtTeamEmailValue);
        membersList = (WBExtendedListView) rootView
                .findViewById(R.id.lvTeamMembers);
        membersList.setAdapter(memberAdapter);
        requestsDivider = rootView.findViewById(R.id.dvdRequests);
        teamMembersDivider = rootView.findViewById(R.id.dvdTeamMembers);
        allMembersDivider = rootView.findViewById(R.id.dvdAllTeamMembers);
        exitButton = (Button) rootView.findViewById(R.id.btn_exit_team);
        exitButton.setOnClickListener(this);
        // The position indexes team.getMembers() directly; this holds because every adapter used
        // shows a slice that starts at index 0, so row i is member i.
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMemberMenu(parent, view, position);
            }
        });
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        muteSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_mute);
        // At this point `team` is still the empty one, so the switch starts from a new WBTeam's
        // muted state until the first load rebinds it.
        bindMuteSwitch();
        muteMessageText = (TextView) rootView.findViewById(R.id.txtMuteTeamMessage);

    }

    /**
     * The listener is removed before setChecked so that syncing the switch from data does not fire
     * muteCheckListener and send a mute request; it is reattached afterwards.
     */
    private void bindMuteSwitch() {
        muteSwitch.setOnCheckedChangeListener(null);
        muteSwitch.setChecked(team.isMuted());
        muteSwitch.setOnCheckedChangeListener(muteCheckListener);
    }

    /**
     * 2002 is the request code used when onTeamLoadFailure launches GetServerTimeActivity: OK
     * retries the load with the progress dialog, CANCELED closes the host activity, and any other
     * code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2002:
                    loadTeam(teamUid, false);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && (requestCode == 2002)) {
            getActivity().finish();
        }
    }

    /**
     * Sends only the desired state; MuteCallback later flips the local flag instead of reading a
     * muted value from the response.
     */
    private void setMuteTeam(final boolean muted) {
        new ApiRequest<>(getActivity(), ApiRequests.setTeamMute(teamUid, muted), "witty", new MuteCallback());
    }

    /**
     * Options depend on the viewer's role and the tapped member. Example: a creator tapping a
     * plain member who is neither the owner nor the viewer gets "make admin", then "remove", then
     * "view profile", three options in a dialog. A plain member tapping anyone gets no options and
     * goes straight to the profile screen.
     */
    private void showMemberMenu(AdapterView<?> parent, View view, final int position) {
        final Rapport member = team.getMembers().get(position);
        AlertDialog.Builder brdAction = new AlertDialog.Builder(getActivity());
        ArrayList<OptionsLayoutBuilder.OptionItem> menuItems = new ArrayList<OptionsLayoutBuilder.OptionItem>();
        // Only creators and admins can receive management options; for anyone else the list stays
        // empty and the else branch below opens the profile.
        if (team.getMembershipStatus().equalsIgnoreCase("team_creator") || team.getMembershipStatus().equalsIgnoreCase("team_admin")) {
            // A member marked for deletion gets no management options, only the profile.
            if (!member.getStatus().equalsIgnoreCase("mark_for_delete")) {
                if (team.getMembershipStatus().equalsIgnoreCase("team_creator")) {
                    // Promotion is offered only for members who are not already admins and are not
                    // the team owner.
                    if (!member.getMembershipStatus().equalsIgnoreCase("team_admin")
                            && !member.getUserId().equals(team.getOwnerUserId())) {
                        menuItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.make_team_admin), null,
                                new OptionsLayoutBuilder.OnItemClickListener() {
                            @Override
                            public void onItemClick(int optionIndex) {
                                showProgress();
                                selectedMemberIndex = position;
                                pendingRole = "admin";
                                postTeamAction(member.getUserId(), "admin");
                                actionDialog.dismiss();
                            }
                        }));
                    }

                }
                // Demoting another admin is offered only when the viewer is not an admin, which
                // inside this branch means the viewer is the creator.
                if (member.getMembershipStatus().equalsIgnoreCase("team_admin") && !team.getMembershipStatus().equalsIgnoreCase("team_admin")) {
                    menuItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.undo_team_admin,
                            member.getUserId().equals(AppSettings.getCurrentUser().getUserId()) ? getString(R.string.your) : member.getFirstName()),
                            null, new OptionsLayoutBuilder.OnItemClickListener() {

                        @Override
                        public void onItemClick(int optionIndex) {
                            showProgress();
                            selectedMemberIndex = position;
                            pendingRole = "member";
                            postTeamAction(member.getUserId(), "member");
                            actionDialog.dismiss();
                        }
                    }));
                }
                // An admin tapping their own row may step down to member.
                if ((member.getMembershipStatus().equalsIgnoreCase("team_admin"))
                        && member.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                    menuItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.undo_team_admin,
                            member.getUserId().equals(AppSettings.getCurrentUser().getUserId()) ? getString(R.string.your) : member.getFirstName()),
                            null, new OptionsLayoutBuilder.OnItemClickListener() {
                        @Override
                        public void onItemClick(int optionIndex) {
                            showProgress();
                            selectedMemberIndex = position;
                            pendingRole = "member";
                            postTeamAction(member.getUserId(), "member");
                            actionDialog.dismiss();
                        }
                    }));

                }
                // canRemoveMember holds the full removal rules; the option only opens a
                // confirmation, it does not remove yet.
                if (canRemoveMember(member)) {
                    menuItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.remove_from_team), null,
                            new OptionsLayoutBuilder.OnItemClickListener() {
                        @Override
                        public void onItemClick(int optionIndex) {
                            confirmRemoveMember(position);
                            actionDialog.dismiss();
                        }
                    }));
                }
            }
            // "View profile" is appended last, and only when at least one other option exists;
            // with no options the profile opens at once instead of a one-item dialog.
            if (menuItems.size() > 0) {

                menuItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.view_user_profile), null,
                        new OptionsLayoutBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(int optionIndex) {
                        openUserProfile(member);
                        actionDialog.dismiss();
                    }
                }));
            } else {
                openUserProfile(member);
            }
        } else {
            // Nothing is added to menuItems in this branch, so this test is false here and the
            // profile opens directly.
            if (menuItems.size() > 0) {
                menuItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.view_user_profile), null,
                        new OptionsLayoutBuilder.OnItemClickListener() {
                    @Override
                    public void onItemClick(int optionIndex) {
                        openUserProfile(member);
                        actionDialog.dismiss();
                    }
                }));
            } else {
                openUserProfile(member);
            }
        }
        // The dialog is built and shown only when options exist; the direct-profile paths above
        // leave actionDialog unchanged.
        if (menuItems.size() > 0) {
            brdAction.setView(actionListBuilder.createLayout(menuItems));
            actionDialog = brdAction.create();
            actionDialog.show();
        }
    }

    /**
     * Own row opens with isFriendProfile false, any other member with true; the profile is
     * identified by the member's alias.
     */
    private void openUserProfile(Rapport profile) {
        Intent profileActivity = new Intent(getActivity(), UserProfileActivity.class);
        if (profile.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
            profileActivity.putExtra("isFriendProfile", false);
        } else {
            profileActivity.putExtra("isFriendProfile", true);
        }
        profileActivity.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
        profileActivity.putExtra("user_alias", profile.getAlias());
        startActivity(profileActivity);
    }

    /**
     * Stores the row index before the request so LeaveOrRemoveCallback knows which member to drop;
     * the non-null user id distinguishes this from leaving, which passes null.
     */
    private void removeMember(int position) {
        Rapport member = team.getMembers().get(position);
        selectedMemberIndex = position;
        ApiRequests.removeTeamMember(teamUid, member.getUserId(), getActivity(), new LeaveOrRemoveCallback());
    }

    /**
     * Never the owner and never oneself; a creator may remove anyone else, an admin only
     * non-admins, and a plain member no one. Example: an admin viewing another admin gets false.
     */
    private boolean canRemoveMember(Rapport member) {
        String myRole, memberRole;
        boolean creator = member.getUserId().equals(team.getOwnerUserId());
        boolean myself = member.getUserId().equals(AppSettings.getCurrentUser().getUserId());
        if (creator || myself) {
            return false;
        } else {
            memberRole = member.getMembershipStatus();
            myRole = team.getMembershipStatus();
            if (myRole.equalsIgnoreCase("team_creator")
                    || (myRole.equalsIgnoreCase("team_admin") && !memberRole.equalsIgnoreCase("team_admin"))) {

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Receives the fetch result from TeamProfileRequest and routes it to the typed handlers below.
     */
    private class TeamLoadCallback implements ResponseCallback {
        public TeamLoadCallback() {
        }

        public void onTeamLoaded(WBTeam loadedTeam) {
            try {
                team = loadedTeam;
                // The uid from the arguments is stamped on the loaded team because MuteCallback
                // posts SelectionEvent with team.getUid().
                team.setUid(teamUid);
                if (team.getMembers().size() > 0) {
                    membersList.setVisibility(View.VISIBLE);
                    emptyMembersText.setVisibility(View.GONE);
                    // The adapter shows the first min(size, 8) members. Example: 12 members gives
                    // subList(0, 8) and shows the see-all row below; 5 members gives subList(0, 5)
                    // and hides it.
                    memberAdapter = new TeamMemberAdapter(getActivity(),
                            team.getMembers().subList(0, team.getMembers().size() > 8 ? 8 : team.getMembers().size()),
                            AppSettings.getCurrentUser().getUserId());
                    // The viewer's own role is handed to the adapter as its status filter.
                    memberAdapter.setStatusFilter(team.getMembershipStatus());
                    membersList.setAdapter(memberAdapter);
                    if (team.getEmail() == null || team.getEmail().equals("")) {
                        teamEmailLayout.setVisibility(View.GONE);
                    } else {
                        teamEmailText.setText(team.getEmail());
                    }
                    if (team.getMembers().size() > 8) {
                        teamMembersDivider.setVisibility(View.VISIBLE);
                        allMembersDivider.setVisibility(View.VISIBLE);
                        seeAllMembersLayout.setVisibility(View.VISIBLE);
                    } else {
                        teamMembersDivider.setVisibility(View.GONE);
                        allMembersDivider.setVisibility(View.GONE);
                        seeAllMembersLayout.setVisibility(View.GONE);
                    }
                } else {
                    membersList.setVisibility(View.GONE);
                    emptyMembersText.setVisibility(View.VISIBLE);
                    teamMembersDivider.setVisibility(View.GONE);
                    allMembersDivider.setVisibility(View.GONE);
                    seeAllMembersLayout.setVisibility(View.GONE);
                }
                // Runs after the list branch in both cases, so the header, counts and buttons are
                // updated even for a team with no members.
                refreshUi();
            } catch (Exception e) {
                e.printStackTrace();
                alertHelper.showErrorMessage("Error", e.getMessage());
            }
        }

        @Override
        public void onSuccess(Object loadedTeam) {
            onTeamLoaded((WBTeam) loadedTeam);
        }

        @Override
        public void onError(Object apiError) {
            onTeamLoadFailure((ApiError) apiError);
        }

        /**
         * Both progress indicators are cleared first so that no spinner is left behind on any of
         * the three paths below.
         */
        public void onTeamLoadFailure(ApiError apiError) {
            isLoading = false;
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            hideProgress();
            // Either of these two codes shows the team access-denied screen and then closes this
            // activity.
            if (apiError.code == ApiError.CODE_32011 || apiError.code == ApiError.CODE_32002) {
                ActivityLauncher.launchAccessDenied(R.drawable.access_denied_team,
                        R.string.access_denied, R.string.access_denied_message_team, true, getActivity());
                getActivity().finish();
            } else if (apiError.code == ApiError.CODE_99998) {
                Intent getServerTime = new Intent(getActivity(), GetServerTimeActivity.class);
                getServerTime.putExtra("isFromProfile", true);
                getServerTime.putExtra("error", apiError.message);
                getServerTime.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(getServerTime, 2002);
            } else {
                alertHelper.showErrorMessage(getActivity().getString(R.string.error_message_title), apiError.message);
            }
        }
    }

    /**
     * Decodes the bundled team icon, shows it sharp in the center view and a blurred copy
     * (argument 50) in the header, then hides the picture spinner.
     */
    private void showDefaultPic() {
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_teamprofile);
        centerPicView.setImageBitmap(b);
        centerPicView.setBackgroundColor(getResources().getColor(R.color.border_color));
        Bitmap bMap = BlurHelper.blurBitmapDefault(getActivity(), b, 50);
        teamPicView.setImageBitmap(bMap);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a local one
     * could be collected before either callback runs.
     */
    com.squareup.picasso.Target imageTarget = new com.squareup.picasso.Target() {

        @Override
        public void onPrepareLoad(Drawable placeholder) {

        }

        @Override
        public void onBitmapFailed(Drawable bitmap) {
            // The load can finish after the fragment is detached, when getActivity() would return
            // null; the result is then dropped.
            if (isAdded()) {
                // On failure the drawable set with .error() in refreshUi is shown unblurred in
                // both the header and the center view.
                teamPicView.setImageDrawable(bitmap);
                centerPicView.setImageDrawable(bitmap);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
            Log.i("bitmap from : ", loadedFrom.name());
            if (isAdded()) {
                // Same layout as showDefaultPic: the original bitmap in the center, the blurred
                // copy in the header.
                Bitmap bMap = BlurHelper.blurBitmapDefault(getActivity(), bitmap, 50);
                centerPicView.setImageBitmap(bitmap);
                teamPicView.setImageBitmap(bMap);
                progressBar.setVisibility(View.GONE);
            }
        }

    };

    /**
     * Pushes every field of `team` into the views; it must run only after `team` holds a loaded
     * team.
     */
    private void refreshUi() {

        teamNameText.setText(team.getName());
        teamTypeText.setText(team.getType());
        // The spinner is shown before the picture loads; each picture path hides it.
        progressBar.setVisibility(View.VISIBLE);
        // A blank URL, or the literal text "null" in any case and with surrounding spaces, counts
        // as having no picture.
        if (TextUtils.isEmpty(team.getHeaderImageUrl())
                || team.getHeaderImageUrl().trim().equalsIgnoreCase("null")) {
            showDefaultPic();
        } else {
            com.squareup.picasso.Picasso.with(getContext()).load(team.getHeaderImageUrl())
                    .error(R.drawable.ic_teamprofile)
                    .into(imageTarget);

        }
        yourRoleLayout.setVisibility(View.VISIBLE);
        yourRoleText.setText(getString(R.string.team_your_role, getRoleDescription()));
        String str_memberCount = getResources().getText(R.string.team_members_count).toString();
        // The count is passed twice, filling arguments {0} and {1} of the resource pattern.
        teamMemberCountText.setText(MessageFormat.format(str_memberCount, team.getMemberCount(), team.getMemberCount()));
        str_memberCount = getResources().getText(R.string.team_member_count).toString();
        memberCountText.setText(MessageFormat.format(str_memberCount, team.getMemberCount(), team.getMemberCount()));
        requestCountText.setText(getString(R.string.request_count, team.getRequestCount()));
        appreciationsText.setText(team.getAppreciationCount() + "");
        // Exactly one of the appreciate and unappreciate rows is visible, chosen from the loaded
        // flag.
        if (team.isAppreciated()) {
            appreciateLayout.setVisibility(View.GONE);
            unappreciateLayout.setVisibility(View.VISIBLE);
        } else {
            appreciateLayout.setVisibility(View.VISIBLE);
            unappreciateLayout.setVisibility(View.GONE);
        }
        createdByText.setText(getString(R.string.team_created_by, team.getCreatorFirstName() + " "
                + team.getCreatorLastName()));
        // The creator cannot leave, so the exit button is hidden for the creator only.
        if (team.getMembershipStatus().equalsIgnoreCase("team_creator")) {
            exitButton.setVisibility(View.GONE);
        } else {
            exitButton.setVisibility(View.VISIBLE);
        }
        // Adding members is offered to admins and creators only.
        if (!team.getMembershipStatus().equalsIgnoreCase("team_admin") && !team.getMembershipStatus().equalsIgnoreCase("team_creator")) {
            addMemberLayout.setVisibility(View.GONE);
        } else {
            addMemberLayout.setVisibility(View.VISIBLE);
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        // Hides the modal dialog opened by loadTeam, so every successful load ends with no
        // progress UI.
        hideProgress();
        // The switch is resynced without firing a request, then updateMuteState decides whether
        // touches on it are blocked.
        bindMuteSwitch();
        updateMuteState();

    }

    /**
     * Any status other than admin or creator, including an unknown one, falls back to "a team
     * member".
     */
    private String getRoleDescription() {
        String desc = "a team member", roleName = team.getMembershipStatus();
        if (roleName.equalsIgnoreCase("team_admin")) {
            desc = "a team admin";
        } else if (roleName.equalsIgnoreCase("team_creator")) {
            desc = "the team creator";
        }
        return desc;
    }

    /**
     * Updates only the local status and the role text; other role-dependent views such as the
     * add-member row are changed by the caller.
     */
    private void setMyRole(String role) {
        team.setMembershipStatus(role);
        yourRoleText.setText(getString(R.string.team_your_role, getRoleDescription()));
    }

    /**
     * Hands team data to the full member list screen through its arguments and shows it via the
     * host listener under this class's name as tag.
     */
    private void openAllMembers() {
        android.support.v4.app.Fragment members = new TeamMemberListFragment();
        Bundle params = new Bundle();
        params.putString("teamUid", teamUid);
        params.putString("teamOwnerId", team.getOwnerUserId());
        params.putString("teamOwnerUrl", team.getSummary());
        params.putString("magicword", team.getMagicWord());
        params.putString("myteamstatus", team.getMembershipStatus());
        members.setArguments(params);
        listener.showFragment(members, getClass().getName());
    }

    /**
     * The parameter shadows the field of the same name; a non-refresh load shows the modal dialog
     * that refreshUi or the failure path later hides.
     */
    private void loadTeam(String teamUid, boolean isRefresh) {
        if (!isRefresh) {
            showProgress();
        }
        TeamProfileRequest req = new TeamProfileRequest(getActivity(), new TeamLoadCallback());
        req.fetchTeam(teamUid);
    }

    /**
     * The same dialog is reused each time. If the user cancels it while the team name is still
     * empty, meaning no load has succeeded yet, the activity closes because there is nothing to
     * show.
     */
    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (TextUtils.isEmpty(team.getName())) {
                        getActivity().finish();
                    }
                }
            });
            progressDialog.show();
        }
    }

    /**
     * A no-op when the dialog is not showing, so every callback can call it unconditionally.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Reloads on every resume, so changes made on screens opened from here, such as the crop
     * screen or member editing, appear on return. The cast requires the host to be a
     * TeamProfileActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTeam(teamUid, false);
        ((TeamProfileActivity) getActivity()).setTitleAndSubtitle(getString(R.string.profile_main_header), null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit_team:
                confirmExitTeam();
                break;
            case R.id.iv_edit_profile_pic:
            case R.id.iv_team_pic_center:
                // Creators and admins open the crop screen with the whole team to change the
                // picture; everyone else only views the current header image.
                if (team.getMembershipStatus().equals("team_creator") || team.getMembershipStatus().equals("team_admin")) {
                    ImageCropFragment cropFragment = new ImageCropFragment();
                    Bundle params = new Bundle();
                    params.putSerializable("team", team);
                    params.putSerializable("EntityType", ImageCropFragment.EntityType.TEAM);
                    cropFragment.setArguments(params);
                    listener.showFragment(cropFragment, getClass().getName());
                } else {
                    if (team != null) {
                        ActivityLauncher.openImageViewer(getActivity(), team.getHeaderImageUrl());
                    }
                }

                break;
            case R.id.ll_message:
                // The dialog opened here is hidden by MessageCallback on both success and failure.
                showProgress();
                messageJson = buildTeamMessage();
                ApiRequests.getMessageChatDetails(getActivity(), messageJson.toString(), new MessageCallback());
                break;
            case R.id.ll_add_member:
                openAddMembers();
                break;
            case R.id.ll_appreciate:
                // The raised count is shown before the request; ReviewCallback's failure path
                // restores the stored count, and the stored count is not changed here.
                showAppreciated();
                MessageSender sender = new MessageSender(getActivity(), new ReviewCallback());
                sender.sendAppreciation(teamUid, team.getOwnerUserId(), team.getMagicWord(), team.getSummary());
                break;
            case R.id.rlSeeAllTeamMembers:
                openAllMembers();
                break;
            case R.id.rlSeeWork:
                openTeamTab("Work");
                break;
            case R.id.rlSeeEvents:
                openTeamTab("Events");
                break;

        }
    }

    /**
     * Builds the display name: "First Last" when both are present, null when both are empty, and
     * the first name alone when only it is present.
     */
    private void confirmRemoveMember(final int position) {
        Rapport member = team.getMembers().get(position);

        String memberName = null;
        if (TextUtils.isEmpty(member.getFirstName()) == false && TextUtils.isEmpty(member.getLastName()) == false) {
            memberName = member.getFirstName() + " " + member.getLastName();
        } else if (TextUtils.isEmpty(member.getFirstName()) == true && TextUtils.isEmpty(member.getLastName()) == true) {
            memberName = null;
        } else if (!TextUtils.isEmpty(member.getFirstName())) {
            memberName = member.getFirstName();

        } else {
            memberName = " " + member.getLastName() != null ? member.getLastName() : "";
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.teamremove_header));
        builder.setMessage(getString(R.string.teamremove_description, memberName));
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.teamexit_confirmoption), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog is hidden by LeaveOrRemoveCallback on success, failure or
                // exception.
                showProgress();
                removeMember(position);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.teamexit_canceloption), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Leaving is sent as a removal with a null user id and selectedMemberIndex -1, which
     * LeaveOrRemoveCallback reads as the current user exiting.
     */
    private void confirmExitTeam() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.teamexit_header));
        builder.setMessage(getString(R.string.teamexit_description));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.teamexit_confirmoption), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgress();
                selectedMemberIndex = -1;
                ApiRequests.removeTeamMember(teamUid, null, getActivity(), new LeaveOrRemoveCallback());
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.teamexit_canceloption), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // canceled.
                dialog.cancel();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * "Work" opens WBTabAnimationActivity on tab 1, "Events" opens MoreTabActivity with
     * more_option 1, and any other name opens WBTabAnimationActivity with no tab extra; team uid
     * and name are passed in each case.
     */
    private void openTeamTab(String name) {
        boolean isMore = name.equals("Events");
        Intent events = new Intent(getActivity(), !isMore ? WBTabAnimationActivity.class : MoreTabActivity.class);
        Bundle args = new Bundle();
        args.putString("team_uid", teamUid);
        args.putString("team_name", team.getName());
        // check name and find tab index
        if (name.equals("Work")) {
            args.putInt("tab", 1);
        } else if (isMore) {
            events.putExtra("more_option", 1);

        }
        events.putExtras(args);
        startActivity(events);

    }

    private void openAddMembers() {
        PersonPage team_members = new PersonPage();
        team_members.getItems2().addAll(team.getMembers());
        // Both total and pageSize are set to the member count and more is false, describing the
        // list as one complete page.
        team_members.total = team_members.pageSize = team_members.getItems2().size();
        team_members.setMore(false);
        // Opens CreateEventActivity in member-editing mode; the team is identified only by its uid
        // and owner id.
        Intent openChat = new Intent(getActivity(), CreateEventActivity.class);
        openChat.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_MEMBERS);
        openChat.putExtra("team_uid", teamUid);
        openChat.putExtra("team_owner_id", team.getOwnerUserId());
        startActivity(openChat);
    }

    /**
     * Implemented by the host activity to display a child fragment under the given tag.
     */
    public interface OnTeamProfileListener {
        void showFragment(android.support.v4.app.Fragment fragment, String tag);
    }

    /**
     * Mute results update the local flag, the freeze hour, the switch lock, and notify other
     * screens over the bus.
     */
    private class MuteCallback implements ResponseCallback {

        public MuteCallback() {

        }

        /**
         * For CODE_32002 the local flag is flipped and the freeze hour read from the error data,
         * as on success. In every case the switch is then rebound from team.isMuted(), so any
         * other failure snaps the switch back to its previous position.
         */
        public void onMuteFailure(ApiError apiError) {
            hideProgress();
            alertHelper.showErrorMessage("Error", apiError.message);
            if (apiError.code == ApiError.CODE_32002) {
                team.setMuted(!team.isMuted());
                team.setMuteFreezedHour(apiError.data.optString("team_mute_freezed_hour"));
                updateMuteState();
                eventBus.post(new SelectionEvent(team.getUid(), team.isMuted()));
            }
            bindMuteSwitch();
        }

        /**
         * The switch already shows the new state, so only the model is flipped; the SelectionEvent
         * carries the team uid and new muted value for listeners on the bus.
         */
        public void onMuteSuccess(JSONObject response) {
            hideProgress();
            team.setMuted(!team.isMuted());
            eventBus.post(new SelectionEvent(team.getUid(), team.isMuted()));
            team.setMuteFreezedHour(response.optString("team_mute_freezed_hour"));
            updateMuteState();
        }

        @Override
        public void onSuccess(Object response) {
            onMuteSuccess((JSONObject) response);
        }

        @Override
        public void onError(Object apiError) {
            onMuteFailure((ApiError) apiError);
        }
    }

    /**
     * Success is only logged; failure undoes the optimistic count shown by showAppreciated.
     */
    private class ReviewCallback implements ResponseCallback {
        public void onReviewSuccess(String response) {
            Log.d(getClass().getSimpleName(), "review success");
        }

        public void onReviewFailure(ApiError apiError) {
            Log.d("problem sending request", apiError.message);
            revertAppreciation(apiError);
        }

        @Override
        public void onSuccess(Object response) {
            onReviewSuccess((String) response);
        }

        @Override
        public void onError(Object apiError) {
            onReviewFailure((ApiError) apiError);
        }

    }

    /**
     * Applies a confirmed role change to the local member list without reloading the whole team.
     */
    private class RoleChangeCallback implements ResponseCallback {
        public void onRoleChangeSuccess(JSONObject response) {
            hideProgress();
            String message = response.optString("message");
            // Only a response with a non-empty "message" is applied; otherwise the pending role
            // and index are left as they were.
            if (!TextUtils.isEmpty(message)) {
                // When the changed member is the current user, the viewer's own role text and the
                // add-member row are updated as well.
                boolean isMe = team.getMembers().get(selectedMemberIndex).getUserId()
                        .equals(AppSettings.getCurrentUser().getUserId());
                if (pendingRole.equalsIgnoreCase("admin")) {
                    alertHelper.showSuccess(getString(R.string.now_admin_success,
                            team.getMembers().get(selectedMemberIndex).getFirstName()));
                    team.getMembers().get(selectedMemberIndex).setMembershipStatus("team_admin");
                    if (isMe) {
                        setMyRole("team_admin");
                        addMemberLayout.setVisibility(View.VISIBLE);
                    }
                    memberAdapter.notifyDataSetChanged();
                } else {
                    alertHelper.showSuccess(getString(R.string.unadmin_success,
                            team.getMembers().get(selectedMemberIndex).getFirstName()));
                    team.getMembers().get(selectedMemberIndex).setMembershipStatus("team_member");
                    if (isMe) {
                        setMyRole("team_member");
                        addMemberLayout.setVisibility(View.GONE);
                    }
                    memberAdapter.notifyDataSetChanged();
                }
                // Clears the pending state so a later callback cannot act on this row.
                pendingRole = "";
                selectedMemberIndex = -1;
            }
        }

        /**
         * The pending role and index are left set; the next menu action overwrites both before its
         * request.
         */
        public void onRoleChangeFailure(ApiError apiError) {
            Log.d("problem sending request", apiError.message);
            hideProgress();
            alertHelper.showErrorMessage("Error", apiError.message);
        }

        @Override
        public void onSuccess(Object response) {
            onRoleChangeSuccess((JSONObject) response);
        }

        @Override
        public void onError(Object apiError) {
            onRoleChangeFailure((ApiError) apiError);
        }

    }

    /**
     * Handles both the viewer leaving the team and an admin or creator removing a member, told
     * apart by selectedMemberIndex.
     */
    private class LeaveOrRemoveCallback implements ResponseCallback {

        public LeaveOrRemoveCallback() {

        }

        public void onLeaveOrRemoveSuccess(JSONObject response) {
            try {
                hideProgress();
                // -1 means the viewer left: a "wb.team.exit" broadcast with the uid tells other
                // screens, then this activity closes.
                if (selectedMemberIndex == -1) {
                    // remove me from user team list
                    Intent exitMsg = new Intent("wb.team.exit");
                    exitMsg.putExtra("team_uid", teamUid);
                    WBApplication.getBroadcastManager().sendBroadcast(exitMsg);
                    getActivity().finish();
                } else {
                    // Removal is applied only when the response has a non-empty value under key
                    // "0".
                    String message = response.optString("0");
                    if (!TextUtils.isEmpty(message)) {
                        // remove the selected item from team
                        alertHelper.showSuccess(getString(R.string.member_removed_notification));
                        team.getMembers().remove(selectedMemberIndex);
                        // A count of -1 is left as it is; any other count is lowered by one.
                        if (team.getMemberCount() != -1) {
                            team.setMemberCount(team.getMemberCount() - 1);
                        }
                        // A new adapter over a fresh leading slice is installed after the removal.
                        // The old subList view cannot be used once its backing list is structurally
                        // modified.
                        memberAdapter = new TeamMemberAdapter(getActivity(),
                                team.getMembers().subList(0, team.getMembers().size() > 8 ? 8 : team.getMembers().size()),
                                AppSettings.getCurrentUser().getUserId());
                        memberAdapter.setStatusFilter(team.getMembershipStatus());
                        String str_memberCount = getResources().getText(R.string.team_member_count).toString();
                        memberCountText.setText(MessageFormat.format(str_memberCount,
                                team.getMemberCount(), team.getMemberCount()));
                        str_memberCount = getResources().getText(R.string.team_members_count).toString();
                        teamMemberCountText.setText(MessageFormat.format(str_memberCount,
                                team.getMemberCount(), team.getMemberCount()));
                        // The new adapter replaces the old one, so the list shows the refreshed
                        // slice and the see-all row keeps its last state.
                        membersList.setAdapter(memberAdapter);
                        membersList.refreshDrawableState();
                    }
                    selectedMemberIndex = -1;
                }
            } catch (Exception e) {
                hideProgress();
                e.printStackTrace();
                alertHelper.showErrorMessage("Error", e.getMessage());
            }
        }

        /**
         * The member list is left unchanged, so the row stays in place after a failed removal.
         */
        public void onLeaveOrRemoveFailure(ApiError apiError) {
            hideProgress();
            isLoading = false;
            alertHelper.showErrorMessage(
                    getActivity().getString(R.string.error_message_title), apiError.message);
        }

        @Override
        public void onSuccess(Object response) {
            onLeaveOrRemoveSuccess((JSONObject) response);
        }

        @Override
        public void onError(Object apiError) {
            onLeaveOrRemoveFailure((ApiError) apiError);
        }

    }

    /**
     * Opens the team conversation after the chat-details lookup; the flag passed is true when the
     * response has no "task" object.
     */
    private class MessageCallback implements ResponseCallback {
        public void onMessageSuccess(JSONObject response) {
            hideProgress();
            ActivityLauncher.openTeamConversation(messageJson,
                    response.optJSONObject("task") == null, getActivity(), team);
        }

        public void onMessageFailure(ApiError apiError) {
            hideProgress();
            alertHelper.showErrorText(apiError.message);
        }

        @Override
        public void onSuccess(Object response) {
            onMessageSuccess((JSONObject) response);
        }

        @Override
        public void onError(Object apiError) {
            onMessageFailure((ApiError) apiError);
        }
    }

    /**
     * Builds {"0": {"is_team": 1, "team_uid": <uid>}}, the request body for the chat-details
     * lookup and the data later handed to the conversation screen.
     */
    public JSONObject buildTeamMessage() {
        JSONObject jsonMessage = new JSONObject();
        JSONObject entry = new JSONObject();
        try {
            entry.put("is_team", 1);
            entry.put("team_uid", teamUid);
            jsonMessage.put("0", entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonMessage;
    }

    /**
     * Restores the stored count and the appreciate button. Example: stored 4, shown 5 after the
     * tap, back to 4 here.
     */
    private void revertAppreciation(ApiError error) {
        appreciationsText.setText(team.getAppreciationCount() + "");
        appreciateLayout.setVisibility(View.VISIBLE);
        unappreciateLayout.setVisibility(View.GONE);
        alertHelper.showErrorMessage("Error", error.message);
    }

    /**
     * Shows the stored count plus one without changing `team`, so a later reload or revert shows
     * the server's value again.
     */
    private void showAppreciated() {
        appreciationsText.setText((team.getAppreciationCount() + 1) + "");
        appreciateLayout.setVisibility(View.GONE);
        unappreciateLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fires only on user toggles, because bindMuteSwitch detaches it while syncing the switch from
     * data.
     */
    private CompoundButton.OnCheckedChangeListener muteCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showProgress();
            setMuteTeam(isChecked);
        }
    };

    /**
     * A non-empty freeze hour other than "00:00:00" shows the mute or unmute message and locks the
     * switch. Example: "00:00:00" or empty hides the message and leaves the switch usable.
     */
    private void updateMuteState() {
        if (team != null && !TextUtils.isEmpty(team.getMuteFreezedHour()) && !team.getMuteFreezedHour().equals("00:00:00")) {
            if (team.isMuted()) {
                muteMessageText.setText(getString(R.string.teamprofile_mute_team_message, team.getMuteFreezedText()));
            } else {
                muteMessageText.setText(getString(R.string.teamprofile_unmute_team_message, team.getMuteFreezedText()));
            }
            muteMessageText.setVisibility(View.VISIBLE);
            setMuteTouchLocked(true);
        } else {
            muteMessageText.setVisibility(View.GONE);
            setMuteTouchLocked(false);
        }
    }

    /**
     * Replaces the switch's touch listener each call; with lock true every touch is consumed, so
     * the switch cannot be toggled until a later call passes false.
     */
    private void setMuteTouchLocked(final boolean lock) {
        muteSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // returning true consumes the touch so the switch cannot be toggled
                return lock;
            }
        });
    }


}
