/*
 * Robolectric tests of two screens reached from the More tab with alice signed in. The first
 * covers secure contacts, with its search and its circles tab; the second covers the trash and
 * restoring an item from its task screen. openFromMoreTab turns the main pager to its third page
 * and taps a row, and rows reads a ListView's items as strings. The trash test ends on the work
 * list and checks that the restored task comes back there after a refresh.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.sc.presentation.ui.activities.SecureContactsActivity;
import com.torderel.android.trash.TrashActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs D8 and D9: secure contacts with their circles, and the trash. */
@RunWith(RobolectricTestRunner.class)
public class SecureContactsAndTrashTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.logIn("alice@example.com", "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    /** Opens a row of the More tab, as a user does. */
    private Activity openFromMoreTab(int rowId, Class<? extends Activity> screen) throws Exception {
        // Page 2 is the More tab. The 500 ms run lets it lay out before the row is tapped, and the
        // activity returned is the new screen.
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(rowId).performClick();
        assertTrue(driver.waitFor(() -> screen.isInstance(driver.current()), 5000));
        return driver.current();
    }

    /**
     * The text of each adapter item, by its toString, in adapter order. The result is empty while
     * no adapter is set, so polling can call it early.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.add(list.getAdapter().getItem(i).toString());
            }
        }
        return out;
    }

    @Test
    public void secureContactsListSearchAndCircleMembers() throws Exception {
        Activity screen = openFromMoreTab(R.id.rl_secure_contacts, SecureContactsActivity.class);
        ListView users = screen.findViewById(R.id.user_list);
        assertTrue(driver.waitFor(() -> rows(users).size() == 3, 10000));
        // Three secure contacts, in this order.
        assertEquals(List.of("Bob Baker", "Carol Cole", "Dave Dunn"), rows(users));

        // The search box in the toolbar filters the loaded contacts.
        Toolbar toolbar = screen.findViewById(R.id.tabanim_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The true submits the query, and the 100 ms run lets the filter apply, which leaves one
        // match for car.
        search.setQuery("car", true);
        driver.run(100);
        assertEquals(List.of("Carol Cole"), rows(users));

        // The circles tab: a tap on a circle fetches and shows its members.
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        ExpandableListView circles = screen.findViewById(R.id.circle_list);
        // Two circles once the adapter is set; the 200 ms run lets their rows draw.
        assertTrue(driver.waitFor(() -> circles.getExpandableListAdapter() != null
                && circles.getExpandableListAdapter().getGroupCount() == 2, 10000));
        driver.run(200);
        assertTrue(AppDriver.texts(screen).contains("Release crew"));
        assertTrue(AppDriver.texts(screen).contains("2 Participants"));
        View group = circles.getChildAt(0);
        // A click on group 0 expands it and fetches its members.
        circles.performItemClick(group, 0, circles.getItemIdAtPosition(0));
        assertTrue(driver.waitFor(() -> circles.isGroupExpanded(0), 10000));
        driver.run(200);
        assertTrue(AppDriver.texts(screen).contains("Dave Dunn"));

        // A member's row opens that user's profile.
        View member = circles.getChildAt(2);
        // Child 2 is the third visible row, under the expanded first group. getPositionForView
        // turns it into the flat position that performItemClick needs.
        int position = circles.getPositionForView(member);
        circles.performItemClick(member, position, circles.getItemIdAtPosition(position));
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity, 5000));
        assertEquals("dave", driver.current().getIntent().getStringExtra("user_alias"));
    }

    @Test
    public void trashListsTrashedWorkAndRestoringItBringsItBackToTheWorkList() throws Exception {
        Activity main = driver.current();
        RecyclerView work = main.findViewById(R.id.rv_listings);
        // The work list has to be loaded before the test checks that the trashed task is missing
        // from it.
        assertTrue(driver.waitFor(() -> work.getAdapter().getItemCount() >= 10, 10000));
        assertFalse(AppDriver.texts(main).contains("Draft the old budget"));

        Activity trash = openFromMoreTab(R.id.rl_trash, TrashActivity.class);
        RecyclerView list = trash.findViewById(R.id.rv_listings);
        // One trashed item, and a live task is not among the trash rows.
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        driver.run(200);
        assertTrue(AppDriver.texts(trash).contains("Draft the old budget"));
        assertFalse(AppDriver.texts(trash).contains("Prepare the release notes"));

        list.getChildAt(0).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        // The trash row opens the task with its message id and with the from-trash-list flag set.
        assertEquals("m14", driver.current().getIntent().getStringExtra("Message_ID"));
        assertTrue(driver.current().getIntent().getBooleanExtra("from-trash-list", false));

        // The task's own more menu offers Restore; it closes the task and the trash row goes.
        Activity task = driver.current();
        ListView thread = task.findViewById(R.id.flatview_lst_details);
        // The user scrolls past the thread's header to the task's row and taps its more button.
        assertTrue(driver.waitFor(() -> {
            // The selection is set again on every poll, so the task's row scrolls into view once
            // the thread has loaded.
            thread.setSelection(thread.getHeaderViewsCount());
            return moreButton(thread) != null;
        }, 10000));
        moreButton(thread).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(clickRow(menu.getWindow().getDecorView(), "Restore"));
        // Restore closes the task and returns to the trash, which is now empty.
        assertTrue(driver.waitFor(() -> driver.current() == trash, 10000));
        driver.run(200);
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(AppDriver.texts(trash).contains("Draft the old budget"));

        trash.onBackPressed();
        assertTrue(driver.waitFor(() -> driver.current() == main, 5000));
        // A pull on the work list reloads it (the listener a pull gesture calls).
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is the private field of the support SwipeRefreshLayout that holds its refresh
        // listener; calling onRefresh on it does what a pull would.
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.work_swipe_container))).onRefresh();
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("Draft the old budget"), 10000));
    }

    /**
     * The first shown more button among the thread's laid-out rows, or null while there is none.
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

    /** Taps the option row whose label is the text. */
    private static boolean clickRow(View view, String text) {
        // Matches the text exactly, then climbs from the label to the first ancestor with a click
        // listener and taps it. Returns the result of performClick, which is true when a listener
        // ran, and returns false when no label in the tree matches.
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
}
