/*
 * Hosts one team-related screen chosen by the "profile_option" intent extra and places the
 * matching fragment in R.id.container on first creation. Only the VIEW_PROFILE screen gets
 * arguments, which carry the "team_uid" extra through to TeamProfileFragment. Later navigation
 * comes back from TeamProfileFragment through showFragment, which swaps the container's content
 * and records tagged steps on the back stack. onCreate and showFragment share the fragment manager
 * and the last transaction through fields, so onCreate must run before showFragment.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.AboutTeamFragment;
import com.torderel.android.ui.fragment.RequestListFragment;
import com.torderel.android.ui.fragment.TeamMembershipRequestFragment;
import com.torderel.android.ui.fragment.TeamProfileFragment;

public class TeamProfileActivity extends ToolbarActivity implements
        TeamProfileFragment.OnTeamProfileListener {
    Bundle arguments;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    Fragment currentFragment = null;
    TeamProfileOption profileOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_profile);
        // The intent must carry this extra, because a switch on a null enum value throws
        // NullPointerException.
        profileOption = (TeamProfileOption) getIntent().getSerializableExtra(
                "profile_option");
        switch (profileOption) {
            case VIEW_PROFILE:
                arguments = new Bundle();
                arguments.putString("team_uid", getIntent().getStringExtra("team_uid"));
                currentFragment = new TeamProfileFragment();
                currentFragment.setArguments(arguments);
                break;
            case EDIT_BIODETAIL:
                currentFragment = new RequestListFragment();
                break;
            case VIEW_COMMONTEAMS:
                currentFragment = new TeamMembershipRequestFragment();
                break;
            case ABOUT_TEAM:
                currentFragment = new AboutTeamFragment();
                break;
            default:
                break;
        }
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // currentFragment again would stack a second copy; the freshly built one is then not used.
        if (savedInstanceState == null) {
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void showFragment(Fragment nextFragment, String tag) {
        // Pops back to the entry named tag, keeping that entry on top, and reports whether
        // anything was popped. With a null tag nothing is popped and nextFragment is added.
        Boolean fragmentPopped = tag != null && fragmentManager.popBackStackImmediate(tag, 0);

        if (!fragmentPopped) { //fragment not in back stack, create it.
            fragmentTransaction = fragmentManager.beginTransaction();
            // Each replacement is tagged with the fragment's own toString(). Only calls with a
            // non-null tag become back-stack entries, so Back cannot undo an untagged switch.
            fragmentTransaction.replace(R.id.container, nextFragment, nextFragment.toString());
            if (null != tag)
                fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Toolbar onSessionExpired() {
        // Hands back the toolbar field inherited from ToolbarActivity.
        return toolbar;
    }

    /**
     * Each constant carries a fixed code from 1 to 4; the activity switches on the constant
     * itself, not on the code.
     */
    public enum TeamProfileOption {
        VIEW_PROFILE(1), EDIT_BIODETAIL(2), VIEW_COMMONTEAMS(3), ABOUT_TEAM(4);
        private final int code;

        private TeamProfileOption(int code) {
            this.code = code;
        }
    }

}
