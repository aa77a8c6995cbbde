/*
 * Drives the task detail screen through Robolectric against the stub server. The tests open a task
 * thread, send replies and check the body the server stores, receive another user's typing notice
 * and reply live, and load earlier comments. Each test logs in through openTask, which waits for
 * the main tab screen and then opens the task's detail screen; waitToShow polls the shown texts.
 * The call helper acts as a second client by posting JSON-RPC requests to the same server, and
 * comment and body read what the server's data holds.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderel.android.detail.CommentThread;
import com.torderel.android.model.Assignment;
import com.torderel.android.model.Contact;
import com.torderel.android.model.HashTag;
import com.torderel.android.model.TaskStatus;
import com.torderel.android.ui.helper.WorkStatusHelper;
import com.torderel.android.ui.view.WbAutoCompleteForTag;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stub.server.StubServer;

import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.helper.ActivityLauncher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Jobs C1, C2, C3: open a task, live updates, reply. A tall screen shows a whole thread. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ThreadTest {

    /**
     * A new driver for each test. setUp only launches the app, and each test logs in through
     * openTask with the user it needs.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private static boolean shows(Activity activity, String text) {
        // Substring match over every shown text, so a short phrase such as "1 unread" is found
        // inside a longer label.
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    private ActionDetailActivity openTask(String uid) throws Exception {
        return openTask(uid, "alice@example.com");
    }

    private void waitToShow(Activity screen, String text) throws Exception {
        // On timeout the message lists the shown texts, the thread list's row count, child count
        // and height, and the current screen, to tell a text that never arrived from rows that
        // were not laid out.
        if (!driver.waitFor(() -> shows(screen, text), 10000)) {
            android.widget.ListView list = screen.findViewById(R.id.flatview_lst_details);
            throw new AssertionError("\"" + text + "\" not in " + AppDriver.texts(screen) + " rows "
                    + list.getCount() + " shown " + list.getChildCount() + " h " + list.getHeight()
                    + " current " + driver.current() + " resumed " + !screen.isFinishing());
        }
    }

    private ActionDetailActivity openTask(String uid, String email) throws Exception {
        // The login happens here rather than in setUp so each test can choose its user; both
        // accounts used share this password.
        driver.logIn(email, "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        // Opens the detail screen through the app's launcher helper, using the main tab screen as
        // the starting activity.
        ActivityLauncher.openActionDetail(uid, driver.current());
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        return (ActionDetailActivity) driver.current();
    }

    /** Where the stand-in keeps a comment whose body holds the text: "task/poster". */
    private static String comment(AppDriver driver, String text) {
        // Returns parent and poster of the first stored comment whose body contains the text, such
        // as "m1/101" for a reply to m1 by user 101. Returns null when none matches, so the waits
        // keep polling.
        for (JsonElement e : driver.server.data().getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("body").getAsString().contains(text)) {
                return e.getAsJsonObject().get("parent").getAsString() + "/" + e.getAsJsonObject().get("poster").getAsString();
            }
        }
        return null;
    }

    /** A JSON-RPC call to the stand-in from another client (another user's device). */
    private JsonObject call(String method, JsonObject params) throws Exception {
        // Builds a JSON-RPC 2.0 request with a fixed id of 1; only the result member of the answer
        // is read.
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", 1);
        request.addProperty("method", method);
        request.add("params", params);
        // setDoOutput(true) makes HttpURLConnection send a POST. The whole answer is read and
        // parsed, and its result object is returned.
        HttpURLConnection http = (HttpURLConnection) new URL(driver.server.url()).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("result");
        }
    }

    private void typeReply(ActionDetailActivity screen, String text) {
        WbAutoCompleteForTag box = screen.findViewById(R.id.messagebox_et);
        // Focus comes first so the text goes into the focused reply box; setText replaces the
        // whole text at once, without the per-key input that typeAndPick uses.
        box.requestFocus();
        box.setText(text);
    }

    @Test
    public void openTaskShowsItsComments() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        assertTrue(shows(screen, "Prepare the release notes"));
        assertTrue(shows(screen, "The draft is in the shared folder."));
    }

    @Test
    public void replyShowsInThreadAndReachesServer() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        typeReply(screen, "Notes are ready for review");
        View send = screen.findViewById(R.id.messagebox_btn_post);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The reply counts as sent once the server holds a comment with the text under parent m1
        // and poster 101; the thread must then show it too.
        assertTrue(driver.waitFor(() -> "m1/101".equals(comment(driver, "Notes are ready for review")), 10000));
        driver.run(500);
        assertTrue(shows(screen, "Notes are ready for review"));
    }

    /** Types at the cursor key by key, as a keyboard sends them, waits for the drop-down to offer a kind of item and taps its first row. */
    private void typeAndPick(WbAutoCompleteForTag<?> box, String typed, Class<?> kind) throws Exception {
        // Each character gets its own commitText at the cursor; a new cursor position of 1 places
        // the cursor after the committed character.
        InputConnection keys = box.onCreateInputConnection(new EditorInfo());
        for (char c : typed.toCharArray()) {
            keys.commitText(String.valueOf(c), 1);
        }
        // Waits until the first suggestion is of the wanted kind, so a list left over from earlier
        // text, such as contacts while a hashtag is being typed, is not tapped.
        assertTrue(driver.waitFor(() -> box.getAdapter().getCount() > 0 && kind.isInstance(box.getAdapter().getItem(0)), 5000));
        box.showDropDown();
        driver.run(100);
        // The drop-down's ListView is read from the private mPopup field through reflection; the
        // first row is then tapped through the item-click path.
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        driver.run(100);
    }

    @Test
    public void replyWithPickedMentionAndHashtagIsSentWithTheirMarkup() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        WbAutoCompleteForTag<?> box = screen.findViewById(R.id.messagebox_et);
        box.requestFocus();
        typeAndPick(box, "Ask @bo", Contact.class);
        typeAndPick(box, "about #rel", HashTag.class);
        screen.findViewById(R.id.messagebox_btn_post).performClick();
        // The stored body wraps the picked contact in a tag anchor carrying the last name and
        // "id:alias", and the hashtag in an hs anchor, all inside one paragraph.
        assertTrue(driver.waitFor(() -> "m1/101".equals(comment(driver, "<p>Ask <a class=\"tag\" data-lastname=\"Baker\""
                + " data=\"102:bob\">Bob</a> about <a class=\"hs\">#release</a> </p>")), 10000));
    }

    /** The body the stand-in keeps for the comment holding the text. */
    private static String body(AppDriver driver, String text) {
        // Unlike comment, this keeps scanning and returns the last matching body, or null when
        // none matches.
        String found = null;
        for (JsonElement e : driver.server.data().getAsJsonArray("comments")) {
            if (e.getAsJsonObject().get("body").getAsString().contains(text)) {
                found = e.getAsJsonObject().get("body").getAsString();
            }
        }
        return found;
    }

    @Test
    public void replyWithAHashtagThatStartsAnotherIsSentWithBothLinked() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        typeReply(screen, "See #foo and #foobar");
        screen.findViewById(R.id.messagebox_btn_post).performClick();
        // Both #foo and #foobar must be linked whole: the shorter tag must not split the longer
        // one.
        assertTrue(driver.waitFor(() -> body(driver, "See <a") != null, 10000));
        assertEquals("<p>See <a class=\"hs\">#foo</a> and <a class=\"hs\">#foobar</a></p>", body(driver, "See <a"));
    }

    /** An activity row of the thread, built from the thread reply as the task screen builds it. */
    @Test
    public void timeChangeActivityRowNamesTheOldTime() throws Exception {
        openTask("m1");
        // Parses a thread reply built by hand. The one insertion it carries is read back at index
        // 1 of the comments.
        CommentThread thread = new CommentThread();
        thread.applyResponse(new JSONObject("{message: {message_uid: 'm1', message_type: 't', comment_list: {'0': {"
                + "message_uid: 'i1', message_type: 'i', created_date: '2026-12-01 11:00:00', insertion: {"
                + "type: 'scheduled_time_change', status: 'changed', message_alias: 'task', new_time: '10:00',"
                + " old_time: '08:00', old_date: '2026-01-01 09:00:00',"
                + " action_user: {id: '101', alias: 'alice', first_name: 'Alice', last_name: 'Archer'},"
                + " doer: {id: '102', alias: 'bob', first_name: 'Bob', last_name: 'Baker'}}}}}}"), "detail");
        // The expected line names the doer's task, gives the new and old times in 12-hour form,
        // with 08:00 as 8:00 am, and says "you" for action user 101, the id that the send tests
        // expect as the logged-in poster.
        assertEquals("Bob's task schedule time was changed to 10:00 am from 8:00 am by you.",
                thread.getComments().get(1).getInsertion().toString());
    }

    /** A doer date's status line as the doer-dates list builds it for each date. */
    @Test
    public void finishedDoerDateStatusReadsFinished() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        // Parses one doer with a single date entry. The status line is built from that date's uid,
        // the date and the doer, with the flag set to false.
        Assignment bob = new Assignment();
        bob.parseCourseName(new JSONObject("{user: {id: '102', alias: 'bob', first_name: 'Bob', last_name: 'Baker',"
                + " is_confidential: 0}, dates: {'0': {doer_date_uid: 501, status_type: 'done', status: 'Finished',"
                + " start_date: '2026-12-01 09:00:00', end_date: '2027-01-15 17:00:00'}}}"));
        TaskStatus date = bob.getDueDates().get(0);
        assertEquals("Finished the work",
                new WorkStatusHelper(screen).buildCapitalizedStatus(date.getDoerDateUid(), false, date, bob));
    }

    @Test
    public void anotherUsersTypingAndReplyArriveLive() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        JsonObject login = new JsonObject();
        login.addProperty("email", "bob@example.com");
        // The login call sends the password as StubServer.sha256 hashes it.
        login.addProperty("password", StubServer.sha256("secret123"));
        // Logs the second user in from outside the app; the session id it returns signs the typing
        // and reply calls.
        String bobSession = call("user_login", login).get("session_id").getAsString();

        JsonObject typing = new JsonObject();
        typing.addProperty("session_id", bobSession);
        typing.addProperty("parent_message_uid", "m1");
        typing.addProperty("is_typing", 1);
        call("message_typing_status", typing);
        // The typing flag reaches the open screen with no action inside the app.
        assertTrue(driver.waitFor(() -> shows(screen, "Bob is typing..."), 5000));

        JsonObject reply = new JsonObject();
        reply.addProperty("session_id", bobSession);
        reply.addProperty("parent_message_uid", "m1");
        reply.addProperty("message_uid", "bob-reply-1");
        reply.addProperty("message_body", "Added the changelog section");
        call("message_add", reply);
        // The reply gets a longer wait than the typing notice; once the reply shows, the typing
        // line must go away.
        assertTrue(driver.waitFor(() -> shows(screen, "Added the changelog section"), 25000));
        assertTrue(driver.waitFor(() -> !shows(screen, "Bob is typing..."), 5000));
    }

    @Test
    public void blankReplyIsNotSent() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        typeReply(screen, "   ");
        driver.run(500);
        // With only spaces typed, the post button stays GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.messagebox_btn_post).getVisibility());
        // Nine is the number of comments the server starts with, so nothing was added.
        assertEquals(9, driver.server.data().getAsJsonArray("comments").size());
    }

    @Test
    public void replyWithMoreThan15HashtagsIsRefusedAnd15AreSent() throws Exception {
        ActionDetailActivity screen = openTask("m1");
        waitToShow(screen, "Thanks, I will read it today.");
        StringBuilder tags = new StringBuilder("Topics");
        // Sixteen tags, #topicb through #topicq, because i starts at 1 and 'a' + 1 is 'b'.
        for (int i = 1; i <= 16; i++) {
            tags.append(" #topic").append((char) ('a' + i));
        }
        typeReply(screen, tags.toString());
        screen.findViewById(R.id.messagebox_btn_post).performClick();
        waitToShow(screen, "A message can carry at most 15 hashtags.");
        // The refused reply adds no comment, so the server's count stays at nine.
        assertEquals(9, driver.server.data().getAsJsonArray("comments").size());

        // Cutting at the last space drops the sixteenth tag, #topicq. That leaves fifteen tags
        // ending with #topicp, which the server must then store.
        String fifteen = tags.substring(0, tags.lastIndexOf(" "));
        typeReply(screen, fifteen);
        screen.findViewById(R.id.messagebox_btn_post).performClick();
        assertTrue(driver.waitFor(() -> "m1/101".equals(comment(driver, "#topicp")), 10000));
    }

    @Test
    public void threadShowsUnreadHeaderAndLoadsEarlierComments() throws Exception {
        // m2 has 7 comments; Bob has not seen the newest. The newest 5 come first.
        ActionDetailActivity screen = openTask("m2", "bob@example.com");
        waitToShow(screen, "The icons need one more pass.");
        // The unread header counts the newest comment, the one not yet seen.
        assertTrue(shows(screen, "1 unread"));
        assertFalse(shows(screen, "The colours look good to me."));
        findButton(screen.getWindow().getDecorView(), "See earlier comments").performClick();
        assertTrue(driver.waitFor(() -> shows(screen, "The colours look good to me."), 10000));
        assertTrue(shows(screen, "Should the header be darker?"));
        // findButton returns only a button that is shown, so null means the button is gone once
        // the earlier comments have loaded.
        assertTrue(findButton(screen.getWindow().getDecorView(), "See earlier comments") == null);
    }

    /**
     * Depth-first search for the first shown Button whose text equals the text; returns null when
     * there is none.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
