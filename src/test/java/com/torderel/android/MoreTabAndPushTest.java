/*
 * Robolectric tests of the More tab's profile header and push switch, of GCM push handling, and of
 * the local contact store, each starting logged in on the main tab screen. Tests change the
 * server's JSON to stand for changes made elsewhere, then make the app reload and compare what it
 * shows. Push intents built by push() go to the app's listener service through
 * driver.startService, and the results are read from NotificationStorage, the shadowed
 * NotificationManager and the server's badge count. A notification is tapped by sending its
 * contentIntent, and the test then waits for the activity that should open.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderel.android.db.User2;
import com.torderel.android.db.UserDao;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.gcm.NotificationStorage;
import com.torderel.android.gcm.WBGcmListenerService;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.fragment.MoreTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs B7 and B8: the More tab, a push message, and the offline contact store. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabAndPushTest {

    /**
     * A new driver per test, made in setUp and stopped in tearDown.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // Every test needs a logged-in session, so setUp waits up to 10 s for the main tab screen
        // before any test body runs.
        driver = new AppDriver();
        driver.launch();
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    /**
     * Returns the live record of user 101 from the server data, so a property added to it changes
     * what the server answers next; it throws AssertionError when no such user exists.
     */
    private JsonObject alice() {
        for (JsonElement e : driver.server.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("user_id").getAsString().equals("101")) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no alice in the stand-in");
    }

    @Test
    public void moreTabShowsProfileAndPushSwitchRoundTrips() throws Exception {
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        SwitchCompat push = main.findViewById(R.id.switch_notification);
        TextView name = main.findViewById(R.id.more_tv_username);
        // The switch starts checked once the profile has loaded with push enabled, so the test
        // waits for that before reading the header.
        assertTrue(driver.waitFor(() -> push.isChecked(), 5000));
        assertEquals("Alice Archer", name.getText().toString());
        assertEquals("Acme Works", ((TextView) main.findViewById(R.id.more_tv_company)).getText().toString());

        // Turning the switch off makes the server record push_notifications as 0, which is checked
        // right after.
        push.performClick();
        assertTrue(driver.waitFor(() -> alice().has("push_notifications"), 5000));
        assertEquals(0, alice().get("push_notifications").getAsInt());

        // Changed elsewhere meanwhile; pull to refresh reloads the header and the switch.
        alice().addProperty("last_name", "Ames");
        // The fragment is found among the activity's support fragments by type, and get() throws
        // if the More tab fragment is not attached.
        MoreTabFragment more = (MoreTabFragment) ((WBTabAnimationActivity) main).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof MoreTabFragment).findFirst().get();
        // Calling onRefresh directly has the same effect as a pull-to-refresh gesture, without
        // needing to perform the swipe.
        more.onRefresh();
        assertTrue(driver.waitFor(() -> name.getText().toString().equals("Alice Ames"), 5000));
        // The refresh also reloads the switch from the server and updates the saved current user,
        // not only the header text.
        assertFalse(push.isChecked());
        assertEquals("Ames", AppSettings.getCurrentUser().getLastName());
    }

    /** A GCM message on a task as the system hands it to the app's listener service. */
    private Intent push(String messageUid, String text) {
        // Each call gives a fresh Intent, so a caller can replace an extra, as the type "6" test
        // does, since a later putExtra with the same key overwrites the earlier one; m_uid is the
        // id the tap test reads back as Message_ID.
        return new Intent(driver.app, WBGcmListenerService.class)
                .setAction(GcmListenerService.ACTION_RECEIVE)
                .putExtra("from", "sender")
                .putExtra("message", text)
                .putExtra("title", "Prepare the release notes")
                .putExtra("type", "1")
                .putExtra("m_uid", messageUid)
                .putExtra("badge", "3");
    }

    @Test
    public void pushMessageIsStoredShownAndItsTapOpensTheTask() throws Exception {
        // The main screen's own badge reset after login has come back before the push arrives.
        assertTrue(driver.waitFor(() -> !AppSettings.isRemindEnabled(), 5000));
        alice().addProperty("badge_count", 3);
        // The assertions right after it do not wait, so they rely on startService having finished
        // handling the push by the time it returns.
        driver.startService(push("m1", "Bob: the notes are ready"));

        NotificationStorage storage = new NotificationStorage(driver.app);
        // The storage keeps message ids per type, here type "1", and holds one id after one push.
        assertEquals(1, storage.getNotificationIds("1").length);
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Prepare the release notes", shadowOf(shown.get(0)).getContentTitle().toString());

        // Sending the content intent does what a tap on the notification does.
        shown.get(0).contentIntent.send();
        // The tap opens the main screen with the task on top of it.
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        Activity task = driver.current();
        assertEquals("m1", task.getIntent().getStringExtra("Message_ID"));
        // Opening the task clears the server's badge, the stored ids for type "1" and the shown
        // notification.
        assertTrue(driver.waitFor(() -> alice().get("badge_count").getAsInt() == 0, 5000));
        assertEquals(0, storage.getNotificationIds("1").length);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void messagesOfOneTaskMergeIntoOneNotification() throws Exception {
        // Pushes for m1, m2 and m1 again: the two pushes for m1 merge into one notification whose
        // text counts "2 new messages", while m2 keeps its own text, giving 2 notifications in
        // all.
        driver.startService(push("m1", "Bob: first"));
        driver.run(100);
        driver.startService(push("m2", "Bob: on the other task"));
        driver.run(100);
        driver.startService(push("m1", "Bob: second"));
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "2 new messages".equals(shadowOf(n).getContentText().toString())));
        assertTrue(shown.stream().anyMatch(n -> "Bob: on the other task".equals(shadowOf(n).getContentText().toString())));
    }

    /** A push of type "6" opens the notification list, whose new row names who commented and on what. */
    @Test
    public void notificationPushOpensListNamingTheUserAndTheTask() throws Exception {
        // A comment notification from user 102 on m1 for user 101 is added to the server's list,
        // so the list the tap opens has a new row to show.
        driver.server.data().getAsJsonArray("notifications").add(JsonParser.parseString("{\"index\": 14, \"to\": \"101\","
                + " \"object_type\": \"comment\", \"object_id\": \"m1\", \"notification_type\": \"add_comment\","
                + " \"by\": [\"102\"], \"is_read\": 0, \"date\": \"2026-01-08 09:00:00\"}"));
        driver.startService(push("m1", "You have a new notification").putExtra("type", "6"));
        NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) works because this push is the only one in the test.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        // The tap opens the main screen with the notification list on top of it.
        assertTrue(driver.waitFor(() -> driver.screens.stream().anyMatch(a -> a instanceof DashboardContainerActivity
                && AppDriver.texts(a).contains("Bob commented on your task")), 5000));
    }

    @Test
    public void contactStoreFillsFromTheServerAfterLogin() throws Exception {
        // The DAO reads the local store that the app fills from the server in the background after
        // login.
        UserDao users = WBApplication.getInstance().getDao().getUserDao();
        // Done when the rapport (status 2) and team (status 1) lists have been stored over the
        // members.
        assertTrue(driver.waitFor(() -> {
            // The three flags are passed as they stand; four rows with status 2 first and status 1
            // last mean both lists have been stored on top of the members.
            List<User2> rows = users.findUserList(true, false, true);
            return rows.size() == 4 && rows.get(0).getStatus() == 2 && rows.get(3).getStatus() == 1;
        }, 10000));
        // Read again after the wait, because the rows seen inside the lambda are not kept.
        List<User2> rows = users.findUserList(true, false, true);
        // People first, the rapport (carol) before the colleagues (bob, dave), then the team.
        assertEquals("103", rows.get(0).getUid());
        assertEquals("102", rows.get(1).getUid());
        assertEquals("Bob Baker", rows.get(1).getDisplayName());
        assertEquals("104", rows.get(2).getUid());
        assertEquals("t1", rows.get(3).getUid());
        assertEquals("Platform", rows.get(3).getFirstName());
        // With these flag pairs the store counts 1 and 3 rows, which together match the 4 rows
        // listed.
        assertEquals(1, users.countUsers(false, true));
        assertEquals(3, users.countUsers(false, false));
    }
}
