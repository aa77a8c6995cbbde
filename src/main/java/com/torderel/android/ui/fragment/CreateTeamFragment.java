/*
 * Lets the user review a new team's name, type and members, toggle members' admin marks or remove
 * them, and submit the team to the server. On each resume the member list is reread from the
 * application's shared selection and deduplicated, and the current user is inserted at the top as
 * an admin. The Add Member, name and type rows hand the current state to the host activity and
 * open other fragments through the navigation callbacks. Create builds a numbered JSON map of
 * members and sends it with the type key and name, and a creating flag blocks repeat submissions
 * while that request is pending.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.MemberPickerAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile2;
import com.torderel.android.model.WBTeamType;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.CreateEventActivity;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.SnackbarHelper;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen to review a new team's name, type and members and to create it
 */
public class CreateTeamFragment extends Fragment implements View.OnClickListener, MemberPickerAdapter.OnCountChangedListener {

    @BindView(R.id.llChangeTeamName)
    LinearLayout llChangeTeamName;

    @BindView(R.id.txtChangeTeamName)
    TextView txtChangeTeamName;

    @BindView(R.id.txtTeamName)
    TextView txtTeamName;

    @BindView(R.id.llChangeTeamType)
    LinearLayout llChangeTeamType;

    @BindView(R.id.txtChangeTeamType)
    TextView txtChangeTeamType;

    @BindView(R.id.llAddMember)
    LinearLayout llAddMember;

    @BindView(R.id.txtTeamType)
    TextView txtTeamType;

    @BindView(R.id.txtMemberCount)
    TextView txtMemberCount;

    @BindView(R.id.txtAddMember)
    TextView txtAddMember;

    @BindView(R.id.lvMemmbers)
    ListView lvMembers;

    @BindView(R.id.btnCancelCreateTeam)
    Button btnCancelCreateTeam;

    @BindView(R.id.btnCreateTeam)
    Button btnCreateTeam;

    private View rootView;
    /**
     * Cast from the host in onAttach; it stays null when the host doesn't implement the callbacks,
     * and the row clicks use it to show the next fragment.
     */
    private EventTypeListFragment.TypeChooserCallbacks navigationListener;
    /**
     * Replaced in onResume with the application's selected members; its item list is what the
     * adapter shows and what buildMembersJson sends.
     */
    private PersonPage team;
    private WBTeamType teamType;
    private MemberPickerAdapter memberAdapter;
    private String teamName;
    private SnackbarHelper alertHelper;
    private ProgressDialog progressDialog;
    private Fragment nextFragment;
    /**
     * Set while an addTeam request is pending so that repeated taps on Create send one request;
     * cleared on the size-limit error and in both callback paths.
     */
    private boolean creating;
    private String errorTitle = "Error";
    private WBApplication app;
    private OptionsLayoutBuilder actionMenu;
    private boolean fromTeamList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host doesn't implement TypeChooserCallbacks this cast throws; the exception
            // is only printed, so navigationListener remains null.
            navigationListener = (EventTypeListFragment.TypeChooserCallbacks) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.team = new PersonPage();
        alertHelper = new SnackbarHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        app = WBApplication.getInstance();
        actionMenu = new OptionsLayoutBuilder(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_create_team, container, false);
        ButterKnife.bind(this, rootView);

        // listeners
        llChangeTeamName.setOnClickListener(this);
        llChangeTeamType.setOnClickListener(this);
        llAddMember.setOnClickListener(this);
        btnCancelCreateTeam.setOnClickListener(this);
        btnCreateTeam.setOnClickListener(this);

        // teamType holds the selected team type
        teamType = getArguments().getParcelable("selectedType");
        teamName = getArguments().getString("teamName");
        fromTeamList = getArguments().getBoolean("isFromTeamList",false);
        // setting team name and type
        txtTeamName.setText(teamName);
        txtTeamType.setText(teamType.getValue());

        creating = false;

