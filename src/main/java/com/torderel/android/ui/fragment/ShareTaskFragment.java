/*
 * Lets the user choose readers for a task or subtask as tokens in an autocomplete field and sends
 * them to the server. While the field has focus, typing runs searchTokens. It first fills the
 * suggestion list from users cached in the local DAO, then asks the server; server results replace
 * that list and are saved back into the DAO on a worker thread. Adding or removing a team token
 * switches teamSearch and teamReader through the token listener. Share validates the tokens,
 * builds an index-keyed JSON object and calls addTaskReaders. On success the server's reader list
 * goes back to the hosting activity; on error the matching tokens are marked. The picker button
 * stores the current tokens in WBApplication and asks the activity to open the reader picker, and
 * restoreReaders rebuilds tokens from that stored state.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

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
import com.torderel.android.model.ActivityMessage;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;
import com.torderel.android.model.WBTeam;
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
 * Implements TokenListener so that adding or removing a team token turns team search off or on and
 * updates teamReader.
 */
public class ShareTaskFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
        TokenCompleteTextView.TokenListener<Contact> {

    /**
     * Log tag for every Log.d call in this class; it takes CreateMessageFragment's simple name, so
     * these lines are logged under that name.
     */
    private final String tag = CreateMessageFragment.class.getSimpleName();

    @BindView(R.id.btnShare) Button btnShare;
    @BindView(R.id.b_cancel_sharetask) Button btnCancel;
    @BindView(R.id.btnreaders) Button btnSelectReaders;
    @BindView(R.id.btnresetreaders) Button btnResetReaders;

    /**
     * Token field whose getObjects() list is the single source for suggestion filtering,
     * validation, the share JSON and error marking.
     */
    @BindView(R.id.create_mactv_readers) WBAutoCompleteTextView<Contact> readers;
    @BindView(R.id.tvGuestHeader) TextView tvGuestHeader;

    private SnackbarHelper notifier;
    private WBApplication app;
    private ProgressDialog progressDialog;
    private MemberAutocompleteAdapter readerAdapter;
    private String ownerAlias;
    /**
     * Replaced by a new list on each search, item click and search result; the adapter receives
     * its contents through addAll rather than holding this reference.
     */
    private List<Contact> suggestions;
    /**
     * The current team token; set in applyReaders and in the team-setting callback of
     * onTokenAdded, cleared by onTokenRemoved, and re-added by restoreReaders.
     */
    private Contact teamReader;

    private CreateTaskFragment.TaskPostListener listener;
    private AutoCompleteWatcher readersWatcher;
    private View rootView;
    private LayoutInflater inflater;
    private android.support.v4.app.FragmentActivity activity;
    /**
     * Starts true; once a team token is added it is false, so searches send type 0 to the server
     * and pass false to the local name lookup.
     */
    private boolean teamSearch = true;
    private String guestAlias;

    private String errorTitle = "Error";
    private String taskUid;
    private boolean isSubtask = false;
    private String subtaskUid;
    private boolean searchPending;
    /**
     * Reset to false when each search starts and set true when the server reply arrives;
     * showLocalContacts checks it so a late local lookup cannot overwrite server results.
     */
    private boolean resultsReceived = false;
    private boolean searchEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifier = new SnackbarHelper(getActivity());
        app = WBApplication.getInstance();
        suggestions = new ArrayList<>();
        // Created once here, shown when sharing starts and dismissed by ShareCallback on both
        // success and error.
        progressDialog = new ProgressDialog(getActivity());
        // Reads the keys alias, task_uid, is_subtask and guest_alias; getArguments() must be
        // non-null or this line throws.
        ownerAlias = getArguments().getString("alias");
        taskUid = getArguments().getString("task_uid");
        isSubtask = getArguments().getBoolean("is_subtask");
        // subtask_uid is read only for subtasks; otherwise subtaskUid stays null and the share
        // call passes null in its place.
        if (isSubtask)
            subtaskUid = getArguments().getString("subtask_uid");
        guestAlias = getArguments().getString("guest_alias");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        rootView = inflater.inflate(R.layout.fragment_task_share, null);
        ButterKnife.bind(this, rootView);
        this.inflater = inflater;
        UtilityFunctions.hideKeyboard(getActivity());
        btnShare.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSelectReaders.setBackgroundDrawable(null);
        btnSelectReaders.setOnClickListener(this);
        btnResetReaders.setBackgroundDrawable(null);
        btnResetReaders.setOnClickListener(this);
        // The guest alias is used as both header and hint; searchTokens skips text equal to the
        // hint, so the hint itself never starts a search.
        tvGuestHeader.setText(UtilityFunctions.capitalizeFirst(guestAlias));
        readers.setHint(UtilityFunctions.capitalizeFirst(guestAlias));
        // Adapter over the suggestions list; the keepObject override below hides contacts that are
        // already tokens.
        readerAdapter = new MemberAutocompleteAdapter(getActivity(), R.layout.person_layout, suggestions) {
            @Override
            protected boolean keepObject(Object object, String typedText) {
                Iterator<Contact> iterator = null;
                // The iterator stays null without focus, so the loop below does not run and the
                // object is kept.
                if (readers.hasFocus())
                    iterator = readers.getObjects().iterator();
                // Drop suggestions whose e-mail is already a token; without focus every one is kept
                while (iterator != null && iterator.hasNext()) {
                    Contact obj = iterator.next();
                    if ((obj.getEmail() != null && ((Contact) object).getEmail() != null && TextUtils.equals(obj.getEmail(), ((Contact) object).getEmail()))) {
                        Log.d(tag, "Object not kept: " + object);
                        return  false;
                    }
                }
                Log.d(tag, "Object kept: "+object);
                return true;
            }
        };
        readers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Only a contact with an e-mail and an empty alias is turned into a token here;
                // other picks add nothing in this listener.
                Contact c = (Contact) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(c.getEmail())) {
                    if (TextUtils.isEmpty(c.getAlias())) {
                        readers.addObject(c);
                        // Removes the typed search text after the new token. With no comma,
                        // lastIndexOf is -1, so the replacement starts at 0 and clears everything.
                        // With a comma it starts two characters past it: for "x, jo" the comma is
                        // at 1, so indices 3 to the end are removed, leaving "x, ".
                        if (readers.getText().toString().lastIndexOf(",") < 0)
                            readers.getEditableText().replace(readers.getText().toString().lastIndexOf(",") + 1,
                                    readers.getText().toString().length(), "");
                        else
                            readers.getEditableText().replace(readers.getText().toString().lastIndexOf(",") + 2,
                                    readers.getText().toString().length(), "");
                    }
                }
                suggestions = new ArrayList<Contact>();
            }
        });
        // The watcher is attached only while the field has focus, so programmatic text changes
        // made without focus do not start searches.
        readers.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // readersWatcher is read when focus changes, not when this listener is
                    // registered, so its assignment at the end of onCreateView is in place before
                    // it is needed.
                    readers.addTextChangedListener(readersWatcher);
                } else {
                    searchPending = false;
                    readers.removeTextChangedListener(readersWatcher);
                }
            }
        });
        readers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focuses the field and asks for the soft keyboard on every touch.
                readers.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(readers, InputMethodManager.SHOW_IMPLICIT);
                // Returning false lets the view's own touch handling (cursor placement, token
                // selection) still run.
                return false;
            }
        });
        readers.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // On the Done key, the text after the last comma becomes an e-mail-only token if
                // it is a valid address.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String[] enteredMember = readers.getEditableText().toString().split(",");
                    if (enteredMember.length > 0) {
                        String last = enteredMember[enteredMember.length - 1].trim();
                        if (ValidationFunctions.isValidEmail(last)) {
                            // A token built only from an e-mail, with empty names and null ids, so
                            // buildReadersJson sends it as {"is_team":0,"email":...}.
                            Contact token = new Contact("", "", "", null, null,
                                    null, last);
                            readers.addObject(token);
                            if (readers.getText().toString().lastIndexOf(",") < 0)
                                readers.getEditableText().replace(readers.getText().toString().lastIndexOf(",") + 1,
                                        readers.getText().toString().length(), "");
                            else
                                readers.getEditableText().replace(readers.getText().toString().lastIndexOf(",") + 2,
                                        readers.getText().toString().length(), "");
                            // Consuming the action keeps the keyboard's default Done handling from
                            // running after the token is added.
                            return true;
                        }
                    }

                }
                // Invalid or non-Done input falls through to the default editor behaviour.
                return false;
            }
        });
        readers.setAdapter(readerAdapter);
        readers.setTokenListener(this);
        // Select style makes a tap on a token select it rather than delete it at once.
        readers.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        readersWatcher = new AutoCompleteWatcher(readers) {

            @Override
            public void afterTextChanged(Editable s) {
                // Source type 1 is the only value searchTokens receives, so searchEnabled is
                // always set true there.
                if (readers.hasFocus())
                    searchTokens(s, 1, readers);
            }
        };
        return rootView;
    }

    @Override
    public void onAttach(Activity a){
        activity = (android.support.v4.app.FragmentActivity)a;
        // The activity is stored before this check, and an activity that lacks TaskPostListener
        // makes attach fail with ClassCastException.
        if(!(a instanceof CreateTaskFragment.TaskPostListener)){
            throw new ClassCastException("Activity must implement interface");
        }
        listener =( CreateTaskFragment.TaskPostListener) a;
        super.onAttach(a);
    }

    /**
     * Removes each token; the plain text in the field is cleared separately by the callers.
     */
    private void clearReaders(WBAutoCompleteTextView<Contact> performerList){
        for(Contact token : performerList.getObjects())
            performerList.removeObject(token);
    }

    /**
     * Takes the segment after the last comma as the search term. It schedules a local lookup on
     * the UI thread and starts a server request whose reply goes to SearchCallback.
     */
    private void searchTokens(Editable s, int sourceType, final WBAutoCompleteTextView performerList) {
        Log.d(tag, "Text From Complete Text View: " + s.toString());
        resultsReceived = false;
        // Clears the previous suggestions and resets resultsReceived so that a new local lookup
        // may fill the list again.
        suggestions = new ArrayList<Contact>();
        String[] enteredMember = s.toString().split(",");
        if (enteredMember.length > 0) {
            String last = enteredMember[enteredMember.length - 1].trim();
            Log.d(tag, "Text sent for search: " + s.toString());
            if (!TextUtils.equals(last, performerList.getHint()) && last.length() > 1) {
                searchEnabled = (sourceType > 0);
                final int userType = sourceType;
                final String term = last;
                // Show cached contacts first, then query the server
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // With team search off, false is passed so the local lookup runs in its
                        // non-team mode.
                        showLocalContacts(term, teamSearch ? (userType != 0) : false);
                    }
                });
                // With team search off, type 0 is sent in place of the source type.
                JSONObject p = ApiRequests.getReaderAutocomplete(last, teamSearch ? sourceType : 0);
                new ApiRequest<>(getActivity(), p, "witty", new SearchCallback());
            }
        }
    }

    private void showLocalContacts(String p, boolean teamSearch){
        // Name lookup in the local user cache that SearchCallback fills; the boolean is the
        // team-search flag.
        List<User2> users = WBApplication.getInstance().getDao().getUserDao().findUsersByName(p, teamSearch);
        List<Contact> userList = new ArrayList<>();
        for(User2 user : users){
            // Team rows put their uid in the fifth constructor argument and leave the fourth null,
            // the reverse of person rows. This matches how SearchCallback caches teams by
            // getAlias2 and people by getUserId. The department column holds the thumbnail URL
            // saved there.
            Contact contact = user.getIsTeam() > 0 ? new Contact(user.getFirstName(), "", user.getDepartment(),
                    null, user.getUid(), user.getAlias(), user.getEmail()) :
                    new Contact(user.getFirstName(), user.getLastName(), user.getDepartment(), user.getUid(),
                            null, user.getAlias(), user.getEmail());
            userList.add(contact);
        }
        // Skips the update if server results have already arrived, so cached data never replaces
        // them.
        if(!resultsReceived){
            readerAdapter.clear();
            suggestions = new ArrayList<>();
            // Drops contacts already present as tokens, relying on Contact equality.
            userList.removeAll(readers.getObjects());
            // Keeps the caret at the end of the text after the list changes.
            if (readers.getText().toString().length() > 0)
                readers.setSelection(readers.getText().toString().length());
            suggestions.addAll(userList);
            readerAdapter.addAll(suggestions);
            readerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Handles server autocomplete replies: results replace the suggestion list and are cached for
     * later local lookups.
     */
    private class SearchCallback implements ResponseCallback {

        @Override
        public void onSuccess(Object object) {
            onSearchResult((JSONObject)object);
        }

        @Override
        public void onError(Object object) {
            onError((ApiError)object);
        }

        public void onSearchResult(JSONObject response) {
            // Set first, so a local lookup still queued on the UI thread leaves these results
            // alone.
            resultsReceived = true;
            suggestions = new ArrayList<>();
            // Parses the response into a fresh list; tokens already in the field are then removed
            // from it.
            suggestions = Contact.parseUsersWithStatus(response,
                    suggestions);
            suggestions.removeAll(readers.getObjects());
            readerAdapter.clear();
            readerAdapter.addAll(suggestions);
            readerAdapter.notifyDataSetChanged();
            // Restores the caret to the end of the text after the dropdown refresh.
            readers.setSelection(readers.getText().toString().length());
            // Marks the search as finished; focus loss resets this to false.
            searchPending = true;
            // Saving to the DAO runs off the UI thread, one saveUser call per suggestion.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Iterates over a snapshot, because suggestions may be replaced by a new
                    // search while this thread runs.
                    CopyOnWriteArrayList<Contact> collaborators = new CopyOnWriteArrayList<>(suggestions);
                    for (Contact collaborator : collaborators) {
                        User2 user = new User2();
                        // A contact with a user id is cached as a person; otherwise it is cached
                        // as a team keyed by getAlias2.
                        if (collaborator.getUserId() != null){
                            user.setIsTeam(0);
                            user.setUid(collaborator.getUserId());
                        }
                        else {
                            user.setIsTeam(1);
                            user.setUid(collaborator.getAlias2());
                        }
                        // Last and full name are set only for persons with a non-empty last name;
                        // teams and others get an empty last name and no full name.
                        if (collaborator.getLastName() != null && !collaborator.getLastName().equals("") && user.getIsTeam() != 1){
                            user.setLastName(collaborator.getLastName());
                            user.setFullName(collaborator.getFirstName()+" "+collaborator.getLastName());
                        }
                        else
                            user.setLastName("");
                        user.setFirstName(collaborator.getFirstName());
                        // Cached rows are tied to the signed-in user's id.
                        user.setOwnerId(AppSettings.getCurrentUser().getUserId());
                        // The thumbnail URL is saved in the department column, which
                        // showLocalContacts passes back as the contact's third constructor
                        // argument.
                        user.setDepartment(collaborator.getThumbnailUrl());
                        user.setAlias(collaborator.getAlias());
                        user.setEmail(collaborator.getEmail());
                        WBApplication.getInstance().getDao().getUserDao().saveUser(user);
                    }
                }
            }).start();

        }

        /**
         * No suggestions change on error; only the caret and the pending flag are updated.
         */
        public void onError(ApiError error) {
            readers.setSelection(readers.getText().toString().length());
            searchPending = true;
        }
    }

    /**
     * Stores the current tokens in WBApplication as the picker's starting selection, clears the
     * field and opens the reader picker through the activity.
     */
    private void applyReaders() {
        // With no tokens, both the member map and the team map are reset to empty.
        if (readers.getObjects().size() == 0) {
            app.setSelectedMemberMap(new HashMap());
            app.setTeamMap(new HashMap());
        }
        else {
            List<Contact> objects = readers.getObjects();
            ArrayList<Rapport> members = new ArrayList<>();
            int size = objects.size();
            // Individual readers go into the member group, a team token becomes the team reader
            for (int i = 0; i < size; i++) {
                // Tokens without a team uid become member entries; for tokens with one, the last
                // such token wins as teamReader.
                if (TextUtils.isEmpty(objects.get(i).getAlias2()))
                    members.add(new Rapport(objects.get(i)));
                else
                    teamReader = objects.get(i);
            }
            PersonPage group = new PersonPage();
            group.setItems(members);
            group.setMore(false);
            app.setSelectedMember(group);
            // The team map is emptied when there is no team token, so a stale team is not carried
            // into the picker.
            if (teamReader != null && teamReader.getAlias2() != null)
                app.setSelectedTeam(new WBTeam(teamReader));
            else
                app.setTeamMap(new HashMap());
        }
        // Tokens are removed after their state is stored; restoreReaders can rebuild them when the
        // picker returns.
        clearReaders(readers);
        readers.getText().clear();
        UtilityFunctions.hideKeyboard(getActivity());
        // Passes the team-search flag and this class's name so the listener knows which screen
        // opened the picker.
        listener.openReaderPicker(teamSearch, getClass().toString(), 1, "", null);
    }


    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
    }

    /**
     * Rebuilds tokens from the selection held in WBApplication, the team first and then each
     * member.
     */
    public void restoreReaders() {
        // A new team token is built from the stored team only if no teamReader is already
        // remembered; otherwise the remembered teamReader is added.
        if(app.getTeamMap() != null && app.getTeamMap().size() > 0 && teamReader == null){
            WBTeam team = app.getSelectedTeam();
            if(!TextUtils.isEmpty(team.getUid())) {
                Contact token = new Contact(team.getName(), "", team.getThumbnailUrl(), null, team.getUid(), null, null);
                readers.addObject(token);
            }
        }
        else{
            readers.addObject(teamReader);
        }
        // Members are restored only when the member map is non-empty and a selected member group
        // exists.
        if(app.getSelectedMemberMap() != null && app.getSelectedMemberMap().size() > 0  && app.getSelectedMember() != null){
            int size = app.getSelectedMember().getItems2().size();
            ArrayList<Rapport> members = app.getSelectedMember().getItems2();
            Contact token;
            for(int i = 0; i < size; i++){
                Rapport member = members.get(i);
                // A last name stored as the text "null" is treated as empty.
                if(!TextUtils.isEmpty(member.getLastName()) && !member.getLastName().equals("null"))
                    token = new Contact(member.getFirstName(), member.getLastName(), member.getThumbnailUrl(), member.getUserId(), null, member.getAlias(), member.getEmail());
                else
                    token = new Contact(member.getFirstName(), "", member.getThumbnailUrl(), member.getUserId(), null, member.getAlias(), member.getEmail());
                readers.addObject(token);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title built from the owner alias in lower case; ownerAlias must not be null here.
        getActivity().setTitle(getString(R.string.task_share_header, ownerAlias.toLowerCase()));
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
            case R.id.b_cancel_sharetask:
                Intent intent = new Intent();
                // Cancel closes the hosting activity with RESULT_CANCELED and no data.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            case R.id.btnShare:
                UtilityFunctions.hideKeyboard(getActivity());
                // Nothing is sent unless validation passes; validateReaders has already shown the
                // error message.
                boolean isValid = validateReaders();
                if(isValid){
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                    List<Contact> rList = readers.getObjects();
                    // Tasks pass null as the subtask uid; subtasks pass the uid read in onCreate.
                    if(!isSubtask){
                        ApiRequests.addTaskReaders(taskUid, null, buildReadersJson(rList),
                                getActivity(), new ShareCallback());
                    }
                    else{
                        ApiRequests.addTaskReaders(taskUid, subtaskUid, buildReadersJson(rList),
                                getActivity(), new ShareCallback());
                    }
                }
                break;
            case R.id.btnreaders:
                applyReaders();
                break;
            // Reset removes all tokens and clears any typed text without touching the state stored
            // in WBApplication.
            case R.id.btnresetreaders:
                clearReaders(readers);
                readers.getText().clear();
        }
    }

    private class ShareCallback implements ResponseCallback{

        @Override
        public void onSuccess(Object object) {
            onShareSuccess((JSONObject) object);
        }

        @Override
        public void onError(Object object) {
            onError((ApiError) object);
        }

        /**
         * Shows the success message, then after two seconds returns the server's reader data to
         * the activity with RESULT_OK and closes it.
         */
        public void onShareSuccess(final JSONObject response){
            progressDialog.dismiss();
            notifier.showSuccess(getString(R.string.task_share_success, ownerAlias));
            // The Handler is bound to the looper of the thread that calls this method.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The user may have left the screen in the meantime.
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent();
                    // The readers object is passed as a JSON string and reader_string as plain
                    // text under the extras reader_list and reader_string.
                    intent.putExtra("reader_list", response.optJSONObject("readers").toString());
                    intent.putExtra("reader_string", response.optString("reader_string"));
                    getActivity().setResult(getActivity().RESULT_OK, intent);
                    getActivity().finish();
                }
            };
            handler.postDelayed(runnable, 2000);
        }

        /**
         * Dismisses the dialog, shows the server message, then marks tokens according to the error
         * code.
         */
        public void onError(ApiError error){
            progressDialog.dismiss();
            notifier.showErrorText(error.message);
            // Shared handling from AddDoerFragment for removed users runs before the code-specific
            // marking below.
            AddDoerFragment.handleRemovedUsers(error);
            // For these codes, data.value holds objects keyed "-32023" for persons and "-32024"
            // for teams, each mapping "0", "1", ... to an e-mail.
            if(error.code == -32023 || error.code == -32024){
                if(error.data != null) {
                    final JSONObject data = error.data.optJSONObject("value");
                    if (data != null) {
                        // Mark readers whose e-mail the server listed as invalid
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<String> invalidList = new ArrayList<String>();
                                JSONObject personList = data.optJSONObject("-32023");
                                JSONObject teamList = data.optJSONObject("-32024");
                                if(personList != null){
                                    // Reads entries by string index: a list of length 2 gives the
                                    // keys "0" and "1".
                                    for(int i = 0; i < personList.length(); i++)
                                        invalidList.add(personList.optString(i+""));
                                }
                                if(teamList != null){
                                    for(int i = 0; i < teamList.length(); i++)
                                        invalidList.add(teamList.optString(i+""));
                                }
                                Contact readerObj = null;
                                boolean invalid;
                                for(int i = 0; i < readers.getObjects().size(); i++){
                                    invalid = false;
                                    readerObj = readers.getObjects().get(i);
                                    for(int j = 0; j < invalidList.size(); j++){
                                        // Matches on e-mail only; tokens without an e-mail are
                                        // never matched.
                                        if(readerObj.getEmail() != null && readerObj.getEmail().equals(invalidList.get(j))){
                                            invalid = true;
                                            break;
                                        }
                                    }
                                    // Matched tokens get enabled true and all others false, then
                                    // each token's invalid state is set in the view.
                                    if(invalid)
                                        readerObj.setEnabled(true);
                                    else
                                        readerObj.setEnabled(false);
                                    readers.setInvalidForObject(readerObj);
                                }
                                // Queues a redraw so the new token states are painted after the
                                // marking pass.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        readers.invalidate();
                                    }
                                });
                            }
                        });
                    }
                }
            }
            else if(error.code == -32025 || error.code.intValue() == ApiError.CODE_32015){
                if(error.data != null) {
                    final JSONObject data = error.data.optJSONObject("user_list");
                    if (data != null) {
                        // Mark readers that appear in the returned user list as invalid
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<Contact> listedUsers = new ArrayList<Contact>();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject userObj = data.optJSONObject("" + i);
                                    if (userObj != null) {
                                        UserProfile user = new UserProfile();
                                        user.setUserId(userObj.optString("user_id"));
                                        user.setEmail(userObj.optString("email"));
                                        Contact contact = new Contact(user);
                                        listedUsers.add(contact);
                                    }
                                }
                                Contact readerObj = null;
                                boolean invalid;
                                for (int i = 0; i < readers.getObjects().size(); i++) {
                                    invalid = false;
                                    readerObj = readers.getObjects().get(i);
                                    for (int j = 0; j < listedUsers.size(); j++) {
                                        // A token matches a listed user when either its user id or
                                        // its e-mail is equal.
                                        if ((readerObj.getUserId() != null && readerObj.getUserId().equals(listedUsers.get(j).getUserId())) ||
                                                readerObj.getEmail() != null && readerObj.getEmail().equals(listedUsers.get(j).getEmail())) {
                                            invalid = true;
                                            break;
                                        }
                                    }
                                    if (invalid)
                                        readerObj.setEnabled(true);
                                    else
                                        readerObj.setEnabled(false);
                                    readers.setInvalidForObject(readerObj);
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        readers.invalidate();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onTokenAdded(final Contact contact) {
        // A non-empty team uid marks the token as a team.
        String teamUid = contact.getAlias2();
        if(!TextUtils.isEmpty(teamUid)){
            // Turns team search off so later searches do not offer more teams.
            teamSearch = false;
            // Loads the team's settings; only a successful reply sets teamReader.
            ApiRequests.getTeamSetting(teamUid, getActivity(), new ResponseCallback(){
                @Override
                public void onSuccess(Object object) {
                    onAliasLoaded((JSONObject)object);
                }

                @Override
                public void onError(Object object) {
                    onError((ApiError)object);
                }

                public void onAliasLoaded(JSONObject response) {
                    ActivityMessage message = new ActivityMessage();
                    try {
                        teamReader = contact;
                        message.parse(response.getJSONObject("alias"));
                        if (!TextUtils.isEmpty(message.getMessage())) {
                            // The options menu is rebuilt only when the parsed alias message is
                            // non-empty.
                            getActivity().invalidateOptionsMenu();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Errors from the team-setting request are ignored, which leaves teamReader
                // unchanged.
                public void onError(ApiError error){}
            });
        }

    }

    @Override
    public void onTokenRemoved(Contact contact) {
        // Removing a team token turns team search back on and forgets teamReader; removing a
        // person token changes nothing.
        if(!TextUtils.isEmpty(contact.getAlias2())){
            teamSearch = true;
            teamReader = null;
        }
    }

    /**
     * Returns false and shows an error if typed text has not become a token, or if there are no
     * tokens at all.
     */
    private boolean validateReaders() {
        boolean isValid = true;
        if(readers.getText().toString().length() > 0){
            // A non-empty result means text was typed after the last token and never became one.
            String unrecognizedToken = ValidationFunctions.getLastEnteredToken(readers);
            if(unrecognizedToken.length() > 0){
                isValid = false;
                notifier.showErrorMessage(errorTitle, getString(R.string.sharetask_invalid_readers, ownerAlias));
            }
            else{
                List<Contact> recipients = readers.getObjects();
                if(recipients.size() == 0){
                    isValid = false;
                    notifier.showErrorMessage(errorTitle, getString(R.string.sharetask_no_readers));
                }

            }
        }
        else{
            List<Contact> recipients = readers.getObjects();
            if(recipients.size() == 0){
                isValid = false;
                notifier.showErrorMessage(errorTitle, getString(R.string.sharetask_no_readers));
            }
        }
        return isValid;
    }

    /**
     * Builds a JSON object keyed "0", "1", ... in token order, one entry per token; an entry that
     * fails to build is skipped.
     */
    private JSONObject buildReadersJson(List<Contact> readers){
        JSONObject readerListJson = new JSONObject();
        int size = readers.size();
        Contact member;
        for(int i = 0; i < size; i++){
            member = readers.get(i);
            JSONObject memberJson = new JSONObject();
            try{
                String uid;
                int isTeam;
                // A token without user id but with a team uid is shared as a team
                if(!TextUtils.isEmpty(member.getUserId()) || (TextUtils.isEmpty(member.getUserId()) && TextUtils.isEmpty(member.getAlias2()))) {
                    // Also reached when both ids are empty, so an e-mail-only token is sent as a
                    // person.
                    uid = member.getUserId();
                    isTeam = 0;
                }
                else {
                    uid = member.getAlias2();
                    isTeam = 1;
                }
                memberJson.put("is_team", isTeam);
                if (isTeam > 0) {
                    // Team entries carry only the team uid: t9 gives
                    // {"is_team":1,"team_uid":"t9"}.
                    memberJson.put("team_uid", uid);
                }
                else {
                    // A person with an alias is sent by user id and alias: u1 with alias bob gives
                    // {"is_team":0,"user_id":"u1","alias":"bob"}. Without an alias only the e-mail
                    // is sent.
                    if (!TextUtils.isEmpty(member.getAlias())) {
                        memberJson.put("user_id", uid);
                        memberJson.put("alias", member.getAlias());
                    }
                    else
                        memberJson.put("email", member.getEmail());
                }
                // The index becomes the key, so three tokens give the keys "0", "1" and "2".
                readerListJson.put(i+"", memberJson);
            }catch(JSONException exc){
                exc.printStackTrace();
            }
        }
        return readerListJson;
    }

}
