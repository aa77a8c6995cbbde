/*
 * Robolectric tests for starting and replying in chats, sharing and forwarding a task, the
 * contacts picker reached from another app's text share, and the reader checks on the chat and
 * share forms. setUp logs alice in and waits for the tab screen, so every test starts from there.
 * Other users act through JSON-RPC calls to the server (sessionOf, workListOf, task_add). The
 * tests then check the server's chats, tasks and comments arrays alongside the texts on screen.
 * Small helpers find and tap views by their text, type one character at a time, and find contacts
 * by adapter item rather than by laid-out row.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torderel.android.create.TabSelectReaderActivity;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.model.Contact;
import com.torderel.android.service.DataSyncService;
import com.torderel.android.ui.activity.CreateNewActivity;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.view.WbAutoCompleteForTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.StubServer;

/** Jobs D4, D5, D6, D7: start a chat, share a task, the contacts picker, add users. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ChatAndShareTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        // Logging in here means no test repeats it, and each test can assume
        // WBTabAnimationActivity is current.
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    /**
     * Declared to return boolean so it can follow || inside assertTrue. It runs only when the wait
     * before it fails, and then it throws with the message.
     */
    private static boolean fail(String what) {
        throw new AssertionError(what);
    }

    private static boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /** Types into a field at its cursor, one key at a time, as a keyboard does. */
    private static void type(Activity screen, int field, String text) {
        EditText input = screen.findViewById(field);
        input.requestFocus();
        for (char c : text.toCharArray()) {
            // Each character is a separate insert at the current cursor, clamped to 0 when there
            // is no selection (-1), so watchers on the field react key by key. For example, "bob"
            // is three inserts.
            input.getText().insert(Math.max(input.getSelectionEnd(), 0), String.valueOf(c));
        }
    }

    /** Types an e-mail into a readers field and ends it with the keyboard's Done key: a token. */
    private void addReader(Activity form, String email) throws Exception {
        type(form, R.id.create_mactv_readers, email);
        ((EditText) form.findViewById(R.id.create_mactv_readers)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A short run so the field can turn the entry into a token before the next step.
        driver.run(300);
    }

    /** Taps the shown view with this text, or the nearest clickable view holding it. */
    private static boolean tap(View view, String text) {
        // The text must match exactly, not as a substring, and the view must be shown.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) {
            View hit = view;
            // Climbs to the nearest ancestor with a click listener. If there is none, it stops at
            // the top view, where performClick returns false.
            while (!hit.hasOnClickListeners() && hit.getParent() instanceof View) {
                hit = (View) hit.getParent();
            }
            // The first match decides the result, even when its click returns false. Later matches
            // are not tried.
            return hit.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike tap, this collects every TextView's text, shown or not, EditTexts included.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * The first laid-out row with a shown more icon, or null.
     */
    private static View moreButton(ListView thread) {
        for (int i = 0; i < thread.getChildCount(); i++) {
            View more = thread.getChildAt(i).findViewById(R.id.flatview_iv_more);
            if (more != null && more.isShown()) {
                return more;
            }
        }
        return null;
    }

    /** Opens a task from the work list and taps its more button. */
    private ActionDetailActivity openTaskMenu(String subject) throws Exception {
        RecyclerView work = driver.current().findViewById(R.id.rv_listings);
        // Polled: once a row's joined texts contain the subject, it is clicked and the wait ends.
        // fail adds the row count and screen texts to the error.
        assertTrue(driver.waitFor(() -> {
            for (int i = 0; i < work.getChildCount(); i++) {
                if (String.join(" ", texts(work.getChildAt(i))).contains(subject)) {
                    return work.getChildAt(i).performClick();
                }
            }
            return false;
        }, 10000) || fail("rows " + work.getChildCount() + " " + AppDriver.texts(driver.current())));
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        ActionDetailActivity task = (ActionDetailActivity) driver.current();
        ListView thread = task.findViewById(R.id.flatview_lst_details);
        assertTrue(driver.waitFor(() -> {
            // Scrolls to the first item after the headers on each poll, so the task's own row with
            // its more icon is laid out.
            thread.setSelection(thread.getHeaderViewsCount());
            return moreButton(thread) != null;
        }, 10000));
        // Opens the menu dialog that openShareForm and the forward test then read through
        // ShadowDialog.getLatestDialog.
        moreButton(thread).performClick();
        return task;
    }

    /** Taps Share in the open task menu and waits for the share form. */
    private Activity openShareForm() throws Exception {
        // Needs the menu left open by openTaskMenu. The share form is the CreateTaskActivity that
        // has btnShare, unlike the chat form, which has btnDone.
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Share"));
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateTaskActivity
                && driver.current().findViewById(R.id.btnShare) != null, 5000));
        return driver.current();
    }

    /** A JSON-RPC call to the stand-in from another user's device. */
    private JsonObject call(String method, JsonObject params) throws Exception {
        // The same JSON-RPC 2.0 POST as in the attachment tests, with fixed id 1.
        JsonObject request = new JsonObject();
        request.addProperty("jsonrpc", "2.0");
        request.addProperty("id", 1);
        request.addProperty("method", method);
        request.add("params", params);
        HttpURLConnection http = (HttpURLConnection) new URL(driver.server.url()).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /** Another user's session, logged in from his device. */
    private String sessionOf(String email) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        // The server is sent the SHA-256 of the password, as every client login in these tests
        // does.
        login.addProperty("password", StubServer.sha256("secret123"));
        return call("user_login", login).getAsJsonObject("result").get("session_id").getAsString();
    }

    /** The work list another user's app loads: its reply as text. */
    private String workListOf(String email) throws Exception {
        // Up to 50 task records as that user sees them. The reply is returned as raw text, so
        // checks are substring matches on any field.
        JsonObject search = new JsonObject();
        search.addProperty("session_id", sessionOf(email));
        search.addProperty("search_object_type", "task");
        search.addProperty("n_records", 50);
        return call("search_object_data", search).toString();
    }

    private JsonObject chatOf(String... readers) {
        for (JsonElement e : driver.server.data().getAsJsonArray("chats")) {
            // A chat matches only when it has exactly as many readers as given and each id appears
            // quoted. So ("101", "102") matches neither a three-reader chat nor an id such as
            // "1012".
            if (e.getAsJsonObject().getAsJsonArray("readers").size() == readers.length
                    && Arrays.stream(readers).allMatch(r -> e.getAsJsonObject().getAsJsonArray("readers").toString().contains("\"" + r + "\""))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Activity openChatForm() throws Exception {
        // The create menu item is fired directly on the activity, with no menu shown, and then the
        // message button picks a chat.
        driver.current().onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateNewActivity, 5000));
        driver.current().findViewById(R.id.b_message).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateTaskActivity
                && driver.current().findViewById(R.id.btnDone) != null, 5000));
        return driver.current();
    }

    @Test
    public void chatWithAUserIsStartedAndPostedIn() throws Exception {
        Activity form = openChatForm();
        addReader(form, "bob@example.com");
        form.findViewById(R.id.btnDone).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 10000));
        ActionDetailActivity chat = (ActionDetailActivity) driver.current();
        // A second for the new chat screen to settle before the first message.
        driver.run(1000);
        WbAutoCompleteForTag box = chat.findViewById(R.id.messagebox_et);
        box.requestFocus();
        box.setText("Lunch at noon?");
        chat.findViewById(R.id.messagebox_btn_post).performClick();
        // The chat record appears on the server only after the first post.
        assertTrue(driver.waitFor(() -> chatOf("101", "102") != null, 10000));
        assertTrue(driver.waitFor(() -> shows(chat, "Lunch at noon?"), 5000));
        // The next message is a reply in the same chat.
        driver.run(500);
        box.setText("Or one o'clock");
        chat.findViewById(R.id.messagebox_btn_post).performClick();
        String chatUid = chatOf("101", "102").get("uid").getAsString();
        // The reply is found as a comment whose parent is the chat's uid.
        assertTrue(driver.waitFor(() -> driver.server.data().getAsJsonArray("comments").toString()
                .contains("\"parent\":\"" + chatUid + "\""), 10000));
        assertTrue(driver.waitFor(() -> shows(chat, "Or one o'clock"), 5000));
    }

    /** Dave wrote alice twice from his device; Message on his profile opens that chat with both. */
    @Test
    public void existingChatOpensFromAProfileWithItsMessages() throws Exception {
        String dave = sessionOf("dave@example.com");
        String[] sent = {"Are you free on Friday?", "The review moved to 3pm"};
        for (int i = 0; i < sent.length; i++) {
            // Each message is a task_add of type "ch" with alice, 101, as the only reader, under
            // uid "dave-0" or "dave-1". The JSON is built by concatenation, which needs no
            // escaping because these texts hold no quotes.
            call("task_add", JsonParser.parseString("{\"session_id\":\"" + dave + "\",\"task_list\":{\"dave-" + i
                    + "\":{\"message_type\":\"ch\",\"message_body\":\"" + sent[i]
                    + "\",\"reader_list\":{\"0\":{\"user_id\":\"101\"}}}}}").getAsJsonObject());
        }
        // Dave is alice's one rapport suggestion on the dashboard.
        driver.current().findViewById(R.id.b_rapport_suggestion).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof DashboardContainerActivity, 5000));
        ListView list = driver.current().findViewById(R.id.list);
        // The first row after the list's headers must be Dave.
        assertTrue(driver.waitFor(() -> list.getChildCount() > list.getHeaderViewsCount()
                && String.join(" ", texts(list.getChildAt(list.getHeaderViewsCount()))).contains("Dave"), 5000));
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity
                && shows(driver.current(), "Dave Dunn"), 5000));
        driver.current().findViewById(R.id.ll_message).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        Activity chat = driver.current();
        // Both earlier messages must show, so the profile opened the existing chat and not a new,
        // empty one.
        assertTrue(driver.waitFor(() -> shows(chat, sent[0]) && shows(chat, sent[1]), 10000));
    }

    @Test
    public void sharedTaskShowsInTheNewReadersList() throws Exception {
        // Checked before sharing, so the final check proves the share added carol.
        assertTrue(!workListOf("carol@example.com").contains("Test the payment flow"));
        ActionDetailActivity task = openTaskMenu("Test the payment flow");
        Activity form = openShareForm();
        addReader(form, "carol@example.com");
        form.findViewById(R.id.btnShare).performClick();
        assertTrue(driver.waitFor(() -> shows(form, "Task shared with the new readers."), 10000));
        // The form closes after two seconds and the task's title names its readers.
        assertTrue(driver.waitFor(() -> driver.current() == task, 5000));
        // The task screen's title lists its readers, starting with Bob Baker and now naming Carol.
        assertTrue(driver.waitFor(() -> AppDriver.texts(task).stream().anyMatch(t -> t.startsWith("Bob Baker, ") && t.contains("Carol")), 5000));
        assertTrue(workListOf("carol@example.com").contains("Test the payment flow"));
    }

    @Test
    public void textSharedFromAnotherAppBecomesATaskForThePickedContacts() throws Exception {
        // The contacts the main screen stores for offline use, which the picker lists.
        assertTrue(driver.waitFor(() -> !WBApplication.getInstance().getDao().getUserDao()
                .findUsersByNameFiltered("Bob", true, false).isEmpty(), 10000));
        // Another app shares text; the login enabled the picker's alias, which receives it.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Toner is low on floor 2");
        ResolveInfo target = driver.app.getPackageManager().resolveActivity(share, 0);
        // The share resolves to an alias, and its targetActivity names the picker.
        assertEquals(TabSelectReaderActivity.class.getName(), target.activityInfo.targetActivity);
        // The system's part in the picker's bind: DataSyncService, created, hands over its binder.
        org.robolectric.Shadows.shadowOf(driver.app).setComponentNameAndServiceForBindService(
                new ComponentName(driver.app, DataSyncService.class),
                Robolectric.buildService(DataSyncService.class).create().get().onBind(share));
        // Opened by the alias's target class name, with the shared text still on the intent.
        Activity picker = driver.open(share.setClassName(driver.app, target.activityInfo.targetActivity));

        ListView people = picker.findViewById(R.id.lv_wittyUsers);
        assertTrue(driver.waitFor(() -> people != null && contactAt(people, "Bob") >= 0, 10000));
        int bob = contactAt(people, "Bob");
        // A long press selects Bob, and the count in "Professionals (1)" confirms one selection.
        people.getOnItemLongClickListener().onItemLongClick(people, people.getChildAt(bob), bob, bob);
        assertTrue(shows(picker, "Professionals (1)"));
        picker.findViewById(R.id.ll_task).performClick();

        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateTaskActivity
                && driver.current().findViewById(R.id.b_post_task) != null, 5000));
        Activity form = driver.current();
        driver.run(500);
        // Done turns the typed address into a doer token, as addReader does for readers.
        type(form, R.id.create_mactv_doers, "bob@example.com");
        ((EditText) form.findViewById(R.id.create_mactv_doers)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        type(form, R.id.create_et_subject, "Order printer toner");
        driver.run(300);
        // A free-text due date, read by the form's date field. The short run lets it parse.
        type(form, R.id.create_et_nlp, "2027-02-12 5pm");
        driver.run(500);
        form.findViewById(R.id.b_post_task).performClick();
        assertTrue(driver.waitFor(() -> task("Order printer toner") != null, 10000));
        JsonObject task = task("Order printer toner");
        assertTrue(task.getAsJsonArray("readers").toString().contains("102"));
        // The shared text must be carried into the new task record somewhere.
        assertTrue(task.toString().contains("Toner is low on floor 2"));
        // The picker closes once the task is posted.
        assertTrue(driver.waitFor(picker::isFinishing, 5000));
    }

    private JsonObject task(String subject) {
        for (JsonElement e : driver.server.data().getAsJsonArray("tasks")) {
            // Subjects are compared exactly, and the first match is returned, or null when none
            // matches.
            if (subject.equals(e.getAsJsonObject().get("subject").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void forwardPicksUsersFromTheServersLists() throws Exception {
        ActionDetailActivity task = openTaskMenu("Test the payment flow");
        assertTrue(tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Forward"));
        // The forward picker opens inside the task screen, with no new activity. Its next button
        // is the sign it is ready.
        assertTrue(driver.waitFor(() -> task.findViewById(R.id.llTeamMemberNext) != null, 5000));
        ListView people = task.findViewById(R.id.lv_wittyUsers);
        assertTrue(driver.waitFor(() -> contactAt(people, "Carol") >= 0, 10000));
        int carol = contactAt(people, "Carol");
        // Selects Carol by adapter position. The same number is used to pick the laid-out child.
        people.performItemClick(people.getChildAt(carol), carol, carol);
        task.findViewById(R.id.llTeamMemberNext).performClick();
        // The task goes to Carol as a chat, which opens in place of the task.
        assertTrue(driver.waitFor(() -> chatOf("101", "103") != null, 10000));
        // The forwarded chat's body carries the task's subject.
        assertTrue(chatOf("101", "103").get("body").getAsString().contains("Test the payment flow"));
        // A different detail screen, whose readers extra holds 103, replaces the task screen.
        assertTrue(driver.waitFor(() -> driver.current() != task && driver.current() instanceof ActionDetailActivity
                && driver.current().getIntent().getStringExtra("readers").contains("103"), 5000));
    }

    private static int contactAt(ListView list, String firstName) {
        // Scans adapter items, not laid-out rows, and gives -1 while the list or its adapter is
        // still null, so it can be polled as the picker loads.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Contact && firstName.equals(((Contact) item).getFirstName())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void chatFormRefusesNoReadersAndAnUnfinishedEntry() throws Exception {
        Activity form = openChatForm();
        // Done with no readers at all gives the first refusal.
        form.findViewById(R.id.btnDone).performClick();
        assertTrue(driver.waitFor(() -> shows(form, "Add at least one reader to this message."), 2000));
        // "bob" is typed without Done, so it stays an unfinished entry, not a token.
        type(form, R.id.create_mactv_readers, "bob");
        form.findViewById(R.id.btnDone).performClick();
        assertTrue(driver.waitFor(() -> shows(form, "The last reader is not complete"), 2000));
        // The run gives any wrongly started post time to leave the form or create a chat, and
        // neither must happen.
        driver.run(500);
        assertTrue(driver.current() == form);
        assertEquals(0, driver.server.data().getAsJsonArray("chats").size());
    }

    /** Back within the two seconds after sharing: the system closes the form and its late finish does nothing. */
    @Test
    public void leavingTheFormRightAfterSharingEndsQuietly() throws Exception {
        ActionDetailActivity task = openTaskMenu("Test the payment flow");
        Activity form = openShareForm();
        addReader(form, "carol@example.com");
        form.findViewById(R.id.btnShare).performClick();
        assertTrue(driver.waitFor(() -> shows(form, "Task shared with the new readers."), 10000));
        // Back is followed by an explicit destroy, as the system would do. The 2.5 s run then
        // outlasts the two-second delayed close, which must not disturb the task screen
        // underneath.
        form.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(form);
        driver.run(2500);
        assertTrue(driver.current() == task);
    }

    @Test
    public void sharingWithAnEmailWithoutAccountIsRefusedAndChangesNothing() throws Exception {
        // The readers as text before the attempt, compared verbatim afterwards.
        String readers = task("Test the payment flow").getAsJsonArray("readers").toString();
        openTaskMenu("Test the payment flow");
        Activity form = openShareForm();
        addReader(form, "nobody@example.com");
        form.findViewById(R.id.btnShare).performClick();
        assertTrue(driver.waitFor(() -> shows(form, "These e-mails have no account."), 10000));
        // 2.5 s is past the two-second close that follows a successful share, so a form still
        // shown then was not closed.
        driver.run(2500);
        assertTrue(driver.current() == form);
        assertEquals(readers, task("Test the payment flow").getAsJsonArray("readers").toString());
    }
}
