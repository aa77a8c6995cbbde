/*
 * Toolbar screen that hosts one CompanyProfileFragment, chosen by the profile_option intent extra.
 * Only VIEW_PROFILE exists; it passes the company_alias extra to the fragment as its argument
 * bundle. The fragment is added to the container on first creation only. The fragment gets the
 * toolbar back through onSessionExpired.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.CompanyProfileFragment;

public class CompanyProfileActivity extends ToolbarActivity implements CompanyProfileFragment.CompanyProfileListener {
    Fragment fragment = null;
    CompanyProfileActivity.ProfileOption profileOption;
    FragmentManager fragmentManager;
    FragmentTransaction transaction;
    Bundle arguments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The switch below unboxes this enum, so a missing profile_option extra yields null and a
        // NullPointerException.
        profileOption = (CompanyProfileActivity.ProfileOption) getIntent().getSerializableExtra("profile_option");

        switch (profileOption) {
            case VIEW_PROFILE:
                arguments = new Bundle();
                arguments.putString("company_alias", getIntent().getStringExtra("company_alias"));
                fragment = new CompanyProfileFragment();
                fragment.setArguments(arguments);
                break;
        }
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the earlier fragment, so the instance just
        // built is not added.
        if (savedInstanceState == null) {
            transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, fragment).commit();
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
    public Toolbar onSessionExpired() {
        // Hands back the toolbar inherited from ToolbarActivity.
        return toolbar;
    }

    public enum ProfileOption {
        VIEW_PROFILE(1);

        private final int code;

        ProfileOption(int code) {
            this.code = code;
        }

    }

}
