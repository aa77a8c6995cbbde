/*
 * Lets the user pick recipients, people and at most one team, from two tabbed lists filled from
 * the local user database, and then hands that selection to a task, message, event or team
 * creation screen. The fragment binds DataSyncService while started, and the first full list load
 * runs only once the service reports a finished sync and onLastTabAdded has bound the list views.
 * A tap either opens a conversation for the tapped entry (browsing mode) or adds it to or removes
 * it from the selection. A long press or the checkbox switches between the two modes. The
 * selection lives in selectedUsers and selectedTeam, is copied into WBApplication before each
 * child activity starts and is read back in onResume. A child's OK result finishes the host
 * activity.
 */
package com.torderel.android.create;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.ContactListAdapter;
import com.torderel.android.adapter.MemberPickerAdapter;
import com.torderel.android.adapter.TeamMemberMixedAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.db.User2;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.TeamPage;
import com.torderel.android.model.WBTeam;
import com.torderel.android.service.DataSyncService;
import com.torderel.android.ui.activity.CreateEventActivity;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.fragment.CreateTaskFragment;
import com.torderel.android.ui.fragment.SearchFragment;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the item and long-click listener for both lists, as the pager adapter's last-tab
 * listener and as the sync service listener, so one instance ties the pages, the lists and the
 * service together.
 */
