/*
 * Lets the user pick people, and for task readers one team, from paged server search results, then
 * passes the choice on. onResume reads the fragment arguments (create_object, UserType,
 * isTeamSelected) to decide which sections show. It reseeds selectedMembers from the selection
 * held in WBApplication and starts a reload that resets the page objects, rebuilds the adapters
 * and sends the first search. Each ResponseHandler merges its reply into the shared pages and
 * toggles section visibility, and search, pull-to-refresh, see-all and retry send further
 * searchObjectMobileData requests down the same path. submitSelection writes the chosen people
 * back to WBApplication and then notifies the host activity or opens CreateTeamFragment.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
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
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.MemberPickerAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PagedResult;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.TeamPage;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Inherits searchQuery and the onSearchQuery hook from SearchFragment; every request here passes
 * searchQuery, or null when it is empty, as the filter.
 */
public class AddTeamMembersFragment extends SearchFragment implements View.OnClickListener {

	/**
	 * Set in onAttach from the host activity and used only to open CreateTeamFragment in the
	 * new-team path of submitSelection.
	 */
	private EventTypeListFragment.TypeChooserCallbacks fragmentNavigator;

	@BindView(R.id.lv_teams)
	ListView lv_teams;
	@BindView(R.id.lv_rapports)
	ListView lv_rapports;
	@BindView(R.id.lv_wittyUsers)
	ListView lv_wittyUsers;
	@BindView(R.id.lv_emails)
	ListView lv_emails;

	@BindView(R.id.tv_no_content)
	TextView tv_no_content;
	@BindView(R.id.dvdAboutTeam)
	View dvdAboutTeam;
	@BindView(R.id.dvdAboutReport)
	View dvdAboutReport;
	@BindView(R.id.dvdTorderelUsers)
	View dvdTorderelUsers;
	@BindView(R.id.dvdEmails)
	View dvdEmails;
	@BindView(R.id.dvdAllTeams)
	View dvdAllTeams;
	@BindView(R.id.dvdAllRapports)
	View dvdAllRapports;
	@BindView(R.id.dvdWittyUsers)
	View dvdWittyUsers;
	@BindView(R.id.dvdEmailUsers)
	View dvdEmailUsers;

	@BindView(R.id.dvdSeeAllTeams)
	View dvdSeeAllTeams;
	@BindView(R.id.dvdSeeAllRapports)
	View dvdSeeAllRapports;
	@BindView(R.id.dvdSeeAllWittyUsers)
	View dvdSeeAllWittyUsers;
	@BindView(R.id.rlSeeAllTeams)
	RelativeLayout rlSeeAllTeams;
	@BindView(R.id.rlSeeAllRapports)
	RelativeLayout rlSeeAllRapports;
	@BindView(R.id.rlSeeAllWittyUsers)
	RelativeLayout rlSeeAllWittyUsers;
	@BindView(R.id.rlSeeAllEmails)
	RelativeLayout rlSeeAllEmails;
	@BindView(R.id.txtDone)
	TextView txtDone;

	@BindView(R.id.rlTeamMembersMain)
	RelativeLayout rlTeamMembersMain;
	@BindView(R.id.llTeamMemberNext)
	LinearLayout llTeamMemberNext;

	@BindView(R.id.nsMemberSelect)
	NestedScrollView nsMemberSelect;
	@BindView(R.id.srlMemberSelect)
	SwipeRefreshLayout srlMemberSelect;

	@BindView(R.id.llTeamList)
	LinearLayout llTeamList;
	@BindView(R.id.llRapportList)
	LinearLayout llRapportList;
	@BindView(R.id.llWittyUsersList)
	LinearLayout llWittyUsersList;
	@BindView(R.id.llEmailsList)
	LinearLayout llEmailsList;

	@BindView(R.id.txtTeams)
	TextView txtTeams;
	@BindView(R.id.txtTeamsListEmpty)
	TextView txtTeamsListEmpty;
	@BindView(R.id.txtRapports)
	TextView txtRapports;
	@BindView(R.id.txtRapportsListEmpty)
	TextView txtRapportsListEmpty;
	@BindView(R.id.txtTorderelUsers)
	TextView txtTorderelUsers;
	@BindView(R.id.txtWittyUsersListEmpty)
	TextView txtWittyUsersListEmpty;
	@BindView(R.id.txtEmails)
	TextView txtEmails;
	@BindView(R.id.txtEmailsListEmpty)
	TextView txtEmailsListEmpty;

	@BindView(R.id.progressTeams)
	ProgressBar progressTeams;
	@BindView(R.id.progressRapports)
	ProgressBar progressRapports;
	@BindView(R.id.progressWittyUsers)
	ProgressBar progressWittyUsers;
	@BindView(R.id.progressEmails)
	ProgressBar progressEmails;

	/**
	 * Shown by showError only when no team, rapport or contact has loaded, and hidden again by
	 * retryLoad.
	 */
	@BindView(R.id.viewretry)
	View retryview;

