/*
 * Checks the dashboard's notification badge and the lists behind its buttons against a seeded
 * server, using the same AppDriver login flow as the other tests. main keeps the tabbed screen,
 * because its buttons open DashboardContainerActivity screens whose ListViews are read through
 * rows, which unwraps header and footer views. notification reads the server's copy of a row, so
 * tests can confirm that a tap reached the server. One test takes the network offline through
 * Robolectric's ConnectivityManager shadow and later restores it.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.model.NotificationItem;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.BadgeTabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs B2 and B3: the dashboard's counts badge and its lists, notifications first. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private AppDriver driver;
    /**
     * main is kept because the later button clicks go to this screen even after others have
     * opened.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        main = driver.current();
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The rows of a list, less its header and footer. */
    private static BaseAdapter rows(ListView list) {
        // The list wraps its rows in a HeaderViewListAdapter because it has header or footer
        // views. The result is null until an adapter is set, so the waits check for null first.
        return list.getAdapter() == null ? null
                : (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private JsonObject notification(long index) {
        for (JsonElement e : driver.server.data().getAsJsonArray("notifications")) {
            if (e.getAsJsonObject().get("index").getAsLong() == index) {
                return e.getAsJsonObject();
            }
        }
        // A missing index fails the test with a message instead of returning null.
        throw new AssertionError("no notification " + index);
    }

    private ListView openNotifications() throws Exception {
        main.findViewById(R.id.b_notification).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof DashboardContainerActivity, 5000));
        ListView list = driver.current().findViewById(R.id.notifications_list);
        // The first page must hold exactly 10 rows.
        assertTrue(driver.waitFor(() -> rows(list) != null && rows(list).getCount() == 10, 5000));
        return list;
    }

    /** Alice has 9 unread notifications: the dashboard shows " 9 " (below 10, padded), the tab "9". */
    @Test
    public void badgeShowsUnreadCount() throws Exception {
        TextView count = main.findViewById(R.id.tvCountNotification);
        // Counts below 10 are padded with spaces, so 9 shows as " 9 ". isShown also requires every
        // ancestor to be visible.
        assertTrue(driver.waitFor(() -> count.isShown() && text(count).equals(" 9 "), 5000));
        View tab = ((BadgeTabLayout) main.findViewById(R.id.tabanim_tabs)).getTabAt(0).getCustomView();
        assertEquals("9", text(tab.findViewById(R.id.tab_badge)));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.tab_badge).getVisibility());
    }

    /** 12 notifications: 10, then 2 more on scrolling down; a tap marks its row read and opens the task. */
    @Test
    public void notificationsPageAndTapMarksReadAndOpensTask() throws Exception {
        ListView list = openNotifications();
        // Selecting position 9, the last row of the first page, must load the remaining 2 for a
        // total of 12.
        list.setSelection(9);
        assertTrue(driver.waitFor(() -> rows(list).getCount() == 12, 5000));

        list.setSelection(0);
        driver.run(200);
        // The newest notification, index 12, is listed first.
        NotificationItem newest = (NotificationItem) rows(list).getItem(0);
        assertEquals(12, newest.index);
        // After setSelection(0), child 0 is row 0.
        list.getChildAt(0).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        assertEquals("m2", driver.current().getIntent().getStringExtra("Message_ID"));
        // newest is the adapter's own item, so its isRead flips in place once the tap marks it.
        // The server must then hold is_read 1.
        assertTrue(driver.waitFor(() -> newest.isRead, 5000));
        assertEquals(1, notification(12).get("is_read").getAsInt());
    }

    /** The unread-only box reloads the list with the 9 unread ones alone. */
    @Test
    public void unreadOnlyBoxListsOnlyUnread() throws Exception {
        ListView list = openNotifications();
        ((CheckBox) driver.current().findViewById(R.id.cb_notification_is_unread)).performClick();
        assertTrue(driver.waitFor(() -> rows(list).getCount() == 9, 5000));
        for (int i = 0; i < 9; i++) {
            // Each of the 9 rows must be unread.
            assertTrue(!((NotificationItem) rows(list).getItem(i)).isRead);
        }
    }

    /**
     * Rapport requests, team requests and rapport suggestions each open and load alice's one row:
     * bob's rapport request, carol's team request, and dave, the one user she has no rapport with.
     */
    @Test
    public void requestAndSuggestionListsLoad() throws Exception {
        int[] buttons = {R.id.b_rapport_request, R.id.b_team_requests, R.id.b_rapport_suggestion};
        // This array is parallel to buttons, and each list expects one row.
        int[] expected = {1, 1, 1};
        for (int i = 0; i < buttons.length; i++) {
            int button = buttons[i];
            int count = expected[i];
            // Counting screens before the click makes the wait need a new screen, not the previous
            // DashboardContainerActivity still in front.
            int opened = driver.screens.size();
            main.findViewById(button).performClick();
            assertTrue(driver.waitFor(() -> driver.screens.size() > opened
                    && driver.current() instanceof DashboardContainerActivity, 5000));
            // All three screens use R.id.list.
            ListView list = driver.current().findViewById(R.id.list);
            assertTrue(driver.waitFor(() -> rows(list) != null && rows(list).getCount() == count, 5000));
        }
    }

    /** A work notification "impressive" reads "found your task impressive", not "appreciated". */
    @Test
    public void impressiveWorkNotificationSaysImpressive() throws Exception {
        // Index 14 is above the seeded 12, so this notification is listed first. It is added
        // before the list opens so the first page includes it.
        driver.server.data().getAsJsonArray("notifications").add(JsonParser.parseString(
                "{\"index\": 14, \"to\": \"101\", \"object_type\": \"work\", \"object_id\": \"m1\","
                + " \"notification_type\": \"impressive\", \"by\": [\"102\"], \"is_read\": 0,"
                + " \"date\": \"2026-01-08 09:00:00\"}"));
        ListView list = openNotifications();
        assertEquals(14, ((NotificationItem) rows(list).getItem(0)).index);
        // The sender's name and the "impressive" type make up the row text.
        assertEquals("Bob found your task impressive",
                text(list.getChildAt(0).findViewById(R.id.notifications_text)));
    }

    /** Offline, rapport requests show the offline error and Retry; back online, Retry loads bob's request. */
    @Test
    public void rapportRequestsOfflineShowRetryThenLoadOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast lets the app's connectivity receivers notice the change.
        driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        driver.run(100);

        main.findViewById(R.id.b_rapport_request).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof DashboardContainerActivity, 5000));
        View retry = driver.current().findViewById(R.id.btn_list_retry);
        // The list contains call needs this exact error text, not a substring.
        assertTrue(driver.waitFor(() -> retry.isShown()
                && AppDriver.texts(driver.current()).contains("The internet connection appears to be offline."), 5000));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        driver.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        driver.run(100);
        // Once the network is restored and broadcast, Retry must load the single request.
        retry.performClick();
        ListView list = driver.current().findViewById(R.id.list);
        assertTrue(driver.waitFor(() -> rows(list).getCount() == 1, 5000));
    }
}
