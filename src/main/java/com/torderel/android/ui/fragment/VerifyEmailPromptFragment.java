/*
 * Prompt shown after a verification code is resent, naming the current user's email and offering
 * to verify now or later. onResume sets the toolbar's up arrow from the host's needToShowBack
 * flag, so the host must be a VerifyEmailActivity that is also a ToolbarActivity. Verify now pops
 * the whole back stack; verify later is a single back press.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.util.UtilityFunctions;

public class VerifyEmailPromptFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private TextView messageText;
	private Button verifyNowButton;
	private Button verifyLaterButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.email_resend_code_success, container, false);

		verifyNowButton = (Button) rootView.findViewById(R.id.btn_verifynow);
		verifyNowButton.setOnClickListener(this);
		verifyLaterButton = (Button) rootView.findViewById(R.id.btn_verifylater);
		verifyLaterButton.setOnClickListener(this);

		messageText = (TextView) rootView.findViewById(R.id.tv_verified);

		// The user's email fills the format argument of the message string.
		messageText.setText(getString(R.string.email_resend_code_success_message, new Object[] { AppSettings.getCurrentUser()
				.getEmail() }));

		// Hides the soft keyboard each time the view is built.
		UtilityFunctions.hideKeyboard(getActivity());

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
				((VerifyEmailActivity) getActivity()).needToShowBack);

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
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btn_verifynow:
			// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, leaving only
			// the host's initial fragments.
			getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			break;

		case R.id.btn_verifylater:
			// Goes through the activity's own back handling, unlike verify now, which clears the
			// whole stack.
			getActivity().onBackPressed();

			break;

		}
	}
}
