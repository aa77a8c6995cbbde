/*
 * Robolectric UI tests that drive the app through AppDriver on one seeded task: they log in, open
 * its detail screen, act through views, dialogs and follow-on activities, and then check both the
 * screen texts and the JSON that driver.server holds. setUp starts the app, each test runs a flow,
 * and tearDown stops the server. openM11 must run before anything reads the screen field, because
 * it is the only place that sets it. find and tap locate a view by a substring of its text and
 * click it or the nearest ancestor that takes clicks. task and bobsDate read the server's data
 * directly, so the assertions see what the app sent, not just what it shows.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.detail.WBChangeDueDateActivity;
import com.torderel.android.ui.activity.CreateNewActivity;
import com.torderel.android.ui.activity.CreateTaskActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBQualitySearchActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.activity.WBTaskReadersActivity;
import com.torderel.android.ui.activity.WBViewAllDoersActivity;
import com.torderel.android.ui.fragment.CalendarFragment;
import com.torderel.android.ui.helper.ActivityLauncher;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs C7, C8, C9 on alice's seeded task m11 "Test the payment flow": bob is its doer (in
 * progress, due 15 Feb 2027), and alice its second, erin a guest, two qualities, one subtask. A
 * tall screen shows the whole task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TaskPartsTest {

    /**
     * Rebuilt by setUp for every test; it owns the running app and the server whose data the
     * assertions read.
     */
    private AppDriver driver;
    /**
     * Set only by openM11. Tests that never call it leave it null and use driver.current()
     * instead.
     */
    private ActionDetailActivity screen;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // The app must be launched before any logIn call.
        driver.launch();
    }

    /** Logs in and opens m11 until bob's doer row shows. */
    private void openM11(String email, String bobsRow) throws Exception {
        driver.logIn(email, "secret123");
        // The tab screen appearing is taken as a successful login. openActionDetail is then given
        // that activity as the screen to launch from.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        ActivityLauncher.openActionDetail("m11", driver.current());
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        screen = (ActionDetailActivity) driver.current();
        // The detail activity exists before its data has loaded, so the test waits for the doer
        // row's text instead. The message lists every text on the screen, so a timeout shows what
        // was there instead.
        assertTrue("" + AppDriver.texts(screen), driver.waitFor(() -> shows(screen, bobsRow), 10000));
    }

    @After
    public void tearDown() {
        // Runs after every test, including failing ones, so the server is always stopped before
        // the next setUp.
        driver.server.stop();
    }

    private static boolean shows(Activity activity, String text) {
        // Substring match: any text containing the phrase counts, unlike the exact match in
        // TeamJoinTest.
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /**
     * Depth-first, in child order, returning the first TextView whose text contains the phrase, or
     * null when none does. CheckBox and EditText are TextViews, so a checkbox is found by its own
     * label and can be cast back.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing this text, or the nearest parent that takes taps. */
    private void tap(View root, String text) throws Exception {
        View view = find(root, text);
        // Label views inside a row usually have no click listener, so the walk climbs to the row
        // or button that handles the tap.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Lets the work posted by the click run before the caller's next step.
        driver.run(300);
    }

    private void tapInDialog(String text) throws Exception {
        // Runs first so the dialog opened by the previous click is showing; otherwise
        // getLatestDialog could return an older one.
        driver.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Linear scan by uid that returns null when nothing matches. The object returned belongs to
     * the server's data, so edits through it change what the app fetches later.
     */
    private JsonObject task(String uid) {
        for (JsonElement e : driver.server.data().getAsJsonArray("tasks")) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject bobsDate() {
        // Takes entry 0 of doer_dates as bob's date; the checklist test below uses entry 1 for
        // alice's.
        return task("m11").getAsJsonArray("doer_dates").get(0).getAsJsonObject();
    }

    @Test
    public void readersListMembersAndGuestsAndTheGuestIsRemoved() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        // Tapping the detail toolbar opens the readers list.
        screen.findViewById(R.id.tabanim_toolbar).performClick();
        // the title lists the readers' names at once: wait for the list's headers
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTaskReadersActivity
                && shows(driver.current(), "Guest - 1"), 5000));
        Activity readers = driver.current();
        assertTrue(shows(readers, "Members - 2"));
        // Bob's row is searched only inside the list, not in the whole window.
        assertNotNull(find(readers.findViewById(R.id.task_readers_list), "Bob Baker"));

        tap(readers.findViewById(R.id.task_readers_list), "Erin Evans");
        tapInDialog("Remove from this task");
        // Removing the guest closes the readers screen, so waiting for it to finish shows that the
        // removal went through.
        assertTrue(driver.waitFor(readers::isFinishing, 5000));
        // Checks the serialized array for the guest's id as text, so it passes whatever form the
        // entries take.
        assertFalse(task("m11").getAsJsonArray("readers").toString().contains("105"));
        assertTrue(task("m11").getAsJsonArray("guests").isEmpty());
    }

    @Test
    public void readersSharedFromOutsideTheTeamAreGuests() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        screen.findViewById(R.id.flatview_iv_more).performClick();
        tapInDialog("Share");
        assertTrue(driver.waitFor(() -> driver.current().findViewById(R.id.btnShare) != null, 5000));
        Activity form = driver.current();
        EditText readers = form.findViewById(R.id.create_mactv_readers);
        readers.requestFocus();
        // The address goes straight into the Editable, and the Done editor action then makes the
        // field take it as a keyboard would.
        readers.getText().insert(0, "frank@example.org");
        readers.onEditorAction(EditorInfo.IME_ACTION_DONE);
        driver.run(300);
        form.findViewById(R.id.btnShare).performClick();
        // The share form returns to the same detail instance, so identity with screen is the
        // check.
        assertTrue(driver.waitFor(() -> driver.current() == screen, 10000));
        screen.findViewById(R.id.tabanim_toolbar).performClick();
        // frank is not in the team "Platform": a guest beside erin, whom the poster may remove
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTaskReadersActivity
                && shows(driver.current(), "Guest - 2"), 5000));
        assertTrue(shows(driver.current(), "Members - 2"));
        assertNotNull(find(driver.current().findViewById(R.id.task_readers_list), "Frank Ford"));
    }

    @Test
    public void subtasksFooterListsTheSubtasks() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        // The footer label carries the subtask count, so the tap also confirms that there is one
        // subtask.
        tap(screen.findViewById(R.id.flatview_lst_details), "See subtask - 1");
        assertTrue(driver.waitFor(() -> shows(screen, "Test the refunds"), 5000));
        assertTrue(shows(screen, "Subtask by you"));
    }

    @Test
    public void markingBobsWorkDoneReachesTheServerAndTheThread() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        ListView doers = screen.findViewById(R.id.flatview_lv_doers);
        // The first row of the doer list is bob's; tapping it opens the doer options dialog.
        doers.getChildAt(0).performClick();
        tapInDialog("Done");
        // Waits on the server rather than the screen: bob's date must reach "done" before the
        // task's own status is checked.
        assertTrue(driver.waitFor(() -> "done".equals(bobsDate().get("status").getAsString()), 5000));
        assertEquals("done", task("m11").get("status").getAsString());
        // The thread line updates only after the server change, so it gets its own wait.
        assertTrue(driver.waitFor(() -> shows(screen, "Bob is done"), 5000));
    }

    @Test
    public void aDueDateOnBobsBusyDayNeedsSaveAnyway() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        ((ListView) screen.findViewById(R.id.flatview_lv_doers)).getChildAt(0).performClick();
        tapInDialog("Change due date");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBChangeDueDateActivity, 5000));
        WBChangeDueDateActivity change = (WBChangeDueDateActivity) driver.current();
        // Gives the calendar fragment time to attach before findFragmentById looks it up.
        driver.run(500);
        // bob's "Prepare the release notes" (m1) is due on 15 January 2027: pick that day and keep the time
        CalendarFragment calendar = (CalendarFragment) change.getSupportFragmentManager()
                .findFragmentById(R.id.changeduedate_ll_calendar);
        Calendar day = Calendar.getInstance(TimeZone.getDefault());
        // clear() zeroes every field, including the time, so the selected date is midnight in the
        // default zone, not the current time of day.
        day.clear();
        day.set(2027, Calendar.JANUARY, 15);
        // Calls the calendar's listener directly instead of tapping a cell; the view argument is
        // passed as null.
        calendar.getCaldroidListener().onSelectDate(day.getTime(), null);
        tapInDialog("OK");
        // The first save is refused on a busy day: the save-anyway box appears and the server's
        // end value keeps its original date.
        change.findViewById(R.id.changeduedate_btn_ok).performClick();
        CheckBox saveAnyway = change.findViewById(R.id.chkSaveAnyway);
        assertTrue(driver.waitFor(() -> saveAnyway.getVisibility() == View.VISIBLE, 5000));
        assertTrue(bobsDate().get("end").getAsString().startsWith("2027-02-15"));

        // Ticking the box and pressing OK again sends the new date despite the clash.
        saveAnyway.performClick();
        change.findViewById(R.id.changeduedate_btn_ok).performClick();
        assertTrue(driver.waitFor(() -> bobsDate().get("end").getAsString().startsWith("2027-01-15"), 5000));
        assertTrue(driver.waitFor(change::isFinishing, 5000));
    }

    @Test
    public void bobAsDoerMarksHisWorkButMovesNoDatesAndRemovesNoGuests() throws Exception {
        openM11("bob@example.com", "You are in progress");
        ((ListView) screen.findViewById(R.id.flatview_lv_doers)).getChildAt(0).performClick();
        driver.run(300);
        // Inspects the options dialog's views directly instead of tapping them, to check which
        // options are hidden.
        View options = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // the right to add doers, not having read the task, moves dates
        assertEquals(View.GONE, options.findViewById(R.id.doerdateoption_ll_changeduedate).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.doerdateoption_ll_removeduedate).getVisibility());
        tapInDialog("Done");
        assertTrue(driver.waitFor(() -> "done".equals(bobsDate().get("status").getAsString()), 5000));

        screen.findViewById(R.id.tabanim_toolbar).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTaskReadersActivity
                && shows(driver.current(), "Guest - 1"), 5000));
        Activity readers = driver.current();
        // not the poster: a guest's row opens the guest's profile, with no remove option
        tap(readers.findViewById(R.id.task_readers_list), "Erin Evans");
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity, 5000));
        assertTrue(task("m11").getAsJsonArray("guests").toString().contains("105"));
    }

    @Test
    public void aliceRemovesBobAsDoer() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        // Opens a second task from the first detail screen, so two ActionDetailActivity instances
        // are stacked.
        ActivityLauncher.openActionDetail("m15", screen);
        // Both screens share one class, so only "not screen" identifies the new one.
        assertTrue(driver.waitFor(() -> driver.current() != screen && shows(driver.current(), "See all doers"), 10000));
        Activity m15 = driver.current();
        assertTrue(shows(m15, "Bob is in progress"));
        ((ListView) m15.findViewById(R.id.flatview_lv_doers)).getChildAt(0).performClick();
        tapInDialog("Remove doer");
        // The doer's id must leave the serialized doers array on the server.
        assertTrue(driver.waitFor(() -> !task("m15").getAsJsonArray("doers").toString().contains("102"), 5000));
        // After the removal the next doer moves up into the first row.
        assertTrue(driver.waitFor(() -> !shows(m15, "Bob is in progress") && shows(m15, "Carol is in progress"), 5000));
    }

    @Test
    public void allDoersOfATaskComeInPagesOfTen() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        // m15 "Run the launch survey" (alice's) has twelve doers, bob first and mia last
        ActivityLauncher.openActionDetail("m15", screen);
        assertTrue(driver.waitFor(() -> driver.current() != screen && shows(driver.current(), "See all doers"), 10000));
        tap(driver.current().findViewById(R.id.flatview_lst_details), "See all doers");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBViewAllDoersActivity
                && shows(driver.current(), "Bob"), 5000));
        Activity all = driver.current();
        // Only the first page is loaded at first, so the last doer is not yet shown.
        assertFalse(shows(all, "Mia"));
        RecyclerView list = all.findViewById(R.id.doerList_rv);
        list.scrollBy(0, 100000);
        // Each poll scrolls to the end again, because every loaded page adds rows below the
        // previous end.
        assertTrue(driver.waitFor(() -> {
            list.scrollBy(0, 100000);
            return shows(all, "Mia");
        }, 5000));
    }

    @Test
    public void anEventStartingAtHalfPastNoonShowsItsStartAsPm() throws Exception {
        // e1 "Team offsite" (alice's event, alice and bob invited), made on 14 June 2026, runs from 12:30 that day
        task("e1").addProperty("created", "2026-06-14 12:30:00");
        // The task's created time is set in the server's data before login, so the app fetches the
        // edited value.
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        ActivityLauncher.openActionDetail("e1", driver.current());
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity
                && shows(driver.current(), "You are done"), 10000));
        ((ListView) driver.current().findViewById(R.id.flatview_lv_doers)).getChildAt(0).performClick();
        tapInDialog("Change schedule date");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBChangeDueDateActivity, 5000));
        String shown = ((TextView) driver.current().findViewById(R.id.changeduedate_tv_date)).getText().toString();
        // The noon hour must be shown as 12:30 pm in 12-hour form, not as an am time.
        assertTrue(shown, shown.startsWith("Due - 12:30 pm - "));
    }

    @Test
    public void qualitySearchOffersTheQualitiesOfAlicesTasks() throws Exception {
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        // Feeds the menu handler a RoboMenuItem carrying the create action's id instead of opening
        // the overflow menu.
        driver.current().onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateNewActivity, 5000));
        driver.current().findViewById(R.id.b_task).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateTaskActivity
                && driver.current().findViewById(R.id.create_tv_searchquality) != null, 5000));
        Activity form = driver.current();
        form.findViewById(R.id.create_tv_searchquality).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBQualitySearchActivity
                && shows(driver.current(), "Refunds tested"), 5000));
        Activity search = driver.current();
        assertTrue(shows(search, "Card payments tested"));
        assertTrue(shows(search, "Test the payment flow"));

        // Clicks the found label itself, not a clickable ancestor, which is enough to select the
        // quality in the expandable list.
        find(search.findViewById(R.id.qualitysearch_elv), "Refunds tested").performClick();
        driver.run(300);
        assertEquals(View.VISIBLE, search.findViewById(R.id.qualitysearch_tv_add).getVisibility());
        // One selection reports its count against the cap shown on screen.
        assertTrue(shows(search, "1 of at most 20 qualities chosen"));

        search.findViewById(R.id.qualitysearch_tv_add).performClick();
        // Adding returns to the same form instance, which now lists the chosen quality.
        assertTrue(driver.waitFor(() -> driver.current() == form && shows(form, "Refunds tested"), 5000));
    }

    @Test
    public void theOtherDoersChecklistShowsTheirChecks() throws Exception {
        openM11("bob@example.com", "You are in progress");
        // alice, the other doer, ticks "Card payments tested" for her date on her own device
        task("m11").getAsJsonArray("doer_dates").get(1).getAsJsonObject().getAsJsonArray("checked").add("1");
        // The tick is added to the server's data after the screen loaded, so the app sees it only
        // when it refetches after a doer is picked below.
        TextView line = screen.findViewById(R.id.flatview_tv_qualitytext);
        ((Spanned) line.getText()).getSpans(0, 3, ClickableSpan.class)[0].onClick(line);
        // The first clickable span within the first three characters of the quality line opens a
        // list dialog of doers.
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        ListView doers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Alice Archer", doers.getAdapter().getItem(1));
        // Position 1, with id 1, selects the second entry, which was checked to be alice.
        doers.performItemClick(doers.getChildAt(1), 1, 1);
        // Both the header naming the doer and the checkbox state must appear, since they can
        // update at different times.
        assertTrue("" + AppDriver.texts(screen), driver.waitFor(() -> shows(screen, "Alice Archer to meet these 2 qualities")
                && ((CheckBox) find(screen.findViewById(R.id.flatview_lst_details), "Card payments tested")).isChecked(), 10000));
        // hers to tick, not bob's
        assertFalse(find(screen.findViewById(R.id.flatview_lst_details), "Card payments tested").isEnabled());
    }

    @Test
    public void tickingAQualityChecksItForBobsDate() throws Exception {
        openM11("alice@example.com", "Bob is in progress");
        // The doer whose checklist the poster sees is bob, so the poster may tick it.
        CheckBox card = (CheckBox) find(screen.findViewById(R.id.flatview_lst_details), "Card payments tested");
        assertTrue(card.isEnabled());
        card.performClick();
        // Exact string comparison, so a duplicate or any extra entry in checked also fails.
        assertTrue(driver.waitFor(() -> bobsDate().getAsJsonArray("checked").toString().equals("[\"1\"]"), 5000));
    }

    @Test
    public void refreshingTheSubtasksListsEachSubtaskOnce() throws Exception {
        // 40 subtasks: more pages than the screen asks for while the list fills it
        JsonObject subtask = task("s1");
        // Copies s1 under uids s2 to s40, giving 40 subtasks. deepCopy keeps each copy separate,
        // so changing its uid leaves s1 intact.
        for (int i = 2; i <= 40; i++) {
            JsonObject copy = subtask.deepCopy();
            copy.addProperty("uid", "s" + i);
            driver.server.data().getAsJsonArray("tasks").add(copy);
        }
        openM11("alice@example.com", "Bob is in progress");
        tap(screen.findViewById(R.id.flatview_lst_details), "See subtasks - 40");
        ListView subtasks = screen.findViewById(R.id.flatview_subtask_list);
        assertTrue(driver.waitFor(() -> shows(screen, "Test the refunds"), 5000));
        // Lets the page loads that fill the list finish before the refresh starts.
        driver.run(1000);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) screen.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof com.torderel.android.ui.fragment.SubtaskListFragment)
                .findFirst().get()).onRefresh();
        // Waits for the refresh to reload the pages.
        driver.run(1000);
        java.util.Set<String> uids = new java.util.HashSet<>();
        // Every MessageSummary row's uid goes into the set, and add returns false on a repeat,
        // failing the assertion. Rows of any other type are skipped.
        for (int i = 0; i < subtasks.getAdapter().getCount(); i++) {
            Object row = subtasks.getAdapter().getItem(i);
            if (row instanceof com.torderel.android.model.MessageSummary) {
                assertTrue(uids.add(((com.torderel.android.model.MessageSummary) row).getMessageUid()));
            }
        }
    }
}
