/*
 * Collects the personal details for the second signup step (retyped email, first and last name,
 * password, captcha code and terms consent) and hands them to the host activity through
 * SignupCallbacks.submitSignup. onCreateView inflates the layout and calls setupViews to bind the
 * widgets. It then reads the fragment arguments (captcha flag and image, selected work account,
 * email address) to set up the captcha display, the button label and the employer row. The host
 * must implement SignupCallbacks, which onAttach checks, and can later push a new captcha with
 * setCaptcha or an employer with setSelectedWork. Clicking the main button runs validateInput,
 * which stops at the first failing check and shows a snackbar message; submitSignup is called only
 * when every check passes.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.model.UserAccount;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBEditTextClearable;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

/**
 * Step 2 of signup (personal info)
 */
public class SignupPersonalInfoFragment extends Fragment implements OnClickListener {

    //Variable declaration
    private TextView termsLink, privacyLink;
    private TextView companyNameView;
    private WBEditTextClearable retypeEmailField;
    private WBEditTextClearable passwordField;
    private WBEditTextClearable firstNameField;
    private WBEditTextClearable lastNameField;
    private Button nextButton;
    private CheckBox termsCheckBox;
    private EditText captchaField;
    private ImageView captchaImage;
    private LinearLayout captchaContainer, companyContainer;
    private EditText emailField;
    private WBEditTextClearable invitationCodeField;
    private boolean captchaLoading;
    private SignupCallbacks callbacks;
    private SnackbarHelper errorDialog;
    /**
     * Work account the user signs up under, or null for no employer. It comes from the
     * "selectedWork" argument or from setSelectedWork, and it decides the button label, the
     * employer values sent to submitSignup and whether validateInput applies the stronger password
     * rule.
     */
    private UserAccount selectedWork;

    /**
     * True once a captcha is in play: read from the "isCaptcha" argument and set by setCaptcha.
     */
    private boolean captchaRequired;
    private String captchaData;

    /**
     * Title passed with every showErrorMessage call in validateInput.
     */
    private final String errorTitle = "Error";

