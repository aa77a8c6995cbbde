/*
 * Lets a user finish a password reset by entering a security code, a new password twice and the
 * displayed captcha code, then submitting them through the host WBForgotPasswordHostActivity.
 * onCreateView reads the Base64 captcha image from the arguments and asks the host's
 * refreshCaptcha for the password policy before setupViews wires the views. The Next button and
 * the Done key on the captcha field both lead to submitSecretCode, which snapshots the fields into
 * member strings and passes them to validateInputs. Only when every check passes are the codes
 * stored on the host and submitNewPassword called.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.activity.WBForgotPasswordHostActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

public class ForgotPasswordCodeFragment extends Fragment
		implements
			OnClickListener {
	private EditText captchaCodeField;

	private WBAutoCompleteTextClearable securityCodeField;
	private WBAutoCompleteTextClearable passwordField;
	private WBAutoCompleteTextClearable retypePasswordField;

	private ImageView captchaImage;
	
	/**
	 * Snapshots of the field text taken by submitSecretCode; validateInputs reads these, not the
	 * views, so they must be filled first.
	 */
	private String securityCode;
	private String password;
	private String retypedPassword;
	public String captchaImageString;
	/**
	 * Holds the trimmed text of the captcha code field, not of the security code field.
	 */
	public String secretCode;

	/**
	 * Any message to be displayed to the user is displayed through this
	 * instance
	 */
	private SnackbarHelper messageHelper;

	/** Flags to indicate some data-input errors */
	private boolean valid;

	/**
	 * The root view of this fragment
	 */
	private View rootView;
	private OnSecretCodeListener listener;
	private final String errorTitle = "Error";
	/**
	 * Value returned by the host's refreshCaptcha; "easy" in any letter case skips the strength
	 * rule in validateInputs.
	 */
	private String passwordPolicy;
	private Button nextButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnSecretCodeListener, or attachment fails with a
			// ClassCastException carrying a readable message.
			listener = (OnSecretCodeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onSecretCodeListener");
		}
	}

	public ForgotPasswordCodeFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fr_wb_forgot_password_secret_code, container, false);

		getActivity().setTitle("Forgot password");
		captchaImageString = getArguments().getString(
				"captcha_image_string");
		// Casts to WBForgotPasswordHostActivity, so this fragment works only inside that host;
		// this must run before validateInputs can read passwordPolicy.
		passwordPolicy=((WBForgotPasswordHostActivity)getActivity()).refreshCaptcha();
		// Create views, set click handlers, etc
		setupViews();
		return rootView;
	}

	/**
	 * After all the views have been inflated, initialize each one of them, and
	 * set the initial values
	 */
	private void setupViews() {
		// Setup SnackbarMessageHelper
		messageHelper = new SnackbarHelper(
				getActivity(), rootView);

		nextButton = (Button) rootView
				.findViewById(R.id.btn_forgot_code_next);
		nextButton.setOnClickListener(this);

		securityCodeField = (WBAutoCompleteTextClearable) rootView
				.findViewById(R.id.wb_forgot_et_security_code_new);

		passwordField = (WBAutoCompleteTextClearable) rootView
				.findViewById(R.id.wb_forgot_et_password_new);

		retypePasswordField = (WBAutoCompleteTextClearable) rootView
				.findViewById(R.id.wb_forgot_et_password_retype_new);

		captchaCodeField = (EditText) rootView
				.findViewById(R.id.wb_forot_et_code_new);

		captchaCodeField
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Done submits only when AppSettings.networkConnected is set. Otherwise it shows
						// the offline message and nothing is submitted.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							captchaCodeField.clearFocus();
							// This network check happens only on the Done key; the Next button
							// calls submitSecretCode without it.
							if (AppSettings.networkConnected)
								submitSecretCode();
							else
								messageHelper
										.showErrorMessage(
												errorTitle,
												"The internet connection appears to be offline.");
							handled = true;
						}
						return handled;
					}
				});

		captchaImage = (ImageView) rootView
				.findViewById(R.id.wb_security_img_captcha);
		captchaImage.setImageBitmap(UtilityFunctions
				.decodeBase64Bitmap(captchaImageString));
		// Caps both new password fields at 25 characters while typing, the upper bound named in
		// the policy message.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(25);
		passwordField.getAutoCompleteTextView().setFilters(filterArray);
		retypePasswordField.getAutoCompleteTextView().setFilters(filterArray);
	}
	
	/**
	 * Redraws from the public captchaImageString field, so the caller updates that field first,
	 * and clears the previous captcha entry so an old code is not sent with the new image.
	 */
	public void refreshCaptcha()
	{
		captchaImage.setImageBitmap(UtilityFunctions
				.decodeBase64Bitmap(captchaImageString));
		captchaCodeField.setText("");
	}

	/**
	 * When the user enters the <b>secret code, password and the confirming
	 * password</b> and makes an attempt to submit his password reset details to
	 * the server
	 */
	private void submitSecretCode() {
		// The security code and captcha code are trimmed; passwords keep any spaces.
		securityCode = securityCodeField.getText()
				.toString().trim();
		password = passwordField.getText().toString();
		retypedPassword = retypePasswordField.getText()
				.toString();
		secretCode = captchaCodeField.getText().toString().trim();
		// On success the host gets the security code, then the captcha code as the hint of its
		// submitted captcha object, and both are set before submitNewPassword is called with the
		// password.
		if (validateInputs()) {
			((WBForgotPasswordHostActivity) getActivity()).setSecretCode(securityCode);
			((WBForgotPasswordHostActivity) getActivity()).getSubmittedCaptcha().hint=secretCode;
			((WBForgotPasswordHostActivity) getActivity())
					.submitNewPassword(password);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_forgot_code_next :
			// Whole minutes since AppSettings.getLastRemindTime(), by integer division: 26 minutes
			// elapsed gives 26 and clears the client identifier, while 25 minutes 59 seconds gives
			// 25 and keeps it. Only the next line depends on this test; submitSecretCode runs
			// either way.
			if(((SystemClock.elapsedRealtime() - AppSettings.getLastRemindTime()))/(60*1000) > 25L)
				AppSettings.setClientIdentifier(null);
				submitSecretCode();
				break;
		}
	}

	/**
	 * Client-side checks on input
	 * 
	 * @return True if the entered input satisfies all validations
	 */
	private boolean validateInputs() {
		// Reset on every call; the first failing check sets it false, shows its message and skips
		// the rest.
		valid = true;
		if (TextUtils.isEmpty(securityCode)) {
			valid = false;
			messageHelper
					.showErrorMessage(errorTitle,
							"Please enter the security code.");
		} else if (TextUtils.isEmpty(password)) {
			valid = false;
			messageHelper.showErrorMessage(errorTitle,
					"Please enter a password.");
		}
		else if(password.length() < 8){
			valid = false;
			messageHelper.showErrorMessage(errorTitle,
					"Your password should be at least 8 characters long.");
		}
		else if (!passwordPolicy.equalsIgnoreCase("easy") && !ValidationFunctions.isValidPassword(password)) {
			valid = false;
			messageHelper
					.showErrorMessage(errorTitle,
							"Your password must have 8 to 25 characters, at least one number, one uppercase and one special character.");
		}
		else if (TextUtils.isEmpty(retypedPassword)) {
			valid = false;
			messageHelper.showErrorMessage(errorTitle,
					"Please enter the password again.");
		} else if (!password.equals(retypedPassword)) {
			valid = false;
			messageHelper.showErrorMessage(errorTitle,
					"The entered passwords do not match.");
		} else if (TextUtils.isEmpty(secretCode)) {
			valid = false;
			messageHelper.showErrorMessage(errorTitle,
					"Please enter the displayed code.");
		}
		// True only when all seven checks passed.
		return valid;
	}

	/**
	 * Activities should implement this listener to communicate between this
	 * fragment and the calling activity
	 * 
	 */
	public interface OnSecretCodeListener
	{
	}

}
