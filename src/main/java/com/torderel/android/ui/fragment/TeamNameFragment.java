package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.WBTeamType;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.RegexInputFilter;
import com.torderel.android.util.UtilityFunctions;

public class TeamNameFragment extends Fragment implements View.OnClickListener {

	private EditText nameEditText;
	private LinearLayout nextButton;
	private RelativeLayout editContainer;
	private boolean isEditing, fromTeamList;
	private WBTeamType teamType;
	private WBApplication app;
	private EventTypeListFragment.TypeChooserCallbacks switcher;
	private TeamNameListener callback;
	private View rootView;
	private String nameFilterPattern;
	private SnackbarHelper alertHelper;
	private String errorTitle = "Error";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			switcher = (EventTypeListFragment.TypeChooserCallbacks) activity;
			callback = (TeamNameListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		alertHelper = new SnackbarHelper(getActivity());
		app = WBApplication.getInstance();
		// One character that is no control character, symbol or punctuation except space, ' - . _ and ~
		nameFilterPattern = "^[^\\u0000-\\u001F\\u0021-\\u0026\\u0028-\\u002C\\u002F\\u003A-\\u0040\\u005B-\\u005E\\u0060\\u007B-\\u007D\\u007F\\u0080-\\u00BF\\u00D7\\u00F7\\u02B0-\\u036F\\u2000-\\u2BFF\\u2E00-\\u2E7F\\u3000-\\u303F]$";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_teamname, container, false);
		editContainer = (RelativeLayout) rootView.findViewById(R.id.rlTeamNameEdit);
		nameEditText = (EditText) rootView.findViewById(R.id.edtTeamName);
		nextButton = (LinearLayout) rootView.findViewById(R.id.llTeamNameNext);
		nextButton.setOnClickListener(this);

		isEditing = getArguments().getBoolean("isEditName");
		fromTeamList=getArguments().getBoolean("isFromTeamList",false);
		teamType = getArguments().getParcelable("selectedType");
		getActivity().setTitle(teamType.getValue()+"•end");

		if (getArguments() != null && getArguments().getString("teamName") != null) {
			nameEditText.setText(getArguments().getString("teamName"));
		} else {
			nameEditText.setText(UtilityFunctions.getStringPref(getActivity(), "teamName_bug"));
		}

		nameEditText.setFilters(new InputFilter[]{new RegexInputFilter(nameFilterPattern),
				new InputFilter.LengthFilter(35)});

		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
						|| (actionId == EditorInfo.IME_NULL && event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					nextButton.performClick();
					UtilityFunctions.hideKeyboard(getActivity());
					handled = true;
				}
				return handled;
			}
		});

		// Touching outside the name field drops focus and hides the keyboard
		editContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (nameEditText.isFocused()) {
						Rect outRect = new Rect();
						nameEditText.getGlobalVisibleRect(outRect);
						if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
							nameEditText.clearFocus();
							InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				}
				return false;
			}
		});
				nameEditText.requestFocus();
				nameEditText.setSelection(nameEditText.getText().toString().length());
				nameEditText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						nameEditText.setFilters(new InputFilter[]{new RegexInputFilter(nameFilterPattern),
								new InputFilter.LengthFilter(35)});
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {


					}
				});
				return rootView;
			}

	@Override
	public void onClick(View v) {
		String firstChar=null,lastChar=null;
		if(nameEditText.getText().toString().trim().length() > 0){
			firstChar = nameEditText.getText().toString().trim().substring(0,1);
			lastChar = nameEditText.getText().toString().trim().substring(nameEditText.getText().toString().trim().length()-1);
		}
		switch (v.getId()) {
		case R.id.llTeamNameNext:
			if (TextUtils.isEmpty(nameEditText.getText().toString().trim())) {
				alertHelper.showErrorMessage(errorTitle, getString(R.string.createteam_empty));
				break;
			} else if(nameEditText.getText().toString().trim().length() < 6){
				alertHelper.showErrorMessage(errorTitle, getString(R.string.createteam_teamname_minlength));
				break;
			} else if(firstChar.equals(".") || firstChar.equals("-") || firstChar.equals("~")){
				alertHelper.showErrorMessage(errorTitle, "Team name cannot start with '.' or '-' or '~' character.");
				break;
			}else if(lastChar.equals(".")){
				alertHelper.showErrorMessage(errorTitle, "Team name cannot end with '.' character.");
				break;
			}
			if (isEditing) {
				callback.onTeamNameEntered(nameEditText.getText().toString().trim());
			} else {
				UtilityFunctions.hideKeyboard(getActivity());
				// A new team starts with no one picked: CreateTeamFragment reads the app's selection when it resumes.
				app.setSelectedMember(new PersonPage());
				Fragment nextFragment = new CreateTeamFragment();
				Bundle args = new Bundle();
				args.putParcelable("selectedType", teamType);
				args.putString("teamName", nameEditText.getText().toString().trim());
				args.putBoolean("isFromTeamList",fromTeamList);
				nextFragment.setArguments(args);

				switcher.showFragment(nextFragment, getClass().toString());
			}
			break;

		default:
			break;
		}
	}

	public interface TeamNameListener {
		public void onTeamNameEntered(String name);
	}
}
