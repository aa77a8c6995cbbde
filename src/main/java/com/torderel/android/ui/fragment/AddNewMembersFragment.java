/*
 * Lets the user search for people to add to a team, select some of them and send invitations. A
 * search rebuilds the shared list and requests the first 20 results, and scrolling to the end
 * requests the next 20. Responses are appended to the page the adapter was built on. Each search
 * increments searchId, and each callback remembers the value it was created with, so replies to
 * older searches are dropped. The selection survives new searches. Tapping the add bar posts the
 * selection as JSON, blocks with a progress dialog and finishes the activity two seconds after
 * success.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.MemberPickerAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.PersonPage;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class AddNewMembersFragment extends SearchFragment implements View.OnClickListener {

    private View rootView;

    @BindView(R.id.lvUsers)
    ListView lvUsers;

    private View loadMoreFooter;

    private WBApplication app;
    /**
     * users accumulates every loaded page and is replaced by resetUsers on each new search.
     * fetchedUsers holds only the latest response before it is appended.
     */
    private PersonPage users, fetchedUsers;
    private MemberPickerAdapter adapter;
    /**
     * While true, scrolling does not start another page request. The callbacks clear it.
     */
    private boolean isLoadingMore;
    /**
     * A search generation counter, compared against each callback's requestId.
     */
    private int searchId;

    /**
     * Set to empty strings in onCreate, then read from the arguments in onCreateView before any
     * request is made.
     */
    private String teamUid, teamOwnerId;

    @BindView(R.id.txtUserListEmpty)
    TextView txtUserListEmpty;

    @BindView(R.id.llTeamMembersAdd)
    LinearLayout llTeamMembersAdd;

    @BindView(R.id.srlUserList)
    SwipeRefreshLayout srlUserList;

    private ProgressDialog progressDialog;

    /**
     * Holds each Rapport once, as far as Rapport's equals and hashCode decide.
     */
    private HashSet<Rapport> selectedMembers;
    private SnackbarHelper messageHelper;

    /**
     * Guards against sending the invite twice. It is cleared on error, on a response parse
     * failure, or two seconds after success.
     */
    private boolean isSubmitting = false;

    public AddNewMembersFragment() {
        super(R.string.searchview_hint_add_member);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        expandSearch();
    }

    @Override
    public void onSearchQuery(String query) {
        searchQuery = query;
        // searchQuery is stored even when empty, but an empty query starts no search and the
        // previous results stay.
        if (!TextUtils.isEmpty(searchQuery)) {
            // Keep the current selection while the list is rebuilt for the new query
            if (adapter != null) selectedMembers.addAll(adapter.getSelectedContacts());
            resetUsers();
            setupAdapter(true);
            adapter.notifyDataSetChanged();

            if (selectedMembers.size() > 0) {
                adapter.setSelectedContacts(new ArrayList<>( selectedMembers));
            }

            // The footer shows a spinner while the first page loads. The callback removes it
            // again.
            lvUsers.addFooterView(loadMoreFooter);
            loadMoreFooter.setVisibility(View.VISIBLE);

            // Invalidates callbacks still pending from earlier queries.
            searchId++;
            isLoadingMore = true;
            // The page size is 20 and the offset is 0 for a fresh search.
            ApiRequests.searchProfessionalData(this.getActivity(), teamUid, teamOwnerId, searchQuery, 20, 0, new UserListCallback());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageHelper = new SnackbarHelper( getActivity());
        selectedMembers = new HashSet<Rapport>();
        app = WBApplication.getInstance();
        teamUid =""; teamOwnerId ="";
        progressDialog = new ProgressDialog( getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_newmembers, container, false);
        ButterKnife.bind(this, rootView);

        getActivity().setTitle("");

        teamUid = getArguments().getString("team_uid");
        teamOwnerId = getArguments().getString("team_owner_id");
        lvUsers.setItemsCanFocus(true);

        loadMoreFooter = getActivity().getLayoutInflater().inflate(R.layout.progress_layout, null);

        srlUserList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            // Pull-to-refresh reruns the current query. With an empty query nothing happens, and
            // the indicator is not switched on here.
            if (!TextUtils.isEmpty(searchQuery)) { srlUserList.setRefreshing(true); onSearchQuery(searchQuery); }
            }
        });
        lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the footer row gives a position at or past the end of the items, so it
                // is ignored.
                if (users == null || position >= users.getItems2().size()) return;
                // The item's isIncluded state decides whether the tap removes or adds the member.
                if (users.getItems2().get(position).isIncluded()) {
                    removeMember(users.getItems2().get(position));
                } else {
                    addMember(users.getItems2().get(position));
                }
                adapter.notifyDataSetChanged();
            }
        });
        lvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Refresh is allowed only while the list is scrolled to the top, so scrolling up
                // inside the list does not trigger it.
                if (firstVisibleItem == 0) {
                    srlUserList.setEnabled(true);
                }
                else {
                    srlUserList.setEnabled(false);
                    }
                // Fires when the last row is on screen. For example, the first visible row is 12,
                // 8 rows are visible and there are 20 rows, and 12 + 8 = 20. It also requires the
                // current page to report more results.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && users != null && users.hasMore()) {
                    if (!isLoadingMore) {
                        // Removing before adding keeps a single footer even if one is already
                        // attached.
                        lvUsers.removeFooterView(loadMoreFooter);
                        lvUsers.addFooterView(loadMoreFooter);
                        loadMoreFooter.setVisibility(View.VISIBLE);

                        isLoadingMore = true;
                        loadNextPage();
                    }
                }
            }
        });
        isLoadingMore = false;
        //no item is selected initially
        llTeamMembersAdd.setOnClickListener(this);

        // The add bar stays hidden until addMember makes something selected.
        llTeamMembersAdd.setVisibility(View.GONE);

        return rootView;

    }

    private void loadNextPage() {

        if (!TextUtils.isEmpty(searchQuery)) {
            // The offset is getMergeCount() times 20, so a merge count of 2 requests from offset
            // 40. With an empty query no request is sent, and isLoadingMore, set by the caller,
            // stays true until a later search's callback clears it.
            ApiRequests.searchProfessionalData(getActivity(), teamUid, teamOwnerId, searchQuery, 20, ((users.getMergeCount()) * 20), new UserListCallback());
        }
    }

    private void resetUsers() {
        users = new PersonPage();
    }

    private void setupAdapter(boolean myDynamicSet) {
        // A new adapter is built over the freshly reset users page, so appending to users later is
        // what fills the list.
        adapter = new MemberPickerAdapter(this.getActivity(), users, MemberPickerAdapter.Mode.RAPPORT, false, true, myDynamicSet);
        lvUsers.setAdapter(adapter);
    }

    private class UserListCallback implements ResponseCallback {

        /**
         * A field initializer, so it captures searchId when the request is made, not when the
         * reply arrives.
         */
        private final int requestId = searchId;

        @Override
        public void onError(Object object) {
            onUsersError((ApiError) object);
        }

        @Override
        public void onSuccess(Object object) {
            onUsersLoaded((JSONObject) object);
        }

        public void onUsersLoaded(JSONObject json) {
            // A reply to an older search is dropped without touching the footer or the refresh
            // indicator. The newer request's callback handles those.
            if (requestId != searchId) return;
            srlUserList.setRefreshing(false);
            isLoadingMore = false;
            fetchedUsers = new PersonPage();
            try {
                // The response is parsed into a new page and merged into users.
                // notifyDataSetChanged then redraws the adapter built on that same object.
                fetchedUsers.loadAvailableProfessionals(json);
                users.append(fetchedUsers);
                // With no results at all, the list is swapped for the empty-state text.
                if (users.getItems2().size() > 0) {
                    lvUsers.setVisibility(View.VISIBLE);
                    txtUserListEmpty.setVisibility(View.GONE);
                } else {
                    lvUsers.setVisibility(View.GONE);
                    txtUserListEmpty.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                lvUsers.removeFooterView(loadMoreFooter);
                loadMoreFooter.setVisibility(View.GONE);
                if (users.hasMore()) {
                }
            } catch (Exception e) {
                // Any failure while parsing or merging hides the footer. The error text is shown
                // only while the fragment is attached, because getString needs it.
                e.printStackTrace();
                lvUsers.removeFooterView(loadMoreFooter);
                loadMoreFooter.setVisibility(View.GONE);
                if (isAdded()) {
                    messageHelper.showErrorText(getString(R.string.error_message_title));
                }
            }
        }

        public void onUsersError(ApiError error) {
            // Errors from outdated searches are ignored like outdated results.
            if (requestId != searchId) return;
            isLoadingMore = false;
            lvUsers.removeFooterView(loadMoreFooter);
            loadMoreFooter.setVisibility(View.GONE);
            srlUserList.setRefreshing(false);
            if (getActivity() != null) {
                messageHelper.showErrorMessage( getActivity().getString(R.string.error_message_title), error.message);
            }
        }
    }

    public void removeMember(Rapport member) {
        // Removal depends on Rapport's equals and hashCode matching the stored instance. The add
        // bar hides once nothing is left.
        selectedMembers.remove(member);
        refreshAdapter();
        if (selectedMembers.size() > 0) {
            llTeamMembersAdd.setVisibility(View.VISIBLE);
        } else {
            llTeamMembersAdd.setVisibility(View.GONE);
        }
    }

    public void addMember(Rapport member) {
        // Adding an already selected member leaves the set unchanged.
        selectedMembers.add(member);
        refreshAdapter();
            llTeamMembersAdd.setVisibility(View.VISIBLE);
    }

    public void refreshAdapter() {
        // The set is copied into a new list, so the adapter sees members in HashSet iteration
        // order, not selection order.
        adapter.setSelectedContacts(new ArrayList<Rapport>(selectedMembers));
    }

    @Override
    public void onStart() {
        super.onStart();
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llTeamMembersAdd:
                UtilityFunctions.hideKeyboard( getActivity());
                // With nothing selected, a hint is shown instead of sending a request.
                if (selectedMembers.size() > 0) {
                    if (!isSubmitting) {
                        isSubmitting = true;
                        progressDialog.setMessage("Please Wait...");
                        progressDialog.show();
                        // Not cancelable, so the user cannot leave the wait while the invite
                        // request runs.
                        progressDialog.setCancelable(false);
                        collapseSearch();
                        ApiRequests.inviteTeamMembers(getActivity(), buildMembersJson(), teamUid, new MemberAddCallback());
                    }
                } else {
                    messageHelper.showErrorText(getString(R.string.select_new_member));
                }
                break;
        }
    }

    /**
     * Builds an object keyed "0", "1" and so on, each value holding user_id and alias. Two members
     * give {"0":{...},"1":{...}} in HashSet order. If putting a member's fields throws, that
     * member is left out and its index key is missing.
     */
    private JSONObject buildMembersJson() {

        JSONObject json = new JSONObject();
        ArrayList<Rapport> list = new ArrayList<>(selectedMembers);
        int length = list.size();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject memberJson = new JSONObject();
                Rapport member = list.get(i);
                memberJson.put("user_id", member.getUserId());
                memberJson.put("alias", member.getAlias());
                json.put(i + "", memberJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    private class MemberAddCallback implements ResponseCallback {

        @Override
        public void onError(Object object) {
            onAddError((ApiError) object);
        }

        @Override
        public void onSuccess(Object object) {
            onAddSuccess((JSONObject) object);
        }
        public void onAddSuccess(JSONObject json) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                UtilityFunctions.hideKeyboard( getActivity());
                // If the reply has no "message" field, getString throws. The catch then resets
                // isSubmitting, and the activity is not finished.
                messageHelper.showSuccess(json.getString("message"));
                // Close the screen once the message has been shown for a while
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isSubmitting = false;
                        // Finishes only when getActivity() is non-null and isAdded() holds.
                        if ( getActivity() != null && isAdded()) {
                            getActivity().finish();
                        }
                    }
                }, 2000L);
            } catch (Exception e) {
                Log.d("problem parse response", e.getMessage());
                isSubmitting = false;
                e.printStackTrace();
            }
        }

        public void onAddError(ApiError error) {
            Log.d("problem sending request", error.message);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On error the submit guard is released so the user can retry.
            isSubmitting = false;
            if (getActivity() != null) {
                messageHelper.showErrorMessage( getActivity().getString(R.string.error_message_title), error.message);
            }

        }
    }
}
