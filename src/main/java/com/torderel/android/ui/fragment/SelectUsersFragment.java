/*
 * Lets the user pick readers either as one team or as a set of individual people; selectTeam
 * refuses while people are picked, and selectUser refuses while a team is picked. Two lists, teams
 * and rapportUsers, are filled first from the local user table by loadLocalUsers and then from the
 * remote search API. ResponseListener merges each JSON reply into those lists, sorts the people
 * and copies rows back to the local table on a background thread. resetLists swaps in new list
 * objects and setupAdapters must follow it so the list views show them. Next hands the adapters'
 * current selection to the hosting activity through UserSelectionListener.
 */
package com.torderel.android.ui.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.ContactListAdapter;
import com.torderel.android.adapter.MemberPickerAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.db.User2;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.PeopleList;
import com.torderel.android.model.TeamPage;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The hosting activity must implement UserSelectionListener; onActivityCreated throws
 * ClassCastException otherwise.
 */
public class SelectUsersFragment extends SearchFragment implements OnClickListener {

	/**
	 * Replaced with a new object by resetLists rather than cleared, and grown both by local loads
	 * and by merged server pages; its loaded count is the paging value fetchTeams sends.
	 */
	private TeamPage teams;

	/**
	 * Type names sent as the first argument of searchObjectMobileData; teams and rapports are
	 * joined with a comma to ask for both sections in one request.
	 */
	public static String contactsType = "contacts";
	public static String contactsExceptRapportsType = "contacts_except_rapports";
	public static String teamsType = "teams";
	public static String rapportsType = "rapports";

	/**
	 * Assigned in onActivityCreated and called only from finishSelection.
	 */
	private UserSelectionListener listener;

	@BindView(R.id.llTeamList)
	RelativeLayout llTeamList;

	@BindView(R.id.llWittyUsersList)
	RelativeLayout llWittyUsersList;

	@BindView(R.id.llTeamMemberNext)
	LinearLayout llTeamMemberNext;

	@BindView(R.id.txtDone)
	TextView txtDone;

	@BindView(R.id.txtTeams)
	TextView txtTeams;

	@BindView(R.id.txtTorderelUsers)
	TextView txtTorderelUsers;

	@BindView(R.id.txtTeamsListEmptyForSelectReader)
	TextView txtTeamsListEmpty;

	@BindView(R.id.txtWittyUsersListEmptyForSelectReader)
	TextView txtWittyUsersListEmpty;

	@BindView(R.id.lv_teams)
	ListView lv_teams;

	@BindView(R.id.lv_wittyUsers)
	ListView lv_wittyUsers;

	@BindView(R.id.rlSeeAllTeams)
	RelativeLayout rlSeeAllTeams;

	@BindView(R.id.rlSeeAllWittyUsers)
	RelativeLayout rlSeeAllWittyUsers;

	@BindView(R.id.rlTeamMembersMain)
	RelativeLayout rlTeamMembersMain;

	@BindView(R.id.nsMemberSelect)
	NestedScrollView nsMemberSelect;

	@BindView(R.id.viewretry)
	View retryview;

	@BindView(R.id.progressTeams)
	ProgressBar progressTeams;

	@BindView(R.id.progressWittyUsers)
	ProgressBar progressWittyUsers;

	@BindView(R.id.srlMemberSelect)
	LinearLayout srlMemberSelect;

    private View rootView;

	@BindView(R.id.tv_no_content)
	TextView tv_no_content;

	@BindView(R.id.dvdAllTeams)
	View dvdAllTeams;

	@BindView(R.id.dvdSeeAllTeams)
	View dvdSeeAllTeams;

	@BindView(R.id.dvdAboutTeam)
	View dvdAboutTeam;

	@BindView(R.id.dvdWittyUsers)
	View dvdWittyUsers;

