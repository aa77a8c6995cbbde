/*
 * These tests act on a task opened from the work list: reactions, the read-by list, favourite,
 * mute, trash and purge, read more, forwarding, and reactions sent from a second session. setUp
 * logs in and keeps the main activity. openFromList taps a row by its visible text and scrolls the
 * detail thread to the task's own row. control finds shown controls on that row, choose taps a
 * labelled option in the latest dialog, and stored reads a task's saved field from the server as
 * JSON text. Several checks compare that JSON text exactly, so the form the server stores it in
 * matters.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.detail.ActionDetailFragment;
import com.torderel.android.trash.TrashActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs C5 and C6: reactions and read-by, favourite, mute, trash, read more. A tall screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TaskActionsTest {

    private AppDriver driver;
    /**
     * The trash test compares driver.current() to this instance to prove the task closed back to
     * the main screen.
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

    private static boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /** Taps the work list's row that shows the subject and waits for the task to open. */
    private ActionDetailActivity openFromList(Activity screen, String subject) throws Exception {
        RecyclerView list = screen.findViewById(R.id.rv_listings);
        // Only rows currently laid out are searched, so the wait covers the list still loading.
        assertTrue(driver.waitFor(() -> row(list, subject) != null, 10000));
        // The row is looked up again because the wait's lambda does not hand back what it found.
        row(list, subject).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        ActionDetailActivity task = (ActionDetailActivity) driver.current();
        ListView thread = task.findViewById(R.id.flatview_lst_details);
        // The user scrolls past the thread's header to the task's own row.
        assertTrue(driver.waitFor(() -> {
            // Selecting the position equal to the header count selects the first non-header item.
            // This is repeated on every try because the thread may fill in after the activity
            // opens.
            thread.setSelection(thread.getHeaderViewsCount());
            return rootRow(thread, R.id.flatview_iv_more) != null;
        }, 10000));
        return task;
    }

    /**
     * The first laid-out child whose subtree has a TextView containing the text wins, so a subject
     * that is part of another row's text can match that row.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The search is depth-first through nested view groups and uses a substring match.
     */
    private static boolean has(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown control with this id on the task's row. */
    private static View rootRow(ListView thread, int id) {
        for (int i = 0; i < thread.getChildCount(); i++) {
            View v = thread.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private View control(Activity task, int id) {
        return rootRow(task.findViewById(R.id.flatview_lst_details), id);
    }

    /** Taps the option row (of the latest dialog) whose label is the text. */
    private static boolean choose(String text) {
        Dialog menu = ShadowDialog.getLatestDialog();
        return clickRow(menu.getWindow().getDecorView(), text);
    }

    /**
     * From the matching label the search climbs to the nearest view with a click listener. That is
     * the label itself when it is clickable, or else the row that holds it.
     */
    private static boolean clickRow(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            View row = view;
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            return row.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A linear scan of the server's tasks finds the task by uid. The first match is returned, or
     * null when there is none.
     */
    private JsonObject task(String uid) {
        for (JsonElement e : driver.server.data().getAsJsonArray("tasks")) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The value comes back as JSON text, so strings keep their quotes and an object reads like
     * {"101":"to_do"}. An absent key gives an empty string. The uid must exist in tasks.
     */
    private String stored(String uid, String key) {
        JsonObject t = task(uid);
        return t.has(key) ? t.get(key).toString() : "";
    }

    @Test
    public void appreciateATaskThenSeeWhoReadIt() throws Exception {
        Activity task = openFromList(main, "Test the payment flow");
        driver.run(300);
        assertTrue(shows(task, "Bob appreciates this."));

        control(task, R.id.flatview_iv_appreciate).performClick();
        // 101 is the id under which the logged-in user's choices are stored, as the favourite and
        // mute checks below also show.
        assertTrue(driver.waitFor(() -> stored("m11", "reviews").contains("\"101\""), 10000));
        assertTrue(driver.waitFor(() -> shows(task, "You and Bob appreciate this."), 5000));

        // More → Well done adds a second reaction of the user's.
        control(task, R.id.flatview_iv_more).performClick();
        assertTrue(choose("Well done!"));
        assertTrue(driver.waitFor(() -> stored("m11", "reviews").contains("well_done"), 10000));

        control(task, R.id.flatview_iv_readbylist).performClick();
        // Read by replaces the task activity's title, and the list shows the reader by full name.
        assertTrue(driver.waitFor(() -> "Read by".equals(String.valueOf(task.getTitle())) && shows(task, "Bob Baker"), 10000));
    }

    @Test
    public void favouriteAndMuteRoundTrip() throws Exception {
        Activity task = openFromList(main, "Renew the certificates");
        control(task, R.id.flatview_iv_favourite).performClick();
        assertTrue(choose("To do"));
        // Favourites are a map from user id to a label, so To do is stored as to_do under 101.
        assertTrue(driver.waitFor(() -> stored("m9", "favorite").equals("{\"101\":\"to_do\"}"), 10000));

        control(task, R.id.flatview_iv_more).performClick();
        assertTrue(choose("Mute this task"));
        assertTrue(driver.waitFor(() -> stored("m9", "muted").equals("[\"101\"]"), 10000));
        // The short run lets the app take in the muted state before the menu is reopened, so it
        // offers Unmute.
        driver.run(300);
        control(task, R.id.flatview_iv_more).performClick();
        assertTrue(choose("Unmute this task"));
        assertTrue(driver.waitFor(() -> stored("m9", "muted").equals("[]"), 10000));

        control(task, R.id.flatview_iv_favourite).performClick();
        assertTrue(choose("Clear"));
        // Clearing removes the user's key, leaving an empty object rather than deleting the field.
        assertTrue(driver.waitFor(() -> stored("m9", "favorite").equals("{}"), 10000));
    }

    @Test
    public void trashATaskThenPurgeItFromTheTrash() throws Exception {
        Activity task = openFromList(main, "Choose a logging library");
        control(task, R.id.flatview_iv_more).performClick();
        assertTrue(choose("Move to trash"));
        // Trashing the task closes it, and its row leaves the work list.
        assertTrue(driver.waitFor(() -> driver.current() == main, 10000));
        // A substring check is used, because the exact form of the trashed field is not asserted.
        assertTrue(stored("m6", "trashed").contains("101"));
        driver.run(300);
        assertFalse(shows(main, "Choose a logging library"));

        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(R.id.rl_trash).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof TrashActivity, 5000));
        Activity trash = driver.current();
        // The trash list is opened with the same helper, so its rows and task thread use the same
        // view ids as the main list.
        Activity fromTrash = openFromList(trash, "Choose a logging library");
        control(fromTrash, R.id.flatview_iv_more).performClick();
        // The poster, with the task's general rights, purges it for everyone.
        assertTrue(choose("Purge from all"));
        // Purging likewise closes the task and returns to the same trash activity instance.
        assertTrue(driver.waitFor(() -> driver.current() == trash, 10000));
        assertTrue(stored("m6", "purged").contains("101"));
        driver.run(300);
        assertFalse(shows(trash, "Choose a logging library"));
    }

    @Test
    public void readMoreShowsTheWholeBody() throws Exception {
        Activity task = openFromList(main, "Tidy the wiki");
        assertTrue(driver.waitFor(() -> shows(task, "Move every page of the old wiki"), 5000));
        assertFalse(shows(task, "old bookmarks still lead somewhere useful."));
        TextView readMore = (TextView) control(task, R.id.flatview_tv_readMore);
        assertEquals("Read more", readMore.getText().toString());
        readMore.performClick();
        assertTrue(driver.waitFor(() -> shows(task, "old bookmarks still lead somewhere useful."), 10000));
        assertFalse(shows(task, "Read more"));
    }

    @Test
    public void forwardATaskToAContact() throws Exception {
        Activity task = openFromList(main, "Tidy the wiki");
        control(task, R.id.flatview_iv_more).performClick();
        assertTrue(choose("Forward"));
        // The picker lists the user's rapports; Carol is picked and the choice confirmed.
        assertTrue(driver.waitFor(() -> task.findViewById(R.id.lv_wittyUsers) != null
                && has(task.findViewById(R.id.lv_wittyUsers), "Carol Cole"), 10000));
        ListView people = task.findViewById(R.id.lv_wittyUsers);
        // If several children match, the last one found is picked.
        int carol = -1;
        for (int i = 0; i < people.getChildCount(); i++) {
            if (has(people.getChildAt(i), "Carol Cole")) {
                carol = i;
            }
        }
        // This mimics a tap on the list item, passing the child view, its position and its adapter
        // id.
        people.performItemClick(people.getChildAt(carol), carol, people.getItemIdAtPosition(carol));
        task.findViewById(R.id.llTeamMemberNext).performClick();
        // The whole body goes to a chat with Carol, which opens.
        assertTrue(driver.waitFor(() -> driver.current() != task && driver.current() instanceof ActionDetailActivity, 10000));
        JsonObject chat = null;
        // The chat sought has exactly these two readers in this order. If several match, the last
        // one is kept.
        for (JsonElement e : driver.server.data().getAsJsonArray("chats")) {
            if (e.getAsJsonObject().get("readers").toString().equals("[\"101\",\"103\"]")) {
                chat = e.getAsJsonObject();
            }
        }
        String body = chat.get("body").getAsString();
        // The body opens with a summary line and ends with the task's final sentence, so the whole
        // body was sent, not the shortened view.
        assertTrue(body.startsWith("<p>Summary - Tidy the wiki</p>"));
        assertTrue(body.endsWith("old bookmarks still lead somewhere useful."));
        Activity conversation = driver.current();
        // On failure, the assertion message holds every text on the conversation screen.
        assertTrue(AppDriver.texts(conversation).toString(), driver.waitFor(() -> shows(conversation, "Summary - Tidy the wiki"), 20000));
    }

    /** A JSON-RPC call to the stand-in from another client (the user's other device). */
    private JsonObject call(String method, JsonObject params) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", 1);
        request.addProperty("method", method);
        request.add("params", params);
        HttpURLConnection http = (HttpURLConnection) new URL(driver.server.url()).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("result");
        }
    }

    @Test
    public void reactionsGivenOnTheUsersOtherDeviceArriveAsTheirOwn() throws Exception {
        Activity task = openFromList(main, "Test the payment flow");
        // The user stays on the task while its live view polls and names it to the server.
        driver.run(ActionDetailFragment.pollInterval + 1000);
        JsonObject login = new JsonObject();
        login.addProperty("email", "alice@example.com");
        // The password is sent as the SHA-256 form from StubServer.sha256, not as plain text.
        login.addProperty("password", StubServer.sha256("secret123"));
        // The new session id belongs to the same user, so reactions made with it count as the
        // user's own.
        String otherDevice = call("user_login", login).get("session_id").getAsString();
        for (String type : new String[] {"appreciate", "well_done"}) {
            JsonObject review = new JsonObject();
            review.addProperty("session_id", otherDevice);
            review.addProperty("message_uid", "m11");
            review.addProperty("review_type", type);
            // A flag of 1 sets each reaction, and every reaction type is sent as its own call.
            review.addProperty("review_flag", 1);
            call("message_set_review", review);
        }
        // Each reaction sets its own flag: the lines name the user, and no read-more link appears.
        assertTrue(AppDriver.texts(task).toString(), driver.waitFor(() -> shows(task, "You said well done on this.")
                && shows(task, "You and Bob appreciate this."), 25000));
        // No other reaction wording may appear, and the updated lines must not push the body into
        // a read-more state.
        assertFalse(shows(task, "great job"));
        assertFalse(shows(task, "Read more"));
    }

    @Test
    public void mutingATaskAddsNoReadMoreToItsShortBody() throws Exception {
        Activity task = openFromList(main, "Renew the certificates");
        control(task, R.id.flatview_iv_more).performClick();
        assertTrue(choose("Mute this task"));
        // Only the user's id is in the muted list after muting.
        assertTrue(driver.waitFor(() -> stored("m9", "muted").equals("[\"101\"]"), 10000));
        driver.run(300);
        // the next action redraws the task's row
        control(task, R.id.flatview_iv_favourite).performClick();
        assertTrue(choose("To do"));
        // Waiting for the stored favourite confirms the row redraw has happened before Read more
        // is checked.
        assertTrue(driver.waitFor(() -> stored("m9", "favorite").equals("{\"101\":\"to_do\"}"), 10000));
        driver.run(300);
        assertFalse(shows(task, "Read more"));
    }
}
