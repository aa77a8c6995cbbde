/*
 * Runs one step of a verification flow picked by the "profile_option" intent extra and places the
 * matching fragment in R.id.container on first creation. For VIEW_VERIFY_PIN_VIA_EMAIL it passes
 * every intent extra on to the fragment and copies two flags into public fields. Fragments move
 * the flow forward through openFragment, which reuses a tagged back-stack entry when one exists.
 * Back closes the whole activity while an email verification screen is on top; otherwise it falls
 * back to normal back-stack handling.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.equiis.collaborator.R;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.ui.fragment.EnterPinFragment;
import com.torderel.android.ui.fragment.ResendPinViaEmailFragment;
import com.torderel.android.ui.fragment.SelectWhereYouWorkFragment;
import com.torderel.android.ui.fragment.UserProfileFragment;
import com.torderel.android.ui.fragment.VerifyEmailPromptFragment;
import com.torderel.android.ui.fragment.VerifyEmailSuccessFragment;
import com.torderel.android.ui.fragment.VerifyPinViaEmailFragment;
import com.torderel.android.ui.fragment.WelComeTorderelSubUserFragment;

public class VerifyEmailActivity extends ToolbarActivity implements UserProfileFragment.FragmentListener {

    /**
     * Both flags are public and are set from the intent only in VIEW_VERIFY_PIN_VIA_EMAIL mode;
     * every other mode keeps the defaults true and false.
     */
    public boolean needToShowBack = true;
    public boolean addFromTask = false;
    Toolbar toolbar3;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    Fragment currentFragment = null;
    VerifyEmailOption profileOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        UtilityFunctions.hideKeyboard(this);

        profileOption = (VerifyEmailOption) getIntent().getSerializableExtra("profile_option");
        switch (profileOption) {
            case VIEW_ENTER_PIN:
                currentFragment = new EnterPinFragment();
                break;
            case VIEW_VERIFY_PIN_VIA_EMAIL:
                currentFragment = new VerifyPinViaEmailFragment();
                // Hands the whole extras bundle to the fragment as its arguments, so every extra
                // the caller set is visible to it.
                currentFragment.setArguments(getIntent().getExtras());
                needToShowBack = getIntent().getBooleanExtra("need_to_show_back", true);
                addFromTask = getIntent().getBooleanExtra("addFromTask", false);
                break;
            case VIEW_WELCOME_SUBUSER:
                currentFragment = new WelComeTorderelSubUserFragment();
                break;
            case VIEW_SELECT_WORK:
                currentFragment = new SelectWhereYouWorkFragment();
                break;
            // Any other value, including VIEW_VERIFYMOBILE, has no screen here, so the activity
            // finishes. The return is needed so a null fragment is never added. A null extra still
            // throws NullPointerException at the switch, before this branch is reached.
            default:
                finish();
                return;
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
        // Reuses an entry already named tag instead of adding a duplicate. A null tag never pops,
        // so nextFragment is always shown.
        Boolean fragmentPopped = tag != null && fragmentManager.popBackStackImmediate(tag, 0);

        // A successful pop has already left the tagged fragment on top, so nothing more is done.
        if (!fragmentPopped) { //fragment not in back stack, create it.
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, nextFragment, nextFragment.toString());
            if (null != tag)
                fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Required by UserProfileFragment.FragmentListener; this activity has no state for it to
     * change.
     */
    @Override
    public void refreshCaptcha() {

    }

    @Override
    public void onBackPressed() {
        // Tests the fragment currently shown in the container rather than the starting screen.
        Fragment topFragment = fragmentManager.findFragmentById(R.id.container);
        // These four screens close the activity at once and skip any back-stack entries beneath
        // them. For any other screen, such as PIN entry or work selection, super pops the latest
        // entry, or finishes when none is left.
        if (topFragment instanceof VerifyPinViaEmailFragment
                || topFragment instanceof ResendPinViaEmailFragment
                || topFragment instanceof VerifyEmailPromptFragment
                || topFragment instanceof VerifyEmailSuccessFragment)
            finish();
        else
            super.onBackPressed();
    }

    @Override
    public Toolbar onSessionExpired() {
        return toolbar;
    }

    public enum VerifyEmailOption {
        VIEW_VERIFYMOBILE(1), VIEW_ENTER_PIN(2), VIEW_WELCOME_SUBUSER(3), VIEW_VERIFY_PIN_VIA_EMAIL(4), VIEW_SELECT_WORK(5);
        private final int code;

        private VerifyEmailOption(int code) {
            this.code = code;
        }
    }

}