        lvMembers.setOnItemClickListener(
                new AdapterView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The current user's own row opens no menu, so they cannot demote or
                        // remove themselves.
                        if (!team.getItems2().get(position).getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                            final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

                            ArrayList<OptionsLayoutBuilder.OptionItem> listItems = new ArrayList<>();

                            // The first option depends on the current mark: make admin for
                            // unmarked members, undo admin for marked ones.
                            if (!team.getItems2().get(position).isMarked())
                                listItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.make_admin), null));
                            else
                                listItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.undo_as_admin), null));

                            listItems.add(new OptionsLayoutBuilder.OptionItem(getString(R.string.remove_from_team), null));

                            dialog.setContent(actionMenu.createLayout(listItems,true));

                            // set option choice listener
                            actionMenu.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
                                @Override
                                public void onItemClick(int position1) {
                                    // Option indexes follow the order the items were added above:
                                    // 0 is the admin toggle, 1 is removal.
                                    switch (position1) {
                                        case 0:
                                            if (team.getItems2().get(position).isMarked())
                                                team.getItems2().get(position).setMarked(false);
                                            else
                                                team.getItems2().get(position).setMarked(true);

                                            dialog.dismiss();
                                            memberAdapter.notifyDataSetChanged();
                                            break;

                                        case 1:
                                            // Removal shifts later rows up; onCountChanged is then
                                            // called directly so the header matches the shorter
                                            // list, e.g. two members become one and the text
                                            // switches to the singular string.
                                            team.getItems2().remove(position);
                                            dialog.dismiss();
                                            memberAdapter.notifyDataSetChanged();
                                            onCountChanged(team.getItems2().size());
                                            break;
                                    }
                                }
                            });
                            dialog.show(getActivity().getFragmentManager(), "");
                        }
                    }
                }
        );

        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // retrieve selected team members
        this.team = app.getSelectedMember();

        // take the current user out before deduplicating; it is added back at the top below
        removeSelfFromMembers();
        // here use HashSet to avoid duplication of contact list in team members.
        HashSet<Rapport> itemHashSet = new HashSet<>();
        // Deduplication relies on Rapport's equals and hashCode, and a HashSet keeps no order, so
        // member order after this is not the selection order.
        itemHashSet.addAll(team.getItems2());
        // The list is replaced with a new empty one and refilled from the set, leaving one copy of
        // each equal entry.
        team.setItems(new ArrayList<Rapport>());
        team.getItems2().addAll(itemHashSet);

        // The current user goes back in at index 0, so after each resume they head the list and
        // become the first entry in the JSON sent to the server.
        addSelfToMembers();
        // total mirrors the deduplicated size, e.g. three picked contacts with one duplicate give
        // 2, plus the current user, so 3.
        team.total = team.getItems2().size();
        // configure and set team member adapter
        memberAdapter = new MemberPickerAdapter(getActivity(),
                team, MemberPickerAdapter.Mode.RAPPORT, true, false,true);
        lvMembers.setAdapter(memberAdapter);
        memberAdapter.setCountListener(this);

        // update member count
        if (team.getItems2().size() == 1)
            txtMemberCount.setText(getString(R.string.member_count, team.getItems2().size()));
        else
            txtMemberCount.setText(getString(R.string.members_count, team.getItems2().size()));

        getActivity().setTitle("New team");
        getActivity().setTitle(getString(R.string.reviewteam_screenname));
    }

    Rapport selfMember;
    /**
     * Builds the current user's entry once from the stored profile, marked so it is sent as a
     * moderator, and reuses that same object on later calls.
     */
    private void addSelfToMembers() {

        if(selfMember== null) {
            selfMember = new Rapport();
            UserProfile2 self = AppSettings.getCurrentUser();
            selfMember.setUserId(self.getUserId());
            selfMember.setDisplayName(self.getFirstName()+" "+self.getLastName());
            selfMember.setFirstName(self.getFirstName());
            selfMember.setLastName(self.getLastName());
            selfMember.setAlias(self.getAlias());
            selfMember.setIncluded(false);
            selfMember.setEmail(self.getEmail());
            selfMember.setThumbnailUrl(self.getThumbnailUrl());
            selfMember.setMarked(true);
        }
        team.getItems2().add(0,selfMember);
    }

    /**
     * Takes the current user's entry out of the list; List.remove uses equals, so on the first
     * call the freshly built entry matches an existing item only if Rapport equality covers the
     * fields set here.
     */
    private void removeSelfFromMembers() {


        // Once selfMember exists, it is the same object that addSelfToMembers inserted.
        if(selfMember!=null)
            team.getItems2().remove(selfMember);
        else {
            // build an entry for the current user so it can be removed from the list

            selfMember = new Rapport();
            UserProfile2 self = AppSettings.getCurrentUser();
            selfMember.setUserId(self.getUserId());
            selfMember.setFirstName(self.getFirstName());
            selfMember.setLastName(self.getLastName());
            selfMember.setAlias(self.getAlias());
            selfMember.setIncluded(false);
            selfMember.setEmail(self.getEmail());
            selfMember.setThumbnailUrl(self.getThumbnailUrl());
            selfMember.setMarked(true);

            team.getItems2().remove(selfMember);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // cancel team creation
            case R.id.btnCancelCreateTeam:
                // creating intent to pass data
                Intent dataIntent = new Intent();
                // The cancel result carries back_type 1 and edit_request_code 100 for whoever
                // reads this activity's result.
                dataIntent.putExtra("back_type", 1);
                dataIntent.putExtra("edit_request_code", 100);
                // pass the data and finish activity
                getActivity().setResult(Activity.RESULT_CANCELED, dataIntent);
                getActivity().finish();
                break;

            // create team
            case R.id.btnCreateTeam:
                // Taps are ignored while a previous request is pending.
                if (!creating) {
                    creating = true;
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();

                    // More than 500 entries, the current user included, are rejected locally: 500
                    // go to the server, but 501 show the limit message and re-enable Create.
                    if (team.getItems2().size() > 500) {
                        progressDialog.dismiss();
                        alertHelper.showErrorMessage(errorTitle, getString(R.string.createteam_teammembers_limit));
                        creating = false;
                    } else
                        ApiRequests.addTeam(getActivity(), buildMembersJson(), teamType.getKey(), teamName, new CreateTeamCallback());
                }
                break;

            // modify team members
            case R.id.llAddMember:
                nextFragment = new AddTeamMembersFragment();
                // The current user is taken out before the list is handed on, so the member picker
                // gets only the chosen contacts; onResume adds the user back.
                removeSelfFromMembers();
                // Only CreateEventActivity receives the team, name and type here; with any other
                // host the application's selection is left unchanged.
                if (getActivity() instanceof CreateEventActivity) {
                    app.setSelectedMember(team);
                    ((CreateEventActivity) getActivity()).setTeamName(teamName);
                    ((CreateEventActivity) getActivity()).setTeamType(teamType);
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("editTeamMembers", true);
                bundle.putString("create_object", "Team");
                nextFragment.setArguments(bundle);
                navigationListener.showFragment(nextFragment, getClass().toString());
                break;

            // edit team name
            case R.id.llChangeTeamName:
                nextFragment = new TeamNameFragment();
                bundle = new Bundle();

                // Passes the current name with the edit flag and the type, and stores the type on
                // CreateEventActivity while the name screen is shown.
                bundle.putString("teamName", teamName);
                bundle.putBoolean("isEditName", true);
                bundle.putParcelable("selectedType", teamType);
                nextFragment.setArguments(bundle);

                if (getActivity() instanceof CreateEventActivity)
                    ((CreateEventActivity) getActivity()).setTeamType(teamType);
                navigationListener.showFragment(nextFragment, getClass().toString());
                break;

            // edit team types
            case R.id.llChangeTeamType:
                nextFragment = new EventTypeListFragment();
                bundle = new Bundle();

                // Opens the type list with listType TeamType, the edit flag and the current type,
                // and stores the name on the host activity.
                bundle.putString("listType", "TeamType");
                bundle.putBoolean("isEditType", true);
                bundle.putParcelable("selectedType", teamType);
                nextFragment.setArguments(bundle);

                if (getActivity() instanceof CreateEventActivity)
                    ((CreateEventActivity) getActivity()).setTeamName(teamName);
                navigationListener.showFragment(nextFragment, getClass().toString());
                break;
        }
    }

    /**
     * Builds an object keyed by index strings rather than an array; each entry gets a 1-based id,
     * parent_id 0, the user id, the alias and is_moderator 1 for marked members or 0 otherwise,
     * e.g. the current user plus one unmarked contact give keys "0" with id 1 and is_moderator 1
     * and "1" with id 2 and is_moderator 0.
     */
    private JSONObject buildMembersJson() {
        JSONObject members = new JSONObject();

        ArrayList<Rapport> membersArray = team.getItems2();
        int count = membersArray.size();

        for (int i = 0; i < count; i++) {
            try {
                JSONObject object = new JSONObject();
                Rapport value = membersArray.get(i);

                object.put("id", i + 1);
                object.put("parent_id", 0);
                object.put("user_id", value.getUserId());
                object.put("alias",value.getAlias());
                object.put("is_moderator", value.isMarked() == true ? 1 : 0);
                members.put(i + "", object);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return members;
    }

    @Override
    public void onCountChanged(int count) {

        if (count == 1)
            txtMemberCount.setText(getString(R.string.member_count, count));
        else
            txtMemberCount.setText(getString(R.string.members_count, count));
    }

    /**
     * Updates both the name sent on create and the visible label, so the view must already be
     * bound when the host calls this.
     */
    public void setTeamName(String teamName) {
        this.teamName = teamName;
        txtTeamName.setText(teamName);
    }

    /**
     * Works like setTeamName for the type; a null type throws at getValue.
     */
    public void setTeamType(WBTeamType teamType) {
        this.teamType = teamType;
        txtTeamType.setText(teamType.getValue());
    }

    /**
     * Receives the addTeam response and casts error and data to ApiError and JSONObject, so the
     * request layer must deliver those types.
     */
    private class CreateTeamCallback implements ResponseCallback {

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((JSONObject) data);
        }

        /**
         * Closes the dialog if it is showing, sets RESULT_OK with an intent given
         * edit_request_code 100, then finishes the activity.
         */
        public void handleSuccess(JSONObject data) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            Intent dataIntent = new Intent();
            getActivity().setResult(Activity.RESULT_OK,dataIntent);
            dataIntent.putExtra("edit_request_code", 100);
            getActivity().finish();
            creating = false;
        }

        /**
         * Logs and shows the server message under the error title, and clears creating so the user
         * can try again.
         */
        public void handleError(ApiError error) {
            Log.d("problem sending request", error.message);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            alertHelper.showErrorMessage(getActivity().getString(R.string.error_message_title), error.message);
            creating = false;
        }
    }
}
