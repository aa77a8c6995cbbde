/*
 * These tests take the app through signup. A login with an e-mail that has no account opens the
 * signup e-mail form. Submitting an e-mail there opens the personal details form, and filling that
 * form completes the signup. The helpers chain in that order: signupEmailForm, then personalForm,
 * then fill. Each outcome is checked on screen and in the server's users array through user().
 * Every test gets its own launched driver in setUp, and tearDown stops that driver's server.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.ui.activity.WBSignupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.ui.view.WBEditTextClearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job A4: signing up, from a login with an e-mail that has no account. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // A new driver per test means no activity or server state carries over from an earlier
        // test.
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        // Stopping this driver's server frees it before the next setUp builds and launches a new
        // driver.
        driver.server.stop();
    }

    /**
     * This is a substring match over every text AppDriver.texts collects from the activity, so
     * part of a message is enough.
     */
    private static boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /** Logs in with an e-mail that has no account; the app answers with its signup form. */
    private Activity signupEmailForm() throws Exception {
        driver.logIn("nobody@example.net", "whatever1");
        // The field must exist and be shown. isShown is true only when the view and all its
        // ancestors are visible, so a laid-out but hidden form does not count.
        assertTrue(driver.waitFor(() -> driver.current().findViewById(R.id.wb_signup_et_email) != null
                && driver.current().findViewById(R.id.wb_signup_et_email).isShown(), 10000));
        return driver.current();
    }

    private void submitEmail(Activity screen, String email) {
        ((WBAutoCompleteTextClearable) screen.findViewById(R.id.wb_signup_et_email)).getAutoCompleteTextView()
                .setText(email);
        screen.findViewById(R.id.btnSignup).performClick();
    }

    /** Signs up the e-mail on the signup form and waits for the personal details form. */
    private Activity personalForm(String email) throws Exception {
        // A login with an unknown e-mail opens the e-mail form, and the chosen address is
        // submitted from there.
        submitEmail(signupEmailForm(), email);
        // The form counts as ready only when its start button exists and is enabled, because fill
        // ends by tapping that button.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBSignupActivity
                && driver.current().findViewById(R.id.btnStartTorderel) != null
                && driver.current().findViewById(R.id.btnStartTorderel).isEnabled(), 10000));
        return driver.current();
    }

    /** The code of the captcha the stand-in made for the signup form. */
    private String captchaCode() {
        // The code is read from the server at the moment fill runs, after personalForm has waited
        // for the form.
        return driver.server.lastCaptchaCode();
    }

    /**
     * Each call sets all four text fields, the captcha and the terms box, then taps start once.
     * Calling it again on the same form resubmits with the new values.
     */
    private void fill(Activity form, String retypedEmail, String first, String last, String password) {
        ((WBEditTextClearable) form.findViewById(R.id.etRetypeEmail)).getEditText().setText(retypedEmail);
        ((WBEditTextClearable) form.findViewById(R.id.etFirstName)).getEditText().setText(first);
        ((WBEditTextClearable) form.findViewById(R.id.etLastName)).getEditText().setText(last);
        ((WBEditTextClearable) form.findViewById(R.id.etPassword)).getEditText().setText(password);
        ((EditText) form.findViewById(R.id.etSignupCaptcha)).setText(captchaCode());
        ((CheckBox) form.findViewById(R.id.chkTerms)).setChecked(true);
        form.findViewById(R.id.btnStartTorderel).performClick();
    }

    /**
     * The users array is scanned for an exact e-mail match, and the first match is returned. The
     * result is null when no user matches, which the invalid-fields test relies on.
     */
    private JsonObject user(String email) {
        for (JsonElement e : driver.server.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("email").getAsString().equals(email)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void newEmailSignsUpAndReachesMainScreen() throws Exception {
        Activity form = personalForm("dana@example.net");
        fill(form, "dana@example.net", "Dana", "Drake", "password9");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 15000));
        JsonObject dana = user("dana@example.net");
        assertEquals("Dana", dana.get("first_name").getAsString());
        // An address outside any company domain is stored with an empty company_id.
        assertEquals("", dana.get("company_id").getAsString());
    }

    @Test
    public void companyDomainEmailJoinsItsCompanyAsSubUser() throws Exception {
        Activity form = personalForm("erin@acme.example");
        // The company name already shows on the personal form, before anything is submitted.
        assertEquals("Acme Works", ((TextView) form.findViewById(R.id.tv_company_name)).getText().toString());
        fill(form, "erin@acme.example", "Erin", "Eve", "Secret#123");
        assertTrue(driver.waitFor(() -> {
            View welcome = driver.current().findViewById(R.id.tv_welcome_text);
            return welcome != null && welcome.isShown();
        }, 10000));
        assertTrue(shows(driver.current(), "You have joined Acme Works"));
        // c1 is the id the server data gives that company, so the new user is stored under it.
        assertEquals("c1", user("erin@acme.example").get("company_id").getAsString());
    }

    @Test
    public void emptyOrInvalidFieldsAreRefusedOnTheForm() throws Exception {
        Activity start = signupEmailForm();
        // Both bad e-mails are checked on the same start activity, so the app stayed on it and
        // showed the matching message for each.
        submitEmail(start, "");
        assertTrue(driver.waitFor(() -> shows(start, "Please enter your e-mail address."), 2000));
        submitEmail(start, "dana@");
        assertTrue(driver.waitFor(() -> shows(start, "Please enter a valid e-mail address."), 2000));

        submitEmail(start, "dana@example.net");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBSignupActivity
                && driver.current().findViewById(R.id.btnStartTorderel) != null
                && driver.current().findViewById(R.id.btnStartTorderel).isEnabled(), 10000));
        Activity form = driver.current();
        fill(form, "dana@example.net", "", "Drake", "password9");
        assertTrue(driver.waitFor(() -> shows(form, "Please enter your first name."), 2000));
        // The ë is not a plain letter, so the name fails the letters-and-space rule even though it
        // is not blank.
        fill(form, "dana@example.net", "Zoë", "Drake", "password9");
        assertTrue(driver.waitFor(() -> shows(form, "Only alphabets and space are allowed in the Firstname."), 2000));
        // Neither refused submit created a user on the server.
        assertNull(user("dana@example.net"));
    }

    @Test
    public void existingEmailGetsTheAccountExistsMessage() throws Exception {
        // An e-mail that already has an account still passes both forms, and the refusal comes
        // back only after submitting.
        Activity form = personalForm("alice@example.com");
        fill(form, "alice@example.com", "Alice", "Again", "password9");
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the message view of a standard alert dialog.
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull(message);
        assertEquals("An account with this e-mail address already exists. Please log in.",
                message.getText().toString());
    }
}
