/*
 * Sets up a custom toolbar with title and subtitle text views and up navigation, and polls the
 * online status of users shown on screen while the activity is started. onStart schedules
 * presenceRunnable, which walks the content view tree and groups ThumbnailImageViews by user id.
 * It then sends one lookup with the comma-joined ids. OnlineStatusCallback marks each thumbnail
 * online or offline and updates the application's active-user set. The pending flag and the
 * schedule are static, so a lookup still outstanding from one screen keeps another from starting
 * its own; onStop cancels the polling.
 */
package com.torderel.android.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.LookupRequest;
import com.torderel.android.gcm.BaseNotificationActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarActivity extends BaseNotificationActivity {
    public static final String TAG = ToolbarActivity.class.getSimpleName();

    protected Toolbar toolbar;
    private TextView titleView;
    private TextView subtitleView;
    private boolean homeAsUpPending;

    private static boolean presenceFetchPending;
    private static long nextPresenceTime;
    private final Handler handler = new Handler();
    Runnable presenceRunnable = new Runnable() {
        @Override
        public void run() {
            if (!presenceFetchPending) {
                presenceFetchPending = true;
                refreshOnlineStatus();
            }

            // Poll the online status every 30 seconds
            nextPresenceTime = nextPresenceTime + 30000L;
            handler.postAtTime(this, nextPresenceTime);
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupToolbar();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the callback stops polling while the activity is hidden; onStart schedules it
        // again.
        handler.removeCallbacks(presenceRunnable);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // nextPresenceTime uses the SystemClock.uptimeMillis base that postAtTime expects; a time
        // already past (or the initial 0) is moved up to now, so the 30 s steps start from now.
        nextPresenceTime = Math.max(nextPresenceTime, SystemClock.uptimeMillis());
        handler.postAtTime(presenceRunnable, nextPresenceTime);
    }
    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        setupToolbar();
    }

    private void setupToolbar() {
        // Both onPostCreate overloads call this; if the layout lacks this toolbar, the title and
        // subtitle views stay null and setTitle only reaches the framework title.
        toolbar = (Toolbar) findViewById(R.id.tabanim_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.title_bar));
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UtilityFunctions.hideKeyboard(ToolbarActivity.this);
                    onBackPressed();
                }
            });

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A showHomeUp call made before an action bar existed leaves this flag, so the request
            // is applied here.
            if (homeAsUpPending) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            titleView = (TextView) findViewById(R.id.tv_toolbar_title);
            subtitleView = (TextView) findViewById(R.id.tv_toolbar_sub_title);

            if (titleView != null) {
                // Titles set before this point were only stored by the framework, so the view is
                // filled from getTitle() now.
                titleView.setText(getTitle());
            }
        }
    }

    public void ellipsizeTitle() {
        // titleView is assigned only in setupToolbar, so the toolbar must have been set up before
        // this is called.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setMiddleEllipsizedSubtitle(String subtitle) {
        // The subtitle is applied only when its view exists; the ellipsis mode is set on it first.
        if (setSubtitleEllipsize(TextUtils.TruncateAt.MIDDLE)) {
            applySubtitle(subtitle);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        if (setSubtitleEllipsize(TextUtils.TruncateAt.END)) {
            applySubtitle(subtitle);
        }
    }

    private boolean setSubtitleEllipsize(TextUtils.TruncateAt mode) {
        if (subtitleView != null) {
            subtitleView.setEllipsize(mode);
            return true;
        } else {
            return false;
        }
    }

    private void applySubtitle(CharSequence subtitle) {
        // Null or empty text hides the view with GONE so it takes no space, instead of leaving a
        // blank line.
        if(!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }else{
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getText(titleId));
    }

    public int getToolbarHeight() {
        if (toolbar != null) {
            return toolbar.getHeight();
        } else if (findViewById(R.id.title_bar) != null) {
            return findViewById(R.id.title_bar).getHeight();
        } else {
            Log.e(TAG, "Not able to find action bar height");
            return 0;
        }
    }

    public void hideHomeUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void showHomeUp() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            homeAsUpPending = true;
        }
    }

    public void setTitleAndSubtitle(String title, String subTitle) {
        setTitle(title);
        setSubtitle(subTitle);
    }

    public Toolbar onSessionExpired() {
        return toolbar;
    }

    private void refreshOnlineStatus() {
        Map<String, List<ThumbnailImageView>> thumbnailsByUser = new HashMap<>();
        Stack<ViewGroup> viewGroups = new Stack<>();

        // Iterative depth-first walk from the content root using a stack; only children that are
        // not view groups are checked for being thumbnails.
        viewGroups.push((ViewGroup) findViewById(android.R.id.content));

        while (!viewGroups.empty()) {
            ViewGroup viewGroup = viewGroups.pop();
            for (int position = 0; position < viewGroup.getChildCount(); position++) {
                View v = viewGroup.getChildAt(position);
                if (v instanceof ViewGroup) {
                    viewGroups.push((ViewGroup) v);
                } else if (v instanceof ThumbnailImageView) {
                    groupThumbnailByUser((ThumbnailImageView) v, thumbnailsByUser);
                }
            }
        }

        fetchOnlineStatus(thumbnailsByUser);
    }

    private void fetchOnlineStatus(Map<String, List<ThumbnailImageView>> thumbnailsByUser) {
        StringBuffer uids = new StringBuffer();

        String separator = "";
        // Joins the user ids with commas in HashMap iteration order; e.g. keys u1 and u2 give
        // "u1,u2".
        for (String uid : thumbnailsByUser.keySet()) {
            uids.append(separator).append(uid);
            separator = ",";
        }


        // With no thumbnails on screen no request is sent and the flag is cleared, so the next
        // tick tries again; otherwise the flag stays set until the callback clears it.
        if (uids.length() > 0) {
            LookupRequest request = new LookupRequest(this, new OnlineStatusCallback(thumbnailsByUser));
            request.lookup(uids.toString());
        } else {
            presenceFetchPending = false;
        }
    }

    private void groupThumbnailByUser(ThumbnailImageView thumbnail, Map<String, List<ThumbnailImageView>> thumbnailsByUser) {
        UserProfile u = thumbnail.getUser();
        if (u != null) {
            String uid = u.getUserId();
            // Thumbnails of the same user share one list, so one id in the request updates all of
            // them.
            if (thumbnailsByUser.containsKey(uid)) {
                thumbnailsByUser.get(uid).add(thumbnail);
            } else {
                List<ThumbnailImageView> thumbnails = new ArrayList<>();
                thumbnails.add(thumbnail);
                thumbnailsByUser.put(uid, thumbnails);
            }
        } else {
            // A thumbnail without a user is left out of the lookup, and its screen position is
            // logged.
            int[] location = new int[2];
            thumbnail.getLocationOnScreen(location);
            Log.w(TAG, "handleUserThumb: user is null: " + location[0] + " " + location[1]);
        }
    }

    private class OnlineStatusCallback implements ResponseCallback {
        private Map<String, List<ThumbnailImageView>> thumbnailsByUser;

        public OnlineStatusCallback(Map<String, List<ThumbnailImageView>> tumbnailsByUser) {
            this.thumbnailsByUser = tumbnailsByUser;
        }

        @Override
        public void onError(Object t) {
            onPresenceError((ApiError) t);
        }

        @Override
        public void onSuccess(Object t) throws JSONException {
            applyPresence((JSONObject) t);
        }

        public void applyPresence(JSONObject presence) throws JSONException {
            // Ids in the "o" field are added to the application's active users and their
            // thumbnails are shown online; the "f" field below does the reverse.
            String onlineUids = presence.getString("o");
            // An empty string is skipped because splitting "" yields one empty id rather than
            // none.
            if (!onlineUids.isEmpty()) {
                String[] uids = onlineUids.split(",");
                for (int i = 0; i < uids.length; i++) {
                    WBApplication.getActiveUsers().addUserId(uids[i]);

                    for (ThumbnailImageView thumbnail : thumbnailsByUser.get(uids[i])) {
                        thumbnail.setOnline(true);
                    }
                }
            }
            String offlineUids = presence.getString("f");
            if (!offlineUids.isEmpty()) {
                String[] uids = offlineUids.split(",");
                for (int i = 0; i < uids.length; i++) {
                    WBApplication.getActiveUsers().removeUserId(uids[i]);

                    for (ThumbnailImageView thumbnail : thumbnailsByUser.get(uids[i])) {
                        thumbnail.setOnline(false);
                    }
                }
            }

            // Cleared last, so the next poll tick may start a new lookup.
            presenceFetchPending = false;
        }

        public void onPresenceError(ApiError error) {
            // Errors also clear the flag, so a failed lookup is retried at the next tick.
            presenceFetchPending = false;
        }
    }
}
