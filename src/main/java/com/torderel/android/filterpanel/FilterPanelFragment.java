/*
 * Builds a slide-out filter panel for either Work or Events as an expandable list of filter
 * groups, each with status children, and shows a server-side count beside each entry. The type
 * string passed to newInstance decides which groups onCreateView builds, which host activity's
 * TaskFilter becomes tracker, and which summary request and push key are used. Counts come back
 * through SummaryCallback, either from fetchCounts or from pushes, and applyCounts merges them
 * into per-group tables that the adapter reads through countsByCategory. A group or child click
 * clears the tracker, copies that item's JSON query into it and posts a TeamSelection on the Otto
 * bus, while the host is told to close the drawer or switch fragments through
 * OnFilterActionListener. While resumed, the fragment also listens for TeamSelection events to
 * mirror selections and team changes in its own list.
 */
package com.torderel.android.filterpanel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.websocket.WebSocketCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.model.TeamSelection;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the listener for both the Work-only muted checkbox and every group header
 * click.
 */
public class FilterPanelFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener{

	
	private static final String TAG = FilterPanelFragment.class.getSimpleName();

	private ExpandableListView listView;
	private ArrayList<FilterItem> groups;
	private WBTeam team;
	private TextView teamNameView;
	private View selectedTeamNav;
	/**
	 * Read from the "param1" argument; "Work" or "Events" sets the two flags below. It is also the
	 * team id on every TeamSelection this fragment posts, and incoming events are compared with it
	 * case-insensitively.
	 */
	private String type;
	private OnFilterActionListener listener;
	private Bus bus;
	/**
	 * Filter state held by the host activity, either workFilter or filterState. Every selection
	 * clears it and refills it from the chosen item's query, and its muted flag is sent with each
	 * count request.
	 */
	private TaskFilter tracker;
	private boolean isEvents;
	private boolean isWork;

	/**
	 * Position of the one group kept expanded. onGroupExpand collapses the previous group, and -1
	 * means none is recorded yet.
	 */
	private int expandedGroup = -1;



	/**
	 * Created only for Work, so every use is guarded by isWork and it stays null for Events.
	 */
	private CheckBox seeMutedCheckBox;

	/**
	 * Count tables keyed by the string resource id of an entry's label. applyCounts only adds or
	 * overwrites values, so a key missing from a later response keeps its earlier count.
	 */
	Hashtable<Integer,Long> workCounts = new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> cancelledToYouCounts = new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> pendingCounts = new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> assignedToYouCounts = new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> assignedByYouCounts = new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> doneByYouCounts = new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> doneByOthersCounts = new Hashtable<Integer,Long>();
	
	Hashtable<Integer,Long> eventCounts =  new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> futureEventCounts =  new Hashtable<Integer,Long>();
	Hashtable<Integer,Long> pastEventCounts =  new Hashtable<Integer,Long>();
	/**
	 * Maps a group's label id to its count table. The same object is passed to the adapter's
	 * constructor, and applyCounts fills it and then notifies the adapter.
	 */
	private Hashtable<Integer,Hashtable<Integer,Long>> countsByCategory = new Hashtable<Integer,Hashtable<Integer,Long>>();
	
	private FilterExpandableAdapter adapter;

	/**
	 * Current highlight in the list. A selectedChild of -1 means the group header itself is
	 * selected rather than one of its children.
	 */
	private int selectedGroup;
	private int selectedChild;
	
	/**
	 * Expects "Work" or "Events", which onCreate reads back from the "param1" key.
	 */
	public static FilterPanelFragment newInstance(String type) {
		FilterPanelFragment fragment = new FilterPanelFragment();

		Bundle args = new Bundle();
		args.putString("param1", type);

		fragment.setArguments(args);

		return fragment;
	}

	public FilterPanelFragment() {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(bus!=null)
		bus.unregister(this);
	}
	
