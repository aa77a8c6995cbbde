package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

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
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        main.findViewById(rowId).performClick();
        assertTrue(driver.waitFor(() -> screen.isInstance(driver.current()), 5000));
        return driver.current();
    }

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
        assertEquals(List.of("Bob Baker", "Carol Cole", "Dave Dunn"), rows(users));

        // The search box in the toolbar filters the loaded contacts.
        Toolbar toolbar = screen.findViewById(R.id.tabanim_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("car", true);
        driver.run(100);
        assertEquals(List.of("Carol Cole"), rows(users));

        // The circles tab: a tap on a circle fetches and shows its members.
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        ExpandableListView circles = screen.findViewById(R.id.circle_list);
        assertTrue(driver.waitFor(() -> circles.getExpandableListAdapter() != null
                && circles.getExpandableListAdapter().getGroupCount() == 2, 10000));
        driver.run(200);
        assertTrue(AppDriver.texts(screen).contains("Release crew"));
        assertTrue(AppDriver.texts(screen).contains("2 Participants"));
        View group = circles.getChildAt(0);
        circles.performItemClick(group, 0, circles.getItemIdAtPosition(0));
        assertTrue(driver.waitFor(() -> circles.isGroupExpanded(0), 10000));
        driver.run(200);
        assertTrue(AppDriver.texts(screen).contains("Dave Dunn"));

        // A member's row opens that user's profile.
        View member = circles.getChildAt(2);
        int position = circles.getPositionForView(member);
        circles.performItemClick(member, position, circles.getItemIdAtPosition(position));
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity, 5000));
        assertEquals("dave", driver.current().getIntent().getStringExtra("user_alias"));
    }

    @Test
    public void trashListsTrashedWorkAndATapOpensItFromTheTrash() throws Exception {
        Activity main = driver.current();
        RecyclerView work = main.findViewById(R.id.rv_listings);
        assertTrue(driver.waitFor(() -> work.getAdapter().getItemCount() >= 10, 10000));
        assertFalse(AppDriver.texts(main).contains("Draft the old budget"));

        Activity trash = openFromMoreTab(R.id.rl_trash, TrashActivity.class);
        RecyclerView list = trash.findViewById(R.id.rv_listings);
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000));
        driver.run(200);
        assertTrue(AppDriver.texts(trash).contains("Draft the old budget"));
        assertFalse(AppDriver.texts(trash).contains("Prepare the release notes"));

        list.getChildAt(0).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        assertEquals("m14", driver.current().getIntent().getStringExtra("Message_ID"));
        assertTrue(driver.current().getIntent().getBooleanExtra("from-trash-list", false));
    }
}
