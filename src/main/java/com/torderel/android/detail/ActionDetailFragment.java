/*
 * Shows one message thread, a root task or chat followed by its comments, in a list with a
 * composer bar, and keeps that list current. loadMessages and LoadDetailListener load the thread
 * into a CommentThread. Its comment list is shared, as detailItems, with ActionDetailAdapter, and
 * index 0 of that list is treated as the root throughout. Updates come from live view batches,
 * fetched every pollInterval ms or pushed over the web socket, and from broadcasts about doers and
 * due dates; each handler edits the shared list and then notifies the adapter. Posts appear at
 * once as pending local items that the post listeners look up by uid, so an item must be appended
 * before its listener is built. onCreate builds mentionAdapter before initViews needs it, and
 * onPause, onStop and onDestroy undo the polling, listeners and receivers that onResume, onStart
 * and onCreate set up.
 */
package com.torderel.android.detail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.BatchRequest;
import com.torderel.android.api.request.TypingStatusRequest;
import com.torderel.android.api.request.ServerTimeRequest;
import com.torderel.android.websocket.WebSocketCallback;
import com.torderel.android.websocket.WebSocketFlags;
import com.torderel.android.create.TabSelectReaderActivity;
import com.torderel.android.db.AttachmentDetail;
import com.torderel.android.detail.media.MediaItem;
import com.torderel.android.errorhandling.GetServerTimeActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.Contact;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.HashTag;
import com.torderel.android.model.Logger;
import com.torderel.android.model.ProbableStatus;
import com.torderel.android.model.Quality;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.model.ContactMember;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.ui.callbacks.ActionListener;
import com.torderel.android.ui.callbacks.DetailListener;
import com.torderel.android.ui.callbacks.ResultListener;
import com.torderel.android.ui.callbacks.ValueListener;
import com.torderel.android.ui.fragment.CreateTaskFragment;
import com.torderel.android.ui.fragment.SelectUsersFragment;
import com.torderel.android.ui.helper.ActivityLauncher;
import net.nightwhistler.htmlspanner.HtmlSpanner;
import com.torderel.android.ui.module.TagTextProcessor;
import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.ui.view.WbAutoCompleteForTag;
import com.torderel.android.util.AttachmentPicker;
import com.torderel.android.util.DownloadHelper;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.htmlcleaner.TagNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides showing the thread, this fragment is the adapter's DetailCallback and DetailListener,
 * the click handler for the send and attach buttons, the token listener of the message box, the
 * swipe refresh listener and a clipboard listener. onAttach requires the hosting activity to
 * implement ValueListener, ResultListener and ActionListener.
 */
