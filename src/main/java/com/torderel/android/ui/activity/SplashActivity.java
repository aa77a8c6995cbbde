/*
 * Decides where the app goes on launch. On a fresh create with the IS_FIRST_RUN preference set and
 * a stored session id, it restores that id and at once opens e-mail PIN verification or the tab
 * animation. Otherwise it waits two seconds and opens WBStartupActivity. While alive, it listens
 * on the application bus for a BooleanFlag: true opens WBStartupActivity immediately, and false
 * only drops the subscription.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.model.BooleanFlag;
import com.torderel.android.model.Logger;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

public class SplashActivity extends FragmentActivity {
    /**
     * Static, so it is shared by every instance; it is set on each create and cleared by the first
     * false flag.
     */
    private static boolean splashShown = false;
    private final int delayMillis = 2000;
    private Bus eventBus;
    /**
     * Tracks the bus subscription so that onDestroy unregisters only while it is still registered.
     */
    private boolean registered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the analytics singleton; the returned instance is not kept.
        GoogleAnalytics.getInstance(getApplicationContext());
        eventBus = WBApplication.getInstance().getBus();
        splashShown = true;
        // Registered on the bus on every create. It is unregistered in uriProcessDone, when
        // the flag is false and splashShown is still set, or else in onDestroy.
        eventBus.register(this);
        registered = true;
        // Navigation is scheduled only on a fresh launch; a recreated activity relies on the bus
        // flag alone.
        if (savedInstanceState == null) {
            if (UtilityFunctions.getBooleanPref(getApplicationContext(), "IS_FIRST_RUN")&& !UtilityFunctions.getStringPref(getApplicationContext(), "SESSION_ID").equals("")) {
                // The stored session id is copied into the current user before the sign-in checks
                // read it.
                AppSettings.getCurrentUser().sessionId= UtilityFunctions.getStringPref(getApplicationContext(), "SESSION_ID");
                // A signed-in, synced user whose e-mail verification is pending goes to PIN
                // verification without a back button. Others go to the tab animation.
                if (SessionManager.isSignedInAndSynced(this) && AppSettings.getCurrentUser().verificationPending) {
                    Intent intent = new Intent(this, VerifyEmailActivity.class);
                    intent.putExtra("profile_option", VerifyEmailActivity.VerifyEmailOption.VIEW_VERIFY_PIN_VIA_EMAIL);
                    intent.putExtra("need_to_show_back", false);
                    startActivity(intent);
                    finish();
                } else {
                    openTabAnimation();
                }
            } else {
                // Show the splash screen for 2000 milliseconds and then navigate the user to the
                // next activity.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, WBStartupActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, delayMillis);
            }
        }
    }
    @Subscribe
    public void uriProcessDone(BooleanFlag flag) {
        Logger.logWithCode("SplashActivity", "uriProcessDone opening Startup: " + flag.getValue(), 3);
        // A true flag opens the startup screen now and finishes; a false one only unregisters,
        // leaving any pending timer in place.
        if (flag.getValue()) {
            startActivity(new Intent(this, WBStartupActivity.class));
            finish();
        } else if (splashShown) {
            eventBus.unregister(this);
            registered = false;
            splashShown = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (registered) {
            eventBus.unregister(this);
            registered = false;
        }
        super.onDestroy();
    }

    /**
     * Used when a stored session is resumed without pending verification, and the splash is
     * finished so back does not return to it.
     */
    private void openTabAnimation() {
        startActivity(new Intent(this, WBTabAnimationActivity.class));
        finish();
    }
}
