/*
 * Loads the readers of a task from the API and shows them in an expandable list backed by
 * TaskReadersAdapter. onCreateView reads permission and flag arguments, takes the task ID from the
 * host WBTaskReadersActivity, builds the adapter over a shared TeamMembers object and sends one
 * request. A retry button inside the empty view sends the same request again.
 * ReadersResponseHandler parses each response into the shared TeamMembers, passes it to the
 * adapter, and switches the progress bar and retry button.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.TaskReadersAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TeamMembers;
import com.torderel.android.ui.activity.WBTaskReadersActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskReadersFragment  extends Fragment {

    private View rootView;
    private ExpandableListView readersList;
    private RelativeLayout emptyView;
    private ProgressBar progressBar;
    private Button retryButton;
    private TaskReadersAdapter readersAdapter;
    private boolean hasRemoveGuestRights = false, isTeam, isEvent;
    private String poster;
    private String taskId;
    private TeamMembers readers;
    private final String TAG = TaskReadersFragment.class.getSimpleName();
    /**
     * Sent as the offset and limit of every readers request; both are set once from the
     * TeamMembers page sizes.
     */
    private int readersLimit;
    private int readersOffset;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        readers = new TeamMembers();
        rootView = inflater.inflate(R.layout.fragment_wbtask_readers,container,false);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.task_readers_empty_view);
        emptyView.bringToFront();
        readersList = (ExpandableListView)rootView.findViewById(R.id.task_readers_list);

        hasRemoveGuestRights = getArguments().getBoolean("is_has_remove_guest_rights",false);
        poster = getArguments().getString("poster", "");
        isTeam=getArguments().getBoolean("is_team",false);
        isEvent=getArguments().getBoolean("is_event", false);

        // This toggling listener is replaced by the one set further down, which consumes every
        // group click, so the groups keep the expansion set below.
        readersList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    parent.expandGroup(groupPosition, true);
                }
                return true;
            }

        });

        // The host must be a WBTaskReadersActivity; its messageId serves as the task ID for the
        // adapter and for every request.
        taskId = ((WBTaskReadersActivity)getActivity()).messageId;
        readersAdapter = new TaskReadersAdapter(getActivity(), readers,taskId,hasRemoveGuestRights,poster,isTeam,isEvent);
        readersList.setAdapter(readersAdapter);

        retryButton = (Button) emptyView.findViewById(R.id.btn_list_retry);
        retryButton.setVisibility(View.INVISIBLE);
        progressBar = (ProgressBar) emptyView.findViewById(R.id.progressBar);
        readersOffset = TeamMembers.memberPageSize;
        readersLimit = TeamMembers.guestPageSize;

        // The page token is set to the task ID before any response is parsed into this object.
        readers.pageToken =  taskId;

        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only while the progress bar is hidden, so repeated taps during a load send
                // no extra request.
                if (progressBar.getVisibility() == View.INVISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.INVISIBLE);

                    // Same request as the initial load below: offset and limit never change, so a
                    // retry asks for the same page.
                    JSONObject request = ApiRequests.getTaskReaders("", "both", taskId, readersOffset, readersLimit, false);


                    new ApiRequest<JSONObject>(
                            getActivity().getApplicationContext(), request,
                            "witty",
                            new ReadersResponseHandler());
                }
            }
        });
        // Both groups are expanded up front, so the adapter must expose at least two groups.
        readersList.expandGroup(0);
        readersList.expandGroup(1);
        JSONObject request = ApiRequests.getTaskReaders("", "both", taskId, readersOffset, readersLimit, false);


        new ApiRequest<JSONObject>(
                getActivity().getApplicationContext(), request,
                "witty",
                new ReadersResponseHandler());

        // Consumes every group click without toggling, replacing the earlier listener.
        readersList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });



        return  rootView;
    }

    private class ReadersResponseHandler implements ResponseCallback {

        @Override
        public void onSuccess(Object response) {
            onReadersLoaded((JSONObject) response);
        }

        public void onReadersLoaded(JSONObject response) {
            try {
                // On a parse failure the adapter is not updated, and retry is offered as for a
                // failed load.
                readers.parseMembers(response);
            } catch (JSONException e) {
                e.printStackTrace();
                onLoadFailed(null);
                return;
            }
            readersAdapter.updateReaders(readers);
            // Hides the progress bar after a successful update; the retry button is left as it is.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        public void onLoadFailed(ApiError error) {
            // Retry appears only if a load was visibly in progress; when the progress bar is
            // already hidden, nothing changes.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Object error) {
            onLoadFailed((ApiError) error);
        }
    }
}
