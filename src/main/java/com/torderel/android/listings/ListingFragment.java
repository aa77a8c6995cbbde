/*
 * Base fragment for message listings. It holds a MessageList and a LoadMoreAdapter that subclasses
 * supply, opens message details with request code 200 when a row is clicked, and uses the returned
 * extras to update or remove that row. It registers itself and an anonymous subscriber on the
 * application bus. When the list is empty, requestLoad posts a LogoutEvent, and the subscriber
 * answers by showing the load-more button and calling fetchListings; otherwise fetchListings is
 * called directly. addItemFromJson puts pushed items at the top, optionally skipping ones already
 * present.
 */
package com.torderel.android.listings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.event.LogoutEvent;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.MessageList;
import com.torderel.android.ui.callbacks.ListingListener;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.WBRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListingFragment extends Fragment implements ListingListener {
    public static final String TAG = ListingFragment.class.getSimpleName();

    protected WBRecyclerView recyclerView;
    /**
     * When true, deleted items stay in the list after returning from details, and the flag is also
     * passed to the details screen.
     */
    private boolean deletedVisible;
    /**
     * Set by onItemClick and read by onActivityResult to know which row the result belongs to.
     */
    private MessageItem selectedItem;
    protected MessageList items;
    protected Bus bus;

    /**
     * Receives every LogoutEvent posted on the bus, not only those from requestLoad, but acts only
     * when the list is still empty.
     */
    private Object busSubscriber = new Object() {
        @Subscribe
        public void retryPressed(LogoutEvent logout) {
            if (items.size() == 0) {
                adapter.showLoadMoreButton();
                fetchListings();
            }
        }
    };
    private LoadMoreAdapter adapter;

    /**
     * Registers both this and busSubscriber, and onDestroy() unregisters both, so keep the two in step. A
     * null bus skips registration.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus = WBApplication.getInstance().getBus();
        if (bus != null) {
            bus.register(this);
            bus.register(busSubscriber);
        }
    }

    protected abstract void fetchListings();

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        // One-second add and remove animations make rows inserted by addItemFromJson or removed by
        // applyItemUpdate visible.
        animator.setAddDuration(1000L);
        animator.setRemoveDuration(1000L);
        // recyclerView must already be assigned by the subclass before this super call runs.
        recyclerView.setItemAnimator(animator);
    }

    protected void setAdapter(LoadMoreAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * A row is updated only for request code 200, the code onItemClick passes, with RESULT_OK and a
     * remembered selection.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && selectedItem != null) {
            switch (requestCode) {
                case 200:
                    applyItemUpdate(data, selectedItem, adapter, items);
                    break;
            }
        }
    }

    protected void applyItemUpdate(Intent intent, MessageItem selectedItem,
                                   RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, MessageList messages) {
        boolean isDeleted = intent.getBooleanExtra("is_deleted", false);
        boolean isTrashRemoved = intent.getBooleanExtra("removed-from-trash", false);
        // Found through MessageItem.equals, so the row is matched by message uid rather than by
        // object identity.
        int position = messages.getMessages().indexOf(selectedItem);
        // Read as (isDeleted && !deletedVisible) || isTrashRemoved; for example, a deleted item
        // with deletedVisible true is kept and updated in place.
        if (isDeleted && !deletedVisible || isTrashRemoved) {
            messages.getMessages().remove(position);
            adapter.notifyItemRemoved(position);
        } else {
            // A missing unread_count resets the row to zero unread.
            long unread = intent.getLongExtra("unread_count", 0);
            selectedItem.setUnreadCount(unread);
            // Missing favorite or doer extras set these fields to null.
            selectedItem.setFavoriteType(intent.getStringExtra("is_favorite"));
            selectedItem.setDoer((Assignment) intent.getSerializableExtra("new_doer"));
            // Having opened the details screen, the row is always marked read.
            selectedItem.setRead(true);
            selectedItem.setMuted(intent.getBooleanExtra("is_muted", false));
            adapter.notifyItemChanged(position);
        }
    }

    @Override public void onPause() {
        super.onPause();

    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (bus != null) {
            bus.unregister(this);
            bus.unregister(busSubscriber);
        }
    }

    @Override public void onResume() {
        super.onResume();

    }

    @Override public void onItemClick(MessageItem item) {
        this.selectedItem = item;
        ActivityLauncher.openMessageDetails(item, this,
                200, true, isDeletedVisible());
    }

    protected void requestLoad() {
        if (items.size() == 0) {
            // Goes through the bus so that busSubscriber shows the load-more button before
            // fetching.
            bus.post(new LogoutEvent());
        } else {
            fetchListings();
        }
    }

    public void addItemFromJson(String mailResponse, boolean strict) {
        if (recyclerView == null)
            return;
        // Captured before the insert so the code knows whether the user was looking at the top of
        // the list.
        int firstVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        try {
            JSONObject root = new JSONObject(mailResponse);
            // The item object is the value under the root's first key; any other keys are ignored.
            JSONObject postRoot = root.getJSONObject(root.keys().next());
            MessageItem item = new MessageItem();
            item.fromJson(postRoot);
            boolean duplicate = false;
            // Duplicates are detected by uid through MessageItem.equals; with strict false the
            // item is always inserted.
            if (strict) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.getMessages().get(i).equals(item)) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (!duplicate) {
                items.getMessages().add(0, item);
                adapter.notifyItemInserted(0);
                // Scrolls only when the top row was visible, so a user reading further down keeps
                // their place.
                if (firstVisibleItem == 0)
                    recyclerView.scrollToPosition(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isDeletedVisible() {
        return deletedVisible;
    }

    public void setDeletedVisible(boolean deletedVisible) {
        this.deletedVisible = deletedVisible;
    }
}
