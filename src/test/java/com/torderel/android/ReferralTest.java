/*
 * Robolectric tests of how the app handles an install-referrer broadcast. referral sends the
 * broadcast with a referrer query whose utm_content value is the invitation code, and invite reads
 * the invitation JSON the app keeps in its preferences. awaitReply polls in real time while
 * running the main looper's due tasks, so the server's reply is handled but timed app work does
 * not move forward.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torderel.android.ui.activity.SplashActivity;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.util.UtilityFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Job B8, install referral: the Play Store's referrer names an invitation code. */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private void referral(String code) {
        // utm_content is the last pair, so any &... inside code becomes further pairs of the
        // referrer.
        driver.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&utm_medium=email&utm_content=" + code));
    }

    private String invite() {
        return UtilityFunctions.getStringPref(driver.app, "invited_user_json");
    }

    /**
     * Waits in real time for the stand-in's reply while the app clock stands still, so that the
     * splash's own 2 s never pass.
     */
    private static boolean awaitReply(BooleanSupplier condition, long realMillis) throws InterruptedException {
        // Checks every 50 ms of real time, up to realMillis. The final check after the loop counts
        // a reply that was handled during the last pass.
        for (long spent = 0; spent < realMillis && !condition.getAsBoolean(); spent += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void referralStoresTheInvitationAndLeavesTheSplashAtOnce() throws Exception {
        referral("inv-dave");
        assertTrue(awaitReply(() -> !invite().isEmpty(), 10000));
        assertTrue(invite().contains("dave@example.com"));
        // 100 ms is far under the splash's 2 s, so the splash has to be left at once and not after
        // its delay.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 100));
        assertEquals("inv-dave", UtilityFunctions.getStringPref(driver.app, "utm_content"));
    }

    /** A pair without '=' after the code ("...&utm_content=inv-dave&x") does not stop the referral. */
    @Test
    public void referrerWithBarePairStillStoresTheInvitation() throws Exception {
        referral("inv-dave&x");
        assertTrue(awaitReply(() -> !invite().isEmpty(), 10000));
        assertTrue(invite().contains("dave@example.com"));
        // Only the code is kept in the preference; the trailing x is dropped.
        assertEquals("inv-dave", UtilityFunctions.getStringPref(driver.app, "utm_content"));
    }

    @Test
    public void unknownCodeOrSignedInUserStoresNoInvitation() throws Exception {
        // An invitation kept from an earlier referral is dropped when the code is refused.
        UtilityFunctions.setStringPref(driver.app, "invited_user_json", "{\"invitee_email\":\"old@example.com\"}");
        referral("no-such-code");
        assertTrue(awaitReply(() -> invite().isEmpty(), 10000));
        // Still on the splash: a refused code does not make it leave early.
        assertTrue(driver.current() instanceof SplashActivity);

        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        referral("inv-dave");
        // Once a user is signed in, a referral stores nothing within 2 s.
        assertFalse(awaitReply(() -> !invite().isEmpty(), 2000));
    }
}
