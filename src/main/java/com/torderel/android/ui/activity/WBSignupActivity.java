/*
 * Runs the account signup flow, choosing the first step in onCreate from intent extras: a referral
 * read from stored invited-user JSON, a sub-user with or without a preselected work, or a plain
 * signup. Each path either shows SelectWhereYouWorkFragment or calls registerUser, which points
 * the app at the chosen work's servers and requests a "register" captcha. SignupCaptchaCallback
 * stores that captcha and shows SignupPersonalInfoFragment, whose submitSignup sends the details
 * through RegisterCallback. A sub-user success shows a welcome fragment; otherwise the app logs
 * in, VerifyCallback fetches the server time and SignupSuccessCallback opens the main tab screen.
 */
package com.torderel.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;

import com.equiis.collaborator.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.CaptchaRequest;
import com.torderel.android.api.request.CaptchaRequester;
import com.torderel.android.api.request.LoginRequest;
import com.torderel.android.api.request.ModelLoadRequest;
import com.torderel.android.api.request.ServerTimeRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Registration;
import com.torderel.android.model.SignupSettings;
import com.torderel.android.model.UserAccount;
import com.torderel.android.model.UserProfile;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.ui.fragment.SelectWhereYouWorkFragment;
import com.torderel.android.ui.fragment.SignupFragment;
import com.torderel.android.ui.fragment.SignupPersonalInfoFragment;
import com.torderel.android.ui.fragment.WelComeTorderelSubUserFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class WBSignupActivity extends ToolbarActivity implements SelectWhereYouWorkFragment.OnWorkSelectedListener, SignupPersonalInfoFragment.SignupCallbacks {

    private static final String TAG = WBSignupActivity.class.getSimpleName();
    private final String errorTag = "Error";
    private final String stepTag = "select_where_you_work";
    private Tracker tracker;
    /**
     * Filled only on the referral path, from the stored JSON.
     */
    private Registration invitedUser;
    /**
     * When set, registerUser switches the server and login URLs to this work before requesting the
     * captcha.
     */
    private UserAccount selectedWork;
    /**
     * Set by SignupCaptchaCallback, or by a register error that carries a new captcha.
     * submitSignup writes the answer into it, so it must be set before the form is submitted.
     */
    private WBCaptcha captcha;
    private WBProgressView progressView;
    private SnackbarHelper messageView;
    private SignupPersonalInfoFragment signupFragment;
    private WelComeTorderelSubUserFragment welcomeFragment;
    private String currentStep;
    /**
     * isSubUser decides whether a successful register shows the welcome fragment or logs in.
     * submitSignup and EmailCheckCallback both overwrite it.
     */
    private boolean isReferral, isSubUser, isDomainUserAvailable;
    private String emailAddress;
    /**
     * Kept from submitSignup, so that RegisterCallback can greet the user by first name or log in
     * with the same password.
     */
    private String firstName, password;
    private LinearLayout rootLayout;
/**
 * Stays -1 until a work is picked in SelectWhereYouWorkFragment.
 */
private int selectedWorkIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageView = new SnackbarHelper(this);
        UtilityFunctions.hideKeyboard(this);
        setContentView(R.layout.activity_wbsignup);
        rootLayout = (LinearLayout) findViewById(R.id.activity_parent);
        progressView = (WBProgressView) findViewById(R.id.signup_activity_progress_bar);
        setTitle(getResources().getString(R.string.signup_actionbar_title));

        WBApplication application = WBApplication.getInstance();
        if (tracker == null) {
            tracker = application.getTracker(WBApplication.TrackerType.APP_TRACKER);
        }


        // The activity expects to be started with extras; any missing boolean key reads as false.
        Bundle bundle = getIntent().getExtras();
        isReferral = bundle.getBoolean("is_referral");
        isDomainUserAvailable = bundle.getBoolean("is_domain_user_available", false);
        if (isReferral) {
            invitedUser = new Registration();
            try {
                // Any exception in this block, including a parse failure on the stored JSON, is
                // caught and printed, and no step is started.
                JSONObject jsonObject = new JSONObject(UtilityFunctions.getStringPref(this, "invited_user_json"));
                invitedUser.loadFromJson(jsonObject);
                emailAddress = invitedUser.getInviteeEmail();
                // A referral with a token registers right away. Without one, the registration type
                // decides: "i" registers directly, and "s" either uses a preselected domain work
                // or offers suggestions. Any other type starts nothing.
                if (!TextUtils.isEmpty(invitedUser.getToken())) {
                    refreshSessionIfExpired();
                    registerUser();

                } else {
                    if (invitedUser.getRegistrationType().trim().equalsIgnoreCase("i")) {
                        refreshSessionIfExpired();
                        registerUser();

                    } else if (invitedUser.getRegistrationType().trim().equalsIgnoreCase("s")) {
                        if (isDomainUserAvailable) {
                            selectedWork = (UserAccount) bundle.getSerializable("selectedWork");
                            refreshSessionIfExpired();
                            registerUser();
                        } else {
                            showWorkSuggestions(invitedUser.getUser());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            emailAddress = bundle.getString("emailAddress");
            isSubUser = bundle.getBoolean("is_subuser");

            // For non-referrals, a sub-user with a domain work registers against it; otherwise the
            // "subUserList" suggestions are offered. Other users register at once.
            if (isSubUser) {
                if (isDomainUserAvailable) {
                    selectedWork = (UserAccount) bundle.getSerializable("selectedWork");
                    refreshSessionIfExpired();
                    registerUser();
                } else {

                    showWorkSuggestions((SignupSettings) bundle.getSerializable("subUserList"));
                }
            } else {
                refreshSessionIfExpired();
                registerUser();
            }
        }
    }

    /**
     * Sends a Google Analytics screen view with four custom dimensions: the IP address, a SHA-256
     * hash of the client identifier, the step label and the email.
     */
    private void trackPage(String email, String label) {
        tracker.setScreenName("Signup Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().set("&cd1", AppSettings.getIpAddress()).set("&cd2", UtilityFunctions.sha256Hex(AppSettings.getClientIdentifier())).set("&cd3", label).set("&cd4", email).build());
    }

    /**
     * Overridden without calling super, so neither the activity nor its fragments save instance
     * state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is not saved
    }


    /**
     * Works out the minutes since the last remind time on the elapsed-real-time clock using
     * integer division, and clears the client identifier past 25 minutes. For example, a gap of
     * 1,560,000 ms gives 26 and clears it, while 1,559,999 ms gives 25 and keeps it.
     */
    private void refreshSessionIfExpired() {
        long lastRemindTime = AppSettings.getLastRemindTime();
        long presentTime = SystemClock.elapsedRealtime();
        long time = (presentTime - lastRemindTime)/60000;
        if (time > 25) {
            AppSettings.setClientIdentifier(null);
        }
    }

    @Override
    public Toolbar onSessionExpired() {
        return toolbar;
    }

    /**
     * requests a registration captcha, pointing the app at the selected work's servers first.
     */
    private void registerUser() {
        // Both branches of SignupCaptchaCallback turn the spinner off.
        progressView.setLoading(true, this);
        if (selectedWork != null) {
            AppSettings.setServerUrl(selectedWork.getWittyUrl2());
            AppSettings.setLoginHostUrl(selectedWork.getWittyLoginUrl());
        }
        // Runs again on every captcha refresh and every work change, and each run creates a new
        // callback.
        new CaptchaRequester(this, "register", new SignupCaptchaCallback(), "whereis").connect();
    }

    /**
     * Handler for sending the registration details to the server, which is initiated from the fragment.
     *
     * @param capcha   Captcha answer entered by the user.
     * @param password password entered by the user.
     * @param profile  details entered by the user.
     */
    @Override
    public void submitSignup(String capcha, String password, UserProfile profile, String isInkoo, String contact, boolean isChecked, boolean isUkOrUs) {
        // Assumes a captcha reply has already arrived; the answer travels in the captcha's hint
        // field.
        captcha.hint = capcha;
        progressView.setLoading(true, this);
        // The form's UK/US flag overrides isSubUser, which then picks the welcome or login path on
        // success.
        isSubUser = isUkOrUs;
        this.password = password;
        firstName = profile.getFirstName();
        // Only the SHA-256 hex of the password is sent; the plain value is kept so the login hash
        // can be computed later.
        new CaptchaRequest(this, new RegisterCallback()).submitCaptcha(profile, UtilityFunctions.sha256Hex(password), captcha, isInkoo, contact, isChecked, isReferral);
    }

    /**
     * reloads captcha by sending register request again.
     */
    @Override
    public void refreshCaptcha() {
        registerUser();
    }

    /**
     * callback interface for handling the Captcha and submitting the data again to the server.
     */
    private class SignupCaptchaCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleCaptcha((WBCaptcha) data);
        }


        public void handleCaptcha(WBCaptcha captcha) {
            progressView.setLoading(false, WBSignupActivity.this);
            WBSignupActivity.this.captcha = captcha;
            // If the details form is already in the container, only its image is updated;
            // otherwise a new form is built with the image, the email and any selected work.
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignupPersonalInfoFragment) {
                signupFragment.setCaptcha(WBSignupActivity.this.captcha.imageCode);
            } else {
                signupFragment = new SignupPersonalInfoFragment();
                Bundle captchaData = new Bundle();
                captchaData.putString("imgCaptcha", WBSignupActivity.this.captcha.imageCode);
                captchaData.putBoolean("isCaptcha", true);
                captchaData.putString("emailAddress", emailAddress);
                if (selectedWork != null) {
                    captchaData.putSerializable("selectedWork", selectedWork);
                }
                signupFragment.setArguments(captchaData);
                // Without a domain work, the form replaces the current fragment with fades and a
                // back-stack entry, so Back returns to the previous step, and needToShowUnder is
                // false. With a domain work, it is added with no back-stack entry and
                // needToShowUnder is true.
                if (!isDomainUserAvailable) {
                    signupFragment.getArguments().putBoolean("needToShowUnder", false);
                    refreshOnlineStatus().replace(R.id.container, signupFragment, SignupPersonalInfoFragment.class.getSimpleName()).addToBackStack((String) null).commitAllowingStateLoss();
                } else {
                    signupFragment.getArguments().putBoolean("needToShowUnder", true);
                    getSupportFragmentManager().beginTransaction().add(R.id.container, signupFragment).commitAllowingStateLoss();
                }
                trackPage(emailAddress,"RegistrationDetailsPage");
            }
        }


        public void handleError(ApiError error) {
           progressView.setLoading(false, WBSignupActivity.this);
            messageView.showErrorMessage(errorTag, error.message);
            // A failed captcha fetch still shows the form with isCaptcha false, but only if no
            // form exists yet; later failures only show the message.
            if (signupFragment == null) {
                signupFragment = new SignupPersonalInfoFragment();
                Bundle capchaData = new Bundle();
                capchaData.putBoolean("isCaptcha", false);
                capchaData.putString("emailAddress", emailAddress);
                signupFragment.setArguments(capchaData);
                // The back-stack entry is named after the fragment being replaced. Anything else
                // in the container gets a plain add with no entry.
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignupFragment) {
                    refreshOnlineStatus().replace(R.id.container, signupFragment, SignupPersonalInfoFragment.class.getSimpleName()).addToBackStack(SignupFragment.class.getSimpleName()).commitAllowingStateLoss();
                } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignupPersonalInfoFragment) {
                    refreshOnlineStatus().replace(R.id.container, signupFragment, SignupPersonalInfoFragment.class.getSimpleName()).addToBackStack(SignupPersonalInfoFragment.class.getSimpleName()).commitAllowingStateLoss();
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.container, signupFragment).commitAllowingStateLoss();
                }
            }

        }
    }

    /**
     * callback interface for getting the result of the signup async call request
     */
    private class RegisterCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((JSONObject) data);
        }


        public void handleSuccess(JSONObject result) {
            // After a referral signup succeeds, the stored campaign values and invited-user JSON
            // are emptied and isReferral is cleared, so a later signup is not treated as a
            // referral.
            if (isReferral) {
                UtilityFunctions.setStringPref(WBSignupActivity.this, "utm_source", "");
                UtilityFunctions.setStringPref(WBSignupActivity.this, "utm_medium", "");
                UtilityFunctions.setStringPref(WBSignupActivity.this, "utm_campaign", "");
                UtilityFunctions.setStringPref(WBSignupActivity.this, "utm_content", "");
                UtilityFunctions.setStringPref(WBSignupActivity.this, "invited_user_json", "");
                isReferral = false;
            }
            if (isSubUser) {
                String companyName;
                JSONObject company = result.optJSONObject("company");
                // A missing company object gives an empty company name in the welcome text.
                if (company != null) {
                    companyName = company.optString("name");
                } else companyName = "";
                progressView.setLoading(false, WBSignupActivity.this);
                trackPage(emailAddress,"SuccessSubuser");
                showWelcomeFragment(firstName, companyName);
            } else {
                progressView.setLoading(false, WBSignupActivity.this);
                trackPage(emailAddress,"Success");
                // The hash is recomputed from the kept plain password. No token, remember-me flag
                // or captcha is sent.
                loginAfterSignup(emailAddress, UtilityFunctions.sha256Hex(password), null, false, null);
            }
        }

        public void handleError(ApiError error) {
            progressView.setLoading(false, WBSignupActivity.this);
            // A new captcha with an image replaces the stored one and is shown in the form, so the
            // retry uses it.
            if (error.captcha != null) {
                if (error.captcha.imageCode != null) {
                    captcha = error.captcha;
                    signupFragment.setCaptcha(captcha.imageCode);
                }
            }
            // Nothing is shown when message is null. Otherwise one code opens the existing-account
            // dialog, one shows a fixed not-allowed text, one opens the restart dialog, and one
            // code with the "Please provide valid required values" text is dropped. All other
            // errors go to the snackbar.
            if (error.message != null) {
                if (error.code == -32021) {
                    showExistingAccountDialog(error.message);
                } else if (error.code == -32026) {
                    messageView.showErrorText(getString(R.string.user_not_allowed_to_signup));
                }else if (error.code == -32017) {
                    showRestartDialog(error.message);
                }
                else if (error.code == -32003 && error.message != null && error.message.contains("Please provide valid required values")) {
                    // this message is not shown
                } else messageView.showErrorMessage(errorTag, error.message);
            }
        }
    }

    /**
     * opens the main screen once the server time request has finished.
     */
    private class SignupSuccessCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((String) data);

        }

        public void handleSuccess(String result) {
            progressView.setLoading(false, WBSignupActivity.this);
            // After storing the server time, the tab screen opens as a new task with the old one
            // cleared, so Back cannot return to signup.
            ServerTime.setServerTime(result);
            Intent in = new Intent(WBSignupActivity.this, WBTabAnimationActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }

        public void handleError(ApiError error) {
            progressView.setLoading(false, WBSignupActivity.this);
            // On failure the tab screen still opens, but without the task-clearing flags and
            // without setting the server time.
            Intent in = new Intent(WBSignupActivity.this, WBTabAnimationActivity.class);
            startActivity(in);
            finish();
        }
    }

    /**
     * get the server time for success login
     */
    private class VerifyCallback implements ResponseCallback {
        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((Boolean) data);

        }

        public void handleSuccess(Boolean serverTime) {
            // The Boolean result is not read; any success moves on to fetching the server time.
            new ServerTimeRequest(WBSignupActivity.this, new SignupSuccessCallback()).fetchServerTime();

        }

        public void handleError(ApiError error) {
            progressView.setLoading(false, WBSignupActivity.this);
            messageView.showErrorMessage(errorTag, error.message);
        }


    }

    /**
     * logs in with the newly registered account.
     *
     * @param username     user name
     * @param passwordHash hashed password
     * @param token        token of the user
     * @param rememberMe   to check for remember me.
     * @param captcha      captcha answer
     */
    private void loginAfterSignup(String username, String passwordHash, String token, boolean rememberMe, WBCaptcha captcha) {
        // Checks the app-wide networkConnected flag; when offline, no request is made and only a
        // message is shown.
        if (AppSettings.networkConnected) {
            progressView.setLoading(true, this);
            new LoginRequest(this, new VerifyCallback()).login(username, passwordHash, token, rememberMe, captcha);
        } else {
            messageView.showErrorMessage(errorTag, "The internet connection appears to be offline.");
        }
    }

    /**
     * begins a fragment transaction with fade animations.
     */
    public FragmentTransaction refreshOnlineStatus() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Callers chain replace or add and then commit; the same fade pair is used for enter,
        // exit, pop-enter and pop-exit.
        ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
        return ft;
    }


    /***
     * shows the work suggestions for the user to pick from.
     * @param suggestions contain the parsed Results from server.
     */
    private void showWorkSuggestions(SignupSettings suggestions) {
        currentStep = stepTag;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With flags 0, an existing entry by that name is kept while the entries above it are
        // popped, so the earlier selection screen is reused instead of a second copy being built.
        if (!fragmentManager.popBackStackImmediate(SelectWhereYouWorkFragment.class.getSimpleName(), 0)) { // if current fragment is SelectWhereYouWorkFragment not in backstack, then add fragment
            Bundle bundle = new Bundle();
            bundle.putSerializable("user_work_suggestion_list", suggestions);
            SelectWhereYouWorkFragment fragment = new SelectWhereYouWorkFragment();
            fragment.setArguments(bundle);
            refreshOnlineStatus()
                    .replace(R.id.container, fragment, SelectWhereYouWorkFragment.class.getSimpleName())
                    .addToBackStack((String) null)
                    .commitAllowingStateLoss();

            trackPage(emailAddress,"RegistrationSubUserPage");
        }
    }

    /**
     * clears the back stack and shows the welcome fragment.
     *
     * @param name    first name of the user.
     * @param company company name entered by the user.
     */
    public void showWelcomeFragment(String name, String company) {
        // Created once and reused, with fresh arguments on each call.
        if (welcomeFragment == null) {
            welcomeFragment = new WelComeTorderelSubUserFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("first_name", name);
        bundle.putString("company", company);
        welcomeFragment.setArguments(bundle);
        // pops the whole back stack
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Back-stack pops are queued, so this replace runs after the pop above. The welcome
        // fragment then holds the only entry, which onBackPressed checks for.
        refreshOnlineStatus().addToBackStack((String) null).replace(R.id.container, welcomeFragment, "welcome_fragment").commitAllowingStateLoss();
    }

    /**
     * check for welcome fragment and then navigates to the startup view.
     */
    @Override
    public void onBackPressed() {
        // With exactly one entry, Back leaves signup instead of popping. From the welcome fragment
        // it resets the first-run flag and the session id and opens the startup screen; from any
        // other fragment it just finishes. Deeper stacks pop as usual.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof WelComeTorderelSubUserFragment) {
                Intent in = new Intent(this, WBStartupActivity.class);
                UtilityFunctions.setBooleanPref(getApplicationContext(), "IS_FIRST_RUN", true);
                UtilityFunctions.setStringPref(getApplicationContext(), "SESSION_ID", "");
                startActivity(in);
                finish();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    /*** callback when work is selected in SelectWhereYouWorkFragment ***/
    @Override
    public void onWorkSelected(UserAccount selectedWork, int id) {
        // The index is kept for getSelectedWorkIndex, and the work sets the server URLs that
        // registerUser uses.
        selectedWorkIndex = id;
        this.selectedWork = selectedWork;
        refreshSessionIfExpired();
        registerUser();
    }

    public int getSelectedWorkIndex() {
        return selectedWorkIndex;
    }

    /**
     * shows the message and, once confirmed, checks the email address again.
     *
     * @param msg message from server to be displayed.
     */
    public void showExistingAccountDialog(String msg) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UtilityFunctions.hideKeyboard(WBSignupActivity.this);
                        dialog.cancel();
                        // Clears every step and checks the email again; EmailCheckCallback picks
                        // the next step from the reply.
                        popBackStack();
                        progressView.setLoading(true, WBSignupActivity.this);
                        new ModelLoadRequest(WBSignupActivity.this, new EmailCheckCallback()).loadModel(emailAddress, false, null);

                    }
                });
        builder.create().show();
    }

    private class EmailCheckCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((SignupSettings) data);
        }

        public void handleSuccess(SignupSettings suggestions) {
            Log.i(TAG, "onAsyncRequestCompleted: " + suggestions.isUserRegistration());
            progressView.setLoading(false, WBSignupActivity.this);
            tracker.setScreenName("Signup Email Screen");
            // This label uses the current user's email rather than emailAddress.
            tracker.send(new HitBuilders.ScreenViewBuilder().set("&cd1", AppSettings.getIpAddress()).set("&cd2", UtilityFunctions.sha256Hex(AppSettings.getClientIdentifier())).set("&cd3", "SignUpBegin").set("&cd4", AppSettings.getCurrentUser().getEmail()).build());

            // The dialog is reached only through a register error that comes after the form was
            // shown, so signupFragment is set here.
            signupFragment.clearFields();
            // A user registration without a domain work shows suggestions. With a domain work, the
            // first user becomes the work and a captcha is requested. Anything else becomes a
            // plain signup on the URLs from the reply.
            if (suggestions.isUserRegistration() && !suggestions.isDomainUserAvailable()) {
                isSubUser = true;
                Bundle bundle = new Bundle();
                showWorkSuggestions(suggestions);
            }
            else if (suggestions.isUserRegistration() && suggestions.isDomainUserAvailable()) {
                isSubUser = true;
                isDomainUserAvailable = true;
                // Expects at least one user in the list whenever a domain user is available.
                selectedWork = suggestions.getUsers().get(0);
                refreshSessionIfExpired();
                registerUser();

                signupFragment.setSelectedWork(selectedWork);
                AppSettings.setServerUrl(selectedWork.getWittyUrl2());
                AppSettings.setLoginHostUrl(selectedWork.getWittyLoginUrl());
            } else {
                isSubUser = false;
                isDomainUserAvailable = false;
                // A work picked on an earlier check no longer applies, and the captcha goes to the
                // URLs given in the suggestions.
                selectedWork = null;
                AppSettings.setLoginHostUrl(suggestions.getWittyLoginUrl());
                AppSettings.setServerUrl(suggestions.getWittyUrl());
                refreshSessionIfExpired();
                registerUser();
            }

        }

        public void handleError(ApiError error) {
            progressView.setLoading(false, WBSignupActivity.this);
            messageView.showErrorMessage(errorTag, error.message);
        }


    }

    /**
     * shows the message and, once confirmed, returns to the startup screen.
     *
     * @param msg message to be displayed
     */
    public void showRestartDialog(String msg) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        UtilityFunctions.hideKeyboard(WBSignupActivity.this);
                        dialog.cancel();
                        Intent i = new Intent(WBSignupActivity.this,WBStartupActivity.class);
                        // Opens the startup screen in a fresh task, which drops signup from the
                        // history.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                });
        builder.create().show();
    }


    public void popBackStack() {
        // pops the whole back stack
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


}
