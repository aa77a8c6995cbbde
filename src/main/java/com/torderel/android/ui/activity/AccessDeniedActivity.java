/*
 * Hosts a FragmentAccessDenied inside a frame layout and records whether this screen is currently
 * started. onCreate hands the launching intent's extras to the fragment as its arguments. onStart
 * and onStop flip the static isVisible flag, which can be read without a reference to the
 * activity.
 */
package com.torderel.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.FragmentAccessDenied;

/**
 * @description: This will show access denied screen
 */
public class AccessDeniedActivity extends AppCompatActivity {
    /**
     * Static, so one flag is shared by every instance of this activity; it is true between onStart
     * and onStop.
     */
    public static boolean isVisible;
    @BindView(R.id.fl_access_denined)
    FrameLayout flAccessDenined;

    /**
     * Back only finishes the activity and does not call super, so the default back handling never
     * runs here.
     */
    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_denied);
        ButterKnife.bind(this);


        Bundle extras = getIntent().getExtras();

        Fragment fragment = new FragmentAccessDenied();
        fragment.setArguments(extras);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier one, and the instance built above is dropped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_access_denined, fragment, FragmentAccessDenied.class.getSimpleName()).commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }
}
