/*
 * Robolectric tests that drive the app through an AppDriver against a local server, whose JSON
 * data each test edits directly to bring about a spent request budget, a forced logout or
 * maintenance. Each test then waits, with a time limit, for the expected activity to be in front
 * or for a server counter to move. Before launch, setUp clears two static presence fields on
 * ToolbarActivity by reflection, and tearDown stops the server. The helpers read the current
 * session's request count and its limit captcha from the server data, keyed by the session id of
 * the saved user.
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
import android.widget.EditText;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonObject;
import com.torderel.android.ui.activity.AccessDeniedActivity;
import com.torderel.android.ui.activity.ApiLimitExceedActivity;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs A8 and A9: the API-limit lock and its captcha, forced logout, maintenance, online dots. */
@RunWith(RobolectricTestRunner.class)
public class LimitAndPresenceTest {

    /**
     * Made anew in each setUp; it gives access to the app, the server data, the screens and the
     * simulated clock.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // The presence schedule is static on the uptime clock, which restarts with each test here
        // (on a device both live as long as the process): start each test with a fresh schedule.
        for (String field : new String[] {"nextPresenceTime", "presenceFetchPending"}) {
            // The fields are private statics, so setAccessible is needed before set, and the null
            // target in set works because they are static.
            java.lang.reflect.Field f = ToolbarActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            // The zero value depends on the field's type: the long field gets 0L and the other
            // field, which is not long, gets false.
            f.set(null, f.getType() == long.class ? (Object) 0L : (Object) false);
        }
        // The reset comes before launch so that the first presence check of the new app already
        // sees the cleared schedule.
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps it from running past the end of the test.
        driver.server.stop();
    }

    /**
     * Logs in, waits up to 10 s for the main tab screen, and moves the pager to page index 2 with
     * no animation; the 500 ms run lets the tab's views fill before callers use them.
     */
    private Activity logInAliceOnMoreTab() throws Exception {
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        return main;
    }

    /**
     * Precondition: the main screen is on the More tab, where rlLogout lives; the 500 ms run lets
     * the confirmation dialog open before its positive button is taken from ShadowDialog.
     */
    private void tapLogout(Activity main) throws Exception {
        main.findViewById(R.id.rlLogout).performClick();
        driver.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The server keys its per-session maps by this id, so the helpers below only work once a user
     * has logged in.
     */
    private String session() {
        return AppSettings.getCurrentUser().sessionId;
    }

    private int spent() {
        JsonObject used = driver.server.data().getAsJsonObject("requests_used");
        // Gives 0 when the session has no entry yet, for example right after the count has been
        // reset.
        return used.has(session()) ? used.get(session()).getAsInt() : 0;
    }

    private JsonObject limitCaptcha() {
        // The server's current limit captcha for this session; its captcha_id changes with every
        // new captcha, and its code is the answer the test types.
        return driver.server.data().getAsJsonObject("limit_captchas").getAsJsonObject(session());
    }

    private void enterCaptcha(Activity lock, String code) throws Exception {
        ((EditText) lock.findViewById(R.id.etLimitExceedCaptcha)).setText(code);
        lock.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void spentBudgetLocksUntilTheCaptchaIsSolved() throws Exception {
        Activity main = logInAliceOnMoreTab();
        // The session has spent its budget.
        driver.server.data().getAsJsonObject("requests_used")
                .add(session(), driver.server.data().get("request_budget"));

        // The logout request is the first call made after the budget is spent, and the app answers
        // it by showing the lock screen.
        tapLogout(main);
        assertTrue(driver.waitFor(() -> driver.current() instanceof ApiLimitExceedActivity, 10000));
        Activity lock = driver.current();
        assertTrue(lock.findViewById(R.id.imgCaptcha).isShown());
        assertTrue(WBApplication.getInstance().isServerTimeSynced());

        String firstId = limitCaptcha().get("captcha_id").getAsString();
        // A wrong code: the server replaces the captcha, so waiting for a new captcha_id shows the
        // answer has been handled, and the field is then expected to be empty with the screen
        // still open.
        enterCaptcha(lock, "00000");
        assertTrue(driver.waitFor(() -> !limitCaptcha().get("captcha_id").getAsString().equals(firstId), 10000));
        driver.run(500);
        assertEquals("", ((EditText) lock.findViewById(R.id.etLimitExceedCaptcha)).getText().toString());
        assertFalse(lock.isFinishing());

        // The right code is read from the server at this moment because the wrong try above
        // replaced the captcha.
        enterCaptcha(lock, limitCaptcha().get("code").getAsString());
        assertTrue(driver.waitFor(lock::isFinishing, 10000));
        assertFalse(WBApplication.getInstance().isServerTimeSynced());

        // Back on the main screen, its presence poll goes out again and is counted.
        assertEquals(0, spent());
        assertTrue(driver.waitFor(() -> spent() > 0, 40000));
    }

    @Test
    public void forcedLogoutOffersOnlyTheLogoutButton() throws Exception {
        logInAliceOnMoreTab();
        // Putting user id 101 on the forced_logout list makes the server refuse that user's next
        // poll, so nothing happens until a poll comes due.
        driver.server.data().getAsJsonArray("forced_logout").add("101");

        // The next presence poll is answered -32028.
        assertTrue(driver.waitFor(() -> driver.current() instanceof ApiLimitExceedActivity, 40000));
        Activity screen = driver.current();
        // With the captcha block gone, confirm is the only action, and it leads back to the
        // startup screen.
        assertEquals(View.GONE, screen.findViewById(R.id.llApiLimitCaptcha).getVisibility());
        screen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 5000));
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() throws Exception {
        // The flag is set before login, so the login itself meets maintenance and lands on the
        // access-denied screen.
        driver.server.data().addProperty("maintenance", true);
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof AccessDeniedActivity, 10000));
        Activity screen = driver.current();
        // A 200 ms run lets the screen fill in its message before the text is read.
        driver.run(200);
        assertEquals(driver.app.getString(R.string.access_denied_maintenance),
                ((TextView) screen.findViewById(R.id.tv_error_message_1)).getText().toString());
    }

    @Test
    public void presencePollMarksUsersWithASessionOnline() throws Exception {
        Activity main = logInAliceOnMoreTab();
        // A rise in the count over this baseline shows that a presence poll went out.
        int before = spent();
        // The poll names the user shown in the More tab's header; the answer marks her online.
        assertTrue(driver.waitFor(() -> spent() > before, 40000));
        driver.run(500);
        // isExempt("101") turning true is how the answer's online mark shows up in the app's
        // active-user set.
        assertTrue(WBApplication.getActiveUsers().isExempt("101"));
        assertTrue(main.findViewById(R.id.user_img_thumbnail).isShown());
    }
}
