/*
 * Creation host, a SwitchActivity, that starts on one of three fragments chosen by the
 * create_option extra and swaps more fragments in on request. showFragment and
 * showDueDateConflicts replace the container and push back-stack entries. teamFragment,
 * teamMembersFragment and currentFragment record which screens exist, so Back can route inside the
 * member picker or close the type and name lists. teamName and teamType are cached here and pushed
 * back into the CreateTeamFragment when a sub screen closes. Results of activities started from
 * onModeChanged are forwarded to this activity's caller.
 */
package com.torderel.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.model.DateConflict;
import com.torderel.android.model.WBTeamType;
import com.torderel.android.ui.fragment.AddNewMembersFragment;
import com.torderel.android.ui.fragment.AddTeamMembersFragment;
import com.torderel.android.ui.fragment.CreateTaskFragment;
import com.torderel.android.ui.fragment.CreateTeamFragment;
import com.torderel.android.ui.fragment.EventTypeListFragment;
import com.torderel.android.ui.fragment.TeamNameFragment;
import com.torderel.android.ui.fragment.WBDateConflictFragment;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

public class CreateEventActivity extends SwitchActivity implements
        AddTeamMembersFragment.MembersListener, EventTypeListFragment.TypeChooserCallbacks,
        CreateTaskFragment.DueDateConflictListener, TeamNameFragment.TeamNameListener {
    /**
     * The latest fragment shown that is neither a CreateTeamFragment nor an
     * AddTeamMembersFragment; Back routing checks its type.
     */
    android.support.v4.app.Fragment currentFragment = null;
    /**
     * Holds the conflicts between showDueDateConflicts and the delayed handoff to the conflict
     * fragment.
     */
    private ArrayList<DateConflict> members;

    AddTeamMembersFragment teamMembersFragment;
    FragmentManager fragmentManager;
    FragmentTransaction transaction;

    CreateTeamFragment teamFragment;
    AddNewMembersFragment newMembersFragment;
    private CreateEventActivity.CreateOption createOption;

    WBDateConflictFragment dateConflictFragment;

    /**
     * Back is routed in order. A visible member picker inside a team flow goes back within itself.
     * A visible name or type list inside a team flow closes through onClosed, which restores the
     * cached name and type. Anything else cancels the activity.
     */
    @Override
    public void onBackPressed() {
        UtilityFunctions.hideKeyboard(CreateEventActivity.this);
        if (teamMembersFragment != null && teamMembersFragment.isVisible() && teamFragment != null) {
            teamMembersFragment.goBack();
        } else if (currentFragment != null && currentFragment instanceof TeamNameFragment && currentFragment.isVisible() && teamFragment != null) {
            onClosed();
        } else if (currentFragment != null && currentFragment instanceof EventTypeListFragment && currentFragment.isVisible() && teamFragment != null) {
            onClosed();
        } else {

            Intent i = new Intent();
            // back_type 2 marks a plain back. CreateNewActivity closes itself on a cancelled
            // request 100 only when back_type is 1, so this value leaves that menu open.
            i.putExtra("back_type", 2);
            setResult(Activity.RESULT_CANCELED, i);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);
        Bundle bundle;


        bundle = new Bundle();

        teamName = "";

        // A missing create_option extra is null here, and the switch below then throws
        // NullPointerException.
        createOption = (CreateEventActivity.CreateOption) getIntent().getSerializableExtra("create_option");

        switch (createOption) {
            case EDIT_TYPE:
                currentFragment = new EventTypeListFragment();
                // listType is compared ignoring case. Any other value, or none, commits no
                // fragment, and the container stays empty.
                if (getIntent().getStringExtra("listType") != null &&
                        getIntent().getStringExtra("listType").equalsIgnoreCase("EventType")) {
                    bundle.putString("listType", "EventType");
                    currentFragment.setArguments(bundle);
                    commitFragment();
                } else if (getIntent().getStringExtra("listType") != null &&
                        getIntent().getStringExtra("listType").equalsIgnoreCase("TeamType")) {
                    bundle.putString("listType", "TeamType");
                    // isFromTeamList is copied only when present, so the fragment's bundle has no
                    // such key when the caller did not set it.
                    if (getIntent().hasExtra("isFromTeamList")) {
                        bundle.putBoolean("isFromTeamList", getIntent().getBooleanExtra("isFromTeamList", false));
                    }
                    currentFragment.setArguments(bundle);
                    commitFragment();
                }
                break;
            case EDIT_MEMBERS:
                currentFragment = new AddNewMembersFragment();
                newMembersFragment = (AddNewMembersFragment) currentFragment;
                bundle.putString("team_uid", getIntent().getStringExtra("team_uid"));
                bundle.putString("team_owner_id", getIntent().getStringExtra("team_owner_id"));
                currentFragment.setArguments(bundle);
                commitFragment();
                break;
            case ADD_READERS:
                currentFragment = new AddTeamMembersFragment();
                teamMembersFragment = (AddTeamMembersFragment) currentFragment;
                bundle.putString("create_object", "Task");
                bundle.putBoolean("isTeamSelected", getIntent().getBooleanExtra("isTeamSelected", false));
                currentFragment.setArguments(bundle);
                commitFragment();
        }
    }

    /**
     * The first fragment is added without a back-stack entry, so Back from it reaches the
     * activity's own handling. This is also where fragmentManager is set, and showFragment relies
     * on it.
     */
    private void commitFragment() {
        fragmentManager = getSupportFragmentManager();
        transaction = newTransaction();
        transaction.add(R.id.container, currentFragment).commit();
    }

    @Override
    public void showFragment(android.support.v4.app.Fragment fragmentClass, String tag) {
        // Pops back to the entry named tag and keeps it on top. If such an entry exists, no new
        // transaction is made, even though the fields below now point at the passed instance.
        boolean fragmentPopped = fragmentManager.popBackStackImmediate(tag, 0);
        boolean isTeamFragment = fragmentClass instanceof CreateTeamFragment;
        boolean isTeamMembersFragment = fragmentClass instanceof AddTeamMembersFragment;
        if (isTeamFragment) {
            teamFragment = (CreateTeamFragment) fragmentClass;
        } else if (isTeamMembersFragment) {
            teamMembersFragment = (AddTeamMembersFragment) fragmentClass;
        } else {
            currentFragment = fragmentClass;
        }

        // The fragment's toString is its fragment tag and tag names the back-stack entry, so a
        // later showFragment with the same tag pops back here.
        if (!fragmentPopped) {
            transaction = newTransaction();
            transaction.replace(R.id.container, fragmentClass, fragmentClass.toString());
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    }

    public ArrayList<DateConflict> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<DateConflict> members) {
        this.members = members;
    }

    /**
     * Stores the conflicts, passes the task JSON as a string plus the flags in the arguments, and
     * shows the conflict fragment on the back stack.
     */
    @Override
    public void showDueDateConflicts(ArrayList<DateConflict> members, JSONObject taskDetails, String tag, final String messageAlias, boolean isDoerSave) {
        setMembers(members);
        dateConflictFragment = new WBDateConflictFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("addTaskJson", taskDetails.toString());
        bundle.putBoolean("isDoerSave", isDoerSave);
        bundle.putString("alias", messageAlias);
        dateConflictFragment.setArguments(bundle);
        transaction = newTransaction();
        transaction.replace(R.id.container, dateConflictFragment, dateConflictFragment.toString());
        transaction.addToBackStack(tag);
        transaction.commit();


        // commit runs asynchronously, so the conflict list is handed over 500 ms later instead of
        // at once. getMembers is read when the runnable runs, so a setMembers call before then
        // changes what is delivered.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dateConflictFragment.setConflicts(getMembers());
            }
        }, 500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both preference strings are reset to empty whenever this activity is destroyed.
        UtilityFunctions.setStringPref(CreateEventActivity.this, "teamName_bug", "");
        UtilityFunctions.setStringPref(CreateEventActivity.this, "teamType_bug", "");
    }

    /**
     * onBackPressed first closes the type list through onClosed, which reapplies the cached
     * values. Then the chosen type and the cached name are set; the teamType field itself is not
     * updated.
     */
    @Override
    public void selectTeamType(WBTeamType teamType) {
        onBackPressed();
        if (teamFragment != null) {
            teamFragment.setTeamType(teamType);
            teamFragment.setTeamName(teamName);
        }
    }

    /**
     * Also stores the transaction in the field. The four fade animations cover enter, exit, and
     * the pop enter and exit.
     */
    public FragmentTransaction newTransaction() {
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
        return transaction;
    }

    /**
     * The parameter shadows the teamName field, so the fragment gets the new name while the cached
     * field keeps its old value.
     */
    @Override
    public void onTeamNameEntered(String teamName) {
        onBackPressed();
        if (teamFragment != null) {
            teamFragment.setTeamName(teamName);
            teamFragment.setTeamType(teamType);
        }
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    @Override
    public void onClosed() {

        // Calls super so this class's Back routing is skipped: onBackPressed can call onClosed,
        // and calling it from here would recurse. Empty cached values are not applied, so they
        // never overwrite what the team fragment holds.
        super.onBackPressed();
        if (teamFragment != null) {
            if (!TextUtils.isEmpty(teamName))
                teamFragment.setTeamName(teamName);
            if (teamType != null && !TextUtils.isEmpty(teamType.getValue()))
                teamFragment.setTeamType(teamType);
        }
    }

    public void setTeamType(WBTeamType teamType) {
        this.teamType = teamType;
    }

    private String teamName;
    private WBTeamType teamType;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The navigation icon goes back inside the member picker only when currentFragment is that
        // picker. This holds only when the activity started with ADD_READERS, because showFragment
        // stores pickers in teamMembersFragment alone.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment != null && currentFragment == teamMembersFragment && teamMembersFragment.isVisible()) {
                    teamMembersFragment.goBack();
                } else {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Each mode starts another activity with request code 123, whose result onActivityResult
     * passes on to this activity's caller.
     */
    @Override
    protected void onModeChanged(CreateTaskActivity.CreateMode mode) {

        switch (mode) {
            case CREATE_EVENT:

                Intent intent = new Intent(this, CreateEventActivity.class);
                intent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
                intent.putExtra("listType", "EventType");
                startActivityForResult(intent, 123);
                break;
            case CREATE_TASK:

                Intent intent1 = new Intent(this, CreateTaskActivity.class);
                intent1.putExtra("initReaders", true);
                intent1.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_TASK);
                startActivityForResult(intent1, 123);
                break;
            case CREATE_MESSAGE:

                Intent intent2 = new Intent(this, CreateTaskActivity.class);
                intent2.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_MESSAGE);
                startActivityForResult(intent2, 123);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This forwarding does not return, so the checks below still run and may call setResult
        // and finish a second time with the same values.
        if (getCurrentMode() != CreateTaskActivity.CreateMode.CREATE_EVENT) {
            setResult(resultCode, data);
            finish();
        }

        // -1 equals Activity.RESULT_OK, so request 101 ends this activity with RESULT_OK and the
        // returned data.
        if (requestCode == 101 && resultCode == -1) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == 123) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }



    }

    public enum CreateOption {
        EDIT_TYPE(1),
        EDIT_MEMBERS(2),
        ADD_READERS(3);

        private final int code;

        CreateOption(int code) {
            this.code = code;
        }

    }


}