	private View rootView;
	/**
	 * emails, teams, rapports and wittyUsers are the accumulated pages the adapters display; the
	 * matching *Response fields are scratch pages recreated for every reply and then merged into
	 * them.
	 */
	private PagedResult emails;
	private TeamPage teams;
	private TeamPage teamsResponse;
	private PersonPage rapports;
	private PersonPage rapportsResponse;
	private PersonPage wittyUsers;
	private PersonPage wittyResponse;
	private PagedResult emailsResponse;
	/**
	 * All four adapters are rebuilt by setupAdapters on every reset, so selection state must be
	 * copied out of them before a reset and pushed back in after.
	 */
	private MemberPickerAdapter teamAdapter, rapportAdapter, wittyAdapter, emailAdapter;
	/**
	 * Master set of ticked people shared by the rapport and contact lists; being a HashSet, a
	 * person added from both lists is kept once by equals.
	 */
	private HashSet<Rapport> selectedMembers;
	/**
	 * The single chosen team for task readers; an empty WBTeam stands for no pick, and
	 * submitSelection only counts a team with a non-empty uid.
	 */
	private WBTeam selectedTeam;
	/**
	 * The three see-all flags block repeat taps while a page request is in flight; every reply or
	 * error clears all three.
	 */
	private boolean seeAllTeamsRequested;
	private boolean seeAllRapportsRequested;
	private boolean seeAllWittyRequested;
	private MembersListener membersListener;
	/**
	 * Comes from the isTeamSelected argument, or becomes true in submitSelection; when true the
	 * teams section is hidden and team results are not requested.
	 */
	private boolean teamSelected;
	private WBApplication app;
	/**
	 * Set only in the Task branch of onResume, so it stays null in the Team flow; onSearchQuery
	 * null-checks it, the Task-only paths do not.
	 */
	private String userType;
	/**
	 * Guards Next against a double tap; cleared in onResume so Next works again after returning to
	 * this screen.
	 */
	private boolean nextRequested;
	private ProgressDialog progressDialog;
	private SnackbarHelper messageDialog;
	private Button retryButton;
	/**
	 * Bumped by resetLists; each ResponseHandler compares its captured copy with this to drop
	 * replies sent before the last reset.
	 */
	private int requestGeneration;

	/**
	 * Passes the search hint string id up to SearchFragment.
	 */
	public AddTeamMembersFragment() {
		super(R.string.searchview_hint_add_member);
	}

	/**
	 * Both casts share one try block, so if the first cast fails the second is skipped and both
	 * listeners stay null; the exception is only printed.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragmentNavigator = (EventTypeListFragment.TypeChooserCallbacks) activity;
			membersListener = (MembersListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by the task-creation host: onReadersSelected reports whether a team was chosen,
	 * onFinished ends a doer or invitee pick.
	 */
	public interface TaskCallback {
		void onReadersSelected(boolean isTeamSelected);

		void onFinished();
	}

	private TaskCallback taskCallback;

	/**
	 * taskCallback is set only when the host is CreateTaskActivity, and the Task branches of
	 * submitSelection and goBack call it directly, so the Task flow needs that host.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof CreateTaskActivity) {
			taskCallback = (TaskCallback) getActivity();
		}
	}

	/**
	 * selectedMembers starts empty and selectedTeam starts as an empty WBTeam; onResume may
	 * replace both from what WBApplication holds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageDialog = new SnackbarHelper(getActivity());
		selectedMembers = new HashSet<>();
		selectedTeam = new WBTeam();
		app = WBApplication.getInstance();
		progressDialog = new ProgressDialog(getActivity());
		seeAllTeamsRequested = false;
		seeAllRapportsRequested = false;
		seeAllWittyRequested = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_add_teammembers, container, false);
		ButterKnife.bind(this, rootView);
		rlSeeAllTeams.setOnClickListener(this);
		rlSeeAllRapports.setOnClickListener(this);
		rlSeeAllWittyUsers.setOnClickListener(this);
		rlSeeAllEmails.setOnClickListener(this);
		llTeamMemberNext.setOnClickListener(this);
		lv_teams.setItemsCanFocus(true);
		lv_rapports.setItemsCanFocus(true);
		lv_wittyUsers.setItemsCanFocus(true);
		retryButton = (Button) retryview.findViewById(R.id.btn_list_retry);

		lv_teams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
				// i indexes teams.getTeams(), the page the team adapter was built on; a pinned row
				// is deselected and any other row becomes the one chosen team.
				if (teams.getTeams().get(i).isPinned()) {
					removeTeam(teams.getTeams().get(i));
				} else {
					selectTeam(teams.getTeams().get(i));
				}
				teamAdapter.notifyDataSetChanged();
			}
		});
		lv_rapports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
				// After a toggle both people adapters are notified, since refreshAdapters pushes
				// the same selectedMembers into each and a tick can change in the other list too.
				if (rapports.getItems2().get(i).isIncluded()) {
					removeMember(rapports.getItems2().get(i));
				} else {
					addMember(rapports.getItems2().get(i));
				}
				rapportAdapter.notifyDataSetChanged();
				if (wittyAdapter != null)
					wittyAdapter.notifyDataSetChanged();
			}
		});
		lv_wittyUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
				if (wittyUsers.getItems2().get(i).isIncluded()) {
					removeMember(wittyUsers.getItems2().get(i));
				} else {
					addMember(wittyUsers.getItems2().get(i));
				}
				wittyAdapter.notifyDataSetChanged();
				if (rapportAdapter != null)
					rapportAdapter.notifyDataSetChanged();
			}
		});

		srlMemberSelect.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh re-fetches what is already shown rather than the next page: the
				// page loaders ask from offset 0 for as many rows as are loaded, and showResults
				// clears each list while refreshing.
				if (getArguments().getString("create_object").equalsIgnoreCase("Team")) {
					loadPeoplePages();
				} else if (getArguments().getString("create_object").equalsIgnoreCase("Task")) {
					if (userType.equalsIgnoreCase("Readers")) {
						loadTaskPages();
					} else {
						loadPeoplePages();
					}
				}
			}
		});
		retryButton.setOnClickListener(this);
		return rootView;
	}

	/**
	 * Both branches send the same request except that an empty query goes as null; the team pair
	 * of numbers is the only one set.
	 */
	private void loadTeams() {
		if (!TextUtils.isEmpty(searchQuery)) {
			// In searchObjectMobileData, the numbers come as pairs for teams, rapports, contacts and
			// emails, in that order. Only the team pair is set here: 10 rows, starting at the
			// current team count.
			ApiRequests.searchObjectMobileData(getActivity(), "teams", searchQuery, null,
					10, teams.getLoadedCount(), 0, 0, 0, 0, 0, 0, new ResponseHandler());
		} else {
			ApiRequests.searchObjectMobileData(getActivity(), "teams", null, null,
					10, teams.getLoadedCount(), 0, 0, 0, 0, 0, 0, new ResponseHandler());
		}
	}

