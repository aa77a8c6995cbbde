/*
 * Shows a list of date conflicts between each user's due date and a reported date, lets the user
 * change the reported dates, and resubmits the request that produced them. onCreateView parses the
 * "addTaskJson" argument into taskJson. The isDoerSave flag picks one of two shapes for it: the
 * doer list sits either under params or under the first task_list entry. The date and time pickers
 * and the auto-resolve button edit rows in conflicts. Done writes the reported dates into the doer
 * end_dates strings and sends taskJson again. Post-anyway instead sends it with is_save_anyway
 * set. The response callbacks then finish the screen, rebuild the list from returned conflicts, or
 * promote reported dates to due dates via acceptAllConflicts.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.adapter.DateConflictListAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.DateConflict;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Date Conflit resolution screen, to resolve task due date/ doer end date conflict errors
 *
 */
public class WBDateConflictFragment extends Fragment implements View.OnClickListener,
		DateConflictListAdapter.ConflictDateListener {

	View rootView;
	/**
	 * lvDateResolution and the three buttons stay null until onCreateView
	 * binds them, so setConflicts and the response callbacks need the view to exist first.
	 */
	@BindView(R.id.lvDateResolution)
	ListView lvDateResolution;
	@BindView(R.id.btnDoneCreateTask)
	Button btnDoneCreateTask;
	@BindView(R.id.btnAutoResolve)
	Button btnAutoResolve;
	@BindView(R.id.btnPostAnyway)
	Button btnPostAnyway;
	/**
	 * Read from the first task_list entry in onCreateView and written back into that entry before
	 * each task-mode send. It is never read from the payload in doer mode.
	 */
	private int importance;
	private TextView messageView;
	SnackbarHelper messageDialog;
	/**
	 * Rows shown in the list. Each time setConflicts or a callback replaces this list, a new
	 * adapter is built around it, so adapter and conflicts stay paired.
	 */
	ArrayList<DateConflict> conflicts;
	DateConflictListAdapter adapter;
	/**
	 * Scratch calendar shared with the picker listeners. onDateChanged and onTimeChanged reset it
	 * to the row's date, and each listener then overwrites only the day fields or only the hour
	 * and minute.
	 */
	Calendar calendar;
	/**
	 * These two formats extract the day-of-month and year numbers handed to the date picker.
	 */
	SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
	/**
	 * Row whose picker is open. The listeners read it when the user confirms, so it must be set
	 * before the dialog is shown.
	 */
	private int selectedIndex;
	/**
	 * Request body that is edited in place by both save paths and by post-anyway, then resent. Any
	 * field put into it, such as is_save_anyway, stays for later sends.
	 */
	private JSONObject taskJson;
	/**
	 * The callbacks only ever set this to GONE.
	 */
	private ProgressBar progressBar;
	private Menu menu;
	/**
	 * Selects doer mode (params.doer_list, DoerSaveCallback, DoerPostAnywayCallback, no menu) or
	 * task mode (task_list entry's doer_list, ConflictResolveCallback, TaskPostCallback,
	 * importance menu).
	 */
	private boolean isDoerSave;
	private String errorTitle = "Error";
	private String alias;
	private boolean isDueDateSave;

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
		// fragment.
		setHasOptionsMenu(true);
		messageDialog = new SnackbarHelper(getActivity());
		conflicts = new ArrayList<DateConflict>();
		// The adapter starts over an empty list so the ListView has something to bind in
		// onCreateView before setConflicts supplies rows. The fragment receives the rows' date and
		// time taps.
		adapter = new DateConflictListAdapter(getActivity(), conflicts);
		adapter.setListener(this);
		progressBar = new ProgressBar(getActivity());
		calendar = ServerTime.getServerCalendar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_date_resolution,
				container, false);
		// Fills the @BindView fields from rootView; the listener and adapter calls below depend on
		// them being non-null.
		ButterKnife.bind(this, rootView);
		lvDateResolution.setAdapter(adapter);
		btnDoneCreateTask.setOnClickListener(this);
		btnAutoResolve.setOnClickListener(this);
		btnPostAnyway.setOnClickListener(this);
		try {
			// If the payload does not parse, the exception is only logged, taskJson stays null,
			// and the button label below is not set.
			taskJson = new JSONObject(getArguments().getString("addTaskJson"));
			isDoerSave = getArguments().getBoolean("isDoerSave", false);
			isDueDateSave = getArguments().getBoolean("isDueDateSave", false);
			if (!isDoerSave) {
				// Only the first key of task_list is used, here and in every later edit. For
				// example, {"task_list":{"t1":{"importance":2}}} gives importance 2.
				String taskkey = (String) taskJson.getJSONObject("params")
						.getJSONObject("task_list").keys().next();
				importance = taskJson.getJSONObject("params")
						.getJSONObject("task_list").getJSONObject(taskkey)
						.getInt("importance");
				setImportance(importance);
			}
			alias = getArguments().getString("alias");
			// The button label depends on the mode and falls back to "doer" or "task" when no
			// alias argument was given.
			if (isDoerSave)
				btnPostAnyway.setText(getString(R.string.add_doer_supply_anyway,
						new Object[]{alias != null ? alias : "doer"}));
			else
				btnPostAnyway.setText(getString(R.string.post_alias_anyway,
						new Object[]{alias != null ? alias : "task"}));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rootView;
	}

	public void setConflicts(ArrayList<DateConflict> conflicts) {

		// The caller's list is kept by reference, so picker and auto-resolve edits change that
		// same list.
		this.conflicts = conflicts;
		adapter = new DateConflictListAdapter(getActivity(), conflicts);
		adapter.setListener(this);
		lvDateResolution.setAdapter(adapter);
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

	/**
	 * messageView is built once. The icon changes only after onPrepareOptionsMenu has stored menu; before that,
	 * only the value is recorded. Values 0 to 4 pick an icon; any other value leaves it as it is.
	 */
	public void setImportance(int importance) {
		this.importance = importance;
		if (messageView == null) {
			messageView = new TextView(getActivity());
			messageView.setTextColor(getResources().getColor(R.color.red));
			messageView.setOnClickListener(this);
			messageView.setTypeface(null, Typeface.BOLD);
			messageView.setTextSize(2.1311656E09F);
		}
		if (menu != null) {
			if (importance >= 0) {
				switch (importance) {
				case 0:
					menu.findItem(R.id.action_select_importance)
							.setIcon(R.drawable.arrow_left_icon);
					break;

				case 1:
					menu.findItem(R.id.action_select_importance).setIcon(
							getResources().getDrawable(R.drawable.ic_imp1));
					break;
				case 2:
					menu.findItem(R.id.action_select_importance).setIcon(
							getResources().getDrawable(R.drawable.ic_imp2));
					break;
				case 3:
					menu.findItem(R.id.action_select_importance).setIcon(
							getResources().getDrawable(R.drawable.ic_imp3));
					break;
				case 4:
					menu.findItem(R.id.action_select_importance).setIcon(
							getResources().getDrawable(R.drawable.ic_imp4));
					break;
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu; this adds items to the action bar if it is present.
		if (!isDoerSave)
			inflater.inflate(R.menu.create_task, menu);
		else
			super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		if (!isDoerSave) {
			// Keeping the menu lets setImportance change the icon. Calling it on every prepare
			// re-applies the icon for the current value.
			this.menu = menu;

			setImportance(importance);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean returnValue = false;
		// In doer mode no item is handled here; everything goes to the superclass.
		if (!isDoerSave) {
			switch (item.getItemId()) {
			case R.id.action_select_importance:
				returnValue = true;
				showImportanceDialog();
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
			}
		} else
			returnValue = super.onOptionsItemSelected(item);

		return returnValue;
	}

	private void showImportanceDialog() {
		ImportanceFragment importanceDialog = new ImportanceFragment();
		Bundle args = new Bundle();
		// Throws ClassCastException unless getActivity() returns a CreateTaskActivity.
		args.putInt("y", ((CreateTaskActivity) getActivity()).getToolbarHeight());
		// The dialog receives the toolbar height as "y" and the current importance.
		args.putInt("importance", importance);
		importanceDialog.setArguments(args);
		importanceDialog.show(getFragmentManager(), "WBImportanceFragment");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnAutoResolve:
			// Auto-resolve copies each row's release date into its reported date and hides
			// post-anyway. Nothing is sent until Done is pressed.
			btnPostAnyway.setVisibility(View.GONE);
			for (int i = 0, len = conflicts.size(); i < len; i++)
				conflicts.get(i).getDates()
						.setReportedDate(conflicts.get(i).getDates().getReleaseDate());
			// This redraws the rows so the copied dates appear.
			adapter.notifyDataSetChanged();
			lvDateResolution.refreshDrawableState();
			break;
		case R.id.btnDoneCreateTask:
			if (isDoerSave)
				saveDoerDates();
			else
				saveDueDates();
			break;
		case R.id.btnPostAnyway:
			try {

				// Post-anyway sets is_save_anyway=1 on params in doer mode, or on the first task
				// entry in task mode, and resends the payload without applying the reported dates.
				if (isDoerSave) {
					JSONObject postJson = taskJson;
					postJson.getJSONObject("params")
							.put("is_save_anyway", 1);
					new ApiRequest<Object>(getActivity(), postJson, "witty",
							new DoerPostAnywayCallback());
				} else {
					JSONObject postJson = taskJson;
					String taskkey = (String) postJson.getJSONObject("params")
							.getJSONObject("task_list").keys().next();

					postJson.getJSONObject("params")
							.getJSONObject("task_list").getJSONObject(taskkey)
							.put("is_save_anyway", 1);
					postJson.getJSONObject("params")
							.getJSONObject("task_list").getJSONObject(taskkey)
							.put("importance", importance);
					new ApiRequest<Object>(getActivity(), postJson, "witty",
							new TaskPostCallback());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Each doer entry is matched to conflict rows by user_id. Its comma-separated end_dates is
	 * split, every entry whose trimmed text equals the row's formatted due date is replaced by the
	 * formatted reported date, and the parts are rejoined. Example: "X, Y" with due Y and reported
	 * Z splits to "X" and " Y"; " Y" matches, giving "X,Z". Entries that do not match keep their
	 * spaces. Several rows for one user are applied one after another to the same string. Any JSON
	 * failure is logged and nothing is sent.
	 */
	private void saveDueDates() {
		try {
			JSONObject postJson = taskJson;
			String taskkey = (String) postJson.getJSONObject("params")
					.getJSONObject("task_list").keys().next();
			JSONObject doerList = postJson.getJSONObject("params")
					.getJSONObject("task_list").getJSONObject(taskkey)
					.getJSONObject("doer_list");
			// Both sides are formatted to the minute, so seconds are ignored when comparing, and
			// the stored text must follow this exact pattern to match.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (int i = 0, len = doerList.length(); i < len; i++) {
				// doer_list is an object keyed "0", "1" and so on, not an array. Any gap in those
				// keys throws and aborts the save.
				JSONObject item = doerList.getJSONObject("" + i);
				String endDates = item.getString("end_dates");
				for (int j = 0, jlen = conflicts.size(); j < jlen; j++) {
					if (item.getString("user_id").equals(
							conflicts.get(j)
									.getUserId())) {
						String dates[] = (endDates.split(","));
						endDates = "";
						for (int d = 0, dateLen = dates.length; d < dateLen; d++) {
							if (dates[d].trim().equals(
									format.format(conflicts
											.get(j)
											.getDates()
											.getDueDate())))
								dates[d] = format.format(conflicts
										.get(j)
										.getDates()
										.getReportedDate());
							endDates += dates[d] + ",";
						}
						// This drops the trailing comma added by the loop. An empty end_dates
						// becomes "," and then "" again.
						endDates = endDates.substring(0, endDates.length() - 1);
					}
				}

				item.put("end_dates", endDates);
				doerList.put("" + i, item);

			}
			postJson.getJSONObject("params").getJSONObject("task_list")
					.getJSONObject(taskkey).put("doer_list", doerList);
			// Importance is rewritten so the resend carries any change made in the importance
			// dialog.
			postJson.getJSONObject("params").getJSONObject("task_list")
					.getJSONObject(taskkey).put("importance", importance);
			taskJson = postJson;
			// ConflictResolveCallback either leaves the screen, reloads conflicts, or accepts the
			// reported dates.
			new ApiRequest<Object>(getActivity(), taskJson, "witty", new ConflictResolveCallback());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This does the same end_dates rewrite as saveDueDates, but on params.doer_list, and the
	 * result goes to DoerSaveCallback.
	 */
	private void saveDoerDates() {
		try {
			JSONObject postJson = taskJson;
			JSONObject doerList = postJson.getJSONObject("params").getJSONObject(
					"doer_list");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			for (int i = 0, len = doerList.length(); i < len; i++) {
				JSONObject item = doerList.getJSONObject("" + i);
				String endDates = item.getString("end_dates");
				for (int j = 0, jlen = conflicts.size(); j < jlen; j++) {
					if (item.getString("user_id").equals(
							conflicts.get(j)
									.getUserId())) {
						String dates[] = (endDates.split(","));
						endDates = "";
						for (int d = 0, dateLen = dates.length; d < dateLen; d++) {
							if (dates[d].trim().equals(
									format.format(conflicts
											.get(j)
											.getDates()
											.getDueDate())))
								dates[d] = format.format(conflicts
										.get(j)
										.getDates()
										.getReportedDate());
							endDates += dates[d] + ",";
						}
						endDates = endDates.substring(0, endDates.length() - 1);
					}
				}
				item.put("end_dates", endDates);
				doerList.put("" + i, item);
			}
			postJson.getJSONObject("params").put("doer_list", doerList);
			taskJson = postJson;
			new ApiRequest<Object>(getActivity(), taskJson, "witty",
					new DoerSaveCallback());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDateChanged(int index, Date date) {

		selectedIndex = index;
		DatePickerFragment dateDialog = new DatePickerFragment();
		Bundle bundle = new Bundle();
		calendar = ServerTime.getServerCalendar();
		calendar.setTime(date);
		bundle.putInt("year", Integer.parseInt(yearFormat.format(date)));
		// getMonth is zero-based, as the date picker expects; year and day come from the
		// formatters in the same default time zone.
		bundle.putInt("month", date.getMonth());
		bundle.putInt("day", Integer.parseInt(dayFormat.format(date)));

		dateDialog.setArguments(bundle);
		dateDialog.setDateSetListener(dateSetListener);
		dateDialog.show(getFragmentManager(), "Date Picker");

	}

	android.app.DatePickerDialog.OnDateSetListener dateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// Only year, month and day change, so the time of day set in onDateChanged is kept.
			calendar.set(year, monthOfYear, dayOfMonth);
			// Post-anyway is shown only while the picked date equals the row's due date. Any other
			// choice hides it.
			if (DateUtils.undoTimeZoneShift(calendar
					.getTime()).compareTo(
					conflicts
							.get(selectedIndex)
							.getDates()
							.getDueDate()) != 0)
				btnPostAnyway.setVisibility(View.GONE);
			else
				btnPostAnyway.setVisibility(View.VISIBLE);

			// The same shifted time that was compared above is stored as the row's reported date.
			conflicts.get(selectedIndex).getDates()
					.setReportedDate(DateUtils.undoTimeZoneShift(calendar.getTime()));
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onTimeChanged(int index, Date date) {

		selectedIndex = index;
		calendar = ServerTime.getServerCalendar();
		calendar.setTime(date);
		// The picker opens at the row's hour and minute in 12-hour mode (false). Unlike the date
		// listener, this one leaves post-anyway visibility alone.
		new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);

				conflicts.get(selectedIndex)
						.getDates()
						.setReportedDate(DateUtils.undoTimeZoneShift(calendar
								.getTime()));
				adapter.notifyDataSetChanged();

			}
		}, date.getHours(), date.getMinutes(), false)
				.show();
	}

	/**
	 * onSuccess is handed a JSONObject and onError an ApiError; any other type throws
	 * ClassCastException.
	 */
	private class DoerPostAnywayCallback implements ResponseCallback {

		@Override
		public void onSuccess(Object response) {
			handleJsonResponse((JSONObject) response);

		}

		@Override
		public void onError(Object response) {
			handleApiResponse((ApiError) response);

		}

		public void handleJsonResponse(JSONObject response) {

			// A non-empty "failure" object takes its message from failure.<first key>."0".message.
			// That branch then falls through, so the progress bar is hidden and the message is
			// shown a second time as text. A JSONException falls through with the default text.
			String mess = "Something went wrong!";
			try {
				JSONObject error = response.optJSONObject("failure");
				if (error != null && error.length() > 0) {
					String defaultError = "Something went Wrong";
					defaultError = error.getJSONObject(
							(String) error.keys().next()).getJSONObject("0")
							.getString("message");
					mess = defaultError;
					messageDialog.showErrorMessage("Error", mess);
				} else {
					mess = response.getString("message");
					progressBar.setVisibility(View.GONE);
					// On success the screen closes with RESULT_OK, and the response's doer_list is
					// handed back as a JSON string extra.
					messageDialog.showSuccessAndFinish(mess, true);
					JSONObject doerJson = response.optJSONObject("doer_list");
					Intent i = new Intent();
					i.putExtra("doer_list", doerJson.toString());
					getActivity().setResult(Activity.RESULT_OK, i);
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorText(mess);

		}

		public void handleApiResponse(ApiError error) {
			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorMessage(errorTitle,
					error.message);
		}
	}

	private class DoerSaveCallback implements ResponseCallback {

		@Override
		public void onSuccess(Object response) {
			handleJsonResponse((JSONObject) response);

		}

		@Override
		public void onError(Object response) {
			handleApiResponse((ApiError) response);

		}

		public void handleJsonResponse(JSONObject response) {

			String mess = "Something went wrong!";
			try {
				JSONObject error = response.optJSONObject("failure");
				if (error != null && error.length() > 0) {
					String defaultError = "Something went Wrong";
					defaultError = error.getJSONObject(
							(String) error.keys().next()).getJSONObject("0")
							.getString("message");
					mess = defaultError;
					messageDialog.showErrorMessage("Error", mess);
					// After a failure response, the reported dates become the new due dates.
					acceptAllConflicts();
				} else {
					mess = response.getString("message");
					progressBar.setVisibility(View.GONE);
					messageDialog.showSuccessAndFinish(mess, true);
					JSONObject doerJson = response.optJSONObject("doer_list");
					Intent i = new Intent();
					i.putExtra("doer_list", doerJson.toString());
					getActivity().setResult(Activity.RESULT_OK, i);
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorText(mess);

		}

		public void handleApiResponse(ApiError error) {
			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorMessage(errorTitle,
					error.message);

			try {
				// If error.data holds a non-empty due_date_conflicts object, the list is rebuilt
				// from its entries "0" to count-1. parseCourseName can add several rows per entry,
				// and an entry whose parse throws CloneNotSupportedException is skipped. Otherwise
				// every row's reported date is accepted.
				if (error.data != null) {
					JSONObject trulyError = error.data.optJSONObject("due_date_conflicts");
					if (trulyError != null) {
						int count = trulyError.length();
						if (count > 0) {
							conflicts = new ArrayList<DateConflict>();
							for (int j = 0; j < count; j++) {
								DateConflict conflict = new DateConflict();
								try {
									conflicts.addAll(conflict.parseCourseName(trulyError
											.optJSONObject("" + j)));
								} catch (CloneNotSupportedException e) {
									e.printStackTrace();
								}

							}

							adapter = new DateConflictListAdapter(getActivity(), conflicts);
							adapter.setListener(WBDateConflictFragment.this);
							lvDateResolution.setAdapter(adapter);
							// After a reload, post-anyway is shown again so the new conflicts can
							// be ignored.
							btnPostAnyway.setVisibility(View.VISIBLE);
						} else
							acceptAllConflicts();
					}
					else
					{
						acceptAllConflicts();
					}
				} else
					acceptAllConflicts();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class TaskPostCallback implements ResponseCallback {

		@Override
		public void onSuccess(Object response) {
			handleJsonResponse((JSONObject) response);

		}

		@Override
		public void onError(Object response) {
			handleApiResponse((ApiError) response);

		}

		public void handleJsonResponse(JSONObject response) {

			String mess = "Something went wrong!";
			try {
				// getJSONObject is used here, so a response with no "failure" key ends in the
				// catch and shows the default text.
				JSONObject error = response.getJSONObject("failure");
				if (error.length() > 0) {
					String defaultError = "Something went Wrong";
					defaultError = error.getJSONObject(
							(String) error.keys().next()).getJSONObject("0")
							.getString("message");
					mess = defaultError;
					messageDialog.showErrorMessage(errorTitle,
							mess);
				} else {
					// Success shows posted_successfully through showErrorText and leaves for the
					// tab screen.
					mess = getString(R.string.posted_successfully);
					progressBar.setVisibility(View.GONE);
					messageDialog.showErrorText(mess);
					returnToTabs();
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorText(mess);

		}

		public void handleApiResponse(ApiError error) {
			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorMessage(errorTitle,
					error.message);
		}
	}

	private class ConflictResolveCallback implements ResponseCallback {

		@Override
		public void onSuccess(Object response) {
			handleJsonResponse((JSONObject) response);

		}

		@Override
		public void onError(Object response) {
			handleApiResponse((ApiError) response);

		}

		public void handleJsonResponse(JSONObject response) {

			String mess = "Something went wrong!";
			try {
				JSONObject error = response.getJSONObject("failure");
				if (error.length() > 0) {
					String defaultError = "Something went Wrong";
					defaultError = error.getJSONObject(
							(String) error.keys().next()).getJSONObject("0")
							.getString("message");
					mess = defaultError;
					messageDialog.showErrorMessage("Error", mess);

					// The conflict data sits under failure.<first
					// key>."0".data.due_date_conflicts. If that object is present but empty,
					// neither the reload nor acceptAllConflicts runs.
					JSONObject trulyError = error
							.getJSONObject((String) error.keys().next())
							.getJSONObject("0").getJSONObject("data")
							.optJSONObject("due_date_conflicts");
					if (trulyError != null) {
						int count = trulyError.length();
						if (count > 0) {
							conflicts = new ArrayList<DateConflict>();
							for (int i = 0; i < count; i++) {
								DateConflict conflict = new DateConflict();
								try {
									conflicts.addAll(conflict
											.parseCourseName(trulyError
													.optJSONObject("" + i)));
								} catch (CloneNotSupportedException e) {
									e.printStackTrace();
								}

							}
							adapter = new DateConflictListAdapter(getActivity(), conflicts);
							adapter.setListener(WBDateConflictFragment.this);
							lvDateResolution.setAdapter(adapter);
							btnPostAnyway.setVisibility(View.VISIBLE);

						}
					} else
						acceptAllConflicts();
				} else {
					mess = getString(R.string.posted_successfully);
					progressBar.setVisibility(View.GONE);
					messageDialog.showErrorText(mess);
					returnToTabs();
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorText(mess);

		}

		public void handleApiResponse(ApiError error) {
			progressBar.setVisibility(View.GONE);
			messageDialog.showErrorMessage(errorTitle,
					error.message);

			// Any API error promotes the reported dates to due dates.
			acceptAllConflicts();
		}
	}

	private void returnToTabs() {

		// This starts WBTabAnimationActivity and finishes the host activity, which leaves the
		// flow.
		Intent intent = new Intent(getActivity(), WBTabAnimationActivity.class);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Each row's due date is set to its reported date, so a later Done looks for these values in
	 * end_dates. Post-anyway is shown again.
	 */
	private void acceptAllConflicts() {	
		for (int i = 0, len = conflicts.size(); i < len; i++)
			conflicts.get(i).getDates()
					.setDueDate(conflicts.get(i).getDates().getReportedDate());
		adapter.notifyDataSetChanged();
		lvDateResolution.refreshDrawableState();
		btnPostAnyway.setVisibility(View.VISIBLE);
	}

}
