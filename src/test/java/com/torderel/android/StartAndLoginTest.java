/*
 * These tests check the app's first screens. Without a session the app ends on the startup (login)
 * activity, and a right password reaches the tabbed main activity. Logging out from the third tab
 * clears the session, repeated wrong passwords bring up a captcha, and an expired account gets a
 * notice that blocks the list behind it. Each test launches its own driver in setUp and stops its
 * server in tearDown.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs A1, A2, A3, A10, A11: the start, logging in, the captcha, logging out and the expiry notice. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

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

    private WBStartupActivity loginScreen() throws Exception {
        // The cast below relies on this wait having seen a WBStartupActivity.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 5000));
        return (WBStartupActivity) driver.current();
    }

    private void logIn(String email, String password) throws Exception {
        driver.logIn(email, password);
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    @Test
    public void startWithoutSessionOpensLoginAfterSplash() throws Exception {
        WBStartupActivity screen = loginScreen();
        // The e-mail field being visible shows the login form itself is up, not only its activity.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wb_login_et_email_id).getVisibility());
    }

    @Test
    public void loginReachesMainScreen() throws Exception {
        logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @Test
    public void logoutFromMoreTabEndsSessionAndOpensLogin() throws Exception {
        logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        // The logout row asks for confirmation in a dialog, which is then confirmed with its
        // positive button.
        main.findViewById(R.id.rlLogout).performClick();
        driver.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 10000));
        // The session is checked in the app's own store, not only by the screen shown.
        assertFalse(SessionManager.isSignedIn(driver.app));
    }

    @Test
    public void wrongPasswordShowsServerMessageThenCaptcha() throws Exception {
        logIn("alice@example.com", "wrong");
        Activity screen = driver.current();
        // The first wrong password gets the server's message and leaves the user on the login
        // screen.
        assertTrue(driver.waitFor(() -> shows(screen, "The e-mail or password is incorrect."), 10000));
        assertTrue(driver.current() instanceof WBStartupActivity);

        logIn("alice@example.com", "wrong");
        driver.run(2000);
        // This is the third wrong attempt in a row, and the captcha is expected only after it.
        logIn("alice@example.com", "wrong");
        assertTrue(driver.waitFor(() -> {
            View captcha = driver.current().findViewById(R.id.wb_security_img_captcha);
            return captcha != null && captcha.isShown();
        }, 10000));
    }

    @Test
    public void expiredAccountSeesOnlyTheNotice() throws Exception {
        logIn("carol@example.com", "secret123");
        assertTrue(driver.waitFor(() -> {
            View notice = driver.current().findViewById(R.id.tv_expiry_notice_message);
            return notice != null && notice.isShown();
        }, 10000));
        // The main screen's work list behind the notice takes no focus and is hidden from accessibility.
        View list = driver.current().findViewById(R.id.rv_listings);
        // requestFocus returns false when the view cannot take focus.
        assertFalse(list.requestFocus());
        assertFalse(list.isImportantForAccessibility());
    }
}
