/*
 * Edits the current user's bio through a back control and a done control. onStart calls
 * setupViews, which loads the stored bio into the field and binds the controls. Done collapses
 * whitespace, sends the text with MessageRequest when it differs from the stored bio, and
 * SaveBioCallback stores it locally and leaves the screen on success. newBio is shared between
 * onClick and the callback, so it holds the text of the latest request.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.MessageRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.view.NoNewlineEditText;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.TintHelper;
import com.torderel.android.util.UtilityFunctions;

public class UpdateBioFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private TextView headerText;
	private ImageView backButton;
	private TextView doneButton;
	private NoNewlineEditText bioEditText;
	private ProgressDialog progressDialog;
	/**
	 * Public, static and non-final, so other code can change the cap that setupViews applies.
	 */
	public static int maxBioLength = 250;
	/**
	 * Set just before each request and read back in onBioSaved to update the stored user.
	 */
	private String newBio;
	private SnackbarHelper alertHelper;

	// Replaces line breaks with spaces
	private InputFilter newlineFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence src, int start, int end, Spanned dstart, int dstend, int dend) {
			SpannableStringBuilder editSource = new SpannableStringBuilder(src);

			// Indexes in src and in the copy stay aligned because each replacement swaps one char
			// for one char.
			for (int i = start; i < end; i++) {
				if (String.valueOf(src.charAt(i)).equals(System.getProperty("line.separator"))
						|| String.valueOf(src.charAt(i)).equals(new String("\\n"))) {
					editSource.replace(i, i + 1, " ");
				}
			}
			return editSource;
		}
	};

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a UserProfileActivity; the cast that follows hides its home-up control.
		super.onAttach(activity);
		((UserProfileActivity) getActivity()).hideHomeUp();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alertHelper = new SnackbarHelper(getActivity());
		// Created once per fragment and reused for every save.
		progressDialog = new ProgressDialog(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dialog_updatebio, container, false);

		return rootView;
	}

	/**
	 * Runs every time onStart() runs. It reloads the stored bio, so unsaved edits are replaced. The text
	 * is set before the length filter, so a longer stored bio is not cut.
	 */
	public void setupViews() {
		bioEditText = (NoNewlineEditText) rootView.findViewById(R.id.edtBio);
		bioEditText.setText(AppSettings.getCurrentUser().getBio());
		bioEditText.setFocusableInTouchMode(true);
		bioEditText.requestFocus();
		backButton = (ImageView) rootView.findViewById(R.id.imgBack);
		backButton.setImageDrawable(TintHelper.tintDrawable(backButton.getDrawable(),
				getResources().getColor(R.color.white)));
		backButton.setOnClickListener(this);

		headerText = (TextView) rootView.findViewById(R.id.txtProfileHeader);
		headerText.setText(AppSettings.getCurrentUser().getFirstName() + " " + AppSettings.getCurrentUser().getLastName()
				+ "'s bio");

		doneButton = (TextView) rootView.findViewById(R.id.txtDone);
		doneButton.setOnClickListener(this);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT only asks for the keyboard; the system may decline to show it.
		imm.showSoftInput(bioEditText, InputMethodManager.SHOW_IMPLICIT);

		bioEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxBioLength) });

	}

	@Override
	public void onStart() {
		super.onStart();
		setupViews();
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
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		switch (v.getId()) {

		case R.id.txtDone:
			// Collapses each whitespace run, including line breaks and tabs, to one space without
			// trimming; for example, a, two spaces, a newline, a space and b become "a b".
			newBio = bioEditText.getText().toString().replaceAll("\\s+", " ");

			// Sends when the stored bio is empty or differs, so an empty stored bio with an empty
			// new bio still sends; an unchanged non-empty bio just closes the screen.
			if (TextUtils.isEmpty(AppSettings.getCurrentUser().getBio())
					|| !AppSettings.getCurrentUser().getBio().equals(newBio)) {
				if (progressDialog != null) {
					progressDialog.setMessage("Please Wait...");
					progressDialog.show();
				}

				new MessageRequest(getActivity(), new SaveBioCallback()).request(newBio);
			} else {
				UtilityFunctions.hideKeyboard(getActivity());
				getActivity().onBackPressed();
			}
			break;

		case R.id.imgBack:
			imm.hideSoftInputFromWindow(bioEditText.getWindowToken(), 0);
			getActivity().onBackPressed();
			break;
		}
	}

	private class SaveBioCallback implements ResponseCallback {

		@Override
		public void onError(Object errorResponse) {
			// The error object is cast to ApiError, so any other type throws here.
			onRequestFailed((ApiError) errorResponse);
		}

		@Override
		public void onSuccess(Object data) {
			onBioSaved((String) data);
		}

		public void onBioSaved(String data) {

			// The dialog is dismissed and the new bio stored even after detachment; only the
			// success message and navigation need the activity.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			AppSettings.getCurrentUser().setBio(newBio);
			if (getActivity() == null) {
				return;
			}
			// The response string from the server becomes the success text.
			alertHelper.showSuccess(data);
			getActivity().onBackPressed();
		}

		public void onRequestFailed(ApiError errorResponse) {
			Log.d("problem sending request", errorResponse.message);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			alertHelper.showErrorMessage("Error", errorResponse.message);
		}
	}
}