	/**
	 * bus is set in onCreate, which runs before onResume. Because onPause unregisters,
	 * refineFactorAvailable receives events only while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bus = WBApplication.getInstance().getBus();

		if (getArguments() != null) {
			type = getArguments().getString("param1");
			isEvents = type.equals("Events");
			isWork = type.equals("Work");
		}
		// Starts empty; onCreateView fills it through addWorkFilters or addEventFilters.
		groups = new ArrayList<FilterItem>();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_blank, container, false);
		listView = (ExpandableListView) view.findViewById(R.id.lvExp);
		LayoutInflater layoutInflater = inflater;
		// Inflated against listView for its layout params but not attached; it is added to the
		// list below with addFooterView.
		View footerView =layoutInflater.inflate(R.layout.action_status_list_footer,listView , false);

		adapter = new FilterExpandableAdapter(getActivity(), groups, countsByCategory);
		
		selectedTeamNav = footerView.findViewById(R.id.layout_selected_team_nav_fragment);
		teamNameView = (TextView) footerView.findViewById(R.id.tv_nav_frag_team_name);
		if(team!=null){
			teamNameView.setText(team.getName());
		}
		else{
			teamNameView.setText(R.string.all_teams);
		}
		selectedTeamNav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The host decides what SWITCH_FRAGMENT does. listener is assigned in onAttach.
				listener.onFilterAction(FilterPanelFragment.class.getSimpleName(), "SWITCH_FRAGMENT");
				
			}
		});
		// Footers appear in the order they are added, so for Work the muted checkbox row sits
		// above the team footer.
		if(isWork){
			Context context = view.getContext();
			seeMutedCheckBox = new CheckBox(context);
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dip_2), 0, 0, 0);
			linearLayout.addView(seeMutedCheckBox, layoutParams);
			seeMutedCheckBox.setText(R.string.see_muted_work);
			listView.addFooterView(linearLayout);
			seeMutedCheckBox.setOnCheckedChangeListener(this);
		}
		listView.addFooterView(footerView);
		// The adapter is attached first and receives the groups list through setGroups once the
		// add methods have filled it.
		listView.setAdapter(adapter);
		adapter.clear();

		if (isEvents) {
			addEventFilters();
		} else if (isWork) {
			addWorkFilters();
		}
		adapter.setGroups(groups);
		
		//Default selection
		selectedGroup = expandedGroup = indexOfGroup(isEvents ? R.string.filter_events_all : R.string.filter_work_all_work);
		selectedChild = -1;
		adapter.setChecked(selectedGroup,selectedChild, true);
		listView.expandGroup(selectedGroup);
		listView.setOnGroupClickListener(this);
		// Returning false leaves the ExpandableListView's default child-click handling in place.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				selectChild(groupPosition, childPosition);
				return false;
			}
		});
		// Keeps a single group open: expanding group 1 while group 4 is open collapses 4 and
		// records 1.
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				if (expandedGroup != -1 && groupPosition != expandedGroup) {
					listView.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});
		if(isWork){
			// The push keys must match the ones removed in onDestroy(). The casts require the host to be a
			// WBTabAnimationActivity for Work or a MoreTabActivity for Events; any other host
			// throws ClassCastException.
			WebSocketCallback.getInstance().addPushListener(new SummaryCallback(), "search_summary_count_work");
			tracker = ((WBTabAnimationActivity)getActivity()).workFilter; 
		}
		else if(isEvents){
			((TextView) view.findViewById(R.id.tv_nav_frag_team)).setText("See events in  ");
			WebSocketCallback.getInstance().addPushListener(new SummaryCallback(), "search_summary_count_event");
			tracker = ((MoreTabActivity)getActivity()).filterState; 
		}
		// This runs after tracker is assigned, because fetchCounts reads tracker.isMuted().
		fetchCounts();
		return view;
		
	}
	
	/**
	 * Requests the "work" or "event" summary using the tracker's current muted flag, and the reply
	 * goes to applyCounts. It does nothing when neither flag is set. It is called on view
	 * creation, on every selection reset and on every muted toggle.
	 */
	public void fetchCounts(){
		if(isWork){
			ApiRequests.searchSummaryCounts(getContext(),"work", tracker.isMuted(), new SummaryCallback());
		}else if(isEvents){
			ApiRequests.searchSummaryCounts(getContext(),"event", tracker.isMuted(), new SummaryCallback());
		}
	}

	/**
	 * Linear search by label resource id that returns the group's list position, or -1 when no
	 * group has that label.
	 */
	private int indexOfGroup(int name) {
		for (FilterItem group : groups) {
			if (group.getLabelId() == name)
				return groups.indexOf(group);
		}
		return -1;
	}


	public interface OnFilterActionListener {
		public void onFilterAction(String fragmentTag, String action);
	}

