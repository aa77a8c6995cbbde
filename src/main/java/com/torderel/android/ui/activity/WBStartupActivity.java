/*
 * Hosts the login and signup fragments in one container and sends each fragment's result to a
 * network request. Login hashes the password with SHA-256 and sends it; LoginCallback then leaves
 * for the main or verification screen, or stores the captcha returned with an error and shows it.
 * The user's answer comes back through onCaptchaReceive, which repeats either the login or the
 * signup settings load, chosen by flowState. Signup loads SignupSettings for an e-mail, and
 * SignupEmailCallback picks the extras for WBSignupActivity. Forgot password first fetches a
 * captcha, then opens the forgot-password screen. The captcha, credential and flowState fields are
 * shared between the listeners and the callbacks.
 */
package com.torderel.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.equiis.collaborator.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.CaptchaRequester;
import com.torderel.android.api.request.LoginRequest;
import com.torderel.android.api.request.ModelLoadRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.SignupSettings;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.ui.fragment.CaptchaFragment;
import com.torderel.android.ui.fragment.LoginFragment;
import com.torderel.android.ui.fragment.SignupFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

import java.io.Serializable;

/**
 * Fragments reach this activity through the listener interfaces it implements, and the inner
 * callback classes report request results back into its fields.
 */
public class WBStartupActivity extends ToolbarActivity implements
    SignupFragment.SignupListener,
    CaptchaFragment.OnCaptchaReceiveListener,
    LoginFragment.SignupListener,
    LoginFragment.ForgotPasswordListener,
    LoginFragment.LoginListener
{
    private LinearLayout rootLayout;
    private FrameLayout fragmentContainer;
    /**
     * Holds the LoginFragment; it is assigned only when showCaptchaFragment creates a new one, and
     * the login callbacks use it to show the captcha or reset its logging-in state.
     */
    private LoginFragment captchaFragment;
    private SnackbarHelper messageDialog;
    private WBProgressView progressBar;
    /**
     * emptyValue marks the login flow and signupStep the signup flow; onCaptchaReceive decides
     * which request to repeat by this value.
     */
    private String flowState;
    private final String emptyValue = "";
    private final String signupStep = "signup";
    private final String invitationStep = "signup_invitation";
    private final String selectWorkStep = "select_where_you_work";
    private final String signupLaterStep = "signup_later";

    /**
     * Set from a login error that carries a captcha; once it is non-null, onLogin shows the
     * captcha instead of sending a request, and the user's answer is written into its hint.
     */
    private WBCaptcha captcha;
    /**
     * Captcha received for the forgot-password flow, handed to WBForgotPasswordHostActivity as an
     * extra.
     */
    private WBCaptcha secretCaptcha;
    /**
     * The login e-mail and plain password are kept so that a captcha answer can resend the same
     * login.
     */
    private String email;
    private String password;
    /**
     * Signup address, kept so that a captcha answer can repeat the settings load for it.
     */
    private String emailAddress;
    private final String errorTitle = "Error";
    private Tracker analyticsTracker;
    boolean firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager.registerGcmToken(this);

        setContentView(R.layout.activity_wb_startup_activity);
        if (analyticsTracker == null) {
            analyticsTracker = WBApplication.getInstance().getTracker(WBApplication.TrackerType.APP_TRACKER);
        }
        // initViews binds progressBar and messageDialog, which every request callback uses, and on
        // a fresh start it shows the login fragment.
        initViews(savedInstanceState);

        Intent intent = getIntent();
        if(intent != null){
            // The else-if means auth_error wins: when both extras are true, only the re-login
            // message appears.
            if (intent.getBooleanExtra("auth_error", false)){
                new SnackbarHelper(this).showErrorText(getString(R.string.please_re_login));
            } else if (intent.getBooleanExtra("auth_error_not_done", false)){
                new SnackbarHelper(this).showErrorText(getString(R.string.not_logged_in));
            }
        }
    }


    @Override
    public Toolbar onSessionExpired() {
        return toolbar;
    }


    @Override
    public void onCaptchaReceive(String captchaAnswer) {
        if (flowState.equals(emptyValue)) {
            progressBar.setLoading(true, WBStartupActivity.this);

            captcha.hint = captchaAnswer;
            new LoginRequest(this, new LoginCallback()).loginWithSession(email, UtilityFunctions.sha256Hex(password),
                    null, true, captcha);
        } else {
            captcha.hint = captchaAnswer;
            AppSettings.getCurrentUser().setEmail(emailAddress);
            progressBar.setLoading(true, WBStartupActivity.this);

            ModelLoadRequest modelLoader = new ModelLoadRequest(this, new SignupEmailCallback());
            modelLoader.loadModel(emailAddress, true, captcha);
        }
    }

    /**
     * Clearing the stack first and then trying popBackStackImmediate to an existing LoginFragment
     * entry means a new fragment is created only when none is on the stack. For example, with
     * stack [Login, Signup] and clearStack false, Signup is popped and the existing Login is shown
     * again.
     */
    private void showCaptchaFragment(boolean clearStack) {
        flowState = emptyValue;
        String fragmentName = LoginFragment.class.getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (clearStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE targets every entry, so login becomes the
            // only screen.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (!fragmentManager.popBackStackImmediate(fragmentName, 0)) {
            captchaFragment = new LoginFragment();
            beginFadeTransaction().replace(R.id.startup_activity_fragment_container,
                    captchaFragment, LoginFragment.class.getSimpleName())
                    .addToBackStack(fragmentName)
                    .commit();
        }
    }

    /**
     * Reuses a SignupFragment already on the stack in the same way, but never clears the stack, so
     * signup sits above login and Back returns to it.
     */
    private void showSignupFragment() {
        flowState = signupStep;
        String fragmentName = SignupFragment.class.getSimpleName();
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (!fragmentManager.popBackStackImmediate(fragmentName, 0)) {
            beginFadeTransaction().replace(R.id.startup_activity_fragment_container,
              new SignupFragment(), SignupFragment.class.getSimpleName())
              .addToBackStack(SignupFragment.class.getSimpleName())
              .commit();
        }
    }

    /**
     * The four animations cover enter, exit, pop-enter and pop-exit; the caller adds the fragment
     * operation and commits.
     */
    public FragmentTransaction beginFadeTransaction() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);

        return transaction;
    }

    /**
     * With a stored invitation ("invited_user_json"), signup continues with it in
     * WBSignupActivity. Otherwise the signup fragment is shown in this activity.
     */
    public void refreshOnlineStatus() {
      if (!TextUtils.isEmpty(UtilityFunctions.getStringPref(this, "invited_user_json"))) {
        flowState = signupStep;
        // flowState is switched to signup even though the fragment here stays as it is.
        startActivity(new Intent(this, WBSignupActivity.class).putExtra("is_referral", true));
      } else {
        showSignupFragment();
      }
    }

    @Override
    public void onSignup() {
      showSignupFragment();
    }

    @Override
    public void onSignupRequested(String emailAddress, boolean sent) {
        flowState = signupStep;
        this.emailAddress = emailAddress;
        AppSettings.getCurrentUser().setEmail(emailAddress);
        progressBar.setLoading(true, WBStartupActivity.this);

        ModelLoadRequest modelLoader = new ModelLoadRequest(this, new SignupEmailCallback());
        modelLoader.loadModel(this.emailAddress, false, null);
    }

    @Override
    public void onLogin(String email, String password) {
        flowState = emptyValue;
        this.email = email;
        this.password = password;
        if (captcha == null) {
            progressBar.setLoading(true, WBStartupActivity.this);

            new LoginRequest(this, new LoginCallback()).login(this.email, UtilityFunctions.sha256Hex(this.password), null, false, null);
        } else {
      captchaFragment.showCaptcha(captcha.imageCode);
    }
    }

    @Override
    public void onForgotPassword() {
        progressBar.setLoading(true, this);
        new CaptchaRequester(this, "password_send_secret",
                new ForgotPasswordCallback(), "whereis").connect();
    }

    private void openForgotPassword() {
        Intent intent = new Intent(this, WBForgotPasswordHostActivity.class);
        intent.putExtra("wbCapchaForGetSecretCode", secretCaptcha);
        startActivity(intent);
    }

    @Override
    public void onLoginRequested() {
        showCaptchaFragment(false);
    }

    public void initViews(Bundle savedInstanceState) {
        rootLayout = (LinearLayout) findViewById(R.id.rlRootLayout);
        messageDialog = new SnackbarHelper(this);
        progressBar = (WBProgressView) findViewById(R.id.startup_activity_progress_bar);
        progressBar.setLoading(false, WBStartupActivity.this);

        flowState = emptyValue;
        fragmentContainer = (FrameLayout) findViewById(R.id.startup_activity_fragment_container);

        if (!TextUtils.isEmpty(UtilityFunctions.getStringPref(WBApplication.getInstance(), "invited_user_json"))) {
        }

        // Only a fresh start builds the stack; on recreation the fragment manager restores the
        // saved entries.
        if (savedInstanceState == null) {
            showCaptchaFragment(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
            if (captchaFragment != null && captchaFragment.isVisible() && captcha != null) {
                flowState = emptyValue;
        captchaFragment.showCaptcha(captcha.imageCode);
    }
        }
    }
    @Override
    protected void onResume() {
      super.onResume();
      if (progressBar != null) {
          progressBar.setLoading(false, WBStartupActivity.this);
      }
    }

    public void onTeamNameEntered(String userOrURL) {
        this.password = userOrURL;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Casts the result to SignupSettings and the error to ApiError; the server's error message is
     * shown under the "Error" title.
     */
    private class SignupEmailCallback implements ResponseCallback {
        @Override
        public void onError(Object error) {
            onErrorResponse((ApiError)error);
        }

        @Override
        public void onSuccess(Object result) {
            onSignupCheckResult((SignupSettings)result);
        }

        public void onSignupCheckResult(SignupSettings objResult) {
            Log.i(TAG, "onAsyncRequestCompleted: " + objResult.isUserRegistration());
            // The analytics hit reads the server URL before the third branch below can replace it.
            progressBar.setLoading(false, WBStartupActivity.this);

            analyticsTracker.setScreenName("Signup Email Screen");
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder()
              .set("&cd1", AppSettings.getIpAddress())
              .set("&cd2", UtilityFunctions.sha256Hex(AppSettings.getClientIdentifier()))
              .set("&cd3", "SignUpBegin")
              .set("&cd4", AppSettings.getServerUrl())
              .build());

            // Three cases: registration with no domain user opens signup as a sub-user with the
            // whole settings object; registration with a domain user passes the first user as
            // selectedWork; without registration the login host and server URLs from the result
            // are stored.
            if (objResult.isUserRegistration() && !objResult.isDomainUserAvailable()) {
                Intent intent = new Intent(WBStartupActivity.this, WBSignupActivity.class);
                Bundle extra = new Bundle();
                extra.putString("emailAddress", emailAddress);
                extra.putBoolean("is_subuser", true);
                extra.putSerializable("subUserList", objResult);
                intent.putExtras(extra);
                startActivity(intent);
            } else {
                Intent intent = new Intent(WBStartupActivity.this, WBSignupActivity.class);
                Bundle extra = new Bundle();
                extra.putString("emailAddress", emailAddress);
                if (objResult.isUserRegistration() && objResult.isDomainUserAvailable()) {
                    // Requires getUsers() to be non-empty, since get(0) throws on an empty list.
                    extra.putSerializable("selectedWork", (Serializable) objResult.getUsers().get(0));
                    extra.putBoolean("is_subuser", true);
                    extra.putBoolean("is_domain_user_available", true);
                } else {
                    extra.putBoolean("is_domain_user_available", false);
                    AppSettings.setLoginHostUrl(objResult.getWittyLoginUrl());
                    AppSettings.setServerUrl(objResult.getWittyUrl());
                }
                intent.putExtras(extra);
                startActivity(intent);
            }
        }

        public void onErrorResponse(ApiError error) {
            progressBar.setLoading(false, WBStartupActivity.this);
            messageDialog.showErrorMessage(errorTitle, error.message);

        }
    }

    private class ForgotPasswordCallback implements ResponseCallback {
        @Override
        public void onError(Object error) {
            onErrorResponse((ApiError)error);
        }

        @Override
        public void onSuccess(Object result) {
            onCaptchaReceived((WBCaptcha)result);
        }

        /**
         * The captcha is stored before openForgotPassword reads secretCaptcha for the intent
         * extra.
         */
        public void onCaptchaReceived(WBCaptcha capchaWB) {
            progressBar.setLoading(false, WBStartupActivity.this);
            secretCaptcha = capchaWB;
            openForgotPassword();
        }

        public void onErrorResponse(ApiError error) {
            progressBar.setLoading(false, WBStartupActivity.this);

            messageDialog.showErrorMessage(errorTitle, error.message);
        }
    }

    /**
     * The result must be a non-null Boolean, because unboxing null in onLoginResult throws.
     */
    private class LoginCallback implements ResponseCallback {
        @Override
        public void onError(Object error) {
            onErrorResponse((ApiError)error);
        }

        @Override
        public void onSuccess(Object result) {
            onLoginResult((Boolean)result);
        }

        public void onLoginResult(Boolean isSubUser) {
            // True routes to signup through refreshOnlineStatus, where the stored invitation
            // decides the destination, and clears the fragment's logging-in state; false finishes
            // login.
            if (isSubUser) {
                progressBar.setLoading(false, WBStartupActivity.this);

                refreshOnlineStatus();
                if (captchaFragment.isVisible()) {
                    captchaFragment.setLoggingIn(false);
                }
            } else {
                navigateAfterLogin();
            }
        }

        public void onErrorResponse(ApiError error) {
            progressBar.setLoading(false, WBStartupActivity.this);
            // The missing-values error that comes with a captcha is not shown as a message
            if (error == null || error.code == null || error.code.intValue() != -32003 || error.message == null
                    || !error.message.contains("Please provide valid required values")) {
                messageDialog.showErrorMessage(errorTitle, error != null ? error.message : errorTitle);
            }
          if (captchaFragment.isVisible()) {
            captchaFragment.setLoggingIn(false);
          }
            // A captcha is stored only when the error carries one, and then every branch shows it.
            // Code -32001 also clears the stored client identifier first. Since captcha has just
            // been set to a non-null value, its null checks inside always pass.
            if (error != null && error.captcha != null) {
              captcha = error.captcha;

                  if (error.code != null && (error.code.intValue() == -32003 ||
                          error.code.intValue() == -32602)  && captcha != null) {
                      captchaFragment.showCaptcha(captcha.imageCode);
                  } else if (error.code != null && error.code.intValue() == -32001) {
                      AppSettings.setClientIdentifier(null);
                      if (captcha != null) {
                          captchaFragment.showCaptcha(captcha.imageCode);
                      }
                  } else {
                      captchaFragment.showCaptcha(captcha.imageCode);
                  }
            }
        }
    }

    /**
     * Both paths finish this activity, so Back does not return to login. A signed-in, synced
     * session whose e-mail verification is pending goes to email PIN verification with no back
     * option.
     */
    private void navigateAfterLogin() {
      if(SessionManager.isSignedInAndSynced(this) && AppSettings.getCurrentUser().verificationPending){
        Intent startupIntent = new Intent(this, VerifyEmailActivity.class);
        startupIntent.putExtra("profile_option", VerifyEmailActivity.VerifyEmailOption.VIEW_VERIFY_PIN_VIA_EMAIL);
        startupIntent.putExtra("need_to_show_back", false);
        startActivity(startupIntent);
        finish();
      } else {
        startActivity(new Intent(this, WBTabAnimationActivity.class));
        finish();
      }
  }

}