public class TabSelectReaderFragment extends SearchFragment
        implements AdapterView.OnItemClickListener,  AdapterView.OnItemLongClickListener,
        TabPagerAdapter.OnLastTabAddedListener, DataSyncService.SyncListener {
    public static final String TAG = TabSelectReaderFragment.class.getSimpleName();

    public TabSelectReaderFragment() {
        // Passes the search field hint to SearchFragment; typed queries come back through
        // onSearchQuery.
        super(R.string.searchview_hint);
    }


    private View rootView;
    private SnackbarHelper profileView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * True while a tap opens a conversation for the tapped entry; false while a tap adds it to or
     * removes it from the selection. setupAdapters passes the inverse of this flag to both
     * adapters.
     */
    private boolean browsing;
    
    @BindView(R.id.checkForSelectedTeamRapport)
    CheckBox checkForSelectedTeamRapport;
    
    /**
     * Replaced by a new instance on every setupAdapters call, so any reference taken earlier goes
     * stale.
     */
    private TeamMemberMixedAdapter wittyUserAdapter;

    /**
     * The chosen people, kept in a hash-based set, so a second add of an equal contact does not
     * grow it. Its size is the count shown in the first tab title.
     */
    private HashSet<SelectableContact> selectedUsers;
    /**
     * The chosen team. A freshly built WBTeam is used for "no team" instead of null; onResume
     * treats a team with a null or empty uid as no team.
     */
    private WBTeam selectedTeam;
    /**
     * Team rows shown in lv_teams; onItemClick and onItemLongClick index into it by list position.
     */
    private TeamPage teamList;
    /**
     * People rows shown in lv_wittyUsers, with section header rows mixed in; click handlers index
     * into it by list position.
     */
    private ArrayList<SelectableContact> wittyUsers;
    private ArrayList<SelectableContact> tempUsers;


    private MemberPickerAdapter teamAdapter;
    @BindView(R.id.lv_teams)
    ListView lv_teams;
    @BindView(R.id.lv_wittyUsers)
    ListView lv_wittyUsers;

    @BindView(R.id.progressTeams)
    ProgressBar progressTeams;
    @BindView(R.id.progressWittyUsers)
    ProgressBar progressWittyUsers;

    @BindView(R.id.txtTeamsListEmptyForSelectReader)
    TextView txtTeamsListEmpty;
    @BindView(R.id.txtWittyUsersListEmptyForSelectReader)
    TextView txtWittyUsersListEmpty;

    /**
     * Binds the sync service for the fragment's visible lifetime. BIND_AUTO_CREATE creates the
     * service if needed, and the service object arrives later through serviceConnection.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getContext(), DataSyncService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bind in onStart.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the pager and tabs exist at this point. The list views sit inside pager pages and
        // are bound later in onLastTabAdded, so the @BindView fields are still null here.
        rootView = inflater.inflate(R.layout.fragment_tab_select_reader, container, false);

        TabPagerAdapter adapter = new TabPagerAdapter(getActivity(), this);
        viewPager = (ViewPager)rootView.findViewById(R.id.pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The screen opens in browsing mode.
        browsing = true;
        UtilityFunctions.hideKeyboard(getActivity());
        profileView = new SnackbarHelper(getActivity());
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSearchQuery(String query) {
        applySearch(query);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        UtilityFunctions.hideKeyboard(getActivity());
        
        if( lv_wittyUsers != null ) {
            
            // The selection is re-read from WBApplication, where saveSelection stored it before a
            // child was started. The null checks skip this until onLastTabAdded has created the
            // containers.
            PersonPage selectedMember = WBApplication.getInstance().getSelectedMember();
            WBTeam selTeam = WBApplication.getInstance().getSelectedTeam();
            
            // isTeamsChanged decides whether the restored state counts as a selection: it turns
            // true when a team with a uid or any members came back, and browsing is then turned
            // off below. isUsersChanged only marks that the containers exist, so titles and
            // adapters must be rebuilt.
            boolean isUsersChanged = false;
            boolean isTeamsChanged = false;
            if(selectedTeam != null) {
                // A team counts only with a non-null, non-empty uid; otherwise the selection is
                // reset to an empty team.
                if(selTeam != null && selTeam.getUid() != null && !selTeam.getUid().equals(""))
                {
                    selectedTeam = selTeam;
                    isTeamsChanged = true;
                } else {
                    selectedTeam = new WBTeam();
                }

                isUsersChanged = true;
            }
            if(selectedUsers != null) {
                if (selectedMember != null && selectedMember.size() > 0) {
                    selectedUsers.clear();
                    for (Rapport rapport : selectedMember.getItems2()) {
                        // Members are rebuilt from the stored Rapport items as new
                        // SelectableContact objects. The team id argument is null because these
                        // are people.
                        SelectableContact contact = new SelectableContact(rapport.getFirstName(), rapport.getLastName(), rapport.getThumbnailUrl(), rapport.getUserId(), null, rapport.getStatus(), rapport.getEmail(), false);
                        selectedUsers.add(contact);
                    }

                    isTeamsChanged = true;
                } else {
                    selectedUsers.clear();
                }

                isUsersChanged = true;
            }

            if(isUsersChanged) {
                // With three stored members, the first tab reads the professionals string followed
                // by " (3)"; with none, it shows the bare string. Ticking the checkbox runs its
                // listener, which acts only on unchecking, so it changes nothing else here.
                String title = getResources().getString(R.string.professionals);
                if (selectedUsers != null && selectedUsers.size() > 0) {
                    title = title + " (" + selectedUsers.size() + ")";
                    checkForSelectedTeamRapport.setChecked(true);
                }
                tabLayout.getTabAt(0).setText(title);
                
                
                title = getResources().getString(R.string.teams_header);
                if (selectedTeam.getUid() != null && !selectedTeam.getUid().equals("")) {
                    title = title + " (1)";
                    checkForSelectedTeamRapport.setChecked(true);
                }
                tabLayout.getTabAt(1).setText(title);
                
                
                // Any restored selection puts the lists into selection mode; the adapters are then
                // rebuilt with forceFullList false.
                browsing = !isTeamsChanged;
                setupAdapters(false);
                wittyUserAdapter.notifyDataSetChanged();
                teamAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLastTabAdded() {

        // Binding happens here, not in onCreateView, because the list views live in pager pages
        // that exist only now.
        ButterKnife.bind(this, rootView);

        checkForSelectedTeamRapport.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // setChecked(true) in other methods also reaches this listener, but only
                // unchecking acts. It clears both selections, restores the plain tab titles and
                // rebuilds the adapters with the full list in browsing mode.
                if(!checkForSelectedTeamRapport.isChecked()) {
                    
                    browsing = true;
                    selectedTeam = new WBTeam();
                    selectedUsers.clear();
                    
                    String title = getResources().getString(R.string.professionals);
                    tabLayout.getTabAt(0).setText(title);

                    title = getResources().getString(R.string.teams_header);
                    tabLayout.getTabAt(1).setText(title);

                    browsing = true;
                    
                    setupAdapters(true);
                    wittyUserAdapter.notifyDataSetChanged();
                    teamAdapter.notifyDataSetChanged();
                }
    
            }
        });
        
        setInstantSearch(true);
        // The containers are created here, so onResume() and applySearch depend on onLastTabAdded having run.
        selectedUsers = new HashSet<>();
        selectedTeam = new WBTeam();
        teamList = new TeamPage();
        wittyUsers = new ArrayList<SelectableContact>();
        tempUsers = new ArrayList<SelectableContact>();

        // The adapters start over empty containers; the rows arrive later from loadUsers.
        setupAdapters(true);

        // Both lists share this fragment as listener; the handlers tell them apart by comparing
        // the AdapterView.
        lv_teams.setOnItemClickListener(this);
        lv_wittyUsers.setOnItemClickListener(this);
        
        lv_teams.setOnItemLongClickListener(this);
        lv_wittyUsers.setOnItemLongClickListener(this);

        // The action buttons live in the inflated layout and are wired once the pages exist.
        setupActionButtons();
        // The service may have connected before the pages were added: its load waited for them.
        if (syncService != null && syncService.getState() == DataSyncService.SyncState.SYNC_COMPLETED) {
            requestInitialLoad();
        }
    }

    /**
     * Guards the first full contact load. requestInitialLoad is reached from onServiceConnected
     * when the service already reports SYNC_COMPLETED, and from onSyncFinished; only the first
     * call loads. The flag is never reset, so later sync completions do not reload. The load
     * waits until onLastTabAdded has bound the lists, which then asks again.
     */
    boolean syncRequested = false;
    private DataSyncService syncService;

    /**
     * Loads the full list (empty query) with teams included and empty-named entries kept. If the
     * lists are not bound yet, the flag stays false, so the later call from onLastTabAdded can
     * still load.
     */
    private void requestInitialLoad() {
        if (!syncRequested && lv_wittyUsers != null) {
            syncRequested = true;
            loadUsers("", true, false, true);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the service and registers this fragment for sync completion. A sync that has
            // already finished is handled right here instead of waiting for onSyncFinished.
            DataSyncService dataSyncService = ((DataSyncService.LocalBinder)service).getService();
            dataSyncService.setListener(TabSelectReaderFragment.this);
            syncService = dataSyncService;
            if (dataSyncService.getState() == DataSyncService.SyncState.SYNC_COMPLETED) {
                requestInitialLoad();
            }
        }
    };
    
    /**
     * Copies the selection into WBApplication, where onResume reads it back. Each selected contact
     * becomes a Rapport in one PersonPage marked with setMore(false), and the team is stored as it
     * is, whether empty or not.
     */
    private void saveSelection() {
        ArrayList<Rapport> actualReaders = new ArrayList<>();
        
        Iterator it = selectedUsers.iterator();
        while (it.hasNext()) {
            actualReaders.add(new Rapport((SelectableContact)it.next()));
        }
        PersonPage myReaders = new PersonPage();
        myReaders.setItems(actualReaders);
        myReaders.setMore(false);

        WBApplication.getInstance().setSelectedMember(myReaders);
        WBApplication.getInstance().setSelectedTeam(selectedTeam);
    }

    /**
     * Stores the same members as the secondary selected member page; the team is not copied. Only
     * the task and event buttons call it.
     */
    private void saveTemporarySelection() {
        ArrayList<Rapport> actualReaders = new ArrayList<>();

        Iterator it = selectedUsers.iterator();
        while (it.hasNext()) {
            actualReaders.add(new Rapport((SelectableContact)it.next()));
        }
        PersonPage myReaders = new PersonPage();
        myReaders.setItems(actualReaders);
        myReaders.setMore(false);

        WBApplication.getInstance().setSecondarySelectedMember(myReaders);
    }
    
    
    private void setupActionButtons() {
    
        // Each button saves the selection before starting its child screen, so onResume can
        // restore it on return. Request codes 100 to 103 select the branch in onActivityResult.
        rootView.findViewById(R.id.ll_task).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                saveSelection();
                saveTemporarySelection();
    
                Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
                // initReaders is set only for the task screen.
                intent.putExtra("initReaders", true);
                intent.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_TASK);
    
                startActivityForResult(intent, 102);
            }
        });
        rootView.findViewById(R.id.ll_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                saveSelection();
                
                Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
                intent.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_MESSAGE);
                startActivityForResult(intent, 101);
            }
        });
        rootView.findViewById(R.id.ll_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                saveSelection();
                saveTemporarySelection();
    
                Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                // The event and team buttons open the same activity; only the listType extra and
                // the request code tell them apart.
                intent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
                intent.putExtra("listType", "EventType");
                startActivityForResult(intent, 103);
            }
        });
        rootView.findViewById(R.id.ll_team).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                saveSelection();
    
    
                Intent intent = new Intent(getActivity(), CreateEventActivity.class);
                intent.putExtra("create_option", CreateEventActivity.CreateOption.EDIT_TYPE);
                intent.putExtra("listType", "TeamType");
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {

        // A child can redirect which branch handles its result with an edit_request_code extra.
        // For example, a screen started with 103 that returns edit_request_code 100 is handled as
        // the team case. Without the extra, the request code is used; a value outside 100 to 103
        // matches no case, and nothing beyond clearing the cache happens.
        int actualResultCode = requestCode;
        if (data != null && data.hasExtra("edit_request_code")) {
            actualResultCode = data.getIntExtra("edit_request_code", -1);
        }

        // clear task cached data
        CreateTaskFragment.clearCachedState();

        // Only RESULT_OK finishes the host activity. The exception is the team case, where a
        // cancel carrying back_type 1 also finishes it, with RESULT_CANCELED. Other cancels leave
        // the user on this screen with the selection intact.
        switch (actualResultCode) {
            case 100: {
                if(resultCode == Activity.RESULT_OK) {
                    Intent resultIntent = new Intent();

                    // The host gets a new intent carrying action_type team and the child's
                    // success_message.
                    resultIntent.putExtra("action_type", "team");
                    resultIntent.putExtra("success_message", data.getStringExtra("success_message"));
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);

                    getActivity().finish();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (data != null && data.getIntExtra("back_type", 0) == 1) {
                        Intent intent = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, intent);
                        getActivity().finish();
                    }
                }
            } break;

            case 101: {
                if(resultCode == Activity.RESULT_OK) {
                    getActivity().finish();
                }
            } break;
            
            case 102:
                if(resultCode == Activity.RESULT_OK) {
                    // Task and event results reuse the child's own intent as the host's result,
                    // tagged with type t or e.
                    data.putExtra("type", "t");
                    getActivity().setResult(Activity.RESULT_OK, data);
                    
                    getActivity().finish();
                }
                break;
            case 103:
                if(resultCode == Activity.RESULT_OK) {
                    data.putExtra("type", "e");
                    getActivity().setResult(Activity.RESULT_OK, data);
    
                    getActivity().finish();
                }
                break;
        }
    }
    
    
    
    /**
     * Hands the adapter a new list copied from the set, so the order follows HashSet iteration,
     * not the order of selection.
     */
    public void updateUserAdapter() {wittyUserAdapter.setSelectedMembers(new ArrayList<SelectableContact>(selectedUsers));}
    
    public void updateTeamAdapter() {
        teamAdapter.setSelectedTeam(selectedTeam);
    }
    
    /**
     * Acts only when isSelected() is false. After removal, the tab title shows the remaining
     * count, or the bare title once the set is empty.
     */
    public void removeContact(SelectableContact contact) {
        if(!contact.isSelected()) {
            selectedUsers.remove(contact);

            String title = getResources().getString(R.string.professionals);

            if(selectedUsers.size() == 0) {
                tabLayout.getTabAt(0).setText(title);
            } else {
                tabLayout.getTabAt(0).setText(title + " (" + selectedUsers.size() + ")");
            }
            updateUserAdapter();
        }
    }
    
    /**
     * Only one team is held, so any removal resets selectedTeam to an empty WBTeam, whatever team
     * is passed.
     */
    public void removeTeam(WBTeam team) {
        selectedTeam = new WBTeam();

        String title = getResources().getString(R.string.teams_header);

        tabLayout.getTabAt(1).setText(title);

        updateTeamAdapter();
    }

    /**
     * Uses the same guard as removeContact. After an add, the title always shows a count; for
     * example, a second distinct contact gives " (2)", while re-adding an equal contact keeps the
     * count.
     */
    public void addContact(SelectableContact contact) {
        if(!contact.isSelected()) {
            selectedUsers.add(contact);

            String title = getResources().getString(R.string.professionals);
            tabLayout.getTabAt(0).setText(title+" ("+selectedUsers.size()+")");
            
            updateUserAdapter();
        }
    }

    
    /**
     * Replaces any earlier team, so the tab count is always " (1)".
     */
    public void addTeam(WBTeam team) {

        selectedTeam = team;
        
        String title = getResources().getString(R.string.teams_header);
        tabLayout.getTabAt(1).setText(title+" (1)");

        updateTeamAdapter();
    }
    
    /**
     * Replaces the containers with new objects instead of clearing them. Adapters built earlier
     * still hold the old lists, so callers follow with setupAdapters to attach the new ones.
     */
    private void resetLists() {
        wittyUsers = new ArrayList<SelectableContact>();
        teamList = new TeamPage();
        tempUsers = new ArrayList<>();
    }
    
    /**
     * Builds new adapters over the current wittyUsers and teamList, sets them on the list views
     * and then restores the selection into them. isSelected (the inverse of browsing) and
     * forceFullList are passed through to both adapters.
     */
    private void setupAdapters(boolean forceFullList) {

        boolean isSelected = !browsing;

        wittyUserAdapter = new TeamMemberMixedAdapter(getActivity(), wittyUsers, ContactListAdapter.MemberSource.RAPPORTS, false, isSelected, forceFullList, true);
        lv_wittyUsers.setAdapter(wittyUserAdapter);

        teamAdapter = new MemberPickerAdapter(getActivity(), teamList, false, isSelected, forceFullList, true);
        lv_teams.setAdapter(teamAdapter);

        if(selectedUsers.size() > 0) {
            wittyUserAdapter.setSelectedMembers(new ArrayList<>(selectedUsers));
        } else {
            wittyUserAdapter.setSelectedMembers(new ArrayList<SelectableContact>());
        }

        if(selectedTeam != null) {
            teamAdapter.setSelectedTeam(selectedTeam);
        } else {
            teamAdapter.setSelectedTeam(new WBTeam());
        }
    }

    /**
     * Merges any selection made inside the adapter into selectedUsers before the lists are
     * replaced, so choices survive a new query. Because addAll only adds, members deselected in
     * the adapter stay in the set. A fresh load for the query follows.
     */
    public void applySearch(String query) {

        selectedUsers.addAll(wittyUserAdapter.getSelectedMembers());
        // The team held by the adapter becomes the selection, replacing selectedTeam.
        selectedTeam = teamAdapter.getSelectedTeam();
        
        resetLists();

        setupAdapters(false);
        wittyUserAdapter.notifyDataSetChanged();
        teamAdapter.notifyDataSetChanged();

        teamAdapter.setSelectedTeam(selectedTeam);
        wittyUserAdapter.setSelectedMembers(new ArrayList<SelectableContact>(selectedUsers));
        
        // searchQuery is kept in the SearchFragment field.
        searchQuery = query;
        loadUsers(query, true, false, true);
        
        // AsyncTask.execute runs onPreExecute on this thread before returning, so this hides the
        // teams spinner it just showed. The people spinner stays visible until the results arrive.
        progressTeams.setVisibility(View.GONE);
    }

    /**
     * Reads users from the local DAO on a background thread into lists owned by the task. It then
     * merges them into the shared lists in onPostExecute on the UI thread, so wittyUsers and
     * teamList are touched only there. teamsOnly fills only the team list; includeTeams fills both
     * lists; otherwise people are added without section headers. Both shown calls pass
     * includeTeams true and teamsOnly false.
     */
    private void loadUsers(final String query, final boolean includeTeams, final boolean teamsOnly, final boolean includeEmpty) {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            List<SelectableContact> rapports = new ArrayList<SelectableContact>();
            List<SelectableContact> contacts = new ArrayList<SelectableContact>();
            TeamPage teams = new TeamPage();

            @Override
            protected void onPreExecute() {
                // While the people spinner is visible, loadProfile ignores taps.
                progressWittyUsers.setVisibility(View.VISIBLE);
                progressTeams.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                fetchUsers(voids);
                return null;
            }

            // Adds a header row before a group: the singular string for one entry, the plural for
            // more and none for an empty group. For example, 1 rapport and 4 contacts give the
            // rapport_header row, that entry, the contacts_header row and the four contacts.
            private void addSectionHeader(TeamMemberMixedAdapter.ListKind listKind) {
                String title = null;
                switch (listKind) {
                    case RAPPORTS:
                        if(rapports.size() == 1)
                            title = getActivity().getResources().getString(R.string.rapport_header);
                        else if(rapports.size() > 1)
                            title = getActivity().getResources().getString(R.string.rapports_header);
                        break;
                    case CONTACTS:
                        if(contacts.size() == 1)
                            title = getActivity().getResources().getString(R.string.contact_header);
                        else if(contacts.size() > 1)
                            title = getActivity().getResources().getString(R.string.contacts_header);
                        
                }

                if (title != null) {
                    SelectableContact headerUser = new SelectableContact(title, true);
                    wittyUsers.add(headerUser);
                }
            }
    
            protected Void fetchUsers(Void... voids) {
                List<SelectableContact> users = new ArrayList<>();
                // A query that is blank after trimming uses the unfiltered list, so "  " behaves
                // like the empty query.
                for (User2 u : (query != null && !TextUtils.isEmpty(query.trim())) ?
                        WBApplication.getInstance().getDao().getUserDao().findUsersByNameFiltered(query, includeTeams, teamsOnly) :
                        WBApplication.getInstance().getDao().getUserDao().findUserList(includeTeams, teamsOnly, includeEmpty)) {

    
                    SelectableContact contact = null;
    
                    // Rows with isTeam above zero are built team-style, with the uid as team id
                    // and an empty last name; people get the uid as user id.
                    if (u.getIsTeam() > 0) {    // assign a team
                        contact = new SelectableContact(u.getFirstName(), "", u.getDepartment(), null, u.getUid(), String.valueOf(u.getStatus()), u.getEmail(), false);
                    } else {    // assign a user
                        contact = new SelectableContact(u.getFirstName(), u.getLastName(), u.getDepartment(), u.getUid(), null, String.valueOf(u.getStatus()), u.getEmail(), false);
                    }
    
                    // Only isTeam equal to 1 goes to the team list; any other value goes through
                    // the name and status checks below.
                    if (u.getIsTeam() == 1) {
                        // add contact as a team
                        WBTeam team = new WBTeam(contact);
                
                        teams.add(team); ;
                    } else if (!u.getFirstName().equals("") || includeEmpty) {
                        // must have a name unless empty entries are included, otherwise it is not shown
                        if (u.getStatus() > 0) {
                            // A positive status marks a confirmed rapport; zero or below sends the
                            // entry to contacts.
                            contact.setRapportStatus(Rapport.statusConfirmed);
                            rapports.add(contact);
                        }
                        else
                            contacts.add(contact);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                applyResults(aVoid);
            }

            protected void applyResults(Void aVoid) {
                if( teamsOnly ) {
                    // Only the result of teams.excluding(teamList) is appended, so teamList's
                    // existing entries stay in place.
                    TeamPage tempList = teams.excluding(teamList);
                    teamList.addAll(tempList);

                    updateTeamsEmptyState();
                    
                    progressTeams.setVisibility(View.GONE);
                    
                    teamAdapter.notifyDataSetChanged();
                    UtilityFunctions.setListViewHeight(lv_teams);
                
                } else if (includeTeams) {
                    
                    // The people list is ordered as: the rapports header, the rapports, the
                    // contacts header, then the contacts.
                    addSectionHeader(TeamMemberMixedAdapter.ListKind.RAPPORTS);
                    wittyUsers.addAll(rapports);
                    addSectionHeader(TeamMemberMixedAdapter.ListKind.CONTACTS);
                    wittyUsers.addAll(contacts);

                    updateUsersEmptyState();

                    progressWittyUsers.setVisibility(View.GONE);

                    wittyUserAdapter.notifyDataSetChanged();
                    teamAdapter.notifyDataSetChanged();

                    TeamPage tempList = teams.excluding(teamList);
                    teamList.addAll(tempList);

                    updateTeamsEmptyState();

                    progressTeams.setVisibility(View.GONE);

                    teamAdapter.notifyDataSetChanged();
                } else {

                    // Without teams, people are appended without section headers, and the list
                    // height is recalculated to fit them.
                    wittyUsers.addAll(rapports);
                    wittyUsers.addAll(contacts);

                    updateUsersEmptyState();

                    progressWittyUsers.setVisibility(View.GONE);

                    wittyUserAdapter.notifyDataSetChanged();
                    UtilityFunctions.setListViewHeight(lv_wittyUsers);
                }

            }
        };
        asyncTask.execute();
    }

    /**
     * Shows the empty text when the team list holds no rows after a load.
     */
    private void updateTeamsEmptyState() {
        if (teamList.size() == 0) {
            txtTeamsListEmpty.setVisibility(View.VISIBLE);
        } else {
            txtTeamsListEmpty.setVisibility(View.GONE);
        }

    }
    
    /**
     * Headers are added only for non-empty groups, so a size of zero means no people matched.
     */
    private void updateUsersEmptyState() {
        if (wittyUsers.size() == 0) {
            txtWittyUsersListEmpty.setVisibility(View.VISIBLE);
        } else {
            txtWittyUsersListEmpty.setVisibility(View.GONE);
        }

    }
    
    /**
     * Builds the request payload from the contact, or from the team when no contact is given, and
     * asks the API for the chat details. ProfileCallback then opens the conversation or shows the
     * error.
     */
    public void loadProfile(SelectableContact contact, WBTeam team) {
    
        JSONObject payload = null;
    
        if (contact != null) {
            payload = contact.getWittyUrlValue();
        } else if (team != null){
            payload = team.toTeamJson();
        }
    
        // The people spinner doubles as a busy flag: while it shows, for a profile request or a
        // list load, taps start no request. Only the error path hides it again; success calls
        // finish() on getActivity().
        if( progressWittyUsers.getVisibility() != View.VISIBLE ) {
            progressWittyUsers.setVisibility(View.VISIBLE);
    
            // this.new ties the inner callback to this fragment, so it can reach getActivity() and
            // the spinner when the reply arrives.
            ApiRequests.getMessageChatDetails(getActivity(), payload.toString(), this.new ProfileCallback(payload));
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // For people, a tap on an entry already chosen removes it in either mode. In browsing
        // mode, a tap on an unchosen entry opens its conversation; in selection mode, it adds the
        // entry. Rows whose isSelected() is true are ignored entirely.
        if(adapterView == lv_wittyUsers) {

            SelectableContact contact = wittyUsers.get(position);
            
            if(contact.isSelected()) return;
            
            if(contact.getSelected()) {
                removeContact(contact);
            } else if (browsing) {
                loadProfile(contact, null);
                // The entry is left unchosen after its conversation is requested.
                contact.setSelected(false);
            } else {
                browsing = false;
                addContact(contact);
            }
            wittyUserAdapter.notifyDataSetChanged();
        } else if(adapterView == lv_teams) {

            // A pinned team is treated as the chosen one, so a tap on it removes it; other taps
            // follow the same mode rules as people.
            WBTeam wbTeam = teamList.get(position);
            
            if(wbTeam.isPinned()) {
                removeTeam(wbTeam);
            } else if (browsing) {
                loadProfile(null, wbTeam);

                wbTeam.setPinned(false);
            } else {
                browsing = false;
                addTeam(wbTeam);
            }
            teamAdapter.notifyDataSetChanged();
        }

    }
    
    /**
     * Toggles the pressed entry in either mode. Unless the pressed person was flagged by
     * isSelected(), it then switches to selection mode: the checkbox is ticked, browsing turns off
     * and both adapters show checkboxes. wasSelected is read only for people, so a long press on a
     * team always switches modes.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {

        boolean wasSelected = false;
        
        if( adapterView == lv_wittyUsers ) {

            wasSelected = wittyUsers.get(position).isSelected();

            if(wittyUsers.get(position).getSelected()) {
                removeContact(wittyUsers.get(position));
            } else {
                addContact(wittyUsers.get(position));
            }
        } else if( adapterView == lv_teams ) {
            if(teamList.get(position).isPinned()) {
                removeTeam(teamList.get(position));
            } else {
                addTeam(teamList.get(position));
            }
        }

        if(!wasSelected) {
            
            checkForSelectedTeamRapport.setChecked(true);

            browsing = false;
            wittyUserAdapter.enableCheckBoxes();
            
            teamAdapter.enableCheckBoxes();

            teamAdapter.notifyDataSetChanged();
            wittyUserAdapter.notifyDataSetChanged();

        }
        // Returning true consumes the press, so no click follows it.
        return true;
    }

    @Override
    public void onSyncFinished() {
        // Posts the load to the UI thread, since it touches views and the shared lists.
        // requestInitialLoad's flag turns every later sync completion into a no-op.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestInitialLoad();
            }
        });
    }

    /**
     * Keeps the payload that was sent, so the same object can open the conversation when the reply
     * arrives.
     */
    private class ProfileCallback implements ResponseCallback {

        private JSONObject payload;
        
        public ProfileCallback(JSONObject payload) {
            this.payload = payload;
        }
        
        @Override
        public void onError(Object resultData) {
        
            // On error, the message is shown and the people spinner is hidden, which lets taps
            // send a new request.
            showProfile((ApiError)resultData);
        }

        @Override
        public void onSuccess(Object resultData) {
            openTaskHelper((JSONObject) resultData);
        }
    
        /**
         * A response without a "task" object opens the chat as an empty task; finish() on getActivity()
         * follows either way.
         */
        public void openTaskHelper(JSONObject json) {

            boolean isEmptyTask = json.optJSONObject("task") == null;

            // The payload originally sent, not the response, identifies the conversation; the
            // response only decides isEmptyTask.
            ActivityLauncher.openConversation(payload, isEmptyTask, getActivity(), false);

            getActivity().finish();

        }
       
        
        public void showProfile(ApiError error) {
            profileView.showErrorResponse(error);
            progressWittyUsers.setVisibility(View.GONE);
        }
    }
    
}
