/*
 * Hosts one of three screens picked by the integer "more_option" extra. Option 1 is the event
 * listing with an unlocked left filter drawer, and options 2 and 3 are the rapports page and the
 * team list, both with the drawer locked shut and an up arrow. The drawer's DrawerFragment comes
 * from the layout, and the filter and team-filter callbacks either toggle its expanded panel or
 * close it. onCreate shows the fragment, and onPostCreate builds the drawer toggle and applies the
 * per-option drawer state. For events opened with a team uid, the uid is stored in filterState and
 * a TeamSelection is posted on the application bus.
 */
package com.torderel.android.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.filterpanel.DrawerFragment;
import com.torderel.android.filterpanel.FilterPanelFragment;
import com.torderel.android.filterpanel.TeamFilterFragment;
import com.torderel.android.listings.event.EventListingFragment;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.model.TeamSelection;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.fragment.AboutRapportsFragment;
import com.torderel.android.ui.fragment.TeamListFragment;
import com.torderel.android.ui.view.SnackbarHelper;

public class MoreTabActivity extends ToolbarActivity implements FilterPanelFragment
        .OnFilterActionListener, TeamFilterFragment.OnCloseListener, EventListingFragment
        .OnFragmentInteractionListener {
    private SnackbarHelper snackbarHelper;
    /**
     * Filter state for this screen; it starts empty on every create and takes the team uid when
     * events open for a team.
     */
    public TaskFilter filterState;
    int moreOption;
    Fragment currentFragment = null;
    FragmentManager fragmentManager;
    FragmentTransaction transaction;
    DrawerLayout drawerLayout;
    private DrawerFragment drawerFragment;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public void onFilterAction(String category, String action) {
        // "SWITCH_FRAGMENT" swaps the drawer panel. Any other action closes the drawer at the left
        // edge.
        if (action.equals("SWITCH_FRAGMENT")) {
            drawerFragment.toggleExpansion();
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onClose() {
        // Closing the team filter toggles the drawer panel back, as a SWITCH_FRAGMENT action does.
        drawerFragment.toggleExpansion();
    }

    public void setMoreOption(int option) {
        moreOption = option;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moretab);
        snackbarHelper = new SnackbarHelper(this);
        filterState = new TaskFilter();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerMoreTab);
        drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id
                .nav_fragment);
        // Defaults to 0, which matches no case, so no fragment is shown and no title is set.
        setMoreOption(getIntent().getIntExtra("more_option", 0));

        switch (moreOption) {
            case 1:
                currentFragment = new EventListingFragment();
                setTitle(getString(R.string.home_tab_events));
                showFragment();
                setDrawerEnabled(true);
                if (getIntent().hasExtra("team_uid")) {
                    final TeamSelection selection = new TeamSelection();
                    String teamUid = getIntent().getStringExtra("team_uid");
                    String teamName = getIntent().getStringExtra("team_name");

                    WBTeam newTeam = new WBTeam();
                    newTeam.setUid(teamUid);
                    newTeam.setName(teamName);
                    selection.setTeam(newTeam);
                    filterState.setTeamUid(teamUid);
                    selection.setTeamId("Events");

                    // Posting defers the bus event until after onCreate returns, behind the
                    // fragment commit queued just before it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WBApplication.getInstance().getBus().post(selection);
                        }
                    }, 0);
                }
                break;
            case 2:
                currentFragment = new AboutRapportsFragment();
                setTitle(getString(R.string.home_tab_rapport));
                showFragment();
                break;
            case 3:
                currentFragment = new TeamListFragment();
                setTitle(getString(R.string.home_tab_team));
                showFragment();
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; back leaves the screen only when the drawer is already
        // closed.
        if (drawerFragment != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void showFragment() {
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, currentFragment).commit();
    }

    private void setDrawerEnabled(boolean enabled) {
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout
                .LOCK_MODE_LOCKED_CLOSED);
        // onCreate reaches this for option 1 before onPostCreate has made a toggle, hence the lazy
        // creation; onPostCreate then replaces it with a new one.
        if (drawerToggle == null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.app_name, R.string.app_name);
        }

        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Up is hidden by default and shown again below only for options 2 and 3.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // When the drawer indicator is disabled, as for options 2 and 3, the navigation button
        // goes through onBackPressed, which closes an open drawer first.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Re-applies the per-option drawer state on the toggle built above.
        switch (moreOption) {
            case 1:
                setDrawerEnabled(true);
                break;
            case 2:
                setDrawerEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            case 3:
                setDrawerEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
        }
    }

    @Override
    public Toolbar onSessionExpired() {
        return toolbar;
    }
}
