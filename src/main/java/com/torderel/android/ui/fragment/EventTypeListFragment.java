/*
 * Lists either event types or team types, chosen by the "listType" argument, in a
 * swipe-refreshable list loaded from the API. onCreateView picks the adapter and starts the first
 * load, and swipe-to-refresh and the adapter's load-more hook run the same loader again. Choosing
 * an event type opens CreateTaskActivity in event-creation mode. Choosing a team type either
 * passes it straight to the host activity in edit mode, or hands a TeamNameFragment to the host.
 * Team types arrive as groups that are flattened into one list, after which the edited or
 * previously chosen type is marked as selected.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.EventTypeAdapter;
import com.torderel.android.adapter.TeamTypeAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBTeamType;
import com.torderel.android.model.WBTeamTypeGroup;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBRecyclerView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTypeListFragment extends Fragment {
    private static final String TAG = EventTypeListFragment.class.getSimpleName();
    private View rootView;
    private EventTypeAdapter eventTypeAdapter;
    private TeamTypeAdapter teamTypeAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private WBRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ArrayList<String> eventTypes;
    /**
     * Holds the parsed groups from the last successful team-type reply; teamTypes is rebuilt from
     * these.
     */
    private ArrayList<WBTeamTypeGroup> teamTypeGroups;
    /**
     * The flat list shown by the team-type adapter: each group's types followed by one new
     * WBTeamType.
     */
    private ArrayList<WBTeamType> teamTypes;
    private SnackbarHelper errorView;
    /**
     * The host activity; this stays null if the activity does not implement TypeChooserCallbacks.
     */
    private TypeChooserCallbacks listener;
    /**
     * The type being edited, read from the arguments only in edit mode; selectItem(1) compares
     * keys against it.
     */
    private WBTeamType selectedType;
    private Fragment childFragment;
    private boolean editMode = false;

    public EventTypeListFragment() {
        // Required empty public constructor
    }

    /**
     * Implemented by the host activity: showFragment receives the next fragment together with a
     * back-stack tag, and selectTeamType receives the chosen type in edit mode.
     */
    public interface TypeChooserCallbacks {
        void showFragment(Fragment f, String backstackTag);

        void selectTeamType(WBTeamType teamType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the interface, the cast failure is only printed and
            // listener stays null.
            listener = (TypeChooserCallbacks) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists are created here, before onCreateView, so the adapters hold the same list
        // objects that the loaders later clear and refill.
        errorView = new SnackbarHelper(getActivity());
        eventTypes = new ArrayList<>();
        teamTypeGroups = new ArrayList<>();
        teamTypes = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_event_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.type_swipe_container);
        recyclerView = (WBRecyclerView) rootView.findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setIsSwipeRefreshing(false);
        recyclerView.setHasFixedSize(true);
        // Arguments are required and must contain a "listType" string; "isEditType" defaults to
        // false when absent.
        editMode = getArguments().getBoolean("isEditType");
        if(editMode){
            selectedType = getArguments().getParcelable("selectedType");
        }
        // "listType" is compared ignoring case; a value other than EventType or TeamType builds no
        // adapter and loads nothing.
        if (getArguments().getString("listType").equalsIgnoreCase("EventType")) {
            eventTypeAdapter = new EventTypeAdapter(eventTypes, new EventTypeAdapter.EventTypeViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(int pos) {
                    String selectedEvent = eventTypes.get(pos);
                    Intent intent = new Intent(getActivity(), CreateTaskActivity.class);
                    intent.putExtra("event-type", selectedEvent);
                    intent.putExtra("create_view", CreateTaskActivity.CreateMode.CREATE_EVENT);
                    // The activity starts CreateTaskActivity, so request code 101 is delivered to
                    // the activity's onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(intent, 101);
                }
            }, rootView) {
                @Override
                public void onLoadMore() {
                    loadEventTypes();
                }
            };
            recyclerView.setAdapter(eventTypeAdapter);
            recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty), rootView.findViewById(R.id.list_error));
            // The loading state is set before the first request, and loadEventTypes clears it on
            // success.
            recyclerView.setIsLoading(true);
            loadEventTypes();
        } else if (getArguments().getString("listType").equalsIgnoreCase("TeamType")) {
            teamTypeAdapter = new TeamTypeAdapter(getActivity(), teamTypes, new TeamTypeAdapter.TeamTypeViewHolder.OnTeamTypeClickListener() {
                @Override
                public void onItemClick(int pos) {
                    // In edit mode the choice goes straight back to the host, and no further
                    // fragment is shown.
                    if(editMode){
                        listener.selectTeamType(teamTypes.get(pos));
                    }
                    else{
                        childFragment = new TeamNameFragment();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("selectedType", teamTypes.get(pos));
                        bundle.putBoolean("isFromTeamList", getArguments().getBoolean("isFromTeamList", false));
                        // selectItem(2) reads this stored key on the next team-type load to mark
                        // the same type again.
                        UtilityFunctions.setStringPref(getActivity(), "teamType_bug", teamTypes.get(pos).getKey());
                        childFragment.setArguments(bundle);
                        // This class's name is used as the back-stack tag.
                        listener.showFragment(childFragment, getClass().getName());
                    }
                }
            }, rootView) {
                @Override
                public void onLoadMore() {
                    loadTeamTypes();
                }
            };
            recyclerView.setAdapter(teamTypeAdapter);
            recyclerView.setEmptyViews(rootView.findViewById(R.id.list_empty), rootView.findViewById(R.id.list_error));
            recyclerView.setIsLoading(true);
            loadTeamTypes();
        }
        // A refresh reruns the loader for the current listType, which replaces the list contents
        // on success.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (getArguments().getString("listType").equalsIgnoreCase("EventType")) {
                    loadEventTypes();
                } else if (getArguments().getString("listType").equalsIgnoreCase("TeamType")) {
                    loadTeamTypes();
                }
            }
        });
        UtilityFunctions.setSwipeRefreshColors(swipeRefresh);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments().getString("listType").equalsIgnoreCase("EventType")) {
            // The title follows listType on every resume; any other value leaves the activity
            // title unchanged.
            getActivity().setTitle("Select event type");
        } else if (getArguments().getString("listType").equalsIgnoreCase("TeamType")) {
            getActivity().setTitle("Select team type" + "•end");
        }
    }

    /**
     * Fetches the event types in one request and replaces eventTypes with them. On failure, the
     * adapter returns to its loading state and the list is flagged as an error.
     */
    private void loadEventTypes() {
        ApiRequests.getEventTypeList(getActivity(), new ResponseCallback<Object, ApiError>() {
            @Override
            public void onSuccess(Object response) {
                swipeRefresh.setRefreshing(false);
                if (eventTypeAdapter.isLoading()) eventTypeAdapter.setLoading(false);
                JSONObject jsonObject = (JSONObject) response;

                // Clearing first makes a refresh replace the list instead of appending to it.
                eventTypes.clear();
                recyclerView.setIsLoading(false);
                // Keys "0" up to length()-2 are read: ErrorLogger puts the reply's "id" into
                // the result, so the types are all keys but one. An entry that fails to read is
                // printed and skipped.
                for (int i = 0; i < jsonObject.length() - 1; i++) {
                    try {
                        eventTypes.add(jsonObject.get(i + "").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                eventTypeAdapter.notifyDataSetChanged();
                eventTypeAdapter.setHasMore(false);
                recyclerView.refreshDrawableState();
                recyclerView.setIsDataSetEmptyError(false);
            }

            @Override
            public void onError(ApiError errorResponse) {
                swipeRefresh.setRefreshing(false);
                Log.e(TAG, errorResponse.message);
                errorView.showErrorResponse(errorResponse);
                // The error path reverses the success path: the loading state comes back and the
                // recycler is flagged as an error before the adapter redraws.
                eventTypeAdapter.startLoading();
                recyclerView.setIsDataSetEmptyError(true);
                eventTypeAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Appends each group's types and then one new WBTeamType. For example, groups of 3 and 2 types
     * give 3+1+2+1 = 7 entries. It only appends, so the caller clears teamTypes first.
     */
    private void flattenTeamTypes() {
        if (teamTypes == null) {
            teamTypes = new ArrayList<>();
        }
        for (WBTeamTypeGroup group : teamTypeGroups) {
            teamTypes.addAll(group.getTypes());
            teamTypes.add(new WBTeamType());
        }
    }

    /**
     * Fetches the team-type groups, parses each numbered group, flattens them into teamTypes and
     * marks one entry as selected. The whole success path sits in one try block, so an exception
     * prints its trace and skips every later step.
     */
    private void loadTeamTypes() {
        ApiRequests.getTeamTypeList(getActivity(), new ResponseCallback<JSONObject, ApiError>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    teamTypeAdapter.setLoading(false);
                    swipeRefresh.setRefreshing(false);

                    recyclerView.setIsLoading(false);

                    teamTypeGroups.clear();
                    // Only numeric keys below the reply's length are tried. For
                    // {"0":…,"1":…,"id":…} the length is 3, so indices 0 to 2 are checked, "2" is
                    // missing, and two groups are parsed. Non-numeric keys are never read.
                    for (int index = 0; index < response.length(); index++) {
                        if (response.has("" + index)) {
                            WBTeamTypeGroup group = new WBTeamTypeGroup();
                            group.parseTypes(response.getJSONObject("" + index));
                            teamTypeGroups.add(group);
                        }
                    }
                    // Cleared here because flattenTeamTypes only appends; without this, a refresh
                    // would duplicate every entry.
                    teamTypes.clear();
                    flattenTeamTypes();
                    teamTypeAdapter.notifyDataSetChanged();
                    recyclerView.refreshDrawableState();
                    recyclerView.setIsDataSetEmptyError(false);
                    // Edit mode marks the type passed in the arguments; otherwise the key last
                    // stored under "teamType_bug" is marked.
                    if(editMode){
                        selectItem(1);
                    }
                    else{
                        selectItem(2);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError errorResponse) {
                swipeRefresh.setRefreshing(false);
                Log.e(TAG, errorResponse.message);
                errorView.showErrorResponse(errorResponse);
                teamTypeAdapter.startLoading();
                recyclerView.setIsDataSetEmptyError(true);
                teamTypeAdapter.notifyDataSetChanged();
            }
        });
    }

    // 1: mark the type being edited, 2: mark the last chosen type from preferences
    private void selectItem(int selection){
        int i;
        int typeSize =teamTypes.size();
        // Selection 1 needs selectedType, which is set only when "isEditType" is true.
        if(selection==1){
            for(i=0;i<typeSize;i++){
                // Entries with a null or empty key are skipped before comparing. Every matching
                // index is passed to setSelectedPosition, not only the first.
                if(!TextUtils.isEmpty(teamTypes.get(i).getKey())) {
                    if (teamTypes.get(i).getKey().equals(selectedType.getKey())) {
                        teamTypeAdapter.setSelectedPosition(i);
                    }
                }
            }

        }
        else if(selection==2){
            // Matches against the key saved under "teamType_bug" when a type was last clicked
            // outside edit mode; the preference is read again for each entry.
            for(i=0;i<typeSize;i++){
                if (!TextUtils.isEmpty(teamTypes.get(i).getKey())&&teamTypes.get(i).getKey().equals(
                        UtilityFunctions.getStringPref(getActivity(),"teamType_bug"))) {
                    teamTypeAdapter.setSelectedPosition(i);
                }
            }

        }

    }
}
