/*
 * Robolectric UI tests that drive the app through AppDriver. Each test starts from the logged-in
 * main screen that setUp reaches, finds views by id, and polls with driver.waitFor until lists,
 * counts or screens reach the expected state. The helper rows counts list items that share the
 * first item's view type, and shows searches the texts AppDriver collects. The helpers rowWithText
 * and countBeside scan the filter drawer's visible rows, and tearDown stops the driver's server
 * after every test.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.filterpanel.FilterPanelFragment;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs B4, B5, B6: the work list, the events list and the filter drawer with its counts. */
@RunWith(RobolectricTestRunner.class)
public class WorkAndEventListsTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.logIn("alice@example.com", "secret123");
        // The login completes asynchronously, so every test waits until the main tab activity is
        // current before touching its views.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        // Stops the server the driver started, so each test begins with a fresh one.
        driver.server.stop();
    }

    private static boolean shows(Activity activity, String text) {
        // Matches substrings, so a search for a short label also hits any longer text that
        // contains it.
        return AppDriver.texts(activity).stream().anyMatch(t -> t.contains(text));
    }

    /** Rows of the list (the load-more footer not counted). */
    private static int rows(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int n = 0;
        // Counts items whose view type equals item 0's, so the first item must be a normal row.
        // With 11 items where the last is a footer of another type, the result is 10; an empty
        // adapter gives 0 because the loop never runs.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == adapter.getItemViewType(0)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void workListShowsSeededTasksAndPagesOnScroll() throws Exception {
        Activity main = driver.current();
        RecyclerView list = main.findViewById(R.id.rv_listings);
        // Waits on the raw item count, which may include the footer, so the first page has arrived
        // before the exact row count is checked.
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() >= 10, 10000));
        assertEquals(10, rows(list));
        assertTrue(shows(main, "Test the payment flow"));
        // alice's started task: its status line reads as the doer's status is named
        assertTrue(shows(main, "You are in progress"));

        // Scrolling to the last item, the footer, is what asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // 13: with "Run the launch survey" (m15) and the subtask "Test the refunds" (s1), the oldest
        assertTrue(driver.waitFor(() -> rows(list) == 13, 10000));
        // Scrolls back to an item of the second page and lets layout run, so its row is bound and
        // its text can be found.
        list.scrollToPosition(10);
        driver.run(200);
        assertTrue(shows(main, "Prepare the release notes"));
        // Muted work and work alice cannot read stay out of the list.
        assertFalse(shows(main, "Archive old tickets"));
        assertFalse(shows(main, "Sort my own notes"));
    }

    @Test
    public void subtaskRowNamesItsParent() throws Exception {
        RecyclerView list = driver.current().findViewById(R.id.rv_listings);
        assertTrue(driver.waitFor(() -> rows(list) == 10, 10000));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // among alice's oldest: the subtask "Test the refunds" of "Test the payment flow"
        assertTrue(driver.waitFor(() -> rows(list) == 13, 10000));
        list.scrollToPosition(12);
        driver.run(200);
        View subtask = null;
        // Only attached children are searched, which is why the list was first scrolled to item
        // 12; the last matching child wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = list.getChildAt(i).findViewById(R.id.wb_work_txt_subject);
            if (subject != null && "Test the refunds".contentEquals(subject.getText())) {
                subtask = list.getChildAt(i);
            }
        }
        // isShown is true only if the view and all its ancestors are visible, so the parent line
        // must really be on screen.
        assertTrue(subtask.findViewById(R.id.tv_wb_work_heirarchy_parent).isShown());
        assertEquals("Test the payment flow", ((TextView) subtask.findViewById(R.id.wb_work_txt_parent_subject)).getText().toString());
    }

    @Test
    public void drawerFilterNarrowsWorkListAndShowsCounts() throws Exception {
        WBTabAnimationActivity main = (WBTabAnimationActivity) driver.current();
        RecyclerView list = main.findViewById(R.id.rv_listings);
        assertTrue(driver.waitFor(() -> rows(list) == 10, 10000));

        ((DrawerLayout) main.findViewById(R.id.tabanim_drawer)).openDrawer(Gravity.LEFT);
        // The panel is looked up by a tag equal to its class's simple name.
        FilterPanelFragment panel = (FilterPanelFragment) main.getSupportFragmentManager()
                .findFragmentByTag(FilterPanelFragment.class.getSimpleName());
        ExpandableListView filters = panel.getView().findViewById(R.id.lvExp);
        String created = main.getString(R.string.filter_work_status_created);
        // "All work" is open by default; its "Created" row counts alice's three open, unstarted tasks.
        assertTrue(driver.waitFor(() -> "3".equals(countBeside(filters, created)), 10000));

        // getPositionForView maps the visible row to the flat position and id that
        // performItemClick needs.
        View row = rowWithText(filters, created);
        int position = filters.getPositionForView(row);
        filters.performItemClick(row, position, filters.getItemIdAtPosition(position));

        // Newest first: m10, m3, m1.
        assertTrue(driver.waitFor(() -> rows(list) == 3 && shows(main, "Tidy the wiki"), 10000));
        assertTrue(shows(main, "Update the build scripts"));
        assertFalse(shows(main, "Review the #design mock-ups"));
    }

    @Test
    public void eventsListFromMoreTabShowsEvents() throws Exception {
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(R.id.rlEvents).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MoreTabActivity, 5000));
        Activity events = driver.current();
        RecyclerView list = events.findViewById(R.id.rv_listings);
        assertTrue(driver.waitFor(() -> rows(list) == 2, 10000));
        assertTrue(shows(events, "Team offsite"));
        assertTrue(shows(events, "Quarterly review"));
        assertFalse(shows(events, "Prepare the release notes"));
    }

    /** Turning the device re-creates the screen: its drawer holds one set of panels, not two. */
    @Test
    public void turningTheScreenKeepsOneSetOfDrawerPanels() throws Exception {
        // Builds a second instance of the main screen from the current intent and runs it through
        // setup, so recreate acts on a controller the test owns.
        ActivityController<WBTabAnimationActivity> screen = Robolectric
                .buildActivity(WBTabAnimationActivity.class, driver.current().getIntent()).setup();
        screen.recreate();
        driver.run(500);
        int panels = 0;
        for (Fragment panel : screen.get().getSupportFragmentManager().getFragments()) {
            // Counts fragments placed in the navigation frame container; a recreate that added
            // panels again would push the count above three.
            panels += panel.getId() == R.id.nav_fragment_frame ? 1 : 0;
        }
        assertEquals(3, panels);
    }

    private static View rowWithText(ExpandableListView filters, String label) {
        // Scans only the rows currently laid out, so rows of a collapsed group are not found.
        for (int i = 0; i < filters.getChildCount(); i++) {
            View row = filters.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_filter_child);
            if (title != null && label.contentEquals(title.getText())) {
                return row;
            }
        }
        throw new AssertionError("no filter row " + label);
    }

    private static String countBeside(ExpandableListView filters, String label) {
        // Returns null while the row is not shown yet, which keeps the waitFor predicate polling
        // until the count appears.
        for (int i = 0; i < filters.getChildCount(); i++) {
            View row = filters.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_filter_child);
            TextView count = row.findViewById(R.id.tv_filter_header_count);
            if (title != null && count != null && label.contentEquals(title.getText())) {
                // trim strips spaces around the count so it can equal a bare "3".
                return count.getText().toString().trim();
            }
        }
        return null;
    }
}
