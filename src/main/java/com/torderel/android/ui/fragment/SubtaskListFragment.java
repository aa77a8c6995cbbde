/*
 * Shows a task's subtasks in a paged list driven by the paging hooks of BaseListFragment.
 * showListView requests the first page for the task ID from the arguments, and onContentAvailable
 * requests the page after the last loaded row. Both pass responses to SubtaskResponseHandler,
 * which parses rows into subtaskList and updates the adapter and the title. nextSubtaskCount, read
 * from each response, decides both canLoadMore and whether a response replaces or extends the
 * list. Tapping a row opens ActionDetailActivity for a result, and a reported deletion removes
 * that row.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.adapter.ItemList;
import com.torderel.android.adapter.SubtaskListAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.MessageSummary;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the subtasks of a task
 */
public class SubtaskListFragment  extends BaseListFragment implements SubtaskListAdapter.OnSubtaskClickListener{

    private View rootView;
    private SubtaskListAdapter subtaskAdapter;
    private ItemList subtaskList;
    /**
     * Count shown in the title. It starts from the "noOfSubtasks" argument and is replaced
     * whenever a response carries "n_subtasks".
     */
    private int subtaskCount = 0;
    /**
     * Value of "is_next_subtask" from the latest response; above zero means another page can be
     * requested. It is reset to 0 before each first-page request.
     */
    private int nextSubtaskCount = 0;
    private int prevSubtaskCount = 0;
    private String taskId = "";
    private String itemType = "subtask";
    /**
     * ID of the row opened last, kept so that a deletion reported by the detail screen can be
     * matched in onActivityResult.
     */
    private String selectedMessageId = "";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request code 3 matches startActivityForResult in onSubtaskSelected. The break sits
        // inside the RESULT_OK check, so any other result code for request 3 falls through to the
        // base class.
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    boolean isDeleted = result.getExtras().getBoolean("is_deleted");
                    if (isDeleted) {
                        // Removes only the first row whose message UID matches and then returns;
                        // if no row matches, the list is unchanged.
                        for (int i = 0; i < subtaskList.size(); i++) {
                            MessageSummary messageItem = subtaskList.get(i);
                            if (selectedMessageId.equals(messageItem.getMessageUid())) {
                                subtaskList.remove(i);
                                subtaskAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    break;
                }
            default:
                super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_subtask_list, container, false);
        Bundle bundle = getArguments();
        // The arguments must be present and carry the task "id"; the count only seeds the title
        // until a response supplies "n_subtasks".
        taskId = bundle.getString("id");
        subtaskCount = bundle.getInt("noOfSubtasks");

        subtaskList = new ItemList();
        subtaskAdapter = new SubtaskListAdapter(getActivity(), subtaskList, this);
        listView = (ListView)rootView.findViewById(R.id.flatview_subtask_list);

        getActivity().setTitle(UtilityFunctions.pluralizeWithCase("Subtask", subtaskCount, false, true));
        ((ToolbarActivity)getActivity()).setSubtitle("");
        ((ToolbarActivity)getActivity()).onSessionExpired()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

        return  rootView;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return subtaskAdapter;
    }

    @Override
    protected void showListView() {
        JSONObject jsonMessageRequest;
        // The first page replaces the rows, also on a refresh after a page that reported more.
        nextSubtaskCount = 0;
        // Requests are sent only when AppSettings.networkConnected is set. Otherwise the handler gets the
        // offline error directly, which turns off further paging.
        if (AppSettings.networkConnected) {
            jsonMessageRequest = ApiRequests
                    .getMessageDetails(taskId, itemType, 10);
            Log.e("devuser", jsonMessageRequest.toString());
            new ApiRequest<JSONObject>(getActivity(), jsonMessageRequest, "witty", new SubtaskResponseHandler());

        }
        else {
            new SubtaskResponseHandler().onLoadFailed(new ApiError("The internet connection appears to be offline.", -64003));
        }
    }

    @Override
    protected boolean canLoadMore() {
        if (nextSubtaskCount > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected void onContentAvailable() {
        JSONObject jsonMessageRequest;

        if (AppSettings.networkConnected) {
            // Requires a non-empty list, because the next page is requested after the UID of the
            // last loaded row.
            String subtaskId = subtaskList.get(subtaskList.size() - 1).getMessageUid();

            jsonMessageRequest = ApiRequests
                    .getMessageDetails(subtaskId, "next", 10);
            Log.e("devuser", jsonMessageRequest.toString());
            new ApiRequest<JSONObject>(getActivity(), jsonMessageRequest, "witty", new SubtaskResponseHandler());
        }
        else {
            new SubtaskResponseHandler().onLoadFailed(new ApiError("The internet connection appears to be offline.", -64003));
        }
    }

    private class SubtaskResponseHandler implements ResponseCallback {

        @Override
        public void onSuccess(Object response) {
            onSubtasksLoaded((JSONObject) response);
        }

        public void onSubtasksLoaded(JSONObject response) {
            try {
                Log.e("devuser", response.toString());
                // When nextSubtaskCount is 0, as after the reset in showListView, the response
                // replaces the rows; otherwise it is appended. Example: a first page with
                // is_next_subtask 1 sets the count to 1, so the following response appends.
                if (!canLoadMore()) {
                    subtaskList.clear();
                }
                parseSubtasks(response);
                // Every successful response tells the base class more content may follow; only
                // onLoadFailed turns paging off.
                setHasMore(true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void onLoadFailed(ApiError error) {
            setHasMore(false);
        }

        @Override
        public void onError(Object error) {
            onLoadFailed((ApiError) error);
        }

        /**
         * Parse json response and populates list with messages
         */
        private void parseSubtasks(final JSONObject responseJSON) {
            try {
                if (responseJSON.has("subtask_list")) {
                    JSONObject messages = responseJSON
                            .getJSONObject("subtask_list");

                    // Rows arrive as an object keyed by the index strings "0", "1" and so on, so
                    // length() keys are read in order. An entry that is missing or cannot be
                    // parsed is skipped without stopping the others.
                    for (int i=0; i< messages.length(); i++){
                        try {
                            MessageSummary message = new MessageSummary();
                            message.parseJson(messages.getJSONObject("" + i));
                            subtaskList.addItem(message);
                        }
                        catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }

                    subtaskAdapter.notifyDataSetChanged();
                }

                if (responseJSON.has("is_next_subtask")) {
                    // A key absent from the response leaves the earlier value, so a response
                    // without "is_next_subtask" keeps nextSubtaskCount as it was.
                    nextSubtaskCount = UtilityFunctions.getJsonInt(responseJSON, "is_next_subtask");
                }

                if (responseJSON.has("is_prev_subtask")) {
                    prevSubtaskCount = UtilityFunctions.getJsonInt(responseJSON, "is_prev_subtask");
                }

                if (responseJSON.has("n_subtasks")) {
                    subtaskCount = UtilityFunctions.getJsonInt(responseJSON, "n_subtasks");
                    getActivity().setTitle(UtilityFunctions.pluralizeWithCase("Subtask", subtaskCount, false, true));
                }
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onSubtaskSelected(String messageId) {
        // Stored before launching, so onActivityResult can find this row if the detail screen
        // reports it deleted.
        selectedMessageId = messageId;
        Intent i = new Intent(getActivity(), ActionDetailActivity.class);
        i.putExtra("Message_ID", messageId );
        i.putExtra("showRootTask", false);
        i.putExtra("team_details_required", true);
        startActivityForResult(i, 3);
    }
}
