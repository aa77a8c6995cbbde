/*
 * Drives the form that creates a task, subtask or event: readers, doers or invitees, a subject, a
 * description with @-mentions and #-hashtags, a schedule, qualities and attachments, all sent as
 * one request through ApiRequest and SaveTaskCallback. The schedule goes round a loop. Text typed
 * in nlpInput is passed by nlpWatcher to a JavaScript page in a WebView, the page answers through
 * JsBridge, and that fills scheduledTimes and the calendar's selected dates. A tap on the calendar
 * opens TimeDialogFragment, whose results come back through onTimeSaved and onTimeRemoved and
 * rewrite the NLP text, which is parsed again. Static fields keep the subject, the description
 * view, the attachments, the importance and the mention processor from one fragment instance to
 * the next until clearCachedState runs. Reader and doer choices pass to and from the pickers
 * through WBApplication's selected-member and team state.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.AppConstants;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.AttachmentsAdapter;
import com.torderel.android.adapter.MemberAutocompleteAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.create.TabSelectReaderActivity;
import com.torderel.android.db.User2;
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.DateConflict;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.HashTag;
import com.torderel.android.model.Logger;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;
import com.torderel.android.model.WBTeam;
import com.torderel.android.permission.StoragePermissionHelper;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.ui.activity.WBQualitySearchActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.module.TagTextProcessor;
import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextView;
import com.torderel.android.ui.view.WBCustomAutoComplete;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.ui.view.WbAutoCompleteForTag;
import com.torderel.android.util.AttachmentPicker;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.FileUtils;
import com.torderel.android.util.MultipartUploader;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as the click handler for its own buttons and as the token listener for the readers field,
 * and takes delete and retry events from the attachment list, upload progress from
 * MultipartUploader and picked times from TimeDialogFragment. The host activity must also
 * implement TaskPostListener and DueDateConflictListener, declared at the end of the class, or
 * onAttach throws.
 */
