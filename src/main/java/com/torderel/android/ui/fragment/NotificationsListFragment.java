package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.torderel.android.activity.NotificationStringTable;
import com.torderel.android.adapter.NotificationAdapter;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.NotificationItem;
import com.torderel.android.model.NotificationList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged notification list with an "unread only" filter. Each page that loads is then marked read
 * on the server.
 */
public class NotificationsListFragment extends PagedListFragment<JSONObject> implements OnCheckedChangeListener {
    private CheckBox unreadCheckBox;
    private boolean unreadOnly = false;
    private boolean pendingToggle;
    private NotificationAdapter notificationAdapter;
    private NotificationStringTable store;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        contentView = inflater.inflate(R.layout.fragment_wb_notifications_list, container, false);
        store = new NotificationStringTable(getActivity());
        pager = new NotificationList(store);
        listView = (ListView) contentView.findViewById(R.id.notifications_list);
        unreadCheckBox = (CheckBox) contentView.findViewById(R.id.cb_notification_is_unread);
        unreadCheckBox.setOnCheckedChangeListener(this);
        getActivity().setTitle(getString(R.string.notification_count));

        // The adapter wraps the pager's own item list. Parsing a page into the pager and then
        // calling notifyDataSetChanged updates the rows.
        notificationAdapter = new NotificationAdapter(getActivity(), pager.getItems());

        return contentView;
    }

    @Override
    protected BaseAdapter createAdapter() {
        return notificationAdapter;
    }

    @Override
    protected void showListView() {
        // Pages hold 10 notifications. The first page sends no cursor; later pages send the
        // pager's JSON state.
        JSONObject params = ApiRequests.getNotificationList(10, null, unreadOnly);
        new ApiRequest<>(getActivity(), params, "witty", createCallback(true));
    }

    @Override
    protected void onContentAvailable() {
        JSONObject params = ApiRequests.getNotificationList(10, pager.toJsonString(), unreadOnly);
        new ApiRequest<>(getActivity(), params, "witty", createCallback(false));
    }

    @Override
    protected void onError(ApiError message) {

        // Revert the filter toggle whose reload failed
        if (pendingToggle) {
            // The listener is detached while the checkbox is reset, so setChecked does not fire
            // onCheckedChanged and start another reload.
            unreadOnly = !unreadOnly;
            unreadCheckBox.setOnCheckedChangeListener(null);
            unreadCheckBox.setChecked(unreadOnly);
            unreadCheckBox.setOnCheckedChangeListener(NotificationsListFragment.this);
            pendingToggle = false;
        }

        progressView.showError(R.string.error_message_title, message.message);
        // Stops further paging until a reload succeeds.
        setHasMore(false);
    }

    @Override
    protected void onItemsLoaded(JSONObject result) {

        try {
            pager.fromJson(result);
            notificationAdapter.notifyDataSetChanged();
            setHasMore(true);

            // ids is a comma-separated list. An empty list skips the read request.
            String ids = ((NotificationList) pager).getFeedIds().trim();
            if (!TextUtils.isEmpty(ids)) {
                ApiRequests.setNotificationsRead(ids, getActivity(), new NotificationReadCallback(ids));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            setHasMore(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        unreadOnly = isChecked;
        // Marks the reload as filter-driven, so onError knows to undo the toggle.
        pendingToggle = true;
        onRefresh();
    }

    private class NotificationReadCallback implements ResponseCallback {

        String[] ids = new String[]{};


        public NotificationReadCallback(String ids) {
            this.ids = ids.split(",");
        }

        @Override
        public void onError(Object result) {
            handleError((ApiError) result);
        }

        @Override
        public void onSuccess(Object result) {
            markAsRead((JSONObject) result);
        }

        public void handleError(ApiError error) {

        }


        public void markAsRead(JSONObject result) {

            for (int i = 0; i < pager.size(); i++) {
                NotificationItem notify = (NotificationItem) pager.getItems().get(i);
                for (int j = 0; j < ids.length; j++) {
                    // Each id must parse as a long; a non-numeric entry throws
                    // NumberFormatException.
                    if (notify.index == Long.parseLong(ids[j])) {
                        notify.isRead = true;
                        break;
                    }
                }
            }
            // createAdapter returns the same notificationAdapter, so this refreshes the shown
            // rows.
            createAdapter().notifyDataSetChanged();

            if (result.has("message")) {
                Log.d("notification_set_read", " notification read successfully");
            }
        }
    }
}
