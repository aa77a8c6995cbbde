/*
 * Drives the app end to end under Robolectric to create tasks and events. Each test logs in
 * through an AppDriver, opens the Create chooser from the main tabbed screen, fills the creation
 * form key by key, and posts it. It then checks either the screen or the JSON the driver's server
 * stored. The helpers type, tap and find act on views as a user would, and fill, openTaskForm and
 * openCallForm chain them into the form flow. stored looks up a posted record by subject, and the
 * waitFor loops poll it until the post has landed.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.ui.activity.CreateNewActivity;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.model.Contact;
import com.torderel.android.ui.fragment.CalendarFragment;
import com.torderel.android.ui.fragment.WBDateConflictFragment;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.WBAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** Jobs D1, D2, D3: choose what to create, post a task or an event. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {

    /**
     * A new driver is made for each test, and its server holds the data that stored and the
     * assertions read.
     */
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.logIn("alice@example.com", "secret123");
        // openChooser sends the Create menu item to the current activity, so the login must land
        // on WBTabAnimationActivity within 10 seconds.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        // Stopping the server here means the next test's setUp works against a new one.
        driver.server.stop();
    }

    private static boolean shows(Activity activity, String text) {
        // This is a substring match over every text AppDriver.texts gathers, so a row reading more
        // than the subject still counts.
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /** Types into a field at its cursor, one key at a time, as a keyboard does. */
    private static void type(Activity screen, int field, String text) {
        EditText input = screen.findViewById(field);
        input.requestFocus();
        for (char c : text.toCharArray()) {
            // Inserting at the selection end places each character at the cursor, and Math.max
            // turns a missing cursor (-1) into position 0, where insert would otherwise throw.
            // Inserting one char at a time gives text watchers one change per key.
            input.getText().insert(Math.max(input.getSelectionEnd(), 0), String.valueOf(c));
        }
    }

    /** Taps the shown view with this text, or the nearest clickable view holding it. */
    private static void tap(View view, String text) {
        // find returns null when no view has this exact text, and the loop below then throws a
        // NullPointerException that fails the test.
        View hit = find(view, text);
        // This climbs from a label to the first ancestor with a click listener, such as a row
        // layout around a TextView. If no ancestor has one, the topmost View is clicked.
        while (!hit.hasOnClickListeners() && hit.getParent() instanceof View) {
            hit = (View) hit.getParent();
        }
        hit.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals needs the whole text to match, including case and spaces, so "Cal" never
        // matches "Call".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first in child order, and the first match is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the main screen's Create action, then the chooser's button. */
    private void openChooser(int button) throws Exception {
        // The menu item is simulated without inflating a real menu.
        driver.current().onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateNewActivity, 5000));
        driver.current().findViewById(button).performClick();
    }

    private Activity openTaskForm() throws Exception {
        openChooser(R.id.b_task);
        // Waiting for b_post_task as well lets callers click it straight away.
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateTaskActivity
                && driver.current().findViewById(R.id.b_post_task) != null, 5000));
        return driver.current();
    }

    /** Taps the keyboard's Done key in a field. */
    private static void done(Activity screen, int field) {
        ((EditText) screen.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Fills the form: a reader and a doer by e-mail (Done makes each a token), subject, due date text. */
    private void fill(Activity form, String reader, String doer, String subject, String due) throws Exception {
        type(form, R.id.create_mactv_readers, reader);
        // Done turns the typed e-mail into a token before the next field is filled.
        done(form, R.id.create_mactv_readers);
        // A null doer leaves the doers field empty, as the missing-subject test needs.
        if (doer != null) {
            type(form, R.id.create_mactv_doers, doer);
            done(form, R.id.create_mactv_doers);
        }
        type(form, R.id.create_et_subject, subject);
        // driver.run gives the app time to handle the typed subject before the due text goes in.
        driver.run(300);
        if (due != null) {
            // The due date is free text, such as "2027-02-10 5pm" or "9am to 10am".
            type(form, R.id.create_et_nlp, due);
            driver.run(500);
        }
    }

    private JsonObject stored(String subject) {
        // This is a linear scan where the first exact subject match wins. null means the record is
        // not stored yet, which the waitFor conditions poll on.
        for (JsonElement e : driver.server.data().getAsJsonArray("tasks")) {
            if (subject.equals(e.getAsJsonObject().get("subject").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void postedTaskShowsInTheWorkList() throws Exception {
        Activity form = openTaskForm();
        // "5pm" must come back as the 24-hour "2027-02-10 17:00:00" in the stored due_date.
        fill(form, "bob@example.com", "carol@example.com", "Order new chairs", "2027-02-10 5pm");
        form.findViewById(R.id.b_post_task).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity
                && shows(driver.current(), "Order new chairs"), 10000));
        JsonObject task = stored("Order new chairs");
        assertEquals("2027-02-10 17:00:00", task.get("due_date").getAsString());
        // contains on the array's JSON only proves the id is present somewhere, not that it is the
        // only one.
        assertTrue(task.getAsJsonArray("doers").toString().contains("103"));
        assertTrue(task.getAsJsonArray("readers").toString().contains("102"));
    }

    @Test
    public void qualitiesPostedWithATaskShowOnIt() throws Exception {
        Activity form = openTaskForm();
        fill(form, "bob@example.com", "carol@example.com", "Book the venue", "2027-02-09 5pm");
        ViewGroup qualities = form.findViewById(R.id.create_ll_qualitycontainer);
        for (String quality : new String[] {"Venue holds 80 people", "Deposit under 500"}) {
            // Each tap adds one quality row, and the newest is taken as the container's last
            // child.
            form.findViewById(R.id.create_view_newquality).performClick();
            ((TextView) qualities.getChildAt(qualities.getChildCount() - 1).findViewById(R.id.autocomplete_actv)).setText(quality);
        }
        form.findViewById(R.id.b_post_task).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity
                && stored("Book the venue") != null, 10000));
        // The detail screen is opened directly by the stored uid instead of by tapping the task's
        // row.
        ActivityLauncher.openActionDetail(stored("Book the venue").get("uid").getAsString(), driver.current());
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity
                && shows(driver.current(), "Venue holds 80 people") && shows(driver.current(), "Deposit under 500"), 10000));
    }

    /** Chooses Event, then the "Call" type, and returns the event form. */
    private Activity openCallForm() throws Exception {
        openChooser(R.id.b_event);
        assertTrue(driver.waitFor(() -> driver.current() != null
                && find(driver.current().getWindow().getDecorView(), "Call") != null, 5000));
        tap(driver.current().getWindow().getDecorView(), "Call");
        // Choosing an event type opens the same CreateTaskActivity form that tasks use.
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateTaskActivity
                && driver.current().findViewById(R.id.b_post_task) != null, 5000));
        return driver.current();
    }

    @Test
    public void eventOfAChosenTypeIsPosted() throws Exception {
        Activity form = openCallForm();
        // For a range such as "9am to 10am", the start becomes due_date, stored as "2027-02-11
        // 09:00:00".
        fill(form, "bob@example.com", "carol@example.com", "Budget call", "2027-02-11 9am to 10am");
        form.findViewById(R.id.b_post_task).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        JsonObject event = stored("Budget call");
        // The record must carry type "e" and the chosen event_type.
        assertEquals("e", event.get("type").getAsString());
        assertEquals("Call", event.get("event_type").getAsString());
        assertEquals("2027-02-11 09:00:00", event.get("due_date").getAsString());
    }

    @Test
    public void taskWithoutSubjectIsRefusedOnTheForm() throws Exception {
        Activity form = openTaskForm();
        // Only a reader is given, with an empty subject and no due date.
        fill(form, "bob@example.com", null, "", null);
        form.findViewById(R.id.b_post_task).performClick();
        // Nothing should change here, so the test runs the app briefly instead of waiting on a
        // condition.
        driver.run(500);
        assertTrue(driver.current() == form);
        assertTrue(shows(form, form.getString(R.string.createtask_summary_empty)));
    }

    @Test
    public void conflictingDueDateBringsTheConflictScreen() throws Exception {
        Activity form = openTaskForm();
        // bob has "Prepare the release notes" (seeded, open) due on 15 January 2027
        fill(form, "carol@example.com", "bob@example.com", "Check the notes", "2027-01-15 3pm");
        form.findViewById(R.id.b_post_task).performClick();
        // The conflict shows as a visible WBDateConflictFragment on the same form, and the task
        // must not reach the server.
        assertTrue(driver.waitFor(() -> ((FragmentActivity) form).getSupportFragmentManager().getFragments()
                .stream().anyMatch(f -> f instanceof WBDateConflictFragment && f.isVisible()), 10000));
        assertTrue(driver.current() == form);
        assertTrue(stored("Check the notes") == null);
    }

    @Test
    public void conflictRowShowsTheChosenDate() throws Exception {
        Activity form = openTaskForm();
        fill(form, "carol@example.com", "bob@example.com", "Check the totals", "2027-01-15 3pm");
        form.findViewById(R.id.b_post_task).performClick();
        // edtNewDate exists only once the conflict row is shown.
        assertTrue(driver.waitFor(() -> form.findViewById(R.id.edtNewDate) != null, 10000));
        // the asked day until the user picks another one or takes the suggestion (the next free day)
        assertEquals("2027-01-15", ((TextView) form.findViewById(R.id.edtNewDate)).getText().toString());
        // Auto-resolve moves "2027-01-15" to "2027-01-16".
        form.findViewById(R.id.btnAutoResolve).performClick();
        driver.run(300);
        assertEquals("2027-01-16", ((TextView) form.findViewById(R.id.edtNewDate)).getText().toString());
    }

    @Test
    public void teamReaderAndAddAllFillTheTeamsMembersAsDoers() throws Exception {
        Activity form = openTaskForm();
        // alice created the team "Platform" (seeded) with bob as its member
        type(form, R.id.create_mactv_readers, "Plat");
        WBAutoCompleteTextView<?> readers = form.findViewById(R.id.create_mactv_readers);
        // Typing "Plat" must give the suggestion adapter at least one row before the drop-down is
        // opened.
        assertTrue(driver.waitFor(() -> readers.getAdapter() != null && readers.getAdapter().getCount() > 0, 5000));
        // tap the team's row in the drop-down
        readers.showDropDown();
        driver.run(100);
        // The popup is the private field mPopup, which is read by reflection to reach its
        // ListView.
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(readers, "mPopup")).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // The row whose getAlias2 is "t1" is the team. performItemClick fires the item
            // listener as a tap would. If no row matches, nothing is clicked, and the wait for
            // b_self fails.
            if ("t1".equals(((Contact) rows.getItemAtPosition(i)).getAlias2())) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                break;
            }
        }
        View addAll = form.findViewById(R.id.b_self);
        // b_self becomes visible and reads "Add all" once a team is a reader.
        assertTrue(driver.waitFor(() -> addAll.getVisibility() == View.VISIBLE, 5000));
        assertTrue(shows(form, "Add all"));
        addAll.performClick();
        WBAutoCompleteTextView<?> doers = form.findViewById(R.id.create_mactv_doers);
        // Add all must put exactly two member tokens into doers.
        assertTrue(driver.waitFor(() -> doers.getObjects().size() == 2, 5000));
        // These fields are typed inline because fill would type a reader and doers again.
        type(form, R.id.create_et_subject, "Plan the sprint");
        driver.run(300);
        type(form, R.id.create_et_nlp, "2027-03-01 10am");
        driver.run(500);
        form.findViewById(R.id.b_post_task).performClick();
        assertTrue(driver.waitFor(() -> stored("Plan the sprint") != null, 10000));
        JsonObject task = stored("Plan the sprint");
        // The stored task keeps the team alias and exactly the two members as doers.
        assertEquals("t1", task.get("team").getAsString());
        assertEquals(2, task.getAsJsonArray("doers").size());
        assertTrue(task.getAsJsonArray("doers").toString().contains("101"));
        assertTrue(task.getAsJsonArray("doers").toString().contains("102"));
    }

    @Test
    public void eventTimeAt1130pmEndsAt1230amTheNextDay() throws Exception {
        Activity form = openCallForm();
        // The event starts at "2027-02-11 11:30pm".
        fill(form, "bob@example.com", "carol@example.com", "Late call", "2027-02-11 11:30pm");
        // tap the chosen day on the form's calendar: its time dialog opens with the end picker
        CalendarFragment calendar = (CalendarFragment) ((FragmentActivity) form).getSupportFragmentManager()
                .findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentById(R.id.create_ll_calendarcontainer);
        Calendar day = Calendar.getInstance();
        // clear() zeroes the time fields, so day is midnight of 11 February 2027. Calendar months
        // are zero-based, hence FEBRUARY.
        day.clear();
        day.set(2027, Calendar.FEBRUARY, 11);
        // Calling the listener directly stands in for a tap on that day, with no cell view passed.
        calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
        driver.run(300);
        // The latest dialog is the time dialog, and OK keeps its end time.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnok).performClick();
        driver.run(300);
        String nlp = ((TextView) form.findViewById(R.id.create_et_nlp)).getText().toString();
        // Worked: 11:30pm plus one hour crosses midnight to 12:30am on the 12th, so the text must
        // read "11:30pm to 12:30am". On failure the message is the actual text.
        assertTrue(nlp, nlp.contains("11:30pm to 12:30am"));
    }
}