	/**
	 * Next page of rapports through the rapport pair of numbers; with getCount at 3 it asks for 10
	 * rows from offset 3.
	 */
	private void loadRapports() {
		if (!TextUtils.isEmpty(searchQuery)) {
			ApiRequests.searchObjectMobileData(getActivity(), "rapports", searchQuery,
					null, 0, 0, 10, rapports.getCount(), 0, 0, 0, 0, new ResponseHandler());
		} else {
			ApiRequests.searchObjectMobileData(getActivity(), "rapports", null,
					null, 0, 0, 10, rapports.getCount(), 0, 0, 0, 0, new ResponseHandler());
		}

	}

	/**
	 * Next page of contacts through the contact pair of numbers, starting at the count of contacts
	 * already held.
	 */
	private void loadWittyContacts() {
		if (!TextUtils.isEmpty(searchQuery)) {
			ApiRequests.searchObjectMobileData(getActivity(), "contacts_except_rapports",
					searchQuery, null, 0, 0, 0, 0, 10, wittyUsers.getCount(), 0, 0,
					new ResponseHandler());
		} else {
			ApiRequests.searchObjectMobileData(getActivity(), "contacts_except_rapports",
					null, null, 0, 0, 0, 0, 10, wittyUsers.getCount(), 0, 0,
					new ResponseHandler());
		}
	}

	/**
	 * Next page of emails through the last pair of numbers, starting at the loaded email count.
	 */
	private void loadEmails() {
		if (!TextUtils.isEmpty(searchQuery)) {
			ApiRequests.searchObjectMobileData(getActivity(), "emails",
					searchQuery, null, 0, 0, 0, 0, 0, 0, 10, emails.getLoadedCount(), new ResponseHandler());
		} else {
			ApiRequests.searchObjectMobileData(getActivity(), "emails",
					null, null, 0, 0, 0, 0, 0, 0, 10, emails.getLoadedCount(), new ResponseHandler());
		}
	}

	/**
	 * Order matters: resetLists bumps the generation and makes new pages, setupAdapters binds
	 * fresh adapters to them, and only then are the remembered ticks pushed in so the new adapters
	 * show the earlier selection.
	 */
	private void reloadPeople(boolean pinSelected) {
		resetLists();
		setupAdapters(pinSelected);
		UtilityFunctions.setListViewHeight(lv_rapports);
		UtilityFunctions.setListViewHeight(lv_wittyUsers);
		if (selectedMembers.size() > 0) {
			rapportAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
			wittyAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
		} else {
			rapportAdapter.setSelectedContacts(new ArrayList<Rapport>());
			wittyAdapter.setSelectedContacts(new ArrayList<Rapport>());
		}
		progressRapports.setVisibility(View.VISIBLE);
		progressWittyUsers.setVisibility(View.VISIBLE);
		// The email spinner is hidden because the first people request asks for no emails.
		progressEmails.setVisibility(View.GONE);
		loadPeopleFirstPage();

	}

	/**
	 * Same sequence as reloadPeople, and when teams are listed the team adapter also gets the
	 * remembered team, or an empty WBTeam when none is held.
	 */
	private void reloadTeamsAndPeople(boolean pinSelected) {
		resetLists();
		setupAdapters(pinSelected);
		UtilityFunctions.setListViewHeight(lv_teams);
		UtilityFunctions.setListViewHeight(lv_rapports);
		UtilityFunctions.setListViewHeight(lv_wittyUsers);
		if (selectedMembers.size() > 0) {
			rapportAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
			wittyAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
		} else {
			rapportAdapter.setSelectedContacts(new ArrayList<Rapport>());
			wittyAdapter.setSelectedContacts(new ArrayList<Rapport>());
		}
		if (!teamSelected) {
			if (selectedTeam != null) {
				teamAdapter.setSelectedTeam(selectedTeam);
			} else
				teamAdapter.setSelectedTeam(new WBTeam());
		}

		progressRapports.setVisibility(View.VISIBLE);
		progressWittyUsers.setVisibility(View.VISIBLE);
		loadTeamsAndPeople();
	}

	/**
	 * First page for the people sections: 3 rapports and 3 contacts from offset 0, with no teams
	 * or emails.
	 */
	private void loadPeopleFirstPage() {
		ApiRequests.searchObjectMobileData(getActivity()
				, "rapports,contacts_except_rapports", !TextUtils.isEmpty(searchQuery) ? searchQuery : null,
				null, 0, 0, 3, 0, 3, 0, 0, 0, new ResponseHandler());
	}

	/**
	 * Refresh request for the people sections; with 7 rapports and 0 contacts loaded it asks for 7
	 * rapports and 3 contacts, both from offset 0.
	 */
	private void loadPeoplePages() {
		ApiRequests.searchObjectMobileData(getActivity(), "rapports,contacts_except_rapports",
				!TextUtils.isEmpty(searchQuery) ? searchQuery : null, null, 0, 0, rapports.getItems2().size() > 0 ? rapports.getItems2().size() : 3, 0,
				wittyUsers.getItems2().size() > 0 ? wittyUsers.getItems2().size() : 3, 0, 0, 0, new ResponseHandler());
	}

