/*
 * Collects an email address for signup, checks it, and passes it to the host activity through
 * SignupListener; the login link is also passed on to the host. The host must implement
 * SignupListener, which onAttach checks. The email field suggests the device's account names and
 * can be prefilled from an "emailInvited" argument. A touch outside the field, or a Done, Next or
 * Go action from the keyboard, hides the keyboard, and the keyboard action also presses the signup
 * button. Before each signup, if more than 25 minutes have passed since the last remind time, the
 * stored client identifier is cleared.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.util.AccountUtils;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

import java.util.ArrayList;

public class SignupFragment extends Fragment implements View.OnClickListener {

    /**
     * Title used for every validation message shown by errorPresenter.
     */
    private final String errorTitle = "Error";

    /**
     * Static, so every instance shares one value that outlives the fragment; it is sent with each
     * signup request and nothing in this class changes it.
     */
    public static boolean rememberMe = true;

    private View rootView = null;
    private Button signupButton = null;
    private WBAutoCompleteTextClearable emailField = null;
    private LinearLayout topLayout;
    private SnackbarHelper errorPresenter;

    private TextView loginLink;

    /**
     * Set in onAttach; onClick calls it with no null check.
     */
    private SignupListener listener;

    public interface SignupListener {
        void onSignupRequested(String userId, boolean rememberMe);
        void onLoginRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wb_signup, container, false);
        getActivity().setTitle(getResources().getString(R.string.signup_actionbar_title));

        loginLink = (TextView) rootView.findViewById(R.id.tvLogin);
        loginLink.setOnClickListener(this);

        emailField = (WBAutoCompleteTextClearable) rootView.findViewById(R.id.wb_signup_et_email);

        // With no arguments the field starts empty; the invited email is only prefilled when the
        // opener passes it.
        if (getArguments() != null)
            emailField.setText(getArguments().getString("emailInvited"));

        signupButton = (Button) rootView.findViewById(R.id.btnSignup);
        signupButton.setOnClickListener(this);

        topLayout = (LinearLayout) rootView.findViewById(R.id.llSignupTop);

        // List of accounts
        ArrayList<String> accountsList = AccountUtils.getAccountNames(getActivity());
        // The device's account names become the drop-down suggestions for the email field.
        ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>
                (getActivity(), android.R.layout.simple_list_item_1, accountsList);
        emailField.setAdapter(emailAdapter);

        errorPresenter = new SnackbarHelper(getActivity(), rootView);

        // Touching outside the email field hides the keyboard
        topLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is handled. If the field has focus and the raw touch point lies
                // outside the field's visible rectangle, the field loses focus and the keyboard is
                // hidden. A touch inside the field keeps the keyboard, and when the field is not
                // focused the keyboard is always hidden.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (emailField.isFocused()) {
                        Rect outRect = new Rect();
                        emailField.getGlobalVisibleRect(outRect);
                        if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                            emailField.clearFocus();
                            UtilityFunctions.hideKeyboard(getActivity());
                        }
                    }
                    else
                        UtilityFunctions.hideKeyboard(getActivity());
                }

                // Don't consume the event
                return false;
            }

        });

        // Defining an event for the AutoCompleteTextView to detect keypress
        emailField.getAutoCompleteTextView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
                // Done, Next and Go all submit the form and report the action as handled; any
                // other action returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    emailField.clearFocus();
                    // performClick goes through onClick with the signup button, so the keyboard
                    // path runs the same time check and validation as a tap.
                    signupButton.performClick();

                    // Dismiss the keyboard
                    UtilityFunctions.hideKeyboard(getActivity());
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnSignup:
                UtilityFunctions.hideKeyboard(getActivity());

                // After more than 25 minutes, start anew
                long now = SystemClock.elapsedRealtime();
                // elapsedRealtime is in milliseconds, and dividing by 60000 truncates to whole
                // minutes. For example, 1,560,000 ms gives 26 and clears the identifier, while
                // 1,500,000 ms gives 25 and keeps it.
                long mins = ((now - AppSettings.getLastRemindTime()) / 60000);
                if (mins > 25) {
                    AppSettings.setClientIdentifier(null);
                }

                // The trimmed email is both what is validated and what is sent, and the listener
                // is only called when validation passes.
                if(validateEmail())
                    listener.onSignupRequested(emailField.getText().toString().trim(), rememberMe);
                break;
            case R.id.tvLogin:
                UtilityFunctions.hideKeyboard(getActivity());

                listener.onLoginRequested();
                break;
        }
    }
    // Validation functions
    private boolean validateEmail() {
        // Clears any earlier inline error on the text view, since problems are reported through
        // the snackbar instead.
        emailField.getAutoCompleteTextView().setError(null);

        String email = emailField.getText().toString().trim();
        // The empty check runs first so that blank input gets its own message before the format
        // check.
        if (TextUtils.isEmpty(email)) {
            errorPresenter.showErrorMessage(errorTitle, getResources().getString(R.string.login_validation_signup));
            return false;
        }
        else if (!ValidationFunctions.isValidEmail(email)) {
            errorPresenter.showErrorMessage(errorTitle, getResources().getString(R.string.login_validation_userId));
            return false;
        }
        
        return true;
    }

    @Override
    public void onPause() {
        // Restores the Up button in the toolbar whenever this fragment pauses.
        super.onPause();

        ((ToolbarActivity) getActivity()).showHomeUp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement SignupListener fails here with a ClassCastException that
        // names the activity.
        try {
            listener = (SignupListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement onCaptchaReceiveListener");
        }
    }
}