	/**
	 * Set by the See All clicks so a second tap is ignored while a load is running; cleared by
	 * loadLocalUsers, handleResponse and handleError.
	 */
	private boolean teamsLoadingMore;
	private boolean usersLoadingMore;

	/**
	 * Local row counts taken in onResume; compared with the list sizes to decide whether See All
	 * rows are shown.
	 */
	private long teamsTotal;
	private long usersTotal;

	private ContactListAdapter rapportAdapter;
	private MemberPickerAdapter teamAdapter;

	/**
	 * Read only by the retry handlers, where null or "Readers" means teams and rapports are
	 * fetched together.
	 */
	private String selectionMode;
	private String requiredMessage;

	/**
	 * Selection locks: people can be picked only while no team is chosen, a team only while no
	 * person is chosen; nextPending blocks a second Next until onResume resets it.
	 */
	private boolean rapportSelectable;
	private boolean teamSelectable;
	private boolean nextPending;
	private boolean searching = false;

	private int teamOffset;
	private int userOffset;

	private ProgressDialog progressDialog;

	private WBApplication app;
	/**
	 * Kept across searches because resetLists does not touch it; duplicate contacts collapse
	 * according to Contact's equals and hashCode.
	 */
	private HashSet<Contact> selectedRapports;
	/**
	 * An empty WBTeam, with no uid, stands for no team chosen; onResume and the Next handler test
	 * the uid for null or empty.
	 */
	private WBTeam selectedTeam;

	/**
	 * Per-response buffers, recreated in handleResponse, parsed from JSON and then merged into
	 * teams and rapportUsers.
	 */
	private TeamPage fetchedTeams;
	private PeopleList fetchedRapports;


	private PeopleList rapportUsers;
	private SnackbarHelper alertView;
	private Button retryButton;

	/**
	 * finishSelection passes the adapters' selected people and selected team together.
	 */
	public interface UserSelectionListener {
		public void onUsersSelected(ArrayList<Contact> selectedUsers, WBTeam selectedTeam);
	}

	public SelectUsersFragment() {
		super(R.string.searchview_hint_select_reader);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		alertView = new SnackbarHelper(getActivity());
		selectedRapports = new HashSet<>();
		selectedTeam = new WBTeam();

		app = WBApplication.getInstance();

		progressDialog = new ProgressDialog(getActivity());
		teamsLoadingMore = false;
		usersLoadingMore = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frag_select_users, container, false);
		ButterKnife.bind(this,rootView);

		rlSeeAllTeams.setOnClickListener(this);
		rlSeeAllWittyUsers.setOnClickListener(this);
		llTeamMemberNext.setOnClickListener(this);
		lv_teams.setItemsCanFocus(true);
		lv_wittyUsers.setItemsCanFocus(true);
		// The retry button lives inside the included retry layout, not in the root view.
		retryButton = (Button)retryview.findViewById(R.id.btn_list_retry);

		// The lists must exist before setupAdapters, which builds each adapter over them; reload
		// below replaces both lists and adapters again.
		teams = new TeamPage();
		rapportUsers = new PeopleList();

		setupAdapters(true);

		requiredMessage = getResources().getString(R.string.select_reader_required);

