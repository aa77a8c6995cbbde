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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.activity.WBForgotPasswordHostActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextClearable;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

/**
 * 
 * Captcha Fragment
 * 
 * 
 */
public class CaptchaFragment extends Fragment implements OnClickListener {

	/**
	 * The image view displaying the captcha image
	 */
	public ImageView captchaImage = null;
	/**
	 * Fixed title used for every validation message in this fragment.
	 */
	private final String errorTitle = "Error";

	/**
	 * The root view of this fragment
	 */
	private View rootView = null;

	/**
	 * Inter-fragments communication listener Activities should implement
	 * {@link OnCaptchaReceiveListener} to enable communication between this
	 * fragment and calling activity
	 */
	private OnCaptchaReceiveListener listener;

	/**
	 * The <b>Next</b> button
	 */
	private Button nextButton = null;
	/**
	 * Any message to be displayed to the user is displayed through this
	 * instance
	 */
	private SnackbarHelper messageHelper;
	private EditText securityCodeField = null;

	/**
	 * Captcha image as Base64 string
	 */
	public String captchaImageString;

	/** Email, either previously-entered or is currently being entered */
	public String email;
	/** Captcha security code, as currently being entered by the user */
	public String securityCode;
	private WBAutoCompleteTextClearable emailField;
	private LinearLayout captchaLayout;

	public CaptchaFragment() {
	}

	private Bundle args;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.l#a(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		args = getArguments();
		// Read before inflating so that setupViews can decode the image.
		captchaImageString = args.getString("captcha_image_string");
		rootView = inflater.inflate(R.layout.fragment_wb_captcha, container,
				false);

		// Create views, set click handlers, etc
		setupViews();
		return rootView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.l#d()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Replaces the captcha image with the given one and clears the entered
	 * code
	 * 
	 * @param captchaBitmapString
	 *            Base64 captcha image
	 */
	public void refreshCaptcha(String captchaBitmapString) {
		// The field is updated first so that it matches the image being shown, and the old code is
		// cleared so it is not sent with the new image.
		this.captchaImageString = captchaBitmapString;
		captchaImage.setImageBitmap(UtilityFunctions
				.decodeBase64Bitmap(captchaImageString));
		securityCodeField.setText("");
	}

	/**
	 * After all the views have been inflated, initialize each one of them, and
	 * set the initial values
	 */
	private void setupViews() {
		messageHelper = new SnackbarHelper(getActivity(), rootView);
		captchaLayout = (LinearLayout) rootView
				.findViewById(R.id.llCaptchMain);
		securityCodeField = (EditText) rootView
				.findViewById(R.id.wb_security_et_security_code);
		captchaImage = (ImageView) rootView
				.findViewById(R.id.wb_security_img_captcha);
		captchaImage.setImageBitmap(UtilityFunctions
				.decodeBase64Bitmap(captchaImageString));
		emailField = (WBAutoCompleteTextClearable) rootView
				.findViewById(R.id.wb_login_tryagain_et_email_new);

		// The email field is pre-filled only when a non-empty userId was passed in.
		if (!TextUtils.isEmpty(args.getString("userId")))
			emailField.setText(args.getString("userId"));

		nextButton = (Button) rootView.findViewById(R.id.wb_security_btn_next);
		nextButton.setOnClickListener(this);

		// Pressing <Next> in the email field moves focus to the security code
		// field
		AutoCompleteTextView autoCompleteTextView = emailField
				.getAutoCompleteTextView();
		autoCompleteTextView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							emailField.clearFocus();
							securityCodeField.requestFocus();
							handled = true;
						}
						// Returning false for other actions leaves them to the default handling.
						return handled;
					}
				});

		// Touching outside a focused field clears its focus. The keyboard is hidden only when
		// neither field still has focus.
		captchaLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (emailField.isFocused()) {
						Rect outRect = new Rect();
						emailField.getGlobalVisibleRect(outRect);
						// Compares the raw touch position with the field's visible bounds.
						if (!outRect.contains((int) event.getRawX(),
								(int) event.getRawY()))
							emailField.clearFocus();
					}

					if (securityCodeField.isFocused()) {
						Rect outRect = new Rect();
						securityCodeField.getGlobalVisibleRect(outRect);
						if (!outRect.contains((int) event.getRawX(),
								(int) event.getRawY()))
							securityCodeField.clearFocus();
					}

					if (!emailField.isFocused()
							&& !securityCodeField.isFocused())
						UtilityFunctions.hideKeyboard(getActivity());
				}
				// Returns false so the touch is not consumed and the views keep their normal
				// handling.
				return false;
			}
		});

		// "Done", "Go" or "Next" keyboard button replicates tapping on <Next> button
		securityCodeField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;

						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_GO
								|| actionId == EditorInfo.IME_ACTION_NEXT) {
							securityCodeField.clearFocus();
							// Goes through onClick, so the same validation and submission apply as
							// when the button is tapped.
							nextButton.performClick();
							UtilityFunctions.hideKeyboard(getActivity());
							handled = true;
						}

						return handled;
					}
				});
	}

	/**
	 * Checks that email and code are entered and that the email is valid,
	 * showing an error message otherwise
	 * 
	 * @param showMessage
	 *            not used
	 * @return True if the input is valid
	 */
	private boolean validateInput(boolean showMessage) {
		boolean valid = false;
		// Checks run in order and only the first failure is shown. An empty email is reported
		// before an invalid one.
		if (TextUtils.isEmpty(email))
			messageHelper.showErrorMessage(errorTitle,
					"Please enter an email address.");
		else if (TextUtils.isEmpty(securityCode))
			messageHelper.showErrorMessage(errorTitle,
					"Please enter the displayed code.");

		else if (!ValidationFunctions.isValidEmail(email)) {
			messageHelper
					.showErrorMessage(errorTitle, getResources().getString(R.string.login_validation_userId));

		} else
			valid = true;
		return valid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wb_security_btn_next:
		
			UtilityFunctions.hideKeyboard(getActivity());
			// Input is trimmed, so input made only of spaces counts as empty.
			email=emailField.getText().toString().trim();
			securityCode = securityCodeField.getText()
					.toString().trim();
		// Whole minutes since the last remind time, using integer division. 1,560,000 ms gives 26,
		// which is over 25 and clears the identifier, while 25 min 59 s gives 25 and does not.
		// This runs before validation, so it also happens when the input is rejected.
		if(((SystemClock.elapsedRealtime() - AppSettings.getLastRemindTime()))/(60*1000) > 25L)
			AppSettings.setClientIdentifier(null);
			if (validateInput(true)) {
				((WBForgotPasswordHostActivity)getActivity()).setEmail(email);
				listener.onCaptchaReceive(securityCode);
			}

			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.l#a(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnCaptchaReceiveListener. Otherwise attaching fails
			// with a ClassCastException naming the activity.
			listener = (OnCaptchaReceiveListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onCaptchaReceiveListener");
		}
	}

	/**
	 * Activities should implement this listener to communicate between this
	 * fragment and the calling activity
	 * 
	 * 
	 */
	public interface OnCaptchaReceiveListener
	{
		/**
		 * Callback triggered when the user submits valid input
		 * 
		 * @param securityCode
		 *            Captcha code entered by the user
		 */
		public void onCaptchaReceive(String securityCode);
	}

}
