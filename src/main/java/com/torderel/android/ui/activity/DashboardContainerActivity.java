/*
 * Shows one dashboard list, chosen by the Destination passed as the "item" intent extra, and
 * exposes that destination through getItem to code that holds this activity.
 */
package com.torderel.android.ui.activity;

import android.os.Bundle;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.DashboardChooserFragment;
import com.torderel.android.ui.fragment.NotificationsListFragment;
import com.torderel.android.ui.fragment.PagedListFragment;
import com.torderel.android.ui.fragment.RequestListFragment;
import com.torderel.android.ui.fragment.TeamMembershipRequestFragment;
import com.torderel.android.ui.fragment.WbRequestListFragment;

public class DashboardContainerActivity extends ToolbarActivity {
    /**
     * Set once in onCreate from the launch intent.
     */
    DashboardChooserFragment.OnDestinationSelectedListener.Destination item;

    public DashboardChooserFragment.OnDestinationSelectedListener.Destination getItem() {
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);
        item = (DashboardChooserFragment.OnDestinationSelectedListener.Destination) getIntent().getSerializableExtra("item");
        PagedListFragment fragment = null;

        // Notifications, rapport requests, team membership requests and rapport suggestions each
        // map to their own PagedListFragment subclass, and the chosen one replaces the container's
        // content.
        switch (item) {
            case NOTIFICATION:
                fragment = new NotificationsListFragment();
                break;
            case RAPPORT_REQUEST:
                fragment = new RequestListFragment();
                break;
            case TEAM_REQUEST:
                fragment = new TeamMembershipRequestFragment();
                break;
            case RAPPORT_SUGGESTION:
                fragment = new WbRequestListFragment();
                break;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