    /**
     * This Filter allows to enter only alphabets and space in EditText Field
     */
    InputFilter nameFilter = new InputFilter() {

        // Rejects the whole inserted chunk if any of its characters is neither a letter nor a
        // space character. Returning "" drops source[start, end), and returning null keeps it
        // unchanged. Example: pasting "Ann2" inserts nothing, not "Ann".
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            for (int i = start; i < end; i++) {

                char charAtI = source.charAt(i);

                if (!Character.isLetter(charAtI) && !Character.isSpaceChar(charAtI)) {

                    return "";

                }

            }

            return null;
        }

    };
    /**
     * Inflated layout, which must be set before setupViews and the SnackbarHelper use it.
     */
    private View rootView = null;

    /**
     * Callbacks from this fragment
     */
    public interface SignupCallbacks {

        /**
         * Call to refresh captcha image in current context
         */
        void refreshCaptcha();

        /**
         * Call after entering all the signup information and after clicking START TORDEREL Button
         */
        void submitSignup(String captchaCode, String password,
                          UserProfile user, String employerName, String employerSignature,
                          boolean isTeamAlias, boolean isEmployerAlias);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wb_signup_personal_info, container, false);

        // ADJUST_RESIZE shrinks the window's content area while the soft keyboard is shown instead
        // of letting the keyboard cover it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UtilityFunctions.hideKeyboard(getActivity());
        getActivity().setTitle(getResources().getString(R.string.signup_actionbar_title));
        // setupViews must run before everything below, because the rest of this method uses the
        // widgets it binds.
        setupViews();
        captchaLoading = false;

        // Arguments are required here; getArguments() must not be null.
        captchaRequired = getArguments().getBoolean("isCaptcha", false);


        // Three cases: a required captcha with image data shows the decoded image, not clickable.
        // No required captcha shows a refresh icon. A required captcha with empty image data
        // matches neither branch and leaves the image and button as the layout set them.
        if (captchaRequired && !TextUtils.isEmpty(getArguments().getString("imgCaptcha"))) {
            captchaImage.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(getArguments().getString("imgCaptcha")));
            captchaImage.setClickable(false);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (!captchaRequired) {
            captchaImage.setImageResource(R.drawable.ic_autorenew);
            captchaImage.setClickable(true);
            captchaImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            captchaImage.setOnClickListener(this);
            // Submission stays blocked until setCaptcha supplies an image and enables the button
            // again.
            nextButton.setEnabled(false);
        }


        // Without this argument, selectedWork keeps whatever value it already held, for example
        // one set by setSelectedWork.
        if (getArguments().get("selectedWork") != null) {
            selectedWork = (UserAccount) getArguments().getSerializable("selectedWork");
        }

        if (selectedWork != null) {
            nextButton.setText(getString(R.string.signup_btn_next));
            // The employer row is shown only when the caller also asks for it with
            // "needToShowUnder"; without a selected work it is hidden.
            if (getArguments().getBoolean("needToShowUnder", false)) {
                companyContainer.setVisibility(View.VISIBLE);
                companyNameView.setText(selectedWork.getDisplayName(getActivity()));
            }

        } else {
            nextButton.setText(getString(R.string.WB_SIGNUP_PERSONAL_BTN_START_TORDEREL));
            companyContainer.setVisibility(View.GONE);
        }
        // The address comes from the arguments and cannot be edited; validateInput requires the
        // retyped address to equal it exactly after trimming.
        emailField.setText(getArguments().getString("emailAddress"));
        emailField.setEnabled(false);


        // Filters run in array order: nameFilter rejects non-letter input first, then LengthFilter
        // caps the field at 30 characters.
        firstNameField.getEditText().setFilters(new InputFilter[] {nameFilter, new LengthFilter(30)});
        lastNameField.getEditText().setFilters(new InputFilter[] {nameFilter, new LengthFilter(30)});
        UtilityFunctions.addTitleCaseOnFocusLoss(firstNameField.getEditText(), lastNameField.getEditText());

        // Assigning next focus items
        invitationCodeField.setNextFocusDownId(retypeEmailField.getId());
        // These IDs set the focus order for directional navigation; the editor-action listeners
        // below move focus explicitly along the same chain.
        retypeEmailField.setNextFocusDownId(firstNameField.getId());
        firstNameField.setNextFocusDownId(lastNameField.getId());
        lastNameField.setNextFocusDownId(passwordField.getId());
        passwordField.setNextFocusDownId(captchaField.getId());

        /**
         * IME_ACTION_NEXT Listening for the next button click on
         * keyboard through its corresponding Imeoption and switching to the
         * next field
         */
        invitationCodeField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {

            // Returns true for every action, so keyboard actions other than NEXT are consumed and
            // do nothing; the listeners below behave the same way.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    invitationCodeField.getEditText().clearFocus();
                    retypeEmailField.getEditText().requestFocus();
                }
                return true;
            }
        });
        retypeEmailField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    retypeEmailField.getEditText().clearFocus();
                    firstNameField.getEditText().requestFocus();
                }
                return true;
            }
        });
        firstNameField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    firstNameField.getEditText().clearFocus();
                    lastNameField.getEditText().requestFocus();
                }
                return true;
            }
        });
        lastNameField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    lastNameField.getEditText().clearFocus();
                    passwordField.getEditText().requestFocus();
                }
                return true;
            }
        });

        /**
         * IME_ACTION_NEXT Listening for the next button click on
         * keyboard through its corresponding Imeoption and switching to the
         * captcha field
         */
        passwordField.getEditText().setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.getEditText().clearFocus();
                    captchaField.requestFocus();
                }
                return true;
            }
        });

        /**
         * IME_ACTION_DONE, IME_ACTION_NEXT and IME_ACTION_GO Listening for the
         * corresponding button click on keyboard and switching to the
         * checkbox, or submitting when it is already checked
         */
        captchaField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Done, next and go are handled alike. Focus moves to the terms checkbox while it
                // is unchecked; once it is checked, the enabled next button is clicked, which
                // submits. The keyboard is hidden in both cases.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    captchaField.clearFocus();
                    if (!termsCheckBox.isChecked()) {
                        termsCheckBox.requestFocus();
                    } else if (nextButton.isEnabled()) {
                        nextButton.performClick();
                    }
                    UtilityFunctions.hideKeyboard(getActivity());
                }
                return true;
            }
        });

        // setFilters replaces the field's filter list, so the password field ends up with only
        // this 25-character cap; validateInput separately requires at least 8 characters.
        InputFilter[] filterArray = new InputFilter[1];

        // Set maximum text limit allowed in the field as 25
        filterArray[0] = new LengthFilter(25);
        passwordField.getEditText().setFilters(filterArray);

        return rootView;
    }

    /**
     * Set up UI here
     */
    private void setupViews() {
        // Needs rootView already inflated by onCreateView, since the snackbar and every
        // findViewById below use it.
        errorDialog = new SnackbarHelper(getActivity(), rootView);

        termsCheckBox = (CheckBox) rootView.findViewById(R.id.chkTerms);
        captchaContainer = (LinearLayout) rootView.findViewById(R.id.svCaptchaImage);
        captchaContainer.setEnabled(false);
        invitationCodeField = (WBEditTextClearable) rootView.findViewById(R.id.etInvitationCode);
        emailField = (EditText) rootView.findViewById(R.id.etEmail);
        retypeEmailField = (WBEditTextClearable) rootView.findViewById(R.id.etRetypeEmail);
        passwordField = (WBEditTextClearable) rootView.findViewById(R.id.etPassword);
        captchaField = (EditText) rootView.findViewById(R.id.etSignupCaptcha);
        firstNameField = (WBEditTextClearable) rootView.findViewById(R.id.etFirstName);
        lastNameField = (WBEditTextClearable) rootView.findViewById(R.id.etLastName);
        nextButton = (Button) rootView.findViewById(R.id.btnStartTorderel);
        // The next button, both links and, when onCreateView makes it clickable, the captcha image
        // all go to onClick, which switches on the view ID.
        nextButton.setOnClickListener(this);
        captchaImage = (ImageView) rootView.findViewById(R.id.imgSignupCaptcha);
        termsLink = (TextView) rootView.findViewById(R.id.wb_signup_tv_terms_2);
        termsLink.setOnClickListener(this);
        privacyLink = (TextView) rootView.findViewById(R.id.wb_signup_tv_terms_4);
        privacyLink.setOnClickListener(this);
        companyContainer = (LinearLayout) rootView.findViewById(R.id.ll_registering_under);
        companyNameView = (TextView) rootView.findViewById(R.id.tv_company_name);
    }

    /**
     * Fills captcha image
     */
    public void setCaptcha(String imageData) {
        // Called by the host with base64 image data. It marks the captcha as required and enables
        // the button that onCreateView disabled. It also clears any code typed for an earlier
        // image and makes the image non-clickable, so a tap no longer requests a refresh.
        captchaRequired = true;
        captchaData = imageData;

        nextButton.setEnabled(true);
        captchaImage.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(imageData));
        captchaField.setText("");
        captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        captchaImage.setClickable(false);
    }

    /**
     * Shows the selected employer's name
     */
    public void setSelectedWork(UserAccount userAccount) {
        // Shows the employer row whatever the "needToShowUnder" argument said; the display name is
        // built with the currently attached activity.
        selectedWork = userAccount;
        companyContainer.setVisibility(View.VISIBLE);
        companyNameView.setText(selectedWork.getDisplayName(getActivity()));
    }

    /**
     * Invoke to set edit texts to blank
     */
    public void clearFields() {
        // The email field is left alone because it holds the read-only address from the arguments.
        retypeEmailField.setText("");
        passwordField.setText("");
        invitationCodeField.setText("");
        firstNameField.setText("");
        lastNameField.setText("");
        captchaField.setText("");
    }

    @Override
    public void onClick(View viewObj) {
        switch (viewObj.getId()) {
            case R.id.btnStartTorderel:
                //Hide the keyboard after the OnClick event.
                UtilityFunctions.hideKeyboard(getActivity());
                if (validateInput()) {
                    // Elapsed time since AppSettings.getLastRemindTime() in whole minutes, using
                    // integer division by 60000; above 25, the stored client identifier is cleared
                    // before submitting. Example: 1,560,000 ms gives 26 and clears it, while
                    // 1,500,000 ms gives 25 and keeps it.
                    if ((SystemClock.elapsedRealtime() - AppSettings.getLastRemindTime()) / (1000 * 60) > 25) {
                        AppSettings.setClientIdentifier(null);
                    }
                    String employerName = null;
                    String employerSignature = null;

                    if (selectedWork != null) {

                        // The company's alias is preferred as the employer name; the account's
                        // alias is the fallback. The signature that came with the company vouches
                        // for joining it (its thumbnail is not part of a sign-up suggestion).
                        employerSignature = selectedWork.getCompany().getSignature();
                        if (TextUtils.isEmpty(selectedWork.getCompany().getAlias())) {
                            employerName = selectedWork.getAlias();
                        } else {
                            employerName = selectedWork.getCompany().getAlias();
                        }
                    }
                    // isTeamAlias is true only when the name came from the company alias, and
                    // isEmployerAlias is true whenever a name was found. Example: an empty company
                    // alias and account alias "Ops" give employerName "Ops", isTeamAlias false and
                    // isEmployerAlias true. With no selected work both are false, and the check on
                    // employerName comes first, so selectedWork is not read.
                    boolean isTeamAlias = employerName != null && !TextUtils.isEmpty(selectedWork.getCompany().getAlias());
                    boolean isEmployerAlias = employerName != null;

                    // The captcha code is trimmed, but the password is passed exactly as typed,
                    // spaces included.
                    callbacks.submitSignup(
                            captchaField.getText().toString().trim(),
                            passwordField.getText().toString(), buildUserInfo(),
                            employerName, employerSignature, isTeamAlias, isEmployerAlias);
                }
                break;

            case R.id.imgSignupCaptcha:
                // Only reachable while the image is clickable, which onCreateView sets when no
                // captcha was required and setCaptcha turns off again.
                callbacks.refreshCaptcha();
                break;

            case R.id.wb_signup_tv_terms_2:
                // Opens the terms URL with ACTION_VIEW; EXTRA_APPLICATION_ID carries this package
                // name so a browser can reuse the window it opened for this app.
                Uri terms = Uri.parse(getString(R.string.url_terms));
                Context mContext = getActivity();
                Intent termsIntent = new Intent(Intent.ACTION_VIEW, terms);
                termsIntent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext.getPackageName());
                mContext.startActivity(termsIntent);
                break;

            case R.id.wb_signup_tv_terms_4:
                // Same as the terms link, but with the privacy URL.
                Uri privacy = Uri.parse(getString(R.string.url_privacy));
                Context mContext1 = getActivity();
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, privacy);
                privacyIntent.putExtra(Browser.EXTRA_APPLICATION_ID, mContext1.getPackageName());
                mContext1.startActivity(privacyIntent);
                break;
        }
    }

    /**
     * Create user information object to encapsulate from UI component
     *
     * @return UserProfile object
     */
    private UserProfile buildUserInfo() {
        // Only the names and email are filled in; the password and captcha code travel separately
        // in submitSignup.
        UserProfile user = new UserProfile();
        user.setFirstName(firstNameField.getText().toString().trim());
        user.setLastName(lastNameField.getText().toString().trim());
        user.setEmail(emailField.getText().toString().trim());

        return user;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SignupCallbacks; otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            callbacks = (SignupCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement listener");
        }
    }

    /**
     * Method which validates all the fields of personal info screen
     *
     * @return - <b>True</b> - Validations passed <b>False</b> - Failed any of the Validations
     */
    private boolean validateInput() {
        // Checks run in a fixed order and only the first failure is reported: retyped email,
        // names, total word count, password, captcha, then terms.
        boolean validInput = false;
        String firstName = firstNameField.getText().toString().trim();
        String lastName = lastNameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String retypedEmail = retypeEmailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        String totalNameString = firstName + " " + lastName;
        // The word count joins the trimmed names with one space and splits on single spaces.
        // Example: "Mary Ann" plus "De la" gives 4 words and passes, while "Mary Ann" plus "De la
        // Cruz" gives 5 and fails.
        String totalNameArray[] = totalNameString.split(" ");
        int NoOfWords = totalNameArray.length;

        // Clears any error markers left on the name fields; failures in this method are reported
        // through the snackbar instead.
        firstNameField.getEditText().setError(null);
        lastNameField.getEditText().setError(null);
        if (TextUtils.isEmpty(retypedEmail)) {
            errorDialog.showErrorMessage(errorTitle, "Please enter an email address.");
        } else if (!ValidationFunctions.isValidEmail((retypedEmail))) {
            // An invalid address and a mismatched address show the same message.
            errorDialog.showErrorMessage(errorTitle, getResources().getString(R.string.login_validation_userId));
        } else if (!email.equals(retypedEmail)) {
            errorDialog.showErrorMessage(errorTitle, getResources().getString(R.string.login_validation_userId));
        } else if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            errorDialog.showErrorMessage(errorTitle, "Please enter your first and last names.");
        } else if (TextUtils.isEmpty(firstName)) {
            errorDialog.showErrorMessage(errorTitle, "Please enter your first name.");

        } else if (firstName.length() < 2) {
            errorDialog.showErrorMessage(errorTitle, "The length of the first name should be at least 2 characters.");
        } else if (!ValidationFunctions.isAlphabetic(firstName)) {
            errorDialog.showErrorMessage(errorTitle, "Only alphabets and space are allowed in the Firstname.");
        } else if (TextUtils.isEmpty(lastName)) {
            errorDialog.showErrorMessage(errorTitle, "Please enter your last name.");
        } else if (lastName.length() < 2) {

            errorDialog.showErrorMessage(errorTitle, "The length of the last name should be at least 2 characters.");
        } else if (!ValidationFunctions.isAlphabetic(lastName)) {
            errorDialog.showErrorMessage(errorTitle, "Only alphabets and space are allowed in the Lastname.");

        } else if (NoOfWords > 4) {
            errorDialog.showErrorMessage(errorTitle, "More than 4 words in total of first name and last name not allowed.");

        } else if (TextUtils.isEmpty(password)) {
            errorDialog.showErrorMessage(errorTitle, "Please enter a password.");

        } else if (password.length() < 8) {
            errorDialog.showErrorMessage(errorTitle, "Your password should be at least 8 characters long.");

        } else if (selectedWork != null && !selectedWork.getWittyUrlValue().equalsIgnoreCase("easy") && !ValidationFunctions.isValidPassword(passwordField.getText().toString())) {
            errorDialog.showErrorText("Your password must have 8 to 25 characters, at least one number, one uppercase and one special character.");
        } else if (TextUtils.isEmpty(captchaField.getText().toString().trim())) {
            errorDialog.showErrorMessage(errorTitle, "Please enter the displayed code.");

        } else if (!termsCheckBox.isChecked()) {
            errorDialog.showErrorMessage(errorTitle, "If you agree to the terms and privacy, then please tick-mark the check box.");
        } else {
            validInput = true;
        }
        return validInput;
    }

}
