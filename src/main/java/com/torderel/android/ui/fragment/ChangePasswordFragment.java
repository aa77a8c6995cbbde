/*
 * Collects an old password, a new password typed twice and a captcha code, checks them on the
 * client, and hands valid values to the host activity through OnChangePasswordListener. onAttach
 * binds the listener, onCreate loads the error title, and onCreateView reads the Base64 captcha
 * from the arguments before setupViews wires the views, so the image state is decided at setup.
 * Cancel finishes the host activity; Change runs the checks in a fixed order and shows only the
 * first failure.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBEditTextClearable;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

public class ChangePasswordFragment extends Fragment
		implements
			OnClickListener {

	private Button changeButton;
	private Button cancelButton;

	private WBEditTextClearable oldPasswordField;
	private WBEditTextClearable newPasswordField;
	private WBEditTextClearable retypePasswordField;
	private EditText captchaCodeField;
	private ImageView captchaImageView;
	public String captchaImageString;
	/**
	 * Set in onAttach from the host activity; onClick calls it only after every check passes.
	 */
	private OnChangePasswordListener listener;

	private View rootView;

	/**
	 * Any message to be displayed to the user is displayed through this
	 * instance
	 */
	private SnackbarHelper messageHelper;

	/**
	 * Resolved in onCreate, which runs after onAttach, so getActivity() is available there.
	 */
	private String errorTitle;

	public ChangePasswordFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnChangePasswordListener; otherwise the cast fails
			// and is replaced by a ClassCastException with a readable message, stopping
			// attachment.
			listener = (OnChangePasswordListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onSecretCodeListener");
		}
	}

	/**
	 * Activities should implement this listener to communicate between this
	 * fragment and the calling activity <br>
	 * This fragment uses this listener to send data back to the calling
	 * activity, through the method - 
	 * {@link #onChangePassword(String, String, String)}
	 * 
	 * 
	 */
	public interface OnChangePasswordListener {

		/**
		 * Callback triggered on successful submission of password change
		 * details
		 * 
		 * @param oldPassword
		 *            Old password
		 * @param newPassword
		 *            New password
		 * @param captchaCode
		 *            Captcha entered by the user
		 */
		public void onChangePassword(String oldPassword,
				String newPassword, String captchaCode);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		errorTitle = getActivity().getString(R.string.error_message_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_change_password,
				container, false);
		// Read before setupViews, which decides from this value whether to decode an image or show
		// the refresh icon.
		captchaImageString = getArguments().getString(
				"captcha_image_string");
		// Create views, set click handlers, etc
		setupViews();
		return rootView;
	}

	/**
	 * After all the views have been inflated, initialize each one of them, and
	 * set the initial values
	 */
	private void setupViews() {
		messageHelper = new SnackbarHelper(getActivity(), rootView);
		oldPasswordField = (WBEditTextClearable) rootView
				.findViewById(R.id.wbOldPassword);
		newPasswordField = (WBEditTextClearable) rootView
				.findViewById(R.id.wbNewPassword);
		retypePasswordField = (WBEditTextClearable) rootView
				.findViewById(R.id.wbRetypeNewPassword);
		captchaCodeField = (EditText) rootView
				.findViewById(R.id.wb_forot_et_code_new);
		captchaImageView = (ImageView) rootView
				.findViewById(R.id.wb_security_img_captcha);

		// With a captcha string, the decoded bitmap is stretched to fill the view and is not
		// clickable; with a null or empty one, a refresh icon is centred and the view's clicks are
		// routed to this fragment's onClick.
		if (!TextUtils.isEmpty(captchaImageString)) {
			captchaImageView.setImageBitmap(UtilityFunctions
					.decodeBase64Bitmap(captchaImageString));
			captchaImageView.setClickable(false);
			captchaImageView.setScaleType(ScaleType.FIT_XY);
		} else {
			captchaImageView.setImageResource(R.drawable.ic_autorenew);
			captchaImageView.setClickable(true);
			captchaImageView.setScaleType(ScaleType.FIT_CENTER);
			captchaImageView.setOnClickListener(this);
		}
		changeButton = (Button) rootView
				.findViewById(R.id.btnChangePassword);
		changeButton.setOnClickListener(this);
		cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		// One shared filter caps all three password fields at 25 characters as the user types, the
		// upper bound named in the policy message.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(25);
		oldPasswordField.getEditText().setFilters(filterArray);
		newPasswordField.getEditText().setFilters(filterArray);
		retypePasswordField.getEditText().setFilters(filterArray);
	}
	/**
	 * Redraws from the public captchaImageString field, so the caller sets that field first; the
	 * entered captcha code is left as it is.
	 */
	public void refreshCaptcha()
	{
		captchaImageView.setImageBitmap(UtilityFunctions
				.decodeBase64Bitmap(captchaImageString));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancel :
				getActivity().finish();
				break;
			case R.id.btnChangePassword :
				// Passwords are taken untrimmed, so leading or trailing spaces count; only the
				// captcha code is trimmed.
				String oldPassword = oldPasswordField.getText()
						.toString();
				String newPassword = newPasswordField.getText()
						.toString();
				String retypePassword = retypePasswordField.getText()
						.toString();
				String captchaCode = captchaCodeField.getText()
						.toString().trim();

				String passwordError = UtilityFunctions
						.validateNotEmpty(newPassword);
				// Checks run in order and stop at the first failure: empty old password, the
				// validateNotEmpty message for the new password, mismatch with the retyped one,
				// empty captcha, then the strength policy.
				if (TextUtils.isEmpty(oldPassword)) {

					messageHelper.showErrorMessage(errorTitle,
							"Please Enter Old Password");
				} else if (!passwordError.isEmpty()) {
					messageHelper.showErrorMessage(errorTitle,
							passwordError);

				} else if (!newPassword.equals(retypePassword)) {
					messageHelper
							.showErrorMessage(errorTitle,
									"New Password and Retype Password do not match");
				} else if (TextUtils.isEmpty(captchaCode)) {
					messageHelper.showErrorMessage(errorTitle,
							"Please enter Captcha Code");
				} else if (!TextUtils.isEmpty(AppSettings.getCurrentUser().getPasswordType()) && !AppSettings.getCurrentUser().getPasswordType().equalsIgnoreCase("easy") && !ValidationFunctions
						.isValidPassword(newPasswordField.getText().toString())) {
					messageHelper
							.showErrorText("Your password must have 8 to 25 characters, at least one number, one uppercase and one special character.");
				} else {
					// Reached only when every check above passed; the untrimmed passwords and the
					// trimmed captcha go to the host activity.
					listener.onChangePassword(oldPassword, newPassword,captchaCode);

				}
				break;

		}

	}

}