		lv_teams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Toggles on the row's pinned flag: a pinned team is deselected, any other goes to
				// selectTeam, which does nothing while people are selected. The adapter is
				// notified either way.
				if (teams.get(position).isPinned()) {
					deselectTeam(teams.get(position));
                } else {
					selectTeam(teams.get(position));
				}
				teamAdapter.notifyDataSetChanged();
			}
		});

		lv_wittyUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Same toggle for people using the selected flag; selectUser is a no-op while a
				// team is chosen.
				if (rapportUsers.get(position).getSelected())
					deselectUser(rapportUsers.get(position));
				else {
					selectUser(rapportUsers.get(position));
				}
				rapportAdapter.notifyDataSetChanged();
			}
		});

		reload(true);

		// Chooses the request from the "create_object" argument: "Team" fetches contacts other
		// than rapports; no arguments or "Task" fetch teams and rapports unless selectionMode
		// names another mode. handleError later installs an equivalent listener.
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideUsersEmpty();
				progressWittyUsers.setVisibility(View.VISIBLE);
				UtilityFunctions.setListViewHeight(lv_wittyUsers);

				if(getArguments() != null && "Team".equalsIgnoreCase(getArguments().getString("create_object"))){

					fetchContacts();

				}else if(getArguments() == null || "Task".equalsIgnoreCase(getArguments().getString("create_object"))){

					if(selectionMode == null || "Readers".equalsIgnoreCase(selectionMode)){

						fetchTeamsAndRapports();

					}else {

						fetchContacts();

					}
				}

				retryview.setVisibility(View.GONE);
			}

		});
		return rootView;
	}

	/**
	 * Sends 10 and teams.getLoadedCount() in the team slots with zeros elsewhere, so each See All
	 * tap asks with the count of rows already merged; an empty query is sent as null.
	 */
	private void fetchTeams() {

		if (!TextUtils.isEmpty(searchQuery)) {

			ApiRequests.searchObjectMobileData(getActivity(), teamsType,
					searchQuery, null, 10, teams.getLoadedCount(), 0, 0, 0,
					0, 0, 0, new ResponseListener());

		} else {

			ApiRequests.searchObjectMobileData(getActivity(), teamsType,
					null, null, 10, teams.getLoadedCount(), 0, 0, 0, 0, 0, 0,
					new ResponseListener());

		}
	}

	/**
	 * Same paging as fetchTeams but in the rapport slots, using rapportUsers.getLoadedCount().
	 */
	private void fetchRapports() {

		if (!TextUtils.isEmpty(searchQuery)) {

			ApiRequests.searchObjectMobileData(getActivity(), rapportsType,
					searchQuery, null, 0, 0, 10,
					rapportUsers.getLoadedCount(), 0, 0, 0, 0,
					new ResponseListener());

		} else {

			ApiRequests
					.searchObjectMobileData(getActivity(), rapportsType,
							null, null, 0, 0,
							10, rapportUsers.getLoadedCount(), 0, 0, 0, 0,
							new ResponseListener());

		}
	}

	/**
	 * Fresh lists and adapters, then the saved people selection is reapplied, since the new
	 * adapter starts without it; finally the three-and-three summary is requested from the server.
	 */
	private void reload(boolean members) {
		resetLists();
		setupAdapters(members);
		UtilityFunctions.setListViewHeight(lv_teams);
		UtilityFunctions.setListViewHeight(lv_wittyUsers);
		if (selectedRapports.size() > 0) {
			rapportAdapter.setSelectedMembers(new ArrayList<Contact>(selectedRapports));
		} else
			rapportAdapter.setSelectedMembers(new ArrayList<Contact>());


		progressWittyUsers.setVisibility(View.VISIBLE);
		fetchTeamsAndRapports();

	}

	/**
	 * Requests the contacts_except_rapports type with 3 in the third and fifth count slots and
	 * zeros elsewhere.
	 */
	private void fetchContacts() {

		if (!TextUtils.isEmpty(searchQuery)) {

			ApiRequests.searchObjectMobileData(getActivity(),
					contactsExceptRapportsType, searchQuery, null, 0, 0, 3,
					0, 3, 0, 0, 0, new ResponseListener());

		} else {

			ApiRequests
					.searchObjectMobileData(getActivity(),
							contactsExceptRapportsType, null, null, 0, 0, 3,
							0, 3, 0, 0, 0, new ResponseListener());

		}
	}

	/**
	 * Only the people spinner is used for this combined request, so the teams spinner is hidden
	 * first.
	 */
	private void fetchTeamsAndRapports() {
		progressTeams.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(searchQuery)) {
			ApiRequests.searchObjectMobileData(getActivity(), teamsType
					+ "," + rapportsType, searchQuery, null, 3, 0, 3, 0, 0,
					0, 0, 0, new ResponseListener());
		} else {
			ApiRequests.searchObjectMobileData(getActivity(), teamsType
							+ "," + rapportsType, null, null, 3, 0, 3, 0, 0,
					0, 0, 0, new ResponseListener());

		}
	}

	/**
	 * onResume calls this with (true, true) for the team total and (false, false) for the people
	 * total.
	 */
	private long countLocalUsers(boolean is_active, boolean is_team) {
		long count = WBApplication.getInstance().getDao().getUserDao().countUsers(is_active,is_team);
		return count;
	}

	/**
	 * A non-blank query uses the name filter, which takes no page values; otherwise a page is
	 * read, with onResume passing the current list size as team_page. Results go to teams when
	 * loadTeams is true and to rapportUsers otherwise.
	 */
	private void loadLocalUsers(String query, boolean active, boolean loadTeams, int team_num, int team_page) {
		List<User2> users;
		if (query != null && !TextUtils.isEmpty(query.trim()))
		{
			users = WBApplication.getInstance().getDao().getUserDao().findUsersByNameFiltered(query,active,loadTeams);
		}
		else
		{
			users = WBApplication.getInstance().getDao().getUserDao().findUsersPage(active,loadTeams, team_page, team_num);
		}

		List<Contact> contactItems = new ArrayList<>();
		TeamPage teamItems = new TeamPage();

		for (User2 user : users) {
			Contact contact;

			// Team rows and person rows put the uid in different Contact constructor slots, and
			// team rows drop the last name, matching how handleResponse saves them.
			if(user.getIsTeam() > 0) {
				contact = new Contact(user.getFirstName(), "", user.getDepartment(), null, user.getUid(), user.getAlias(), user.getEmail());

			}else{

				contact = new Contact(user.getFirstName(), user.getLastName(), user.getDepartment(),
						user.getUid(),null, user.getAlias(), user.getEmail());

			}
			
				// Only isTeam equal to 1 becomes a WBTeam; person rows with an empty first name
				// are skipped.
				if(user.getIsTeam() == 1)
				{
					teamItems.add(new WBTeam(contact));
				}
				else
				{
					if(!user.getFirstName().equals(""))
					contactItems.add(contact);
				}

		}
		// Results are applied to the lists only when searching is false.
		if (searching == false) {

				if (loadTeams) {

					progressTeams.setVisibility(View.GONE);

					teamItems = teamItems.excluding(teams);
					teams.addAll(teamItems);


					if (teams.size() > 0) {
						txtTeams.setText(UtilityFunctions.toTitleCase(UtilityFunctions.pluralize(getString(com.equiis.collaborator.R.string.team_header),
								teams.size(), false)));

						 hideTeamsEmpty();

					} else {

						showTeamsEmpty();
					}
					teamAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_teams);

					// See All needs more local rows than are listed; e.g. teamsTotal 7 with 3
					// teams shows it, while teamsTotal 2 with team_num 3 and 2 teams hides it and
					// sets teamOffset to 3 - 2 = 1.
					if(teamsTotal > teams.size() && teams.size() > 0){
						showTeamsSeeAll();
					}else {
						teamOffset = (team_num - teams.size());
						hideTeamsSeeAll();
					}

				} else {

					progressWittyUsers.setVisibility(View.GONE);

					rapportUsers.addAll(contactItems);

					if(rapportUsers.size() > 0){
						txtTorderelUsers.setText(UtilityFunctions.toTitleCase(UtilityFunctions.pluralize(getString(com.equiis.collaborator.R.string.rapport_header),
								rapportUsers.size(), false)));

                        hideUsersEmpty();

					}else {

						showUsersEmpty();
					}

					rapportAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_wittyUsers);
					if(usersTotal > rapportUsers.size() && rapportUsers.size() > 0) {
						showRapportsSeeAll();
					}else {
						// Uses team_num as the page size for people as well.
						userOffset = (team_num - rapportUsers.size());
						hideRapportsSeeAll();
					}

				}

				teamsLoadingMore = false;
				usersLoadingMore = false;

		}
	}


	@Override
	public void onSearchQuery(String query) {
		// Re-enabled by handleResponse or handleError once the server answers.
		srlMemberSelect.setEnabled(false);
		search(query);
	}

	public void search(String query) {
		// The adapters' picks must be copied out before resetLists and setupAdapters, which
		// replace the adapters with ones that hold no selection.
		selectedRapports.addAll(rapportAdapter.getSelectedMembers());
		selectedTeam = teamAdapter.getSelectedTeam();
		resetLists();
		setupAdapters(false);
		rapportAdapter.notifyDataSetChanged();
		teamAdapter.notifyDataSetChanged();
		UtilityFunctions.setListViewHeight(lv_teams);
		UtilityFunctions.setListViewHeight(lv_wittyUsers);
		teamAdapter.setSelectedTeam(selectedTeam);
		if (selectedRapports.size() > 0) {
			rapportAdapter.setSelectedMembers(new ArrayList<Contact>(selectedRapports));
		} else
			rapportAdapter.setSelectedMembers(new ArrayList<Contact>());
		progressWittyUsers.setVisibility(View.VISIBLE);

		// Stored before any load so later See All pages from fetchTeams and fetchRapports use the
		// same query.
		searchQuery = query;
		teamOffset = 0;
		userOffset = 0;
		loadLocalUsers(query, true, true, 3, 0);
		loadLocalUsers(query, false, false, 3, 0);
		// The local matches above show at once; this server request then merges up to three of
		// each type through ResponseListener.
		ApiRequests.searchObjectMobileData(getActivity(), teamsType + "," + rapportsType, query, null, 3, 0, 3, 0, 3, 0, 0, 0, new ResponseListener());
		progressTeams.setVisibility(View.GONE);

	}

	private void resetLists() {

		// Assigns new objects instead of clearing, so setupAdapters must run afterwards to bind
		// the list views to them.
		rapportUsers = new PeopleList();
		teams = new TeamPage();
	}

	private void setupAdapters(boolean members) {
		// The members flag is forwarded to both adapters; the other flags are fixed.
		rapportAdapter = new ContactListAdapter(getActivity(), rapportUsers, ContactListAdapter.MemberSource.RAPPORTS, false, true, members, true);
		lv_wittyUsers.setAdapter(rapportAdapter);
		teamAdapter = new MemberPickerAdapter(getActivity(), teams, false, true, members, true);
		lv_teams.setAdapter(teamAdapter);
	}

	private void hideTeamsSeeAll() {

		dvdAllTeams.setVisibility(View.GONE);
		rlSeeAllTeams.setVisibility(View.GONE);

	}

	private void showTeamsSeeAll() {

		dvdAllTeams.setVisibility(View.VISIBLE);
		rlSeeAllTeams.setVisibility(View.VISIBLE);

	}

	private void hideRapportsSeeAll() {

		dvdWittyUsers.setVisibility(View.GONE);
		rlSeeAllWittyUsers.setVisibility(View.GONE);

	}

	private void showRapportsSeeAll() {

		dvdWittyUsers.setVisibility(View.VISIBLE);
		rlSeeAllWittyUsers.setVisibility(View.VISIBLE);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		 if(getActivity() instanceof UserSelectionListener){
			 listener = (UserSelectionListener) getActivity();
		 }else
		 {
			 throw new ClassCastException("Activity must implement the interface");
		 }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared so Next works again after returning to this screen.
		nextPending = false;

 		hideTeamsEmpty();

		// The title is overwritten by the select_readers string at the end of this method.
		getActivity().setTitle("Add team members");

		((ToolbarActivity) getActivity()).setSubtitle("");

		// Totals are read before the local loads, which compare against them to show or hide See
		// All.
		teamsTotal = countLocalUsers(true, true);
		usersTotal = countLocalUsers(false, false);
		loadLocalUsers("",true,true,3,teams.size());
		loadLocalUsers("",false,false,3,rapportUsers.size());

		// Locks are recomputed from the kept selection: teams stay selectable only with no people
		// chosen, people only when the chosen team has no uid.
		teamSelectable = selectedRapports.isEmpty();
		rapportSelectable = selectedTeam == null || selectedTeam.getUid() == null || selectedTeam.getUid().equals("");

		getActivity().setTitle(getString(com.equiis.collaborator.R.string.select_readers));

	}

	private void loadAllTeams() {
		progressTeams.setVisibility(View.VISIBLE);
		fetchTeams();
	}

	private void loadAllRapports() {
		progressWittyUsers.setVisibility(View.VISIBLE);
		fetchRapports();
	}

	private void showTeamsEmpty() {
		txtTeamsListEmpty.setVisibility(View.VISIBLE);
		hideTeamsSeeAll();
	}

	/**
	 * Also shows the See All row, so callers that need it hidden must call hideTeamsSeeAll
	 * afterwards, as loadLocalUsers and handleResponse do.
	 */
	private void hideTeamsEmpty() {
		txtTeamsListEmpty.setVisibility(View.GONE);
        showTeamsSeeAll();
	}

	private void showUsersEmpty() {
		txtWittyUsersListEmpty.setVisibility(View.VISIBLE);
		hideRapportsSeeAll();
	}

	private void hideUsersEmpty() {
		txtWittyUsersListEmpty.setVisibility(View.GONE);
        showRapportsSeeAll();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rlSeeAllTeams:

				// The flag stays set until a response, error or local load clears it, so repeated
				// taps send one request.
				if (!teamsLoadingMore) {
					teamsLoadingMore = true;
					loadAllTeams();
				}

				break;

			case R.id.rlSeeAllWittyUsers:

				if (!usersLoadingMore) {
					usersLoadingMore = true;
					loadAllRapports();
				}

				break;

			case R.id.llTeamMemberNext:

				// With no people chosen a team is required: no people and no team uid shows
				// requiredMessage; otherwise finishSelection runs at most once until onResume.
				if (teamSelectable) {
					if (selectedTeam.getUid() == null || selectedTeam.getUid().equals("")) {
						alertView.showErrorText(requiredMessage);
					} else {
						if (!nextPending) {
							nextPending = true;
							finishSelection();
						}
					}
				} else {
					if (!nextPending) {
						nextPending = true;
						finishSelection();
					}
				}

				break;

			default:
				break;
		}

	}

	private void finishSelection() {

		// Reads the selection from the adapters rather than from selectedRapports and
		// selectedTeam.
		ArrayList<Contact> members = rapportAdapter.getSelectedMembers();
		WBTeam team = teamAdapter.getSelectedTeam();

		listener.onUsersSelected(members, team);

	}

	public void deselectUser(Contact user) {
		selectedRapports.remove(user);
		refreshSelectedUsers();
		// Teams unlock only when the last person is removed; with two picked, removing one keeps
		// them locked.
		if (selectedRapports.size() == 0)
			teamSelectable = true;
	}

	public void deselectTeam(WBTeam team) {
		// The argument is ignored; any chosen team is cleared by storing an empty WBTeam.
		selectedTeam = new WBTeam();
		refreshSelectedTeam();
		rapportSelectable = true;
	}

	public void selectUser(Contact user) {
		if (rapportSelectable) {
			selectedRapports.add(user);
			refreshSelectedUsers();
			teamSelectable = false;
		}
	}

	public void selectTeam(WBTeam team) {
		if (teamSelectable) {
			selectedTeam = team;
			refreshSelectedTeam();
			rapportSelectable = false;

		}
	}

	public void refreshSelectedUsers() {
		rapportAdapter.setSelectedMembers(new ArrayList<Contact>(selectedRapports));
	}

	public void refreshSelectedTeam() {
		teamAdapter.setSelectedTeam(selectedTeam);
	}

	/**
	 * A new instance is made per request; onSuccess casts to JSONObject and onError to ApiError,
	 * so other types throw ClassCastException.
	 */
	private class ResponseListener implements ResponseCallback {

		@Override
		public void onSuccess(Object response) {
			JSONObject resp = (JSONObject) response;
			handleResponse(resp);
		}

		@Override
		public void onError(Object error) {
			ApiError apiError = (ApiError) error;
			handleError(apiError);
		}

		public void handleResponse(JSONObject response) {

			srlMemberSelect.setEnabled(true);
			progressTeams.setVisibility(View.GONE);
			progressWittyUsers.setVisibility(View.GONE);

			fetchedRapports = new PeopleList();
			fetchedTeams = new TeamPage();

			teamsLoadingMore = false;
			usersLoadingMore = false;

			try {

				// Each section is processed only when its key is present, so a reply with one
				// section leaves the other list as it was.
				if (response.optJSONObject("teams") != null) {

					fetchedTeams.parseList(response.optJSONObject("teams"));
					teams.mergeFrom(fetchedTeams);

					if (teams.getTeams().size() > 0) {
						txtTeams.setText(UtilityFunctions.toTitleCase(UtilityFunctions.pluralize(getString(com.equiis.collaborator.R.string.team_header),
								teams.getTeams().size(), false)));

				        hideTeamsEmpty();
						dvdSeeAllTeams.setVisibility(View.VISIBLE);

					}
					else {

						showTeamsEmpty();
						dvdSeeAllTeams.setVisibility(View.GONE);
					}
					teamAdapter.notifyDataSetChanged();

					UtilityFunctions.setListViewHeight(lv_teams);

					// See All shows only when the local total exceeds the merged count and the
					// server reports more; e.g. total 10, 3 teams, hasMore false hides it.
					if(teamsTotal > teams.size()) {

						showTeamsSeeAll();
						if (!teams.hasMore()) {
							rlSeeAllTeams.setVisibility(View.GONE);
							dvdAllTeams.setVisibility(View.GONE);
						}
						else {
							dvdSeeAllTeams.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						hideTeamsSeeAll();
					}
				}

				if (response.optJSONObject("rapports") != null) {

					fetchedRapports.clear();
					fetchedRapports.parseJson(response.optJSONObject("rapports"));
					rapportUsers.mergeFrom(fetchedRapports);

					// Sorted by first name with String.compareTo, which is case-sensitive, so
					// lowercase names follow uppercase ones.
					Collections.sort(rapportUsers, new Comparator() {
						public int compare(Object o1, Object o2) {
							return compareContacts((Contact) o1, (Contact) o2);
						}

						public int compareContacts(Contact arg0, Contact arg1) {
							return arg0.getFirstName().compareTo(arg1.getFirstName());
						}
					});

					if (rapportUsers.size() > 0) {

						txtTorderelUsers.setText(UtilityFunctions.toTitleCase(UtilityFunctions.pluralize(getString(com.equiis.collaborator.R.string.rapport_header),
								rapportUsers.size(), false)));

						hideUsersEmpty();
						// The server's flag decides whether more people can be loaded.
						if(!rapportUsers.isHasMore()){
							hideRapportsSeeAll();
						}

					} else {

						showUsersEmpty();
					}

					rapportAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_wittyUsers);

					// Iterates copies taken here so the lists it walks cannot
					// change while rows are saved.
					final List<Contact> contacts = new CopyOnWriteArrayList<>(fetchedRapports);
					// Teams are copied from the whole merged list, and they are written only when
					// the reply has a rapports section.
					final List<WBTeam> teamsToSave = new ArrayList<>();
					for (WBTeam team : teams) {
						teamsToSave.add(team);
					}
                    // A new thread per reply writes rows one at a time through saveUser.
                    new Thread(new Runnable() {
						public void run() {

							User2 user;

							for (Contact contact : contacts) {
								user = new User2();
								// A non-null user id marks a person; otherwise the handle becomes
								// a team uid, matching how loadLocalUsers reads rows back.
								if(contact.getUserId() != null)
								{
									user.setIsTeam(0);
									user.setUid(contact.getUserId());
								}
								else
								{
									user.setIsTeam(1);
									user.setUid(contact.getHandle());
								}
								// A full name is stored only for people with a non-empty last
								// name.
								if(contact.getLastName() != null && !contact.getLastName().equals("")&& user.getIsTeam() != 1) {
									user.setLastName(contact.getLastName());
									user.setFullName(contact.getFirstName()+" "+contact.getLastName());
								}
								else {
									user.setLastName("");
								}
								user.setFirstName(contact.getFirstName());
								user.setOwnerId(AppSettings.getCurrentUser().getUserId());
								// The thumbnail URL is kept in the department column;
								// loadLocalUsers passes getDepartment back as the third Contact
								// argument.
								user.setDepartment(contact.getThumbnailUrl());
								user.setAlias(contact.getAlias());
								user.setEmail(contact.getEmail());

								WBApplication.getInstance().getDao().getUserDao().saveUser(user);
							}

							//Store teams
							for(WBTeam team : teamsToSave) {
								user = new User2();
								user.setIsTeam(1);
								user.setUid(team.getUid());
								user.setFirstName(team.getName());
								user.setLastName("");
								user.setOwnerId(AppSettings.getCurrentUser().getUserId());
								user.setDepartment(team.getThumbnailUrl());
								user.setAlias("");
								user.setEmail(team.getEmail());

								WBApplication.getInstance().getDao().getUserDao().saveUser(user);
							}
						}
					}).start();
				}

				// With both lists empty the no-content text replaces the lists.
				if (teams.size() == 0 && rapportUsers.size() == 0) {
					showUsersEmpty();
					hideTeamsSeeAll();
					tv_no_content.setVisibility(View.VISIBLE);
				}
				else{

					tv_no_content.setVisibility(View.GONE);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Always shows the error message; the retry view appears only when both lists are empty,
		 * so data already loaded stays on screen.
		 */
		public void handleError(ApiError error) {
			srlMemberSelect.setEnabled(true);
			progressTeams.setVisibility(View.GONE);
			progressWittyUsers.setVisibility(View.GONE);
			teamsLoadingMore = false;
			usersLoadingMore = false;

			if (teams.size() == 0 && rapportUsers.size() == 0) {
				showTeamsEmpty();
				showUsersEmpty();
				dvdSeeAllTeams.setVisibility(View.GONE);

				retryview.setVisibility(View.VISIBLE);

				// Replaces the listener set in onCreateView with the same request choice.
				retryButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

	                    hideUsersEmpty();
						progressWittyUsers.setVisibility(View.VISIBLE);
						UtilityFunctions.setListViewHeight(lv_wittyUsers);

						if(getArguments() != null && "Team".equalsIgnoreCase(getArguments().getString("create_object"))){

							fetchContacts();

						}else if(getArguments() == null || "Task".equalsIgnoreCase(getArguments().getString("create_object"))){

							if(selectionMode == null || "Readers".equalsIgnoreCase(selectionMode)){

								fetchTeamsAndRapports();

							}else {

								fetchContacts();

							}
						}

						retryview.setVisibility(View.GONE);

					}
				});
			}

			alertView.showErrorMessage(getActivity().getString(R.string.error_message_title), error.message);

		}

	}

}