	/**
	 * With a team already fixed by the arguments the team results are skipped; otherwise the first
	 * 3 teams, 3 rapports and 3 contacts come back in one request.
	 */
	private void loadTeamsAndPeople() {
		if (teamSelected) {
			progressTeams.setVisibility(View.GONE);
			loadPeopleFirstPage();
		} else {
			progressTeams.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(searchQuery)) {
				ApiRequests.searchObjectMobileData(getActivity(), "teams,rapports,contacts_except_rapports",
						searchQuery, null, 3, 0, 3, 0, 3, 0, 0, 0, new ResponseHandler());
			} else {
				ApiRequests.searchObjectMobileData(getActivity(), "teams,rapports,contacts_except_rapports",
						null, null, 3, 0, 3, 0, 3, 0, 0, 0, new ResponseHandler());
			}
		}
	}

	/**
	 * Refresh counterpart of loadTeamsAndPeople for readers: each section asks for its loaded size
	 * from offset 0, or 3 when that section is empty.
	 */
	private void loadTaskPages() {
		if (teamSelected) {
			loadPeoplePages();
		} else if (!TextUtils.isEmpty(searchQuery)) {
			ApiRequests.searchObjectMobileData(getActivity(), "teams,rapports,contacts_except_rapports", searchQuery, null,
					teams.getTeams().size() > 0 ? teams.getTeams().size() : 3, 0,
					rapports.getItems2().size() > 0 ? rapports.getItems2().size() : 3, 0,
					wittyUsers.getItems2().size() > 0 ? wittyUsers.getItems2().size() : 3, 0, 0, 0, new ResponseHandler());
		} else {
			ApiRequests.searchObjectMobileData(getActivity(), "teams,rapports,contacts_except_rapports", null, null,
					teams.getTeams().size() > 0 ? teams.getTeams().size() : 3, 0,
					rapports.getItems2().size() > 0 ? rapports.getItems2().size() : 3, 0,
					wittyUsers.getItems2().size() > 0 ? wittyUsers.getItems2().size() : 3, 0, 0, 0, new ResponseHandler());
		}
	}

	@Override
	public void onSearchQuery(String query) {
		// Readers go through searchWith so the team pick survives too. For other flows the
		// adapters' ticks are saved into selectedMembers before resetLists, because setupAdapters
		// replaces the adapters holding them. Swipe refresh stays off until a reply or error turns
		// it back on.
		if (userType != null && userType.equalsIgnoreCase("Readers")) {
			srlMemberSelect.setEnabled(false);
			searchWith(query);
		} else {
			selectedMembers.addAll(rapportAdapter.getSelectedContacts());
			selectedMembers.addAll(wittyAdapter.getSelectedContacts());
			resetLists();
			setupAdapters(false);
			rapportAdapter.notifyDataSetChanged();
			wittyAdapter.notifyDataSetChanged();
			UtilityFunctions.setListViewHeight(lv_rapports);
			UtilityFunctions.setListViewHeight(lv_wittyUsers);
			rapportAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
			wittyAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
			progressRapports.setVisibility(View.VISIBLE);
			progressWittyUsers.setVisibility(View.VISIBLE);
			// Stored so later see-all and refresh requests keep using the same filter.
			searchQuery = query;
			srlMemberSelect.setEnabled(false);
			ApiRequests.searchObjectMobileData(getActivity(), "rapports,contacts_except_rapports",
					query, null, 0, 0, 3, 0, 3, 0, 0, 0, new ResponseHandler());
		}
	}

	public void searchWith(String query) {
		selectedMembers.addAll(rapportAdapter.getSelectedContacts());
		selectedMembers.addAll(wittyAdapter.getSelectedContacts());
		// The team pick is read back from the old adapter before setupAdapters replaces it, and
		// pushed into the new one below.
		selectedTeam = teamAdapter.getSelectedTeam();
		resetLists();
		setupAdapters(false);
		rapportAdapter.notifyDataSetChanged();
		wittyAdapter.notifyDataSetChanged();
		teamAdapter.notifyDataSetChanged();
		UtilityFunctions.setListViewHeight(lv_teams);
		UtilityFunctions.setListViewHeight(lv_rapports);
		UtilityFunctions.setListViewHeight(lv_wittyUsers);
		teamAdapter.setSelectedTeam(selectedTeam);
		rapportAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
		wittyAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
		progressRapports.setVisibility(View.VISIBLE);
		progressWittyUsers.setVisibility(View.VISIBLE);
		searchQuery = query;
		// As in loadTeamsAndPeople, a team fixed by the arguments drops the teams part from the
		// search.
		if (teamSelected) {
			progressTeams.setVisibility(View.GONE);
			ApiRequests.searchObjectMobileData(getActivity(), "rapports,contacts_except_rapports",
					query, null, 0, 0, 3, 0, 3, 0, 0, 0, new ResponseHandler());
		} else {
			progressTeams.setVisibility(View.VISIBLE);
			ApiRequests.searchObjectMobileData(getActivity(), "teams,rapports,contacts_except_rapports",
					query, null, 3, 0, 3, 0, 3, 0, 0, 0, new ResponseHandler());
		}


	}

	/**
	 * Bumping requestGeneration here makes every ResponseHandler created earlier drop its reply,
	 * so a stale page can't merge into the new empty lists.
	 */
	private void resetLists() {
		requestGeneration++;
		rapports = new PersonPage();
		wittyUsers = new PersonPage();
		emails = new PagedResult();
		teams = new TeamPage();
	}

	/**
	 * Each adapter is built on the page object just created by resetLists, so this must run after
	 * it; the email adapter uses the shorter constructor without pinSelected.
	 */
	private void setupAdapters(boolean pinSelected) {
		rapportAdapter = new MemberPickerAdapter(getActivity(), rapports, MemberPickerAdapter.Mode.RAPPORT, false, true, pinSelected);
		lv_rapports.setAdapter(rapportAdapter);
		wittyAdapter = new MemberPickerAdapter(getActivity(), wittyUsers, MemberPickerAdapter.Mode.WITTY_CONTACT, false, true, pinSelected);
		lv_wittyUsers.setAdapter(wittyAdapter);
		emailAdapter = new MemberPickerAdapter(getActivity(), emails);
		lv_emails.setAdapter(emailAdapter);
		teamAdapter = new MemberPickerAdapter(getActivity(), teams, false, true, pinSelected, false);
		lv_teams.setAdapter(teamAdapter);
	}

	/**
	 * Each section has a divider plus a see-all row; these helpers toggle the pair together.
	 */
	private void hideSeeAllTeams() {
		dvdAllTeams.setVisibility(View.GONE);
		rlSeeAllTeams.setVisibility(View.GONE);
	}

	private void showSeeAllTeams() {
		dvdAllTeams.setVisibility(View.VISIBLE);
		rlSeeAllTeams.setVisibility(View.VISIBLE);
	}

	private void hideSeeAllRapports() {
		dvdAllRapports.setVisibility(View.GONE);
		rlSeeAllRapports.setVisibility(View.GONE);
	}

	private void showSeeAllRapports() {
		dvdAllRapports.setVisibility(View.VISIBLE);
		rlSeeAllRapports.setVisibility(View.VISIBLE);
	}

	private void hideSeeAllWitty() {
		dvdWittyUsers.setVisibility(View.GONE);
		rlSeeAllWittyUsers.setVisibility(View.GONE);
	}

	private void showSeeAllWitty() {
		dvdWittyUsers.setVisibility(View.VISIBLE);
		rlSeeAllWittyUsers.setVisibility(View.VISIBLE);
	}

	private void hideSeeAllEmails() {
		dvdEmailUsers.setVisibility(View.GONE);
		rlSeeAllEmails.setVisibility(View.GONE);
	}

	private void showSeeAllEmails() {
		dvdEmailUsers.setVisibility(View.VISIBLE);
		rlSeeAllEmails.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs every time the screen is shown, so it reloads from scratch and reseeds the ticks from
	 * WBApplication each time.
	 */
	@Override
	public void onResume() {
		super.onResume();
		nextRequested = false;
		if (getArguments().getString("create_object").equalsIgnoreCase("Team")) {
			// The Team flow reseeds only when the app holds a selection map and a non-null list;
			// otherwise the current set is kept.
			if (app.getSelectedMemberMap().size() > 0 && app.getSelectedMember().getItems2() != null) {
				selectedMembers = new HashSet<>();
				selectedMembers.addAll(app.getSelectedMember().getItems2());
			}
			getActivity().setTitle("Add team members" + "\u2022" + "end");
			reloadPeople(true);
			hideTeamsSection();
			hideSeeAllTeams();
			dvdSeeAllTeams.setVisibility(View.GONE);
		} else if (getArguments().getString("create_object").equalsIgnoreCase("Task")) {
			userType = getArguments().getString("UserType");
			if (userType.equalsIgnoreCase("Readers")) {
				// Readers also require a non-empty stored list before replacing the current ticks.
				if (app.getSelectedMemberMap().size() > 0 && app.getSelectedMember().getItems2() != null && app.getSelectedMember().getItems2().size() > 0) {
					selectedMembers = new HashSet<>();
					selectedMembers.addAll(app.getSelectedMember().getItems2());
				}
				// A team fixed by the arguments hides the teams section; otherwise a stored team
				// is restored so its row shows as picked.
				teamSelected = getArguments().getBoolean("isTeamSelected");
				if (teamSelected) {
					hideTeamsSection();
					dvdSeeAllTeams.setVisibility(View.GONE);
				} else {
					if (app.getTeamMap().size() > 0 && app.getSelectedTeam() != null) {
						selectedTeam = app.getSelectedTeam();
					}
					showTeamsSection();
					dvdSeeAllTeams.setVisibility(View.VISIBLE);
				}
				reloadTeamsAndPeople(true);
				// These see-all rows start hidden; showResults shows them again from the replies.
				dvdSeeAllTeams.setVisibility(View.GONE);
				dvdSeeAllRapports.setVisibility(View.GONE);
				dvdSeeAllWittyUsers.setVisibility(View.GONE);
				hideSeeAllTeams();
				getActivity().setTitle(getString(R.string.select_readers) + "\u2022" + "end");
			} else {
				// Title priority: a doer alias for non-events, then the invitee title for events,
				// else the doer title. Doers and invitees use the secondary selection in
				// WBApplication, not the readers' one.
				boolean isEvent = getArguments().getBoolean("is_event");
				String doerAlias = getArguments().getString("doer_alias");
				if (app.getSecondaryMemberMap().size() > 0 && app.getSecondarySelectedMember().getItems2() != null && app.getSecondarySelectedMember().getItems2().size() > 0) {
					selectedMembers = new HashSet<>();
					selectedMembers.addAll(app.getSecondarySelectedMember().getItems2());
				}
				if (!TextUtils.isEmpty(doerAlias) && !isEvent) {
					getActivity().setTitle("Select " + doerAlias.toLowerCase() + "\u2022" + "end");
				} else if (isEvent) {
					getActivity().setTitle(getString(R.string.select_invitees) + "\u2022" + "end");
				} else {
					getActivity().setTitle(getString(R.string.select_doers) + "\u2022" + "end");
				}
				reloadPeople(true);
				hideTeamsSection();
				hideSeeAllTeams();
				dvdSeeAllTeams.setVisibility(View.GONE);
			}
		}
		// The email section starts hidden in every flow, since none of the requests sent from
		// onResume ask for emails.
		hideEmailsSection();
		hideSeeAllEmails();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rlSeeAllTeams:
				// The see-all flags block repeat taps until a reply or error clears them; the
				// email see-all has no such guard.
				if (!seeAllTeamsRequested) {
					seeAllTeamsRequested = true;
					loadMoreTeams();
				}
				break;
			case R.id.rlSeeAllRapports:
				if (!seeAllRapportsRequested) {
					seeAllRapportsRequested = true;
					loadMoreRapports();
				}
				break;
			case R.id.rlSeeAllWittyUsers:
				if (!seeAllWittyRequested) {
					seeAllWittyRequested = true;
					loadMoreWitty();
				}
				break;
			case R.id.rlSeeAllEmails:
				loadMoreEmails();
				break;
			// The Next button submits at most once per onResume.
			case R.id.llTeamMemberNext:
				if (!nextRequested) {
					nextRequested = true;
					submitSelection();
				}
				break;
			case R.id.btn_list_retry:
				retryLoad();
				break;
			default:
				break;
		}
	}

	private void submitSelection() {
		// Ticks still held by the adapters are merged in first; the set keeps each chosen person
		// once by equals.
		selectedMembers.addAll(rapportAdapter.getSelectedContacts());
		selectedMembers.addAll(wittyAdapter.getSelectedContacts());
		PersonPage selected = new PersonPage();
		selected.getItems2().addAll(new ArrayList<>(selectedMembers));
		// pageSize and total equal the number chosen and more is false, marking one complete page;
		// 4 people give pageSize 4 and total 4.
		selected.pageSize = selected.total = selected.getItems2().size();
		selected.setMore(false);
		if (getArguments().getString("create_object").equalsIgnoreCase("Task")) {
			if (userType.equalsIgnoreCase("Readers")) {
				if (!teamSelected) {
					// A team counts as chosen only when it has a non-empty uid, yet
					// setSelectedTeam runs either way, so whatever selectedTeam holds is stored.
					if (selectedTeam != null && !TextUtils.isEmpty(selectedTeam.getUid())) {
						teamSelected = true;
					}
					app.setSelectedTeam(selectedTeam);
				}
				app.setSelectedMember(selected);
				taskCallback.onReadersSelected(teamSelected);
			} else {
				app.setSecondarySelectedMember(selected);
				taskCallback.onFinished();
			}
		} else if (getArguments().getBoolean("editTeamMembers")) {
			// Edit path: stores the people, then closes through membersListener when the host
			// implements it, else through onBackPressed.
			app.setSelectedMember(selected);
			UtilityFunctions.hideKeyboard(getActivity());
			if (membersListener != null) {
				membersListener.onClosed();
			} else
				getActivity().onBackPressed();
		} else {
			// New-team path: forwards the type, team name and list-origin flag from this
			// fragment's arguments to CreateTeamFragment.
			app.setSelectedMember(selected);
			UtilityFunctions.hideKeyboard(getActivity());
			Fragment fragment = new CreateTeamFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("selectedType",
					getArguments().getParcelable("selectedType"));
			bundle.putString("teamName", getArguments().getString("teamName"));
			bundle.putBoolean("isFromTeamList", getArguments().getBoolean("isFromTeamList", false));
			fragment.setArguments(bundle);
			fragmentNavigator.showFragment(fragment, getClass().toString());
		}
	}

	/**
	 * Leaves without storing the people picked here; for readers only an already chosen team with
	 * a uid is written back before the activity is told.
	 */
	public void goBack() {
		if (getArguments().getString("create_object").equalsIgnoreCase("Task")) {
			if (userType.equalsIgnoreCase("Readers")) {
				if (teamSelected && selectedTeam != null && !TextUtils.isEmpty(selectedTeam.getUid())) {
					app.setSelectedTeam(selectedTeam);
				}
				taskCallback.onReadersSelected(teamSelected);
			} else {
				taskCallback.onFinished();
			}
		} else if (getArguments().getString("create_object").equalsIgnoreCase("Team")) {
			if (membersListener != null) {
				membersListener.onClosed();
			} else
				getActivity().onBackPressed();
		}
	}

	/**
	 * The loadMore helpers show the section's spinner before asking for the next page; showResults
	 * or showError hides it.
	 */
	private void loadMoreTeams() {
		progressTeams.setVisibility(View.VISIBLE);
		loadTeams();
	}

	private void loadMoreRapports() {
		progressRapports.setVisibility(View.VISIBLE);
		loadRapports();
	}

	private void loadMoreWitty() {
		progressWittyUsers.setVisibility(View.VISIBLE);
		loadWittyContacts();
	}

	private void loadMoreEmails() {
		progressEmails.setVisibility(View.VISIBLE);
		loadEmails();
	}

	/**
	 * Also hides the team see-all row and divider, so the whole section disappears.
	 */
	private void hideTeamsSection() {
		txtTeams.setVisibility(View.GONE);
		dvdAboutTeam.setVisibility(View.GONE);
		llTeamList.setVisibility(View.GONE);
		hideSeeAllTeams();
		dvdSeeAllTeams.setVisibility(View.GONE);
	}

	private void hideRapportsSection() {
		txtRapports.setVisibility(View.GONE);
		dvdAboutReport.setVisibility(View.GONE);
		llRapportList.setVisibility(View.GONE);
		hideSeeAllRapports();
	}

	private void showTeamsSection() {
		txtTeams.setVisibility(View.VISIBLE);
		dvdAboutTeam.setVisibility(View.VISIBLE);
		llTeamList.setVisibility(View.VISIBLE);
		showSeeAllTeams();
		dvdSeeAllTeams.setVisibility(View.VISIBLE);
	}

	private void showRapportsSection() {
		txtRapports.setVisibility(View.VISIBLE);
		dvdAboutReport.setVisibility(View.VISIBLE);
		llRapportList.setVisibility(View.VISIBLE);
		showSeeAllRapports();
	}

	private void hideWittySection() {
		txtTorderelUsers.setVisibility(View.GONE);
		dvdTorderelUsers.setVisibility(View.GONE);
		llWittyUsersList.setVisibility(View.GONE);
		hideSeeAllWitty();
	}

	private void showWittySection() {
		txtTorderelUsers.setVisibility(View.VISIBLE);
		dvdTorderelUsers.setVisibility(View.VISIBLE);
		llWittyUsersList.setVisibility(View.VISIBLE);
		showSeeAllWitty();
	}

	private void hideEmailsSection() {
		txtEmails.setVisibility(View.GONE);
		dvdEmails.setVisibility(View.GONE);
		llEmailsList.setVisibility(View.GONE);
		hideSeeAllEmails();
	}

	private void showEmailsSection() {
		txtEmails.setVisibility(View.VISIBLE);
		dvdEmails.setVisibility(View.VISIBLE);
		llEmailsList.setVisibility(View.VISIBLE);
		showSeeAllEmails();
	}

	/**
	 * Every request gets its own handler, but they all write into the same fragment lists, so
	 * replies are merged in whatever order they arrive. Replies to requests sent before the lists
	 * were last reset are dropped.
	 */
	private class ResponseHandler implements ResponseCallback {

		/**
		 * Captured when the handler is created, which is just when its request is sent; a later
		 * resetLists makes it differ.
		 */
		private final int generation = requestGeneration;

		@Override
		public void onError(Object model) {
			if (generation != requestGeneration)
				return;
			// The error path delivers an ApiError here, and the success path delivers a JSONObject
			// to onSuccess.
			ApiError error = (ApiError) model;
			showError(error);
		}

		@Override
		public void onSuccess(Object json) {
			if (generation != requestGeneration)
				return;
			JSONObject jsonObject = (JSONObject) json;
			showResults(jsonObject);
		}

		/**
		 * A section is handled only if its key is in the reply, so a rapports-only page leaves
		 * teams and contacts as they are. All spinners and see-all flags are reset whichever
		 * sections came back.
		 */
		public void showResults(JSONObject json) {
			srlMemberSelect.setEnabled(true);
			progressTeams.setVisibility(View.GONE);
			progressRapports.setVisibility(View.GONE);
			progressWittyUsers.setVisibility(View.GONE);
			progressEmails.setVisibility(View.GONE);
			rapportsResponse = new PersonPage();
			wittyResponse = new PersonPage();
			emailsResponse = new PagedResult();
			teamsResponse = new TeamPage();
			seeAllTeamsRequested = false;
			seeAllRapportsRequested = false;
			seeAllWittyRequested = false;
			try {
				if (json.optJSONObject("teams") != null) {
					// While refreshing, the list is cleared so the re-fetched rows replace the old
					// ones instead of being appended twice.
					if (srlMemberSelect.isRefreshing())
						teams.getTeams().clear();
					teamsResponse.parseList(json.optJSONObject("teams"));
					teams.mergeFrom(teamsResponse);
					if (teams.getTeams().size() > 0) {
						// The header shows the pluralised count of rows held so far, not the
						// server total.
						txtTeams.setText(UtilityFunctions.capitalizeFirst(UtilityFunctions.pluralize(getString(R.string.team_header), teams.getTeams().size(), false)));
						showTeamsSection();
						dvdSeeAllTeams.setVisibility(View.VISIBLE);
					} else {
						hideTeamsSection();
						dvdSeeAllTeams.setVisibility(View.GONE);
					}
					teamAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_teams);
					// The see-all row follows hasMore, so it vanishes once the last page is in.
					if (teams.hasMore()) {
						showSeeAllTeams();
					} else {
						hideSeeAllTeams();
					}
				}

				if (json.optJSONObject("rapports") != null) {
					if (srlMemberSelect.isRefreshing()) {
						rapports.getItems2().clear();
						rapports.setCount(0);
					}
					rapportsResponse.loadPage(json.optJSONObject("rapports"));
					rapports.absorb(rapportsResponse);
					if (rapports.getItems2().size() > 0) {
						txtRapports.setText(UtilityFunctions.capitalizeFirst(UtilityFunctions.pluralize(getString(R.string.rapport_header), rapports.getItems2().size(), false)));
						showRapportsSection();
						dvdSeeAllRapports.setVisibility(View.VISIBLE);
					} else {
						hideRapportsSection();
						dvdSeeAllRapports.setVisibility(View.GONE);
					}
					rapportAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_rapports);
					if (rapports.hasMore()) {
						showSeeAllRapports();
					} else {
						hideSeeAllRapports();
					}
				}

				if (json.optJSONObject("contacts_except_rapports") != null) {
					if (srlMemberSelect.isRefreshing()) {
						wittyUsers.getItems2().clear();
						wittyUsers.setCount(0);
					}
					// The Team flow parses contacts with loadPageExcludingSelf; the Task flow uses
					// the plain loadPage.
					if (getArguments().getString("create_object").equalsIgnoreCase("Team"))
						wittyResponse.loadPageExcludingSelf(json.optJSONObject("contacts_except_rapports"));
					else
						wittyResponse.loadPage(json.optJSONObject("contacts_except_rapports"));
					wittyUsers.absorb(wittyResponse);
					if (wittyUsers.getItems2().size() > 0) {
						txtTorderelUsers.setText(UtilityFunctions.capitalizeFirst(UtilityFunctions.pluralize(getString(R.string.contact_header), wittyUsers.getItems2().size(), false)));
						showWittySection();
						dvdSeeAllWittyUsers.setVisibility(View.VISIBLE);
					} else {
						hideWittySection();
						dvdSeeAllWittyUsers.setVisibility(View.GONE);
					}
					wittyAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_wittyUsers);
					if (wittyUsers.hasMore()) {
						showSeeAllWitty();
					} else {
						hideSeeAllWitty();
					}
				}
				// The empty message depends only on teams, rapports and contacts, not emails.
				if (teams.size() == 0 && rapports.getItems2().size() == 0 && wittyUsers.getItems2().size() == 0) {
					tv_no_content.setVisibility(View.VISIBLE);
				} else {
					tv_no_content.setVisibility(View.GONE);
				}
				// The refresh spinner stops before emails are parsed, and email lists are never
				// cleared on refresh.
				srlMemberSelect.setRefreshing(false);

				if (json.optJSONObject("emails") != null) {
					emailsResponse.loadFromJson(json.optJSONObject("emails"));
					emails.appendFrom(emailsResponse);
					if (emails.getItems().size() > 0) {
						showEmailsSection();
					} else {
						hideEmailsSection();
					}
					emailAdapter.notifyDataSetChanged();
					UtilityFunctions.setListViewHeight(lv_emails);
					if (emails.isHasMore()) {
						showSeeAllEmails();
					} else {
						hideSeeAllEmails();
					}
				}
			} catch (Exception e) {
				// A parse failure skips the remaining sections but still stops the refresh
				// spinner.
				srlMemberSelect.setRefreshing(false);
				e.printStackTrace();
			}

		}

		/**
		 * Partial results stay on screen with only an error message; the retry view replaces them
		 * only when no team, rapport or contact has loaded.
		 */
		public void showError(ApiError error) {
			srlMemberSelect.setEnabled(true);
			progressTeams.setVisibility(View.GONE);
			progressRapports.setVisibility(View.GONE);
			progressWittyUsers.setVisibility(View.GONE);
			progressEmails.setVisibility(View.GONE);
			seeAllTeamsRequested = false;
			seeAllRapportsRequested = false;
			seeAllWittyRequested = false;
			if (teams.getTeams().size() == 0 && rapports.getItems2().size() == 0 && wittyUsers.getItems2().size() == 0) {
				hideTeamsSection();
				hideRapportsSection();
				hideWittySection();
				dvdSeeAllTeams.setVisibility(View.GONE);
				dvdSeeAllRapports.setVisibility(View.GONE);
				dvdSeeAllWittyUsers.setVisibility(View.GONE);
				retryview.setVisibility(View.VISIBLE);
				// Re-attaches the retry click, which onClick routes to retryLoad.
				retryButton.setOnClickListener(AddTeamMembersFragment.this);
			}
			srlMemberSelect.setRefreshing(false);
			messageDialog.showErrorMessage(
					getActivity().getString(R.string.error_message_title), error.message);
		}

	}


	/**
	 * Removes by equals from the shared set, then pushes fresh copies into both people adapters.
	 */
	public void removeMember(Rapport member) {
		selectedMembers.remove(member);
		refreshAdapters();
	}

	/**
	 * Clears the pick by storing an empty WBTeam, whatever team is passed.
	 */
	public void removeTeam(WBTeam member) {
		selectedTeam = new WBTeam();
		refreshTeamAdapter();
	}

	public void addMember(Rapport member) {
		selectedMembers.add(member);
		refreshAdapters();
	}

	public void selectTeam(WBTeam team) {
		this.selectedTeam = team;
		refreshTeamAdapter();
	}


	/**
	 * Each adapter gets its own ArrayList copy of selectedMembers.
	 */
	public void refreshAdapters() {
		rapportAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
		wittyAdapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
	}

	public void refreshTeamAdapter() {
		teamAdapter.setSelectedTeam(selectedTeam);
	}

	/**
	 * Implemented by the host in the team flows; when present, onClosed is used instead of
	 * onBackPressed.
	 */
	public interface MembersListener {
		void onClosed();
	}

	/**
	 * Restores the sections showError hid and repeats the first-page request for the current flow;
	 * teams come back only for task readers without a fixed team. The lists are not reset, so the
	 * reply merges into whatever is held.
	 */
	private void retryLoad() {
		if (!teamSelected && !getArguments().getString("create_object").equalsIgnoreCase("Team") && userType.equalsIgnoreCase("Readers")) {
			showTeamsSection();
			dvdSeeAllTeams.setVisibility(View.VISIBLE);
			UtilityFunctions.setListViewHeight(lv_teams);
		}
		showRapportsSection();
		progressRapports.setVisibility(View.VISIBLE);
		dvdSeeAllRapports.setVisibility(View.VISIBLE);
		showWittySection();
		progressWittyUsers.setVisibility(View.VISIBLE);
		UtilityFunctions.setListViewHeight(lv_rapports);
		UtilityFunctions.setListViewHeight(lv_wittyUsers);
		if (getArguments().getString("create_object").equalsIgnoreCase("Team")) {
			loadPeopleFirstPage();
		} else if (getArguments().getString("create_object").equalsIgnoreCase("Task")) {
			if (userType.equalsIgnoreCase("Readers")) {
				loadTeamsAndPeople();
			} else {
				loadPeopleFirstPage();
			}
		}
		retryview.setVisibility(View.GONE);
	}

}
