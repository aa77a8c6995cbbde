package com.torderel.android.ui.activity;

import android.os.Bundle;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.TaskReadersFragment;

/**
 * Lists the readers (members and guests) of a task in a TaskReadersFragment. The extras that
 * ActivityLauncher puts on the intent ("is_has_remove_guest_rights", "poster", "is_team",
 * "is_event") become the fragment's arguments; "Team_name" and "Team_category" are shown as title
 * and subtitle.
 */
public class WBTaskReadersActivity extends ToolbarActivity {

    /**
     * The task whose readers are listed, read by TaskReadersFragment.
     */
    public String messageId;
    /**
     * The label of the guests group, read by TaskReadersAdapter; empty keeps the default label.
     */
    public String guestAlias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_readers);
        messageId = getIntent().getStringExtra("Message_ID");
        guestAlias = getIntent().getStringExtra("guest_alias");

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            TaskReadersFragment fragment = new TaskReadersFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("Team_name"));
        setSubtitle(getIntent().getStringExtra("Team_category"));
    }
}