	/**
	 * Each count arrives as a string and is parsed with Long.parseLong. A non-numeric value throws
	 * NumberFormatException, which the JSONException handler does not catch. Sub-keys are read
	 * only when their parent key is present, so {"work":"12","all_overdue":"3"} stores 12 under
	 * all work and 3 under overdue, but "all_overdue" without "work" is ignored.
	 */
	private void applyCounts(JSONObject countResult) {
		try {
			if(countResult.has("work")){
				workCounts.put(R.string.filter_work_all_work, Long.parseLong(countResult.getString("work")));
				if(countResult.has("all_created"))
				workCounts.put(R.string.filter_work_status_created, Long.parseLong(countResult.getString("all_created")));
				if(countResult.has("all_started"))
					workCounts.put(R.string.filter_work_status_started, Long.parseLong(countResult.getString("all_started")));
				if(countResult.has("all_overdue"))
					workCounts.put(R.string.filter_work_status_overdue, Long.parseLong(countResult.getString("all_overdue")));
				if(countResult.has("all_completed"))
					workCounts.put(R.string.filter_work_status_completed, Long.parseLong(countResult.getString("all_completed")));
				if(countResult.has("all_reviewed"))
					workCounts.put(R.string.filter_work_status_reviewed, Long.parseLong(countResult.getString("all_reviewed")));
				if(countResult.has("all_cancelled"))
					workCounts.put(R.string.filter_work_status_cancelled, Long.parseLong(countResult.getString("all_cancelled")));
				if(countResult.has("all_doer_to_be_decided"))
					workCounts.put(R.string.filter_work_status_doer_to_be_decided, Long.parseLong(countResult.getString("all_doer_to_be_decided")));
				if(countResult.has("all_doer_without_date"))
					workCounts.put(R.string.filter_work_status_due_date_not_supplied, Long.parseLong(countResult.getString("all_doer_without_date")));
			}
			// The "assigned_to_you" key gates both the pending-your-work table and the done-by-you
			// table, so "done_by_you" and "to_completed" are skipped if it is absent.
			if(countResult.has("assigned_to_you")){
				if(countResult.has("pending_by_you"))
				assignedToYouCounts.put(R.string.filter_pending_your_work, Long.parseLong(countResult.getString("pending_by_you")));
				if(countResult.has("to_created"))
					assignedToYouCounts.put(R.string.filter_work_status_created, Long.parseLong(countResult.getString("to_created")));
				if(countResult.has("to_started"))
					assignedToYouCounts.put(R.string.filter_work_status_started, Long.parseLong(countResult.getString("to_started")));
				if(countResult.has("to_overdue"))
					assignedToYouCounts.put(R.string.filter_work_status_overdue, Long.parseLong(countResult.getString("to_overdue")));
				if(countResult.has("to_cancelled"))
					cancelledToYouCounts.put(R.string.filter_work_status_cancelled, Long.parseLong(countResult.getString("to_cancelled")));
				if(countResult.has("to_doer_without_date")){
					assignedToYouCounts.put(R.string.filter_work_status_need_to_supply_due_date, Long.parseLong(countResult.getString("to_doer_without_date")));
				}
				
				
				//done by you
				if(countResult.has("done_by_you")){
					doneByYouCounts.put(R.string.filter_done_your_work, Long.parseLong(countResult.getString("done_by_you")));
				}
				if(countResult.has("to_completed")){
					doneByYouCounts.put(R.string.filter_work_status_completed, Long.parseLong(countResult.getString("to_completed")));
				}
				if(countResult.has("to_reviewed")){
					doneByYouCounts.put(R.string.filter_work_status_reviewed, Long.parseLong(countResult.getString("to_reviewed")));
				}
			}
			// Likewise, "assigned_by_you" gates both assignedByYouCounts and doneByOthersCounts.
			if(countResult.has("assigned_by_you")){
				if(countResult.has("pending_by_others")){
					assignedByYouCounts.put(R.string.filter_pending_assigned_work, Long.parseLong(countResult.getString("pending_by_others")));
				}
				if(countResult.has("by_created")){
					assignedByYouCounts.put(R.string.filter_work_status_created, Long.parseLong(countResult.getString("by_created")));
				}
				if(countResult.has("by_started")){
					assignedByYouCounts.put(R.string.filter_work_status_started, Long.parseLong(countResult.getString("by_started")));
				}
				if(countResult.has("by_overdue")){
					assignedByYouCounts.put(R.string.filter_work_status_overdue, Long.parseLong(countResult.getString("by_overdue")));
				}
				if(countResult.has("by_cancelled")){
					assignedByYouCounts.put(R.string.filter_work_status_cancelled, Long.parseLong(countResult.getString("by_cancelled")));
				}
				if(countResult.has("by_doer_to_be_decided")){
					assignedByYouCounts.put(R.string.filter_work_status_doer_to_be_decided, Long.parseLong(countResult.getString("by_doer_to_be_decided")));
				}
				if(countResult.has("by_doer_without_date")){
					assignedByYouCounts.put(R.string.filter_work_status_due_date_not_supplied, Long.parseLong(countResult.getString("by_doer_without_date")));
				}
				if(countResult.has("done_by_others")){
					doneByOthersCounts.put(R.string.filter_done_assigned_work, Long.parseLong(countResult.getString("done_by_others")));
				}
				if(countResult.has("by_completed")){
					doneByOthersCounts.put(R.string.filter_work_status_completed, Long.parseLong(countResult.getString("by_completed")));
				}
				if(countResult.has("by_reviewed")){
					doneByOthersCounts.put(R.string.filter_work_status_reviewed, Long.parseLong(countResult.getString("by_reviewed")));
				}
			}
			// The events total needs no parent key, but the future and past sub-counts need
			// "future_events" or "past_events" respectively.
			if(countResult.has("event")){
				eventCounts.put(R.string.filter_events_all, Long.parseLong(countResult.getString("event")));
			}
			if(countResult.has("future_events")){
				futureEventCounts.put(R.string.filter_events_future, Long.parseLong(countResult.getString("future_events")));
				if(countResult.has("future_scheduled_by_you")){
					futureEventCounts.put(R.string.filter_event_future_you_scheduled, Long.parseLong(countResult.getString("future_scheduled_by_you")));
				}
				if(countResult.has("future_respond_to")){
					futureEventCounts.put(R.string.filter_event_future_you_unconfimred, Long.parseLong(countResult.getString("future_respond_to")));
				}
				if(countResult.has("future_will_attend")){
					futureEventCounts.put(R.string.filter_event_future_you_attend, Long.parseLong(countResult.getString("future_will_attend")));
				}
				if(countResult.has("future_will_pass")){
					futureEventCounts.put(R.string.filter_event_future_you_pass, Long.parseLong(countResult.getString("future_will_pass")));
				}
				if(countResult.has("future_cancelled")){
					futureEventCounts.put(R.string.filter_event_future_you_cancelled, Long.parseLong(countResult.getString("future_cancelled")));
				}
			}
			
			if(countResult.has("past_events")){
				pastEventCounts.put(R.string.filter_events_past, Long.parseLong(countResult.getString("past_events")));
				if(countResult.has("past_scheduled_by_you")){
					pastEventCounts.put(R.string.filter_event_past_you_scheduled, Long.parseLong(countResult.getString("past_scheduled_by_you")));
				}
				if(countResult.has("past_respond_to")){
					pastEventCounts.put(R.string.filter_event_past_you_unconfimred, Long.parseLong(countResult.getString("past_respond_to")));
				}
				if(countResult.has("past_attended")){
					pastEventCounts.put(R.string.filter_event_past_you_attend, Long.parseLong(countResult.getString("past_attended")));
				}
				if(countResult.has("past_agreed_to_attend")){
					pastEventCounts.put(R.string.filter_event_agreed_to_attend, Long.parseLong(countResult.getString("past_agreed_to_attend")));
				}
				if(countResult.has("past_passed")){
					pastEventCounts.put(R.string.filter_event_past_you_pass, Long.parseLong(countResult.getString("past_passed")));
				}
				if(countResult.has("past_cancelled")){
					pastEventCounts.put(R.string.filter_event_past_you_cancelled, Long.parseLong(countResult.getString("past_cancelled")));
				}
				if(countResult.has("past_did_not_show_up")){
					pastEventCounts.put(R.string.filter_event_past_you_dint_show_up, Long.parseLong(countResult.getString("past_did_not_show_up")));
				}
				
			}
			
			
			// Only the tables for this panel's own type are published. A Work panel still parses
			// any event keys it receives but never shows them. Repeating these puts is harmless
			// because the same table instances are stored each time.
			if(isWork){
				countsByCategory.put(R.string.filter_work_all_work, workCounts);
				countsByCategory.put(R.string.filter_pending_your_work, assignedToYouCounts);
				countsByCategory.put(R.string.filter_pending_assigned_work, assignedByYouCounts);
				countsByCategory.put(R.string.filter_done_your_work, doneByYouCounts);
				countsByCategory.put(R.string.filter_done_assigned_work, doneByOthersCounts);
			}
			if(isEvents){
				countsByCategory.put(R.string.filter_events_all, eventCounts);
				countsByCategory.put(R.string.filter_events_future, futureEventCounts);
				countsByCategory.put(R.string.filter_events_past, pastEventCounts);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unchecks the previous selection and child 0 of the target group, then records the group.
	 * onGroupClick checks the header itself afterwards.
	 */
	private void selectGroup(int groupPosition){
		adapter.setChecked(selectedGroup,selectedChild, false);
		adapter.setChecked(groupPosition,0, false);
		selectedGroup= groupPosition;
	}
	
	/**
	 * Moves the check mark, records the new position, posts the child's query and asks the host to
	 * close the drawer.
	 */
	private void selectChild(int groupPosition,int childPosition){
		Log.d("pos", groupPosition+" "+childPosition);
		adapter.setChecked(selectedGroup,selectedChild, false);
		adapter.setChecked(groupPosition,childPosition, true);
		selectedChild = childPosition;
		selectedGroup = groupPosition;
		FilterItem grp = groups.get(groupPosition);
		FilterItem child = grp.getChildren().get(childPosition);
		// buildQuery also rewrites tracker, so the tracker already holds the new filters when the
		// event is posted.
		bus.post(buildQuery(child));
		adapter.notifyDataSetChanged();
		listener.onFilterAction(FilterPanelFragment.class.getSimpleName(), "DRAWER_CLOSE");
	}
	
	/**
	 * Packs the panel type as team id, the child's JSON query, the child item and the current
	 * team, where null means all teams.
	 */
	private TeamSelection buildQuery(FilterItem child){
		JSONObject params = child.getQuery();
		TeamSelection teamSelection = new TeamSelection();
		teamSelection.setTeamId(type);
		teamSelection.setJsonData(params);
		teamSelection.setFilterPanel(child);
		teamSelection.setTeam(team);
		// The order is tracker.clearFilters(), then the type through tracker.setFlagIfAbsent(...), then
		// every key of the child's params through tracker.putFilter.
		tracker.clearFilters();
		// On Work this also unchecks the muted box and refetches counts; on Events it does
		// nothing.
		resetSeeMutedCheckBox();
		tracker.setFlagIfAbsent(isWork ? "task" : "event");
		try {
			for(Iterator<String> i = params.keys(); i.hasNext();){
				String key = i.next();
				// Values are copied exactly as JSONObject.get returns them. If get throws, the
				// exception is logged and only the keys copied up to that point remain.
				tracker.putFilter(key, params.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		return teamSelection;
	}
	
	/**
	 * The listener is detached around setChecked(false) so that onCheckedChanged does not fire,
	 * which would post a second TeamSelection and fetch counts again. fetchCounts runs first, so
	 * it still reads the tracker's muted flag as it was.
	 */
	private void resetSeeMutedCheckBox(){
		if(isWork){
			fetchCounts();
			seeMutedCheckBox.setOnCheckedChangeListener(null);
			seeMutedCheckBox.setChecked(false);
			seeMutedCheckBox.setOnCheckedChangeListener(this);
		}
	}
	
	/**
	 * Registered only on the Work checkbox. It writes the muted flag into the host's workFilter,
	 * which is the same object onCreateView assigned to tracker for Work, then refetches counts
	 * and posts a TeamSelection that carries only the type and the team, with no query or filter
	 * item.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		((WBTabAnimationActivity)getActivity()).workFilter.setMuted(isChecked);
		fetchCounts();
		TeamSelection teamSelection = new TeamSelection();
		teamSelection.setTeamId(type);
		teamSelection.setTeam(team);
		bus.post(teamSelection);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnFilterActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Clearing listener here means the host is no longer referenced once the fragment is detached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	/**
	 * Receives every TeamSelection posted on the bus while this fragment is resumed. For a Work or
	 * Events event that carries a selection, it re-highlights the matching child inside the
	 * currently expanded group only, or group 0 if none is recorded.
	 */
	@Subscribe
	public void refineFactorAvailable(TeamSelection event){
		int indx;
		if(event.getTeamId()!=null&&event.getTeamId().equals("Work")){
			
		
		if(event.getSelection()!=null){
			indx= expandedGroup>-1? expandedGroup: 0;
			listView.expandGroup(indx);
			// The old check is cleared before searching. If no child matches, nothing is checked,
			// and selectedGroup and selectedChild keep their previous values.
			adapter.setChecked(selectedGroup,selectedChild, false);
			for (int i = 0; i < groups.get(indx).getChildren().size(); i++) {
				// Any of the three completed variants maps onto the plain completed child. For
				// example, completed on time inside the all work group, whose children are
				// created, started, overdue, completed and so on, marks child index 3.
				if(event.getSelection().getPosition() == R.string.filter_work_status_completed_liberally||event.getSelection().getPosition() == R.string.filter_work_status_completed_on_time||event.getSelection().getPosition() == R.string.filter_work_status_completed){
					if(groups.get(indx).getChildren().get(i).getLabelId() == R.string.filter_work_status_completed){
						adapter.setChecked(selectedGroup,selectedChild, false);
						selectedGroup= indx;
						selectedChild= i;
						adapter.setChecked(indx,i, true);
						break;
					}
				}
				else if(groups.get(indx).getChildren().get(i).getLabelId() == event.getSelection().getPosition()){
					adapter.setChecked(selectedGroup,selectedChild, false);
					adapter.setChecked(indx,i, true);
					
					selectedGroup= indx;
					selectedChild= i;
					break;
				}
			}
			
		}
		}else if(event.getTeamId()!=null&&event.getTeamId().equals("Events")){
			
			if(event.getSelection()!=null){
				indx= expandedGroup>-1? expandedGroup: 0;
				listView.expandGroup(indx);
				adapter.setChecked(selectedGroup,selectedChild, false);
					ArrayList<FilterItem> groupArray= groups.get(indx).getChildren();
					// For Events the match compares the selection's note with each child's status type. With no
					// match the header is marked instead, and selectionPending makes the next
					// group click count as a fresh start.
					selectionPending = true;
					for (int j = 0; j < groupArray.size(); j++) {
						if(event.getSelection().getNote().equals(groupArray.get(j).getStatusType())){
							selectionPending= false;
							adapter.setChecked(selectedGroup,selectedChild, false);
							adapter.setChecked(indx,j, true);
							selectedGroup= indx;
							selectedChild= j;
							break;
						}
					}
					if(selectionPending){
						adapter.setChecked(indx, -1, true);
					}
			}
			
		}
		
		// This step runs whether or not a selection was handled. A team-change event for this
		// panel's type stores the team, and a null team or an empty name resets to all teams with
		// team set to null, so later queries carry no team.
		if (type.equalsIgnoreCase(event.getTeamId())) {
			if(event.getLastAction().equals(TeamSelection.ACTION_TEAM_SELECTION_CHANGED)) {
				team = event.getTeam();
				if(team!=null&&!team.getName().isEmpty()){
					teamNameView.setText(team.getName());
				}
				else {
					team = null;
					teamNameView.setText(R.string.all_teams);
				}
			}
		}
	}
	
	/**
	 * Adds five groups at positions 0 to 4 in this order, with all work last. Children are built
	 * with 1 and their group's label id, where groups use 0 and -1.
	 */
	private void addWorkFilters() {
		FilterItem group1 = new FilterItem(R.string.filter_pending_your_work, 0, workFilterChildren(R.string.filter_pending_your_work), -1);
		groups.add(group1);
		
		group1 = new FilterItem(R.string.filter_pending_assigned_work, 0, workFilterChildren(R.string.filter_pending_assigned_work), -1);
		groups.add(group1);
		
		group1 = new FilterItem(R.string.filter_done_your_work, 0, workFilterChildren(R.string.filter_done_your_work), -1);
		groups.add(group1);
		
		group1 = new FilterItem(R.string.filter_done_assigned_work, 0, workFilterChildren(R.string.filter_done_assigned_work), -1);
		groups.add(group1);
		
		group1 = new FilterItem(R.string.filter_work_all_work, 0, workFilterChildren(R.string.filter_work_all_work), -1);
		groups.add(group1);
	}
	
	/**
	 * Future is added at 0, past at 1 and all at 2. eventFilterChildren has no case for all
	 * events, so that group has no children.
	 */
	private void addEventFilters() {
		FilterItem group1 = new FilterItem(R.string.filter_events_future, 0, eventFilterChildren(R.string.filter_events_future), -1);
		FilterItem group2 = new FilterItem(R.string.filter_events_past, 0, eventFilterChildren(R.string.filter_events_past), -1);
		FilterItem group3 = new FilterItem(R.string.filter_events_all, 0, eventFilterChildren(R.string.filter_events_all), -1);
		groups.add(group1);
		groups.add(group2);
		groups.add(group3);
	}
	
	
	/**
	 * Children are addressed by position in selectChild and refineFactorAvailable, so their order
	 * matters. Pending your work has 4 children, pending assigned work 5, each done group 2 (both
	 * share one case) and all work 8. An unknown id gives an empty list.
	 */
	private ArrayList<FilterItem> workFilterChildren(int group) {
		ArrayList<FilterItem> children = new ArrayList<FilterItem>();
		switch (group) {
		
		case R.string.filter_pending_your_work:
			FilterItem child1 = new FilterItem(R.string.filter_work_status_created, 1, null,
					group);
			FilterItem child2 = new FilterItem(R.string.filter_work_status_started, 1, null,
					group);
			FilterItem child3 = new FilterItem(R.string.filter_work_status_overdue, 1, null,
					group);
			FilterItem child4 = new FilterItem(R.string.filter_work_status_need_to_supply_due_date,
					1, null, group);
			
			children.add(child1);
			children.add(child2);
			children.add(child3);
			children.add(child4);
			
			break;
			
		case R.string.filter_pending_assigned_work:
			child1 = new FilterItem(R.string.filter_work_status_created, 1, null,
					group);
			child2 = new FilterItem(R.string.filter_work_status_started, 1, null,
					group);
			child3 = new FilterItem(R.string.filter_work_status_overdue, 1, null,
					group);
			child4 = new FilterItem(R.string.filter_work_status_due_date_not_supplied,
					1, null, group);
			FilterItem child5 = new FilterItem(R.string.filter_work_status_doer_to_be_decided,
					1, null, group);
			
			children.add(child1);
			children.add(child2);
			children.add(child3);
			children.add(child4);
			children.add(child5);
			break;
			
		case R.string.filter_done_assigned_work:
		case R.string.filter_done_your_work:
			child1 = new FilterItem(R.string.filter_work_status_completed, 1, null,
					group);
			child2 = new FilterItem(R.string.filter_work_status_reviewed, 1, null,
					group);
			
			children.add(child1);
			children.add(child2);
			break;

		case R.string.filter_work_all_work:
			child1 = new FilterItem(R.string.filter_work_status_created, 1, null,
					group);
			child2 = new FilterItem(R.string.filter_work_status_started, 1, null,
					group);
			child3 = new FilterItem(R.string.filter_work_status_overdue, 1, null,
					group);
			child4 = new FilterItem(R.string.filter_work_status_completed, 1, null,
					group);
			child5 = new FilterItem(R.string.filter_work_status_reviewed, 1, null,
					group);
			FilterItem child6 = new FilterItem(R.string.filter_work_status_cancelled, 1, null,
					group);
			FilterItem child7 = new FilterItem(R.string.filter_work_status_due_date_not_supplied, 1, null,
					group);
			FilterItem child8 = new FilterItem(R.string.filter_work_status_doer_to_be_decided,
					1, null, group);
			
			
			children.add(child1);
			children.add(child2);
			children.add(child3);
			children.add(child4);
			children.add(child5);
			children.add(child6);
			children.add(child7);
			children.add(child8);
			break;

		default:
			break;
		}
		return children;
	}


	
	/**
	 * Future events have 5 children and past events 7. Any other id, including all events, falls
	 * to the default case and gets an empty list.
	 */
	private ArrayList<FilterItem> eventFilterChildren(int grpResId) {
		ArrayList<FilterItem> children = new ArrayList<FilterItem>();
		
		switch (grpResId) {
		
		case R.string.filter_events_future:
			FilterItem child1 = new FilterItem(R.string.filter_event_future_you_attend, 1, null,
					grpResId);
			FilterItem child2 = new FilterItem(R.string.filter_event_future_you_pass, 1, null,
					grpResId);
			FilterItem child3 = new FilterItem(R.string.filter_event_future_you_unconfimred, 1, null,
					grpResId);
			FilterItem child4 = new FilterItem(R.string.filter_event_future_you_cancelled, 1, null,
					grpResId);
			FilterItem child5 = new FilterItem(R.string.filter_event_future_you_scheduled, 1, null,
					grpResId);
			
			children.add(child1);
			children.add(child2);
			children.add(child3);
			children.add(child4);
			children.add(child5);
			break;
			
		case R.string.filter_events_past:
			child1 = new FilterItem(R.string.filter_event_past_you_attend, 1, null,
					grpResId);
			child2 = new FilterItem(R.string.filter_event_past_you_pass, 1, null,
					grpResId);
			child3 = new FilterItem(R.string.filter_event_agreed_to_attend, 1, null,
					grpResId);
			child4 = new FilterItem(R.string.filter_event_past_you_dint_show_up, 1, null,
					grpResId);
			child5 = new FilterItem(R.string.filter_event_past_you_unconfimred, 1, null,
					grpResId);
			FilterItem child6 = new FilterItem(R.string.filter_event_past_you_cancelled, 1, null,
					grpResId);
			FilterItem child7 = new FilterItem(R.string.filter_event_past_you_scheduled, 1, null,
					grpResId);
			
			children.add(child1);
			children.add(child2);
			children.add(child3);
			children.add(child4);
			children.add(child5);
			children.add(child6);
			children.add(child7);
			break;
		
		default:
			break;
		}

		return children;
	}
	
	/**
	 * Used both as the HTTP response callback and as the push listener. Data that is not a
	 * JSONObject is ignored, and errors are dropped, so the displayed counts keep their earlier
	 * values.
	 */
	public class SummaryCallback implements ResponseCallback<Object, ApiError> {

		@Override
		public void onSuccess(Object data) {
			if (data instanceof JSONObject) {
				applyCounts((JSONObject) data);
			}
		}

		@Override
		public void onError(ApiError error) {

		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(isWork){
			WebSocketCallback.getInstance().removePushListener("search_summary_count_work");
		}else if(isEvents){
			WebSocketCallback.getInstance().removePushListener("search_summary_count_event");
		}
	}

	/**
	 * Set by the Events branch of refineFactorAvailable when no child matches, and read and
	 * cleared by the next onGroupClick.
	 */
	private boolean selectionPending = false;
	
	/**
	 * The return value tells the ExpandableListView whether the click was handled. True stops the
	 * default expand or collapse, and false lets the list toggle the group. For Work with the
	 * default header at 4 selected, clicking group 0 takes the else branch, posts group 0's query
	 * and returns false, so the list expands 0 and onGroupExpand collapses 4. Clicking header 4
	 * again with no active filters just returns true, and nothing changes.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		boolean collapse = false;
		boolean filtered = tracker.hasFilters();
		// A click is a fresh start when an Events push left no matching child, or when the header
		// is already selected and tracker.hasFilters() is true.
		boolean start = selectionPending || (selectedGroup == groupPosition && selectedChild==-1 && filtered);
		if (selectionPending) selectionPending = false;
		if(!start && selectedGroup == groupPosition && selectedChild==-1) {
			collapse = true;
		}else {
			// Re-selecting the header of the group already in use, after a child was chosen or on
			// a fresh start, returns true so the group stays expanded instead of toggling shut.
			if (selectedGroup == groupPosition && (selectedChild != -1 || start)) {
				collapse = true;
			}
			selectGroup(groupPosition);
			// A header click sends the group's own query rather than one of its children's.
			JSONObject params = groups.get(groupPosition).getQuery();
			adapter.setChecked(groupPosition,-1, true);
			selectedChild =-1;
			selectedGroup = groupPosition;
			TeamSelection teamSelection = new TeamSelection();
			teamSelection.setTeamId(type);
			teamSelection.setJsonData(params);
			teamSelection.setFilterPanel(groups.get(groupPosition));
			teamSelection.setTeam(team);
			// Runs before the tracker is reset, so its count fetch reads the muted flag as it was
			// before this click.
			resetSeeMutedCheckBox();
			if(isWork) {
				// Repeats the reset-and-copy sequence from buildQuery, using the group's params
				// instead of a child's.
				tracker.clearFilters();
				tracker.setFlagIfAbsent("task");
				try {
					for(Iterator<String> i = params.keys(); i.hasNext();){
						String key = i.next();
						tracker.putFilter(key, params.get(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				bus.post(teamSelection);	
			}else {
				tracker.clearFilters();
				tracker.setFlagIfAbsent("event");
				// Only the Events path calls tracker.removeFilter("ordering") after resetting the tracker.
				tracker.removeFilter("ordering");
				try {
					for(Iterator<String> i = params.keys(); i.hasNext();){
						String key = i.next();
						tracker.putFilter(key, params.get(key));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				
				}

				bus.post(teamSelection);
			}
			
		}
		return collapse;
	}
}
