/*
 * Shows a user's profile, the same profile opened for picture editing, or a team membership list,
 * picked by the "profile_option" intent extra. In both profile modes the activity works out
 * whether the profile belongs to someone other than the signed-in user and passes that, with the
 * alias, to UserProfileFragment. The fragment can call back through openFragment to swap screens
 * and through refreshCaptcha to raise the isRemoveRapport flag. When Back is pressed with no
 * back-stack entries left, the activity finishes with RESULT_OK and puts that flag in the result
 * intent.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.fragment.TeamMembershipRequestFragment;
import com.torderel.android.ui.fragment.UserProfileFragment;

public class UserProfileActivity extends ToolbarActivity implements UserProfileFragment.FragmentListener {

    public enum UserProfileOption {
        VIEW_PROFILE(1), EDIT_PROFILE_PIC(2), VIEW_COMMONTEAMS(3);
        private final int code;

        private UserProfileOption(int code) {
            this.code = code;
        }
    }

    Bundle arguments;
    Toolbar toolbar2;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    Fragment currentFragment = null;
    UserProfileOption profileOption;
    private String userAlias;
    /**
     * Raised only by refreshCaptcha and reported to the caller in onBackPressed; nothing saves it
     * in the instance state, so recreation resets it.
     */
    private boolean isRemoveRapport = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        profileOption = (UserProfileOption) getIntent().getSerializableExtra("profile_option");
        userAlias = getIntent().getStringExtra("user_alias");

        isRemoveRapport = false;

        switch (profileOption) {
            case VIEW_PROFILE:
                arguments = new Bundle();
                // True when the alias differs from the signed-in user's alias, though an explicit
                // "isFriendProfile" extra overrides it. For example, opening one's own alias gives
                // false unless the intent says true. A missing "user_alias" extra makes equals
                // throw NullPointerException.
                boolean isFriendProfile = !userAlias.equals(
                        AppSettings.getCurrentUser().getAlias());
                arguments.putBoolean("isFriendProfile", getIntent().getBooleanExtra("isFriendProfile", isFriendProfile));
                arguments.putString("user_alias", userAlias);
                currentFragment = new UserProfileFragment();
                currentFragment.setArguments(arguments);
                break;
            case EDIT_PROFILE_PIC:
                arguments = new Bundle();
                isFriendProfile = !(userAlias.equals(AppSettings.getCurrentUser().getAlias()));
                arguments.putBoolean("isFriendProfile", getIntent().getBooleanExtra("isFriendProfile", isFriendProfile));
                arguments.putString("user_alias", userAlias);
                // Same arguments as VIEW_PROFILE plus this flag, which is all that sets the
                // picture-editing mode apart for the fragment.
                arguments.putBoolean("wantToEditProfile", true);
                currentFragment = new UserProfileFragment();
                currentFragment.setArguments(arguments);
                break;
            case VIEW_COMMONTEAMS:
                currentFragment = new TeamMembershipRequestFragment();
                break;
            default:
                break;
        }
        fragmentManager = getSupportFragmentManager();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openFragment(Fragment nextFragment, String tag) {
        // Reuses an entry already named tag instead of adding a duplicate. A null tag pops nothing
        // and always shows nextFragment.
        Boolean fragmentPopped = tag != null && fragmentManager.popBackStackImmediate(tag, 0);

        // When the tag was found, the pop has already left that entry's fragment showing, so no
        // new transaction is built.
        if (!fragmentPopped) { //fragment not in back stack, create it.
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, nextFragment, nextFragment.toString());
            if (null != tag)
                fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void refreshCaptcha() {
        isRemoveRapport = true;
    }

    @Override
    public void onBackPressed() {
        // With no entries left, the activity finishes itself instead of leaving it to the default
        // Back handling, so the caller always receives RESULT_OK and the flag. When entries
        // remain, super pops the latest one.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) { //0 is the number of fragment in the back stack before calling finish.
            Intent intent = new Intent();
            intent.putExtra("is_RemoveRapport", isRemoveRapport);
            setResult(RESULT_OK, intent);
            finish();
        } else
            super.onBackPressed();
    }

    @Override
    public Toolbar onSessionExpired() {
        return toolbar;
    }
}
