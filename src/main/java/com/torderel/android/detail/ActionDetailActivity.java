/*
 * Hosts ActionDetailFragment and opens sub-views over it: subtasks, read-by and review lists, and
 * user selection. The mode field records which layer is showing (0 for the main view, 1 for a
 * sub-view, 10 for user selection) and survives recreation through saved state. Back presses act
 * by mode: from the main view they return the fragment's data to the caller, from selection they
 * ask for confirmation when users are picked, and otherwise they restore the title and menu. The
 * activity also answers notification checks by message uid and forwards selected users to the
 * fragment.
 */
package com.torderel.android.detail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.api.SocketManager;
import com.torderel.android.AppSettings;
import com.torderel.android.gcm.NotificationUtils;
import com.torderel.android.model.Contact;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.callbacks.ActionListener;
import com.torderel.android.ui.callbacks.ResultListener;
import com.torderel.android.ui.callbacks.ValueListener;
import com.torderel.android.ui.fragment.ReadByListFragment;
import com.torderel.android.ui.fragment.SelectUsersFragment;
import com.torderel.android.ui.fragment.SubtaskListFragment;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class ActionDetailActivity extends ToolbarActivity implements NotificationUtils.BundleCheck, ResultListener, ValueListener, ActionListener,
        SelectUsersFragment.UserSelectionListener {
    /**
     * The main fragment, found again by the tag "action_detail" after recreation.
     */
    ActionDetailFragment fragment;
    /**
     * Takes 0 for the main view, 1 for a sub-view and 10 for user selection; onBackPressed
     * branches on it.
     */
    private int mode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 303 go straight to the fragment; all other codes go to the
        // default handling.
        if (requestCode == 303) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_action_detail);
        // A new fragment instance is made on first creation; on recreation the restored one is
        // reused. onPostCreate, accept() and the back handling all use this field.
        if (savedInstanceState != null) {
            fragment = (ActionDetailFragment) getSupportFragmentManager().findFragmentByTag("action_detail");
        }
        if (fragment == null) {
            fragment = new ActionDetailFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, "action_detail")
                    .commit();
        }

        // The offline flag is reset even in strict mode, where no SocketManager is created here.
        SocketManager.setOffline(false);
        if (!AppSettings.isStrictMode()) {
            new SocketManager<>();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the layer that was open; the default 0 means the main view.
        mode = savedInstanceState.getInt("mode", 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Tapping the toolbar opens the readers list only while the main view is showing.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == 0) {
                    fragment.openReaders();
                }
            }
        });

        Intent intent = getIntent();
        // The null check opens the video call link only on first creation, so recreating the
        // activity does not launch the browser again.
        if (savedInstanceState == null && intent.hasExtra("video_call_id")) {
            String appearInUrl = UtilityFunctions.buildAppearInUrl(intent.getStringExtra("video_call_id"));
            Uri appearInUri = Uri.parse(appearInUrl);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, appearInUri);
            startActivity(browserIntent);
        }
    }

    @Override
    public void openSubtasks(String fileId, int startPos) {
        // Uses replace instead of add, so the main fragment's view is removed until the back stack
        // pops it.
        SubtaskListFragment newFragment = new SubtaskListFragment();
        Bundle args = new Bundle();
        args.putString("id", fileId);
        // The start position is passed under the key "noOfSubtasks".
        args.putInt("noOfSubtasks", startPos);
        newFragment.setArguments(args);

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, newFragment)
                .addToBackStack((String) null)
                .commit();

        enterSubView();
    }

    private void enterSubView() {
        // Marks a sub-view as open so the next back press takes the sub-view branch.
        mode = 1;
        fragment.hideSubTaskMenu();
    }

    @Override
    public void openReadByList(String fileId, ContactMember author) {
        ReadByListFragment newFragment = new ReadByListFragment();
        Bundle args = new Bundle();
        args.putString("id", fileId);
        // Needs a non-null author, whose user id is sent as the poster uid; the review type is
        // fixed to "read".
        args.putString("poster_uid", author.getUserId());
        args.putString("review_type", "read");
        newFragment.setArguments(args);

        // Add this fragment to the fragment_container view,
        // and add the transaction to the back stack so the user can navigate back
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, newFragment)
                .addToBackStack((String) null)
                .commit();

        enterSubView();
    }

    @Override
    public void openReviewList(String fileId, String reviewType) {
        ReadByListFragment newFragment = new ReadByListFragment();
        Bundle args = new Bundle();
        args.putString("id", fileId);
        // Passes the caller's review type and no poster uid, unlike openReadByList.
        args.putString("review_type", reviewType);
        newFragment.setArguments(args);

        // Add this fragment to the fragment_container view,
        // and add the transaction to the back stack so the user can navigate back
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, newFragment)
                .addToBackStack((String) null)
                .commit();

        enterSubView();
    }

    @Override
    public void onSubViewOpened() {
        // Sub-views opened by other components also switch the mode and hide the subtask menu.
        enterSubView();
    }

    @Override
    public void onBackPressed() {
        if (mode == 0) {
            Bundle bundle = new Bundle();
            Intent data = new Intent();

            // The keys are what the caller reads: "is_favorite" carries the first item's title and
            // "new_doer" its doer date.
            if (fragment.hasItems()) {
                bundle.putLong("unread_count", fragment.getLoadedCount());
                bundle.putString("is_favorite", fragment.getFirstItemTitle());
                bundle.putBoolean("is_deleted", fragment.isFirstDeleted());
                bundle.putSerializable("new_doer", fragment.getFirstDoerDate());
                bundle.putBoolean("is_muted", fragment.firstItemHasFlag());

                data.putExtras(bundle);
                setResult(RESULT_OK, data);
            } else {
                // With no items the caller gets a canceled result and no data.
                setResult(RESULT_CANCELED);
            }
            super.onBackPressed();
        } else if (mode == 10) {
            if (fragment.hasSelectedUsers()) {
                // The dialog cannot be dismissed by tapping outside it; OK pops the selection and
                // returns to the main view, and Cancel leaves the selection open.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.attachment_back_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Qualified super calls the activity's default back handling from
                                // the anonymous listener, bypassing this mode logic.
                                ActionDetailActivity.super.onBackPressed();
                                exitSubView();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder
                        .create()
                        .show();
            } else {
                super.onBackPressed();
                exitSubView();
            }
        } else {
            // Any other mode (a sub-view) restores the title and mode 0 before popping the back
            // stack.
            fragment.updateTitle();
            exitSubView();
            super.onBackPressed();
        }
    }

    private void exitSubView() {
        mode = 0;
        // Restores the subtask menu that enterSubView hid.
        fragment.refreshSubTaskMenu();
    }

    @Override
    public boolean accept(Bundle extras) {
        String uid = extras.getString(NotificationUtils.uidKey);
        // True only when the notification's uid equals the message shown; a missing uid gives
        // false.
        return uid != null && uid.equals(fragment.getMessageUid());
    }


    @Override
    public void onSelectionViewOpened() {
        // Mode 10 makes the next back press check for selected users.
        mode = 10;
        fragment.hideSubTaskMenu();
    }

    @Override
    public void onSelectionViewClosed() {
        exitSubView();
    }

    @Override
    public void onUsersSelected(ArrayList<Contact> users, WBTeam team) {
        fragment.sendTeamMessage(users, team);
    }
}
