/*
 * Shows a sign-in form with email, password and an optional code field whose image is decoded from
 * a Base64 string, and passes each submission to the hosting activity. onAttach casts the host to
 * four listener interfaces, onCreateView inflates the layout, and initViews wires keyboard actions
 * that move focus from email to password to code and submit through the login button's click
 * handler. A login click takes one of two routes. If a stored session id exists, it fetches server
 * time and LoginCallback opens the tab screen. Otherwise it validates the inputs and hands them to
 * the login listener or, when the code panel is visible, to the startup activity and the captcha
 * listener. The loggingIn flag blocks a second submission while one is being handled.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.ServerTimeRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.ui.view.WBEditTextClearable;
import com.torderel.android.util.AccountUtils;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

import java.util.ArrayList;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private Button loginButton;
    private WBAutoCompleteTextClearable emailInput;
    private WBEditTextClearable passwordInput;
    private TextView forgotPasswordView;
    private TextView signupView;
    /**
     * Filled from the code field only when the code panel is visible at click time; otherwise it
     * keeps whatever value it last held.
     */
    public String captchaCode;
    private WBStartupActivity startupActivity;
    /**
     * Holds the Base64 image string given to showCaptcha. initViews reads it to restore the panel
     * and image when the view is created again, so a non-null value means the code step is active.
     */
    public String captchaToken;
    private LinearLayout rootLayout;
    private View passwordDivider;
    private LinearLayout captchaLayout;
    private EditText captchaInput;
    private ImageView captchaImage;
    /**
     * Set at the start of a submission and cleared on every validation failure, after each handoff
     * to a listener, and by setLoggingIn from outside.
     */
    private boolean loggingIn;
    /**
     * Root of the inflated layout; initViews looks up every widget through it, so it must be
     * assigned first.
     */
    private View view;
    /**
     * Snapshot of the trimmed email taken on each login click and read by both validators.
     */
    private String email;
    /**
     * Snapshot of the password, taken untrimmed so leading or trailing spaces are kept.
     */
    private String password;
    private SnackbarHelper messageDialog;
    private SignupListener signupListener;
    private LoginListener loginListener;
    private CaptchaFragment.OnCaptchaReceiveListener captchaListener;
    private ForgotPasswordListener forgotPasswordListener;

    private final String ERROR_TITLE = "Error";
    int attempts = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_wblogin, container, false);
        // A freshly created view starts unlocked, so a flag left over from an earlier view cannot
        // block the first click.
        loggingIn = false;

        rootLayout = (LinearLayout) view.findViewById(R.id.fragment_wblogin_root_layout);
        getActivity().setTitle(getString(R.string.txt_login_torderel));
        // Must run after view is assigned, because it finds every widget through it; the touch
        // listener below relies on the fields it sets.
        initViews();

        // A tap on the background clears focus from any focused field that the tap landed outside
        // of, then hides the keyboard.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (emailInput.isFocused()) {
                        Rect outRect = new Rect();
                        emailInput.getGlobalVisibleRect(outRect);
                        // The raw event position is tested against the field's global visible
                        // rectangle; a touch inside it leaves focus in place.
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                            emailInput.clearFocus();
                    }

                    if (passwordInput.isFocused()) {
                        Rect outRect = new Rect();
                        passwordInput.getGlobalVisibleRect(outRect);
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                            passwordInput.clearFocus();
                    }

                    if (captchaInput.isFocused()) {
                        Rect outRect = new Rect();
                        captchaInput.getGlobalVisibleRect(outRect);
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                            captchaInput.clearFocus();
                    }

                    // Only the email and password fields are checked here, so the keyboard is
                    // hidden once neither of them still holds focus.
                    if (!emailInput.isFocused() && !passwordInput.isFocused()) {
                        UtilityFunctions.hideKeyboard(getActivity());
                    }
                }
                // Returning false leaves the touch unconsumed, so the normal handling of the event
                // continues.
                return false;
            }
        });


        return view;
    }

    /**
     * Call only after onCreateView, since it uses views set up by initViews. It reveals the code
     * panel, decodes the string into the image, clears any earlier entry and switches the password
     * key to Next. With Next, the password editor listener moves focus to the code field instead
     * of submitting.
     */
    public void showCaptcha(String captchaBase64String) {
        captchaLayout.setVisibility(View.VISIBLE);
        passwordDivider.setVisibility(View.VISIBLE);
        captchaToken = captchaBase64String;
        captchaImage.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(captchaToken));
        captchaInput.setText("");
        passwordInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    @Override
    public void onResume() {

        super.onResume();

        // restoring the upIcon for toolbar on this screen
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        // The host must extend ToolbarActivity, or this cast throws.
        activity.showHomeUp();
    }


    private void initViews() {

        messageDialog = new SnackbarHelper(getActivity());

        loginButton = (Button) view.findViewById(R.id.wb_login_btn_login1);
        emailInput = (WBAutoCompleteTextClearable) view.findViewById(R.id.wb_login_et_email_id);
        passwordInput = (WBEditTextClearable) view.findViewById(R.id.wb_login_et_password);
        forgotPasswordView = (TextView) view.findViewById(R.id.wb_login_tv_forgot_password);
        // The signup view is hidden here and never given a click listener.
        signupView = (TextView) view.findViewById(R.id.wb_login_tv_signup);

        // Hiding the signup link
        signupView.setVisibility(View.GONE);

        // Centering the forgotPasswordView
        forgotPasswordView.setGravity(Gravity.CENTER_HORIZONTAL);

        forgotPasswordView.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        captchaLayout = (LinearLayout) view.findViewById(R.id.llCaptcha);
        captchaInput = (EditText) view.findViewById(R.id.wb_security_et_security_code);
        captchaImage = (ImageView) view.findViewById(R.id.wb_security_img_captcha);
        passwordDivider = (View) view.findViewById(R.id.dvdPassword);
        // With no stored image string the code panel and its divider stay hidden. Otherwise the
        // same image is shown again, so a recreated view keeps the code step.
        if (captchaToken == null) {
            passwordDivider.setVisibility(View.GONE);
            captchaLayout.setVisibility(View.GONE);
        } else {
            passwordDivider.setVisibility(View.VISIBLE);
            captchaLayout.setVisibility(View.VISIBLE);
            captchaImage.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(captchaToken));
        }
        // Account names from the device fill the dropdown suggestions for the email field.
        ArrayList<String> accounts = AccountUtils.getAccountNames(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, accounts);
        emailInput.setAdapter(adapter);

        // Next moves focus to the password field; any other action returns false and gets the
        // default handling.
        emailInput.getAutoCompleteTextView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    emailInput.clearFocus();
                    passwordInput.getEditText().requestFocus();
                    handled = true;
                }
                return handled;
            }
        });


        // Done submits through performClick, so it runs the same onClick path as a tap on the
        // button. Next is only the key after showCaptcha has changed it, and it moves to the code
        // field.
        passwordInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordInput.clearFocus();
                    loginButton.performClick();
                    UtilityFunctions.hideKeyboard(getActivity());
                    handled = true;
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordInput.clearFocus();
                    passwordInput.getEditText().clearFocus();
                    captchaInput.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Done, Next and Go on the code field all submit, because the code field is the last
        // input.
        captchaInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    captchaInput.clearFocus();
                    loginButton.performClick();
                    UtilityFunctions.hideKeyboard(getActivity());
                    handled = true;
                }
                return handled;
            }
        });
    }


    private boolean validateWithCaptcha() {
        boolean isValid = true;
        if ((TextUtils.isEmpty(captchaCode)) && (TextUtils.isEmpty(email) || TextUtils.isEmpty(password))) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter required fields");
            loggingIn = false;
            isValid = false;
        } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(password)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter an email address and password.");
            loggingIn = false;
            isValid = false;
        } else if (TextUtils.isEmpty(email)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter an email address.");
            loggingIn = false;
            isValid = false;
        } else if (TextUtils.isEmpty(captchaCode)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter the displayed code.");
            loggingIn = false;
            isValid = false;
        } else if (!ValidationFunctions.isValidEmail(email)) {
            messageDialog.showErrorMessage(ERROR_TITLE, getResources().getString(R.string.login_validation_userId));
            loggingIn = false;
            isValid = false;
        } else if (TextUtils.isEmpty(password)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter a password.");
            loggingIn = false;
            isValid = false;
        }
        return isValid;
    }

    /**
     * Same order as the captcha variant without the code checks. An empty email with a filled
     * password stops at "Please enter an email address.".
     */
    private boolean validateWithoutCaptcha() {
        boolean isValid = true;

        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(password)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter an email address and password.");
            loggingIn = false;
            isValid = false;
        } else if (TextUtils.isEmpty(email)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter an email address.");
            loggingIn = false;
            isValid = false;
        } else if (!ValidationFunctions.isValidEmail(email)) {
            messageDialog.showErrorMessage(ERROR_TITLE, getResources().getString(R.string.login_validation_userId));
            loggingIn = false;
            isValid = false;
        } else if (TextUtils.isEmpty(password)) {
            messageDialog.showErrorMessage(ERROR_TITLE, "Please enter a password.");
            loggingIn = false;
            isValid = false;
        }
        return isValid;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wb_login_btn_login1:
                // A non-empty stored SESSION_ID skips the form entirely. Server time is fetched,
                // LoginCallback handles the result, and break bypasses reading and validating the
                // fields.
                if (!TextUtils.isEmpty(UtilityFunctions.getStringPref(WBApplication.getInstance(), "SESSION_ID"))) {
                    ServerTimeRequest serverTimeRequest = new ServerTimeRequest(getActivity(), new LoginFragment.LoginCallback());
                    serverTimeRequest.fetchServerTime();
                    loggingIn = false;
                    break;
                }
                // Re-entry guard: a second click while a submission is being handled does nothing.
                if (!loggingIn) {
                    loggingIn = true;
                    UtilityFunctions.hideKeyboard(getActivity());
                    email = emailInput.getText().toString().trim();
                    password = passwordInput.getText().toString();
                    if (captchaLayout.getVisibility() == View.VISIBLE) {
                        captchaCode = captchaInput.getText().toString().trim();
                    }
                    // The gap is taken as milliseconds and integer-divided into whole minutes. For
                    // example, 1,560,000 ms gives 26 and clears the client identifier, while
                    // 1,559,000 ms gives 25 and keeps it.
                    if (((SystemClock.elapsedRealtime() - AppSettings.getLastRemindTime()) / 60000) > 25) {
                        AppSettings.setClientIdentifier(null);
                    }
                    // The panel's visibility chooses the route, matching the condition used above
                    // for reading the code.
                    if (captchaLayout.getVisibility() == View.VISIBLE) {
                        if (validateWithCaptcha()) {
                            // The email goes to the startup activity first, then the password
                            // through onTeamNameEntered, then the code to the captcha listener.
                            startupActivity = (WBStartupActivity) getActivity();
                            startupActivity.setEmail(email);
                            startupActivity.onTeamNameEntered(password);
                            captchaListener.onCaptchaReceive(captchaCode);
                            loggingIn = false;
                        }
                    } else if (validateWithoutCaptcha()) {
                        // Without a code step, credentials go straight to the login listener and
                        // the guard is released at once.
                        loginListener.onLogin(email, password);
                        loggingIn = false;
                    }
                }
                break;
            case R.id.wb_login_tv_forgot_password:
                // Forgot password applies the same 25-minute identifier check but does no field
                // validation.
                if (((SystemClock.elapsedRealtime() - AppSettings.getLastRemindTime()) / 60000) > 25) {
                    AppSettings.setClientIdentifier(null);
                }
                UtilityFunctions.hideKeyboard(getActivity());
                forgotPasswordListener.onForgotPassword();
                break;
            case R.id.wb_login_tv_signup:
                if (((SystemClock.elapsedRealtime() - AppSettings.getLastRemindTime()) / 60000) > 25) {
                    AppSettings.setClientIdentifier(null);
                }
                UtilityFunctions.hideKeyboard(getActivity());
                signupListener.onSignup();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // All four casts must succeed, so the host activity has to implement every listener. A
        // missing one is rethrown with a message naming the activity.
        try {
            signupListener = (SignupListener) activity;
            loginListener = (LoginListener) activity;
            captchaListener = (CaptchaFragment.OnCaptchaReceiveListener) activity;
            forgotPasswordListener = (ForgotPasswordListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement the interface");
        }
    }

    /**
     * Implemented by the host to handle a signup request.
     */
    public interface SignupListener {
        public void onSignup();
    }

    /**
     * Implemented by the host to receive credentials that passed validation when no code is shown.
     */
    public interface LoginListener {
        public void onLogin(String username, String password);
    }

    /**
     * Implemented by the host to open password recovery.
     */
    public interface ForgotPasswordListener {
        public void onForgotPassword();
    }

    /**
     * Lets the host clear or set the guard from outside, for example once it has handled a
     * submission.
     */
    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    /**
     * Both outcomes start WBTabAnimationActivity, but only onSuccess finishes the current
     * activity. Success carries the server time string, an error an ApiError.
     */
    private class LoginCallback implements ResponseCallback {

        /**
         * The response is cast to String, so any other type throws here.
         */
        @Override
        public void onSuccess(Object response) {
            onLoginSuccess((String) response);
        }

        @Override
        public void onError(Object response) {
            // The error payload is cast to ApiError before handling.
            onLoginFailure((ApiError) response);
        }

        public void onLoginFailure(ApiError error) {
            // The callback can arrive after the fragment has left its activity, so a null activity
            // ends the handling.
            if (LoginFragment.this.getActivity() == null) {
                return;
            }
            Intent intent = new Intent(LoginFragment.this.getActivity(), WBTabAnimationActivity.class);
            LoginFragment.this.startActivity(intent);
        }

        /**
         * On success the response string is stored as the server time before moving on.
         */
        public void onLoginSuccess(String sResponse) {
            // Stored before the activity check, so the server time is kept even when the fragment
            // is detached.
            ServerTime.setServerTime(sResponse);
            if (LoginFragment.this.getActivity() == null) {
                return;
            }
            Intent intent = new Intent(LoginFragment.this.getActivity(), WBTabAnimationActivity.class);
            LoginFragment.this.startActivity(intent);
            // Finishing removes the current activity, so it is not left beneath the tab screen.
            LoginFragment.this.getActivity().finish();
        }

    }
}
