/*
 * Builds the reader list for a new message in a token autocomplete field and sends it. While the
 * field has focus, typing runs searchReaders. That posts a local-database lookup (loadSuggestions)
 * and sends a server autocomplete request whose SuggestionCallback replaces the suggestions and
 * caches them in the database. The serverResultsLoaded flag keeps a later local result from
 * overwriting server results. Adding or removing a team token changes noTeamSelected and
 * selectedTeam, which set the search scope and the Done check. Done validates the tokens, posts
 * them as JSON and, on success, opens the conversation; the picker button stores the selection in
 * WBApplication, which restoreSelection reads back when the view is created.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.tokenautocomplete.TokenCompleteTextView;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.MemberAutocompleteAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.db.User2;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.Contact;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.scroll.AutoCompleteWatcher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBAutoCompleteTextView;
import com.torderel.android.util.UtilityFunctions;
import com.torderel.android.util.ValidationFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler for its four buttons and as the token listener for the readers field,
 * so onClick, onTokenAdded and onTokenRemoved run on those views' events.
 */
public class CreateMessageFragment extends Fragment implements OnClickListener, TokenCompleteTextView.TokenListener<Contact> {
	
	private final String logTag = CreateMessageFragment.class.getSimpleName();
	private View rootView;
	/**
	 * Host activity cast in onAttach; used only to open the reader picker from saveSelection.
	 */
	private CreateTaskFragment.TaskPostListener composeListener;
	private WBApplication app;
	/**
	 * True until a team token is added. While true, searches pass their field value to the server
	 * and Done accepts any number of tokens; while false, searches pass 0 and Done accepts at most
	 * one token.
	 */
	private boolean noTeamSelected = true;
	private boolean searchPending;
	private String errorTitle = "Error";
	/**
	 * Latest suggestion list; reassigned to a new list by searches, item clicks and server
	 * results, and the cache thread copies whichever list is current when it runs.
	 */
	private List<Contact> readers = null;
	/**
	 * Reset at the start of each search and set when server suggestions arrive; loadSuggestions
	 * fills the adapter only while it is false.
	 */
	private boolean serverResultsLoaded = false;
	private ProgressDialog progressDialog;
	private WBAutoCompleteTextView<Contact> readersView;	
	private SnackbarHelper alertHelper;
	private MemberAutocompleteAdapter readersAdapter;
	private AutoCompleteWatcher textWatcher;
	/**
	 * Team contact chosen in the field; set by saveSelection and by the team-setting response,
	 * cleared when a team token is removed.
	 */
	private Contact selectedTeam;
	private LayoutInflater inflater;
	private FragmentActivity hostActivity;

	@BindView(R.id.btnDone) Button btnDone;
	@BindView(R.id.btnCancel) Button btnCancel;
	@BindView(R.id.btnreaders) Button btnSelectReaders;
	@BindView(R.id.btnresetreaders) Button btnResetReaders;

