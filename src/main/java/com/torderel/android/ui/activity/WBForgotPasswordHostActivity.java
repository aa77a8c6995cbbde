/*
 * Drives a password reset through three screens swapped in one container: the intent's captcha,
 * then a secret-code screen, then a final forgot-password screen. When the user answers the
 * captcha, the answer is sent with the email for verification. A successful reply stores
 * password_type and fetches a new captcha, which opens the secret-code screen. submitNewPassword
 * then sends the hashed password with the secret code and that captcha, and success shows the
 * final screen. The callbacks share the captcha, submittedCaptcha, email and secretCode fields, so
 * setEmail and setSecretCode must run before the requests that read them.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.LinearLayout;

import com.equiis.collaborator.R;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.CaptchaRequester;
import com.torderel.android.api.request.CaptchaSubmitRequest;
import com.torderel.android.api.request.CaptchaVerifyRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.ui.fragment.CaptchaFragment;
import com.torderel.android.ui.fragment.ForgotPasswordCodeFragment;
import com.torderel.android.ui.fragment.ForgotPasswordFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.ui.view.LoadingDialog;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class WBForgotPasswordHostActivity extends ToolbarActivity
        implements CaptchaFragment.OnCaptchaReceiveListener,
        ForgotPasswordCodeFragment.OnSecretCodeListener {

    private LoadingDialog progressDialog;
    private final String errorTitle = "Error";
    private String logTag = WBForgotPasswordHostActivity.class.getSimpleName();
    private String email;
    /**
     * Captcha waiting for the user's answer. onCaptchaReceive moves it to submittedCaptcha and
     * sets it to null, and only the verify error handler sets it again.
     */
    private WBCaptcha captcha;
    /**
     * Captcha last sent for verification. It is later replaced by each freshly fetched captcha, or
     * by one returned in a reset error, and it is the one the reset request sends.
     */
    private WBCaptcha submittedCaptcha;
    /**
     * Stays null until setSecretCode is called, and is sent as-is in the reset request.
     */
    private String secretCode = null;
    /**
     * Result of sha256Hex on the new password, set just before the reset request is sent.
     */
    private String encryptedPassword;
    private WBProgressView progressView;
    private SnackbarHelper alertHelper;
    private LinearLayout parentLayout;
    /**
     * Holds password_type from the verify reply and is read back through refreshCaptcha.
     */
    private String passwordType;
    /**
     * Shared holder for the transaction last begun. Each method that swaps screens begins a fresh
     * transaction before using it.
     */
    private FragmentTransaction fragmentTransaction;
    private CaptchaFragment captchaFragment;

    /**
     * Returns the stored password type. This is an empty string if the reply had no password_type
     * key (org.json optString), and null before any verify success.
     */
    public String refreshCaptcha() {
        return passwordType;
    }

    public void onTeamNameEntered(String type) {
        this.passwordType = type;
    }

    @Override
    public void onBackPressed() {

        // With exactly one back-stack entry, back simply closes the activity. With any other count
        // it resets the first-run flag and the session id, then restarts at the startup screen.
        if (super.getSupportFragmentManager().getBackStackEntryCount() == 1) {

            finish();

        } else {

            Intent intent = new Intent(this, WBStartupActivity.class);
            UtilityFunctions.setBooleanPref(this.getApplicationContext(), "IS_FIRST_RUN", Boolean.valueOf(true));
            UtilityFunctions.setStringPref(this.getApplicationContext(), "SESSION_ID", "");
            startActivity(intent);
            finish();
        }
    }

    public WBForgotPasswordHostActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wbforgot_password_host);

        parentLayout = (LinearLayout) findViewById(R.id.activity_parent);

        progressDialog = new LoadingDialog(this);

        alertHelper = new SnackbarHelper(this);

        progressView = (WBProgressView) findViewById(R.id.forgot_pass_activity_progress_bar);

        // The caller must pass a captcha under this key. A missing extra is null, and reading
        // captcha.imageCode below would then throw.
        captcha = getIntent().getParcelableExtra("wbCapchaForGetSecretCode");

        fragmentTransaction = super.getSupportFragmentManager().beginTransaction();

        // The first captcha screen gets the intent's image and the "captcha_fragment" tag, so
        // showSecretCodeScreen can find and remove it later.
        captchaFragment = new CaptchaFragment();
        Bundle args = new Bundle();
        args.putString("captcha_image_string", captcha.imageCode);
        args.putBoolean("isCaptchaForForgotPassword", true);
        args.putString("ALIGN", "BOTTOM");
        captchaFragment.setArguments(args);


        fragmentTransaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout);
        fragmentTransaction.add(R.id.container, captchaFragment, "captcha_fragment");
        // This entry makes the back-stack count 1, which onBackPressed treats as the first screen.
        fragmentTransaction.addToBackStack(CaptchaFragment.class.getSimpleName());
        fragmentTransaction.commit();


    }

    @Override
    public Toolbar onSessionExpired() {
        return this.toolbar;
    }

    @Override
    public void onCaptchaReceive(String captchaHint) {
        // Attaches the user's answer to the pending captcha, then sends it with the email.
        // PasswordTypeCallback handles the reply while the loader is shown.
        captcha.hint = captchaHint;
        progressView.setLoading(true, WBForgotPasswordHostActivity.this);
        CaptchaVerifyRequest captchaVerifyRequest = new CaptchaVerifyRequest(this, new PasswordTypeCallback());
        captchaVerifyRequest.verifyCaptcha(email, captcha);
        // The sent captcha is kept as submittedCaptcha, and captcha is cleared until a verify
        // error puts one back.
        submittedCaptcha = captcha;

        captcha = null;
    }

    public void submitNewPassword(String password) {
        // Only the sha256Hex result is stored and sent, never the typed password.
        encryptedPassword = UtilityFunctions.sha256Hex(password);
        progressView.setLoading(true, WBForgotPasswordHostActivity.this);
        CaptchaSubmitRequest captchaSubmitRequest = new CaptchaSubmitRequest(this, new PasswordResetCallback());
        // Sends the email, hashed password, secret code and the captcha in submittedCaptcha, which
        // is the fetched one after a verify success. PasswordResetCallback handles the reply.
        captchaSubmitRequest.submitCaptcha(email, encryptedPassword, secretCode, submittedCaptcha);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Replaces the container with the secret-code screen showing the given image and pushes it on
     * the back stack. If the captcha screen is still found by its tag, it is removed and its entry
     * popped, so it does not stay beneath the code screen.
     */
    public void showSecretCodeScreen(String captchaImageString) {
        Bundle args = new Bundle();
        args.putString("captcha_image_string", captchaImageString);
        ForgotPasswordCodeFragment forgotPasswordCodeFragment = new ForgotPasswordCodeFragment();
        forgotPasswordCodeFragment.setArguments(args);

        fragmentTransaction = super.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout);
        fragmentTransaction.replace(R.id.container, forgotPasswordCodeFragment, "password_reset_secret_code_fragment");
        fragmentTransaction.addToBackStack(ForgotPasswordCodeFragment.class.getSimpleName());

        final Fragment captchaFrag = super.getSupportFragmentManager().findFragmentByTag("captcha_fragment");

        if (captchaFrag != null) {

            fragmentTransaction.remove(captchaFrag);
            super.getSupportFragmentManager().popBackStack();
        }

        fragmentTransaction.commit();
    }

    /**
     * Shows the final screen after a successful reset. It reuses the secret-code tag and adds no
     * back-stack entry of its own.
     */
    public void refreshOnlineStatus() {

        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();

        fragmentTransaction = super.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout);
        fragmentTransaction.replace(R.id.container, forgotPasswordFragment, "password_reset_secret_code_fragment");


        // The lookup runs before commit, so it finds the secret-code screen rather than the new
        // fragment added under the same tag.
        final Fragment secretCodeFrag = super.getSupportFragmentManager().findFragmentByTag("password_reset_secret_code_fragment");

        if (secretCodeFrag != null) {

            fragmentTransaction.remove(secretCodeFrag);
            super.getSupportFragmentManager().popBackStack();
        }

        fragmentTransaction.commit();
    }

    public WBCaptcha getSubmittedCaptcha() {
        return submittedCaptcha;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSecretCode(String secretCode) {
        this.secretCode = secretCode;
    }

    /**
     * Handles the reply to the captcha verification.
     */
    private class PasswordTypeCallback implements ResponseCallback {

        @Override
        public void onSuccess(Object response) {
            handleSuccess((JSONObject) response);
        }

        public void handleSuccess(JSONObject response) {

            // Stores password_type, then fetches a new "password_reset" captcha. The loader stays
            // on until CaptchaFetchCallback finishes.
            onTeamNameEntered(response.optString("password_type"));
            CaptchaRequester captchaRequester = new CaptchaRequester(WBForgotPasswordHostActivity.this, "password_reset", new CaptchaFetchCallback(), "whereis");
            captchaRequester.connect();
        }

        @Override
        public void onError(Object response) {
            handleError((ApiError) response);
        }

        public void handleError(ApiError response) {

            ApiError error = response;
            progressView.setLoading(false, WBForgotPasswordHostActivity.this);
            // The alert is skipped only when the code is -32003 and the message contains the given
            // text. For example, code -32003 with a different message still shows it, as does any
            // other code.
            if (error.code != -32003 || error.message == null || !error.message.contains("Please provide valid required values")) {
                alertHelper.showErrorMessage(errorTitle, error.message);
            }

            // Takes whatever fragment is in the container as the captcha screen. Only when the
            // container is empty is a new one built, carrying the error message and email in its
            // arguments.
            captchaFragment = (CaptchaFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (captchaFragment == null) {
                captchaFragment = new CaptchaFragment();
                Bundle bundle = new Bundle();
                bundle.putString("error_message", error.message);
                bundle.putString("email_id", email);
                captchaFragment.setArguments(bundle);
            } else {
                Bundle bundle = captchaFragment.getArguments();
                if (bundle != null) {
                    bundle.putString("error_message", error.message);
                    bundle.putString("email_id", email);
                }
            }

            // A captcha in the error replaces the current one and is redrawn only if the fragment
            // is visible; without one the submitted captcha is restored so it can be sent again.
            if (error.captcha != null) {
                captcha = error.captcha;
                if (captchaFragment != null && captchaFragment.isVisible()) {
                    captchaFragment.captchaImageString = captcha.imageCode;
                    captchaFragment.refreshCaptcha(captcha.imageCode);
                }
            } else {
                captcha = submittedCaptcha;
            }

        }

    }

    /**
     * Handles the reply to the password reset submission.
     */
    private class PasswordResetCallback implements ResponseCallback {

        @Override
        public void onSuccess(Object response) {
            handleSuccess((JSONObject) response);
        }

        public void handleSuccess(JSONObject response) {

            progressView.setLoading(false, WBForgotPasswordHostActivity.this);
            // On success the loader stops and the final screen replaces the secret-code screen.
            refreshOnlineStatus();
        }

        @Override
        public void onError(Object response) {
            handleError((ApiError) response);
        }

        public void handleError(ApiError response) {

            ApiError error = response;
            progressView.setLoading(false, WBForgotPasswordHostActivity.this);

            // Same alert rule as the verify handler: only -32003 with that message text is silent.
            if (error.code != -32003 || error.message == null || !error.message.contains("Please provide valid required values")) {
                alertHelper.showErrorMessage(errorTitle, error.message);
            }

            // For codes other than -64003 and -64002, the submitted captcha is replaced by the one
            // in the error, if any, and the secret-code screen redraws it if it is showing.
            if (error != null && error.code != -64003 && error.code != -64002) {
                if (error.captcha != null) {
                    // clear() is called on the old captcha before the reference switches to the
                    // captcha carried in the error.
                    submittedCaptcha.clear();
                    submittedCaptcha = error.captcha;
                }

                // Redraws only when the secret-code screen is the one in the container. It uses
                // submittedCaptcha whether or not that was just replaced.
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ForgotPasswordCodeFragment) {
                    ForgotPasswordCodeFragment forgotPasswordCodeFragment = (ForgotPasswordCodeFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                    forgotPasswordCodeFragment.captchaImageString = submittedCaptcha.imageCode;
                    forgotPasswordCodeFragment.refreshCaptcha();
                }

                alertHelper.showErrorText(error.message);
            }
            Log.d(logTag, "forgot_password_error_message = " + error.message);
        }
    }

    /**
     * Handles the captcha fetch started after a successful verification.
     */
    private class CaptchaFetchCallback implements ResponseCallback {

        @Override
        public void onSuccess(Object response) {
            handleSuccess((WBCaptcha) response);
        }

        public void handleSuccess(WBCaptcha response) {

            WBCaptcha fetchedCaptcha = response;
            progressView.setLoading(false, WBForgotPasswordHostActivity.this);
            // The captcha already sent is cleared and replaced by the fetched one. The reset
            // request will send it, and its image opens the secret-code screen.
            submittedCaptcha.clear();
            submittedCaptcha = fetchedCaptcha;
            showSecretCodeScreen(submittedCaptcha.imageCode);
        }

        @Override
        public void onError(Object response) {
            handleError((ApiError) response);
        }

        public void handleError(ApiError response) {

            progressView.setLoading(false, WBForgotPasswordHostActivity.this);
            // A fixed message is shown instead of the server error, and no screen is changed.
            alertHelper.showErrorMessage(errorTitle, "Error fetching captcha");
        }

    }
}
