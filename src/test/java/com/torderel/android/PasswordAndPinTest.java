/*
 * Robolectric tests of the forgot-password reset, the e-mail PIN check for a user whose
 * verification is pending, and password change, driven through the UI against a local server.
 * Helpers find views on the current activity, type into plain or clearable fields, tap
 * ClickableSpan links, and read the codes the server stored on a user's record or the last captcha
 * it issued. Captcha codes are read just before they are typed, because a refused try makes the
 * server issue a new captcha. Success is checked both on screen and in the server data: a stored
 * password hash, a pending flag or a new PIN.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.ui.activity.WBForgotPasswordHostActivity;
import com.torderel.android.ui.activity.WBSettingsActivity;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.ui.view.WBEditTextClearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/** Jobs A5, A6, A7: forgot password, e-mail verification by PIN, change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndPinTest {

    /**
     * A new driver per test; setUp launches the app without logging in, since each test starts at
     * its own point.
     */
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

    /**
     * Returns the live server record with this exact address, or throws AssertionError carrying
     * the address when there is none.
     */
    private JsonObject user(String email) {
        for (JsonElement e : driver.server.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("email").getAsString().equals(email)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(email);
    }

    /** What the stand-in "e-mailed" to the user under the given key. */
    private String mailed(String email, String key) {
        return user(email).get(key).getAsString();
    }

    /**
     * False when the current activity has no view with this id; isShown also needs the view and
     * all its parents to be visible.
     */
    private boolean showsView(int id) {
        View view = driver.current().findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * A substring match over all texts on the current activity, so a longer message that contains
     * the text also counts.
     */
    private boolean shows(String text) {
        return AppDriver.texts(driver.current()).stream().anyMatch(t -> t.contains(text));
    }

    private void type(int id, String text) {
        View view = driver.current().findViewById(id);
        // The clearable widgets keep their text in an inner view, so the text goes there; any
        // other view must be a TextView or the cast throws ClassCastException.
        if (view instanceof WBAutoCompleteTextClearable) {
            ((WBAutoCompleteTextClearable) view).getAutoCompleteTextView().setText(text);
        } else if (view instanceof WBEditTextClearable) {
            ((WBEditTextClearable) view).getEditText().setText(text);
        } else {
            ((TextView) view).setText(text);
        }
    }

    /** Taps the link over the given words of a text view. */
    private void tapLink(int id, String words) {
        TextView view = driver.current().findViewById(id);
        Spanned text = (Spanned) view.getText();
        // Only spans over the first character of the words are searched: in "Tap to resend a PIN",
        // indexOf gives 7 and the range 7 to 8 is checked.
        int at = text.toString().indexOf(words);
        // The first span found is clicked and the method returns; with no span there, the loop
        // body never runs and the AssertionError follows.
        for (ClickableSpan span : text.getSpans(at, at + 1, ClickableSpan.class)) {
            span.onClick(view);
            return;
        }
        throw new AssertionError("no link over " + words + " in " + text);
    }

    private void tap(int id) {
        driver.current().findViewById(id).performClick();
    }

    /** From the login screen to the forgot-password code screen, for the given address. */
    private void askForResetCode(String email) throws Exception {
        // Waits for the link on the login screen, then for the reset host screen and its next
        // button, fills in the address and the captcha just issued, and ends once the code
        // screen's next button shows.
        assertTrue(driver.waitFor(() -> showsView(R.id.wb_login_tv_forgot_password), 5000));
        tap(R.id.wb_login_tv_forgot_password);
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBForgotPasswordHostActivity
                && showsView(R.id.wb_security_btn_next), 10000));
        type(R.id.wb_login_tryagain_et_email_new, email);
        // The captcha is read when the field is filled, so it is the one the screen has just
        // loaded.
        type(R.id.wb_security_et_security_code, driver.server.lastCaptchaCode());
        tap(R.id.wb_security_btn_next);
        assertTrue(driver.waitFor(() -> showsView(R.id.btn_forgot_code_next), 10000));
    }

    /**
     * Fills the mailed code, the new password twice and the current captcha; the callers then wait
     * for the result themselves.
     */
    private void enterResetCode(String code, String password) {
        type(R.id.wb_forgot_et_security_code_new, code);
        type(R.id.wb_forgot_et_password_new, password);
        type(R.id.wb_forgot_et_password_retype_new, password);
        type(R.id.wb_forot_et_code_new, driver.server.lastCaptchaCode());
        tap(R.id.btn_forgot_code_next);
    }

    /**
     * Passes only if the login reaches the main tab screen within 10 s.
     */
    private void logInToMainScreen(String email, String password) throws Exception {
        driver.logIn(email, password);
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCodeAndTheNewOneLogsIn() throws Exception {
        askForResetCode("alice@example.com");
        // The reset code is read from the user's record at this point, since asking for it is what
        // made the server store it.
        enterResetCode(mailed("alice@example.com", "password_reset_code"), "Fresh#Pass42");
        assertTrue(driver.waitFor(() -> showsView(R.id.wb_forgot_next_new_1), 10000));

        // The success screen's button leads back to startup, and logging in with the new password
        // then shows that the reset took effect.
        tap(R.id.wb_forgot_next_new_1);
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 5000));
        logInToMainScreen("alice@example.com", "Fresh#Pass42");
    }

    @Test
    public void wrongMailedCodeIsRefusedWithANewCaptchaAndThePasswordStays() throws Exception {
        askForResetCode("bob@example.com");
        String firstCaptcha = driver.server.lastCaptchaCode();
        // A wrong code must be refused with a new captcha, leave the code screen open and leave
        // the stored hash equal to StubServer.sha256 of the old password.
        enterResetCode("000000", "Fresh#Pass42");
        assertTrue(driver.waitFor(() -> shows("The security code is incorrect."), 10000));
        assertTrue(showsView(R.id.btn_forgot_code_next));
        assertTrue(driver.server.lastCaptchaCode() != null && !driver.server.lastCaptchaCode().equals(firstCaptcha));
        assertEquals(StubServer.sha256("secret123"), user("bob@example.com").get("password").getAsString());

        // The right code with the new captcha then goes through.
        enterResetCode(mailed("bob@example.com", "password_reset_code"), "Fresh#Pass42");
        assertTrue(driver.waitFor(() -> showsView(R.id.wb_forgot_next_new_1), 10000));
    }

    @Test
    public void pendingUserVerifiesTheEmailByPin() throws Exception {
        // A login whose e-mail is still pending lands on VerifyEmailActivity instead of the main
        // screen.
        driver.logIn("dave@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof VerifyEmailActivity
                && showsView(R.id.btnStartTorderel), 10000));
        type(R.id.etPin, mailed("dave@example.com", "verification_code"));
        tap(R.id.btnStartTorderel);
        // The success view appears only after the server cleared the pending flag, which is
        // checked next on the server and then on the saved user.
        assertTrue(driver.waitFor(() -> showsView(R.id.btn_ok), 10000));
        assertEquals(0, user("dave@example.com").get("is_email_verification_pending").getAsInt());
        // The saved user is no longer pending and keeps its company.
        assertFalse(AppSettings.getCurrentUser().verificationPending);
        assertEquals("Acme Works", AppSettings.getCurrentUser().getCompany().getName());

        tap(R.id.btn_ok);
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @Test
    public void wrongPinBringsACaptchaThatTheNextTryCarries() throws Exception {
        driver.logIn("dave@example.com", "secret123");
        assertTrue(driver.waitFor(() -> showsView(R.id.btnStartTorderel), 10000));
        // A wrong PIN brings up a captcha, so the next try also has to carry that captcha's code.
        type(R.id.etPin, "111111");
        tap(R.id.btnStartTorderel);
        assertTrue(driver.waitFor(() -> shows("The verification code is incorrect.") && showsView(R.id.imgCaptcha), 10000));

        // The right PIN alone is refused with a prompt for the displayed code; the 2 s wait is
        // enough to see it.
        type(R.id.etPin, mailed("dave@example.com", "verification_code"));
        tap(R.id.btnStartTorderel);
        assertTrue(driver.waitFor(() -> shows("Please enter the displayed code"), 2000));
        // With the latest captcha added, the same PIN goes through.
        type(R.id.etCaptcha, driver.server.lastCaptchaCode());
        tap(R.id.btnStartTorderel);
        assertTrue(driver.waitFor(() -> showsView(R.id.btn_ok), 10000));
    }

    @Test
    public void resentPinReplacesTheOldOne() throws Exception {
        driver.logIn("dave@example.com", "secret123");
        // The old PIN is read before the resend so the replacement can be told apart from it.
        assertTrue(driver.waitFor(() -> showsView(R.id.tv_resend), 10000));
        String oldPin = mailed("dave@example.com", "verification_code");
        // The resend link is a span inside tv_resend, so it is tapped through tapLink, not with
        // performClick.
        tapLink(R.id.tv_resend, "resend a PIN");
        assertTrue(driver.waitFor(() -> showsView(R.id.imgCaptcha) && showsView(R.id.btnProceed), 10000));
        type(R.id.etCaptcha, driver.server.lastCaptchaCode());
        tap(R.id.btnProceed);
        // btn_verifynow shows once the server has stored a new PIN, so newPin is read only after
        // it appears.
        assertTrue(driver.waitFor(() -> showsView(R.id.btn_verifynow), 10000));
        String newPin = mailed("dave@example.com", "verification_code");
        assertTrue(!newPin.equals(oldPin));

        // Verify now returns to the PIN entry screen.
        tap(R.id.btn_verifynow);
        assertTrue(driver.waitFor(() -> showsView(R.id.btnStartTorderel), 5000));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        // Change password is reached from the More tab, page index 2, after a normal login.
        logInToMainScreen("alice@example.com", "secret123");
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(R.id.rlChangePassword).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBSettingsActivity
                && showsView(R.id.btnChangePassword), 10000));
        Activity settings = driver.current();
        type(R.id.wbOldPassword, "secret123");
        type(R.id.wbNewPassword, "Brand#New77");
        type(R.id.wbRetypeNewPassword, "Brand#New77");
        type(R.id.wb_forot_et_code_new, driver.server.lastCaptchaCode());
        // The settings screen finishes when the server accepts the change, so isFinishing is the
        // sign that it went through.
        tap(R.id.btnChangePassword);
        assertTrue(driver.waitFor(settings::isFinishing, 10000));

        // Taken out of the driver's screen list by hand so that driver.current() no longer returns
        // the finished settings screen.
        driver.screens.remove(settings);
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        main.findViewById(R.id.rlLogout).performClick();
        driver.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 10000));
        // The old password is now refused with the login error, and the new one reaches the main
        // screen.
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> shows("The e-mail or password is incorrect."), 10000));
        logInToMainScreen("alice@example.com", "Brand#New77");
    }
}