	@Override
	public void onAttach(Activity activity) {
		// The cast runs before the listener check, so a host that is not a FragmentActivity also
		// fails here with ClassCastException.
		hostActivity = (FragmentActivity) activity;
		if (activity instanceof CreateTaskFragment.TaskPostListener) {
			composeListener = (CreateTaskFragment.TaskPostListener) activity;
		} else {
			throw new ClassCastException("Activity must implement interface");
		}

		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created here, before onCreateView, because the view setup, the adapter and
        // restoreSelection use these objects.
        alertHelper = new SnackbarHelper(getActivity());
        app = WBApplication.getInstance();
        readers = new ArrayList<Contact>();
        progressDialog = new ProgressDialog(getActivity());        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (View) inflater.inflate(R.layout.fragment_create_message, null);
		
		ButterKnife.bind(this, rootView);
		
		readersView = (WBAutoCompleteTextView<Contact>) rootView.findViewById(R.id.create_mactv_readers);

		this.inflater = inflater;
		
		UtilityFunctions.hideKeyboard(getActivity());
		
		btnDone.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		btnSelectReaders.setBackgroundDrawable(null);
		btnSelectReaders.setOnClickListener(this);
		btnResetReaders.setBackgroundDrawable(null);
		btnResetReaders.setOnClickListener(this);
		
		readersAdapter = new MemberAutocompleteAdapter(getActivity(), R.layout.person_layout,readers){
			@Override
			protected boolean keepObject(Object obj, String mask) {
				Iterator<Contact> I = null;
				boolean status = false;
				I = readersView.getObjects().iterator();
				while(I.hasNext()){
					Contact contact = I.next();
					if(contact.getEmail() !=null && ((Contact)obj).getEmail() != null){
						if(!TextUtils.isEmpty(contact.getEmail()) &&
								!TextUtils.isEmpty(((Contact)obj).getEmail())){
							if(TextUtils.equals(contact.getEmail(),((Contact)obj).getEmail())){
								status = false;
								Log.d(logTag, "Object not kept: "+obj);
								return status;
							}
						}
					}
				}
				status = true;
				Log.d(logTag, "Object kept: "+obj);
				return status;
			}
		};
		readersView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
				Contact contact = (Contact) adapter.getAdapter().getItem(position);
				// Only suggestions with an email and no alias are added as tokens here; the
				// suggestion list reference is reset in every case.
				if(!TextUtils.isEmpty(contact.getEmail()) && TextUtils.isEmpty(contact.getAlias())){
					readersView.addObject(contact);
					// Removes the typed search fragment. With no comma, removal starts at index 0
					// (lastIndexOf -1 plus 1); otherwise it starts two past the last comma,
					// skipping the comma and one following character. For text "x, bo" the comma
					// is at 1, so characters from 3, "bo", are removed.
					if(readersView.getText().toString().lastIndexOf(",") < 0){
						readersView.getEditableText().replace(readersView.getText().toString().lastIndexOf(",")+1, readersView.getText().toString().length(), "");
					}else{
						readersView.getEditableText().replace(readersView.getText().toString().lastIndexOf(",")+2, readersView.getText().toString().length(), "");
					}}
				readers = new ArrayList<Contact>();
			}
		});
		
		readersView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// The watcher is attached only while the field has focus. textWatcher is read when
				// focus changes, so the listener uses the watcher assigned further down in this
				// method.
				if(hasFocus){
					readersView.addTextChangedListener(textWatcher);
				}else{
					readersView.removeTextChangedListener(textWatcher);
				}		
			}
		});
		
		readersView.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int put, KeyEvent key) {
				if(put == EditorInfo.IME_ACTION_DONE){
					String[] enteredreaders = readersView.getEditableText().toString().split(",");
					String entredtext = "";
					if(enteredreaders.length >0){
						entredtext = enteredreaders[enteredreaders.length - 1].trim();
						if(ValidationFunctions.isValidEmail(entredtext)){
							// The entered text goes in the last argument, the one the other
							// Contact calls here fill with the email; the rest are empty or null.
							Contact newcontact = new Contact("", "", "", null, null,
									null, entredtext);
							readersView.addObject(newcontact);
							if(readersView.getText().toString().lastIndexOf(",") < 0){
								readersView.getEditableText().replace(readersView.getText().toString().lastIndexOf(",")+1, readersView.getText().toString().length(), "");
							}else{
								readersView.getEditableText().replace(readersView.getText().toString().lastIndexOf(",")+2, readersView.getText().toString().length(), "");
							}			
							return true;
						}
					}		
				}
				return false;
			}
		});
		
		readersView.setAdapter(readersAdapter);
		readersView.setTokenListener(this);
		readersView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		// Repeats the focus check, then searches with field 1, which sets searchPending and is
		// sent to the server only while no team is selected.
		textWatcher = new AutoCompleteWatcher(readersView) {
			
			@Override
			public void afterTextChanged(Editable s) {
				if(readersView.hasFocus()) {
					searchReaders(s, 1,readersView);
				}
			}
		};		
		readersView.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v,MotionEvent e){
            	
            	// Focuses the field and asks for the soft keyboard, returning false so the touch
            	// still reaches the view's own handling.
            	readersView.requestFocus();
        	    InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	    imm1.showSoftInput(readersView, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });
		setHasOptionsMenu(true);
		// Runs after the adapter and token listener are set, so saved tokens are re-added to a
		// fully configured field.
		restoreSelection();
		
		return rootView;
	}
	
	public WBAutoCompleteTextView<Contact> getReadersView() {
		return readersView;
	}

	private void clearReaders(WBAutoCompleteTextView<Contact> editToClear) {
		// Removes each current token. The typed text is cleared separately by the callers.
		List<Contact> objects = editToClear.getObjects();
		for(Contact contactToBeRemoved : objects){
			editToClear.removeObject(contactToBeRemoved);
		}		
	}	
	
	private void searchReaders(Editable ctv, int field,WBAutoCompleteTextView autocompleteView) {
		Log.d(logTag, "Text From Complete Text View: "+ctv.toString());
		String query = "";
		serverResultsLoaded = false;
		readers = new ArrayList<Contact>();
		String[] sp = ctv.toString().split(",");
		if(sp.length >0){
			query = sp[sp.length - 1].trim();
			Log.d(logTag, "Text sent for search: "+ctv.toString());
			if(!TextUtils.equals(query, autocompleteView.getHint()) && query.length() > 1){
				searchPending = (field > 0) ? true : false;
				final String filter = query;
				final int pending = field;
				
				// Posted to the view's queue, so the local lookup runs after the server request
				// below has been sent. The local scope flag is true only when no team is selected
				// and field is non-zero.
				rootView.post(new Runnable() {
					@Override
					public void run() {
						loadSuggestions(filter, (noTeamSelected ? (pending != 0 ? true : false) : false));
					}
				});

				// The server scope is field while no team is selected, otherwise 0. The request
				// object is not kept, and its answer goes to a new SuggestionCallback.
				JSONObject jsonData = ApiRequests.getReaderAutocomplete(query, noTeamSelected ? field : 0);
				new ApiRequest<JSONObject>(getActivity(), jsonData, "witty", new SuggestionCallback());
			}		
		}
	}

	/**
	 * Shows server suggestions and caches them, or on error only moves the cursor to the end of
	 * the text.
	 */
	private class SuggestionCallback implements ResponseCallback {

		@Override
		public void onSuccess(Object data) {
			handleSuggestions((JSONObject) data);
		}

		@Override
		public void onError(Object data) {
			handleSuggestionError((ApiError) data);
		}

		public void handleSuggestions(JSONObject res) {
			// Set first, so a local lookup for this search that runs later leaves these results in
			// place.
			serverResultsLoaded  = true;
			readers = new ArrayList<Contact>();
			readers = Contact.parseUsersWithStatus(res, readers);
			// Drops contacts already shown as tokens, matched by Contact.equals through removeAll.
			readers.removeAll(readersView.getObjects());
			readersAdapter.clear();
			readersAdapter.addAll(readers);
			readersAdapter.notifyDataSetChanged();
			readersView.setSelection(readersView.getText().toString().length());
			// Cache the received suggestions in the local database
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Iterates a copy of the list, because the UI thread may reassign readers
					// while this thread runs. A contact with a userId is saved as a person keyed
					// by that id; otherwise it is saved as a team keyed by alias2. The full name
					// is set only for people with a non-empty last name, and the thumbnail URL is
					// stored in the department field.
					CopyOnWriteArrayList<Contact> cowList = new CopyOnWriteArrayList<Contact>(readers);
					for(Contact contactRecovered: cowList){
						User2 userObj = new User2();	
						if(contactRecovered.getUserId() !=null){
							userObj.setIsTeam(0);
							userObj.setUid(contactRecovered.getUserId());
						}else{
							userObj.setIsTeam(1);
							userObj.setUid(contactRecovered.getAlias2());
						}
						
						if(contactRecovered.getLastName() != null &&
								!contactRecovered.getLastName().equals("") && userObj.getIsTeam() != 1){
							userObj.setLastName(contactRecovered.getLastName());
							userObj.setFullName(contactRecovered.getFirstName()+" "+contactRecovered.getLastName());
                        }else{
                        	userObj.setLastName("");
                        }
						userObj.setFirstName(contactRecovered.getFirstName());
						// Ties each cached row to the signed-in user.
						userObj.setOwnerId(AppSettings.getCurrentUser().getUserId());
						userObj.setDepartment(contactRecovered.getThumbnailUrl());
						userObj.setAlias(contactRecovered.getAlias());
						userObj.setEmail(contactRecovered.getEmail());
						WBApplication.getInstance().getDao().getUserDao().saveUser(userObj);	
					}
				}
			}).start();
		}

		public void handleSuggestionError(ApiError data) {
			readersView.setSelection(readersView.getText().toString().length());
		}
	}
	
	/**
	 * Copies the tokens into WBApplication before opening the picker. Tokens without alias2 become
	 * Rapport members of a single PersonPage marked as having no more items, and a token with
	 * alias2 becomes selectedTeam; the last such token wins. With no tokens, both maps are reset
	 * to empty. The field is then emptied, because restoreSelection rebuilds it from this stored
	 * state.
	 */
	private void saveSelection(){
		
				if(readersView.getObjects().size() == 0){
					app.setSelectedMemberMap(new HashMap());
					app.setTeamMap(new HashMap());								
				}else{
					List<Contact> users = readersView.getObjects();
					ArrayList<Rapport> members = new ArrayList<Rapport>();
					int listSize = users.size();
					for(int i = 0; i < listSize;i++){
						Contact contactSelectedInUI = users.get(i);
						if(TextUtils.isEmpty(contactSelectedInUI.getAlias2())){
							Rapport newUser = new Rapport(contactSelectedInUI);
							members.add(newUser);	
						}else{
							selectedTeam = contactSelectedInUI;
						}
					}	
					PersonPage personPageResult = new PersonPage();
					personPageResult.setItems(members);
					personPageResult.setMore(false);
					app.setSelectedMember(personPageResult);
					
					if(selectedTeam != null && selectedTeam.getAlias2() != null){
						app.setSelectedTeam(new WBTeam(selectedTeam));
					}else {
						app.setTeamMap(new HashMap());
					}
				}
				
				clearReaders(readersView);
				readersView.getText().clear();
				UtilityFunctions.hideKeyboard(getActivity());
				composeListener.openReaderPicker(noTeamSelected,getClass().toString(), 1, "", null);
	}
	
	/**
	 * Rebuilds tokens from WBApplication. A team token comes from the stored team when the team
	 * map is non-empty and no team is held here; otherwise the held selectedTeam is added. Then
	 * one token is added for each stored member, with the last name dropped when it is empty or
	 * the text "null".
	 */
	public void restoreSelection(){
		searchPending = true;
		if(app.getTeamMap() != null && app.getTeamMap().size() > 0 && selectedTeam == null){
			WBTeam wbTeamToRecover = app.getSelectedTeam();
			// A stored team with an empty uid adds no token.
			if(!TextUtils.isEmpty(wbTeamToRecover.getUid())){
				Contact contactToAdd = new Contact(wbTeamToRecover.getName(),"",
						wbTeamToRecover.getThumbnailUrl(), null, wbTeamToRecover.getUid(), null,
						wbTeamToRecover.getEmail());
				readersView.addObject(contactToAdd);
			}
		}else {
			readersView.addObject(selectedTeam);
		}
		 if(app.getSelectedMemberMap() != null && app.getSelectedMemberMap().size() > 0 &&
				 app.getSelectedMember() != null){
			 int listSize = app.getSelectedMember().getItems().size();
			 ArrayList<Rapport> readersList = app.getSelectedMember().getItems();		
				for(int i = 0;i < listSize;i++){
					Rapport rapportToGetContact = readersList.get(i);
					if(TextUtils.isEmpty(rapportToGetContact.getLastName()) || rapportToGetContact.getLastName().equals("null")){
						Contact contactToAdd = new Contact(rapportToGetContact.getFirstName(),"",
								rapportToGetContact.getThumbnailUrl(), rapportToGetContact.getUserId(), null,
								rapportToGetContact.getAlias(), rapportToGetContact.getEmail());
						readersView.addObject(contactToAdd);
					}else{
						Contact contactToAdd = new Contact(rapportToGetContact.getFirstName(),rapportToGetContact.getLastName(),
								rapportToGetContact.getThumbnailUrl(), rapportToGetContact.getUserId(), 
								null, rapportToGetContact.getAlias(), rapportToGetContact.getEmail());
						readersView.addObject(contactToAdd);
					}
				}
		 }
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
		getActivity().setTitle(getString(R.string.title_new_message));
    }

	@Override
	public void onTokenAdded(final Contact token) {
		String teamAlias = token.getAlias2();
		if(!TextUtils.isEmpty(teamAlias)){
			noTeamSelected = false;
			ApiRequests.getTeamSetting(teamAlias, getActivity(), new ResponseCallback() {
				
				@Override
				public void onSuccess(Object data) {
					handleAlias((JSONObject) data);
				}
				
				@Override
				public void onError(Object data) {
					handleAliasError((ApiError) data);
				}
				
				public void handleAlias(JSONObject res){
					ActivityMessage activityMessage = new ActivityMessage();
					try {
						// Assigned before parsing, so a response without an "alias" object still
						// leaves the team selected; the JSONException is only printed.
						selectedTeam = token;
						JSONObject aliasComponent = res.getJSONObject("alias");
						activityMessage.parse(aliasComponent);
						
						if(!TextUtils.isEmpty(activityMessage.getMessage()))
							getActivity().invalidateOptionsMenu();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				public void handleAliasError(ApiError data){
					
				}
			});
		}
	}

	@Override
	public void onTokenRemoved(Contact token) {
		// Removing any team token restores no-team mode; removing a person token changes nothing
		// here.
		String teamAlias = token.getAlias2();
		if(!TextUtils.isEmpty(teamAlias)){
			noTeamSelected = true;
			selectedTeam = null;
		}
	}

	@Override
	public void onClick(View v) {
		
		switch( v.getId()){
			case R.id.btnCancel:
				finishWithResult();
				break;
			case R.id.btnDone:
				UtilityFunctions.hideKeyboard(getActivity());
				if(validateReaders()){
					// Sends when no team is selected or when the team token is the only token. A
					// team plus one person is two tokens, so it gets the error message instead.
					if(noTeamSelected || readersView.getObjects().size() <= 1) {
						progressDialog.setMessage("Please Wait...");
						progressDialog.show();
						List<Contact> users = readersView.getObjects();
						// The readers JSON is sent as a string; SendCallback dismisses the dialog
						// on either outcome.
						ApiRequests.getMessageChatDetails(getActivity(), buildReadersJson(users).toString(),new SendCallback());
					} else {
						alertHelper.showErrorText(getString(R.string.no_other_reader_allowed_in_team_message));
					}
				}
				break;
			case R.id.btnreaders:
				saveSelection();
				break;
			case R.id.btnresetreaders:
				clearReaders(readersView);
				readersView.getText().clear();
				break;
		}		
	}
	
	/**
	 * Ends the host activity with RESULT_OK and edit_request_code 101; used for Cancel and after a
	 * successful send.
	 */
	private void finishWithResult(){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("edit_request_code", 101);                          
		getActivity().setResult(Activity.RESULT_OK, returnIntent);                        
		getActivity().finish();
	}
	
	/**
	 * Fails when there is text left that is not a token, when there are no tokens, or when there
	 * are more than 200 tokens. The 200 limit is checked only when the field has text; an empty
	 * field is only checked for having no tokens.
	 */
	private boolean validateReaders() {
		if(readersView.getText().toString().length() > 0){
			String lastToken = ValidationFunctions.getLastEnteredToken(readersView);
			if(lastToken.length() > 0){
				alertHelper.showErrorMessage(errorTitle, getString(R.string.createtask_invalid_readers, "message"));
				return false;
				
			}else if(readersView.getObjects().size() == 0){
				alertHelper.showErrorMessage(errorTitle, getString(R.string.createtask_no_readers, "message"));
				return false;
				
			}else if(readersView.getObjects().size() > 200){
				alertHelper.showErrorMessage(errorTitle, "Message cannot have more than 200 readers.");
				return false;
			}				
		}else if(readersView.getObjects().size() == 0){
			alertHelper.showErrorMessage(errorTitle, getString(R.string.createtask_no_readers, "message"));
			return false;
		}
		return true;
	}
	
	/**
	 * Returns an object keyed by position strings "0", "1" and so on. A contact with no userId but
	 * an alias2 is a team, sent with team_uid. Any other contact is a person, sent by email when
	 * it has no alias and by user_id and alias otherwise. An email-only token at position 0 gives
	 * {"0":{"is_team":0,"email":...}}.
	 */
	private JSONObject buildReadersJson(List<Contact> users) {
		JSONObject readersJson = new JSONObject();
		int readersCount = users.size();
		for(int i = 0; i < readersCount; i++){	
			Contact member = users.get(i);
			JSONObject readerJson = new JSONObject();
			try {
				String userId = member.getUserId();
				int isTeam = 0;
				if(TextUtils.isEmpty(member.getUserId()) && !TextUtils.isEmpty(member.getAlias2())){
					isTeam = 1;
					userId = member.getAlias2();		
				}	
				readerJson.put("is_team", isTeam);
				if(isTeam > 0){					
					readerJson.put("team_uid", userId);
				}else{
					if(TextUtils.isEmpty(member.getAlias())){
						readerJson.put("email", member.getEmail());
					}else{
						readerJson.put("user_id", userId);
						readerJson.put("alias", member.getAlias());
					}					
				}			
				readersJson.put(""+i, readerJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return readersJson;
	}
	
	private class SendCallback implements ResponseCallback {

		@Override
		public void onSuccess(Object data) {
			onMessageSent((JSONObject) data);
		}

		@Override
		public void onError(Object data) {
			handleSendError((ApiError) data);
		}

		/**
		 * Opens the conversation with the same readers JSON. The boolean passed is true when the
		 * response has no "task" object, and the activity is then finished.
		 */
		public void onMessageSent(JSONObject res) {
			progressDialog.dismiss();			
			List<Contact> users = readersView.getObjects();
			ActivityLauncher.openConversation(buildReadersJson(users),res.optJSONObject("task") == null,getActivity(), false);
			finishWithResult();
		}
		
		/**
		 * Always shows the server message. For -32023 or -32024 it marks the tokens whose email is
		 * in the data.value lists. For -32025 or CODE_32015 it marks the tokens whose userId or
		 * email is in data.user_list. The JSON is read on a worker thread and the tokens are
		 * updated on the UI thread.
		 */
		public void handleSendError(ApiError error) {
			progressDialog.dismiss();
			alertHelper.showErrorMessage(errorTitle, error.message);
			if((error.code == -32023 || error.code == -32024) && error.data != null){
				final JSONObject array = error.data.optJSONObject("value");
				if(array != null){
					new Thread(new Runnable() {
						@Override
						public void run() {
							final ArrayList<String> personsToHighLight = new ArrayList<String>();
							// Each list is an object keyed by "0", "1" and so on; optString
							// returns an empty string for a missing key.
							JSONObject onlyUidUsers = array.optJSONObject("-32023");
							JSONObject uidEmailUsers = array.optJSONObject("-32024");
							if(onlyUidUsers != null){
								for(int i = 0;i < onlyUidUsers.length();i++){
									personsToHighLight.add(onlyUidUsers.optString(""+i));
								}
							}
							
							if(uidEmailUsers != null){
								for(int i = 0;i < uidEmailUsers.length();i++){
									personsToHighLight.add(uidEmailUsers.optString(""+i));
								}
							}
							
							// The list is built off the main thread; matching and the redraw are
							// posted back to the UI thread.
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Contact member = null;
									// Each token gets setEnabled(true) when its email is listed
									// and false otherwise, then is passed to setInvalidForObject.
									// The closing invalidate redraws the field.
									for(int i = 0; i < readersView.getObjects().size();i++){
										boolean needToInvalidateView = false;
										for(int j = 0;j < personsToHighLight.size();j++){
											member = readersView.getObjects().get(i);
											if(member.getEmail() != null && member.getEmail().equals(personsToHighLight.get(j))){
												needToInvalidateView = true;
												break;
											}
										}
										if(needToInvalidateView){
											member.setEnabled(true);
										}else{
											member.setEnabled(false);
										}
										readersView.setInvalidForObject(member);	
									}
									readersView.invalidate();										
								}
							});
						}
					}).start();
				}
			}else if(error.code == -32025 || error.code == ApiError.CODE_32015){
				if(error.data != null){
					final JSONObject userList = error.data.optJSONObject("user_list");
					if(userList != null){
						new Thread(new Runnable() {
							@Override
							public void run() {
								final ArrayList<Contact> removePersonList = new ArrayList<Contact>();
								for(int i = 0;i < userList.length();i++){
									JSONObject userJson = userList.optJSONObject(""+i);
									if(userJson != null){
										UserProfile userProfile = new UserProfile();
										// optString turns a missing user_id or email into an empty
										// string rather than null.
										userProfile.setUserId(userJson.optString("user_id"));
										userProfile.setEmail(userJson.optString("email"));
										removePersonList.add(new Contact(userProfile));
									}
								}
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										for(int i = 0; i < readersView.getObjects().size();i++){
											boolean needToInvalidateView = false;
											Contact member = readersView.getObjects().get(i);
											for(int j = 0;j < removePersonList.size();j++){
												// A token matches a listed user on an equal userId
												// or an equal email.
												if((member.getUserId() != null && member.getUserId().equals(removePersonList.get(j).getUserId())) || 
														((member.getEmail() != null && member.getEmail().equals(removePersonList.get(j).getEmail())))){
													needToInvalidateView = true;
													break;
												}
											}
											if(needToInvalidateView){
												member.setEnabled(true);
											}else{
												member.setEnabled(false);
											}
											readersView.setInvalidForObject(member);	
										}
										readersView.invalidate();										
									}
								});
							}
						}).start();
					}
				}
			}
		}	
	}

	/**
	 * Lets the host set team mode from outside; token add and remove also change it.
	 */
	public void setNoTeamSelected(boolean noTeamSelected) {
		this.noTeamSelected = noTeamSelected;
	}
	
	/**
	 * Runs on the UI thread through the posted runnable. It converts cached rows to contacts: team
	 * rows put uid in the fifth argument and no last name, as the team token in restoreSelection
	 * does, and person rows put uid in the fourth. Chosen tokens are removed and the adapter is
	 * refilled only while no server results have arrived for the current search.
	 */
	private void loadSuggestions(String query,boolean getOnlyDiscoverableAdmins) {

		List<User2> users = WBApplication.getInstance().getDao().getUserDao().findUsersByName(query,getOnlyDiscoverableAdmins);
		List<Contact> contacts = new ArrayList<Contact>();
		for (User2 user : users) {
			Contact c = user.getIsTeam() > 0? new Contact(user.getFirstName(), "", user.getDepartment(), null,user.getUid(),user.getAlias(),user.getEmail())
									:new Contact(user.getFirstName(), user.getLastName(), user.getDepartment(), user.getUid(),null,user.getAlias(),user.getEmail());
			contacts.add(c);
		}
		
		if(!serverResultsLoaded){
			readersAdapter.clear();
			readers= new ArrayList<Contact>();
			contacts.removeAll(readersView.getObjects());
			if(readersView.getText().toString().length() > 0)readersView.setSelection(readersView.getText().toString().length());
			readers.addAll(contacts);
			readersAdapter.addAll(readers);
			readersAdapter.notifyDataSetChanged();
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   // Clears the items already in the menu before the superclass call.
	   menu.clear();
	    super.onCreateOptionsMenu(menu, inflater);
	}

}