public class CreateTaskFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
		TokenCompleteTextView.TokenListener,
		AttachmentsAdapter.OnDeleteListener, AttachmentsAdapter.OnRetryListener,
		MultipartUploader.UploadListener, TimeDialogFragment.TimeDialogListener {

	/**
	 * True when the arguments carry no "event-type". It chooses labels, which checks validateForm
	 * runs, the type code "t", "st" or "e" sent by submitTask, and whether doers get end_dates.
	 */
	private boolean isTask;
	/**
	 * Set when the current user is added as an invitee in event mode, so that applyTeamSettings
	 * keeps the self button disabled when it shows it again.
	 */
	private boolean selfDisabled;
	/**
	 * One-shot guard: addReadersToDoers copies readers into doers at most once per fragment
	 * instance, the first time the description loses focus with readers that qualify.
	 */
	private boolean readersAddedAsDoers;
	Handler handler;
	/**
	 * Last NLP text seen when a parse result came back. onResume and nlpInput's focus loss put it
	 * back into the field, and the picker entry points set it before they restore the field.
	 */
	String nlpText;
	/**
	 * Number of "@#@" words that highlightTags counted before the @-tag it detected. onTokenAdded
	 * uses it as the id of the mention it stores.
	 */
	private int tagWordIndex;
	/**
	 * Same as tagWordIndex, for the detected #-hashtag.
	 */
	private int hashtagWordIndex;
	/**
	 * Child calendar created in onCreateView. Its selected dates are what buildDueDateString and
	 * validateForm read, and JsBridge and nlpWatcher overwrite them.
	 */
	CalendarFragment calendarFragment;
	private ImageView calendarIcon;
	private EditText subjectInput;
	EditText nlpInput;
	private TextView searchQualityText;
	private TextView typeDescription;

	// state kept across fragment instances
	private static int importance;
	/**
	 * Written by saveDraftState and put back into the subject field by the next onCreateView.
	 */
	private static CharSequence savedSubject;
	private static CharSequence savedDescription;
	/**
	 * One list shared by every instance and by attachmentAdapter. clearCachedState empties it in
	 * place instead of replacing it, so an adapter built on this list stays bound to it.
	 */
	private static ArrayList<FileItem> attachments;
	/**
	 * The description view of an earlier instance, kept by saveDraftState. onCreateView moves this
	 * exact view into the new layout so its tokens and spans come back with it.
	 */
	private static WbAutoCompleteForTag savedDescriptionView;
	/**
	 * Shared mention and hashtag processor. It holds the adapters and the tags added to the
	 * description, and submitTask uses it to turn the text into markup.
	 */
	static TagTextProcessor mentionModule;
	/**
	 * Words of the description up to the cursor, from highlightTags. tagIndex points into this
	 * array.
	 */
	static String[] wordsBeforeCursor;
	/**
	 * Words of the whole description, from highlightTags. hashtagIndex points into this array.
	 */
	static String[] words;

	/**
	 * From the "is_subtask" argument. It hides the reader section, skips the reader checks in
	 * validateForm, sends type "st" and the parent message uid, and turns off the automatic doer
	 * filling.
	 */
	private boolean isSubtask;
	private String teamUid;
	/**
	 * When true for a task that is not a subtask, submitTask sends aliasName as the task type.
	 */
	private boolean hasTeamAlias;
	/**
	 * One-shot guard so addTeamMembersAsDoers copies the description's mentioned users into doers
	 * only once.
	 */
	private boolean teamMembersLoaded;
	private boolean firstLoad;
	/**
	 * True while no team token is among the readers. It sets the search mode passed to the local
	 * and server lookups, whether the self button shows, and the reader limit in
	 * addReadersToDoers.
	 */
	private boolean defaultSelfPost;
	/**
	 * Set once the server reports date conflicts for an event. submitTask then sends it as
	 * allowPost, so the next post of the event goes through.
	 */
	private boolean allowPostAnyway;
	private String parentMsgUid;
	private boolean openedWithParameters;

	private LayoutInflater inflater;
	/**
	 * One adapter feeds both the readers and the doers fields. Its keepObject filter checks
	 * whichever of the two has focus.
	 */
	private MemberAutocompleteAdapter personAdapter;

	private WBAutoCompleteTextView<Contact> readersView;
	private WBAutoCompleteTextView<Contact> doersView;
	private ScrollView scrollView;
	private WebView webView;
	WbAutoCompleteForTag descriptionInput;
	/**
	 * Runs on every edit of the description. It first finds the @-tag or #-hashtag at the cursor
	 * with highlightTags, then asks the server for matching people or hashtags. The focus check
	 * keeps text set by code from starting lookups.
	 */
	AutoCompleteWatcher descriptionWatcher = new AutoCompleteWatcher(descriptionInput) {
		@Override
		public void afterTextChanged(Editable editable) {
			// The cursor position limits tag detection to the words before the cursor. With empty
			// text there is no word, so -1 makes highlightTags split the whole string.
			if (editable.length() > 0) {
				highlightTags(editable.toString(), descriptionInput.getSelectionStart());
			} else {
				// -1: no cursor position
				highlightTags(editable.toString(), -1);
			}
			if (isTagDetected() && descriptionInput.hasFocus()) {
				Log.w("autocomplete", "fetching suggestion from server...");
				// The query is the part after '@' in the detected word, so "@jo" asks the server
				// for "jo".
				String s = wordsBeforeCursor[tagIndex];
				mentionModule.requestWittyText(hostActivity, s.substring(s.indexOf('@') + 1), new MentionSearchCallback());
			}
			if (isHashtagDetected() && descriptionInput.hasFocus()) {
				Log.w("autocomplete", "fetching suggestion from server...");
				// The hashtag is read from words, not wordsBeforeCursor: highlightTags only
				// accepts a hashtag whose end sits at the cursor, so this index already names the
				// word being typed.
				String s1 = words[hashtagIndex];
				mentionModule.requestWittyTextPaged(getActivity(), s1.substring(s1.indexOf('#') + 1), new TagSuggestionCallback());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
			super.beforeTextChanged(charsequence, i, j, k);
		}

		@Override
		public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
			super.onTextChanged(charsequence, i, j, k);
		}
	};

	private RelativeLayout searchQualityLayout;
	private CheckBox supplyDueDateCheck;
	private LinearLayout qualityContainer;
	private TextView dueDateHeader;
	private View doersDivider;
	private View nlpDivider;

	/**
	 * Running byte total of accepted attachments, checked against the 50 MB cap in addAttachment.
	 * It is lowered when an upload fails (refreshAttachment) or when an attachment that has not
	 * failed is deleted (onDelete).
	 */
	private int totalFileSize;
	private ImageView attachIcon;

	private Button postButton;
	private RelativeLayout nlpContainer;
	LinearLayout calendarContainer;
	private Button selectReadersButton;
	private Button resetReadersButton;
	private Button selectDoersButton;
	private Button resetDoersButton;
	private TextView doerLabel;
	private String doerLabelText;
	private Button selfButton;
	private Button suggestDoerButton;
	private ListView uploadsList;
	private View newQualityView;
	private AttachmentsAdapter attachmentAdapter;
	private LinearLayout readersContainer;

	/**
	 * Lets a setText on nlpInput made by code, while the field has no focus, still send the text
	 * to the parser once. Both watcher branches reset it after use.
	 */
	private boolean suppressNlpUpdate;

	/**
	 * The team reader, whose alias2 holds the team uid. It is null when no team is involved. Doer
	 * suggestion, team member loading and the max-doers check depend on it.
	 */
	private Contact selectedTeam;

	private View rootView;

	private TextView readerHeader;

	private JsBridge jsBridge = new JsBridge();

	/**
	 * Midnight of today's server date in milliseconds, set in onCreateView. Calendar taps and
	 * parsed dates earlier than this are ignored.
	 */
	long todayMillis;
	/**
	 * Team's own name for a task, with '_' between words. It is "task" when a team allows posting
	 * without an alias and empty when no team is selected. Titles and the post button use it
	 * unless it equals "task".
	 */
	private String aliasName;
	/**
	 * Sends the schedule text to the JavaScript parser whenever the user types or code sets text
	 * with suppressNlpUpdate raised. An empty text clears the calendar instead.
	 */
	private TextWatcher nlpWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void onTextChanged(CharSequence text, int i, int i2, int i3) {
			// The focus test keeps text set by code, such as restoring nlpText, from being parsed
			// again unless suppressNlpUpdate asks for it.
			if ((nlpInput.hasFocus() || suppressNlpUpdate)
					&& (text.length() > 0)) {
				// The server time is taken when the text changes, not when the script runs, and is
				// handed to the page as the reference time.
				long timestamp = ServerTime.serverTimeMillis;
				postToUi(new Runnable() {
					@Override
					public void run() {
						// escape the text so it stays inside the JavaScript string literal
						String query = toNlpQuery(text).replace("\\", "\\\\")
								.replace("'", "\\'").replace("\n", "\\n");
						// For the text "tomorrow 5pm" this builds javascript:getValue('tomorrow
						// 5pm', <timestamp>); and loading that URL runs the page function.
						String script = "javascript:getValue('"
								+ query + "', " + timestamp + ");";
						Log.d(logTag, "Fading url to nlp: " + script);
						webView.loadUrl(script);
						suppressNlpUpdate = false;
					}
				});
			} else {
				if (nlpInput.hasFocus() || suppressNlpUpdate) {
					// Clearing the text also clears the calendar and scheduledTimes, so no old
					// schedule is left to be posted.
					if (text.length() == 0) {
						calendarFragment.setSelectedDates(new ArrayList<Date>());
						scheduledTimes = null;
						calendarFragment.refreshView();
					}
					suppressNlpUpdate = false;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int i, int i2,
				int i3) {
		}
	};
	/**
	 * Map from a date's local-midnight milliseconds, as a string, to its time text, such as "5pm"
	 * or a range containing "to". JsBridge fills it. Calendar taps, buildDueDateString and
	 * DateUtils.formatTimeRanges read it, and submitTask sends it.
	 */
	JSONObject scheduledTimes;
	/**
	 * Month names from R.array.months, indexed by calendar month minus one. The time dialog gets
	 * the name and later cuts it to three letters.
	 */
	private String[] monthNames;
	private com.roomorama.caldroid.CaldroidListener calendarListener = new com.roomorama.caldroid.CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view) {
			// Past dates are ignored. The date is taken as midnight, so a tap on today still
			// passes against todayMillis.
			if (todayMillis <= date.getTime()) {
				hirondelle.date4j.DateTime calendarDate;
				ArrayList<hirondelle.date4j.DateTime> list = calendarFragment.getSelectedDates();
				calendarDate = com.roomorama.caldroid.CalendarHelper.convertDateToDateTime(date);
				final Integer day = calendarDate.getDay();
				final Integer year = calendarDate.getYear();
				// date4j months run from 1 to 12, so March (3) takes monthNames[2].
				final String month = monthNames[(calendarDate.getMonth().intValue() - 1)];
				// at most 30 dates can be picked; an already picked one may still be edited
				if (list.size() >= 30) {
					// With 30 dates already picked, a new date is refused, but a tap on one of the
					// 30 still opens the dialog so its time can be edited.
					boolean isInList = false;
					for (int i = 0, len = list.size(); i < len; i++) {
						if (calendarDate.equals(list.get(i))) {
							isInList = true;
							break;
						}
					}
					if (!isInList) {
						return;
					}
				}
				Bundle bundle = new Bundle();
				bundle.putInt("day", day);
				bundle.putString("month", month);
				bundle.putInt("year", year);
				// A task gets a single time, while an event asks for a start and end range.
				if (isTask) {
					bundle.putBoolean("isTimeRange", false);
				} else {
					bundle.putBoolean("isTimeRange", true);
				}
				if (list.contains(calendarDate)) {
					// A date that is already selected opens with its stored time, looked up by the
					// same midnight-millisecond key JsBridge writes. If the key is missing, the
					// dialog falls back to "12am".
					String time = "12am";
					try {
						time = scheduledTimes.getString("" + date.getTime());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					bundle.putString("time", time);
				} else {
					// The "isfirst" key marks a newly picked date. onTimeSaved only checks that
					// the key exists, and updateNlpDate then appends an "added" entry instead of
					// replacing one.
					bundle.putBoolean("isfirst", true);
				}
				// This fragment implements TimeDialogListener, and its onTimeSaved and
				// onTimeRemoved turn the dialog's choice into NLP text.
				TimeDialogFragment timeDialog = new TimeDialogFragment();
				timeDialog.setArguments(bundle);
				timeDialog.setCancelable(true);
				timeDialog.show(getActivity().getFragmentManager(),
						"WBTimeDialogFragment");
			}
		}

		@Override
		public void onChangeMonth(int i, int i2) {
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

		@Override
		public void onCaldroidViewCreated() {
		}

	};

	/**
	 * Added in onStart and removed in onStop, on the description field. Gaining focus attaches
	 * descriptionWatcher; removing it first keeps it from being attached twice. Losing focus fills
	 * doers from the current user, the mentioned users and the readers, then detaches the watcher
	 * so text changed by code starts no lookups.
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				descriptionInput.removeTextChangedListener(descriptionWatcher);
				descriptionInput.addTextChangedListener(descriptionWatcher);
			} else {
				addSelfAsDoer();
				addTeamMembersAsDoers();
				addReadersToDoers();
				UtilityFunctions.hideKeyboard(getActivity());
				descriptionInput.removeTextChangedListener(descriptionWatcher);
			}
		}
	};

	/**
	 * Set in onAttach, before onCreate builds the TagTextProcessor with it.
	 */
	android.support.v4.app.FragmentActivity hostActivity;

	private TaskPostListener taskListener;

	DueDateConflictListener dueDateListener;

	private Menu menu;

	private String eventType;

	/**
	 * Doer limit. It starts at 100, is replaced by the team's max_doers_allowed and goes back to
	 * 100 when the team token is removed. At 0 the self and suggest buttons stay hidden.
	 */
	private int maxDoers;

	/**
	 * Last add-task request body. It is kept so the e-mail verification result and the settings
	 * dialog can send it again, with is_add_task_without_mail added when needed.
	 */
	private JSONObject addTaskJson;

	/**
	 * Team's has_doer_suggest_rights flag. It shows the suggest-doer button and the task-mode self
	 * button.
	 */
	private boolean hasSuggestRights;

	private String errorTitle;

	private WBProgressView progressView;

	private WBApplication app;

	/**
	 * Tells the suggestion code whose tokens to drop from the results: readers when true, doers
	 * when false. searchNlpSuggestions sets it from the mode.
	 */
	boolean searchReaders;

	private SnackbarHelper messageDialog;

	private final int maxListSize = 30;

	private AttachmentPicker fileHandler;

	private StoragePermissionHelper permissionHelper;

	private String sessionId;

	private boolean canPost;

	private List<Contact> suggestionsList;

	private List<HashTag> suggestionsEvents;

	private TextView importanceLabel;

	/**
	 * Set when server results arrive for a search and cleared when a new search starts, so slower
	 * local database results do not replace the server list.
	 */
	private boolean hasSuggestResults;

	/**
	 * Guard so repeated taps on the suggest or self button start only one member or suggestion
	 * fetch. Each success or error path resets it.
	 */
	private boolean suggestingDoers;

	private boolean tagDetected;

	int tagIndex;

	private boolean hashtagDetected;

	int hashtagIndex;

	private View dueDateDivider;

	final String logTag = CreateTaskFragment.class.getSimpleName();

	/**
	 * One-shot guard so the current user is added as a default doer only on the first focus loss.
	 */
	private boolean selfAddedAsDoer;

	/**
	 * Defaults that hold before any team is chosen: posting as oneself is allowed and no tag is
	 * detected.
	 */
	public CreateTaskFragment() {
		errorTitle = "Error";
		defaultSelfPost = true;
		hasSuggestResults = false;
		tagDetected = false;
		hashtagDetected = false;
	}

	/**
	 * Receives parse results from the page. The WebView calls receiveValueFromJs off the main
	 * thread, so all view and state work is posted to the UI thread.
	 */
	class JsBridge {
		@JavascriptInterface
		public void receiveValueFromJs(final String json) {
			Log.d(logTag, json);
			postToUi(new Runnable() {
				@Override
				public void run() {
					// Counts parsed dates that are today or later. Only those reach the calendar.
					int k = 0;
					try {
						JSONObject jsonobject = new JSONObject(json);
						// 0 is View.VISIBLE, so every parse result shows the calendar.
						calendarContainer.setVisibility(0);
						nlpText = nlpInput.getText().toString();
						// With result true, "times" maps each raw date string in "dates" to its
						// time text. With result false, only an empty "dates" array clears the
						// calendar, and any other answer leaves it as it was.
						if (jsonobject.getBoolean("result")) {
							JSONObject jsonobject1 = jsonobject.getJSONObject("times");
							JSONArray jsonarray = jsonobject.getJSONArray("dates");
							Calendar calendar = Calendar.getInstance();
							// At most 30 dates are kept. Each date is moved back to local midnight
							// before it becomes a key, so a time of 14:30 becomes that day's 00:00
							// milliseconds, the value calendar taps and buildDueDateString look up
							// with getTime().
							if (jsonobject1.length() > 30) {
								scheduledTimes = new JSONObject();
								for (int n = 0; n < 30; n++) { // parse dates for the task
									String date1 = jsonarray.get(n).toString();
									calendar.setTimeInMillis(DateUtils.parseTimestamp(date1));
									calendar.set(Calendar.HOUR_OF_DAY, 0);
									calendar.set(Calendar.MINUTE, 0);
									calendar.set(Calendar.SECOND, 0);
									calendar.set(Calendar.MILLISECOND, 0);
									scheduledTimes.put(String.valueOf(calendar.getTimeInMillis()), jsonobject1.get(date1));
								}
							} else {
								scheduledTimes = new JSONObject();
								for (int m = 0; m < jsonarray.length(); m++) { // parse dates for the task
									String date = jsonarray.get(m).toString();
									calendar.setTimeInMillis(DateUtils.parseTimestamp(date));
									calendar.set(Calendar.HOUR_OF_DAY, 0);
									calendar.set(Calendar.MINUTE, 0);
									calendar.set(Calendar.SECOND, 0);
									calendar.set(Calendar.MILLISECOND, 0);
									scheduledTimes.put(String.valueOf(calendar.getTimeInMillis()), jsonobject1.get(date));
								}
							}

							ArrayList<Date> arraylist = new ArrayList<>();
							int i1 = jsonarray.length();
							// Same 30-date cap and same today-or-later filter as the calendar tap
							// listener, so the calendar and scheduledTimes agree on the range.
							for (int l = 0; l < i1 && l < 30; l++) {
								long l1 = DateUtils.parseTimestamp(jsonarray.get(l).toString());
								if (todayMillis <= l1) {
									k++;
									arraylist.add(new Date(l1));
								}
							}

							calendarFragment.setSelectedDates(arraylist);
							calendarFragment.refreshView();
							// Moves the calendar to the last date added. j is that date's index in
							// arraylist, which holds k entries.
							if (k > 0) {
								CalendarFragment calendarfragment = calendarFragment;
								int j;
								if (k > 30) {
									j = 29;
								} else {
									j = k - 1;
								}
								calendarfragment.moveToDate(arraylist.get(j));
							}
						} else if (jsonobject.getJSONArray("dates").length() == 0) {
							calendarFragment.setSelectedDates(new ArrayList<Date>());
							calendarFragment.refreshView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private static String toNlpQuery(CharSequence p) {
		// Takes the bullet-separated edit log written by updateNlpDate back to plain text for the
		// parser. A bullet with whitespace before it is removed and any other bullet becomes ';',
		// so "x • y" becomes "x y" and "x•y" becomes "x;y".
		return p.toString().replaceAll("\\s+\u2022", "").replaceAll("\u2022", ";");
	}

	/**
	 * Builds the readers JSON: teams, users with an alias, or plain e-mail addresses.
	 */
	public static JSONObject buildReadersJson(List<Contact> readerArray) {
		// Readers are keyed "0", "1" and so on in list order. submitTask sends this object for the
		// readers and buildReaderJsonWithEndDates builds the doers the same way.
		JSONObject readersJson = new JSONObject();
		int len = readerArray.size();
		for (int i = 0; i < len; i++) {
			Contact reader = readerArray.get(i);
			JSONObject readerJson = new JSONObject();
			try {
				String id = reader.getUserId();
				int isTeam;
				// A contact with no user id but an alias2 is a team, and its alias2 is the team
				// uid. A contact with a user id and an alias is sent as user_id plus alias, and
				// any other contact by e-mail only.
				if (TextUtils.isEmpty(reader.getUserId()) && !TextUtils.isEmpty(reader.getAlias2())) {
					isTeam = 1;
					id = reader.getAlias2();
				} else {
					isTeam = 0;
				}
				readerJson.put("is_team", isTeam);
				if (isTeam > 0) {
					readerJson.put("team_uid", id);
				} else if (!TextUtils.isEmpty(reader.getAlias())) {
					readerJson.put("user_id", id);
					readerJson.put("alias", reader.getAlias());
				} else {
					readerJson.put("email", reader.getEmail());
				}
				readersJson.put("" + i, readerJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return readersJson;
	}

	public static void clearCachedState() {
		// Resets every static field so the next form starts empty. The attachment list is cleared,
		// not set to null, because onCreate only creates a new list when the field is null.
		importance = 0;
		savedSubject = null;
		savedDescription = null;
		mentionModule = null;
		words = null;
		wordsBeforeCursor = null;
		savedDescriptionView = null;
		if (attachments != null) {
			attachments.clear();
		}
		WBApplication.getInstance().setTeamMap(new HashMap<>());
	}

	public boolean isTaskMode() {
		return isTask;
	}

	public WBAutoCompleteTextView<Contact> getReadersInput() {
		return readersView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an "event-type" argument the fragment is in task mode. The parent message and
		// team uid are read only for subtasks.
		if (getArguments() != null) {
			eventType = getArguments().getString("event-type", null);
			isTask = eventType == null;
			isSubtask = getArguments().getBoolean("is_subtask", false);
			if (isSubtask) {
				parentMsgUid = getArguments().getString("parent_msg_uid", null);
				teamUid = getArguments().getString("team_uid", null);
			}
		}
		totalFileSize = 0;
		// An existing list is reused, so attachments added in an earlier instance show up again in
		// the new adapter.
		if (attachments == null) {
			attachments = new ArrayList<FileItem>();
		}
		attachmentAdapter = new AttachmentsAdapter(getActivity(),
				R.layout.list_attachments, attachments, true);
		attachmentAdapter.setDeleteListener(this);
		attachmentAdapter.setRetryListener(this);
		app = WBApplication.getInstance();

		firstLoad = true;
		allowPostAnyway = false;
		canPost = true;
		suggestingDoers = false;
		// Default doer limit while no team settings are loaded.
		maxDoers = 100;
		handler = new Handler();
		doerLabelText = getString(R.string.doer);
		suggestionsList = new ArrayList<Contact>();
		suggestionsEvents = new ArrayList<HashTag>();
		// The processor lives as long as the static field, but its adapters are rebuilt each time
		// over this instance's new suggestion lists, which the search callbacks then fill.
		if (mentionModule == null) {
			mentionModule = new TagTextProcessor(hostActivity);
		}
		mentionModule.initTagAdapter(R.layout.person_layout, suggestionsList);
		mentionModule.initSuggestionAdapter(R.layout.person_layout,
				suggestionsEvents);
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitleForMode();
		// Puts the last parsed NLP text back. The field has no focus, so this sends nothing to the
		// parser unless suppressNlpUpdate is set.
		nlpInput.setText(nlpText);
	}

	private void applyPendingSelection() {
		// Content shared from another screen and left in TabSelectReaderActivity's static fields
		// is used once and then cleared so it is not attached again.
		if (TabSelectReaderActivity.sharedText != null) {
			descriptionInput.setText(TabSelectReaderActivity.sharedText);
			TabSelectReaderActivity.sharedText = null;
		}

		if (TabSelectReaderActivity.sharedStreams != null) {
			// Files need storage permission, so they are attached from the permission callback.
			// The for-each loop reads the array once, so setting the static field to null inside
			// it does not stop the remaining uris.
			permissionHelper.requestPermission(new Runnable() {
				@Override
				public void run() {
					for (String uri : TabSelectReaderActivity.sharedStreams) {
						attachFromUri(Uri.parse(uri));
						TabSelectReaderActivity.sharedStreams = null;
					}
				}
			}, 3);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop, so the automatic doer filling on focus loss only happens while the
		// fragment is started.
		descriptionInput.setOnFocusChangeListener(focusListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		descriptionInput.setOnFocusChangeListener(null);
	}

	@Override
	public void onDestroyView() {
		// The description view can outlive this fragment through savedDescriptionView, so the
		// watcher, which holds this fragment, is detached before the view goes.
		descriptionInput.removeTextChangedListener(descriptionWatcher);
		super.onDestroyView();
	}

	/**
	 * Fills the form from an NLP text, an importance and a list of qualities.
	 */
	public void openFromNlp(final String text, final int importance,
			final ArrayList<String> qualities) {
		// Entry point for returning from the reader picker. It restores readers right away, then
		// after 500 ms shows or hides the schedule panel from the doer count, sets the title and
		// puts the NLP text back. suppressNlpUpdate makes that setText parse the text even though
		// the field has no focus.
		openedWithParameters = true;
		searchReaders = true;
		CreateTaskFragment.importance = importance;
		this.nlpText = text;
		fillReadersFromState();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (doersView.getObjects().size() > 0) {
					showNlpPanel();
				} else {
					hideNlpPanel();
					supplyDueDateCheck.setChecked(false);
				}
				updateTitle();
				suppressNlpUpdate = true;
				nlpInput.setText(nlpText);
				if (isTask) {
					setQualities(qualities);
				}
			}
		}, 500);
	}

	private void fillReadersFromState() {
		// The team reader comes from the app's selected team when the team map is not empty and no
		// team is chosen here. Otherwise the chosen selectedTeam is added. After that every member
		// of the app's selected member page becomes a reader token.
		if (app.getTeamMap() != null && app.getTeamMap().size() > 0
				&& selectedTeam == null) {
			WBTeam loadedTeam = app.getSelectedTeam();
			if (!TextUtils.isEmpty(loadedTeam.getUid()))
				readersView.addObject(new Contact(loadedTeam.getName(), "", loadedTeam.getThumbnailUrl(),
						null, loadedTeam.getUid(), null, loadedTeam.getEmail()));

		} else {
			readersView.addObject(selectedTeam);
		}
		if (app.getSelectedMemberMap() != null
				&& app.getSelectedMemberMap().size() > 0
				&& app.getSelectedMember() != null) {
			int len = app.getSelectedMember().getItems2().size();
			ArrayList<Rapport> reports = app.getSelectedMember().getItems2();
			for (int i = 0; i < len; i++) {
				Rapport rapport = reports.get(i);
				if (!TextUtils.isEmpty(rapport.getLastName())
						&& !rapport.getLastName().trim().equals("null")) {
					readersView.addObject(new Contact(rapport.getFirstName(), rapport
							.getLastName(), rapport.getThumbnailUrl(), rapport.getUserId(),
							null, rapport.getAlias(), rapport.getEmail()));

				} else {
					readersView.addObject(new Contact(rapport.getFirstName(), rapport
							.getLastName(), rapport.getThumbnailUrl(), rapport.getUserId(),
							null, rapport.getAlias(), rapport.getEmail()));
				}
			}
		}
	}

	private void updateTitle() {
		// A team alias such as work_order gives the title "New work order" and the button "Post
		// work order". The default "task" alias and an empty alias leave the titles alone.
		if (!TextUtils.isEmpty(aliasName) && !aliasName.equalsIgnoreCase("task")) {
			if (!isSubtask && isTask) {
				getActivity().setTitle("New " + aliasName.replaceAll("_", " ").toLowerCase());
				((ToolbarActivity) getActivity()).ellipsizeTitle();
				postButton.setText("Post " + aliasName.replaceAll("_", " ").toLowerCase());
			}
		}
	}

	/**
	 * Sets up the form from the picker selections.
	 *
	 * @param text
	 *            : nlp text.
	 * @param importance
	 *            : importance of the task.
	 * @param qualities
	 *            : qualities of the task.
	 * @param isDueDate
	 *            : whether the doers supply the due date.
	 */
	public void setupFromParameters(final String text, final int importance,
			final ArrayList<String> qualities, final boolean isDueDate) {
		// Entry point for returning from the doer picker. Doers are refilled only when the picker
		// left a non-empty secondary selection, and the NLP text is parsed again 400 ms later. The
		// schedule panel shows only when there are doers and they are not asked to supply the
		// date.
		openedWithParameters = true;
		searchReaders = false;
		nlpText = text;
		CreateTaskFragment.importance = importance;
		updateTitle();
		boolean existSecondaryDoer = (app.getSecondaryMemberMap() != null
				&& app.getSecondaryMemberMap().size() > 0 && app
				.getSecondarySelectedMember().getItems2().size() > 0) ? true : false;
		if (existSecondaryDoer) {
			fillDoersFromState();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					suppressNlpUpdate = true;
					nlpInput.setText(nlpText);
				}
			}, 400);
		}
		final int len = doersView.getObjects().size();
		if (len > 0 && !isDueDate) {
			showNlpPanel();
		} else {
			hideNlpPanel();
		}
		if (len > 0) {
			supplyDueDateCheck.setChecked(isDueDate);
		}
		if (isTask) {
			setQualities(qualities);
		}
	}

	/**
	 * common method for tab selection and swipe action.
	 */
	public void onModeChanged(CreateTaskActivity.CreateMode newMode) {
		// Runs only when the new mode differs from this fragment's own mode (a null eventType
		// means task mode). The current doers are stored as the app's secondary selection so the
		// other mode's fillDoersFromState can pick them up, and an empty page is stored when there
		// are no doers.
		if (newMode == CreateTaskActivity.CreateMode.CREATE_EVENT && eventType == null
				|| newMode == CreateTaskActivity.CreateMode.CREATE_TASK && eventType != null) {
			PersonPage selected = new PersonPage();
			if (doersView != null && doersView.getObjects().size() > 0) {
				List<Contact> doersList = doersView.getObjects();
				for (int i = 0; i < doersList.size(); i++) {
					Rapport rapport = new Rapport(doersList.get(i));
					selected.getItems2().add(rapport);
				}
				app.setSecondarySelectedMember(selected);
			} else {
				app.setSecondarySelectedMember(selected);
			}
		}
	}

	public void restoreMembers(CreateTaskActivity.CreateMode newMode) {
		// Same mode test as onModeChanged, this time for readers. User tokens become the app's
		// selected members and the last team token becomes the selected team, or an empty WBTeam
		// when there is none.
		if (newMode == CreateTaskActivity.CreateMode.CREATE_EVENT && eventType == null
				|| newMode == CreateTaskActivity.CreateMode.CREATE_TASK && eventType != null) {

			List<Contact> allReaders = readersView.getObjects();
			ArrayList<Rapport> list = new ArrayList<Rapport>();
			WBTeam defaultTeam = new WBTeam();
			for (int i = 0; i < allReaders.size(); i++) {
				Contact obj = allReaders.get(i);
				if (obj.getUserId() != null) {
					list.add(new Rapport(obj));
				} else if (obj.getAlias2() != null) {
					WBTeam team = new WBTeam(obj);
					defaultTeam = team;
				}
			}

			PersonPage personList = new PersonPage();
			personList.setItems(list);
			personList.setMore(false);
			app.setSelectedMember(personList);
			app.setSelectedTeam(defaultTeam);
		}
	}

	private void fillDoersFromState() {
		// Turns each member of the app's secondary selection into a doer token. It is the doer
		// side of fillReadersFromState.
		if (app.getSecondaryMemberMap() != null
				&& app.getSecondaryMemberMap().size() > 0
				&& app.getSecondarySelectedMember() != null) {
			int len = app.getSecondarySelectedMember().getItems2().size();
			ArrayList<Rapport> reports = app.getSecondarySelectedMember()
					.getItems2();
			for (int i = 0; i < len; i++) {
				Rapport rapport = reports.get(i);
				if (!TextUtils.isEmpty(rapport.getLastName())
						&& !rapport.getLastName().trim().equals("null")) {
					doersView.addObject(new Contact(rapport.getFirstName(), rapport
							.getLastName(), rapport.getThumbnailUrl(), rapport.getUserId(),
							null, rapport.getAlias(), rapport.getEmail()));

				} else {
					doersView.addObject(new Contact(rapport.getFirstName(), rapport
							.getLastName(), rapport.getThumbnailUrl(), rapport.getUserId(),
							null, rapport.getAlias(), rapport.getEmail()));
				}
			}
		}
	}

	private void setTitleForMode() {
		// Task mode uses the task or subtask title resource, and event mode shows "New" with the
		// event type in lower case.
		if (isTask) {
			if (isSubtask) {
				getActivity().setTitle(R.string.new_subtask);
			} else {
				getActivity().setTitle(R.string.title_new_task);
			}
		} else {
			getActivity().setTitle("New event");
			getActivity().setTitle("New " + eventType.toLowerCase());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// hostActivity is stored before the interface checks. A host missing either listener
		// interface fails here with ClassCastException instead of later, when a picker or conflict
		// screen is opened.
		hostActivity = (android.support.v4.app.FragmentActivity) activity;
		if (activity instanceof TaskPostListener) {
			taskListener = (TaskPostListener) activity;
		} else {
			throw new ClassCastException(
					"Activity must implement interface");
		}

		if (activity instanceof DueDateConflictListener) {
			dueDateListener = (DueDateConflictListener) activity;
		} else {
			throw new ClassCastException(
					"Activity must implement interface");
		}

		super.onAttach(activity);
	}

	private void postToUi(Runnable action) {
		// Queues work on the UI thread through the root view. It needs rootView to be inflated,
		// which happens in onCreateView.
		rootView.post(action);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// Midnight of the server date becomes todayMillis. Without a server time a message is
		// shown and the tab screen is opened, but the layout is still inflated and returned.
		super.onCreate(savedInstanceState);
		this.inflater = inflater;
		messageDialog = new SnackbarHelper(getActivity());
		UtilityFunctions.hideKeyboard(getActivity());
		Calendar serverCalendar = ServerTime.getServerCalendar();
		if (serverCalendar == null) {
			messageDialog.showSuccess("server time not available");
			openTabActivity();
		} else {
			serverCalendar.set(Calendar.HOUR_OF_DAY, 0);
			serverCalendar.set(Calendar.MINUTE, 0);
			serverCalendar.set(Calendar.SECOND, 0);
			serverCalendar.set(Calendar.MILLISECOND,
					0);
			todayMillis = serverCalendar.getTime().getTime();
		}

		rootView = inflater.inflate(R.layout.fragment_create_task, null);
		permissionHelper = new StoragePermissionHelper(this);
		fileHandler = new AttachmentPicker(this, rootView, permissionHelper);
		openedWithParameters = false;
		scrollView = (ScrollView) rootView.findViewById(R.id.create_sv);
		nlpContainer = (RelativeLayout) rootView.findViewById(R.id.llNlp);
		dueDateDivider = (View) rootView.findViewById(R.id.dvdDueDate);

		selectReadersButton = (Button) rootView.findViewById(R.id.b_select_readers);
		selectReadersButton.setBackgroundDrawable(null);

		resetReadersButton = (Button) rootView.findViewById(R.id.b_reset_readers);
		resetReadersButton.setBackgroundDrawable(null);

		selectDoersButton = (Button) rootView.findViewById(R.id.b_select_doers);
		selectDoersButton.setBackgroundDrawable(null);

		resetDoersButton = (Button) rootView.findViewById(R.id.b_reset_doers);
		resetDoersButton.setBackgroundDrawable(null);

		selfButton = (Button) rootView.findViewById(R.id.b_self);
		selfButton.setBackgroundDrawable(null);

		searchQualityLayout = (RelativeLayout) rootView.findViewById(R.id.llSearchQuality);

		readerHeader = (TextView) rootView.findViewById(R.id.txtReaderHeader);
		readersContainer = (LinearLayout) rootView.findViewById(R.id.llReaders);

		nlpInput = (EditText) rootView.findViewById(R.id.create_et_nlp);
		subjectInput = (EditText) rootView.findViewById(R.id.create_et_subject);
		if (savedSubject != null) {
			subjectInput.setText(savedSubject);
		}
		descriptionInput = (WbAutoCompleteForTag) rootView.findViewById(R.id.create_et_description);
		if (savedDescriptionView != null) {
			// reuse the description view kept from the previous instance
			LinearLayout p = ((LinearLayout) savedDescriptionView.getParent());
			p.removeView(savedDescriptionView);
			p = ((LinearLayout) descriptionInput.getParent());
			int pos = p.indexOfChild(descriptionInput);
			p.removeViewAt(pos);
			p.addView(savedDescriptionView, pos);
			descriptionInput = savedDescriptionView;
		}
		descriptionInput.setWhichScreen(12);
		Logger.logInfo("autocomplete", "setWhichScreen : 12");
		descriptionInput.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						EditText itemDescription = (EditText) v;
						// A description of five lines or more keeps the parent ScrollView from
						// taking the touch, so the text box scrolls its own content. A shorter one
						// lets the page scroll.
						if (itemDescription.getLineCount() < 5) {
							v.getParent().requestDisallowInterceptTouchEvent(false);
						} else {
							v.getParent().requestDisallowInterceptTouchEvent(true);
						}
						return false;
					}
				});

		descriptionInput
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent, View arg1,
							int position, long arg3) {
						// The chosen person or hashtag becomes a token, and the description's
						// token listener then passes it to the three-argument onTokenAdded, which
						// stores it in mentionModule.
						Object selectedObject = parent.getAdapter()
								.getItem(position);
						descriptionInput.addObject(selectedObject);
						Log.w("autocomplete", "tagIndex : "
								+ tagIndex
								+ ", tagWord : "
								+ wordsBeforeCursor[tagIndex]);
					}
				});
		descriptionInput.addTextChangedListener(descriptionWatcher);

		if (isSubtask) {
			readerHeader.setVisibility(View.GONE);
			readersContainer.setVisibility(View.GONE);
		}
		doerLabel = (TextView) rootView.findViewById(R.id.tv_doer);

		doersDivider = (View) rootView.findViewById(R.id.dvdDoers);
		nlpDivider = (View) rootView.findViewById(R.id.dvdNlp);

		webView = (WebView) rootView.findViewById(R.id.create_wv);
		postButton = (Button) rootView.findViewById(R.id.b_post_task);
		attachIcon = (ImageView) rootView.findViewById(R.id.imgAttach);

		suggestDoerButton = (Button) rootView
				.findViewById(R.id.b_suggestdoer);
		suggestDoerButton.setBackgroundDrawable(null);
		suggestDoerButton.setOnClickListener(this);
		uploadsList = (ListView) rootView.findViewById(R.id.lvUploads);

		typeDescription = (TextView) rootView.findViewById(R.id.tv_typedesc);
		supplyDueDateCheck = (CheckBox) rootView
				.findViewById(R.id.create_cb_supplyduedate);

		calendarIcon = (ImageView) rootView
				.findViewById(R.id.create_iv_calendaricon);

		qualityContainer = (LinearLayout) rootView.findViewById(R.id.create_ll_qualitycontainer);
		qualityContainer.setFocusable(false);
		qualityContainer.setFocusableInTouchMode(false);
		newQualityView = rootView
				.findViewById(R.id.create_view_newquality);
		searchQualityText = (TextView) rootView
				.findViewById(R.id.create_tv_searchquality);
		if (isSubtask && !TextUtils.isEmpty(teamUid)) {
			searchQualityText.setTag(teamUid);
		}
		dueDateHeader = (TextView) rootView
				.findViewById(R.id.txtDueDateHeader);

		progressView = (WBProgressView) rootView.findViewById(R.id.create_progress_bar);
		readersView = (WBAutoCompleteTextView<Contact>) rootView
				.findViewById(R.id.create_mactv_readers);
		doersView = (WBAutoCompleteTextView<Contact>) rootView
				.findViewById(R.id.create_mactv_doers);

		calendarContainer = (LinearLayout) rootView.findViewById(R.id.create_ll_calendarcontainer);
		uploadsList.setAdapter(attachmentAdapter);
		UtilityFunctions.setListViewHeight(uploadsList);
		calendarIcon.setOnClickListener(this);
		postButton.setOnClickListener(this);
		newQualityView.setOnClickListener(this);
		searchQualityText.setOnClickListener(this);
		rootView.findViewById(R.id.b_cancel_task).setOnClickListener(this);
		nlpInput.addTextChangedListener(nlpWatcher);
		setHasOptionsMenu(true);
		// The fragment instance is kept across configuration changes, along with its instance
		// fields.
		setRetainInstance(true);
		suggestionsList = new ArrayList<Contact>();
		// Task and event modes differ in the doer label, the post button text, the description
		// hint and the date header, and events hide the supply-due-date checkbox.
		if (isTask) {
			doerLabel.setText(getString(R.string.doers));
			if (isSubtask) {
				postButton.setText(getString(R.string.post_subtask));
			}
		} else {
			doerLabel.setText(getString(R.string.invitees));
			postButton.setText(getString(R.string.post_event));
			typeDescription.setText("Type event agenda");

			dueDateHeader.setText(getString(R.string.create_event_date));
			supplyDueDateCheck.setVisibility(View.GONE);

		}
		if (isTask) {
			// In task mode the self button is the "add all" button and stays hidden until a reader
			// or team settings show it.
			selfButton.setText(getString(R.string.addall_header));
			selfButton.setVisibility(View.INVISIBLE);
		} else {
			suggestDoerButton.setText(getString(R.string.inviteall_header));
		}

		readersView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// A focused token field grows to show all its tokens, and an unfocused one is
					// cut to five lines.
					readersView.setMaxLines(Integer.MAX_VALUE);
				} else {
					readersView.setMaxLines(5);
				}
			}
		});
		doersView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					doersView.setMaxLines(Integer.MAX_VALUE);
				} else {
					doersView.setMaxLines(5);
				}
			}
		});

		readersView
				.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		doersView
				.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		personAdapter = new MemberAutocompleteAdapter(getActivity(),
				R.layout.person_layout, suggestionsList) {
			@Override
			protected boolean keepObject(Object object,
					String constraint) {
				if (!descriptionInput.hasFocus()) {
					// hide suggestions whose e-mail is already picked in the focused field
					Iterator<Contact> objectIterator;
					if (readersView.hasFocus()) {
						objectIterator = readersView.getObjects().iterator();
					} else {
						objectIterator = doersView.getObjects().iterator();
					}
					while (objectIterator.hasNext()) {
						Contact existingMember = objectIterator.next();
						if (existingMember.getEmail() != null
								&& ((Contact) object).getEmail() != null
								&& TextUtils.equals(existingMember.getEmail(),
										((Contact) object).getEmail())) {
							Log.d(logTag, "Object not kept: " + object);
							return false;
						}
					}
					Log.d(logTag, "Object kept: " + object);
					return true;
				} else {
					return true;
				}
			}
		};
		descriptionInput.setAdapter(mentionModule.getTagAdapter());
		// Description tokens go to the three-argument overloads, which record mentions, and not to
		// the readers' own one-argument token handlers.
		descriptionInput.setTokenListener(new TokenCompleteTextView.TokenListener() {
			@Override
			public void onTokenAdded(Object token) {
				CreateTaskFragment.this.onTokenAdded(token, 0, 0);
			}

			@Override
			public void onTokenRemoved(Object token) {
				CreateTaskFragment.this.onTokenRemoved(token, 0, 0);
			}
		});
		descriptionInput
				.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);

		readersView.setAdapter(personAdapter);
		readersView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0,
							int arg1, KeyEvent keyEvent) {
						// && binds tighter than ||, so Enter counts in any key action, Space only
						// on key up, and IME Done on its own.
						if (keyEvent != null
								&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
								|| keyEvent != null
								&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_SPACE
								&& keyEvent.getAction() == KeyEvent.ACTION_UP
								|| arg1 == EditorInfo.IME_ACTION_DONE) {
							// Only the text after the last comma is checked, and if it is a valid
							// e-mail it becomes a plain e-mail contact with no user id or alias.
							String[] emailAddress = readersView
									.getEditableText()
									.toString()
									.split(",");
							if (emailAddress.length > 0) {
								if (ValidationFunctions
										.isValidEmail(emailAddress[emailAddress.length - 1]
												.trim())) {
									final Contact contact = new Contact(
											"",
											"",
											"",
											null,
											null,
											null,
											emailAddress[emailAddress.length - 1]
													.trim());
									readersView
											.addObject(contact);
									// The typed address is then removed. With no comma the index
									// is -1, so the whole text from 0 goes. Otherwise everything
									// after ", " (two characters) goes.
									if (readersView
											.getText()
											.toString()
											.lastIndexOf(",") < 0) {
										readersView
												.getEditableText()
												.replace(
														readersView
																.getText()
																.toString()
																.lastIndexOf(
																		",") + 1,
														readersView
																.getText()
																.toString()
																.length(),
														"");
									} else {
										readersView
												.getEditableText()
												.replace(
														readersView
																.getText()
																.toString()
																.lastIndexOf(
																		",") + 2,
														readersView
																.getText()
																.toString()
																.length(),
														"");
									}
									// A team address typed while no team is chosen is looked up on
									// the server, which then sets the team uid on this contact and
									// applies the team's settings.
									if (UtilityFunctions
											.isTeamEmail(emailAddress[emailAddress.length - 1]
													.trim())
											&& selectedTeam == null) {
										resolveTeamByEmail(
												emailAddress[emailAddress.length - 1]
														.trim(),
												contact);
									}
									return true;
								}

							}
						}
						return false;
					}
				});

		readersView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent, View arg1,
							int position, long arg3) {
						final Contact selectedReader = (Contact) parent
								.getAdapter()
								.getItem(position);
						// Only plain e-mail contacts (with an e-mail and no alias) are added and
						// trimmed here. The suggestion list is replaced after every click.
						if (!TextUtils.isEmpty(selectedReader.getEmail())
								&& TextUtils.isEmpty(selectedReader.getAlias())) {
							readersView
									.addObject(selectedReader);
							if (readersView.getText().toString()
									.lastIndexOf(",") < 0) {
								readersView
										.getEditableText()
										.replace(
												readersView
														.getText()
														.toString()
														.lastIndexOf(
																",") + 1,
												readersView
														.getText()
														.toString()
														.length(),
												"");
							} else {
								readersView
										.getEditableText()
										.replace(
												readersView
														.getText()
														.toString()
														.lastIndexOf(
																",") + 2,
												readersView
														.getText()
														.toString()
														.length(),
												"");
							}
						}
						suggestionsList = new ArrayList<Contact>();
					}
				});

		readersView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field focuses it and shows the keyboard. Returning false lets
				// normal touch handling place the cursor.
				readersView.requestFocus();
				InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(readersView,
						InputMethodManager.SHOW_IMPLICIT);
				return false;
			}
		});

		doersView.setAdapter(personAdapter);
		readersView.setTokenListener(this);
		doersView.setTokenListener(new TokenCompleteTextView.TokenListener<Contact>() {
			@Override
			public void onTokenAdded(Contact obj) {
				// In event mode, adding yourself as an invitee disables the self button so you
				// cannot be added twice.
				if (!TextUtils.isEmpty(obj.getUserId())) {
					if (obj.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
						if (!isTask) {
							selfButton.setEnabled(false);
							selfDisabled = true;
						}
					}
				}
				updateDoersBarVisibility();
			}

			@Override
			public void onTokenRemoved(Contact obj) {
				// Removing yourself enables the button again, unless the removed token is a team,
				// which has a non-null alias2.
				if (obj.getAlias2() == null) {
					if (!TextUtils.isEmpty(obj.getUserId())) {
						if (obj.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
							if (!isTask) {
								selfButton.setEnabled(true);
								selfDisabled = false;
							}
						}
					}
				}
				// With no doers left the schedule is no longer needed, so the panel is hidden,
				// which also clears the NLP text and the dates, and the checkbox is unticked.
				if (doersView.getObjects().size() == 0) {
					hideNlpPanel();

					supplyDueDateCheck.setChecked(false);
				}
				suggestDoerButton.setEnabled(true);

				// Same rule as the readers' onTokenAdded: with room for doers, the task-mode "add
				// all" button shows only when posting as oneself or with suggest rights.
				if (isTask) {
					if (maxDoers > 0) {
						if (defaultSelfPost || hasSuggestRights) {
							selfButton.setVisibility(View.VISIBLE);
							selfButton.setEnabled(true);
						} else {
							selfButton.setVisibility(View.INVISIBLE);
						}
					}
				}

			}
		});
		doersView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0,
							int arg1, KeyEvent arg2) {
						// Unlike the readers field, only IME Done turns the typed text into a doer
						// token. The trimming that follows works the same way.
						if (arg1 == EditorInfo.IME_ACTION_DONE) {
							String[] emailAddress = doersView
									.getEditableText()
									.toString()
									.split(",");
							if (emailAddress.length > 0) {
								if (ValidationFunctions
										.isValidEmail(emailAddress[emailAddress.length - 1]
												.trim())) {
									Contact contact = new Contact(
											"",
											"",
											"",
											null,
											null,
											null,
											emailAddress[emailAddress.length - 1]
													.trim());
									doersView
											.addObject(contact);
									if (doersView.getText()
											.toString()
											.lastIndexOf(",") < 0) {
										doersView
												.getEditableText()
												.replace(
														doersView
																.getText()
																.toString()
																.lastIndexOf(
																		",") + 1,
														doersView
																.getText()
																.toString()
																.length(),
														"");
									} else {
										doersView
												.getEditableText()
												.replace(
														doersView
																.getText()
																.toString()
																.lastIndexOf(
																		",") + 2,
														doersView
																.getText()
																.toString()
																.length(),
														"");
									}
									return true;
								}
							}
						}
						return false;
					}
				});

		doersView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> parent, View arg1,
							int position, long arg3) {
						final Contact selectedDoer = (Contact) parent
								.getAdapter()
								.getItem(position);
						// Same rule as the readers' item click: only plain e-mail contacts are
						// added and trimmed here.
						if (!TextUtils.isEmpty(selectedDoer.getEmail())
								&& TextUtils.isEmpty(selectedDoer.getAlias())) {
							doersView
									.addObject(selectedDoer);
							if (doersView.getText().toString()
									.lastIndexOf(",") < 0) {
								doersView
										.getEditableText()
										.replace(
												doersView
														.getText()
														.toString()
														.lastIndexOf(
																",") + 1,
												doersView
														.getText()
														.toString()
														.length(),
												"");
							} else {
								doersView
										.getEditableText()
										.replace(
												doersView
														.getText()
														.toString()
														.lastIndexOf(
																",") + 2,
												doersView
														.getText()
														.toString()
														.length(),
												"");
							}
						}
						suggestionsList = new ArrayList<Contact>();
					}
				});

		doersView
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0,
							MotionEvent arg1) {
						doersView.requestFocus();
						InputMethodManager imgr = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imgr.showSoftInput(doersView,
								InputMethodManager.SHOW_IMPLICIT);
						return false;
					}
				});

		readersView
				.addTextChangedListener(new AutoCompleteWatcher(
						readersView) {
					@Override
					public void afterTextChanged(Editable editable) {
						// A lookup runs only while this field has focus, so tokens added by code
						// do not start searches. Mode 1 means readers and 0 means doers.
						if (readersView.hasFocus()) {
							searchNlpSuggestions(editable, 1,
									readersView);
						}
					}
				});
		doersView
				.addTextChangedListener(new AutoCompleteWatcher(
						doersView) {
					@Override
					public void afterTextChanged(Editable editable) {
						if (doersView.hasFocus()) {
							searchNlpSuggestions(editable, 0,
									doersView);
						}
					}
				});
		monthNames = getResources()
				.getStringArray(R.array.months);
		// The calendar is a child fragment. When state is being restored, it comes back from the
		// key written in onSaveInstanceState. Otherwise it starts on the server's month
		// (Calendar.MONTH counts from zero, hence +1), with Sunday first and no date before the
		// server date.
		calendarFragment = new CalendarFragment();
		android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.create_ll_calendarcontainer, calendarFragment);
		ft.commit();
		calendarFragment.setCaldroidListener(calendarListener);
		if (savedInstanceState != null) {
			calendarFragment.restoreStatesFromKey(savedInstanceState,
					"CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();
			Calendar cal = ServerTime.getServerCalendar();
			args.putInt("month", cal.get(Calendar.MONTH) + 1);
			args.putInt("year", cal.get(Calendar.YEAR));
			args.putBoolean("enableSwipe", true);
			args.putBoolean("sixWeeksInCalendar", true);
			args.putInt("startDayOfWeek", com.roomorama.caldroid.CaldroidFragment.SUNDAY);
			calendarFragment.setArguments(args);
			calendarFragment.setMinDate(ServerTime.getServerDate());
		}

		// The page at AppConstants.javascriptUrl defines getValue, which nlpWatcher calls. Script
		// URLs loaded before this page finishes have nothing to call.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(AppConstants.javascriptUrl);
		// Exposes jsBridge to page script under the name "Torderel". Its method needs
		// @JavascriptInterface to be callable from the page.
		webView.addJavascriptInterface(jsBridge, "Torderel");

		nlpInput
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v,
							boolean hasFocus) {
						// Leaving the field puts back the text of the last parse result, so text
						// typed after it is dropped.
						if (!hasFocus)
							nlpInput.setText(nlpText);
					}
				});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Sets the current text again once the page has loaded. The watcher sends it to
				// the page only if suppressNlpUpdate is still set, because the field has no focus
				// then.
				String getNlpText = nlpInput.getText()
						.toString();
				if (!TextUtils.isEmpty(getNlpText.trim())) {
					nlpInput.setText(getNlpText);
				}
			}
		});

		supplyDueDateCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// When doers supply the date, the NLP input and calendar icon are disabled
						// and hideNlpPanel clears the text and dates. The header, container and
						// checkbox are then shown again so the checkbox stays visible. Unticking
						// enables the input again, and showNlpPanel clears the text.
						if (isChecked) {
							nlpInput.setEnabled(false);
							calendarIcon.setEnabled(false);
							hideNlpPanel();
							nlpInput.setText("");
							suppressNlpUpdate = true;

							doersDivider
									.setVisibility(View.VISIBLE);
							nlpDivider.setVisibility(View.VISIBLE);

							dueDateHeader
									.setVisibility(View.VISIBLE);

							nlpContainer
									.setVisibility(View.VISIBLE);
							supplyDueDateCheck
									.setVisibility(View.VISIBLE);

						} else {
							nlpInput.setEnabled(true);
							suppressNlpUpdate = true;
							calendarIcon.setEnabled(true);
							showNlpPanel();

						}
					}
				});

		rootView.findViewById(R.id.b_reset_readers)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Clearing readers also hides the suggest button and, in task mode, the
						// self button, which both need readers.
						clearAutocomplete(readersView);

						suggestDoerButton
								.setVisibility(View.INVISIBLE);
						if (isTask) {
							selfButton
									.setVisibility(View.INVISIBLE);
						}
						readersView.getText().clear();
					}
				});

		rootView.findViewById(R.id.b_reset_doers)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						clearAutocomplete(doersView);
						hideNlpPanel();
						doersView.getText().clear();
					}
				});

		rootView.findViewById(R.id.b_select_readers)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Before the picker opens, the current tokens become the app's selection:
						// user tokens as selected members and a team token as selectedTeam and the
						// app's selected team. With no tokens, the member and team maps are
						// emptied.
						if (readersView.getObjects().size() == 0) {
							app.setSelectedMemberMap(new HashMap<>());
							app.setTeamMap(new HashMap<>());
						} else {
							List<Contact> doersList = readersView
									.getObjects();
							ArrayList<Rapport> list = new ArrayList<Rapport>();
							int len = doersList.size();
							for (int i = 0; i < len; i++) {
								if (TextUtils.isEmpty(doersList.get(i).getAlias2())) {
									list.add(new Rapport(doersList.get(i)));
								} else {
									selectedTeam = doersList.get(i);
								}
							}
							PersonPage selected = new PersonPage();
							selected.setItems(list);
							selected.setMore(false);
							app.setSelectedMember(selected);
							if (selectedTeam != null
									&& selectedTeam.getAlias2() != null) {
								app.setSelectedTeam(new WBTeam(
										selectedTeam));
							} else {
								app.setTeamMap(new HashMap<>());
							}
						}
						// The NLP text, importance and qualities are handed to the picker so they
						// can come back with its result. The reader field is cleared because
						// fillReadersFromState adds the tokens again on return.
						String text = nlpInput.getText().toString();
						boolean selfPost = defaultSelfPost;
						clearAutocomplete(readersView);
						readersView.getText().clear();
						suggestDoerButton
								.setVisibility(View.INVISIBLE);
						if (isTask) {
							selfButton
									.setVisibility(View.INVISIBLE);
						}
						UtilityFunctions.hideKeyboard(getActivity());
						taskListener.openReaderPicker(
								selfPost,
								getClass().toString(), importance, text, collectQualities());

					}
				});

		rootView.findViewById(R.id.b_select_doers)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Doers are stored as the app's secondary selection, and the map is
						// emptied when there are none. That is what fillDoersFromState and
						// setupFromParameters read after the picker returns.
						if (doersView.getObjects().size() == 0) {
							app.setSecondaryMemberMap(new HashMap<>());
						} else {
							List<Contact> doersList = doersView
									.getObjects();
							ArrayList<Rapport> list = new ArrayList<Rapport>();
							int len = doersList.size();
							for (int i = 0; i < len; i++) {
								list.add(new Rapport(doersList.get(i)));
							}
							PersonPage selected = new PersonPage();
							selected.setItems(list);
							selected.setMore(false);
							app.setSecondarySelectedMember(selected);
						}
						boolean isDueDate = supplyDueDateCheck
								.isChecked();
						String strText = nlpInput.getText()
								.toString();

						clearAutocomplete(doersView);
						doersView.getText().clear();
						UtilityFunctions.hideKeyboard(getActivity());
						// The picker gets the plural doer label, for example "Doers" from "Doer",
						// or an empty label when none is set.
						if (TextUtils.isEmpty(doerLabelText)) {
							taskListener.openDoerPicker(getClass()
									.toString(),
									strText, isTask ? false : true, "",
									importance,
									collectQualities(),
									isDueDate);
						} else {
							taskListener.openDoerPicker(getClass()
									.toString(),
									strText, isTask ? false : true,
									doerLabelText + "s", importance,
									collectQualities(),
									isDueDate);
						}
					}
				});

		selfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In task mode the button adds all members: readers, or the team's members from
				// the server. In event mode it adds only the current user. Either way the schedule
				// panel opens once doers exist.
				if (isTask && !suggestingDoers) {
					suggestingDoers = true;
					fetchTeamMembers();
				} else {
					Contact self = new Contact(AppSettings.getCurrentUser());
					doersView.addObject(self);
				}
				if (nlpContainer.getVisibility() == View.GONE) {
					showNlpPanel();
				}

			}
		});
		rootView.findViewById(R.id.imgAttach)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						fileHandler.showSourceMenu();
					}
				});

		// Events have no qualities, so the quality fields are hidden.
		if (!isTask) {
			((TextView) rootView.findViewById(R.id.tv_summary))
					.setText("Summary");
			hideRequiredFields();
		} else {
			showRequiredFields();
		}
		// Only the first view creation starts with the schedule panel closed. A retained instance
		// keeps its state on later creations.
		if (firstLoad) {
			hideNlpPanel();
			supplyDueDateCheck.setChecked(false);
			firstLoad = false;
		}
		// A subtask's team comes from the arguments, so its settings (permission, alias, doer
		// limits) are loaded right away.
		if (isSubtask && !TextUtils.isEmpty(teamUid)) {
			Contact contact = new Contact("", "", "", null, teamUid, "", "");
			loadTeamSetting(teamUid, contact);
		}
		// Readers and doers are restored before shared text and files are applied from another
		// screen.
		fillReadersFromState();
		fillDoersFromState();
		applyPendingSelection();
		return rootView;

	}

	private void addSelfAsDoer() {
		// Runs once, not for subtasks, and only when both readers and doers are empty, so a bare
		// task gets its author as the doer.
		if (!selfAddedAsDoer && !isSubtask) {
			selfAddedAsDoer = true;
			if (readersView.getObjects().size() == 0 && doersView.getObjects().size() == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						doersView.addObject(new Contact(AppSettings.getCurrentUser()));
					}
				}).start();
			}
		}
	}

	private void addReadersToDoers() {
		// A copy of the readers minus the current doers. Taking the copy keeps removeAll from
		// changing the readers field's own list.
		final ArrayList<Contact> copy = (ArrayList<Contact>) ((ArrayList<Contact>) readersView.getObjects()).clone();
		copy.removeAll(doersView.getObjects());
		// Readers become doers only for small lists: up to 3 readers, or up to 4 in team mode,
		// where the team token is one of them. Team tokens (alias2 set) are skipped. So 3 users
		// without a team all become doers.
		if (!readersAddedAsDoers && !isSubtask && copy.size() > 0 &&
				(readersView.getObjects().size() <= 3
				|| !defaultSelfPost && readersView.getObjects().size() <= 4)) {
			readersAddedAsDoers = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (Contact obj : copy) {
						if (obj.getAlias2() == null) {
							doersView.addObject(obj);
						}
					}
				}
			}).start();
		}
	}

	private void addTeamMembersAsDoers() {
		if (!teamMembersLoaded) {
			teamMembersLoaded = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Users mentioned in the description become doers, except those already among
					// them. Non-Contact tags such as hashtags are skipped.
					ArrayList<Object> copy = (ArrayList<Object>) mentionModule
							.getUserTags().clone();
					copy.removeAll(doersView.getObjects());

					for (int i = 0; i < copy.size(); i++) {
						if (copy.get(i) instanceof Contact) {
							Contact obj = (Contact) copy.get(i);
							doersView.addObject(obj);
						}
					}

				}
			}).start();
		}
	}

	/**
	 * Detects @-tags and #-hashtags in the description and colours valid hashtags.
	 *
	 * @param text
	 *            : description text.
	 * @param currentPos
	 *            : cursor position, or -1.
	 */
	private void highlightTags(String text, int currentPos) {

		// Splits on space, '.', newline, '|', '/', ',' and ';'. With no cursor (-1) only space and
		// '.' split wordsBeforeCursor.
		if (currentPos != -1) {
			wordsBeforeCursor = text.substring(0, currentPos).split(
					"[ \\. \\\n \\| / \\, \\;]");
		} else {
			wordsBeforeCursor = text.split("[ \\.]");
		}

		words = text.split("[ \\. \\\n \\| / \\, \\;]");
		int k = 0;
		tagDetected = false;
		hashtagDetected = false;
		for (int i = 0; i < words.length; i++) {
			if (i < wordsBeforeCursor.length) {
				// A mention is a word longer than two characters whose only '@' is its first
				// character. tagDetected is cleared on every other word, so only the word right at
				// the cursor can end up detected. For "hi @jo" with the cursor at the end,
				// tagIndex is 1 and the query is "jo".
				if (wordsBeforeCursor[i].length() > 2
						&& wordsBeforeCursor[i].lastIndexOf("@") == 0) {
					Log.w("autocomplete", wordsBeforeCursor[i]);
					tagDetected = true;
					tagIndex = i;
					Log.w("autocomplete", "tag detected..." + i + " , k : "
							+ k);
					tagWordIndex = k;
				} else {
					tagDetected = false;
					Log.w("autocomplete", "tag NOT detected...");
				}
			}
			// A hashtag counts as detected only when it is valid, longer than two characters,
			// starts with its only '#' and ends right at the cursor. lastIndexOf finds the last
			// occurrence of the word, so repeated words map to their last place.
			if (words[i].length() > 2
					&& words[i].lastIndexOf("#") == 0
					&& mentionModule.isValidHashtag(words[i]) && (currentPos == text.lastIndexOf(words[i]) + words[i].length())) {
				Log.w("autocomplete", words[i]);
				hashtagDetected = true;
				hashtagIndex = i;
				Log.w("autocomplete", "hashtag detected..." + i + " , k : "
						+ k);
				hashtagWordIndex = k;
			} else {
				Log.w("autocomplete", "hashtag NOT detected...");
				// Words that are not the active hashtag lose their colour spans, so a hashtag that
				// was edited into something invalid loses its highlight.
				ForegroundColorSpan[] deleteICgSpan = descriptionInput.getText().getSpans(text.lastIndexOf(words[i]), text.lastIndexOf(words[i]) + words[i].length(), ForegroundColorSpan.class);
				if (deleteICgSpan != null && deleteICgSpan.length > 0) {
					for (ForegroundColorSpan icgSpan : deleteICgSpan) {
						descriptionInput.getText().removeSpan(icgSpan);
					}
				}
			}
			// Every valid hashtag of two or more characters gets a fixed colour span, at the same
			// position found by lastIndexOf.
			if (words[i].lastIndexOf("#") == 0 && words[i].length() >= 2 && mentionModule.isValidHashtag(words[i])) {
				descriptionInput
						.getText()
						.setSpan(
								new ForegroundColorSpan(-3997551),
								text.lastIndexOf(words[i]),
								text.lastIndexOf(words[i]) + words[i].length(),
								0);
			}
			// k counts words equal to "@#@", up to and including the current word. Its value when
			// a tag or hashtag is found becomes that tag's word index.
			if (i < wordsBeforeCursor.length) {
				if (wordsBeforeCursor[i].equals("@#@")) {
					k++;
				}
			} else {
				if (words[i].equals("@#@")) {
					k++;
				}
			}
		}
		Log.w("autocomplete", "total tags : k : " + k);
	}

	final boolean isTagDetected() {
		return tagDetected;
	}

	final boolean isHashtagDetected() {
		return hashtagDetected;
	}

	private void resolveTeamByEmail(String teamEmail, final Contact contact) {
		// When the server returns the team, its team_uid is stored as the contact's alias2, so the
		// token typed as an e-mail becomes a team, and the settings are applied with it as
		// selectedTeam.
		ApiRequests.getTeamSettingByEmail(teamEmail, getActivity(), new ResponseCallback() {
			@Override
			public void onError(Object error) {
				onTeamResolveError((ApiError) error);
			}

			@Override
			public void onSuccess(Object response) {
				onTeamResolved((JSONObject) response);
			}

			public void onTeamResolved(JSONObject response) {
				contact.setAlias2(response.optString("team_uid"));
				applyTeamSettings(contact, response);
			}

			public void onTeamResolveError(ApiError error) {
				// On failure the alias is cleared and the progress bar hidden. The contact stays a
				// plain e-mail reader.
				hasTeamAlias = false;
				aliasName = "";
				progressView.setVisibility(View.GONE);
				messageDialog.showErrorText(error.message);
			}

		});
	}

	private void loadTeamSetting(String teamUid, final Contact contact) {
		// Called for a subtask's team and for each team token added. The success path applies the
		// settings with this contact as the team, and the error path clears the alias.
		ApiRequests.getTeamSetting(teamUid, getActivity(),
				new ResponseCallback() {
					@Override
					public void onError(Object error) {
						onTeamSettingsError((ApiError) error);
					}

					@Override
					public void onSuccess(Object response) {
						onTeamSettingsLoaded((JSONObject) response);
					}

					public void onTeamSettingsLoaded(JSONObject response) {
						applyTeamSettings(contact, response);
					}

					public void onTeamSettingsError(ApiError error) {
						hasTeamAlias = false;
						aliasName = "";
						progressView.setVisibility(View.GONE);
						messageDialog.showErrorText(error.message);
					}
				});
	}

	/**
	 * Applies the team settings (permissions, alias, doer limits) to the view.
	 */
	private void applyTeamSettings(Contact contact, JSONObject object) {
		// Applies one team's settings response. A non-null contact becomes selectedTeam and
		// switches off posting as oneself. Task mode reads the post permission, doer limit and
		// suggest rights, while event mode only reads the event permission. If posting is allowed,
		// the alias decides titles and labels and the flags decide the buttons. If not, posting is
		// disabled and the user is told why.
		ActivityMessage alias = new ActivityMessage();
		try {
			if (contact != null) {
				selectedTeam = contact;
				defaultSelfPost = false;
			}
			if (isTask) {
				canPost = object.optInt("is_allowed_to_post_task") > 0 ? true
						: false;
				maxDoers = object.optInt("max_doers_allowed");
				hasSuggestRights = object.optInt("has_doer_suggest_rights") > 0 ? true
						: false;
			} else {
				canPost = object.optInt("can_schedule_event_call") > 0 ? true
						: false;
			}
			if (canPost) {
				if (object.optJSONObject("alias") != null) {
					alias.parse(object.getJSONObject("alias"));
				} else {
					alias = null;
				}
				// With posting allowed, hasTeamAlias is always true. A missing or empty alias
				// gives the name "task", which the title code then skips.
				if (alias != null && !TextUtils.isEmpty(alias.getMessage())) {
					hasTeamAlias = true;
					aliasName = alias.getMessage();
				} else {
					hasTeamAlias = true;
					aliasName = "task";
				}
				// The doer label comes from the alias's doer name with '_' replaced and the first
				// letter capitalised, for example field_agent gives "Field agent".
				if (alias != null) {
					doerLabelText = (UtilityFunctions.capitalizeFirst(alias.getDoerName()
							.replace("_", " ")));
				} else {
					doerLabelText = getString(R.string.doer);
				}
				if (isTask) {
					if (!aliasName.equalsIgnoreCase("task")) {
						if (!isSubtask) {
							getActivity().setTitle("New " + aliasName.replaceAll("_", " ").toLowerCase());
							((ToolbarActivity) getActivity()).ellipsizeTitle();
							postButton.setText("Post " + aliasName.replaceAll("_", " ").toLowerCase());
						}

					}
					doerLabel.setText(doerLabelText + "s");
					supplyDueDateCheck.setText(getString(
							R.string.ask_doer_alias_to_supply_date,
							doerLabelText.toLowerCase()));
				}
				// With suggest rights and room for doers, the suggest button shows, and in task
				// mode so does the "add all" button. Without them, task mode hides both.
				if (hasSuggestRights && maxDoers > 0) {
					suggestDoerButton.setVisibility(View.VISIBLE);
					suggestDoerButton.setEnabled(true);
					if (isTask) {
						suggestDoerButton.setText("Suggest "
								+ doerLabelText.toLowerCase());
						selfButton.setVisibility(View.VISIBLE);
						selfButton.setEnabled(true);
					} else {
						suggestDoerButton.setText(getString(R.string.inviteall_header));
					}
				} else {
					if (isTask) {
						suggestDoerButton
								.setVisibility(View.INVISIBLE);
						selfButton
								.setVisibility(View.INVISIBLE);
					}

				}
				// The event self button shows while there is room for more invitees, and stays
				// disabled if you are already one.
				if (maxDoers != 0 && maxDoers > doersView.getObjects().size()) {
					if (!isTask) {
						selfButton.setVisibility(View.VISIBLE);
						selfButton.setEnabled(!selfDisabled);
					}
				} else {
					if (isTask) {
						selfButton.setVisibility(View.INVISIBLE);
					}
				}
				getActivity().invalidateOptionsMenu();
			} else {
				// Without permission the post button stays disabled until the team token is
				// removed, when onTokenRemoved enables it again.
				postButton.setEnabled(false);
				postButton.setSelected(false);
				if (isTask) {
					messageDialog.showErrorMessage(errorTitle,
							getString(R.string.createtask_team_no_permission));
				} else {
					messageDialog.showErrorMessage(
							errorTitle,
							getString(R.string.createevent_team_no_permission));
				}
			}
		} catch (JSONException e) {
			progressView.setVisibility(View.GONE);
			messageDialog.showErrorText("Something went wrong, please try again later.");
			e.printStackTrace();
		}
	}

	private void updateDoersBarVisibility() {
		// Keeps the schedule panel in step with the doer list. showNlpPanel clears the NLP text,
		// so it is called only when the panel is hidden.
		if (doersView.getObjects().size() == 0) {
			hideNlpPanel();
		} else if (doersView.getObjects().size() > 0
				&& nlpContainer.getVisibility() == View.GONE) {
			showNlpPanel();
		}
	}

	private void clearAutocomplete(
			WBAutoCompleteTextView<Contact> arg) {
		for (Contact obj : arg.getObjects()) {
			arg.removeObject(obj);
		}
	}

	/**
	 * Method to hide all the fields relating to tasks.
	 */
	private void hideRequiredFields() {
		dueDateDivider.setVisibility(View.GONE);
		searchQualityLayout.setVisibility(View.GONE);
		qualityContainer.setVisibility(View.GONE);
		newQualityView.setVisibility(View.GONE);
	}

	private void showRequiredFields() {
		dueDateDivider.setVisibility(View.VISIBLE);
		searchQualityLayout.setVisibility(View.VISIBLE);
		qualityContainer.setVisibility(View.VISIBLE);
		newQualityView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the due date, doers and nlp panel.
	 */
	private void hideNlpPanel() {
		// Hiding the panel throws away the schedule as well: the NLP text is emptied and the
		// calendar's selected dates cleared.
		nlpContainer.setVisibility(View.GONE);
		nlpInput.setText("");
		calendarFragment.clearSelectedDates();

		dueDateHeader.setVisibility(View.GONE);
		supplyDueDateCheck.setVisibility(View.GONE);

		doersDivider.setVisibility(View.GONE);
		nlpDivider.setVisibility(View.GONE);
		calendarContainer.setVisibility(View.GONE);
	}

	/**
	 * Shows the due date, doers and nlp panel.
	 */
	private void showNlpPanel() {
		nlpContainer.setVisibility(View.VISIBLE);
		// Showing the panel also empties the NLP text, but the calendar dates are left as they
		// are.
		nlpInput.setText("");
		dueDateHeader.setVisibility(View.VISIBLE);

		if (isTask) {
			supplyDueDateCheck.setVisibility(View.VISIBLE);
		} else {
			supplyDueDateCheck.setVisibility(View.GONE);
		}
		doersDivider.setVisibility(View.VISIBLE);
		nlpDivider.setVisibility(View.VISIBLE);
	}

	/**
	 * change the post label.
	 */
	private void resetPostLabel() {
		// Goes back to the title and post label used without a team.
		setTitleForMode();
		hasTeamAlias = false;
		if (isTask) {
			postButton.setText(getString(R.string.post_task));
		} else {
			postButton.setText(getString(R.string.post_event));
		}
	}

	/**
	 * Searches contact suggestions locally and through the API.
	 *
	 * @param query
	 *            : typed text.
	 * @param mode
	 *            : 1 for readers, 0 for doers.
	 */
	private void searchNlpSuggestions(Editable query, int mode,
			WBAutoCompleteTextView<Contact> arg) {
		// Takes the text after the last comma. Nothing is searched when it is one character or
		// less or equals the field's hint.
		Log.d(logTag, "Text From Complete Text View: " + query.toString());
		hasSuggestResults = false;
		String[] emailAddress = query.toString().split(",");
		if (emailAddress.length > 0) {
			final String searchQuery = emailAddress[emailAddress.length - 1]
					.trim();
			Log.d(logTag, "Text sent for search: " + query.toString());
			if (!TextUtils.equals(searchQuery, arg.getHint())
					&& searchQuery.length() > 1) {
				// In team mode both lookups use mode 0 even for readers, and only a reader search
				// without a team passes true to the local lookup. Typing "al" among readers
				// without a team runs a local search with true and a server search with mode 1.
				searchReaders = mode > 0 ? true : false;
				final int modeCopy = mode;
				postToUi(new Runnable() {
					@Override
					public void run() {
						loadSuggestions(
								searchQuery,
								(defaultSelfPost ? modeCopy : 0) != 0);
					}
				});
				// The server search runs alongside the local one, and ReaderSearchCallback
				// replaces the local results when it answers.
				JSONObject request = ApiRequests.getReaderAutocomplete(
						searchQuery, !defaultSelfPost ? 0 : mode);
				new ApiRequest<>(getActivity(), request, "witty",
						new ReaderSearchCallback());
			}
		}
	}

	/**
	 * Method to search for Doer suggestions through API.
	 */
	private void suggestDoers(Editable query, WBAutoCompleteTextView<Contact> arg) {
		// Asks the server for doer suggestions within selectedTeam, giving the current doers.
		// DoerSuggestionCallback adds the first result.
		Log.d(logTag, "Doer Suggestion");
		ApiRequests.getDoerSuggestionList(getActivity(), selectedTeam.getAlias2(),
				new DoerSuggestionCallback(), doersView.getObjects());
	}

	private void fetchTeamMembers() {
		Log.d(logTag, "Get All Team Members");
		// Without a team the members are the non-team readers plus the current user. Removing the
		// user before adding them keeps exactly one copy at the end, and current doers are then
		// taken out. With a team the list comes from the server instead.
		if (selectedTeam == null) {
			suggestionsList = new ArrayList<Contact>();
			int len = readersView.getObjects().size();
			for (int i = 0; i < len; i++) {
				if (TextUtils.isEmpty(readersView.getObjects().get(i).getAlias2())) {
					suggestionsList.add(readersView.getObjects().get(i));
				}
			}
			suggestionsList.remove(new Contact(AppSettings
					.getCurrentUser()));
			suggestionsList.add(new Contact(AppSettings
					.getCurrentUser()));
			suggestionsList.removeAll(doersView.getObjects());
			int members = suggestionsList.size();
			for (int i = 0; i < members; i++) {
				doersView.addObject(suggestionsList.get(i));
			}

			if (isTask) {
				selfButton.setVisibility(View.INVISIBLE);
			}
			suggestingDoers = false;
		} else {
			progressView.setVisibility(View
					.VISIBLE);
			ApiRequests.getTeamMembers(getActivity(), selectedTeam.getAlias2(),
					new TeamMembersCallback());
		}
	}

	private void openTabActivity() {
		// FLAG_ACTIVITY_BROUGHT_TO_FRONT is added to the intent, which asks to bring the tab
		// screen forward.
		Intent intent = new Intent(hostActivity, WBTabAnimationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		getActivity().startActivity(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The key matches restoreStatesFromKey in onCreateView, so selected dates survive the
		// fragment being recreated.
		if (calendarFragment != null) {
			calendarFragment.saveStatesToKey(state, "CALDROID_SAVED_STATE");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.create_task, menu);
	}

	@Override
	public void onTokenAdded(Object token) {
		// A team token (non-empty alias2) switches to team mode. Its uid is stored as the quality
		// search button's tag, which is passed to WBQualitySearchActivity. The settings load
		// asynchronously, so the maxDoers and hasSuggestRights checked below are still the old
		// values until applyTeamSettings runs.
		if (token instanceof Contact) {
			String teamUid = ((Contact) token).getAlias2();
			if (!TextUtils.isEmpty(teamUid)) {
				defaultSelfPost = false;
				searchQualityText.setTag(teamUid);
				loadTeamSetting(teamUid, (Contact) token);
			}
			if (maxDoers > 0) {
				if (defaultSelfPost || hasSuggestRights) {
					selfButton.setVisibility(View.VISIBLE);
					selfButton.setEnabled(true);
				} else {
					selfButton.setVisibility(View.INVISIBLE);
				}
			} else {
				selfButton.setVisibility(View.INVISIBLE);
			}
			if (!isTask) {
				suggestDoerButton.setVisibility(View.VISIBLE);
				suggestDoerButton.setEnabled(true);
			}
			updateDoersBarVisibility();
		}
	}

	@Override
	public void onTokenRemoved(Object token) {
		if (token instanceof Contact) {
			String teamUid = ((Contact) token).getAlias2();
			// Removing the team token brings back every default that applyTeamSettings changed:
			// posting as oneself, titles, the post button, label texts, a doer limit of 100 and no
			// alias.
			if (!TextUtils.isEmpty(teamUid)) {
				defaultSelfPost = true;
				searchQualityText.setTag(null);
				resetPostLabel();
				if (!canPost) {
					canPost = true;
					postButton.setEnabled(true);
				}
				selectedTeam = null;
				supplyDueDateCheck.setText(getString(R.string.ask_doer_to_supply_date));
				if (isTask) {
					doerLabelText = getString(R.string.doer);
					doerLabel.setText(getString(R.string.doers));
				}

				maxDoers = 100;
				hasTeamAlias = false;
				aliasName = "";
			}

			// With no readers left, the suggest button and the task-mode self button are hidden.
			if (readersView.getObjects().size() == 0) {
				suggestDoerButton.setVisibility(View.INVISIBLE);
				if (isTask) {
					selfButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public void onTimeRemoved(Bundle bundle) {
		// Called when a picked date is removed. The month is cut to three letters, so day 5 of
		// March becomes the entry "5-Mar-<year>".
		addDateToNlp(bundle.getInt("day"),
				bundle.getString("month").substring(0, 3),
				bundle.getInt("year"));
	}

	private void addDateToNlp(int day, String month, int year) {
		// Nothing is done while the NLP text is empty. If removing the entry empties it, the
		// calendar and scheduledTimes are cleared too.
		String dateString = day + "-" + month + "-" + year;
		suppressNlpUpdate = true;
		if (!TextUtils.isEmpty(nlpInput.getText().toString().trim())) {

			String newText = removeDateFromNlp(dateString);

			nlpInput.setText(newText);
			if (TextUtils.isEmpty(newText.trim())) {
				calendarFragment.setSelectedDates(new ArrayList<Date>());
				calendarFragment.refreshView();
				scheduledTimes = null;
			}
		}

	}

	private String removeDateFromNlp(final String dateString) {
		// Splits the NLP text on " •" and drops every entry that contains " added <date>". The
		// others are rebuilt as " • entry" with "; " added when they lack ';'. If no entry
		// matched, the date came from free text, so a " • removed <date>;" entry is appended. For
		// " • added 5-Mar-<year> 5pm;" the single entry is dropped and the result is empty.
		int removeCount = 0;
		String[] oldTextList = nlpInput.getText().toString().split(" \u2022");
		int len = oldTextList.length;
		String newText = "";
		for (int i = 0; i < len; i++) {
			if (oldTextList[i].contains(" added " + dateString)) {
				removeCount++;
				continue;
			}
			if (!TextUtils.isEmpty(oldTextList[i].trim())) {
				newText = newText + " \u2022";
				newText = newText + " " + oldTextList[i];
				if (!oldTextList[i].contains(";")) {
					newText = newText + "; ";
				}
			}
		}
		if (removeCount == 0) {
			newText = newText + " \u2022" + " removed " + dateString + ";";
		}
		return newText;
	}

	@Override
	public void onTimeSaved(Bundle bundle) {
		// "isfirst" is set by the calendar listener for newly picked dates, and "newtime" is there
		// only when the dialog sets a time.
		int day = bundle.getInt("day");
		String month = bundle.getString("month").substring(0, 3);
		int year = bundle.getInt("year");
		boolean isFirst = bundle.containsKey("isfirst");
		String newTime = bundle.getString("newtime");
		boolean isNewTimeSet = bundle.containsKey("newtime");
		updateNlpDate(day, month, year, isFirst, isNewTimeSet, newTime);
	}

	private void updateNlpDate(int day, String month, int year,
			boolean isFirst, boolean isNewTimeSet, String newTime) {

		String dateString = day + "-" + month + "-" + year;
		String newText;

		// A newly picked date appends " • added <date>[ <time>];" to the text. A date that already
		// has a time has its entry removed and added again with the new time, and without a new
		// time nothing changes. Every setText raises suppressNlpUpdate so the new text is parsed
		// even though the field has no focus.
		if (isFirst) {

			newText = " \u2022" + " added " + dateString;
			if (isNewTimeSet) {
				newText = newText + " " + newTime + ";";
			} else {
				newText = newText + ";";
			}
			if (TextUtils.isEmpty(nlpInput.getText().toString().trim())) {
				suppressNlpUpdate = true;
				nlpInput.setText(newText);
			} else {
				newText = appendToNlp(newText);
				suppressNlpUpdate = true;
				nlpInput.setText(newText);
			}
		} else {
			if (isNewTimeSet) {
				String oldText = removeDateFromNlp(dateString);
				newText = oldText + " \u2022" + " added " + dateString + " "
						+ newTime + ";";
				suppressNlpUpdate = true;
				nlpInput.setText(newText);
			}
		}

	}

	public boolean hasUnsavedChanges() {
		// Counts typed reader text, attachments, subject and description. Doers, NLP text and
		// qualities alone do not count as changes.
		if (readersView.getText().toString().length() > 0
				|| attachments.size() > 0
				|| subjectInput.getText().length() > 0
				|| descriptionInput.getText().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private String appendToNlp(String newText) {
		// Rewrites each existing entry as " • entry" with "; " added when it lacks ';', and keeps
		// blank pieces as they are, then appends the new entry. " • a" plus " • added D;" gives "
		// • a;  • added D;".
		String[] oldTextList = nlpInput.getText().toString().split(" \u2022");
		int len = oldTextList.length;
		String oldText = "";
		for (int i = 0; i < len; i++) {
			if (i > len - 1 || TextUtils.isEmpty(oldTextList[i].trim())) {
				oldText = oldText + oldTextList[i];
			} else {

				oldText = oldText + " \u2022";
				oldText = oldText + " " + oldTextList[i].trim();
				if (!oldTextList[i].contains(";")) {
					oldText = oldText + "; ";
				}
			}
		}
		oldText = oldText + newText;
		return oldText;
	}

	@Override
	public void onTimeCancelled(Bundle bundle) {
	}

	private void addQualityChip(String quality) {
		// Each quality is a row with an autocomplete field that needs three characters and a clear
		// button that removes the row. The page scrolls to the bottom and the new field takes
		// focus once layout is done.
		View newRow = inflater.inflate(R.layout.wb_autocomplete, null);
		final WBCustomAutoComplete textField = (WBCustomAutoComplete) newRow
				.findViewById(R.id.autocomplete_actv);
		final View finalRow = newRow;
		Button removeButton = (Button) newRow
				.findViewById(R.id.clearable_button_clear);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				textField.setText("");
				qualityContainer.removeView(finalRow);
				updateQualityButton();
			}
		});

		textField.setText(quality);
		textField.setSelection(textField.getText().length());
		textField.setThreshold(3);
		textField.setFocusable(true);
		textField.setFocusableInTouchMode(true);
		textField.setLoadingIndicator((ProgressBar) rootView
				.findViewById(R.id.autocomplete_pb));
		newRow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		qualityContainer.addView(newRow);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				scrollView.scrollTo(0, scrollView.getBottom());
			}
		});
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				textField.requestFocus();
				InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imgr.showSoftInput(textField,
						InputMethodManager.SHOW_IMPLICIT);
			}
		});

	}

	private void updateQualityButton() {
		// The quality list is capped at 20 rows. At the cap the add and search buttons are
		// disabled.
		if (qualityContainer.getChildCount() == 20) {
			newQualityView.setVisibility(View.GONE);
			searchQualityText.setEnabled(false);
		} else {
			newQualityView.setVisibility(View.VISIBLE);
			searchQualityText.setEnabled(true);
		}
	}

	public void attachCapturedFile() {
		Log.d(logTag, "File Uri: " + fileHandler.getCameraFileUri().toString());
		// Attaches the camera file. A missing file or a failing FileItem enables the attach icon
		// again, which onActivityResult disabled.
		String selectedImagePath = fileHandler.getCameraFileUri().getPath();
		File file = new File(selectedImagePath);
		if (file.exists()) {
			file.length();
			try {
				addAttachment(new FileItem(file));
			} catch (Exception e) {
				attachIcon.setEnabled(true);
				e.printStackTrace();
			}
		} else {
			attachIcon.setEnabled(true);
		}
	}

	public void attachPickedFile() {
		Log.d(logTag, "File Uri: " + fileHandler.getPickedFileUri().toString());

		// Same as attachCapturedFile, for the file picker's Uri.
		String selectedImagePath = fileHandler.getPickedFileUri().getPath();
		File file = new File(selectedImagePath);
		if (file.exists()) {
			file.length();
			try {
				addAttachment(new FileItem(file));
			} catch (Exception e) {
				attachIcon.setEnabled(true);
				e.printStackTrace();
			}
		} else {
			attachIcon.setEnabled(true);
		}
	}

	/**
	 * Attaches the file behind the given uri, copying it locally when it is
	 * outside the app's external files directory.
	 */
	public void attachFromUri(final Uri uri) {
		// Resolves the Uri on a background thread. Files outside the app's external files
		// directory are copied there first and the copy's key is stored as the note; files already
		// inside keep their name. The note is what saveAttachmentRecord receives once the upload
		// succeeds, and both outcomes go back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String imagePath = FileUtils.getPath(getActivity(), uri);
					if (imagePath != null && imagePath.length() > 0) {
						if (imagePath.startsWith("file://")) {
							imagePath = imagePath.replace("file://", "");
						}
						File file = new File(imagePath);
						File externalAttachmentDirectory = getActivity()
								.getExternalFilesDir(null);
						FileItem createFileItem = new FileItem(file);
						if (!imagePath.startsWith(externalAttachmentDirectory
								.getAbsolutePath())) {
							String newFileKey = fileHandler.copyToLocal(file);
							createFileItem.setNote(newFileKey);
						} else {
							createFileItem.setNote(file.getName());
						}
						deliverAttachment(createFileItem);
					} else {
						reenableAttachIcon();
					}
				} catch (Exception e) {
					reenableAttachIcon();
					e.printStackTrace();
				}
			}

			private void deliverAttachment(final FileItem createFileItem) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addAttachment(createFileItem);
					}
				});
			}

			private void reenableAttachIcon() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						attachIcon.setEnabled(true);
					}
				});
			}

		}).start();

	}

	public void applyQualityResult(Intent intent) {
		// The quality search result replaces every quality row with the returned list.
		Iterator<String> iterator = intent.getStringArrayListExtra("Quality_List").iterator();
		qualityContainer.removeAllViews();
		while (iterator.hasNext()) {
			addQualityChip(iterator.next());
		}
		updateQualityButton();
	}

	public void setQualities(ArrayList<String> qualities) {
		// Same replacement as applyQualityResult, from a list passed in by the pickers.
		Iterator<String> iterator = qualities.iterator();
		qualityContainer.removeAllViews();
		while (iterator.hasNext()) {
			addQualityChip(iterator.next());
		}
		updateQualityButton();
	}

	private void addAttachment(FileItem attachment) {
		// Refuses a file that would take the total past 50 MB. For example, 45 MB already attached
		// plus an 8 MB file is rejected. Offline files are refused too. Both cases leave
		// totalFileSize unchanged.
		long fileSize = attachment.getSize();
		if (UtilityFunctions.bytesToMegabytes(totalFileSize + fileSize) > 50.0F) {
			attachIcon.setEnabled(true);
			messageDialog
					.showErrorText(getString(R.string.createtask_event_file_size_validation));
		}
		else if (AppSettings.networkConnected) {
			// An accepted file adds to the total and disables posting until every upload has
			// finished. The attachment index goes into json_id, which the progress, success and
			// error callbacks use to find the row, and the 50th file disables further attaching.
			totalFileSize += fileSize;
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("magic_word", AppSettings.getCurrentUser().magicWord2);
			postData.put("user_id", AppSettings.getCurrentUser().getUserId());
			postData.put("is_draft", "1");
			postData.put("json_id", "" + attachment.getIndex());
			attachIcon.setEnabled(true);
			postButton.setEnabled(false);
			attachments.add(attachment);
			attachmentAdapter.notifyDataSetChanged();
			if (attachments.size() == 50) {
				attachIcon.setEnabled(false);
			}
			refreshAttachmentsList();
			uploadAttachment(attachment, postData);
		} else {
			messageDialog.showErrorText(ApiError.OFFLINE_ERROR.message);
			attachIcon.setEnabled(true);
		}
	}

	private void refreshAttachmentsList() {
		UtilityFunctions.setListViewHeight(uploadsList);
	}

	private void uploadAttachment(final FileItem attachment,
			final HashMap<String, String> postData) {
		// Uploads on a background thread, and this fragment receives progress and results as the
		// UploadListener. Network, timeout and other failures each show a message on the UI thread
		// and mark the attachment as failed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MultipartUploader multipart = new MultipartUploader(
							AppSettings.getFileUploadUrl(), "UTF-8",
							CreateTaskFragment.this, attachment.getSize(),
							Integer.parseInt(postData.get("json_id")));
					multipart.addField("magic_word",
							AppSettings.getCurrentUser().magicWord2);
					multipart.addField("user_id", AppSettings.getCurrentUser()
							.getUserId());
					multipart.addField("is_draft", "1");
					multipart.addField("json_id", postData.get("json_id"));
					multipart.addFile("file", attachment.getFile(),
							attachment.getName());
					multipart.upload();
				} catch (final UnknownHostException e) {
					postToUi(new Runnable() {
						@Override
						public void run() {
							messageDialog.showErrorText("The internet connection appears to be offline.");
							refreshAttachment(attachment.getIndex());
							e.printStackTrace();
						}
					});

				} catch (final ConnectException e) {
					postToUi(new Runnable() {
						@Override
						public void run() {
							messageDialog.showErrorText("The internet connection appears to be offline.");
							refreshAttachment(attachment.getIndex());
							e.printStackTrace();
						}
					});
				} catch (final SocketTimeoutException e) {
					postToUi(new Runnable() {
						@Override
						public void run() {
							messageDialog.showErrorText(getString(R.string.socket_timeout_error));
							refreshAttachment(attachment.getIndex());
							e.printStackTrace();
						}
					});
				} catch (final Exception e) {
					postToUi(new Runnable() {
						@Override
						public void run() {
							// The attachment may have been deleted while it was uploading, so the
							// error text shows only if it is still in the list.
							boolean showDialog = false;
							for (FileItem obj : attachments) {
								if (obj.getIndex() == (attachment.getIndex())) {
									showDialog = true;
									break;
								}
							}
							if (showDialog) {
								messageDialog.showErrorText(e.getMessage());
							}
							refreshAttachment(attachment.getIndex());
							e.printStackTrace();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Marks the attachment with the given id as failed and redraws its row.
	 */
	private void refreshAttachment(final int jsonId) {
		// Marks the matching attachment as failed with progress -1 and removes its size from the
		// total. A visible row is redrawn in place, and a row off screen is left for
		// notifyDataSetChanged.
		postToUi(new Runnable() {
			@Override
			public void run() {
				int firstPosition = uploadsList.getFirstVisiblePosition();
				int len = attachments.size();
				for (int i = 0; i < len; i++) {
					if (attachments.get(i).getIndex() == jsonId) {
						View view = uploadsList.getChildAt(i - firstPosition);
						totalFileSize -= attachments.get(i).getSize();
						attachments.get(i).setProgress(-1.0F);
						if (view != null) {
							uploadsList.getAdapter().getView(i, view, uploadsList);
						} else {
							attachmentAdapter.notifyDataSetChanged();
						}
						break;
					}
				}
			}
		});
	}

	/**
	 * show importance dialog.
	 */
	private void showImportanceDialog() {
		// The dialog gets the toolbar height as "y" and the current importance.
		ImportanceFragment importanceFragment = new ImportanceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("y",
				((CreateTaskActivity) getActivity())
				.getToolbarHeight());
		bundle.putInt("importance", importance);
		importanceFragment.setArguments(bundle);
		importanceFragment.show(getFragmentManager(), "WBImportanceFragment");
	}

	/**
	 * On click event handling.
	 *
	 * @param view
	 *            : the related view
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.create_iv_back:
			getActivity().onBackPressed();
			break;
		case R.id.b_cancel_task:
			// Leaving with unsaved input asks for confirmation first, and an empty form goes
			// straight to the tab screen.
			if (hasUnsavedChanges()) {
				android.support.v7.app.AlertDialog.Builder builder1 = new android.support.v7.app.AlertDialog.Builder(
						getActivity());
				builder1.setMessage(getString(R.string.createtask_back_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						UtilityFunctions.hideKeyboard(getActivity());
						dialog.cancel();
						openTabActivity();
					}
				})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder1.create().show();
			} else {
				openTabActivity();
			}
			break;
		case R.id.b_post_task:
			UtilityFunctions.hideKeyboard(getActivity());
			// Nothing is posted unless validateForm passes. submitTask can still stop on date
			// problems found while it builds the due dates.
			if (validateForm()) {
				submitTask();
			}
			break;
		case R.id.create_iv_calendaricon:
			calendarContainer.setVisibility(View.VISIBLE);
			break;

		case R.id.b_suggestdoer:
			// The suggestingDoers guard ignores taps while a fetch is running. A task asks the
			// server for one suggested doer, and an event adds every team member.
			if (!suggestingDoers) {
				suggestingDoers = true;
				if (isTask) {
					suggestDoers(doersView.getEditableText(), doersView);
				} else {
					fetchTeamMembers();
				}
			}
			break;
		case R.id.create_view_newquality:
			int childCount = qualityContainer
			.getChildCount();
			// A new empty row is added only when the last one has text, so there is never more
			// than one empty row.
			if (childCount > 0) {
				String text = ((WBCustomAutoComplete) qualityContainer
						.getChildAt(childCount - 1)
						.findViewById(R.id.autocomplete_actv)).getText()
						.toString().trim();
				if (!TextUtils.isEmpty(text)) {
					addQualityChip("");
					updateQualityButton();
				}
			} else {
				addQualityChip("");
				updateQualityButton();
			}
			break;
		case R.id.create_tv_searchquality:
			// Only unique non-empty qualities go to the search screen, and it opens only below the
			// 20-quality cap. Its result arrives as request code 1.
			ArrayList<String> entered = new ArrayList<String>();
			int len = qualityContainer.getChildCount();
			for (int i = 0; i < len; i++) {
				String quality = ((WBCustomAutoComplete) qualityContainer
						.getChildAt(i).findViewById(R.id.autocomplete_actv))
						.getText().toString().trim();
				if (quality.length() > 0 && !entered.contains(quality)) {
					entered.add(quality);
				}
			}
			if ((20 - entered.size()) > 0) {
				Intent intent = new Intent(getActivity(),
						WBQualitySearchActivity.class);
				if (view.getTag() != null) {
					intent.putExtra("Team_UID", (String) view.getTag());
				}
				intent.putStringArrayListExtra("Quality_List", entered);
				startActivityForResult(intent, 1);
			} else {
				messageDialog.showSuccess(getString(R.string.max_qualities_limit_exceed));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is kept for setImportance. Only importance above 0 changes the icon, and 0
		// keeps the icon from the inflated menu.
		if (menu.findItem(R.id.action_select_importance) != null) {
			this.menu = menu;
			super.onPrepareOptionsMenu(menu);
			if (importance > 0) {
				setImportance(importance);
			}
		}
	}

	/**
	 * On options item selected
	 *
	 * @param item
	 *            : Menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		int id = item.getItemId();
		switch (id) {
		case R.id.action_select_importance:
			showImportanceDialog();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	/**
	 * Handles results of the quality search, attachment pickers and e-mail
	 * verification.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Request 1 returns qualities. 2000 carries a content Uri, 2002 and 2003 are camera
			// and picker files from fileHandler, and 2010 is the e-mail verification started by
			// SaveTaskCallback.
			case 1:
				applyQualityResult(data);
				break;
			case 2000:
				if (data != null) {
					attachIcon.setEnabled(false);
					attachFromUri(data.getData());
				}
				break;
			case 2002:
				attachIcon.setEnabled(false);
				attachCapturedFile();
				break;
			case 2003:
				attachIcon.setEnabled(false);
				attachPickedFile();
				break;
			case 2010: {
				// After verification, a postStatus of 1 sends the stored request again with
				// is_add_task_without_mail set to 1, and 2 opens the dialog that lets the user
				// post the request again.
				int notFromTask = data.getIntExtra("postStatus", 0);
				try {
					addTaskJson = new JSONObject(
							data.getStringExtra("addTaskJson"));
					if (notFromTask == 1) {
						progressView.setVisibility(View.VISIBLE);
						addTaskJson.getJSONObject("params").put(
								"is_add_task_without_mail", 1);
						new ApiRequest<>(getActivity(), addTaskJson,
								"witty",
								new SaveTaskCallback());
					} else if (notFromTask == 2) {
						showSettingsDialog(false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showSettingsDialog(final boolean show) {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
				getActivity());
		// One dialog for two cases. With show true its positive button adds
		// is_add_task_without_mail 1 before posting again. With false it posts the stored request
		// unchanged.
		alertDialogBuilder
		.setTitle(show ? getString(R.string.createteam_smtpsettings_header)
				: getString(R.string.createteam_emailverify_header));
		alertDialogBuilder
		.setMessage(show ? getString(R.string.createteam_smtpsettings_message)
				: getString(R.string.createteam_emailverify_success));
		alertDialogBuilder
		.setPositiveButton(show ? getString(R.string.creteteam_smtpsettings_postanyway)
				: getString(R.string.createteam_post_after_emailverify_button),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (show) {
					try {
						addTaskJson
						.getJSONObject("params")
						.put("is_add_task_without_mail",
								1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				progressView
				.setVisibility(View.VISIBLE);
				new ApiRequest<>(
						getActivity(),
						addTaskJson,
						"witty",
						new SaveTaskCallback());
			}
		});
		alertDialogBuilder
		.setNegativeButton(getString(R.string.teamexit_canceloption),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(
					DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		alertDialogBuilder.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The permission helper handles its own requests, including the share request, and any
		// other request goes to the default handling.
		if (!permissionHelper.handlePermissionResult(requestCode, permissions,
				grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Builds the due date string.
	 *
	 * @return comma separated due dates, or null when a time range was picked.
	 */
	private String buildDueDateString() {
		// Builds one due date per selected calendar date. The time is looked up in scheduledTimes
		// under the date's midnight milliseconds. If that is missing, the key of 07:30 on the same
		// day is tried; Calendar.HOUR is the 12-hour field and midnight is AM. If that fails too,
		// the date's own hour and minute are used. A time containing "to" is a range, so the whole
		// result is null.
		String dueDate = "";
		for (hirondelle.date4j.DateTime calendarDate : calendarFragment.getSelectedDates()) {
			String seperateTime;
			try {
				if (TextUtils.isEmpty(scheduledTimes.optString(com.roomorama.caldroid.CalendarHelper.convertDateTimeToDate(calendarDate).getTime()
						+ ""))) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(com.roomorama.caldroid.CalendarHelper.convertDateTimeToDate(calendarDate));
					cal.set(Calendar.HOUR, 7);
					cal.set(Calendar.MINUTE, 30);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					seperateTime = scheduledTimes.getString(cal
							.getTimeInMillis() + "");
				} else {
					seperateTime = scheduledTimes.getString(com.roomorama.caldroid.CalendarHelper.convertDateTimeToDate(
							calendarDate).getTime() + "");
				}
				if (seperateTime.contains("to")) {
					return null;
				}
				seperateTime = DateUtils.normalizeTime(seperateTime);
			} catch (JSONException e) {
				seperateTime = String.format("%02d", calendarDate.getHour())
						+ ":"
						+ String.format("%02d", calendarDate.getMinute());
				e.printStackTrace();
			}
			// Each entry is "yyyy-MM-dd <time>" passed through DateUtils.toServerDate, followed by
			// ", ", and the last ", " is cut off. With no selected dates the result is "".
			dueDate = dueDate
					+ (DateUtils
							.toServerDate(calendarDate.getYear()
									+ "-"
									+ String.format("%02d",
											calendarDate.getMonth())
											+ "-"
											+ String.format("%02d",
													calendarDate.getDay()) + " "
													+ seperateTime) + ", ");
		}
		return TextUtils.isEmpty(dueDate) ? "" : dueDate.substring(0,
				dueDate.length() - 2);
	}

	/**
	 * building JSONObject with doers.
	 *
	 * @param readerArray
	 *            : list of doers.
	 * @param dueDate
	 *            : due date
	 * @return JSONObject
	 */
	private JSONObject buildReaderJsonWithEndDates(List<Contact> readerArray, String dueDate) {
		// Doers are keyed "0", "1" and so on, like readers. Only tasks carry end_dates, and every
		// doer gets the same comma-separated due date string.
		JSONObject readersJson = new JSONObject();
		int len;
		len = readerArray.size();

		for (int i = 0; i < len; i++) {
			Contact reader = readerArray.get(i);
			JSONObject readerJson = new JSONObject();
			try {
				if (isTask) {
					readerJson.put("end_dates", dueDate);
				}
				if (!TextUtils.isEmpty(reader.getAlias())) {
					readerJson.put("user_id", reader.getUserId());
					readerJson.put("alias", reader.getAlias());
				} else {
					readerJson.put("email", reader.getEmail());
				}
				readersJson.put("" + i, readerJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return readersJson;
	}

	/**
	 * Builds the qualities JSON.
	 *
	 * @return JSONObject
	 */
	private JSONObject buildQualitiesJson() {
		// Keys are row indexes, so skipped rows leave gaps: rows "a", "", "a", "b" give
		// {"0":"a","3":"b"}.
		JSONObject jsonObj = new JSONObject();
		ArrayList<String> qualityList = new ArrayList<String>();
		int qualities = qualityContainer.getChildCount();
		for (int i = 0; i < qualities; i++) {
			String quality = ((WBCustomAutoComplete) qualityContainer
					.getChildAt(i).findViewById(R.id.autocomplete_actv))
					.getText().toString().trim();
			if (quality.length() > 0 && !qualityList.contains(quality)) {
				qualityList.add(quality);
				try {
					jsonObj.put("" + i, quality);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonObj;
	}

	/**
	 * collect the entered qualities, without duplicates
	 */
	private ArrayList<String> collectQualities() {
		// Same de-duplication as buildQualitiesJson, returned as a list for the pickers.
		ArrayList<String> qualityList = new ArrayList<String>();
		int qualities = qualityContainer.getChildCount();
		for (int i = 0; i < qualities; i++) {
			String quality = ((WBCustomAutoComplete) qualityContainer
					.getChildAt(i).findViewById(R.id.autocomplete_actv))
					.getText().toString().trim();
			if (quality.length() > 0 && !qualityList.contains(quality)) {
				qualityList.add(quality);
			}
		}
		return qualityList;
	}

	/**
	 * Function to validate the create task form.
	 *
	 * @return boolean : status.
	 */
	private boolean validateForm() {
		// Runs the checks in order, shows the message of the first one that fails and returns
		// false. In order they are: leftover text in readers, missing readers (subtasks are
		// exempt), more than 200 readers, an empty or too short subject, doers over the team
		// limit, task doers without dates, an event without invitees, leftover text in doers, and
		// an event without dates.
		boolean isOk = false;
		// Text left after the last reader token is input that never became a contact, so it is
		// reported as an invalid reader.
		if (readersView.getText().toString().length() > 0
				&& !isSubtask
				&& ValidationFunctions.getLastEnteredToken(readersView).length() > 0) {
			if (isTask) {
				messageDialog.showErrorMessage(errorTitle,
						getString(R.string.createtask_invalid_readers, "task"));
			} else {
				messageDialog.showErrorMessage(errorTitle,
						getString(R.string.createtask_invalid_readers, "event"));
			}
		} else if (readersView.getText().toString().length() != 0
				&& readersView.getObjects().size() != 0 || isSubtask) {
			if (readersView.getText().toString().length() > 0
					&& !isSubtask && readersView.getObjects().size() > 200) {
				if (isTask) {
					messageDialog.showErrorMessage(errorTitle,
							"Task cannot have more than 200 readers.");
				} else {
					messageDialog.showErrorMessage(errorTitle,
							"Event cannot have more than 200 readers.");
				}
			} else if (TextUtils
					.isEmpty(subjectInput.getText().toString().trim())) {
				messageDialog.showErrorMessage(errorTitle,
						getString(R.string.createtask_summary_empty));
			} else if (subjectInput.getText().toString().length() < 3) {
				messageDialog.showErrorText(getString(R.string.createtask_summary_length_validate));
			} else if (doersView.getObjects().size() > maxDoers
					&& isTask && selectedTeam != null) {
				messageDialog.showErrorMessage(
						errorTitle,
						getString(R.string.max_doers_limit, doerLabelText,
								maxDoers));
			} else if (doersView
					.getObjects().size() > 0
					&& calendarFragment.getSelectedDates()
					.size() == 0 && isTask && !supplyDueDateCheck.isChecked()) {
				messageDialog.showErrorMessage(errorTitle,
						getString(R.string.duedate_empty));
			} else if (doersView.getObjects().size() == 0 && !isTask) {
				messageDialog.showErrorMessage(errorTitle,
						getString(R.string.invitee_list_empty));
			} else if (ValidationFunctions.getLastEnteredToken(doersView)
					.length() > 0) {
				if (isTask) {
					messageDialog.showErrorMessage(errorTitle,
							getString(R.string.invalid_doers));
				} else {
					messageDialog.showErrorMessage(errorTitle,
							getString(R.string.invalid_invitees));
				}
			} else if (calendarFragment.getSelectedDates().size() == 0 && !isTask) {
				messageDialog.showErrorMessage(errorTitle,
						getString(R.string.scheduledate_empty));
			} else {
				isOk = true;
			}
		} else if (isTask) {
			messageDialog.showErrorMessage(errorTitle,
					getString(R.string.createtask_no_readers, "task"));
		} else {
			messageDialog.showErrorMessage(errorTitle,
					getString(R.string.createtask_no_readers, "event"));
		}
		return isOk;
	}

	/**
	 * Method to process and submit the create task form.
	 */
	private void submitTask() {

		// Builds and sends the add-task request. With no doers there is no due date or doer
		// comment. Otherwise the due date comes from the calendar unless doers supply it, and it
		// is checked against the mode and the current time. The description is then converted to
		// markup and the request posted.
		List<Contact> readerArray = readersView.getObjects();
		List<Contact> doerArray = doersView.getObjects();

		String dueDate;
		boolean isSupplyDueDate;
		String doerComment;
		if (doerArray.size() == 0) {
			isSupplyDueDate = false;
			dueDate = "";
			doerComment = "";
		} else {
			isSupplyDueDate = supplyDueDateCheck.isChecked();
			if (isSupplyDueDate) {
				dueDate = "";
			} else {
				dueDate = buildDueDateString();
				// Tasks need single times and events need ranges. buildDueDateString returns null
				// exactly when a range is present, so null is an error for a task and non-null is
				// an error for an event.
				if (calendarFragment.getSelectedDates().size() == 0) {
					messageDialog.showErrorMessage(errorTitle,
							getString(isTask ? R.string.pls_enter_date : R.string.pls_enter_valid_schedule));
					return;
				}
				if (dueDate == null && isTask) {
					messageDialog.showErrorMessage(errorTitle,
							getString(R.string.time_range_not_allowed));
					return;
				}
				if (dueDate != null && !isTask) {
					messageDialog.showErrorMessage(errorTitle,
							getString(R.string.event_endtime_missing));
					return;
				}
				// Each due date is parsed back with the device's time zone, shifted by
				// DateUtils.applyTimeZoneShift and compared with the current time. A due date in
				// the past stops the post.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				if (isTask) {
					String[] dates = dueDate.trim().split(",");
					for (int i = 0; i < dates.length; i++) {
						try {
							Date date = sdf.parse(dates[i]);
							Date sdf1 = DateUtils.applyTimeZoneShift(date);
							if (sdf1.getTime() < new Date().getTime()) {
								messageDialog.showErrorText(getString(R.string.duedate_before_currentdate));
								return;
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				} else {
					// For events, each range is "start|end". A part without '|' has no end time,
					// and a start or end in the past stops the post.
					String[] range = (DateUtils.formatTimeRanges(scheduledTimes))
							.trim().split(",");
					for (int i = 0; i < range.length; i++) {
						String[] dates;
						try {
							dates = range[i].split("\\|");
							if (dates.length == 1) {
								messageDialog.showErrorMessage(errorTitle, getString(R.string.event_endtime_missing));
								return;
							} else if (dates.length == 2) {
								Date date = sdf.parse(dates[0]);
								Date date2 = sdf.parse(dates[1]);
								date = DateUtils.applyTimeZoneShift(date);
								date2 = DateUtils.applyTimeZoneShift(date2);
								if (date.getTime() < new Date().getTime()
										|| date2.getTime() < new Date()
												.getTime()) {
									messageDialog.showErrorText(getString(R.string.scheduledate_before_currentdate));
									return;
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The NLP text is sent as the doers' comment.
			doerComment = nlpInput.getText().toString().trim();
		}
		String addTaskKey = sessionId;
		// sessionId is empty unless something sets it, in which case each submit generates a fresh
		// unique key.
		if (TextUtils.isEmpty(addTaskKey)) {
			addTaskKey = UtilityFunctions.generateUniqueKey();
		}
		String type;
		String taskType = null;
		boolean allowPost = true;
		if (!isTask) {
			type = "e";
			taskType = eventType;
			allowPost = allowPostAnyway;
		} else {
			if (isSubtask) {
				type = "st";
			} else {
				type = "t";
			}
			taskType = null;
			// A task goes first without is_save_anyway, so the server reports the doers' due-date
			// conflicts; the conflict screen's "post anyway" sends it again with is_save_anyway 1.
			allowPost = false;
			if (hasTeamAlias && !isSubtask) {
				taskType = aliasName;
			}
		}
		// Line breaks become <br/> before hashtags and tags are marked up, so "a\nb" is sent as
		// "a<br/>b".
		String descriptionWithNewLine = descriptionInput.getText().toString().replaceAll("(\r\n|\n)", "<br/>");
		descriptionWithNewLine = mentionModule.applyHashtagMarkup(descriptionWithNewLine);
		String tagPostback = mentionModule.applyTagMarkup(descriptionWithNewLine);
		// The tag count is read after the markup, and more than 15 tags stops the post.
		if (mentionModule.getTagCount() > 15) {
			Logger.logInfo("hashtag Limit", " error : " + mentionModule.getTagCount());
			messageDialog.showErrorMessage(errorTitle,
					getString(R.string.flatview_hashtag_validation));
		} else {
			addTaskJson = ApiRequests.addTask(
					addTaskKey,
					subjectInput.getText().toString().trim(),
					tagPostback,
					buildReadersJson(readerArray),
					buildReaderJsonWithEndDates(doerArray, dueDate),
					doerComment,
					isSupplyDueDate,
					fileHandler.buildAttachmentJson(attachments),
					buildQualitiesJson(), importance, type,
					taskType, scheduledTimes, allowPost, isSubtask, parentMsgUid);
			progressView.setVisibility(View.VISIBLE);
			new ApiRequest<>(getActivity(),
					addTaskJson, "witty",
					new SaveTaskCallback());
		}
	}

	public void setImportance(int importanceLevel) {
		// The value goes into the static field, so it outlives this instance. The menu icon
		// changes only for levels 0 to 4 and only after onPrepareOptionsMenu has stored the menu.
		importance = importanceLevel;
		if (importanceLabel == null) {
			importanceLabel = new TextView(getActivity());
			importanceLabel.setTextColor(getResources()
					.getColor(R.color.red));
			importanceLabel.setOnClickListener(this);
			importanceLabel.setTypeface(null, Typeface.BOLD);
			importanceLabel.setTextSize(2.1311656E09F);
		}
		if (menu != null) {
			if (importanceLevel >= 0) {
				switch (importanceLevel) {
				case 0:
					menu.findItem(R.id.action_select_importance)
					.setIcon(R.drawable.ic_important);
					break;
				case 1:
					menu.findItem(R.id.action_select_importance)
					.setIcon(
							getResources()
							.getDrawable(
									R.drawable.ic_imp1));
					break;
				case 2:
					menu.findItem(R.id.action_select_importance)
					.setIcon(
							getResources()
							.getDrawable(
									R.drawable.ic_imp2));
					break;
				case 3:
					menu.findItem(R.id.action_select_importance)
					.setIcon(
							getResources()
							.getDrawable(
									R.drawable.ic_imp3));
					break;
				case 4:
					menu.findItem(R.id.action_select_importance)
					.setIcon(
							getResources()
							.getDrawable(
									R.drawable.ic_imp4));
					break;
				default:
					break;
				}
			}
		}
	}

	public void setDefaultSelfPost(boolean flag) {
		// Lets the host set whether posting as oneself, without a team, is the default.
		defaultSelfPost = flag;
	}

	@Override
	public void onDelete(int position) {
		// A failed attachment (progress -1) already had its size removed by refreshAttachment, so
		// only attachments that have not failed are subtracted here.
		if (attachments.get(position).getProgress() != -1.0F) {
			totalFileSize -= attachments.get(position).getSize();
		}
		// The local copy is deleted before the list entry is removed. Posting is enabled again
		// when the list is empty or every remaining attachment is finished or failed.
		fileHandler.deleteLocalFile(attachments.get(position).getFile());
		attachments.remove(position);
		attachmentAdapter.notifyDataSetChanged();
		UtilityFunctions.setListViewHeight(uploadsList);
		if (attachments.size() > 0) {
			if (allAttachmentsUploaded()) {
				postButton.setEnabled(true);
			}
		} else {
			postButton.setEnabled(true);
		}
	}

	private boolean allAttachmentsUploaded() {
		// An attachment is pending while its progress is below 100 and not -1, so finished and
		// failed ones both let posting go ahead. An empty list returns true.
		for (FileItem obj : attachments) {
			if (obj.getProgress() < 100.0F && obj.getProgress() != -1.0F) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onProgress(final int progress, final int requestId) {
		postToUi(new Runnable() {
			@Override
			public void run() {
				// A progress of -1 reports a file too large to upload. Any other value updates the
				// matching row, so a report of 95 is shown as 90.
				if (progress != -1) {
					int len = attachments.size();
					int firstPosition = uploadsList.getFirstVisiblePosition();
					for (int i = 0; i < len; i++) {
						if (attachments.get(i).getIndex() == (requestId)) {
							// keep the bar below 100% until the server confirms the upload
							attachments.get(i).setProgress(progress > 90 ? 90.0F : progress);
							View view = uploadsList.getChildAt(i - firstPosition);
							attachmentAdapter.updateProgress(i, view);
							attachmentAdapter.notifyDataSetChanged();
							uploadsList.refreshDrawableState();
							break;
						}
					}
				} else {
					messageDialog.showErrorMessage(errorTitle,
							"File is too large to upload !!");
				}
			}
		});
	}

	@Override
	public void onSuccess(final JSONObject result) {
		// The response's "id" is the json_id sent with the upload. The matching attachment stores
		// the server uid and thumbnail, records its note, uid, type and size, and shows 100%.
		// Posting is enabled once none is pending.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int len = attachments.size();
				try {
					int id = result.optInt("id");
					for (int i = 0; i < len; i++) {
						if (attachments.get(i).getIndex() == id) {
							attachments.get(i).setUid(result.getString("uid"));
							fileHandler.saveAttachmentRecord(attachments.get(i).getNote(),
									result.getString("uid"), attachments.get(i)
									.getFileType(), attachments.get(i).getSize());
							attachments.get(i).setThumbnailUrl(
									result.optString("thumbnail_url"));
							attachments.get(i).setProgress(100.0F);
							attachmentAdapter.notifyDataSetChanged();
							uploadsList.refreshDrawableState();
							break;
						}
					}
					if (allAttachmentsUploaded()) {
						postButton.setEnabled(true);
					}
					UtilityFunctions.setListViewHeight(uploadsList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onError(final ApiError error, final int requestId) {
		// The message shows only if the attachment is still in the list. Posting and attaching are
		// both enabled again and the row is marked failed.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean showDialog = false;
				for (FileItem obj : attachments) {
					if (obj.getIndex() == (requestId)) {
						showDialog = true;
						break;
					}
				}
				if (showDialog) {
					messageDialog.showErrorMessage(errorTitle, error.message);
				}
				attachIcon.setEnabled(true);
				postButton.setEnabled(true);
				refreshAttachment(requestId);
			}
		});
	}

	public void onTokenAdded(Object token, int startIndex, int endIndex) {
		// A person token is recorded as a mention only while the description has focus, with the
		// @-word's index as its id. A hashtag token is always recorded, with the hashtag's word
		// index.
		if (token instanceof Contact) {
			Log.d("autocomplete", "add Linked Node : " + tagIndex + ", token : " + ((Contact) token).getFirstName());
			if (descriptionInput.hasFocus()) {
				((Contact) token).setId(tagWordIndex);
				mentionModule.addUser(tagWordIndex, token);
			}
		} else if (token instanceof HashTag) {
			((HashTag) token).setId(hashtagWordIndex);
			mentionModule.addUser(hashtagWordIndex, token);
		}
	}

	public void onTokenRemoved(Object token, int startIndex, int endIndex) {
		// Removals count only while the description has focus, so tokens cleared by code leave
		// mentionModule's records alone.
		if (descriptionInput.hasFocus()) {
			descriptionInput.removeObject(token);
		}
		if (descriptionInput.hasFocus()) {
			mentionModule.removeUser(token);
		}
	}

	private void loadSuggestions(final String queryString,
			final boolean capitalFound) {
		// Local lookup in the cached users. Team rows become contacts with alias2 set to the uid,
		// and the department column supplies the thumbnail URL, since ReaderSearchCallback stores
		// it there.
		List<User2> persistObjectList = WBApplication.getInstance().getDao().getUserDao()
				.findUsersByName(queryString, capitalFound);
		List<Contact> suggestionList = new ArrayList<Contact>();
		for (User2 obj : persistObjectList) {
			if (obj.getIsTeam().intValue() > 0) {
				suggestionList.add(new Contact(obj.getFirstName(), "", obj
						.getDepartment(), null, obj.getUid(), obj.getAlias(), obj.getEmail()));
			} else {
				suggestionList
						.add(new Contact(obj.getFirstName(), obj.getLastName(),
								obj.getDepartment(), obj.getUid(),
								null,
								obj.getAlias(),
								obj.getEmail()));
			}
		}

		// Local results are shown only if the server results for this search have not arrived yet.
		// They are filtered against the field that searchReaders names, and the cursor is moved to
		// the end of that field.
		if (!hasSuggestResults) {
			personAdapter.clear();
			suggestionsList = new ArrayList<Contact>();
			if (searchReaders) {
				suggestionList.removeAll(readersView.getObjects());
				if (readersView.getText().toString().length() > 0) {
					readersView.setSelection(readersView
							.getText().toString()
							.length());
				}
			} else {
				suggestionList.removeAll(doersView.getObjects());
				if (doersView.getText().toString().length() > 0) {
					doersView.setSelection(doersView
							.getText().toString()
							.length());
				}
			}
			suggestionsList.addAll(suggestionList);
			personAdapter.addAll(suggestionsList);
			personAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onRetry(int position) {
		// Uploads the same attachment again with the same json_id, so the callbacks still find its
		// row.
		FileItem attachment = attachments.get(position);
		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("magic_word", AppSettings.getCurrentUser().magicWord2);
		postData.put("user_id", AppSettings.getCurrentUser().getUserId());
		postData.put("is_draft", "1");
		postData.put("json_id", "" + attachment.getIndex());
		uploadAttachment(attachment, postData);
	}

	/*
	 * save draft state
	 */
	public void saveDraftState() {
		// Keeps the subject and description text and the description view itself. onCreateView
		// restores the subject text and moves the kept view into the new layout.
		savedSubject = subjectInput.getText().toString();
		savedDescription = descriptionInput
				.getText().toString();
		savedDescriptionView = descriptionInput;
	}

	private class TeamMembersCallback implements ResponseCallback {
		@Override
		public void onError(Object error) {
			onMembersError((ApiError) error);
		}

		@Override
		public void onSuccess(Object response) {
			onMembersLoaded((JSONObject) response);
		}

		public void onMembersLoaded(JSONObject response) {
			// An empty member list disables the suggest button. Otherwise the server members, the
			// non-team readers and one copy of the current user, minus the current doers, are made
			// unique through a HashSet, which loses their order, and all of them are added as
			// doers.
			if (response.optJSONObject("members") != null
					&& response.optJSONObject("members").length() == 0) {
				suggestDoerButton.setEnabled(false);
				if (isTask) {
					selfButton.setVisibility(View.INVISIBLE);
				}
				messageDialog.showErrorMessage(errorTitle,
						"There are no team members");
			} else {
				suggestionsList = Contact.parseMembers(
						response.optJSONObject("members"),
						suggestionsList);
				int len = readersView.getObjects().size();
				for (int i = 0; i < len; i++) {
					if (TextUtils.isEmpty(readersView.getObjects().get(i).getAlias2())) {
						suggestionsList.add(readersView.getObjects().get(i));
					}
				}
				suggestionsList.remove(new Contact(AppSettings
						.getCurrentUser()));
				suggestionsList.add(new Contact(AppSettings
						.getCurrentUser()));
				suggestionsList.removeAll(doersView.getObjects());
				HashSet<Contact> uniqueList = new HashSet<Contact>();
				uniqueList.addAll(suggestionsList);
				suggestionsList.clear();
				suggestionsList.addAll(uniqueList);
				int members = suggestionsList.size();
				for (int i = 0; i < members; i++) {
					doersView.addObject(suggestionsList.get(i));
				}
				progressView.setVisibility(View.GONE);
				// The schedule panel is shown only when members were added, and the suggest button
				// stays disabled afterwards because all members are now doers.
				if (members > 0) {
					if (nlpContainer.getVisibility() == View.GONE) {
						showNlpPanel();
					}
				}
				suggestDoerButton.setEnabled(false);
				if (isTask) {
					selfButton.setVisibility(View.INVISIBLE);
				}
			}
			suggestingDoers = false;
		}

		public void onMembersError(ApiError error) {
			suggestingDoers = false;
			progressView.setVisibility(View.GONE);
			messageDialog.showErrorText(error.message);
		}
	}

	/**
	 * Receives the doer suggestions from the API.
	 */
	private class DoerSuggestionCallback implements ResponseCallback {
		@Override
		public void onError(Object error) {
			onSuggestionsError((ApiError) error);
		}

		@Override
		public void onSuccess(Object response) {
			onSuggestionsLoaded((JSONObject) response);
		}

		public void onSuggestionsLoaded(JSONObject response) {
			// An empty suggestion list disables the button. Otherwise only the first suggestion is
			// added as a doer.
			if (response.optJSONObject("doer_suggestion_list").length() == 0) {
				suggestDoerButton
						.setEnabled(false);
			} else {
				suggestionsList = Contact
						.parseMembers(response.optJSONObject("doer_suggestion_list"),
								suggestionsList);
				doersView.addObject(suggestionsList.get(0));
				if (nlpContainer
						.getVisibility() == View.GONE) {
					showNlpPanel();
				}
			}
			suggestingDoers = false;
		}

		public void onSuggestionsError(ApiError error) {
			suggestingDoers = false;
		}
	}

	class TagSuggestionCallback implements ResponseCallback {
		@Override
		public void onError(Object error) {
			onTagListError((ApiError) error);
		}

		@Override
		public void onSuccess(Object response) {
			onTagListLoaded((JSONObject) response);
		}

		public void onTagListLoaded(JSONObject response) {
			// Hashtag results switch the description to the hashtag adapter. MentionSearchCallback
			// switches it back for person searches.
			descriptionInput.setAdapter(mentionModule.getSuggestionAdapter());
			suggestionsEvents = HashTag.parseHashTags(response, suggestionsEvents);
			mentionModule.getSuggestionAdapter().clear();
			mentionModule.getSuggestionAdapter().addAll(suggestionsEvents);
		}

		public void onTagListError(ApiError error) {
		}
	}

	private class ReaderSearchCallback implements ResponseCallback {

		@Override
		public void onError(Object error) {
			onContactsError((ApiError) error);
		}

		@Override
		public void onSuccess(Object response) {
			onContactsLoaded((JSONObject) response);
		}

		public void onContactsLoaded(JSONObject response) {
			// Server results always replace the list and block any later local results for this
			// search. They are filtered against the field being searched.
			hasSuggestResults = true;
			suggestionsList = new ArrayList<Contact>();
			suggestionsList = Contact.parseUsersWithStatus(response, suggestionsList);
			if (searchReaders) {
				suggestionsList.removeAll(readersView.getObjects());
				if (readersView.getText().toString().length() > 0) {
					readersView.setSelection(readersView.getText().toString().length());
				}
			} else {
				suggestionsList.removeAll(doersView.getObjects());
				if (doersView.getText().toString().length() > 0) {
					doersView.setSelection(doersView.getText().toString().length());
				}
			}
			personAdapter.clear();
			personAdapter.addAll(suggestionsList);
			personAdapter.notifyDataSetChanged();

			// The results are cached locally on a background thread. The CopyOnWriteArrayList copy
			// is taken in the thread, away from later changes to suggestionsList. A user is stored
			// under its user id and a team under its alias2, and the thumbnail URL goes in the
			// department column, which loadSuggestions reads.
			new Thread(new Runnable() {
				@Override
				public void run() {
					CopyOnWriteArrayList<Contact> copy = new CopyOnWriteArrayList<Contact>(suggestionsList);
					for (Contact obj : copy) {
						User2 persistObject = new User2();
						if (obj.getUserId() != null) {
							persistObject.setIsTeam(Integer.valueOf(0));
							persistObject.setUid(obj.getUserId());
						} else {
							persistObject.setIsTeam(Integer.valueOf(1));
							persistObject.setUid(obj.getAlias2());
						}
						if (obj.getLastName() != null && !obj.getLastName().equals("") && persistObject.getIsTeam().intValue() != 1) {
							persistObject.setLastName(obj.getLastName());
							persistObject.setFullName(obj.getFirstName() + " " + obj.getLastName());
						} else {
							persistObject.setLastName("");
						}
						persistObject.setFirstName(obj.getFirstName());
						persistObject.setOwnerId(AppSettings.getCurrentUser().getUserId());
						persistObject.setDepartment(obj.getThumbnailUrl());
						persistObject.setAlias(obj.getAlias());
						persistObject.setEmail(obj.getEmail());
						WBApplication.getInstance().getDao().getUserDao().saveUser(persistObject);
					}
				}
			}).start();
		}

		public void onContactsError(ApiError error) {
		}
	}

	class MentionSearchCallback implements ResponseCallback {
		@Override
		public void onError(Object error) {
			onTagSuggestionsError((ApiError) error);
		}

		@Override
		public void onSuccess(Object response) {
			onTagSuggestionsLoaded((JSONObject) response);
		}

		public void onTagSuggestionsLoaded(JSONObject response) {
			// Person results switch the description back to the tag adapter and replace its
			// contents.
			descriptionInput.setAdapter(mentionModule.getTagAdapter());
			suggestionsList = Contact.parseUsers(response, suggestionsList);
			mentionModule.getTagAdapter().clear();
			mentionModule.getTagAdapter().addAll(suggestionsList);
		}

		public void onTagSuggestionsError(ApiError error) {
		}
	}

	private class SaveTaskCallback implements ResponseCallback {
		@Override
		public void onError(Object error) {
			onPostError((ApiError) error);
		}

		@Override
		public void onSuccess(Object response) {
			onPostResult((JSONObject) response);
		}

		public void onPostResult(JSONObject result) {
			try {
				// A non-empty "failure" object is an error. Only the first key is read, and its
				// entry "0" gives the code and message. Any other response is success.
				JSONObject data = result.optJSONObject("failure");
				if (data != null && data.length() > 0) {
					final String key = data.keys().next();
					final int code = data.getJSONObject(key).getJSONObject("0")
							.getInt("code");
					final String message = data.getJSONObject(key)
							.getJSONObject("0").getString("message");
					// With due-date conflicts, a task hands the parsed conflicts and the request
					// to the host's conflict screen. An event instead changes the button to "post
					// event anyway" and sets allowPostAnyway, so the next submit sends allowPost
					// true.
					if (code == ApiError.CODE_32000) {
						ArrayList<DateConflict> conflictedDates = new ArrayList<DateConflict>();
						JSONObject conflicts = data.getJSONObject(key)
								.getJSONObject("0").getJSONObject("data")
								.optJSONObject("due_date_conflicts");
						if (conflicts != null) {
							int len = conflicts.length();
							if (len > 0 && isTask) {
								for (int i = 0; i < len; i++) {
									DateConflict obj = new DateConflict();
									try {
										conflictedDates.addAll(obj.parseCourseName(conflicts
												.optJSONObject("" + i)));
									} catch (CloneNotSupportedException e) {
										e.printStackTrace();
									}

								}
								if (getActivity() != null) {
									dueDateListener
									.showDueDateConflicts(conflictedDates,
											addTaskJson,
											getClass().toString(),
											aliasName, false);
								}

							} else if (len > 0) {
								postButton.setText(getString(R.string.post_event_anyway));
								allowPostAnyway = true;
							}
						}
					} else if (code == -32018) {
						messageDialog.showErrorText(message);
						final JSONObject userObj = data.getJSONObject(key)
								.getJSONObject("0").getJSONObject("data")
								.getJSONObject("user_ids");
						for (int i = 0; i < userObj.length(); i++) {
							String userId = userObj.optString("" + i);
							WBApplication.getInstance().getDao().getUserDao().deleteByUid(userId);
						}
					} else if (code == ApiError.CODE_32015) {
						messageDialog.showErrorText(message);
						if (selectedTeam != null) {
							WBApplication.getInstance().getDao().getUserDao().deleteByUid(selectedTeam.getAlias2());
						}
					} else if (code == -32023 || code == -32024) {
						final JSONObject conflictErrData = data.getJSONObject(
								key).getJSONObject("0").getJSONObject("data")
								.optJSONObject("value");
						messageDialog.showErrorMessage(errorTitle, message);
						if (conflictErrData != null) {
							postToUi(new Runnable() {

								@Override
								public void run() {
									// mark readers and doers whose e-mail the server rejected
									ArrayList<String> arrayList = new ArrayList<String>();
									JSONObject email32023 = conflictErrData
											.optJSONObject("-32023");
									JSONObject email32024 = conflictErrData
											.optJSONObject("-32024");
									if (email32023 != null) {
										for (int i = 0; i < email32023.length(); i++) {
											arrayList.add(email32023.optString("" + i));
										}
									}
									if (email32024 != null) {
										for (int i = 0; i < email32024.length(); i++) {
											arrayList.add(email32024.optString("" + i));
										}
									}

									Contact reader = null;
									for (int i = 0; i < readersView
											.getObjects().size(); i++) {
										reader = readersView
												.getObjects().get(i);
										boolean isSpecialReader = false;
										for (int j = 0; j < arrayList.size(); j++) {
											if (reader.getEmail() != null
													&& reader.getEmail().equals(
															arrayList.get(j))) {
												isSpecialReader = true;
												break;
											}
										}
										if (isSpecialReader) {
											reader.setEnabled(true);
										} else {
											reader.setEnabled(false);
										}
										readersView
												.setInvalidForObject(reader);
									}

									Contact doer = reader;
									for (int i = 0; i < doersView.getObjects()
											.size(); i++) {
										boolean doesContain = false;
										for (int j = 0; j < arrayList.size(); j++) {
											doer = doersView.getObjects()
													.get(i);
											if (doer.getEmail() != null
													&& doer.getEmail().equals(
															arrayList.get(j))) {
												doesContain = true;
												break;
											}
										}
										if (doesContain) {
											doer.setEnabled(true);
										} else {
											doer.setEnabled(false);
										}
										doersView
												.setInvalidForObject(doer);
									}

									postToUi(new Runnable() {
										@Override
										public void run() {
											readersView.invalidate();
											doersView.invalidate();
										}
									});

								}
							});

						}
					} else if (code == -32025) {
						JSONObject dataobj = data.getJSONObject(key).getJSONObject("0").getJSONObject("data");
						messageDialog.showErrorMessage(errorTitle, message);
						final JSONObject conflictErrData = dataobj.optJSONObject("user_list");
						if (conflictErrData != null) {
							postToUi(new Runnable() {

								@Override
								public void run() {
									ArrayList<Contact> arrayList = new ArrayList<Contact>();
									for (int i = 0; i < conflictErrData.length(); i++) {
										JSONObject userobj = conflictErrData.optJSONObject("" + i);
										if (userobj != null) {
											UserProfile user = new UserProfile();
											user.setUserId(userobj.optString("user_id"));
											user.setEmail(userobj.optString("email"));
											arrayList.add(new Contact(user));
										}
									}

									for (int i = 0; i < readersView
											.getObjects().size(); i++) {
										Contact reader = readersView
												.getObjects().get(i);
										boolean isSpecialReader = false;
										for (int j = 0; j < arrayList.size(); j++) {
											if (reader.getUserId() != null
													&& reader.getUserId().equals(arrayList.get(j).getUserId()) || reader.getEmail() != null
													&& reader.getEmail().equals(arrayList.get(j).getEmail())) {
												isSpecialReader = true;
												break;
											}
										}
										if (isSpecialReader) {
											reader.setEnabled(true);
										} else {
											reader.setEnabled(false);
										}
										readersView.setInvalidForObject(reader);
									}

									for (int i = 0; i < doersView.getObjects().size(); i++) {
										Contact doer = doersView.getObjects().get(i);
										boolean doesContain = false;
										for (int j = 0; j < arrayList.size(); j++) {
											if (doer.getUserId() != null && doer.getUserId().equals(arrayList.get(j).getUserId()) || doer.getEmail() != null && doer.getEmail().equals(arrayList.get(j).getEmail())) {
												doesContain = true;
												break;
											}
										}
										if (doesContain) {
											doer.setEnabled(true);
										} else {
											doer.setEnabled(false);
										}
										doersView.setInvalidForObject(doer);
									}

									postToUi(new Runnable() {
										@Override
										public void run() {
											readersView.invalidate();
											doersView.invalidate();
										}
									});

								}
							});

						}
					}
					// After any of these cases the general error message is still shown, so a code
					// that showed its own text shows a second message.
					if (getActivity() != null) {
						progressView.setVisibility(View.GONE);
						messageDialog.showErrorMessage(errorTitle, message);
					}
				} else {
					// On success the "success" payload and a request code of 102 for tasks or 103
					// for events go back to the calling activity, which is then finished.
					progressView.setVisibility(View.GONE);
					Intent intent = new Intent();
					intent.putExtra("success_response", result.get("success").toString());
					intent.putExtra("edit_request_code", isTask ? 102 : 103);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onPostError(ApiError error) {
			progressView.setVisibility(View.GONE);
			// -32013 and -32014 open the settings dialog with a post-anyway option. CODE_32015
			// with a user_list marks tokens like the failure path does, and without one it opens
			// e-mail verification with the request, whose result comes back as 2010. Any other
			// code just shows its message.
			if (error.code.intValue() != -32013
					&& error.code.intValue() != -32014
					&& error.code.intValue() != ApiError.CODE_32015) {
				messageDialog.showErrorMessage(errorTitle, error.message);
			} else if (error.code.intValue() == ApiError.CODE_32015) {
				if (error.data != null && error.data.has("user_list")) {
					messageDialog.showErrorText(error.message);
					final JSONObject conflictErrData = error.data.optJSONObject("user_list");
					if (conflictErrData != null) {
						postToUi(new Runnable() {

							@Override
							public void run() {
								ArrayList<Contact> arrayList = new ArrayList<Contact>();
								for (int i = 0; i < conflictErrData.length(); i++) {
									JSONObject userobj = conflictErrData.optJSONObject("" + i);
									if (userobj != null) {
										UserProfile user = new UserProfile();
										user.setUserId(userobj.optString("user_id"));
										user.setEmail(userobj.optString("email"));
										arrayList.add(new Contact(user));
									}
								}

								for (int i = 0; i < readersView
										.getObjects().size(); i++) {
									Contact reader = readersView
											.getObjects().get(i);
									boolean isSpecialReader = false;
									for (int j = 0; j < arrayList.size(); j++) {
										if (reader.getUserId() != null
												&& reader.getUserId().equals(arrayList.get(j).getUserId()) || reader.getEmail() != null
												&& reader.getEmail().equals(arrayList.get(j).getEmail())) {
											isSpecialReader = true;
											break;
										}
									}
									if (isSpecialReader) {
										reader.setEnabled(true);
									} else {
										reader.setEnabled(false);
									}
									readersView.setInvalidForObject(reader);
								}

								for (int i = 0; i < doersView.getObjects().size(); i++) {
									Contact doer = doersView.getObjects().get(i);
									boolean doesContain = false;
									for (int j = 0; j < arrayList.size(); j++) {
										if (doer.getUserId() != null && doer.getUserId().equals(arrayList.get(j).getUserId()) || doer.getEmail() != null && doer.getEmail().equals(arrayList.get(j).getEmail())) {
											doesContain = true;
											break;
										}
									}
									if (doesContain) {
										doer.setEnabled(true);
									} else {
										doer.setEnabled(false);
									}
									doersView.setInvalidForObject(doer);
								}

								postToUi(new Runnable() {
									@Override
									public void run() {
										readersView.invalidate();
										doersView.invalidate();
									}
								});

							}
						});

					}
				} else {
					Intent amEmailVerify = new Intent(getActivity(), VerifyEmailActivity.class);
					amEmailVerify.putExtra("profile_option", VerifyEmailActivity.VerifyEmailOption.VIEW_VERIFY_PIN_VIA_EMAIL);
					amEmailVerify.putExtra("addTaskJson", addTaskJson.toString());
					amEmailVerify.putExtra("addFromTask", true);
					startActivityForResult(amEmailVerify, 2010);
				}
			} else {
				showSettingsDialog(true);
			}
		}
	}

	/**
	 * Host activity callback for due date conflicts returned when posting.
	 */
	public interface DueDateConflictListener {
		/**
		 * Called with the conflicts and the request body so the host can offer posting again. The
		 * last argument is always false here.
		 */
		void showDueDateConflicts(ArrayList<DateConflict> conflicts, JSONObject addTaskJson,
				String targetClass, String aliasName, boolean editMode);
	}

	/**
	 * Host activity callbacks opening the doer and reader pickers.
	 */
	public interface TaskPostListener {
		/**
		 * Opens the doer picker with the NLP text, the event flag as selfPost, the plural doer
		 * label, the importance, the qualities and the supply-due-date choice, so they can be
		 * restored afterwards.
		 */
		void openDoerPicker(String targetClass, String text, boolean selfPost, String doerLabel, int importance, ArrayList<String> qualities, boolean supplyDueDate);

		/**
		 * Opens the reader picker with the self-post default and the same form values to carry
		 * back.
		 */
		void openReaderPicker(boolean selfPost, String targetClass, int importance, String nlpText, ArrayList<String> qualities);

	}

}
