/*
 * Lets the user pick doers, or invitees when an "event-type" argument is present, as tokens in an
 * autocomplete field, choose their dates, and save them to the server against the message given as
 * "message_uid". Dates come from two linked inputs: text typed in etNLP is escaped and passed to a
 * script in a hidden WebView, whose reply through jsBridge fills timeSlots and the calendar
 * selection, while tapping a calendar day opens a time dialog whose answer is written back into
 * etNLP as a " • added" entry and parsed again. The ignoreNlpChange flag decides whether a text
 * change that did not come from typing is passed on to the script. On submit, validateDoers and
 * submitDoers build the due-date string and the doer JSON, and SubmitCallback either finishes the
 * activity or marks rejected tokens and reports date conflicts.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.roomorama.caldroid.CalendarHelper;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.AppConstants;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.MemberAutocompleteAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.db.User2;
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.DateConflict;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextView;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

import hirondelle.date4j.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDoerFragment extends Fragment implements View.OnClickListener,
		TokenCompleteTextView.TokenListener<Contact>, TimeDialogFragment.TimeDialogListener {
	/**
	 * Set in onAttach when the host implements DueDateConflictListener; SubmitCallback passes
	 * due-date conflicts for tasks to it.
	 */
	CreateTaskFragment.DueDateConflictListener fragmentListener;
	/**
	 * Current suggestion list; several paths replace it with a new list rather than clearing it,
	 * and the adapter is refilled from it with addAll.
	 */
	private List<Contact> suggestions;
	/**
	 * Sent as the last saveDoerDate argument only for events; tasks always send true. Starts true
	 * in onCreate and is set to true again when an event submit reports conflicts.
	 */
	private boolean submitEnabled;
	private boolean prefillPending;
	private MemberAutocompleteAdapter doerAdapter;
	private SnackbarHelper toaster;
	private WBApplication app;
	private String doerAlias;
	/**
	 * Midnight of the server's current day in millis, set in onCreateView. Calendar taps and
	 * script dates earlier than this are dropped. It stays 0 when server time is unavailable, so
	 * then no date is dropped.
	 */
	long todayMillis;
	private String[] monthNames;
	/**
	 * Maps a date's local-midnight millis, as a string key, to the time text for that date. The
	 * bridge rebuilds it, calendar taps read it, buildDueDates and submitDoers turn it into
	 * request data, and it is set to null when the selection is cleared.
	 */
	JSONObject timeSlots;
	/**
	 * When true, nlpWatcher passes the next non-empty text to the script even though etNLP lacks
	 * focus, and clears the calendar when the text is empty. Code that sets etNLP's text sets it
	 * first; the watcher resets it.
	 */
	private boolean ignoreNlpChange;
	private String eventType;
	/**
	 * Text that produced the last script reply; written back into etNLP when the field loses
	 * focus.
	 */
	String nlpBackup;
	private String messageUid;
	CalendarFragment calendarFragment;
	private String teamId;
	private boolean aliasEnabled;
	private String aliasDescription;
	/**
	 * True from onCreate until the first onCreateView, which is the only call that hides the date
	 * section on load.
	 */
	private boolean firstLoad;
	/**
	 * max_doers_allowed from the team settings; the suggest button appears only when this and the
	 * suggest right are both above 0.
	 */
	private int maxDoers;
	@BindView(R.id.b_add_doer) Button btnAddDoer;
	@BindView(R.id.b_reset_doers) Button btnResetDoers;
	@BindView(R.id.b_select_doers) Button btnSelectDoers;
	@BindView(R.id.b_self) Button btnSelf;
	@BindView(R.id.b_suggestdoer) Button btnSuggestDoer;
	@BindView(R.id.create_view_calendarblocker) View calendarBlockerView;
	@BindView(R.id.create_cb_supplyduedate) CheckBox create_cb_supplyduedate;
	@BindView(R.id.create_mactv_doers) WBAutoCompleteTextView<Contact> doers;
	@BindView(R.id.dvdDoers) View dvdDoers;
	@BindView(R.id.dvdNlp) View dvdNlp;
	@BindView(R.id.create_et_nlp) EditText etNLP;
	private CreateTaskFragment.TaskPostListener activityCallback;
	private View rootView;
	FragmentActivity hostActivity;
	private JSONObject pendingRequest;
	@BindView(R.id.create_iv_calendaricon) ImageView ivCalendar;
	@BindView(R.id.create_ll_calendarcontainer) LinearLayout llCalendarContainer;
	@BindView(R.id.llNlp) RelativeLayout llNlp;
	@BindView(R.id.create_progress_bar) ProgressBar mProgressBar;
	@BindView(R.id.create_sv) ScrollView sv;
	@BindView(R.id.tv_doer) TextView tvDoer;
	@BindView(R.id.txtDueDateHeader) TextView txtDueDateHeader;
	@BindView(R.id.create_wv) WebView webView;
	/**
	 * The selection limit of 30 is also written as the literal 30 in the calendar listener and the
	 * bridge.
	 */
	private final int maxSelectableDates;
	/**
	 * Log tag; it uses CreateTaskFragment's simple name, not this class's.
	 */
	final String tag;
	View.OnFocusChangeListener focusListener;
	private String errorTitle;
	/**
	 * Set when a suggest request starts and cleared by its callback, so taps on the suggest button
	 * in between send nothing.
	 */
	private boolean suggestInProgress;
	/**
	 * Reset by each searchDoers call and set when server results arrive, so local results that
	 * come later do not overwrite them.
	 */
	private boolean remoteResultsShown;
	private CaldroidListener calendarListener;
	private JsBridge jsBridge;
	private TextWatcher nlpWatcher;

	/**
	 * Listeners and the bridge are built here so that onCreateView can attach them as soon as the
	 * views are bound.
	 */
	public AddDoerFragment() {
		this.maxSelectableDates = 30;
		this.tag = CreateTaskFragment.class.getSimpleName();
		// Scrolls any focused field that uses this listener into view through scrollToView; doers
		// is the only field attached to it.
		this.focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					AddDoerFragment.this.scrollToView(view);
				}
			}
		};
		this.errorTitle = "Error";
		this.suggestInProgress = false;
		this.remoteResultsShown = false;
		this.calendarListener = new CaldroidListener() {
			// A tap on a day from today on opens a time dialog. A day not yet selected is flagged
			// "isfirst"; an already selected day gets its current time from timeSlots.
			@Override
			public void onSelectDate(Date date, View view) {
				// Days before todayMillis are ignored; with todayMillis still 0 every day passes.
				if (AddDoerFragment.this.todayMillis <= date.getTime()) {
					ArrayList<DateTime> selectedDates = AddDoerFragment.this.calendarFragment.getSelectedDates();
					DateTime dateTime = CalendarHelper.convertDateToDateTime(date);
					Integer day = dateTime.getDay();
					Integer year = dateTime.getYear();
					// getMonth is 1-based and monthNames is 0-based, so month 3 reads
					// monthNames[2].
					String month = AddDoerFragment.this.monthNames[dateTime.getMonth().intValue() - 1];
					// once the limit is reached only already selected dates can be edited
					if (selectedDates.size() >= 30) {
						boolean alreadySelected = false;
						for (int j = 0; j < selectedDates.size(); j++) {
							if (dateTime.equals(selectedDates.get(j))) {
								alreadySelected = true;
								break;
							}
						}
						if (!alreadySelected) {
							return;
						}
					}
					Bundle bundle = new Bundle();
					bundle.putInt("day", day);
					bundle.putString("month", month);
					bundle.putInt("year", year);
					// Events ask the dialog for a time range; tasks ask for a single time.
					if (AddDoerFragment.this.eventType == null) {
						bundle.putBoolean("isTimeRange", false);
					} else {
						bundle.putBoolean("isTimeRange", true);
					}
					// The key is the tapped day's millis, which matches the midnight keys the
					// bridge writes. If timeSlots is null the time stays "12am"; if the key is
					// missing, getString throws, the catch logs it, and the time also stays
					// "12am".
					if (selectedDates.contains(dateTime)) {
						String time = "12am";
						try {
							if (AddDoerFragment.this.timeSlots != null)
								time = AddDoerFragment.this.timeSlots.getString("" + date.getTime());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						bundle.putString("time", time);
					} else {
						bundle.putBoolean("isfirst", true);
					}
					TimeDialogFragment timeDialogFragment = new TimeDialogFragment();
					timeDialogFragment.setArguments(bundle);
					timeDialogFragment.setCancelable(true);
					// This fragment implements TimeDialogListener, whose onTimeSaved and
					// onTimeRemoved read the day, month and year keys set above.
					timeDialogFragment.show(AddDoerFragment.this.getActivity().getFragmentManager(), "WBTimeDialogFragment");
				}
			}

			@Override
			public void onChangeMonth(int month, int year) {}

			@Override
			public void onLongClickDate(Date date, View view) {}

			@Override
			public void onCaldroidViewCreated() {}
		};
		this.jsBridge = new JsBridge() {
			// JavascriptInterface methods are called on a WebView background thread, so all view
			// and field changes are posted to the UI thread. The value is JSON with a boolean
			// "result", a "dates" array of millis and a "times" object keyed by those dates.
			@Override
			@JavascriptInterface
			public void receiveValueFromJs(final String value) {
				super.receiveValueFromJs(value);
				Log.d(AddDoerFragment.this.tag, value);
				AddDoerFragment.this.hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int count = 0;
						try {
							JSONObject result = new JSONObject(value);
							// On a successful parse the calendar is shown and the text that
							// produced this reply is kept as nlpBackup.
							if (result.getBoolean("result")) {
								AddDoerFragment.this.llCalendarContainer.setVisibility(View.VISIBLE);
								AddDoerFragment.this.nlpBackup = AddDoerFragment.this.etNLP.getText().toString();
								JSONObject times = result.getJSONObject("times");
								JSONArray dates = result.getJSONArray("dates");
								Calendar calendar = Calendar.getInstance();
								// Both branches rebuild timeSlots the same way, with each key
								// moved to local midnight; the first branch reads only the first
								// 30 dates. For example, a date key at 14:00 on some day is stored
								// under that day's 00:00 millis, which is the form the calendar
								// listener and buildDueDates look up.
								if (times.length() > 30) {
									AddDoerFragment.this.timeSlots = new JSONObject();
									for (int j = 0; j < 30; j++) {
										String dateKey = dates.get(j).toString();
										calendar.setTimeInMillis(DateUtils.parseTimestamp(dateKey));
										// keep only the date part
										calendar.set(Calendar.HOUR_OF_DAY, 0);
										calendar.set(Calendar.MINUTE, 0);
										calendar.set(Calendar.SECOND, 0);
										calendar.set(Calendar.MILLISECOND, 0);
										AddDoerFragment.this.timeSlots.put(String.valueOf(calendar.getTimeInMillis()), times.get(dateKey));
									}
								} else {
									AddDoerFragment.this.timeSlots = new JSONObject();
									for (int j = 0; j < dates.length(); j++) {
										String dateKey = dates.get(j).toString();
										calendar.setTimeInMillis(DateUtils.parseTimestamp(dateKey));
										calendar.set(Calendar.HOUR_OF_DAY, 0);
										calendar.set(Calendar.MINUTE, 0);
										calendar.set(Calendar.SECOND, 0);
										calendar.set(Calendar.MILLISECOND, 0);
										AddDoerFragment.this.timeSlots.put(String.valueOf(calendar.getTimeInMillis()), times.get(dateKey));
									}
								}
								// The selection takes at most the first 30 dates, leaves out those
								// before todayMillis, and keeps the raw millis without truncating
								// them.
								ArrayList<Date> selectedDates = new ArrayList<>();
								int length = dates.length();
								for (int k = 0; k < length && k < 30; k++) {
									long millis = dates.getLong(k);
									if (AddDoerFragment.this.todayMillis <= millis) {
										count++;
										selectedDates.add(new Date(millis));
									}
								}
								AddDoerFragment.this.calendarFragment.setSelectedDates(selectedDates);
								AddDoerFragment.this.calendarFragment.refreshView();
								// count is at most 30 here, so the else branch moves the calendar
								// to the last kept date; three kept dates move it to
								// selectedDates.get(2).
								if (count > 0) {
									CalendarFragment calendarFragment = AddDoerFragment.this.calendarFragment;
									if (count > 30) {
										count = 29;
									} else {
										count--;
									}
									calendarFragment.moveToDate(selectedDates.get(count));
								}
							} else {
								// With "result" false the calendar is shown but the selection is
								// cleared only when "dates" is empty; otherwise the previous
								// selection and timeSlots remain. A missing "times" makes
								// getJSONObject throw, which ends the run in the catch.
								AddDoerFragment.this.llCalendarContainer.setVisibility(View.VISIBLE);
								AddDoerFragment.this.nlpBackup = AddDoerFragment.this.etNLP.getText().toString();
								result.getJSONObject("times");
								JSONArray dates = result.getJSONArray("dates");
								Calendar.getInstance();
								ArrayList<Date> selectedDates = new ArrayList<>();
								if (dates.length() == 0) {
									AddDoerFragment.this.calendarFragment.setSelectedDates(selectedDates);
									AddDoerFragment.this.calendarFragment.refreshView();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		this.nlpWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

			// Non-empty text is sent to the script when etNLP has focus (typing) or
			// ignoreNlpChange is set (text set in code). Empty text under the same condition
			// clears the calendar selection and timeSlots. A change with neither focus nor the
			// flag, such as restoring nlpBackup on focus loss, sends nothing.
			@Override
			public void onTextChanged(final CharSequence text, int start, int before, int count) {
				if ((!AddDoerFragment.this.etNLP.hasFocus() && !AddDoerFragment.this.ignoreNlpChange) || text.length() <= 0) {
					// This branch is reached when the text is empty or when neither focus nor the
					// flag is present; only the empty case with focus or the flag clears anything.
					if (AddDoerFragment.this.etNLP.hasFocus() || AddDoerFragment.this.ignoreNlpChange) {
						if (text.length() == 0) {
							AddDoerFragment.this.calendarFragment.setSelectedDates(new ArrayList<Date>());
							AddDoerFragment.this.timeSlots = null;
							AddDoerFragment.this.calendarFragment.refreshView();
						}
						AddDoerFragment.this.ignoreNlpChange = false;
					}
				} else {
					// Server time is read when the text changes and passed to the script as its
					// reference for the current moment.
					final long serverTimeMillis = ServerTime.serverTimeMillis;
					AddDoerFragment.this.hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// escape the text so it stays one single-quoted JavaScript string
							final String nlpString = AddDoerFragment.toNlpString(text)
									.replace("\\", "\\\\")
									.replace("'", "\\'")
									.replace("\n", "\\n");
							// For typed text don't the call becomes getValue('don\'t', <millis>),
							// so the apostrophe cannot end the JavaScript string early.
							final String url = "javascript:getValue('" + nlpString + "', " + serverTimeMillis + ");";
							Log.d(AddDoerFragment.this.tag, "Fading url to nlp: " + url);
							AddDoerFragment.this.webView.loadUrl(url);
							// Reset here as well because the flag's job ends once the text has
							// been sent.
							AddDoerFragment.this.ignoreNlpChange = false;
						}
					});
				}
			}
		};
	}

	/**
	 * Removes bullets together with the whitespace before them, then turns any bullets left into
	 * semicolons: "x • y" becomes "x y" and "x•y" becomes "x;y".
	 */
	private static String toNlpString(final CharSequence sequence) {
		return sequence.toString().replaceAll("\\s+•", "").replaceAll("•", ";");
	}

	/**
	 * For error code -32018, deletes each uid listed under data.user_ids (keys "0", "1", …) from
	 * the local user table and returns true so the caller skips its other error handling. Any
	 * other code returns false and changes nothing.
	 */
	public static boolean handleRemovedUsers(final ApiError apiError) {
		boolean handled = false;
		if (apiError.code == -32018) {
			final JSONObject userIds = apiError.data.optJSONObject("user_ids");
			for (int i = 0; i < userIds.length(); ++i) {
				final String userId = userIds.optString("" + i);
				WBApplication.getInstance().getDao().getUserDao().deleteByUid(userId);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * A null "event-type" argument puts the screen in task mode (doers and due dates); any value
	 * puts it in event mode (invitees and time ranges).
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		if (this.getArguments() != null) {
			this.eventType = this.getArguments().getString("event-type", null);
			this.teamId = this.getArguments().getString("team_id");
		}
		this.app = WBApplication.getInstance();
		this.toaster = new SnackbarHelper(this.getActivity());
		this.submitEnabled = true;
		this.firstLoad = true;
	}

	private void updateTitle() {
		// onResume calls this after onCreateView, so it replaces the "Add " + alias title set
		// there until loadTeam's response sets that title again.
		this.getActivity().setTitle((this.eventType == null) ? R.string.add_doer : R.string.add_invitee);
	}

	/**
	 * After a 200 ms delay, if the view's bottom plus 200 px passes the scroll view's bottom,
	 * scrolls so that the view's bottom is at y minus 200; a view with top 900 and height 100
	 * scrolls to 800.
	 */
	private void scrollToView(final View view) {
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (view.getBottom() + 200 > sv.getBottom()) {
					sv.scrollTo(0, view.getTop() + view.getHeight() - 200);
				}
			}
		}, 200L);
	}

	/**
	 * Adds the members held in the application's secondary selection as tokens, shows or hides the
	 * date section, sets the due-date checkbox to b, and restores nlpText. With no secondary
	 * selection only the section and checkbox are updated from the current tokens; note that this
	 * path shows the section when b is false while the other shows it when b is true.
	 */
	public void prefillDoers(final String nlpText, final boolean b) {
		this.prefillPending = true;
		if (this.app.getSecondarySelectedMember() != null && this.app.getSecondarySelectedMember().size() > 0) {
			if (this.app.getSecondarySelectedMember() != null) {
				final int size = this.app.getSecondarySelectedMember().getItems2().size();
				final ArrayList<Rapport> items2 = this.app.getSecondarySelectedMember().getItems2();
				for (int i = 0; i < size; ++i) {
					final Rapport rapport = items2.get(i);
					// A last name stored as the text "null" is treated as empty.
					if (TextUtils.isEmpty(rapport.getLastName()) || rapport.getLastName().equals("null")) {
						this.doers.addObject(new Contact(rapport.getFirstName(), "", rapport.getThumbnailUrl(), rapport.getUserId(), null, rapport.getAlias(), rapport.getEmail()));
					} else {
						this.doers.addObject(new Contact(rapport.getFirstName(), rapport.getLastName(), rapport.getThumbnailUrl(), rapport.getUserId(), null, rapport.getAlias(), rapport.getEmail()));
					}
				}
				if (size > 0 && b) {
					// 8 is View.GONE, so the section is shown only when it is hidden, and its text
					// is not cleared again.
					if (this.llNlp.getVisibility() == 8) {
						this.showNlpSection();
					}
				} else {
					this.hideNlpSection();
				}
				if (size > 0) {
					this.create_cb_supplyduedate.setChecked(b);
				}
			}
			// The text is set 400 ms later with ignoreNlpChange raised, so nlpWatcher sends it to
			// the script even though etNLP has no focus.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					ignoreNlpChange = true;
					etNLP.setText(nlpText);
				}
			}, 400L);
		} else {
			final int size2 = this.doers.getObjects().size();
			if (size2 > 0 && !b) {
				this.showNlpSection();
			} else {
				this.hideNlpSection();
			}
			if (size2 > 0) {
				this.create_cb_supplyduedate.setChecked(b);
			}
		}
	}

	/**
	 * The host must implement TaskPostListener or DueDateConflictListener, or ClassCastException
	 * is thrown. Each of the two that the host implements is stored.
	 */
	@Override
	public void onAttach(final Activity hostActivity) {
		this.hostActivity = (FragmentActivity) hostActivity;
		if (hostActivity instanceof CreateTaskFragment.DueDateConflictListener) {
			this.fragmentListener = (CreateTaskFragment.DueDateConflictListener) hostActivity;
		}
		if (hostActivity instanceof CreateTaskFragment.TaskPostListener) {
			this.activityCallback = (CreateTaskFragment.TaskPostListener) hostActivity;
		}
		else {
			if (!(hostActivity instanceof CreateTaskFragment.DueDateConflictListener)) {
				throw new ClassCastException("Activity must implement interface");
			}
			this.fragmentListener = (CreateTaskFragment.DueDateConflictListener) hostActivity;
		}
		super.onAttach(hostActivity);
	}

	/**
	 * Runs the task on the UI thread through the root view; it needs onCreateView to have set
	 * rootView.
	 */
	private void postToView(final Runnable runnable) {
		this.rootView.post(runnable);
	}

	/**
	 * Binds views, sets the labels for task or event mode, wires autocomplete, calendar, WebView
	 * and buttons, and returns the root view. Several buttons get this fragment as their listener
	 * and then a dedicated one further down, and the later one replaces the earlier.
	 */
	@Override
	public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle fragmentManagerState) {
		UtilityFunctions.hideKeyboard(this.getActivity());
		final Calendar serverCalendar = ServerTime.getServerCalendar();
		// Without server time a message is shown and the tab activity is started, but the view is
		// still built with todayMillis left at 0.
		if (serverCalendar == null) {
			this.toaster.showSuccess("server time not available");
			this.openTabActivity();
		}
		else {
			// Truncating to local midnight lets today itself pass the todayMillis <= date checks.
			serverCalendar.set(Calendar.HOUR_OF_DAY, 0);
			serverCalendar.set(Calendar.MINUTE, 0);
			serverCalendar.set(Calendar.SECOND, 0);
			serverCalendar.set(Calendar.MILLISECOND, 0);
			this.todayMillis = serverCalendar.getTime().getTime();
		}
		this.rootView = layoutInflater.inflate(R.layout.fragment_add_doer, null);
		this.prefillPending = false;
		ButterKnife.bind(this, this.rootView);
		// The arguments bundle must be present here; onCreate tolerates its absence but this line
		// does not.
		this.messageUid = this.getArguments().getString("message_uid");
		this.doerAlias = this.getArguments().getString("doer_alias");
		this.doers.setOnFocusChangeListener(this.focusListener);
		this.btnSelectDoers.setBackgroundDrawable(null);
		this.btnSelectDoers.setOnClickListener(this);
		this.btnSuggestDoer.setBackgroundDrawable(null);
		this.btnSuggestDoer.setOnClickListener(this);
		this.btnResetDoers.setBackgroundDrawable(null);
		this.btnResetDoers.setOnClickListener(this);
		this.btnSelf.setBackgroundDrawable(null);
		this.btnSelf.setOnClickListener(this);
		this.ivCalendar.setOnClickListener(this);
		this.btnAddDoer.setOnClickListener(this);
		this.rootView.findViewById(R.id.b_cancel_doeradd).setOnClickListener(this);
		this.etNLP.addTextChangedListener(this.nlpWatcher);
		this.suggestions = new ArrayList<Contact>();
		if (this.eventType == null) {
			this.tvDoer.setText(this.getString(R.string.doer));
		}
		else {
			this.tvDoer.setText(this.getString(R.string.invitee));
			this.btnAddDoer.setText(this.getString(R.string.add_invitee));
			this.txtDueDateHeader.setText(this.getString(R.string.create_event_date));
		}
		if (this.eventType == null) {
			this.getActivity().setTitle("Add " + this.doerAlias);
			this.btnAddDoer.setText("Add " + this.doerAlias);
			this.tvDoer.setText(this.doerAlias + "s");
			this.create_cb_supplyduedate.setVisibility(View.VISIBLE);
		}
		else {
			this.create_cb_supplyduedate.setVisibility(View.GONE);
		}
		if (this.eventType == null) {
			this.btnSuggestDoer.setText("Suggest " + this.doerAlias);
			this.btnSelf.setVisibility(View.INVISIBLE);
		}
		else {
			this.btnSuggestDoer.setVisibility(View.INVISIBLE);
			this.btnSelf.setVisibility(View.INVISIBLE);
		}
		// keepObject drops a suggestion whose e-mail equals that of an existing token; suggestions
		// or tokens with no e-mail are always kept.
		this.doerAdapter = new MemberAutocompleteAdapter(this.getActivity(), R.layout.person_layout, this.suggestions) {
			@Override
			protected boolean keepObject(final Object o, final String s) {
				for (final Contact contact : AddDoerFragment.this.doers.getObjects()) {
					if (contact.getEmail() != null && ((Contact) o).getEmail() != null && TextUtils.equals(contact.getEmail(), ((Contact) o).getEmail())) {
						Log.d(AddDoerFragment.this.tag, "Object not kept: " + o);
						return false;
					}
				}
				Log.d(AddDoerFragment.this.tag, "Object kept: " + o);
				return true;
			}
		};
		this.doers.setAdapter(this.doerAdapter);
		this.doers.setTokenListener(this);
		this.doers.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		// Searches only while the field has focus, so tokens added in code do not start a search.
		this.doers.addTextChangedListener(new AutoCompleteWatcher(this.doers) {
			@Override
			public void afterTextChanged(final Editable editable) {
				if (AddDoerFragment.this.doers.hasFocus()) {
					searchDoers(editable, AddDoerFragment.this.doers);
				}
			}
		});
		this.doers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
				final Contact contact = (Contact) adapterView.getAdapter().getItem(n);
				if (!TextUtils.isEmpty(contact.getEmail()) && TextUtils.isEmpty(contact.getAlias())) {
					AddDoerFragment.this.doers.addObject(contact);
					if (AddDoerFragment.this.doers.getText().toString().lastIndexOf(",") < 0) {
						AddDoerFragment.this.doers.getEditableText().replace(AddDoerFragment.this.doers.getText().toString().lastIndexOf(",") + 1, AddDoerFragment.this.doers.getText().toString().length(), "");
					}
					else {
						AddDoerFragment.this.doers.getEditableText().replace(AddDoerFragment.this.doers.getText().toString().lastIndexOf(",") + 2, AddDoerFragment.this.doers.getText().toString().length(), "");
					}
				}
				clearSuggestions();
			}
		});
		this.doers.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, final int n, final KeyEvent keyEvent) {
				// 6 is EditorInfo.IME_ACTION_DONE. The text after the last comma, trimmed, becomes
				// an e-mail-only contact if it is a valid address, and the event is consumed;
				// otherwise false lets the default action run.
				if (n == 6) {
					final String[] split = AddDoerFragment.this.doers.getEditableText().toString().split(",");
					if (split.length > 0) {
						final String trim = split[split.length - 1].trim();
						if (ValidationFunctions.isValidEmail(trim)) {
							AddDoerFragment.this.doers.addObject(new Contact("", "", "", null, null, null, trim));
							if (AddDoerFragment.this.doers.getText().toString().lastIndexOf(",") < 0) {
								AddDoerFragment.this.doers.getEditableText().replace(AddDoerFragment.this.doers.getText().toString().lastIndexOf(",") + 1, AddDoerFragment.this.doers.getText().toString().length(), "");
							}
							else {
								AddDoerFragment.this.doers.getEditableText().replace(AddDoerFragment.this.doers.getText().toString().lastIndexOf(",") + 2, AddDoerFragment.this.doers.getText().toString().length(), "");
							}
							return true;
						}
					}
				}
				return false;
			}
		});
		// Returns false so the token view still handles the touch after the focus and keyboard
		// request.
		this.doers.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				AddDoerFragment.this.doers.requestFocus();
				((InputMethodManager) AddDoerFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(AddDoerFragment.this.doers, InputMethodManager.SHOW_IMPLICIT);
				return false;
			}
		});
		this.monthNames = this.getResources().getStringArray(R.array.months);
		this.calendarFragment = new CalendarFragment();
		// The calendar is a child fragment placed in the calendar container, and calendarListener
		// is attached to it.
		final FragmentTransaction beginTransaction = this.getChildFragmentManager().beginTransaction();
		beginTransaction.replace(R.id.create_ll_calendarcontainer, this.calendarFragment);
		beginTransaction.commit();
		this.calendarFragment.setCaldroidListener(this.calendarListener);
		// Restores the state that onSaveInstanceState saved under the same key.
		if (fragmentManagerState != null) {
			this.calendarFragment.restoreStatesFromKey(fragmentManagerState, "CALDROID_SAVED_STATE");
		}
		else {
			// With no saved state, the calendar opens on the server's current month
			// (Calendar.MONTH is 0-based, so add 1) with Sunday first, and days before the server
			// date cannot be picked.
			final Bundle arguments = new Bundle();
			final Calendar serverCalendar2 = ServerTime.getServerCalendar();
			arguments.putInt("month", serverCalendar2.get(Calendar.MONTH) + 1);
			arguments.putInt("year", serverCalendar2.get(Calendar.YEAR));
			arguments.putBoolean("enableSwipe", true);
			arguments.putBoolean("sixWeeksInCalendar", true);
			arguments.putInt("startDayOfWeek", CaldroidFragment.SUNDAY);
			this.calendarFragment.setArguments(arguments);
			this.calendarFragment.setMinDate(ServerTime.getServerDate());
		}
		// JavaScript must be on for both the script page and the getValue calls that nlpWatcher
		// sends.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.loadUrl(AppConstants.javascriptUrl);
		// The script calls back under the name "Torderel".
		this.webView.addJavascriptInterface(this.jsBridge, "Torderel");
		this.etNLP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View view, final boolean b) {
				// On focus loss the field reverts to the text of the last script reply.
				if (!b) {
					AddDoerFragment.this.etNLP.setText(AddDoerFragment.this.nlpBackup);
				}
			}
		});
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView webView, final String s) {
				super.onPageFinished(webView, s);
				final String string = AddDoerFragment.this.etNLP.getText().toString();
				if (!TextUtils.isEmpty(string.trim())) {
					AddDoerFragment.this.etNLP.setText(string);
				}
			}
		});
		// Checked: date input is disabled and covered by the blocking view, the text is cleared,
		// the flag is raised for the next change, and the section's views are shown again.
		// Unchecked: the flag is raised before showNlpSection clears the text, so the watcher also
		// clears the calendar selection and timeSlots.
		this.create_cb_supplyduedate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
				if (b) {
					AddDoerFragment.this.etNLP.setEnabled(false);
					AddDoerFragment.this.ivCalendar.setEnabled(false);
					AddDoerFragment.this.calendarBlockerView.setVisibility(View.VISIBLE);
					AddDoerFragment.this.hideNlpSection();
					AddDoerFragment.this.etNLP.setText("");
					AddDoerFragment.this.ignoreNlpChange = true;
					AddDoerFragment.this.dvdDoers.setVisibility(View.VISIBLE);
					AddDoerFragment.this.dvdNlp.setVisibility(View.VISIBLE);
					AddDoerFragment.this.txtDueDateHeader.setVisibility(View.VISIBLE);
					AddDoerFragment.this.llNlp.setVisibility(View.VISIBLE);
					AddDoerFragment.this.create_cb_supplyduedate.setVisibility(View.VISIBLE);
				}
				else {
					AddDoerFragment.this.etNLP.setEnabled(true);
					AddDoerFragment.this.ignoreNlpChange = true;
					AddDoerFragment.this.ivCalendar.setEnabled(true);
					AddDoerFragment.this.calendarBlockerView.setVisibility(View.GONE);
					AddDoerFragment.this.showNlpSection();
				}
			}
		});
		// Returning true consumes every touch, so the calendar beneath cannot be used while the
		// blocker is visible.
		this.calendarBlockerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				return true;
			}
		});
		// Replaces the fragment-wide listener set on this button above; it removes all tokens,
		// clears leftover text and hides the date section.
		this.rootView.findViewById(R.id.b_reset_doers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AddDoerFragment.this.clearDoers(AddDoerFragment.this.doers);
				AddDoerFragment.this.doers.getText().clear();
				AddDoerFragment.this.hideNlpSection();
			}
		});
		// Stores the current tokens in the application as the selected member list, or empties its
		// member and team maps when there are none. It then clears the field and asks the host to
		// open the picker, passing the date text and checkbox state so prefillDoers can restore
		// them. The alias plus "s" is passed only in event mode when an alias is set.
		this.rootView.findViewById(R.id.b_select_doers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (AddDoerFragment.this.doers.getObjects().size() == 0) {
					AddDoerFragment.this.app.setSelectedMemberMap(new HashMap());
					AddDoerFragment.this.app.setSecondaryMemberMap(new HashMap());
					AddDoerFragment.this.app.setTeamMap(new HashMap());
				}
				else {
					final List<Contact> objects = AddDoerFragment.this.doers.getObjects();
					final ArrayList<Rapport> list = new ArrayList<Rapport>();
					final int size = objects.size();
					for (int i = 0; i < size; ++i) {
						list.add(new Rapport(objects.get(i)));
					}
					final PersonPage selectedMember = new PersonPage();
					selectedMember.setItems(list);
					selectedMember.setMore(false);
					AddDoerFragment.this.app.setSelectedMember(selectedMember);
				}
				final boolean checked = create_cb_supplyduedate.isChecked();
				final String nlpText = AddDoerFragment.this.etNLP.getText().toString();
				AddDoerFragment.this.clearDoers(AddDoerFragment.this.doers);
				AddDoerFragment.this.doers.getText().clear();
				UtilityFunctions.hideKeyboard(AddDoerFragment.this.getActivity());
				if (!TextUtils.isEmpty(AddDoerFragment.this.doerAlias) && AddDoerFragment.this.eventType != null) {
					if (!TextUtils.isEmpty(AddDoerFragment.this.doerAlias)) {
						AddDoerFragment.this.activityCallback.openDoerPicker(this.getClass().toString(), nlpText, AddDoerFragment.this.eventType != null, AddDoerFragment.this.doerAlias + "s", 1, null, checked);
					}
				}
				else {
					AddDoerFragment.this.activityCallback.openDoerPicker(this.getClass().toString(), nlpText, AddDoerFragment.this.eventType != null, "", 1, null, checked);
				}
			}
		});
		// Adds the current user as a token; onTokenAdded then disables this button.
		this.btnSelf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AddDoerFragment.this.doers.addObject(new Contact(AppSettings.getCurrentUser()));
				if (AddDoerFragment.this.llNlp.getVisibility() == 8) {
					AddDoerFragment.this.showNlpSection();
				}
			}
		});
		// Team settings load only when a team id was passed; the suggest button stays visible
		// until loadTeam's response decides.
		if (!TextUtils.isEmpty(this.teamId)) {
			this.mProgressBar.setVisibility(View.VISIBLE);
			this.loadTeam();
			this.btnSuggestDoer.setVisibility(View.VISIBLE);
		}
		else {
			this.btnSuggestDoer.setVisibility(View.INVISIBLE);
		}
		if (this.firstLoad) {
			this.hideNlpSection();
			this.firstLoad = false;
		}
		return this.rootView;
	}

	/**
	 * Only the field is replaced; the adapter keeps its items until the next refill.
	 */
	private void clearSuggestions() {
		this.suggestions = new ArrayList<Contact>();
	}

	/**
	 * Restores the text that onSaveInstanceState saved as nlpString.
	 */
	@Override
	public void onActivityCreated(final Bundle bundle) {
		super.onActivityCreated(bundle);
		if (bundle != null) {
			this.etNLP.setText(bundle.getString("nlpString", ""));
		}
	}

	/**
	 * Reads the team's alias object, max_doers_allowed and has_doer_suggest_rights, then updates
	 * the doer label, title and suggest button. Without an alias object the alias falls back to
	 * the plain doer string.
	 */
	private void loadTeam() {
		if (!TextUtils.isEmpty(this.teamId)) {
			ApiRequests.getTeamSetting(this.teamId, this.getActivity(), new ResponseCallback() {
				public void handleError(final ApiError apiError) {
					AddDoerFragment.this.mProgressBar.setVisibility(8);
					AddDoerFragment.this.toaster.showErrorText("Something went wrong, please try again later.");
				}

				public void handleProfile(final JSONObject jsonObject) {
					ActivityMessage parse = new ActivityMessage();
					try {
						ActivityMessage activityMessage;
						if (jsonObject.optJSONObject("alias") != null) {
							parse.parse(jsonObject.getJSONObject("alias"));
							activityMessage = parse;
						} else {
							activityMessage = null;
						}
						maxDoers = jsonObject.optInt("max_doers_allowed");
						mProgressBar.setVisibility(View.GONE);
						if (activityMessage != null && !TextUtils.isEmpty(activityMessage.getMessage())) {
							aliasEnabled = true;
							aliasDescription = activityMessage.getMessageText();
						}
						if (activityMessage != null) {
							// Underscores in the doer name become spaces before capitalizeFirst is
							// applied.
							doerAlias = UtilityFunctions.capitalizeFirst(activityMessage.getDoerName().replace("_", " "));
						} else {
							doerAlias = getString(R.string.doer);
						}
						if (eventType == null && !TextUtils.isEmpty(doerAlias)) {
							getActivity().setTitle("Add " + doerAlias.toLowerCase());
							btnAddDoer.setText("Add " + doerAlias.toLowerCase());
							tvDoer.setText(doerAlias + "s");
						}
						// The suggest button is shown only in task mode when the user has the
						// right and the limit is above 0; in event mode both suggest and self
						// buttons stay hidden.
						if (jsonObject.optInt("has_doer_suggest_rights") > 0 && maxDoers > 0) {
							if (eventType == null) {
								btnSuggestDoer.setVisibility(View.VISIBLE);
								btnSuggestDoer.setText("Suggest " + doerAlias.toLowerCase());
							} else {
								btnSuggestDoer.setVisibility(View.INVISIBLE);
								btnSelf.setVisibility(View.INVISIBLE);
							}
						} else if (eventType == null) {
							btnSuggestDoer.setVisibility(View.INVISIBLE);
						} else {
							btnSuggestDoer.setVisibility(View.INVISIBLE);
							btnSelf.setVisibility(View.INVISIBLE);
						}
					} catch (JSONException ex) {
						mProgressBar.setVisibility(View.GONE);
						toaster.showErrorText("Something went wrong, please try again later.");
						ex.printStackTrace();
					}
				}

				@Override
				public void onError(final Object o) {
					this.handleError((ApiError) o);
				}

				@Override
				public void onSuccess(final Object o) {
					this.handleProfile((JSONObject) o);
				}
			});
		}
	}

	/**
	 * Removes every token and then hides the date section, which also clears the text and the
	 * calendar selection.
	 */
	private void clearDoers(final WBAutoCompleteTextView<Contact> wbAutoCompleteTextView) {
		for (final Contact contact : wbAutoCompleteTextView.getObjects()) {
			wbAutoCompleteTextView.removeObject(contact);
		}
		this.hideNlpSection();
	}

	private void openTabActivity() {
		final Intent intent = new Intent(this.hostActivity, WBTabAnimationActivity.class);
		// 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP.
		intent.addFlags(67108864);
		this.getActivity().startActivity(intent);
	}

	/**
	 * Saves the calendar under the key that onCreateView restores and the text under the key that
	 * onActivityCreated restores.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.calendarFragment != null) {
			this.calendarFragment.saveStatesToKey(bundle, "CALDROID_SAVED_STATE");
		}
		bundle.putString("nlpString", this.etNLP.getText().toString());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.updateTitle();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void searchDoers(final Editable editable, final WBAutoCompleteTextView wbAutoCompleteTextView) {
		this.clearSuggestions();
		this.remoteResultsShown = false;
		Log.d(this.tag, "Text From Complete Text View: " + editable.toString());
		final String[] split = editable.toString().split(",");
		if (split.length > 0) {
			final String trim = split[split.length - 1].trim();
			Log.d(this.tag, "Text sent for search: " + editable.toString());
			if (!TextUtils.equals(trim, wbAutoCompleteTextView.getHint()) && trim.length() > 1) {
				this.postToView(new Runnable() {
					@Override
					public void run() {
						AddDoerFragment.this.loadLocalDoers(trim, false);
					}
				});
				final JSONObject request = ApiRequests.getReaderAutocomplete(trim, 0);
				new ApiRequest<>(this.getActivity(), request, "witty", new SearchCallback());
			}
		}
	}

	/**
	 * Builds "yyyy-MM-dd time" entries joined by ", " for each selected date, looking up the time
	 * in timeSlots by midnight millis. If that lookup is empty it tries the 07:30 key, and if that
	 * is missing the JSONException falls back to the date's own hour and minute. It returns "" for
	 * no dates and null if any time is a range.
	 */
	private String buildDueDates(final boolean b) {
		String s = "";
		final JSONObject slots = (this.timeSlots != null) ? this.timeSlots : new JSONObject();
		for (final DateTime dateTime : this.calendarFragment.getSelectedDates()) {
			String string;
			try {
				if (TextUtils.isEmpty(slots.optString("" + CalendarHelper.convertDateTimeToDate(dateTime).getTime()))) {
					final Calendar calendar = Calendar.getInstance();
					calendar.setTime(CalendarHelper.convertDateTimeToDate(dateTime));
					// Calendar.HOUR is the 12-hour field; on a midnight date AM_PM is AM, so this
					// gives 07:30.
					calendar.set(Calendar.HOUR, 7);
					calendar.set(Calendar.MINUTE, 30);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					string = slots.getString("" + calendar.getTimeInMillis());
				}
				else {
					string = slots.getString("" + CalendarHelper.convertDateTimeToDate(dateTime).getTime());
				}
				// time ranges cannot be used as due dates
				if (string.contains("to")) {
					return null;
				}
				string = DateUtils.normalizeTime(string);
			}
			catch (JSONException ex) {
				// The fallback pads both fields, so hour 9 and minute 5 give "09:05".
				string = String.format("%02d", dateTime.getHour()) + ":" + String.format("%02d", dateTime.getMinute());
				ex.printStackTrace();
			}
			// With b set the local wall time is kept; otherwise the string goes through
			// DateUtils.toServerDate.
			if (b) {
				// Each entry ends with ", ", and the last two characters are cut at the end.
				s = s + dateTime.getYear() + "-" + String.format("%02d", dateTime.getMonth()) + "-" + String.format("%02d", dateTime.getDay()) + " " + string + ", ";
			}
			else {
				s = s + DateUtils.toServerDate(dateTime.getYear() + "-" + String.format("%02d", dateTime.getMonth()) + "-" + String.format("%02d", dateTime.getDay()) + " " + string) + ", ";
			}
		}
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		return s.substring(0, s.length() - 2);
	}

	/**
	 * Builds an object keyed "0" to "n-1" with one entry per contact: user_id and alias when the
	 * contact has an alias, e-mail otherwise. end_dates is added only in task mode. If a put
	 * throws, that index is left out.
	 */
	private JSONObject buildDoerJson(final List<Contact> list, final String s) {
		JSONObject json = new JSONObject();
		for (int size = list.size(), i = 0; i < size; ++i) {
			final Contact contact = list.get(i);
			final JSONObject jsonObject = new JSONObject();
			try {
				if (this.eventType == null) {
					jsonObject.put("end_dates", s);
				}
				if (!TextUtils.isEmpty(contact.getAlias())) {
					jsonObject.put("user_id", contact.getUserId());
					jsonObject.put("alias", contact.getAlias());
				}
				else {
					jsonObject.put("email", contact.getEmail());
				}
				json.put("" + i, jsonObject);
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Handles the buttons still bound to this fragment; select, reset and self buttons had their
	 * listeners replaced in onCreateView. Result code 0 is Activity.RESULT_CANCELED.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.b_add_doer:
				if (this.validateDoers()) {
					this.submitDoers();
				}
				break;

			case R.id.b_cancel_doeradd:
				this.getActivity().setResult(0, new Intent());
				this.getActivity().finish();
				break;

			case R.id.b_suggestdoer: {
				// Task mode asks the server to suggest doers; event mode adds every team member.
				// The flag blocks repeat taps until a callback clears it.
				if (!this.suggestInProgress) {
					this.suggestInProgress = true;
					if (this.eventType == null) {
						this.requestSuggestion(this.doers.getEditableText(), this.doers);
						break;
					}
					this.requestTeamMembers();
				}
				break;
			}

			case R.id.create_iv_back:
				this.getActivity().setResult(0, new Intent());
				this.getActivity().finish();
				break;

			case R.id.create_iv_calendaricon:
				this.llCalendarContainer.setVisibility(View.VISIBLE);
				break;

			default:
				break;
		}
	}

	/**
	 * Checks in order and shows the first failure: no tokens; more than 100 tokens when a team is
	 * set; a task with no dates and the checkbox unchecked; leftover text that is not yet a token.
	 */
	private boolean validateDoers() {
		boolean b = false;
		if (this.doers.getObjects().size() == 0) {
			if (this.eventType == null) {
				this.toaster.showErrorText(this.getString(R.string.doer_list_empty));
			}
			else {
				this.toaster.showErrorText(this.getString(R.string.invitee_list_empty));
			}
		}
		else if (this.doers.getObjects().size() > 100 && !TextUtils.isEmpty(this.teamId)) {
			if (this.eventType == null) {
				this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.max_doers_limit, new Object[] { this.doerAlias, 100 }));
			}
			else {
				this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.max_doers_limit, new Object[] { "invitee", 100 }));
			}
		}
		else if (this.doers.getObjects().size() > 0 && this.calendarFragment.getSelectedDates().size() == 0 && this.eventType == null && !this.create_cb_supplyduedate.isChecked()) {
			this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.duedate_empty));
		}
		else if (ValidationFunctions.getLastEnteredToken(this.doers).length() > 0) {
			if (this.eventType == null) {
				this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.invalid_doers));
			}
			else {
				this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.invalid_invitees));
			}
		}
		else {
			b = true;
		}
		return b;
	}

	/**
	 * Works out the due-date string, checks that dates are present, in the future and of the right
	 * kind, then sends saveDoerDate. With the checkbox checked no dates are sent and the flag is
	 * passed as the third argument.
	 */
	private void submitDoers() {
		final List<Contact> objects = this.doers.getObjects();
		String dueDates;
		boolean suggestDoer;
		if (objects.size() == 0) {
			suggestDoer = false;
			dueDates = "";
		}
		else {
			suggestDoer = this.create_cb_supplyduedate.isChecked();
			if (!suggestDoer) {
				dueDates = this.buildDueDates(false);
				if (this.calendarFragment.getSelectedDates().size() == 0 && this.eventType == null) {
					this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.pls_enter_date));
					return;
				}
				// null from buildDueDates means some selected time was a range, which a task
				// cannot use.
				if (dueDates == null && this.eventType == null) {
					this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.time_range_not_allowed));
					return;
				}
				// For events a non-empty string means every selected time was a single time and
				// not a range, which this check rejects.
				if (!TextUtils.isEmpty(dueDates) && this.eventType != null) {
					this.toaster.showErrorMessage(this.errorTitle, this.getString(R.string.event_endtime_missing));
					return;
				}
				// The format uses the default locale and time zone; a piece that fails to parse is
				// logged and skipped, not rejected.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				if (this.eventType == null) {
					final String[] array = dueDates.trim().split(",");
					for (int j = 0; j < array.length; ++j) {
						try {
							if (DateUtils.applyTimeZoneShift(sdf.parse(array[j])).getTime() < new Date().getTime()) {
								this.toaster.showErrorText(this.getString(R.string.duedate_before_currentdate));
								return;
							}
						}
						catch (ParseException ex) {
							ex.printStackTrace();
						}
					}
				}
				else if (this.timeSlots != null) {
					final String[] array2 = DateUtils.formatTimeRanges(this.timeSlots).trim().split(",");
					for (int k = 0; k < array2.length; ++k) {
						try {
							final String[] range = array2[k].split("\\|");
							final Date start = DateUtils.applyTimeZoneShift(sdf.parse(range[0]));
							final Date end = DateUtils.applyTimeZoneShift(sdf.parse(range[1]));
							if (start.getTime() < new Date().getTime() || end.getTime() < new Date().getTime()) {
								this.toaster.showErrorText(this.getString(R.string.scheduledate_before_currentdate));
								return;
							}
						}
						catch (ParseException ex2) {
							ex2.printStackTrace();
						}
					}
				}
			}
			else {
				dueDates = "";
			}
		}
		final String messageUid = this.messageUid;
		this.mProgressBar.setVisibility(View.VISIBLE);
		String s;
		boolean b;
		// "e" or "t" tells the server whether the request is for an event or a task.
		if (this.eventType != null) {
			s = "e";
			b = this.submitEnabled;
		}
		else {
			s = "t";
			b = true;
		}
		// The request is kept so the conflict listener can receive it and send it again.
		this.pendingRequest = ApiRequests.saveDoerDate(messageUid, this.buildDoerJson(objects, dueDates), suggestDoer, s, this.timeSlots, b);
		new ApiRequest<>(this.getActivity(), this.pendingRequest, "witty", new SubmitCallback());
	}

	private void requestSuggestion(final Editable editable, final WBAutoCompleteTextView wbAutoCompleteTextView) {
		Log.d(this.tag, "Doer Suggestion");
		ApiRequests.getDoerSuggestionList(this.getActivity(), this.teamId, new SuggestionCallback(), this.doers.getObjects());
	}

	private void requestTeamMembers() {
		Log.d(this.tag, "Get All Team Members");
		ApiRequests.getTeamMembers(this.getActivity(), this.teamId, new TeamMembersCallback());
	}

	@Override
	public void onTimeCancelled(final Bundle bundle) {
	}

	/**
	 * Months are shortened to three letters, so "March" becomes "Mar"; "isfirst" marks a newly
	 * picked day and "newtime" carries the chosen time.
	 */
	@Override
	public void onTimeSaved(final Bundle bundle) {
		this.appendDateToNlp(bundle.getInt("day"), bundle.getString("month").substring(0, 3), bundle.getInt("year"), bundle.containsKey("isfirst"), bundle.containsKey("newtime"), bundle.getString("newtime"));
	}

	/**
	 * Builds the date as day-Mon-year, so day 7 of "January" gives "7-Jan-" plus the year. A new
	 * day adds " • added <date> <time>;", or without a time just the date and ";". A day already
	 * in the text is removed and added again with the new time. A day that is not new and has no
	 * new time changes nothing. The flag is raised each time so the script parses the result.
	 */
	private void appendDateToNlp(final int n, final String s, final int n2, final boolean b, final boolean b2, final String s2) {
		final String s3 = n + "-" + s + "-" + n2;
		if (b) {
			String s4 = " • added " + s3;
			if (b2) {
				s4 = s4 + " " + s2 + ";";
			}
			else {
				s4 += ";";
			}
			if (TextUtils.isEmpty(this.etNLP.getText().toString().trim())) {
				this.ignoreNlpChange = true;
				this.etNLP.setText(s4);
			}
			else {
				final String nlpEntry = this.appendNlpEntry(s4);
				this.ignoreNlpChange = true;
				this.etNLP.setText(nlpEntry);
			}
		}
		else if (b2) {
			final String s5 = this.removeDateFromNlp(s3) + " • added " + s3 + " " + s2 + ";";
			this.ignoreNlpChange = true;
			this.etNLP.setText(s5);
		}
	}

	/**
	 * Rebuilds the current text from its " •" pieces, each trimmed and prefixed " • ", adding "; "
	 * to pieces without a semicolon, and then appends s; "tomorrow" becomes " • tomorrow; "
	 * followed by s.
	 */
	private String appendNlpEntry(final String s) {
		String s2 = "";
		final String[] split = this.etNLP.getText().toString().split(" •");
		for (int length = split.length, i = 0; i < length; ++i) {
			if (i <= length - 1 && !TextUtils.isEmpty(split[i].trim())) {
				String s3 = s2 + " • " + split[i].trim();
				if (!split[i].contains(";")) {
					s3 += "; ";
				}
				s2 = s3;
			}
			else {
				s2 += split[i];
			}
		}
		return s2 + s;
	}

	@Override
	public void onTimeRemoved(final Bundle bundle) {
		this.updateNlpForDate(bundle.getInt("day"), bundle.getString("month").substring(0, 3), bundle.getInt("year"));
	}

	/**
	 * The flag is raised first so the rewritten text is sent to the script. When nothing is left,
	 * the selection and timeSlots are cleared here as well.
	 */
	private void updateNlpForDate(final int n, final String s, final int n2) {
		final String s2 = n + "-" + s + "-" + n2;
		this.ignoreNlpChange = true;
		if (!TextUtils.isEmpty(this.etNLP.getText().toString().trim())) {
			final String dateFromNlp = this.removeDateFromNlp(s2);
			this.etNLP.setText(dateFromNlp);
			if (TextUtils.isEmpty(dateFromNlp.trim())) {
				this.calendarFragment.setSelectedDates(new ArrayList<Date>());
				this.calendarFragment.refreshView();
				this.timeSlots = null;
			}
		}
	}

	/**
	 * Drops every " •" piece that contains " added <date>". If none matched, it appends " •
	 * removed <date>;" so the script can remove a date that came from free text. Kept pieces are
	 * not trimmed.
	 */
	private String removeDateFromNlp(final String s) {
		final String[] split = this.etNLP.getText().toString().split(" •");
		int n = 0;
		final int length = split.length;
		String s2 = "";
		for (int i = 0; i < length; ++i) {
			if (split[i].contains(" added " + s)) {
				n++;
			}
			else if (!TextUtils.isEmpty(split[i].trim())) {
				s2 = s2 + " • " + split[i];
				if (!split[i].contains(";")) {
					s2 += "; ";
				}
			}
		}
		if (n == 0) {
			s2 = s2 + " • removed " + s + ";";
		}
		return s2;
	}

	/**
	 * Adding the current user disables the self button; the date section opens with the first
	 * token.
	 */
	@Override
	public void onTokenAdded(final Contact contact) {
		if (!TextUtils.isEmpty(contact.getUserId()) && contact.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
			btnSelf.setEnabled(false);
		}
		this.updateNlpVisibility();
	}

	@Override
	public void onTokenRemoved(final Contact contact) {
		// Only a token with no alias2 that matches the current user re-enables the self button.
		// Removing any token re-enables suggest.
		if (contact.getAlias2() == null && !TextUtils.isEmpty(contact.getUserId()) && contact.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
			btnSelf.setEnabled(true);
		}
		if (this.doers.getObjects().size() == 0) {
			this.hideNlpSection();
		}
		this.btnSuggestDoer.setEnabled(true);
	}

	private void updateNlpVisibility() {
		if (this.doers.getObjects().size() == 0) {
			this.hideNlpSection();
		}
		else if (this.doers.getObjects().size() > 0 && this.llNlp.getVisibility() == 8) {
			this.showNlpSection();
		}
	}

	/**
	 * Hiding clears the text and the calendar selection but leaves timeSlots as it is.
	 */
	private void hideNlpSection() {
		this.llNlp.setVisibility(View.GONE);
		this.etNLP.setText("");
		this.calendarFragment.clearSelectedDates();
		this.txtDueDateHeader.setVisibility(View.GONE);
		this.create_cb_supplyduedate.setVisibility(View.GONE);
		this.dvdDoers.setVisibility(View.GONE);
		this.dvdNlp.setVisibility(View.GONE);
		this.llCalendarContainer.setVisibility(View.GONE);
		this.calendarBlockerView.setVisibility(View.GONE);
	}

	/**
	 * Showing also clears the text; the due-date checkbox is shown only in task mode.
	 */
	private void showNlpSection() {
		this.llNlp.setVisibility(View.VISIBLE);
		this.etNLP.setText("");
		this.txtDueDateHeader.setVisibility(View.VISIBLE);
		if (this.eventType == null) {
			this.create_cb_supplyduedate.setVisibility(View.VISIBLE);
		}
		else {
			this.create_cb_supplyduedate.setVisibility(View.GONE);
		}
		this.dvdDoers.setVisibility(View.VISIBLE);
		this.dvdNlp.setVisibility(View.VISIBLE);
	}

	/**
	 * Turns cached users matching s into contacts: team rows leave the user id null and put the
	 * uid in the fifth constructor argument, and the stored department is passed back as the
	 * thumbnail URL. The adapter is refilled only while no server results are shown, leaving out
	 * contacts equal to existing tokens.
	 */
	private void loadLocalDoers(final String s, final boolean b) {
		final List<User2> users = WBApplication.getInstance().getDao().getUserDao().findUsersByName(s, b);
		final List list = new ArrayList<>();
		for (final User2 user2 : users) {
			if (user2.getIsTeam() > 0) {
				list.add(new Contact(user2.getFirstName(), "", user2.getDepartment(), null, user2.getUid(), user2.getAlias(), user2.getEmail()));
			}
			else {
				list.add(new Contact(user2.getFirstName(), user2.getLastName(), user2.getDepartment(), user2.getUid(), null, user2.getAlias(), user2.getEmail()));
			}
		}
		// skip local results once the server results have arrived
		if (!this.remoteResultsShown) {
			this.doerAdapter.clear();
			this.suggestions = new ArrayList<Contact>();
			list.removeAll(this.doers.getObjects());
			// Moves the cursor to the end of the text after the adapter changes.
			this.doers.setSelection(this.doers.getText().toString().length());
			this.suggestions.addAll(list);
			this.doerAdapter.addAll(this.suggestions);
			this.doerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the server autocomplete reply; on error it only puts the cursor back at the end.
	 */
	private class SearchCallback implements ResponseCallback {
		public void handleSearchError(final ApiError apiError) {
			AddDoerFragment.this.doers.setSelection(AddDoerFragment.this.doers.getText().toString().length());
		}

		/**
		 * Server results replace the suggestions, leave out current tokens, and fill the adapter.
		 * A background thread then caches them in the local user table: contacts with a user id as
		 * users, others as teams keyed by alias2, with the thumbnail stored as department so
		 * loadLocalDoers can read it back.
		 */
		public void handleSearchResults(final JSONObject jsonObject) {
			AddDoerFragment.this.remoteResultsShown = true;
			ArrayList previousSuggestions = (ArrayList) AddDoerFragment.this.suggestions;
			AddDoerFragment.this.suggestions = new ArrayList<Contact>();
			AddDoerFragment.this.suggestions = Contact.parseUsersWithStatus(jsonObject, AddDoerFragment.this.suggestions);
			AddDoerFragment.this.suggestions.removeAll(AddDoerFragment.this.doers.getObjects());
			AddDoerFragment.this.doerAdapter.clear();
			AddDoerFragment.this.doerAdapter.addAll(AddDoerFragment.this.suggestions);
			AddDoerFragment.this.doerAdapter.notifyDataSetChanged();
			AddDoerFragment.this.doers.setSelection(AddDoerFragment.this.doers.getText().toString().length());
			// cache the results in the local database
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop runs over a copy, so replacing or changing suggestions on the UI
					// thread does not affect it.
					for (final Contact next : new CopyOnWriteArrayList<>(AddDoerFragment.this.suggestions)) {
						final User2 user2 = new User2();
						if (next.getUserId() != null) {
							user2.setIsTeam(0);
							user2.setUid(next.getUserId());
						}
						else {
							user2.setIsTeam(1);
							user2.setUid(next.getAlias2());
						}
						if (next.getLastName() != null && !next.getLastName().equals("") && user2.getIsTeam() != 1) {
							user2.setLastName(next.getLastName());
							user2.setFullName(next.getFirstName() + " " + next.getLastName());
						}
						else {
							user2.setLastName("");
						}
						user2.setFirstName(next.getFirstName());
						user2.setOwnerId(AppSettings.getCurrentUser().getUserId());
						user2.setDepartment(next.getThumbnailUrl());
						user2.setAlias(next.getAlias());
						user2.setEmail(next.getEmail());
						WBApplication.getInstance().getDao().getUserDao().saveUser(user2);
					}
				}
			}).start();
		}

		@Override
		public void onError(final Object o) {
			this.handleSearchError((ApiError) o);
		}

		@Override
		public void onSuccess(final Object o) {
			this.handleSearchResults((JSONObject) o);
		}
	}

	/**
	 * Handles the reply to saveDoerDate.
	 */
	private class SubmitCallback implements ResponseCallback {
		/**
		 * Shows the server message, then lets handleRemovedUsers deal with -32018 first. Other
		 * codes mark rejected tokens or report due-date conflicts.
		 */
		public void handleSubmitError(final ApiError apiError) {
			AddDoerFragment.this.mProgressBar.setVisibility(8);
			AddDoerFragment.this.toaster.showErrorMessage(AddDoerFragment.this.errorTitle, apiError.message);
			final ArrayList<DateConflict> list = new ArrayList<DateConflict>();
			if (!AddDoerFragment.handleRemovedUsers(apiError)) {
				// For -32023 or -32024 the "value" object holds e-mail lists under those two keys,
				// indexed "0", "1", …. Each token whose e-mail is listed gets setEnabled(true),
				// the rest get setEnabled(false), and every token is passed to setInvalidForObject
				// before the view is redrawn.
				if ((apiError.code == -32023 || apiError.code == -32024) && apiError.data != null) {
					final JSONObject value = apiError.data.optJSONObject("value");
					if (value != null) {
						// mark the doers whose e-mail was rejected
						AddDoerFragment.this.postToView(new Runnable() {
							@Override
							public void run() {
								final ArrayList<String> invalidEmails = new ArrayList<String>();
								final JSONObject firstList = value.optJSONObject("-32023");
								final JSONObject secondList = value.optJSONObject("-32024");
								if (firstList != null) {
									for (int i = 0; i < firstList.length(); ++i) {
										invalidEmails.add(firstList.optString("" + i));
									}
								}
								if (secondList != null) {
									for (int j = 0; j < secondList.length(); ++j) {
										invalidEmails.add(secondList.optString("" + j));
									}
								}
								Contact contact = null;
								for (int k = 0; k < AddDoerFragment.this.doers.getObjects().size(); ++k) {
									boolean invalid = false;
									for (int l = 0; l < invalidEmails.size(); ++l) {
										contact = AddDoerFragment.this.doers.getObjects().get(k);
										if (contact.getEmail() != null && contact.getEmail().equals(invalidEmails.get(l))) {
											invalid = true;
											break;
										}
									}
									if (invalid) {
										contact.setEnabled(true);
									}
									else {
										contact.setEnabled(false);
									}
									AddDoerFragment.this.doers.setInvalidForObject(contact);
								}
								AddDoerFragment.this.postToView(new Runnable() {
									@Override
									public void run() {
										AddDoerFragment.this.doers.invalidate();
									}
								});
							}
						});
					}
				}
				else if ((apiError.code == -32025 || apiError.code == ApiError.CODE_32015) && apiError.data != null) {
					final JSONObject userList = apiError.data.optJSONObject("user_list");
					if (userList != null) {
						// mark the doers returned in the user list
						new Thread(new Runnable() {
							@Override
							public void run() {
								final ArrayList<Contact> invalidContacts = new ArrayList<Contact>();
								for (int i = 0; i < userList.length(); ++i) {
									final JSONObject user = userList.optJSONObject("" + i);
									if (user != null) {
										final UserProfile userProfile = new UserProfile();
										userProfile.setUserId(user.optString("user_id"));
										userProfile.setEmail(user.optString("email"));
										invalidContacts.add(new Contact(userProfile));
									}
								}
								AddDoerFragment.this.postToView(new Runnable() {
									@Override
									public void run() {
										for (int j = 0; j < AddDoerFragment.this.doers.getObjects().size(); ++j) {
											final Contact contact = AddDoerFragment.this.doers.getObjects().get(j);
											boolean invalid = false;
											for (int k = 0; k < invalidContacts.size(); ++k) {
												if ((contact.getUserId() != null && contact.getUserId().equals(invalidContacts.get(k).getUserId())) || (contact.getEmail() != null && contact.getEmail().equals(invalidContacts.get(k).getEmail()))) {
													invalid = true;
													break;
												}
											}
											if (invalid) {
												contact.setEnabled(true);
											}
											else {
												contact.setEnabled(false);
											}
											AddDoerFragment.this.doers.setInvalidForObject(contact);
										}
										AddDoerFragment.this.doers.invalidate();
									}
								});
							}
						}).start();
					}
				}
				else if (apiError.data != null) {
					// For tasks, each conflict under keys "0" to n-1 is parsed into DateConflict
					// entries and given to the host with the pending request. For events the
					// button changes to "add anyway" and submitEnabled is set.
					final JSONObject conflicts = apiError.data.optJSONObject("due_date_conflicts");
					if (conflicts != null) {
						final int length = conflicts.length();
						if (length > 0 && AddDoerFragment.this.eventType == null) {
							for (int i = 0; i < length; ++i) {
								final DateConflict dateConflict = new DateConflict();
								try {
									list.addAll(dateConflict.parseCourseName(conflicts.optJSONObject("" + i)));
								}
								catch (CloneNotSupportedException ex) {
									ex.printStackTrace();
								}
								catch (JSONException ex2) {
									ex2.printStackTrace();
								}
							}
							if (AddDoerFragment.this.fragmentListener != null) {
								AddDoerFragment.this.fragmentListener.showDueDateConflicts(list, AddDoerFragment.this.pendingRequest, this.getClass().toString(), AddDoerFragment.this.doerAlias, true);
							}
						}
						else if (length > 0) {
							AddDoerFragment.this.btnAddDoer.setText(AddDoerFragment.this.getString(R.string.add_invite_anyway));
							AddDoerFragment.this.submitEnabled = true;
						}
					}
				}
			}
		}

		/**
		 * A non-empty "failure" object gives the message of entry "0" under its first key.
		 * Otherwise the response message is shown and, after 2000 ms, the activity ends with
		 * RESULT_OK (-1) and "doer_list". The last two lines run in both cases, and the default
		 * text remains if a lookup throws.
		 */
		public void handleSubmitResult(final JSONObject response) {
			String string = "Something went wrong!";
			try {
				final JSONObject failure = response.optJSONObject("failure");
				if (failure != null && failure.length() > 0) {
					string = failure.getJSONObject((String) failure.keys().next()).getJSONObject("0").getString("message");
				}
				else {
					string = response.getString("message");
					AddDoerFragment.this.mProgressBar.setVisibility(8);
					AddDoerFragment.this.toaster.showSuccess(string);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							final Intent intent = new Intent();
							intent.putExtra("doer_list", response.optJSONObject("doer_list").toString());
							AddDoerFragment.this.getActivity().setResult(-1, intent);
							AddDoerFragment.this.getActivity().finish();
						}
					}, 2000L);
				}
			}
			catch (JSONException ex) {
				ex.printStackTrace();
			}
			AddDoerFragment.this.mProgressBar.setVisibility(8);
			AddDoerFragment.this.toaster.showSuccess(string);
		}

		@Override
		public void onError(final Object o) {
			this.handleSubmitError((ApiError) o);
		}

		@Override
		public void onSuccess(final Object o) {
			this.handleSubmitResult((JSONObject) o);
		}
	}

	/**
	 * Handles the reply to requestTeamMembers, used by the suggest button in event mode.
	 */
	private class TeamMembersCallback implements ResponseCallback {
		public void handleTeamError(final ApiError apiError) {
			AddDoerFragment.this.suggestInProgress = false;
		}

		/**
		 * An empty members object disables suggest and shows an error. Otherwise every member not
		 * already a token is added, and suggest is disabled after one use. suggestInProgress is
		 * cleared in both cases.
		 */
		public void handleTeamMembers(final JSONObject jsonObject) {
			if (jsonObject.optJSONObject("members") != null && jsonObject.optJSONObject("members").length() == 0) {
				AddDoerFragment.this.btnSuggestDoer.setEnabled(false);
				AddDoerFragment.this.toaster.showErrorMessage(AddDoerFragment.this.errorTitle, "There are no team members");
			}
			else {
				AddDoerFragment.this.suggestions = Contact.parseMembers(jsonObject.optJSONObject("members"), AddDoerFragment.this.suggestions);
				AddDoerFragment.this.suggestions.removeAll(AddDoerFragment.this.doers.getObjects());
				final int size = AddDoerFragment.this.suggestions.size();
				for (int i = 0; i < size; ++i) {
					AddDoerFragment.this.doers.addObject(AddDoerFragment.this.suggestions.get(i));
				}
				if (size > 0 && AddDoerFragment.this.llNlp.getVisibility() == 8) {
					AddDoerFragment.this.showNlpSection();
				}
				AddDoerFragment.this.btnSuggestDoer.setEnabled(false);
			}
			AddDoerFragment.this.suggestInProgress = false;
		}

		@Override
		public void onError(final Object o) {
			this.handleTeamError((ApiError) o);
		}

		@Override
		public void onSuccess(final Object o) {
			this.handleTeamMembers((JSONObject) o);
		}
	}

	/**
	 * Handles the reply to requestSuggestion, used by the suggest button in task mode.
	 */
	private class SuggestionCallback implements ResponseCallback {
		public void handleSuggestionError(final ApiError apiError) {
			AddDoerFragment.this.suggestInProgress = false;
		}

		/**
		 * An empty list disables suggest; otherwise only the first suggested member is added as a
		 * token. suggestInProgress is cleared in both cases.
		 */
		public void handleSuggestions(final JSONObject jsonObject) {
			if (jsonObject.optJSONObject("doer_suggestion_list").length() == 0) {
				AddDoerFragment.this.btnSuggestDoer.setEnabled(false);
			}
			else {
				AddDoerFragment.this.suggestions = Contact.parseMembers(jsonObject.optJSONObject("doer_suggestion_list"), AddDoerFragment.this.suggestions);
				if (AddDoerFragment.this.suggestions != null && AddDoerFragment.this.suggestions.size() > 0) {
					AddDoerFragment.this.doers.addObject(AddDoerFragment.this.suggestions.get(0));
				}
				if (AddDoerFragment.this.llNlp.getVisibility() == 8) {
					AddDoerFragment.this.showNlpSection();
				}
			}
			AddDoerFragment.this.suggestInProgress = false;
		}

		@Override
		public void onError(final Object o) {
			this.handleSuggestionError((ApiError) o);
		}

		@Override
		public void onSuccess(final Object o) {
			this.handleSuggestions((JSONObject) o);
		}
	}

	class JsBridge {
		@JavascriptInterface
		public void receiveValueFromJs(final String s) {
		}
	}
}