public class ActionDetailFragment extends LinkifyFragment implements ClipboardManager.OnPrimaryClipChangedListener,
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TokenCompleteTextView.TokenListener, ActionDetailAdapter.DetailCallback,
		DetailListener {
	/**
	 * Delay in milliseconds between two live view fetches while polling. It is static and mutable,
	 * so a new value takes effect at the next time the poll runnable reschedules itself.
	 */
	public static long pollInterval = 10000;
	/**
	 * Both the handler and the runnable are static, so they are shared by every instance of this
	 * fragment in the process rather than owned by one.
	 */
	private static Handler pollHandler = new Handler();
	private static Runnable pollRunnable;

	/**
	 * Set just before a live view batch request goes out. LiveViewListener clears it on success
	 * and on error.
	 */
	public boolean loading = false;
	private ValueListener activityCallback;
	private ResultListener teamCallback;
	private boolean showRootTask;
	private ListView listView;
	/**
	 * The count returned by detailList.applyResponse for the most recent successful load, exposed
	 * through getLoadedCount.
	 */
	private int loadedCount;
	private LinearLayout condenseView;
	private SwipeRefreshLayout swipeRefresh;
	public Button retryButton;
	private View rootView;
	private ActionDetailAdapter detailAdapter;
	/**
	 * initViews sets this to the very list returned by detailList.getComments(), so edits through
	 * either name are the same edits the adapter sees.
	 */
	private ArrayList<MessageDetail> detailItems;
	private CommentThread detailList;
	private View postBar;
	private View separatorView;
	private View footerView;
	private ActionListener dialogCallback;
	private WBProgressView progressView;
	private LayoutInflater layoutInflater;
	private String teamTitle, teamCategory, userName;
	public Button sendButton;
	/**
	 * The item chosen for sharing in onShareItem. sendTeamMessage, submitComment, sendWithImages
	 * and FileEntryListener all read it, so it must stay set until the share request chain ends.
	 */
	private MessageDetail currentItem;
	private CommentAttachmentFragment replyFragment;
	private boolean reloadPending;
	private BroadcastReceiver updateReceiver;
	/**
	 * A file whose download waits for the storage permission; onRequestPermissionsResult downloads
	 * it when request code 3 is granted.
	 */
	private FileItem pendingAttachment;
	private ImageView attachButton;
	WbAutoCompleteForTag messageBox;
	FragmentTransaction fragmentTransaction;

	private TagTextProcessor mentionAdapter;
	private SelectUsersFragment selectUsersFragment;
	/**
	 * The last post request and the uid of its local item. showSmtpOrVerifyDialog and the
	 * verify-email result (request code 4) resend this same JSON, and their listeners find the
	 * item by this uid.
	 */
	private JSONObject pendingJson;
	private String pendingMessageUid;
	private MenuItem subTaskMenuItem;
	/**
	 * Stays null until a load finds that the root can have subtasks, so subtask results and
	 * subtask_add events before that skip updating the footer.
	 */
	private View subtaskFooter;
	private ClipboardManager clipboard;
	private String errorTitle;

	private String messageId;
	// The readers of a chat (JSON text of the "readers" extra), set by loadMessages.
	private String reader;
	/**
	 * Read from the "scroll_to_bottom" extra in onViewCreated and consumed by the first successful
	 * load, which scrolls once and resets it.
	 */
	private boolean scrollToBottom;
	private boolean fromTrash;
	/**
	 * When set, the send button stays visible even while the message box is empty.
	 */
	private boolean showSendWhenEmpty;
	/**
	 * From the "team_details_required" extra; when set, loadMessages and a successful first chat
	 * post also request team info for the title.
	 */
	private boolean teamDetailsRequired;
	private BroadcastReceiver socketReceiver;
	private DownloadHelper attachmentDownloader;
	private final String tag = "ActionDetailFragment";

	public boolean isFromTrash() {
		return fromTrash;
	}

	public Button getSendButton() {
		return sendButton;
	}

	public ImageView getAttachButton() {
		return attachButton;
	}

	public WbAutoCompleteForTag getMessageBox() {
		return messageBox;
	}


	public LinkedHashMap<Integer, Contact> getPendingMentions() {
		return pendingMentions;
	}



	public TagTextProcessor getMentionAdapter() {
		return mentionAdapter;
	}

	/**
	 * The button shows when the flag is set or the box holds any text. This check does not trim,
	 * so text of only spaces keeps the button visible here, whereas afterTextChanged trims and
	 * would hide it.
	 */
	public void setShowSendWhenEmpty(boolean showSendWhenEmpty) {
		this.showSendWhenEmpty = showSendWhenEmpty;
		sendButton.setVisibility(this.showSendWhenEmpty || !TextUtils.isEmpty(messageBox.getText()) ? View.VISIBLE : View.GONE);

	}

	/**
	 * Backing lists for mentionAdapter's tag and suggestion adapters. The suggestion listeners
	 * replace them with parsed server results and copy them into the adapters.
	 */
	private List<Contact> mentionUsers;
	private List<HashTag> hashtagSuggestions;

	/**
	 * Sequence numbers computed by handleTokenAutocomplete, the count of "@#@" words before the
	 * matched word. The next contact or hashtag token takes this value as its id and as its key in
	 * mentionAdapter.
	 */
	private int mentionPosition;
	private int hashtagPosition;

	// The token field reports only the token; the type and assignee of the forms below are unused.
	@Override
	public void onTokenAdded(Object token) {
		onTokenAdded(token, 0, 0);
	}

	@Override
	public void onTokenRemoved(Object token) {
		onTokenRemoved(token, 0, 0);
	}

	public void onTokenAdded(Object token, int type, int assignee) {
		if (token instanceof Contact) {
			Contact user = (Contact) token;
			user.setId(mentionPosition);
			mentionAdapter.addUser(mentionPosition, token);
		} else if (token instanceof HashTag) {
			HashTag hashTag = (HashTag) token;
			hashTag.setId(hashtagPosition);
			mentionAdapter.addUser(hashtagPosition, hashTag);
		}

	}

	/**
	 * The token is dropped both from the box's object list and from mentionAdapter, so the two
	 * stay in step.
	 */
	public void onTokenRemoved(Object token, int type, int assignee) {
		messageBox.removeObject(token);
		mentionAdapter.removeUser(token);

	}

	/**
	 * The polling flag makes repeated calls harmless. The first run is posted with no delay; each
	 * run fetches and reschedules itself only while strict mode is off or web socket flags are
	 * disabled. When that condition fails, the chain ends but polling stays true, so startPolling
	 * does nothing more until stopPolling resets the flag.
	 */
	public void startPolling() {
		if (!polling) {
			polling = true;
			pollRunnable = new Runnable() {
				@Override
				public void run() {
					Logger.logInfo("socket", "run() ...");
					if (!AppSettings.isStrictMode() || !WebSocketFlags.getEnabled()) {
						Logger.logInfo("detail", "we are using live view service");
						fetchLiveView();
						pollHandler.postDelayed(this, pollInterval);
					}
				}
			};

			pollHandler.postDelayed(pollRunnable, 0);
		}
	}

	public void stopPolling() {
		if (polling) {
			polling = false;
			pollHandler.removeCallbacks(pollRunnable);
		}
	}

	/**
	 * pollState is passed to fetchItems. It starts at 1, moves to 2 after a request that carried
	 * an exclusion list, and is reset to 1 by onPause and by each successful detail load.
	 */
	private boolean polling;
	private int pollState = 1;
	/**
	 * In state 1 with a known timestamp, the request excludes the uids of comments already held,
	 * other than those of type code "i", and includes the parent task's uid when there is one.
	 * Slots skipped for type "i" or for a repeated uid stay null before removeEmptyStrings runs.
	 * For example, comments A (type "i"), B, B and C fill the slots as null, B, null, C.
	 */
	public void fetchLiveView() {
		String[] excluded = null;
		String[] included = null;
		if (pollState == 1 && detailList.getTimestamp() > 0) {
			ArrayList<MessageDetail> items = detailList.getComments();
			excluded = new String[items.size()];
			for (int i = 0; i < items.size(); ++i) {
				MessageDetail item = items.get(i);
				if (!TextUtils.isEmpty(item.getTypeCode()) && item.getTypeCode().equals("i")
						|| Arrays.asList(excluded).contains(item.getMessageUid())) {
					continue;
				}
				excluded[i] = item.getMessageUid();
			}
			excluded = UtilityFunctions.removeEmptyStrings(excluded);
			included = detailList.getTaskItem() != null ? new String[] { detailList.getTaskItem().getMessageUid()
			} : null;
		}
		loading = true;
		new BatchRequest(getActivity(), new LiveViewListener())
				.fetchItems(detailList.getTimestamp(), pollState, excluded, included);
		// The switch to state 2 happens only when an exclusion list was built, so every request
		// sent before the first timestamp arrives stays in state 1.
		if (excluded != null) {
			pollState = 2;
		}
	}

	/**
	 * Resetting pollState makes the first fetch after resume send the exclusion list again. The
	 * rest mirrors onResume: push listeners and the live view task uid are cleared, polling stops,
	 * and the download and clipboard listeners are removed.
	 */
	@Override
	public void onPause() {
		pollState = 1;
		super.onPause();
		System.out.println("ActionDetailFragment onPause");

		WebSocketCallback.getInstance().removePushListener("live_view");
		WebSocketCallback.getInstance().removePushListener("muted_status");
		WebSocketCallback.getInstance().setLiveViewTaskUid("");

		stopPolling();
		if (attachmentDownloader != null) {
			attachmentDownloader.unregisterDownloadReceiver();
		}
		clipboard.removePrimaryClipChangedListener(this);
	}

	/**
	 * One fetch is made immediately, the push listeners are registered again under the same keys
	 * that onPause removed, and the live view task uid is set from the "Message_ID" extra before
	 * polling restarts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("ActionDetailFragment onResume");

		updateTitle();

		fetchLiveView();
		WebSocketCallback.getInstance().addPushListener(new LiveViewListener(), "live_view");
		WebSocketCallback.getInstance().addPushListener(new MutedStatusListener(), "muted_status");
		WebSocketCallback.getInstance().setLiveViewTaskUid(getActivity().getIntent().getStringExtra("Message_ID"));

		startPolling();
		Log.d("onclick", "onResume comment");
		clipboard.addPrimaryClipChangedListener(this);
	}

	/**
	 * Request code 3 is the one onFileSelected uses. The download goes ahead only when exactly one
	 * result came back and it equals 0; any other answer shows the snackbar and leaves
	 * pendingAttachment in place.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 3) {
			if (grantResults.length == 1 && grantResults[0] == 0) {
				attachmentDownloader.download(pendingAttachment);
			} else {
				Snackbar.make(rootView, R.string.permissions_not_granted, -1).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Only RESULT_OK results are handled. Codes 1 and 2 are the target request codes that
	 * showAttachmentDialog sets for a comment and for a first chat message; 4 comes from
	 * VerifyEmailActivity, 304 from subtask creation and 306 from GetServerTimeActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					// The local item is appended before the PostCommentListener is built, because
					// that constructor finds its item by pendingMessageUid in the list.
					dialogCallback.onSelectionViewClosed();

					try {
						JSONObject json = new JSONObject(data.getStringExtra("json_object_to_send"));
						String description = data.getStringExtra("message-body");
						pendingMessageUid = data.getStringExtra("new-message-uid");
						MessageDetail item = createLocalItem(description);
						item.setAttachments((ArrayList) data.getSerializableExtra("attachment-list"));
						detailList.appendComment(item);
						detailAdapter.notifyDataSetChanged();
						scrollToBottom();
						new ApiRequest<JSONObject>(getActivity(), json, "witty",
								new PostCommentListener(pendingMessageUid, json));

					} catch (JSONException e) {
						{
							errorView.showErrorText("Error in parsing response !!!");
							e.printStackTrace();
						}
					}
					break;
				case 2:
					dialogCallback.onSelectionViewClosed();

					// The first chat message: the chat stops being empty, and the local root
					// placeholder takes the new item's uid so later lookups of the root see it.
					try {
						emptyChat = false;
						reloadPending = true;
						retryButton.setVisibility(View.GONE);
						updatePostBarVisibility();
						JSONObject json = new JSONObject(data.getStringExtra("json_object_to_send"));
						String description = data.getStringExtra("message-body");
						pendingMessageUid = data.getStringExtra("new-message-uid");
						MessageDetail item = createLocalItem(description);
						item.setAttachments((ArrayList) data.getSerializableExtra("attachment-list"));
						detailList.getComments().get(0).setMessageUid(item.getMessageUid());
						detailList.appendComment(item);
						detailAdapter.notifyDataSetChanged();
						pendingJson = json;
						new ApiRequest<JSONObject>(getActivity(), pendingJson, "witty", new PostChatListener(
								pendingMessageUid, pendingJson));

					} catch (JSONException e) {
						{
							errorView.showErrorText("Error in parsing response !!!");
							e.printStackTrace();
						}
					}
					break;
				case 4:
					{
						// postStatus 1 resends the stored request with is_add_task_without_mail
						// set to 1, and 2 opens the verify dialog. The listener type depends on
						// whether the chat is still empty.
						int postStatus = data.getIntExtra("postStatus", 0);
						try {
							pendingJson = new JSONObject(data.getStringExtra("addTaskJson"));
							if (postStatus == 1) {
								pendingJson.getJSONObject("params").put("is_add_task_without_mail", 1);
								new ApiRequest<JSONObject>(getActivity(), pendingJson, "witty", emptyChat ? new PostChatListener(
										pendingMessageUid, pendingJson)
										: new PostCommentListener(pendingMessageUid, pendingJson));
							} else if (postStatus == 2) {
								showSmtpOrVerifyDialog(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case 303:
					// The "doer_list" extra is a JSON object whose values are doers. Each is
					// merged into the root's doers by user id: a known doer is parsed again in
					// place, an unknown one is appended. For example, root doers u1 and u2 with a
					// result holding u2 and u3 become u1, u2 (updated) and u3.
					String doerList = data.getStringExtra("doer_list");
					JSONObject readers = new JSONObject();
					try {
						readers = new JSONObject(doerList);
						Iterator<String> iter = readers.keys();
						while (iter.hasNext()) {
							JSONObject item = readers.getJSONObject(iter.next());
							Assignment reader = new Assignment();
							reader.parseCourseName(item);
							String uid = reader.getUserId();
							ArrayList<Assignment> doerList2 = detailList.getComments().get(0).getDoers();
							int size = doerList2.size();
							int index = -1;
							for (int ii = 0; ii < size; ii++) {
								Assignment doer = doerList2.get(ii);
								if (uid.equals(doer.getUserId())) {
									index = ii;
									break;
								}
							}
							if (index >= 0) {
								doerList2.get(index).parseCourseName(item);
							} else {
								doerList2.add(reader);
							}
						}
						detailAdapter.notifyDataSetChanged();
						// The root row is refreshed only when the result held at least one doer.
						if (readers.length() > 0) {
							refreshFirstItem(false);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("detaillog", readers.toString());
					break;
				// Code 301 is the request openReaders uses, 307 the hours logged or removed. A
				// non-empty reader_string becomes the title.
				case 301:
				case 305:
				case 307:
					if (!TextUtils.isEmpty(data.getStringExtra("reader_string"))) {
						teamTitle = data.getStringExtra("reader_string");
						updateTitle();
					}
					refreshFirstItem(false);
					break;
				case 304:
					// The flag is set even when the footer does not exist yet. The subtask uid is
					// taken as the first key of "success_response", and the count only grows when
					// the same addSeenId check used by subtask_add events returns true.
					detailList.setHasSubtasks(true);
					if (subtaskFooter != null) {
						try {
							JSONObject json = new JSONObject(data.getStringExtra("success_response"));
							String subtaskId = json.keys().next();
							if (detailList.addSeenId(subtaskId)) {
								((LinearLayout) subtaskFooter.findViewById(R.id.llsubtasks))
										.setVisibility(View.VISIBLE);
								detailList.setSubtaskCount(detailList.getSubtaskCount() + 1);
								((Button) subtaskFooter.findViewById(R.id.tvSubtask)).setText("See "
										+ UtilityFunctions.pluralize("subtask", detailList.getSubtaskCount(),
										false) + " - " + detailList.getSubtaskCount());
								refreshFirstItem(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
				case 306:
					// GetServerTimeActivity succeeded, so the load stored in the retry button's
					// tag is tried again.
					retryLoad();
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity) {
		// Each cast failure is rethrown as a ClassCastException with the same message, so the
		// activity must implement all three interfaces.
		super.onAttach(activity);
		try {
			activityCallback = (ValueListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement interace");
		}
		try {
			teamCallback = (ResultListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement interace");
		}
		try {
			dialogCallback = (ActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement interace");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeds the typing debounce so refreshTask measures its 10000 ms window from creation
		// until the first text change.
		lastActivityTime = ServerTime.getServerTimeMillis();
		reloadPending = false;
		errorTitle = getActivity().getString(R.string.error_message_title);
		IntentFilter filter = new IntentFilter();
		filter.addAction("duedate_changed");
		filter.addAction("date_list_update");
		filter.addAction("date_list_remove");
		filter.addAction("wb.doer.delete");
		filter.addAction("due_date_supplied");
		filter.addAction("due_date_added");
		// All six actions carry a "doer_uid" extra, and "flatview_position" picks the item in
		// detailItems. The receiver returns early when the uid is missing, the position is outside
		// the list, or the item has no doer with that uid.
		updateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String doer_uid;
				switch (intent.getAction()) {
					case "wb.doer.delete":
						doer_uid = intent.getStringExtra("doer_uid");
						break;
					case "date_list_remove":
						doer_uid = intent.getStringExtra("doer_uid");
						break;

					case "date_list_update":
						doer_uid = intent.getStringExtra("doer_uid");
						break;

					case "duedate_changed":
						doer_uid = intent.getStringExtra("doer_uid");
						break;
					case "due_date_supplied":
						doer_uid = intent.getStringExtra("doer_uid");
						break;
					case "due_date_added":
						doer_uid = intent.getStringExtra("doer_uid");
						break;
					default:
						return;
				}
				int flat_position = intent.getIntExtra("flatview_position", -1);
				if (doer_uid == null || flat_position < 0 || flat_position >= detailItems.size()) {
					return;
				}
				MessageDetail item = detailItems.get(flat_position);

				ArrayList<Assignment> doerList = item.getDoers();
				Assignment doer = null;
				int doerIndex = -1;
				int size = doerList.size();
				for (int i = 0; i < size; i++) {
					Assignment candidate = doerList.get(i);
					if (doer_uid.equals(candidate.getUserId())) {
						doer = candidate;
						doerIndex = i;
						break;
					}
				}
				if (doer == null) {
					return;
				}
				// This is the doer's own due-date list, so the cases below edit it in place.
				ArrayList<TaskStatus> DateList = doer.getDueDates();
				switch (intent.getAction()) {
					// The doer is removed, the doer count drops by one and the doer position drops
					// by that doer's getWittyUrlValue(); a position of 5 and a value of 2 become
					// 3. A non-empty "status_obj" then replaces the probable statuses, marks the
					// doer as to be decided when no doers remain, and sets score edit rights when
					// "has_score_edit_rights" is 1.
					case "wb.doer.delete":
						doerList.remove(doerIndex);
						item.setDoerCount(item.getDoerCount() - 1);
						item.setDoerPosition(item.getDoerPosition() - doer.getWittyUrlValue());
						if (intent.getStringExtra("status_obj") != null) {
							try {
								JSONObject probable_statuses = new JSONObject(
										intent.getStringExtra("status_obj"));
								if (probable_statuses != null && probable_statuses.length() > 0) {
									ArrayList<ProbableStatus> probableStatuses = new ArrayList<ProbableStatus>();
									ProbableStatus.parseAll(probable_statuses.getJSONObject("probable_statuses"),
											probableStatuses);
									item.setProbableStatuses(probableStatuses);
									if (item.getDoers().size() == 0) {
										item.setDoerToBeDecided(true);
									}

									item.setScoreEditRights(intent.getIntExtra("has_score_edit_rights", 0) == 1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					// The removed date is matched by timestamp millis. When the root's type code
					// is "e", the index found in this doer's list is removed from every doer's
					// list and each count is set to getWittyUrlValue() minus one. Otherwise only
					// this doer changes: its count and the item's position drop by one, and a doer
					// whose value reaches 0 is removed along with one from the doer count.
					case "date_list_remove": {
						Object removedDateExtra = intent.getSerializableExtra("DOERDATE");
						if (!(removedDateExtra instanceof TaskStatus)) {
							break;
						}
						TaskStatus retrived_doer_date = (TaskStatus) removedDateExtra;
						long child_uid = retrived_doer_date.getTimestampMillis();
						int dueDateIndex = findDateIndex(doer, child_uid);

						if (dueDateIndex >= 0) {
							if (detailList.getComments().get(0).getTypeCode().equals("e")) {
								for (Assignment doerLocal : doerList) {
									if (dueDateIndex >= 0) {
										doerLocal.getDueDates().remove(dueDateIndex);
										doerLocal.setCount(doerLocal.getWittyUrlValue() - 1);
									}

								}
							} else {
								DateList.remove(dueDateIndex);
								doer.setCount(doer.getWittyUrlValue() - 1);
								item.setDoerPosition(item.getDoerPosition() - 1);
								if (doer.getWittyUrlValue() == 0) {
									doerList.remove(doer);
									item.setDoerCount(item.getDoerCount() - 1);
								}

							}
						}
						if (intent.getStringExtra("status_obj") != null) {
							try {
								JSONObject probable_statuses = new JSONObject(
										intent.getStringExtra("status_obj"));
								if (probable_statuses != null && probable_statuses.length() > 0) {
									ArrayList<ProbableStatus> probableStatuses = new ArrayList<ProbableStatus>();
									ProbableStatus.parseAll(probable_statuses.getJSONObject("probable_statuses"),
											probableStatuses);
									item.setProbableStatuses(probableStatuses);
									if (item.getDoers().size() == 0) {
										item.setDoerToBeDecided(true);
									}
									item.setScoreEditRights(intent.getIntExtra("has_score_edit_rights", 0) == 1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
						break;
					// A matched date is replaced. With no match, the new date replaces index 0
					// only when the first date's status type is "due_date_not_set".
					case "date_list_update": {
						Object updatedDateExtra = intent.getSerializableExtra("DOERDATE");
						if (!(updatedDateExtra instanceof TaskStatus)) {
							break;
						}
						TaskStatus retrived_doer_date = (TaskStatus) updatedDateExtra;
						long child_uid = retrived_doer_date.getTimestampMillis();
						int dueDateIndex = findDateIndex(doer, child_uid);
						if (dueDateIndex >= 0) {
							DateList.set(dueDateIndex, retrived_doer_date);
						} else {
							if (doer.getDueDates().size() > 0
									&& doer.getDueDates().get(0).getStatusType().equals("due_date_not_set")) {
								DateList.set(0, retrived_doer_date);
							}

						}
					}
						break;

					// For an "e" root, the whole doer list is replaced by the "doer_list" extra;
					// otherwise the date whose timestamp equals "date_uid" is replaced, and
					// nothing changes when none matches.
					case "duedate_changed": {
						long duedate_uid = intent.getLongExtra("date_uid", 0);
						intent.getIntExtra("doerdate_position", -1);
						TaskStatus child_date = (TaskStatus) intent.getSerializableExtra("date");
						if (detailList.getComments().get(0).getTypeCode().equals("e")) {
							item.setDoers((ArrayList<Assignment>) intent.getSerializableExtra("doer_list"));
						} else {
							int date_index = findDateIndex(doer, duedate_uid);
							if (date_index >= 0) {
								DateList.set(date_index, child_date);
							}
						}
					}
						break;
					case "due_date_supplied":
					case "due_date_added": {
						// A first entry whose doer date uid is "due_date_not_set" is dropped
						// before the new date is appended, and the doer's count is set to
						// getWittyUrlValue() plus one.
						if (DateList.size() > 0 && TextUtils.equals(DateList.get(0).getDoerDateUid(), "due_date_not_set")) {
							DateList.remove(0);
						}
						TaskStatus newDoerDates = (TaskStatus) intent.getSerializableExtra("date");
						DateList.add(newDoerDates);
						doer.setCount(doer.getWittyUrlValue() + 1);
					}
						break;
				}

				// Every handled action ends by redrawing the list and the root's subject.
				detailAdapter.notifyDataSetChanged();
				refreshFirstItem(false);
			}

		};
		getActivity().registerReceiver(updateReceiver, filter);
		mentionUsers = new ArrayList<>();
		hashtagSuggestions = new ArrayList<>();
		// socket_push_off for "witty" restarts polling; socket_push_on stops polling and fetches
		// once so nothing missed in the gap is lost. socket_opened and socket_closed are in the
		// filter but match neither test.
		socketReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("socket_push_off") && (intent.getStringExtra("which").equals("witty"))) {
					Log.i("action detail", "socket push off... both socket");
					startPolling();
				}
				if (intent.getAction().equals("socket_push_on")) {
					Log.i("action detail", "socket push on... calling API once");
					stopPolling();
					fetchLiveView();
				}
			}
		};
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("socket_opened");
		filter1.addAction("socket_closed");
		filter1.addAction("socket_push_off");
		filter1.addAction("socket_push_on");
		// This receiver is registered on the application's broadcast manager, not on the activity,
		// and onDestroy unregisters it from the same place.
		WBApplication.getBroadcastManager().registerReceiver(socketReceiver, filter1);
		// mentionAdapter is built here because initViews, called later from onCreateView, hands
		// its tag adapter to the message box.
		mentionAdapter = new TagTextProcessor(getActivity());
		mentionAdapter.initTagAdapter(R.layout.person_layout, mentionUsers);
		mentionAdapter.initSuggestionAdapter(R.layout.person_layout, hashtagSuggestions);
	}

	/**
	 * A linear scan that returns the first date whose timestamp millis equal child_uid, or -1 for
	 * no match or an empty list. For millis 100, 200 and 200 and a child_uid of 200, the result is
	 * 1.
	 */
	public int findDateIndex(Assignment doer, long child_uid) {
		int dueDateIndex = -1;
		ArrayList<TaskStatus> DateList = doer.getDueDates();
		int count = DateList.size();
		for (int i = 0; i < count; i++) {
			if (DateList.get(i).getTimestampMillis() == child_uid) {
				dueDateIndex = i;
				break;
			}
		}
		return dueDateIndex;
	}

	/**
	 * clear filter item
	 */
	public void clearServerFilter() {
		JSONObject items = ApiRequests.saveServerFilters(getContext(), "");
		new ApiRequest<JSONObject>(getContext(), items, "witty", new ServerFilterListener());
	}

	public class ServerFilterListener implements ResponseCallback {
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}
		public void handleSuccess(JSONObject response) {
			Logger.logInfo("ActionDetailFragment", "onAsyncRequestCompleted ServerFilterListener");
		}

		public void handleError(ApiError error) {
			Logger.logInfo("ActionDetailFragment", "onAsyncRequestError ServerFilterListener");
		}

	}

	/**
	 * Each unregistration matches the registrar used in onCreate: updateReceiver on the activity,
	 * socketReceiver on the application broadcast manager. The shared live view registry is
	 * cleared as well.
	 */
	@Override
	public void onDestroy() {
		System.out.println("ActionDetailFragment onDestroy");

		liveViewManager.clear();
		getActivity().unregisterReceiver(updateReceiver);
		WBApplication.getBroadcastManager().unregisterReceiver(socketReceiver);

		WebSocketCallback.getInstance().removePushListener("live_view");
		WebSocketCallback.getInstance().removePushListener("muted_status");
		WebSocketCallback.getInstance().setLiveViewTaskUid("");

		stopPolling();
		if (AppSettings.isStrictMode()) {
			clearServerFilter();
		}
		super.onDestroy();
	}

	/**
	 * A process-wide registry taken from UniqueStringRegistry.getInstance(), cleared on pull to
	 * refresh and on destroy.
	 */
	private UniqueStringRegistry liveViewManager = UniqueStringRegistry.getInstance();
	/**
	 * True while the chat has no server message yet. It comes from the "empty_chat" extra or saved
	 * state, and is cleared by a successful chat post or by the attachment result with code 2.
	 */
	private boolean emptyChat = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The intent value is read first and then overridden by saved state, so a chat that got
		// its first message keeps emptyChat false across recreation.
		emptyChat = getActivity().getIntent().getBooleanExtra("empty_chat", false);
		fromTrash = getActivity().getIntent().getBooleanExtra("from-trash-list", false);
		if (savedInstanceState != null) {
			emptyChat = savedInstanceState.getBoolean("empty_chat", false);
		}
		layoutInflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_action_detail_view, container, false);
		footerView = inflater.inflate(R.layout.progress_bar_footer, null);
		// adjustFooterHeight is called before initViews, but its runnable is posted, so
		// detailAdapter is set by the time it runs.
		adjustFooterHeight();
		initViews(rootView, footerView);
		fetchLiveView();
		WebSocketCallback.getInstance().addPushListener(new LiveViewListener(), "live_view");
		WebSocketCallback.getInstance().addPushListener(new MutedStatusListener(), "muted_status");
		WebSocketCallback.getInstance().setLiveViewTaskUid(getActivity().getIntent().getStringExtra("Message_ID"));
		setHasOptionsMenu(true);
		// The clipboard is only fetched here; onResume, which runs after this, adds the listener.
		clipboard = (ClipboardManager) getActivity().getSystemService("clipboard");

		return rootView;
	}

	/**
	 * The footer is stretched to the root's height so it fills the screen while the list is empty;
	 * rows that came before the first layout keep it wrapped. The method reposts itself until the
	 * footer has layout params.
	 */
	public void adjustFooterHeight() {
		footerView.post(new Runnable() {
			@Override
			public void run() {
				final ViewGroup.LayoutParams params = footerView.getLayoutParams();
				if (params != null) {
					params.height = detailAdapter.getCount() > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : rootView.getHeight();
					footerView.requestLayout();
				} else {
					adjustFooterHeight();
				}
			}
		});
	}

	/**
	 * Update visibility of the post bar
	 */
	public void updatePostBarVisibility() {
		// With an empty list the bar keeps its current visibility; otherwise a deleted or purged
		// root hides it.
		if (detailItems.size() > 0) {
			MessageDetail messageItem = detailItems.get(0);
			if (messageItem.isDeleted() || messageItem.isPurged()) {
				postBar.setVisibility(View.GONE);
			} else {
				postBar.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * With rows present the footer wraps its content, reposting itself until it has layout params.
	 * With no rows it falls back to adjustFooterHeight, which stretches it to the root's height.
	 */
	public void updateFooterHeight() {
		if (detailAdapter.getCount() > 0) {
			final ViewGroup.LayoutParams params = footerView.getLayoutParams();
			if (params == null) {
				footerView.post(new Runnable() {
					@Override
					public void run() {
						updateFooterHeight();
					}
				});
			} else {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

				footerView.requestLayout();
			}
		} else {
			adjustFooterHeight();
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// Read before reloadDetail so the first successful load can use it and then clear it.
		scrollToBottom = getActivity().getIntent().getBooleanExtra("scroll_to_bottom", false);
		reloadDetail(false);

		updateTitle();
	}

	/**
	 * A "readers" extra marks a chat, titled with R.string.message. A refresh of a chat that is
	 * still empty asks for chat details for the stored readers directly, without loadMessages
	 * adding a placeholder root; other chat loads go through loadMessages. Any other thread loads
	 * its "Message_ID" as a "detail" request.
	 */
	public void reloadDetail(boolean empty) {
		Bundle extras = getActivity().getIntent().getExtras();
		String msgId = getActivity().getIntent().getStringExtra("Message_ID");
		if (extras.containsKey("readers")) {
			teamTitle = getString(R.string.message);
			if (empty && emptyChat) {
				ApiRequests.getMessageChatDetails(getActivity(), reader,
						new LoadDetailListener(null, "load_chat_local_type"));
			} else {
				loadMessages(null, "load_chat_local_type");
			}
		} else {
			loadMessages(msgId, "detail");
		}
	}

	public void showSeparator() {
		if (separatorView != null) {
			separatorView.setVisibility(View.VISIBLE);
			scrollToBottom();
		}
	}

	public void hideSeparator() {
		if (separatorView != null) {
			separatorView.setVisibility(View.GONE);
		}
	}

	public void initViews(View mainView, View footerView) {
		separatorView = mainView.findViewById(R.id.seperator_view);
		postBar = mainView.findViewById(R.id.layout_message_post);
		// A fresh CommentThread is made here and detailItems aliases its comment list, so this
		// must run before anything reads either.
		detailList = new CommentThread();
		detailItems = detailList.getComments();
		retryButton = (Button) footerView.findViewById(R.id.btn_list_retry);
		retryButton.setVisibility(View.GONE);
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retryLoad();
			}

		});

		swipeRefresh = (SwipeRefreshLayout) mainView.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		UtilityFunctions.setSwipeRefreshColors(swipeRefresh);
		showRootTask = getActivity().getIntent().getBooleanExtra("showRootTask", true);
		teamDetailsRequired = getActivity().getIntent().getBooleanExtra("team_details_required", false);
		messageId = getActivity().getIntent().getStringExtra("Message_ID");
		teamTitle = getActivity().getIntent().getStringExtra("Team_name");
		teamCategory = getActivity().getIntent().getStringExtra("Team_category");
		userName = getActivity().getIntent().getExtras().getString("user_name", null);
		// The anonymous adapter forwards its progress calls to progressVisible, which skips the
		// indicator during a swipe refresh, and its refreshData marks a reload as pending and
		// updates the post bar.
		detailAdapter = new ActionDetailAdapter(getActivity(), detailList, messageId, teamCallback, this) {
			@Override
			public void setProgressVisible(boolean visible) {
				progressVisible(visible);
			}

			@Override
			public void refreshData() {
				reloadPending = true;
				updatePostBarVisibility();

			}
		};
		detailAdapter.setShowHeader(showRootTask);
		detailAdapter.setListener(this);
		detailAdapter.setDetailCallback(this);
		progressView = (WBProgressView) mainView.findViewById(R.id.flatview_progress_bar);
		listView = (ListView) mainView.findViewById(R.id.flatview_lst_details);
		listView.addFooterView(footerView);
		listView.setFooterDividersEnabled(false);
		listView.setAdapter(detailAdapter);
		attachButton = (ImageView) mainView.findViewById(R.id.messagebox_iv_attachemnt);
		attachButton.setOnClickListener(this);
		messageBox = (WbAutoCompleteForTag) mainView.findViewById(R.id.messagebox_et);
		messageBox.setWhichScreen(11);
		Logger.logInfo("autocomplete", "setWhichScreen : 11");
		messageBox.addTextChangedListener(messageWatcher);
		messageBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object contact = parent.getAdapter().getItem(position);
				messageBox.addObject(contact);
			}
		});
		// On Done, the text is split at commas and the last piece is trimmed. A valid email
		// becomes a token Contact that has only that email. Then the text is cut from the start
		// when no comma remains, or from two characters past the last comma, the comma and one
		// space. "".split(",") gives one empty piece, so the length check fails only for text made
		// solely of commas, for which split returns no pieces.
		messageBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_DONE) {

					String[] emails = messageBox.getEditableText().toString().split(",");

					if (emails.length > 0) {
						String email = emails[emails.length - 1].trim();
						if (ValidationFunctions.isValidEmail(email)) {
							Contact contact = new Contact("", "", "", null,
									null, null, email);

							messageBox.addObject(contact);
							if (messageBox.getText().toString().lastIndexOf(",") < 0) {
								messageBox.getEditableText().replace(
										messageBox.getText().toString()
												.lastIndexOf(",") + 1,
										messageBox.getText().toString().length(), "");
							} else {
								messageBox.getEditableText().replace(
										messageBox.getText().toString()
												.lastIndexOf(",") + 2,
										messageBox.getText().toString().length(), "");
							}
							return true;
						} else {
							return false;
						}
					} else {
						return false;
					}

				}
				return false;
			}
		});

		// The watcher is attached on gaining focus and removed on losing it, so text set while the
		// box is unfocused starts no autocomplete.
		messageBox.setOnFocusChangeListener(new View.OnFocusChangeListener()

		{
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					messageBox.addTextChangedListener(messageWatcher);
				} else {
					messageBox.removeTextChangedListener(messageWatcher);
				}
			}
		});

		// The box starts on the tag adapter; the two suggestion listeners switch between the tag
		// and the suggestion adapter as results arrive.
		messageBox.setAdapter(mentionAdapter.getTagAdapter());
		messageBox.setTokenListener(this);
		messageBox.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.None);

		sendButton = (Button) mainView.findViewById(R.id.messagebox_btn_post);
		sendButton.setOnClickListener(this);
		Log.d("onclick", "initViews comment");
	}

	/**
	 * The tag bundle is the one stored by loadMessages while waiting for server time or by
	 * LoadDetailListener.handleError. A purged root shows the purged message instead of reloading.
	 */
	private void retryLoad() {
		retryButton.setVisibility(View.GONE);
		Bundle params = (Bundle) retryButton.getTag();
		if (isPurged()) {
			errorView.showErrorText(getString(R.string.message_purged));
		} else {
			loadMessages(params.getString("Message_ID"), params.getString("Request_Type"));
		}
	}

	/**
	 * The root's purged flag marks a purged thread, the same flag bindItemView labels as purged.
	 */
	private boolean isPurged() {
		return detailItems != null && detailItems.size() > 0 && detailItems.get(0) != null
				&& detailItems.get(0).isPurged();
	}

	private void loadTeamInfo(String uid) {
		// Asks for the readers of uid; TeamInfoListener turns the reply into the title and
		// subtitle.
		JSONObject query = ApiRequests.getTaskReaders("", "both", uid, 3, 3, true);
		new ApiRequest<JSONObject>(getActivity().getApplicationContext(), query, "witty", new TeamInfoListener());
	}

	/**
	 * While server time is 0, the uid and request type are stored in the retry button's tag and
	 * server time is fetched; RetryLoadListener then calls this method again with the stored
	 * values.
	 */
	private void loadMessages(String uid, String requestType) {
		if (ServerTime.serverTimeMillis == 0) {
			Bundle bundle = new Bundle();
			bundle.putString("Message_ID", uid);
			bundle.putString("Request_Type", requestType);
			retryButton.setTag(bundle);
			new ServerTimeRequest(getActivity(), new RetryLoadListener()).fetchServerTime();
		} else {
			if (messageId != null && teamDetailsRequired) {
				loadTeamInfo(messageId);
			}

			if (requestType.equals("load_chat_local_type")) {
				reader = getActivity().getIntent().getStringExtra("readers");
				// An empty chat makes no request. It adds a local root placeholder with a
				// generated pch id that the first post later overwrites with the server uid.
				if (emptyChat) {
					MessageDetail item = new MessageDetail(detailList);
					item.setPchId(UtilityFunctions.generateUniqueKey());
					detailList.getComments().add(item);
					detailAdapter.notifyDataSetChanged();
					updateFooterHeight();
					showAcceptedState();

				} else {
					progressVisible(true);
					ApiRequests.getMessageChatDetails(getActivity(), reader, new LoadDetailListener(null,
							requestType));
				}
			} else {
				progressVisible(true);
				// "prev" and "next" page 25 items and every other request type 5; loadPrevious,
				// for example, asks for 25. The typing refresh is cancelled here, and a successful
				// load reschedules it.
				int limit = (requestType.equals("prev") || requestType.equals("next")) ? 25 : 5;
				cancelRefresh();
				JSONObject params = ApiRequests.getMessageDetails(uid, requestType, limit, fromTrash);
				new ApiRequest<JSONObject>(getActivity(), params, "witty", new LoadDetailListener(uid, requestType));
			}
		}
	}

	@Override
	public void onRefresh() {
		// The registry is cleared before the reload. A purged root stops the spinner and shows the
		// purged message, with no request.
		liveViewManager.clear();
		if (isPurged()) {
			swipeRefresh.setRefreshing(false);
			errorView.showErrorText(getString(R.string.message_purged));
		} else {
			reloadDetail(true);
		}
	}

	public boolean hasSelectedUsers() {
		return (replyFragment != null) && replyFragment.isVisible()
				&& replyFragment.getAttachments().size() > 0;
	}

	/**
	 * Send disables the send and attach buttons and links the body before markup. Hashtag markup
	 * runs before tag markup, and more than 15 tags after markup are refused before any local item
	 * exists: 16 is rejected and 15 is sent. The local item is appended before the listener is
	 * built, since the listener finds it by uid.
	 */
	@Override
	public void onClick(View v) {

		if (v == sendButton) {
			Log.d("onclick", "comment");
			messageBox.requestFocus();
			messageBox.setFocusableInTouchMode(true);
			UtilityFunctions.showKeyboard(getContext(), messageBox);

			sendButton.setEnabled(false);
			setShowSendWhenEmpty(false);
			attachButton.setEnabled(false);
			String text = linkify(messageBox.getText().toString());


			// A still-empty chat is posted as a new "ch" task addressed to the stored readers
			// JSON; otherwise the text becomes a comment whose parent is the root's uid.
			if (emptyChat) {
				pendingMessageUid = UtilityFunctions.generateUniqueKey();
				text = mentionAdapter.applyHashtagMarkup(text);
				text = mentionAdapter.applyTagMarkup(text);
				if (mentionAdapter.getTagCount() > 15) {
					Logger.logInfo("hashtag Limit", " error : " + mentionAdapter.getTagCount());
					errorView.showErrorMessage(errorTitle, getString(R.string.flatview_hashtag_validation));
					enableComposer();
					return;
				}

				MessageDetail item = createLocalItem(text);
				detailList.appendComment(item);
				detailAdapter.notifyDataSetChanged();
				try {
					pendingJson = ApiRequests.addTask(pendingMessageUid, null, text, new JSONObject(reader), null,
							null, false, null, null, 0, "ch", null, null, false, false, null);
					new ApiRequest<JSONObject>(getActivity(), pendingJson, "witty", new PostChatListener(
							pendingMessageUid, pendingJson));
				} catch (JSONException e) {

					e.printStackTrace();
				}

			} else {
				pendingMessageUid = UtilityFunctions.generateUniqueKey();

				text = mentionAdapter.applyHashtagMarkup(text);
				text = mentionAdapter.applyTagMarkup(text);
				if (mentionAdapter.getTagCount() > 15) {
					Logger.logInfo("hashtag Limit", " error : " + mentionAdapter.getTagCount());
					errorView.showErrorMessage(errorTitle, getString(R.string.flatview_hashtag_validation));
					enableComposer();
					return;
				}
				Log.d("onclick", "comment : " + text);
				MessageDetail item = createLocalItem(text);

				detailList.appendComment(item);
				detailAdapter.notifyDataSetChanged();

				pendingJson = ApiRequests
						.addMessage(text, getParentMessageUid(), pendingMessageUid, (JSONObject) null);
				new ApiRequest<JSONObject>(getActivity(), pendingJson, "witty", new PostCommentListener(
						pendingMessageUid, pendingJson));

			}
			// Clearing the text triggers the watcher again. Only the send button is re-enabled
			// here; attach stays disabled until a post listener or enableComposer turns it back
			// on.
			scrollToBottom();
			messageBox.getObjects().clear();
			messageBox.getText().clear();
			sendButton.setEnabled(true);
			pendingMentions.clear();
		} else if (v == attachButton) {
			showAttachmentDialog();
		}
	}

	/**
	 * The dialog is built with the root's uid and the current text. Its target request code, 2 for
	 * an empty chat or 1 otherwise, decides which onActivityResult branch handles its result.
	 */
	private void showAttachmentDialog() {
		Log.d("onclick", "comment");
		UtilityFunctions.hideKeyboard(getActivity());
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.setTransition(4097);
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack((String) null);

		// Create and show the dialog.
		Bundle bundle = new Bundle();
		String text = messageBox.getText().toString();
		bundle.putString("parent_msg_uid", getParentMessageUid());
		bundle.putString("message_body", text);
		replyFragment = CommentAttachmentFragment.newInstance(bundle);

		if (emptyChat) {
			replyFragment.setTargetFragment(this, 2);

			bundle.putString("readers", reader);
		} else {
			replyFragment.setTargetFragment(this, 1);
		}
		showFragment(replyFragment);
	}

	/**
	 * The select-users screen goes into R.id.container and on the back stack, and submitComment
	 * later pops it with onBackPressed.
	 */
	private void showSelectUsers() {
		selectUsersFragment = new SelectUsersFragment();
		fragmentTransaction = beginTransaction();
		fragmentTransaction.add(R.id.container, selectUsersFragment, selectUsersFragment.toString());
		fragmentTransaction.addToBackStack(getClass().toString());
		fragmentTransaction.commit();
	}

	/**
	 * Begin a fragment transaction with the fade animations
	 *
	 * @return FragmentTransaction
	 */
	public FragmentTransaction beginTransaction() {
		fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

		fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);

		return fragmentTransaction;
	}

	/**
	 * Needs a loaded list, since get(0) on an empty list throws.
	 */
	private String getParentMessageUid() {
		return detailItems.get(0).getMessageUid();
	}

	/**
	 * Uses the pendingMessageUid field as the uid, so each caller sets that field first.
	 */
	private MessageDetail createLocalItem(String description) {
		MessageDetail item = new MessageDetail(detailList);
		item.setBody(description);
		item.setMessageUid(pendingMessageUid);
		item.markNew();
		item.isPending = true;
		item.isNew = true;
		return item;
	}

	/**
	 * The fragment goes into fragment_container on the back stack. The activity is told the
	 * selection view opened, and the codes 1 and 2 in onActivityResult tell it the view closed.
	 */
	private void showFragment(Fragment fragment) {
		FragmentTransaction ft1 = getFragmentManager().beginTransaction();
		ft1.add(R.id.fragment_container, fragment);
		ft1.setTransition(4097);
		ft1.addToBackStack((String) null);
		ft1.commit();
		dialogCallback.onSelectionViewOpened();
	}

	/**
	 * While the swipe refresh spinner shows, this call does nothing, so only one loading indicator
	 * appears; it is skipped as well when the fragment has no activity.
	 */
	private void progressVisible(boolean visible) {
		if (!swipeRefresh.isRefreshing()) {
			if (getActivity() != null) {
				progressView.setLoading(visible, getActivity());
			}
		}
	}

	@Override
	public void loadPrevious() {

		// Index 1 is the first comment after the root, so this needs at least two items; loadNext
		// anchors on the last item instead.
		loadMessages(detailItems.get(1).getMessageUid(), "prev");
	}

	@Override
	public void loadNext() {
		loadMessages(detailList.getLastItem().getMessageUid(), "next");
	}

	@Override
	public void onShareItem(MessageDetail item) {
		currentItem = item;
		// The activity is told a sub view opened before the select-users screen is added.
		teamCallback.onSubViewOpened();
		showSelectUsers();
	}

	/**
	 * Send the current item to the selected contacts or team.
	 * When the item body is not complete it is requested first.
	 *
	 * @param pending contacts
	 * @param team    team
	 */
	public void sendTeamMessage(ArrayList<Contact> pending, WBTeam team) {
		progressVisible(true);
		// An item marked view-more lacks its full body, so it is fetched first and
		// TeamSendListener finishes the send; otherwise the known body is sent with hasPending as
		// the images flag.
		if (currentItem.isViewMore()) {
			JSONObject items = ApiRequests.getMessageViewMore(currentItem.getMessageUid());
			new ApiRequest<JSONObject>(getActivity(), items, "witty", new TeamSendListener(pending, team));
		} else {
			submitComment(pending, team, currentItem.hasPending(), currentItem.getBody(), null);
		}
	}

	/**
	 * Send the htmlBody to pending users, attaching the item's files first when needed
	 *
	 * @param pending   contacts to send to, may be null
	 * @param team      team to send to, may be null
	 * @param hasImages whether inline images need file entries
	 * @param htmlBody  body of the post
	 * @param images    map of attached images
	 */
	private void submitComment(ArrayList<Contact> pending, WBTeam team, boolean hasImages,
			String htmlBody, HashMap<String, MediaItem> images) {
		// With no attachments and no images, the body goes out directly with no file list.
		// Otherwise the files are entered under the assignee's id and magic word, or the current
		// user's magicWord2 when the assignee has none, and FileEntryListener rewrites the body
		// once the entries arrive.
		if (currentItem.getAttachments().size() <= 0 && !hasImages) {
			sendWithImages(pending, team, null, htmlBody);
		} else {
			String reader_id = currentItem.assignee.getUserId();
			String reader_magic_id = currentItem.assignee.getMagicWord();
			JSONObject requestJson = ApiRequests.attachFileFromLibrary(reader_id,
					reader_magic_id == null ? AppSettings.getCurrentUser().magicWord2 : reader_magic_id,
					currentItem.buildPostBody(images != null ? images.values() : null));
			new ApiRequest<JSONObject>(getContext(), requestJson,
					"witty", new FileEntryListener(pending, team, htmlBody, images));
		}
		// The select-users screen is popped right after the request starts, before any reply.
		getActivity().onBackPressed();
	}

	@Override
	public void onFileSelected(FileItem item) {
		if (attachmentDownloader == null) {
			attachmentDownloader = new DownloadHelper(rootView);
		}
		// The first cached attachment record for the entry supplies the file name. When that file
		// exists on external storage it opens directly; otherwise it is downloaded, and a missing
		// storage permission is requested with code 3, showing the rationale snackbar first when
		// the system asks for one.
		List<AttachmentDetail> files = WBApplication.getInstance().getDao().getAttachmentDetailDao().findByEntryUid(item.getUid());
		String object_value = null;
		if (files != null && files.size() > 0) {
			object_value = files.get(0).getFileName();
		}
		File file = null;

		if (object_value != null) {
			file = AttachmentPicker.findExternalFile(object_value, getActivity());

		}
		if (file == null) {
			if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
				attachmentDownloader.download(item);
			} else {
				pendingAttachment = item;
				if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
					Snackbar.make(rootView, R.string.permission_download_file_rationale, -2)
							.setAction(R.string.ok, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									ActionDetailFragment.this.requestPermissions(
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
								}
							}).show();
				} else {
					requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
				}
			}
		} else {
			DownloadHelper.openFile(Uri.fromFile(file).toString(), getActivity());
		}
	}

	/**
	 * Collect the inline images of the body whose source starts with the given prefix, keyed by file name
	 */
	public static HashMap<String, MediaItem> extractImages(String html, String urlPrefix) {
		List nodes = HtmlSpanner.createHtmlCleaner().clean(html).getElementListByName("img", true);
		HashMap<String, MediaItem> images = new HashMap<>();
		for (TagNode node : (List<TagNode>) nodes) {
			String src = node.getAttributeByName("src");
			if (src != null && src.startsWith(urlPrefix)) {
				int slashIndex;
				int dotIndex;
				if (src != null) {
					slashIndex = src.lastIndexOf("/");
					dotIndex = src.lastIndexOf(".");
				} else {
					dotIndex = 0;
					slashIndex = 0;
				}
				String imageId = null;
				if (dotIndex >= slashIndex && dotIndex != -1 && slashIndex != -1) {
					imageId = src.substring(slashIndex + 1, dotIndex);
				}
				images.put(imageId, new MediaItem(imageId, src, node.getAttributeByName("height"), node.getAttributeByName("width")));
			}
		}
		return images;
	}

	private class TeamSendListener implements ResponseCallback{
		private final ArrayList<Contact> pending;
		private final WBTeam team;

		public TeamSendListener(ArrayList<Contact> pending, WBTeam team) {
			this.pending = pending;
			this.team = team;
		}

		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object) throws JSONException {
			handleSuccess((JSONObject) object);
		}

		/**
		 * The full body's images are collected with the thread's witty url as the prefix, and a
		 * non-empty map turns on file entry creation in submitComment.
		 */
		public void handleSuccess(JSONObject message) throws JSONException {
			String body = message.getString("message_body");
			HashMap<String, MediaItem> images = extractImages(body, detailList.getWittyUrl());
			submitComment(pending, team, images.size() > 0, body, images);
		}

		public void handleError(ApiError error) {
			progressVisible(false);
			errorView.showErrorMessage(errorTitle, error.message);
		}
	}


	private void sendWithImages(ArrayList<Contact> pending, WBTeam team, JSONObject fileList,
			String htmlBody) {
		JSONObject message_parts = new JSONObject();
		MessageDetail item = currentItem;
		// A non-empty subject is prepended as a summary paragraph, so a subject "Plan" gives
		// "<p>Summary - Plan</p><br/>" followed by the body.
		if (!TextUtils.isEmpty(item.getSubjectText())) {
			htmlBody = "<p>Summary - " + item.getSubjectText() + "</p><br/>" + htmlBody;
		}
		try {

			// A pinned team becomes a single part "0" holding is_team and the team uid; otherwise
			// the readers JSON is built from the pending contacts. SendResultListener keeps these
			// parts to open the conversation.
			if (team != null && team.isPinned()) {
				JSONObject params = new JSONObject();
				params.put("is_team", 1);
				params.put("team_uid", team.getUid());
				message_parts.put("0", params);
			} else {
				message_parts = CreateTaskFragment.buildReadersJson((List) pending);
			}
			JSONObject request = ApiRequests.createTaskAddRequest(htmlBody, message_parts, fileList, item.getMessageUid());
			new ApiRequest<JSONObject>(getActivity(), request, "witty", new SendResultListener(message_parts));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private class FileEntryListener implements ResponseCallback {
		private final ArrayList<Contact> pending;
		private final WBTeam team;
		private final HashMap<String, MediaItem> images;
		private String body;

		public FileEntryListener(ArrayList<Contact> pending, WBTeam team, String body,
				HashMap<String, MediaItem> images) {
			this.pending = pending;
			this.team = team;
			this.body = body;
			// With no map supplied, which is the case when the item needed no full body fetch, the
			// item's own pending images are used.
			this.images = images == null ? currentItem.getPending() : images;
		}

		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object) throws JSONException {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject fileEntries) throws JSONException {

			// Only the first key of file_entry_list is read, and its entries are keyed "0" to
			// "n-1". An inline entry swaps the url of the image stored under old_uid for its
			// thumbnail url in the body and adds its size info. Every entry becomes an object with
			// uid and is_inline under the same index; entry "0" inline with old_uid "abc", for
			// example, changes the url of image "abc".
			JSONObject subitems = fileEntries.getJSONObject("file_entry_list");
			Iterator<String> iter = subitems.keys();
			JSONObject entries = subitems.getJSONObject(iter.next());
			JSONObject inlines = new JSONObject();
			for (int i = 0; i < entries.length(); ++i) {
				JSONObject entry = entries.getJSONObject("" + i);
				int isInline = entry.getInt("is_inline");
				JSONObject obj = new JSONObject();
				if (isInline == 1) {
					String oldUid = entry.getString("old_uid");
					String thumbnailUrl = entry.getString("thumbnail_url");
					MediaItem image = images.get(oldUid);
					body = body.replace(image.getUrl(), thumbnailUrl);
					image.addSizeInfo(obj);
				}
				obj.put("uid", entry.getString("uid"));
				obj.put("is_inline", isInline);
				inlines.put("" + i, obj);
			}
			sendWithImages(pending, team, inlines, body);
		}

		public void handleError(ApiError error) {
			errorView.showErrorResponse(error);
			progressVisible(false);
		}
	}

	private class MutedStatusListener implements ResponseCallback {
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object) throws JSONException {
			handleSuccess((JSONObject) object);
		}

		/**
		 * Keys are team uids when is_team is 1, matched against the thread's team and shown as the
		 * muted or plain subject header; otherwise they are message ids matched against the
		 * "Message_ID" extra, which set the root's muted flag. Errors are ignored.
		 */
		public void handleSuccess(JSONObject jsonObject) throws JSONException {
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				boolean isM = jsonObject.getJSONObject(key).getInt("is_muted") == 1;
				boolean isT = jsonObject.getJSONObject(key).optInt("is_team", 0) == 1;
				if (isT) {
					if (detailList.getTeamUid() != null && detailList.getTeamUid().equals(key)) {
						if (isM) {
							refreshSubjectHeader(true);
						} else {
							refreshSubjectHeader(false);
						}
					}
				} else {
					if (key.equals(getActivity().getIntent().getStringExtra("Message_ID"))) {
						detailList.getComments().get(0).setMuted(isM);
						if (isM) {
							refreshFirstItem(true);
						} else {
							refreshFirstItem(false);
						}
					}
				}
			}
		}

		public void handleError(ApiError error) {
		}
	}

	private class LiveViewListener implements ResponseCallback {
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		/**
		 * Handles both polled batch responses and web socket "live_view" pushes. Only a response
		 * with "live_view" and "details" changes anything, and its timestamp becomes the base for
		 * the next fetch. users_list is parsed before the event loop so later events resolve users
		 * from detailList.users.
		 */
		public void handleSuccess(JSONObject response) {
			try {
				loading = false;
				boolean insertSeparator = false;
				if (response.has("live_view")) {
					if (response.has("timestamp")) {
						detailList.setTimestamp(response.getLong("timestamp"));
					}
					JSONObject liveView = response.getJSONObject("live_view");
					if (liveView.has("details")) {
						JSONObject subitems = liveView.getJSONObject("details");
						Iterator<String> keys = subitems.keys();
						if (subitems.has("users_list")) {
							detailList.parseKeyedObjects(subitems.getJSONObject("users_list"));
						}
						while (keys.hasNext()) {
							String key = keys.next();
							JSONObject obj = subitems.getJSONObject(key);
							// With a response id of "-1", each appended comment also gets a "read"
							// reaction.
							boolean markRead = response.getString("id").equals("-1");
							if (key.equals("message_add")) {
								// The event is parsed into a throwaway thread with the same url
								// and thread id. A comment is appended only when its uid is new,
								// it is neither isToday nor isNotified, and its parent is the
								// root.
								CommentThread thread = new CommentThread();
								thread.setWittyUrl(detailList.getWittyUrl());
								thread.setThreadId(detailList.getThreadId());
								thread.applyResponse(obj, "m");
								int commentCount = thread.getComments().size();
								boolean added = false;
								int delta = 0;
								if (commentCount > 0) {
									for (int msg = 0; msg < commentCount; ++msg) {
										MessageDetail message = thread.getComments().get(msg);
										if (!detailList.getUidList().contains(message.getMessageUid())
												&& !message.isToday
												&& !message.isNotified
												&& detailList.getComments().get(0).getMessageUid()
												.equals(message.getParentUid())) {
											detailList.appendComment(message);
											// Only unread comments count toward the unread
											// header. For example, three appended comments of
											// which one is read give a delta of 2.
											if (!message.isRead()) {
												++delta;
											}
											if (markRead) {
												detailAdapter.requestReaction("read", false,
														message.getMessageUid());
											}
											added = true;
										}
									}
								}
								if (added) {
									detailList.updateUnreadHeader(delta, 2);
									Log.e("detaillog", "new comment added" + delta);
									scrollToBottom();
								}
							} else if (key.equals("message_restore")) {
								// Only items already in the list and currently deleted are
								// replaced, and the replacement keeps the local isNew and
								// isPending flags.
								CommentThread thread = new CommentThread();
								thread.setWittyUrl(detailList.getWittyUrl());
								thread.setThreadId(detailList.getThreadId());
								thread.applyResponse(obj, "detail");
								int commentCount = thread.getComments().size();
								if (commentCount > 0) {
									for (int msg = 0; msg < commentCount; ++msg) {
										if (thread.getComments().get(msg).isToday
												|| thread.getComments().get(msg).isNotified) {
											continue;
										}
										String uid = thread.getComments().get(msg).getMessageUid();
										MessageDetail message = detailList.findItem(uid);
										if (message != null && message.isDeleted()
												&& detailList.getUidList().contains(uid)) {
											MessageDetail livemessage = thread.getComments().get(msg);
											livemessage.isNew = message.isNew;
											livemessage.isPending = message.isPending;
											int commentIndex = detailList.findIndex(uid);
											if (commentIndex >= 0) {
												detailList.replaceComment(commentIndex, livemessage);
											}
										}
									}
								}
							} else if (key.equals("subtask_add")) {
								// Subtasks are keyed "0" to "n-1", and a uid raises the count only
								// when addSeenId returns true. The footer then reads like "See
								// subtasks - 3", with the word formed by pluralize.
								JSONObject subtaskList = obj.getJSONObject("subtask_list");
								boolean added = false;
								for (int msg = 0; msg < subtaskList.length(); ++msg) {
									String uid = subtaskList.getJSONObject("" + msg).getString("message_uid");
									if (detailList.addSeenId(uid)) {
										detailList.setSubtaskCount(detailList.getSubtaskCount() + 1);
										added = true;
									}
								}
								if (added && subtaskFooter != null) {
									((LinearLayout) subtaskFooter.findViewById(R.id.llsubtasks))
											.setVisibility(View.VISIBLE);
									Button tvSubTask = (Button) subtaskFooter
											.findViewById(R.id.tvSubtask);
									int count = detailList.getSubtaskCount();
									tvSubTask.setText("See " + UtilityFunctions.pluralize("subtask", count, false)
											+ " - " + count);
								}

							} else if (key.equals("message_review")) {
								applyReviews(obj, true);
							} else if (key.equals("message_unreview")) {
								applyReviews(obj, false);
							} else if (key.equals("message_purge")) {
								// The values of this object are the message uids; its keys are not
								// used. The same holds for message_delete.
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String uid = obj.getString(iter.next());
									MessageDetail message = detailList.findItem(uid);
									if (message != null) {
										message.setPurged(true);
									}
								}
							} else if (key.equals("message_delete")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String uid = obj.getString(iter.next());
									MessageDetail message = detailList.findItem(uid);
									if (message != null) {
										message.setDeleted(true);
									}
								}
							} else if (key.equals("message_doer_add")) {
								// The doer events are keyed by message uid, and a uid not in the
								// thread is skipped.
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject doerObj = obj.getJSONObject(messageUid);
									MessageDetail doerItem = detailList.findItem(messageUid);
									if (doerItem != null) {
										doerItem.addDoersCopy(doerObj,
												detailList.users);
									}
								}
							} else if (key.equals("message_doer_date_add")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject doerObj = obj.getJSONObject(messageUid);
									if (detailList.findItem(messageUid) != null)
										detailList.findItem(messageUid).addDoers(doerObj,
											detailList.users);
								}
							} else if (key.equals("message_doer_remove")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject doerObj = obj.getJSONObject(messageUid);
									if (detailList.findItem(messageUid) != null)
										detailList.findItem(messageUid).parseDoerUpdate(doerObj);
								}
							} else if (key.equals("message_doer_date_edit")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject doerObj = obj.getJSONObject(messageUid);
									if (detailList.findItem(messageUid) != null)
										detailList.findItem(messageUid).applyDoerDates(doerObj);
								}
							} else if (key.equals("message_doer_date_remove")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject doerObj = obj.getJSONObject(messageUid);
									if (detailList.findItem(messageUid) != null)
										detailList.findItem(messageUid).parseDoerList(doerObj);
								}
							} else if (key.equals("doer_date_status_change")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject doerObj = obj.getJSONObject(messageUid);
									if (detailList.findItem(messageUid) != null)
										detailList.findItem(messageUid).applyDoerDateRanges(doerObj);
								}
							} else if (key.equals("message_set_flag")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									MessageDetail message = detailList.findItem(messageUid);
									if (message != null) {
										// The value stored under the uid is the favorite type
										// string.
										message.setFavoriteType(obj.getString(messageUid));
									}
								}

							} else if (key.equals("task_edit")) {
								// An edit carries either a subtask_list keyed "0" to "n-1" or a
								// single "task", and each is parsed into the matching item when it
								// exists.
								if (obj.has("subtask_list")) {
									JSONObject subtaskList = obj.getJSONObject("subtask_list");
									for (int msg = 0; msg < subtaskList.length(); ++msg) {
										applyTaskEdit(subtaskList.getJSONObject("" + msg));
									}
								} else {
									applyTaskEdit(obj.getJSONObject("task"));
								}
							} else if (key.equals("message_quality_check_uncheck")) {
								Iterator<String> iter = obj.keys();
								while (iter.hasNext()) {
									String messageUid = iter.next();
									JSONObject docheckList = obj.getJSONObject(messageUid);
									MessageDetail doitem = detailList.findItem(messageUid);
									for (int msg = 0; msg < docheckList.length(); ++msg) {
										JSONObject checkJson = docheckList.getJSONObject("" + msg);
										long doerDateUid = checkJson.getLong("doer_date_uid");
										String qualityUid = checkJson.getString("quality_uid");
										// is_checked may be a Boolean or an Integer, where any
										// value above 0 means checked. A change applies only when
										// the item's quality list updatedAt equals doer_date_uid,
										// and it updates both the selected ids and the checked
										// qualities of the matching TaskStatus.
										Object check = checkJson.get("is_checked");
										boolean isChecked = check instanceof Boolean ? ((Boolean) check).booleanValue()
												: ((Integer) check).intValue() > 0;
										if (doitem.qualityList.getUpdatedAt() == doerDateUid) {
											TaskStatus current = ActionDetailAdapter.findTaskStatus(
													doitem.qualityList.getOption(), doitem.qualityList.getUpdatedAt());
											if (isChecked) {
												doitem.qualityList.getSelectedIds().add(qualityUid);
												current.getCheckedQualities().add(qualityUid);
											} else {
												doitem.qualityList.getSelectedIds().remove(qualityUid);
												current.getCheckedQualities().remove(qualityUid);
											}
										}
									}
								}
							} else if (key.equals("message_quality_add")) {
								applyCommentList(obj);
							} else if (key.equals("message_quality_delete")) {
								applyQualityDelete(obj);
							} else if (key.equals("message_update")) {

								JSONObject item = obj.optJSONObject("task");
								if (item != null) {
									// mergeComments is called before the OR, so it runs even when
									// insertSeparator is already true; any comment appended by the
									// task or a subtask leads to a scroll.
									insertSeparator = mergeComments(item) || insertSeparator;
								}
								if (obj.has("subtask_list")) {
									JSONObject subtaskList = obj.getJSONObject("subtask_list");
									for (int i = 0; i < subtaskList.length(); ++i) {
										insertSeparator = mergeComments(subtaskList.getJSONObject("" + i))
												|| insertSeparator;
									}
								}

							} else if (key.equals("muted_status")) {
								if (obj.has(getActivity().getIntent().getStringExtra("Message_ID"))) {
									// is_muted is compared through toString, so both a number 1
									// and a string "1" count as muted.
									if (obj
											.getJSONObject(
													getActivity().getIntent().getStringExtra("Message_ID"))
											.get("is_muted").toString().equals("1")) {
										detailList.getComments().get(0).setMuted(true);
										refreshFirstItem(true);
									} else {
										detailList.getComments().get(0).setMuted(false);
										refreshFirstItem(false);
									}
								}

							}
						}
						// The adapter is notified once after all events, not after each one.
						detailAdapter.notifyDataSetChanged();
						updatePostBarVisibility();
						if (insertSeparator) {
							scrollToBottom();
						}
					}
				}
			} catch (JSONException e) {
				Log.e("detailloginsertion", "Error in Live View");
				e.printStackTrace();
			}

		}

		/**
		 * Comments are keyed "0" to "n-1". A known uid is parsed again in place; an unknown one is
		 * appended as pending and new. With known A and unknown Z, A is updated, Z is appended and
		 * the result is true.
		 */
		private boolean mergeComments(JSONObject task) throws JSONException {
			JSONObject commentList = task.optJSONObject("comment_list");
			if (commentList == null) {
				return false;
			}
			boolean required = false;
			for (int i = 0; i < commentList.length(); ++i) {
				JSONObject obj = commentList.getJSONObject("" + i);
				String uid = obj.optString("message_uid");
				MessageDetail comment = detailList.findItem(uid);
				if (comment != null) {
					comment.parseMessage(obj);
				} else {
					comment = new MessageDetail(detailList);
					comment.parseMessage(obj);
					comment.isPending = true;
					comment.isNew = true;

					detailList.appendComment(comment);
					required = true;

				}
			}
			return required;
		}

		public void applyReviews(JSONObject obj, boolean is_review) throws JSONException {
			// Only uids already in the thread get their reviewer lists applied.
			ArrayList<String> uidList = detailList.getUidList();
			Iterator<String> iter = obj.keys();
			while (iter.hasNext()) {
				String messageUid = iter.next();
				JSONObject item = obj.getJSONObject(messageUid);
				if (uidList.contains(messageUid)) {
					detailList.findItem(messageUid).addReviews(item.getJSONObject("reviewer_list"),
							detailList.users, is_review);
				}
			}
		}

		public void applyTaskEdit(JSONObject task) throws JSONException {
			MessageDetail item = detailList.findItem(task.optString("message_uid"));
			if (item != null) {
				item.parseMessage(task);
			}
		}

		public void handleError(ApiError error) {
			loading = false;
			Log.e("detailloginsertion", error.message);
		}

	}

	/**
	 * The item is found in the constructor, so the local item must already be in the list when
	 * this is built.
	 */
	private class PostCommentListener implements ResponseCallback{
		private MessageDetail item;
		private String messageUid;
		private JSONObject requestJson;

		public PostCommentListener(String messageUid, JSONObject requestJson) {
			this.messageUid = messageUid;
			item = detailList.findItem(this.messageUid);
			this.requestJson = requestJson;
		}

		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject response) {
			progressVisible(false);
			try {
				if (!handleFailure(response)) {
					JSONObject data = response.getJSONObject("data");
					// An item in state 3, the retry state, is moved to the end and marked new
					// before being reset to state 0 and filled with the server data.
					if (item.getState() == 3) {
						detailItems.remove(item);
						detailItems.add(item);
						item.isNew = true;
					}
					item.setState(0);
					item.parseMessage(data);
					detailAdapter.notifyDataSetChanged();
					sendButton.setEnabled(true);
					messageBox.setEnabled(true);
					messageBox.requestFocus();
					attachButton.setEnabled(true);
					reloadPending = true;
					refreshFirstItem(false);
				} else {
					showRetryState();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				enableComposer();

			}
		}

		/**
		 * These two codes and CODE_32015 (e-mail unverified) share one path. The unverified case opens
		 * VerifyEmailActivity with request code 4 and the request JSON. The others show the SMTP
		 * dialog and mark the item for retry.
		 */
		public void handleError(ApiError error) {
			// Every other code also ends in the retry state, and the composer is re-enabled in all
			// cases.
			if (error.code.intValue() == -32013 || error.code.intValue() == -32014
					|| error.code.intValue() == ApiError.CODE_32015) {
				if (error.code.intValue() == ApiError.CODE_32015) {
					Intent intent = new Intent(getActivity(), VerifyEmailActivity.class);
					intent.putExtra(
							"profile_option",
							VerifyEmailActivity.VerifyEmailOption.VIEW_VERIFY_PIN_VIA_EMAIL);
					intent.putExtra("addTaskJson", requestJson.toString());
					ActionDetailFragment.this.startActivityForResult(intent, 4);

				} else {
					showSmtpOrVerifyDialog(true);
					showRetryState();
				}
			} else {
				showRetryState();
			}
			enableComposer();
		}

		/**
		 * The click listener resends the same JSON through this listener, so the retry stays bound
		 * to the same item and uid.
		 */
		private void showRetryState() {
			item.setState(3);
			item.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ApiRequest<JSONObject>(getActivity(), requestJson, "witty", PostCommentListener.this);
				}
			});
			detailAdapter.notifyDataSetChanged();
		}
	}

	private class PostChatListener implements ResponseCallback {
		private MessageDetail item;
		private String messageUid;
		private JSONObject requestJson;

		public PostChatListener(String messageUid, JSONObject requestJson) {
			this.messageUid = messageUid;
			item = detailList.findItem(this.messageUid);
			this.requestJson = requestJson;
		}

		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject response) {
			progressVisible(false);
			try {
				sendButton.setEnabled(true);
				messageBox.setEnabled(true);
				messageBox.requestFocus();
				attachButton.setEnabled(true);
				if (!handleFailure(response)) {
					emptyChat = false;

					// The created message is the first entry of "success". Its server uid becomes
					// the live view task uid and replaces the uid of the root placeholder that
					// loadMessages added.
					String successKey = response.getJSONObject("success").keys().next();
					JSONObject data = response.getJSONObject("success").getJSONObject(successKey);
					reloadPending = true;
					retryButton.setVisibility(View.GONE);
					if (item.getState() == 3) {
						detailItems.remove(item);
						detailItems.add(item);
						item.isNew = true;
					}
					item.setState(0);
					item.parseMessage(data);
					String itemUid = item.getMessageUid();
					WebSocketCallback.getInstance().setLiveViewTaskUid(itemUid);
					detailList.getComments().get(0).setMessageUid(itemUid);
					detailAdapter.notifyDataSetChanged();
					sendButton.setEnabled(true);
					messageBox.setEnabled(true);
					messageBox.requestFocus();
					attachButton.setEnabled(true);
					reloadPending = true;
					// With team details required, the title is requested again for the new uid.
					if (teamDetailsRequired) {
						loadTeamInfo(itemUid);
					}
					refreshFirstItem(false);
				} else {
					showRetryState();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				enableComposer();
			}

		}

		/**
		 * Unlike PostCommentListener.handleError, this also stops the refresh spinner and the
		 * progress view.
		 */
		public void handleError(ApiError error) {
			if (error.code.intValue() == -32013 || error.code.intValue() == -32014
					|| error.code.intValue() == ApiError.CODE_32015) {
				if (error.code.intValue() == ApiError.CODE_32015) {
					Intent intent = new Intent(getActivity(), VerifyEmailActivity.class);
					intent.putExtra(
							"profile_option",
							VerifyEmailActivity.VerifyEmailOption.VIEW_VERIFY_PIN_VIA_EMAIL);
					intent.putExtra("addTaskJson", requestJson.toString());
					ActionDetailFragment.this.startActivityForResult(intent, 4);
				} else {
					showSmtpOrVerifyDialog(true);
					showRetryState();
				}
			} else {
				showRetryState();
			}
			enableComposer();
			swipeRefresh.setRefreshing(false);
			progressVisible(false);
		}

		private void showRetryState() {
			item.setState(3);
			item.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new ApiRequest<JSONObject>(getActivity(), requestJson, "witty", PostChatListener.this);
				}
			});
			detailAdapter.notifyDataSetChanged();
		}
	}

	private class LoadDetailListener implements ResponseCallback {
		private String requestType;
		private String messageUid;

		public LoadDetailListener(String messageUid, String requestType) {
			this.requestType = requestType;
			this.messageUid = messageUid;
		}

		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject response) {
			// A successful load puts polling back in state 1 so the next fetch sends a fresh
			// exclusion list. A JSON error in applyResponse is logged and the list is still shown.
			pollState = 1;
			try {

				loadedCount = detailList.applyResponse(response, requestType);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			WebSocketCallback.getInstance().setLiveViewTaskUid(detailList.getUidList().get(0));

			// Handling is skipped only when the response has no "task", the chat is empty, the
			// root's type code is blank and a refresh is running; then only the spinner stops.
			if (response.optJSONObject("task") != null || !emptyChat
					|| !detailList.getComments().get(0).getTypeCode().trim().equals("")
					|| !swipeRefresh.isRefreshing()) {
				detailAdapter.notifyDataSetChanged();
				// The condense header is inflated and added once and rebound on every load;
				// clicking it opens the parent task unless that task is deleted.
				if (detailList.getTaskItem() != null && showRootTask) {
					if (condenseView == null) {
						condenseView = (LinearLayout) layoutInflater.inflate(R.layout.action_condense_view,
								null);
						listView.addHeaderView(condenseView);
					}
					condenseView = (LinearLayout) bindItemView(detailList.getTaskItem(), condenseView);
					if (!detailList.getTaskItem().isDeleted()) {
						condenseView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityLauncher.openActionDetail(detailList.getTaskItem().getMessageUid(),
										getActivity());

							}
						});
					}

				}
				// The subtask footer is used when the root is neither "e" nor "st" and the thread
				// has subtasks or the root has task add rights. A footer count of 1 means only the
				// progress footer is attached, so the subtask footer is inflated and added exactly
				// once.
				if (detailList.getComments() != null && detailList.getComments().size() > 0
						&& !detailList.getComments().get(0).getTypeCode().equals("e")
						&& !detailList.getComments().get(0).getTypeCode().equals("st")
						&& (detailList.isHasSubtasks() || detailList.getComments().get(0).hasTaskAddRights())) {
					int count = listView.getFooterViewsCount();
					if (count == 1) {
						subtaskFooter = layoutInflater.inflate(R.layout.footer_subtask, null);
					}
					LinearLayout llsubtasks = (LinearLayout) subtaskFooter
							.findViewById(R.id.llsubtasks);
					updateSubTaskMenu();

					if (detailList.isHasSubtasks()) {

						llsubtasks.setVisibility(View.VISIBLE);

						Button tvSubTask = (Button) subtaskFooter.findViewById(R.id.tvSubtask);
						tvSubTask.setText("See "
								+ UtilityFunctions.pluralize("subtask", detailList.getSubtaskCount(), false)
								+ " - " + detailList.getSubtaskCount());
					} else {
						llsubtasks.setVisibility(View.GONE);
					}

					llsubtasks.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activityCallback.openSubtasks(detailList.getLastMessageUid(), detailList.getSubtaskCount());
						}
					});
					if (count == 1) {
						listView.addFooterView(subtaskFooter);
					}

				}
				progressVisible(false);

				updatePostBarVisibility();
				updateFooterHeight();

				retryButton.setVisibility(View.GONE);

				// Periodic typing-status requests start only while a live view task uid is set.
				typingTaskUid = WebSocketCallback.getInstance().getLiveViewTaskUid();
				if (typingTaskUid != null) {
					scheduleRefresh();
				}
				if (requestType.equals("load_chat_local_type")) {
					loadTeamInfo(getParentMessageUid());
				}
				ArrayList<MessageDetail> messageItems = detailList.getComments();
				// For a "pch" root, on a detail or local chat load that is not a refresh, the
				// first notified comment is selected at index plus one; a notified comment at
				// index 3 selects row 4. With none notified, the row after the last comment is
				// selected.
				if (messageItems.get(0).getTypeCode().equals("pch")
						&& ((requestType == "detail")
						|| (requestType == "load_chat_local_type"))
						&& !swipeRefresh.isRefreshing()) {
					boolean selected = false;
					for (int i = 0; i < messageItems.size(); i++) {
						if (messageItems.get(i).isNotified) {
							listView.setSelection(i + 1);
							selected = true;
							break;
						}
					}
					if (!selected) {
						listView.setSelection(messageItems.size());
					}

				}
				swipeRefresh.setRefreshing(false);
				if (scrollToBottom) {
					scrollToBottom();
					scrollToBottom = false;
				}
				showAcceptedState();
			} else {
				swipeRefresh.setRefreshing(false);
			}
		}

		/**
		 * errorView may throw when the fragment has lost its context, which is caught. The uid and
		 * request type are stored on the retry button so retryLoad can repeat this exact load.
		 */
		public void handleError(ApiError error) {
			try {
				errorView.showErrorMessage(errorTitle, error.message);
			} catch (NullPointerException e) {
				Log.e(tag, "No context found");
			}
			retryButton.setVisibility(View.VISIBLE);
			Bundle params = new Bundle();
			params.putString("Message_ID", messageUid);
			params.putString("Request_Type", requestType);
			retryButton.setTag(params);
			swipeRefresh.setRefreshing(false);
			postBar.setVisibility(View.GONE);
			progressVisible(false);
		}

	}

	/**
	 * Before the menu is created (a details reply can come first) this does nothing. The item shows
	 * only for roots that are neither "e" nor "st" and that have task add rights.
	 */
	private void updateSubTaskMenu() {
		if (subTaskMenuItem == null) {
			return;
		}
		if (detailList.getComments().size() > 0) {
			if (!detailList.getComments().get(0).getTypeCode().equals("e")
					&& !detailList.getComments().get(0).getTypeCode().equals("st")
					&& detailList.getComments().get(0).hasTaskAddRights()) {
				subTaskMenuItem.setVisible(true);
			} else {
				subTaskMenuItem.setVisible(false);
			}
		} else {
			subTaskMenuItem.setVisible(false);
		}
	}

	/**
	 * For each uid, the qualities are keyed "0" to "n-1"; each is parsed into a Quality and added
	 * to that item.
	 */
	private void applyCommentList(JSONObject obj) throws JSONException {
		Iterator<String> iter = obj.keys();
		while (iter.hasNext()) {
			String messageUid = iter.next();
			MessageDetail item = detailList.findItem(messageUid);
			JSONObject qualities = obj.getJSONObject(messageUid);
			for (int i = 0; i < qualities.length(); ++i) {
				JSONObject quality = qualities.getJSONObject("" + i);
				Quality q = new Quality();
				q.parseJson(quality);
				item.addQuality(q);
			}
		}
	}

	/**
	 * The value under each uid is the id of the quality to remove; unknown uids are skipped.
	 */
	private void applyQualityDelete(JSONObject obj) throws JSONException {
		Iterator<String> iter = obj.keys();
		while (iter.hasNext()) {
			String messageUid = iter.next();
			if (detailList.findItem(messageUid) != null)
				detailList.findItem(messageUid).removeQuality(obj.getString(messageUid));
		}
	}

	/**
	 * A deleted item shows only the deleted layout, labelled purged when the purged flag is also
	 * set; otherwise the subject is bound and shown.
	 */
	private View bindItemView(MessageDetail item, View view) {
		LinearLayout subjectLayout = (LinearLayout) view.findViewById(R.id.flatview_ll_subject);
		LinearLayout deletedLayout = (LinearLayout) view.findViewById(R.id.detail_deleted_layout);
		if (item.isDeleted()) {
			String label = item.isPurged() ? getActivity().getString(R.string.purged)
					: getActivity().getString(R.string.deleted);
			((TextView) view.findViewById(R.id.flatview_tv_deleted)).setText(label);
			deletedLayout.setVisibility(View.VISIBLE);
			subjectLayout.setVisibility(View.GONE);
		} else {
			bindSubject(view, item);
			view.setBackgroundResource(R.drawable.gray_rectangle_border);
			subjectLayout.setVisibility(View.VISIBLE);
			deletedLayout.setVisibility(View.GONE);
		}
		return view;
	}

	private void bindSubject(View view, MessageDetail item) {
		((TextView) view.findViewById(R.id.flatview_tv_subject)).setText(item.getSubjectText());
		ThumbnailImageView profilePic = (ThumbnailImageView) view.findViewById(R.id.flatview_iv_profile_pic);
		ContactMember creator = item.assignee;
		if (creator != null) {
			profilePic.setThumbnailImageForUser(creator);
		} else {
			profilePic.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.flatview_tv_task_importance)).setText(item.getDueDate());
		TextView insertionView = (TextView) view.findViewById(R.id.flatview_tv_task_insertion);
		StyledTextBuilder builder = new StyledTextBuilder();
		// The insertion line is the alias message or type name, then the auto number when present,
		// then "by" and the creator's bold name. A type name "Task", auto number "T-12" and a
		// creator give "Task T-12 by <creator>".
		builder.append(item.alias != null ? item.alias.getMessage() : item.getTypeName());
		builder.append(" ");
		if (!TextUtils.isEmpty(item.getAutoNumber())) {
			builder.append(item.getAutoNumber());
			builder.append(" ");
		}
		if (creator != null) {
			builder.append("by ");
			builder.appendBold(creator == null ? "" : creator.getDisplayName(getActivity()));
		}
		insertionView.setText(builder);
		((ImageView) view.findViewById(R.id.flatview_iv_favourite)).setImageResource(item.getFavoriteType().getIconRes());
	}

	public void openReaders() {
		// Nothing opens before the root loads or while the chat is empty. Every path uses request
		// code 301.
		if (detailItems.size() > 0 && !emptyChat) {
			String guestAlias = "";
			if (detailItems.get(0).alias != null) {
				guestAlias = detailItems.get(0).alias.getGuest();
			}
			MessageDetail root = detailList.getComments().get(0);
			if (!root.getTypeCode().equals("pch")) {
				// The creator is the parent task's assignee for an "st" root and the root's
				// assignee otherwise. In a team thread, edit rights come from the generic rights
				// of that same message; outside a team, only the creator may edit.
				String creatorUid;
				if (root.getTypeCode().equals("st")) {
					creatorUid = detailList.getTaskItem().assignee.getUserId();
				} else {
					creatorUid = root.assignee.getUserId();
				}
				boolean canEdit = !TextUtils.isEmpty(detailList.getTeamUid())
						? root.getTypeCode().equals("st") ? detailList.getTaskItem().hasGenericRights() : root.hasGenericRights()
						: creatorUid.equals(AppSettings.getCurrentUser().getUserId());
				ActivityLauncher.openTaskReaders(root.getMessageUid(), this, teamTitle, teamCategory, guestAlias,
						canEdit, 301, creatorUid, !TextUtils.isEmpty(detailList.getTeamUid()),
						root.getTypeCode().equals("e"));
			} else {
				ActivityLauncher.openReadersList(root.getMessageUid(), this, teamTitle, guestAlias, 301,
						!TextUtils.isEmpty(detailList.getTeamUid()));
			}
		}
	}

	private void scrollToBottom() {
		// Posted so the selection applies after the adapter's pending layout; selecting getCount()
		// lands on the last row.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(listView.getCount());
				listView.setTranscriptMode(1);
			}
		});
	}

	/**
	 * The positive button resends pendingJson, and in the SMTP variant it first sets
	 * is_add_task_without_mail to 1. The listener type follows emptyChat at click time, and its
	 * constructor finds the item by pendingMessageUid.
	 */
	public void showSmtpOrVerifyDialog(final boolean smtp) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		builder.setTitle(smtp ? getString(R.string.createteam_smtpsettings_header)
				: getString(R.string.createteam_emailverify_header));
		builder.setMessage(smtp ? getString(R.string.createteam_smtpsettings_message)
				: getString(R.string.createteam_emailverify_success));
		builder.setPositiveButton(smtp ? getString(R.string.creteteam_smtpsettings_postanyway)
						: getString(R.string.createteam_post_after_emailverify_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (smtp) {
							try {
								pendingJson.getJSONObject("params").put("is_add_task_without_mail", 1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						progressVisible(true);
						new ApiRequest<JSONObject>(getActivity(), pendingJson, "witty", emptyChat ? new PostChatListener(
								pendingMessageUid, pendingJson)
								: new PostCommentListener(pendingMessageUid, pendingJson));

					}
				});
		builder.setNegativeButton(getString(R.string.teamexit_canceloption), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreateView prefers this saved value over the intent's extra.
		outState.putBoolean("empty_chat", emptyChat);
	}

	private void enableComposer() {
		sendButton.setEnabled(true);
		messageBox.setEnabled(true);
		messageBox.requestFocus();
		attachButton.setEnabled(true);
	}

	private class RetryLoadListener implements ResponseCallback{
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleServerTime((String) object);
		}

		/**
		 * After storing the server time, the load stored in the retry button's tag is run again.
		 */
		public void handleServerTime(String time) {
			ServerTime.setServerTime(time);
			Bundle params = (Bundle) retryButton.getTag();
			loadMessages(params.getString("Message_ID"), params.getString("Request_Type"));
		}

		public void handleError(ApiError error) {
			retryButton.setVisibility(View.VISIBLE);
			// Every error shows the retry button; any error except the offline one also opens
			// GetServerTimeActivity, whose OK result (306) retries the load.
			if (error.code.intValue() != ApiError.OFFLINE_ERROR.code.intValue()) {
				Intent intent = new Intent(getActivity(), GetServerTimeActivity.class);
				ActionDetailFragment.this.startActivityForResult(intent, 306);
			}
		}

	}

	private class TeamInfoListener implements ResponseCallback {
		@Override
		public void onError(Object object) {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object) {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject item) {
			try {
				// "team" gives the title from its description and the subtitle from its
				// title-cased type. "name", when present, overrides the title with runs of spaces
				// collapsed, so "Design   Team" becomes "Design Team".
				if (item.has("team")) {
					JSONObject team = item.getJSONObject("team");
					teamTitle = team.getString("description");
					teamCategory = team.getString("type");
					teamCategory = WBTeam.toTitleCase(teamCategory);
				}
				if (item.has("name")) {
					teamTitle = item.getString("name");
					teamTitle = teamTitle.replaceAll(" +", " ");
				}
				updateTitle();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void handleError(ApiError error) {
			Log.e(tag, "onAsyncRequestError: ");
		}
	}

	private class SendResultListener implements ResponseCallback {
		private JSONObject readers;

		public SendResultListener(JSONObject readers) {
			this.readers = readers;
		}

		@Override
		public void onError(Object object) {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object) throws JSONException {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject response) throws JSONException {
			progressVisible(false);
			// A non-empty "failure" object shows the error parsed from the "0" entry of its first
			// key. Otherwise the conversation with these readers opens and this activity finishes.
			JSONObject failures = response.getJSONObject("failure");
			if (failures.length() > 0) {
				ApiError error = new ApiError();
				error.parseResponse(failures.getJSONObject(failures.keys().next()).getJSONObject("0"));
				errorView.showErrorResponse(error);
			} else {
				ActivityLauncher.openConversation(readers, false, getActivity(), true);
				getActivity().finish();
			}
		}

		public void handleError(ApiError error) {
			progressVisible(false);
			errorView.showErrorResponse(error);
		}
	}

	public void refreshFirstItem(boolean muted) {
		// The root row sits at the adapter position equal to the header count, and its child index
		// is that position minus the first visible position: with one header and row 0 first
		// visible, child 1 is updated. Rows off screen are left for the next adapter bind.
		if (isPositionVisible(listView.getHeaderViewsCount())) {
			((TextView) listView.getChildAt(listView.getHeaderViewsCount() - listView.getFirstVisiblePosition())
					.findViewById(R.id.flatview_tv_subject)).setText(detailList.getComments().get(0).getSubjectText());
		}
	}

	public void refreshSubjectHeader(boolean muted) {
		if (isPositionVisible(listView.getHeaderViewsCount())) {
			if (muted) {
				((TextView) listView.getChildAt(listView.getHeaderViewsCount() - listView.getFirstVisiblePosition())
						.findViewById(R.id.flatview_tv_subject)).setText(detailList.getComments().get(0).getMutedTitle());
			} else {
				((TextView) listView.getChildAt(listView.getHeaderViewsCount() - listView.getFirstVisiblePosition())
						.findViewById(R.id.flatview_tv_subject)).setText(detailList.getComments().get(0).getSubjectText());
			}

		}
		// Position 0 is the condense header when one is present, and it shows the parent task's
		// muted or plain subject.
		if (listView.getHeaderViewsCount() > 0) {
			if (isPositionVisible(0)) {
				if (muted) {
					((TextView) listView.getChildAt(0).findViewById(R.id.flatview_tv_subject))
							.setText(detailList.getTaskItem().getMutedTitle());
				} else {
					((TextView) listView.getChildAt(0).findViewById(R.id.flatview_tv_subject))
							.setText(detailList.getTaskItem().getSubjectText());

				}
			}
		}
	}

	public void updateTitle() {
		// The title is the team title first, then "You and" followed by the user name, then
		// nothing. The subtitle is only set when the category is non-empty, so an empty category
		// keeps the previous one.
		if (!TextUtils.isEmpty(teamTitle)) {
			getActivity().setTitle(teamTitle);
		} else if (!TextUtils.isEmpty(userName)) {
			getActivity().setTitle("You and " + userName);
		} else {
			getActivity().setTitle(null);
		}

		if (!TextUtils.isEmpty(teamCategory)) {
			((ToolbarActivity) getActivity()).setSubtitle(teamCategory);
		}

	}

	public void updateTitleWith(String title) {
		// An empty typing text restores the category subtitle; otherwise the typing text is shown
		// middle-ellipsized.
		if (TextUtils.isEmpty(title)) {
			((ToolbarActivity) getActivity()).setSubtitle(teamCategory);
		} else {
			((ToolbarActivity) getActivity()).setMiddleEllipsizedSubtitle(title);
		}

	}

	@Override
	public void onPrimaryClipChanged() {
		ClipData newClip = clipboard.getPrimaryClip();

		// Each item is coerced to text. An item holding U+FFFC replaces the whole clip with one
		// plain-text item that is that text without the character.
		for (int j = 0; j < newClip.getItemCount(); j++) {
			CharSequence text = newClip.getItemAt(j).coerceToText(getActivity());

			// Setting the clip calls this listener again, so only replace it when there is something to strip
			if (text.toString().indexOf('\uFFFC') >= 0) {
				clipboard.setPrimaryClip(ClipData.newPlainText(null, text.toString().replace("\uFFFC", "")));
			}
		}
	}

	private boolean isPositionVisible(int position) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = listView.getLastVisiblePosition();
		// Both ends are inclusive, so the first and the last visible rows count as visible.
		return firstListItemPosition <= position && position <= lastListItemPosition;
	}

	public boolean hasItems() {
		return detailList.getComments().size() > 0;
	}

	public int getLoadedCount() {
		return loadedCount;
	}

	/**
	 * Apply text or attachments chosen on the reader selection screen
	 */
	private void showAcceptedState() {
		// The reader selection screen hands text and attachments over through static fields. The
		// text is consumed here, while the attachments are left as they are and the dialog is
		// posted to run after the current work.
		if (TabSelectReaderActivity.pendingMessageText != null) {
			messageBox.setText(TabSelectReaderActivity.pendingMessageText);
			TabSelectReaderActivity.pendingMessageText = null;
		}
		if (TabSelectReaderActivity.pendingAttachments != null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					showAttachmentDialog();
				}
			});
		}
	}

	public String getMessageUid() {
		// Returns null before the root has loaded.
		return detailItems.size() > 0 ? detailItems.get(0).getMessageUid() : null;
	}

	public String getFirstItemTitle() {
		// Returns the root's favorite type key.
		return detailList.getComments().get(0).getFavoriteType().getKey();
	}

	public boolean isFirstDeleted() {
		return detailList.getComments().get(0).isDeleted();
	}

	public boolean firstItemHasFlag() {
		return detailList.getComments().get(0).isMuted();
	}

	public Assignment getFirstDoerDate() {
		MessageDetail item = detailList.getComments().get(0);
		return item.getDoers().size() > 0 ? item.getDoers().get(0) : null;
	}

	/**
	 * Like updateSubTaskMenu, this tolerates a menu that has not been created yet.
	 */
	public void hideSubTaskMenu() {
		if (subTaskMenuItem != null) {
			subTaskMenuItem.setVisible(false);
		}
	}

	public void refreshSubTaskMenu() {
		updateSubTaskMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.create_sub_task, menu);
		// The item's visibility is set later by updateSubTaskMenu once a load knows the root's
		// type and rights.
		subTaskMenuItem = menu.findItem(R.id.action_create_sub_task);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_create_sub_task:
				// Opens subtask creation for the root, within the thread's team; the result
				// arrives as request code 304.
				Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
				intent.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_TASK);
				intent.putExtra("is_subtask", true);
				intent.putExtra("parent_msg_uid", getParentMessageUid());
				intent.putExtra("team_uid", detailList.getTeamUid());
				startActivityForResult(intent, 304);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void scheduleRefresh() {
		// refreshTask reposts itself after each run, so each call starts another chain unless
		// cancelRefresh runs first.
		if (uiHandler != null) {
			uiHandler.postDelayed(refreshTask, 1000);
		}
	}

	/**
	 * removeCallbacks drops every pending post of refreshTask. Cancelling and then scheduling, as
	 * TypingStatusListener does, leaves exactly one pending run.
	 */
	public void cancelRefresh() {
		uiHandler.removeCallbacks(refreshTask);
	}

	@Override
	public void onStart() {

		super.onStart();
		// The typing refresh resumes only when a thread is already loaded; onStop cancels it.
		if (detailItems.size() > 0) {
			scheduleRefresh();
		}
	}

	@Override
	public void onStop() {

		super.onStop();
		cancelRefresh();
	}

	public void sendTypingStatus() {
		// Sends the live view task uid and the current typing flag.
		new TypingStatusRequest(getActivity(), new TypingStatusListener()).send(typingTaskUid, isTyping);
	}

	private class TypingStatusListener implements ResponseCallback {
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject object) {
			// A null typing text becomes empty, which puts the category back as the subtitle.
			String text = detailList.buildTypingText(object);
			if (text == null) {
				text = "";
			}
			updateTitleWith(text);

			// The refresh chain is restarted with a fresh 1000 ms delay after each successful
			// request.
			syncing = false;
			cancelRefresh();
			scheduleRefresh();
		}

		public void handleError(ApiError error) {
			syncing = false;
		}
	}

	/**
	 * uiHandler drives the typing refresh. syncing marks a typing request in flight, typingTaskUid
	 * is set on each successful load, and lastActivityTime holds the server time of the last text
	 * change.
	 */
	final Handler uiHandler = new Handler();
	private boolean syncing = false;

	private String typingTaskUid = null;
	private boolean isTyping = false;
	private static final long DEBOUNCE_DELAY = 10000;
	private long lastActivityTime;
	/**
	 * This runs every 1000 ms once scheduled. A new typing-status request starts only when none is in
	 * flight, and TypingStatusListener clears syncing in both outcomes.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (!syncing) {
				syncing = true;
				sendTypingStatus();
			}
			// isTyping is cleared once 10000 ms of server time have passed since the last
			// text change. An edit at time t keeps it set until a run at or after t + 10000.
			if (isTyping) {
				long now = ServerTime.getServerTimeMillis();
				if (now - lastActivityTime >= DEBOUNCE_DELAY) {
					isTyping = false;
				}
			}
			uiHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Cleared after each send and exposed through getPendingMentions.
	 */
	private LinkedHashMap<Integer, Contact> pendingMentions = new LinkedHashMap<>();
	private LinkedHashMap<Integer, Contact> pendingHashtags = new LinkedHashMap<>();
	private HashMap<Integer, Contact> tokenCache = new HashMap<>();

	AutoCompleteWatcher messageWatcher = new AutoCompleteWatcher(messageBox) {
		@Override
		public void afterTextChanged(Editable s) {
			// The button is shown for any non-blank trimmed text; for blank text it follows
			// showSendWhenEmpty.
			boolean empty = true;
			if (!TextUtils.isEmpty(messageBox.getText().toString().trim())) {
				sendButton.setVisibility(View.VISIBLE);
				empty = false;
			} else {
				sendButton.setVisibility(showSendWhenEmpty ? View.VISIBLE : View.GONE);
				empty = true && !showSendWhenEmpty;
			}

			// Every change, including the clear after a send, restarts the typing debounce window.
			long now = ServerTime.getServerTimeMillis();
			lastActivityTime = now;
			// isTyping is set only while the box holds non-blank text. Blank text with
			// showSendWhenEmpty also leaves it false.
			isTyping = !empty;

			// Empty text passes -1, which selects the plain space-and-dot split and no cursor.
			if (s.length() > 0) {
				handleTokenAutocomplete(s.toString(), messageBox.getSelectionStart());
			} else {
				handleTokenAutocomplete(s.toString(), -1);
			}
		}
	};

	private void handleTokenAutocomplete(String messageText, int cursorPosition) {
		String[] wordsBeforeCursor;
		// Without a cursor position the text is split at spaces and dots only
		String splitter = "[ \\.]";
		String splitterEnhanced = "[ \\. \\\n \\| / \\, \\;]";
		if (cursorPosition == -1) {
			wordsBeforeCursor = messageText.split(splitter);
		} else {
			wordsBeforeCursor = messageText.substring(0, cursorPosition).split(splitterEnhanced);
		}
		String[] wordsInMessage = messageText.split(splitterEnhanced);

		boolean fetchMentions = false;
		boolean fetchHashtags = false;

		int mentionWordIndex = 0, hashtagWordIndex = 0;
		int seqNum = 0;

		for (int i = 0; i < wordsInMessage.length; i++) {
			if (i < wordsBeforeCursor.length) {
				if (wordsBeforeCursor[i].length() > 2 && wordsBeforeCursor[i].lastIndexOf("@") == 0) {
					fetchMentions = true;
					mentionPosition = seqNum;
					mentionWordIndex = i;
				} else {
					fetchMentions = false;
				}
			}

			//Detecting hashtags that are only valid if they occur just before cursor (like @abz#wh|hello)
			if (wordsInMessage[i].length() > 2 && wordsInMessage[i].lastIndexOf("#") == 0
					&& mentionAdapter.isValidHashtag(wordsInMessage[i])
					&& cursorPosition == (messageText.lastIndexOf(wordsInMessage[i]) + wordsInMessage[i].length())) {
				Log.w("autocomplete", wordsInMessage[i]);
				fetchHashtags = true;
				hashtagPosition = seqNum;
				hashtagWordIndex = i;
			} else {
				Log.w("autocomplete", "hashtag NOT detected...");
				ForegroundColorSpan[] spansTBD = messageBox.getText()
						.getSpans(messageText.lastIndexOf(wordsInMessage[i]),
								messageText.lastIndexOf(wordsInMessage[i]) + wordsInMessage[i].length(),
								ForegroundColorSpan.class);

				if (spansTBD != null && spansTBD.length > 0) {
					for (ForegroundColorSpan span : spansTBD) {
						messageBox.getText().removeSpan(span);
					}

				}
			}

			//Apply Hashtag Markup
			if ((wordsInMessage[i].lastIndexOf("#") == 0) && wordsInMessage[i].length() >= 2
					&& mentionAdapter.isValidHashtag(wordsInMessage[i])) {
				messageBox.getText().setSpan(new ForegroundColorSpan(0xFFC30091),
						messageText.lastIndexOf(wordsInMessage[i]),
						messageText.lastIndexOf(wordsInMessage[i]) + wordsInMessage[i].length(),
						0);
			}

			//Count the "@#@" separators between tokens
			if (i < wordsBeforeCursor.length) {
				if (wordsBeforeCursor[i].equals("@#" + "@")) {
					seqNum++;
				}
			} else {
				if (wordsInMessage[i].equals("@#" + "@")) {
					seqNum++;
				}
			}
		}

		// Requests are only sent while the box has focus, so text set programmatically while
		// unfocused starts no fetch.
		if (messageBox.hasFocus()) {
			if (fetchMentions) {
				fetchMentionSuggestions(wordsBeforeCursor[mentionWordIndex]);
			}

			if (fetchHashtags) {
				fetchHashtagSuggestions(wordsInMessage[hashtagWordIndex]);
			}
		}

	}

	private void fetchHashtagSuggestions(String word) {
		Log.w("autocomplete", "fetching suggestion from server...");
		// Only the text after the first "#" is sent, through the paged request.
		mentionAdapter.requestWittyTextPaged(getActivity(), word.substring(word.indexOf('#') + 1),
				new HashtagSuggestionListener());
	}

	private void fetchMentionSuggestions(String word) {
		Log.w("autocomplete", "fetching suggestion from server...");
		// Only the text after the first "@" is sent.
		mentionAdapter.requestWittyText(getActivity(), word.substring(word.indexOf('@') + 1),
				new MentionSuggestionListener());
	}


	private class MentionSuggestionListener implements ResponseCallback {
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject result) {
			// The tag adapter is put back and its contents replaced with the merged parse result.
			// Errors are ignored.
			messageBox.setAdapter(mentionAdapter.getTagAdapter());
			mentionUsers = Contact.parseUsers(result, mentionUsers);
			mentionAdapter.getTagAdapter().clear();
			mentionAdapter.getTagAdapter().addAll(mentionUsers);

		}

		public void handleError(ApiError error) {
		}
	}

	private class HashtagSuggestionListener implements ResponseCallback {
		@Override
		public void onError(Object object)  {
			handleError((ApiError) object);
		}
		@Override
		public void onSuccess(Object object)  {
			handleSuccess((JSONObject) object);
		}

		public void handleSuccess(JSONObject result) {
			// The box switches to the suggestion adapter, whose contents are replaced with the
			// parsed hashtags. Errors are ignored.
			messageBox.setAdapter(mentionAdapter.getSuggestionAdapter());
			hashtagSuggestions = HashTag.parseHashTags(result, hashtagSuggestions);
			mentionAdapter.getSuggestionAdapter().clear();
			mentionAdapter.getSuggestionAdapter().addAll(hashtagSuggestions);
		}

		public void handleError(ApiError error) {
		}
	}

}
