/*
 * Drives the app through Robolectric as a logged-in user: it opens the Teams list from the tab
 * screen, then team profiles and their member lists, and checks both the screens and the stub
 * server's JSON data afterwards. setUp launches the app, logs in and waits for the main tab
 * screen, and tearDown stops the server. openMyTeams stores the list screen in the list field, and
 * later steps use it to reach the team list again after a profile closes. Some tests edit the
 * server's data between taps so the app meets changes it did not make.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.ui.activity.AccessDeniedActivity;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs E1, E2 and E3: bob's teams, a team's profile and its members, as bob taps through them. */
@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

    /**
     * A new driver is built for each test in setUp; the tests use its server, its screens list,
     * its current screen and its run loop.
     */
    private AppDriver driver;
    /**
     * The team-list screen set by openMyTeams; null until that runs. Tests read the header from it
     * and reach the list again after a profile closes.
     */
    private Activity list;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.logIn("bob@example.com", "secret123");
        // Login finishes asynchronously, so this polls for up to ten seconds until the main tab
        // screen is current; every test starts from there.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        // Stops the server started with the driver so it does not outlive the test.
        driver.server.stop();
    }

    /**
     * Scans the server's teams array for the uid and returns that object; tests edit or remove it
     * to change what the server holds. If no team matches, for example t4 after it is removed, the
     * test fails with an AssertionError.
     */
    private JsonObject team(String uid) {
        for (JsonElement e : driver.server.data().getAsJsonArray("teams")) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no team " + uid);
    }

    /** More tab → Teams, until the first page is shown. */
    private RecyclerView openMyTeams() throws Exception {
        Activity main = driver.current();
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        main.findViewById(R.id.rlTeams).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MoreTabActivity, 5000));
        list = driver.current();
        RecyclerView rows = list.findViewById(R.id.rv_nav_filter_team_list_frag);
        // The footer is one of the rows (eleven rows for ten teams in myTeamsPageInNameOrder), so
        // a count above 1 means at least one team row has loaded.
        assertTrue(driver.waitFor(() -> rows.getAdapter().getItemCount() > 1, 5000));
        return rows;
    }

    /** Draws the screen once, as the display does each frame (the member list sizes itself when drawn). */
    private void draw(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        // Renders the decor view into a throwaway bitmap; Math.max(1, …) keeps it at least 1x1,
        // because Bitmap.createBitmap rejects a zero width or height, which a view has before
        // layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
        driver.run(100);
    }

    /** Scrolls the list until a row with the text is shown; says whether one is. */
    private boolean scrollTo(RecyclerView rows, String text) throws Exception {
        // Scrolls one position at a time from the top and stops as soon as the text shows. The
        // bound is read again on each pass, so rows added by paging during the scroll are reached
        // too. Returns false if the last position passes without a match.
        for (int p = 0; p < rows.getAdapter().getItemCount() && !shows(rows, text); p++) {
            rows.scrollToPosition(p);
            driver.run(50);
        }
        return shows(rows, text);
    }

    /** Whether a text is shown under the view (a mute icon may precede a team's name). */
    private static boolean shows(View view, String text) {
        // Texts are trimmed and then compared exactly, so "  Accounts", with the leading spaces of
        // a muted row, still matches "Accounts", while part of a name does not.
        return textsOf(view).stream().anyMatch(t -> t.trim().equals(text));
    }

    /** Taps the shown row that carries the text. */
    private void tapRow(ViewGroup rows, String text) throws Exception {
        // Lets pending work run, then brings the row into view: a RecyclerView is scrolled to it,
        // and any other group is drawn once through its screen.
        driver.run(100);
        if (rows instanceof RecyclerView) {
            scrollTo((RecyclerView) rows, text);
        } else {
            draw((Activity) rows.getContext());
        }
        // Only attached children are searched, so the row must be on screen after the step above.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (shows(row, text)) {
                // A ListView reports taps through its item-click listener, so the adapter position
                // is rebuilt from the first visible position plus the child index. For example,
                // child 2 with position 5 first visible is item 7.
                if (rows instanceof ListView) {
                    ListView lv = (ListView) rows;
                    int position = lv.getFirstVisiblePosition() + i;
                    lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
                } else {
                    row.performClick();
                }
                return;
            }
        }
        // The failure lists every shown text in the group, so the message tells what was on screen
        // instead.
        throw new AssertionError("no row " + text + " in " + textsOf(rows));
    }

    /**
     * Waits until a profile screen is current and its name field equals the name, so a profile of
     * another team, or one whose name has not yet been set, does not count.
     */
    private TeamProfileActivity openTeam(RecyclerView rows, String name) throws Exception {
        tapRow(rows, name);
        assertTrue(driver.waitFor(() -> driver.current() instanceof TeamProfileActivity
                && name.equals(((TextView) driver.current().findViewById(R.id.txtTeamName)).getText().toString()), 5000));
        return (TeamProfileActivity) driver.current();
    }

    /** Taps the option with the label in the shown menu dialog. */
    private void tapOption(String label) throws Exception {
        // The latest dialog Robolectric recorded is the menu that the previous tap opened. The
        // label is a TextView, and the click goes to its parent view.
        Dialog menu = ShadowDialog.getLatestDialog();
        View option = findText(menu.getWindow().getDecorView(), label);
        ((View) option.getParent()).performClick();
        driver.run(100);
    }

    /** The shown texts under a view, in view order. */
    private static List<String> textsOf(View view) {
        // Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
        // children, and empty texts are left out.
        List<String> out = new java.util.ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the text. Unlike textsOf,
     * it also looks inside hidden views and does not trim. Returns null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The back key on a screen: it closes, the one below shows again. */
    private void back(Activity screen) throws Exception {
        // The screen is also removed from the driver's screen list, and pending work then runs so
        // the screen below can resume.
        screen.onBackPressed();
        driver.screens.remove(screen);
        driver.run(100);
    }

    /**
     * Presses the positive button of the latest dialog, which must be a support AlertDialog, such
     * as the confirmation for removing a member or leaving a team.
     */
    private void confirm() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myTeamsPageInNameOrder() throws Exception {
        RecyclerView rows = openMyTeams();
        // Ten teams and the footer; the header counts all twelve.
        assertEquals(11, rows.getAdapter().getItemCount());
        assertEquals("Teams - 12", ((TextView) list.findViewById(R.id.txtAboutTeams)).getText().toString());
        List<String> shown = textsOf(rows);
        // Rows are in name order, so the first shown text is the alphabetically first team.
        assertEquals("Accounts", shown.get(0));
        assertTrue(shown.contains("You are an admin"));

        // Scrolling to position 10 loads more rows until the adapter count reaches 12; the row at
        // 11 then shows Platform.
        rows.scrollToPosition(10);
        assertTrue(driver.waitFor(() -> rows.getAdapter().getItemCount() == 12, 5000));
        rows.scrollToPosition(11);
        driver.run(200);
        assertTrue(textsOf(rows).contains("Platform"));
    }

    @Test
    public void teamProfileShowsEightMembersThenAllOfThem() throws Exception {
        TeamProfileActivity profile = openTeam(openMyTeams(), "Design Guild");
        ListView members = profile.findViewById(R.id.lvTeamMembers);
        // The profile's inline list holds eight of the team's ten members; the see-all row shows
        // all ten.
        assertEquals(8, members.getAdapter().getCount());
        assertEquals("Department", ((TextView) profile.findViewById(R.id.txtTeamType)).getText().toString());
        assertTrue(AppDriver.texts(profile).contains("Created by Bob Baker"));
        assertTrue(AppDriver.texts(profile).contains("10 members"));

        View seeAll = profile.findViewById(R.id.rlSeeAllTeamMembers);
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        seeAll.performClick();
        // rvTeamMembers is polled until it exists, because the tap on see-all is what brings it
        // in.
        assertTrue(driver.waitFor(() -> profile.findViewById(R.id.rvTeamMembers) != null, 5000));
        RecyclerView all = profile.findViewById(R.id.rvTeamMembers);
        assertTrue(driver.waitFor(() -> all.getAdapter().getItemCount() == 10, 5000));
        assertTrue(scrollTo(all, "Mia Moss"));

        // Message the team: no chat yet, so a new, empty one opens for the team.
        back(profile);
        // After back, the list field still holds the team-list screen, so the profile is reopened
        // from its RecyclerView.
        TeamProfileActivity again = openTeam(list.findViewById(R.id.rv_nav_filter_team_list_frag), "Design Guild");
        again.findViewById(R.id.ll_message).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 5000));
        // The chat screen learns from intent extras which team it is for and that no chat exists
        // yet.
        assertEquals("Design Guild", driver.current().getIntent().getStringExtra("Team_name"));
        assertTrue(driver.current().getIntent().getBooleanExtra("empty_chat", false));
    }

    @Test
    public void teamsChangedElsewhereFollowTheServer() throws Exception {
        RecyclerView rows = openMyTeams();
        // Brand was deleted after the list was loaded: its profile says access denied and closes.
        driver.server.data().getAsJsonArray("teams").remove(team("t4"));
        tapRow(rows, "Brand");
        assertTrue(driver.waitFor(() -> driver.current() instanceof AccessDeniedActivity, 5000));
        // Every TeamProfileActivity still in the screen list must be finishing, so the denied
        // profile has closed itself.
        assertTrue(driver.screens.stream().filter(a -> a instanceof TeamProfileActivity).allMatch(Activity::isFinishing));

        // Growth is muted from another device while its profile is open here (that freeze is
        // over): muting it here is refused as already done, and the switch follows the server.
        driver.screens.removeIf(a -> a != list && !(a instanceof WBTabAnimationActivity));
        // Every screen except the list and the tab screen was cleared from driver.screens just
        // above, so Growth's profile opens from the list.
        TeamProfileActivity growth = openTeam(rows, "Growth");
        SwitchCompat mute = growth.findViewById(R.id.switch_mute);
        assertFalse(mute.isChecked());
        // Puts mutes {"102": {muted: 1, changed_at: 0}} on team t9, keyed by user id 102, as the
        // server's answer to the coming tap will find it.
        JsonObject mutes = new JsonObject();
        JsonObject muted = new JsonObject();
        muted.addProperty("muted", 1);
        muted.addProperty("changed_at", 0);
        mutes.add("102", muted);
        team("t9").add("mutes", mutes);
        mute.performClick();
        // The mute request shows a progress dialog; once that dialog is no longer showing, the
        // server's answer has been handled.
        assertTrue(driver.waitFor(() -> !((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).isShowing(), 5000));
        assertTrue(mute.isChecked());
        // changed_at still 0 shows the server kept the earlier mute rather than recording a new
        // one.
        assertEquals(0L, team("t9").getAsJsonObject("mutes").getAsJsonObject("102").get("changed_at").getAsLong());
    }

    @Test
    public void appreciateAndMuteReachTheServerAndComeBack() throws Exception {
        RecyclerView rows = openMyTeams();
        TeamProfileActivity profile = openTeam(rows, "Accounts");
        TextView count = profile.findViewById(R.id.txtTeamAppreciations);
        assertEquals("1", count.getText().toString());
        profile.findViewById(R.id.ll_appreciate).performClick();
        // Waits until the server's appreciations array grows from one to two, then checks that the
        // shown count followed.
        assertTrue(driver.waitFor(() -> team("t3").getAsJsonArray("appreciations").size() == 2, 5000));
        assertEquals("2", count.getText().toString());

        SwitchCompat mute = profile.findViewById(R.id.switch_mute);
        assertFalse(mute.isChecked());
        mute.performClick();
        // Team t3 has no mutes key until this mute reaches the server.
        assertTrue(driver.waitFor(() -> team("t3").has("mutes"), 5000));
        TextView muteMessage = profile.findViewById(R.id.txtMuteTeamMessage);
        assertTrue(driver.waitFor(() -> muteMessage.getVisibility() == View.VISIBLE, 5000));
        assertTrue(muteMessage.getText().toString().contains("12 hours"));
        // Frozen: a touch on the switch is consumed.
        assertTrue(mute.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        // Opened again, from the server: appreciated, muted; the list shows the mute icon.
        back(profile);
        // After the mute, the row's text is the name with two leading spaces, where the icon sits.
        // textsOf does not trim, so this checks that exact text.
        assertTrue(textsOf(rows).contains("  Accounts"));
        TeamProfileActivity again = openTeam(rows, "Accounts");
        // Both the count and the unappreciate control come from the reopened profile's own load.
        assertEquals("2", ((TextView) again.findViewById(R.id.txtTeamAppreciations)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_unappreciate).getVisibility());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_mute)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.txtMuteTeamMessage).getVisibility());
    }

    @Test
    public void creatorMakesAnAdminAndRemovesAMemberThenBobLeavesATeam() throws Exception {
        RecyclerView rows = openMyTeams();
        TeamProfileActivity profile = openTeam(rows, "Design Guild");
        ListView members = profile.findViewById(R.id.lvTeamMembers);

        // Tapping a member row opens a menu dialog, and tapOption picks from it.
        tapRow(members, "Erin Evans");
        tapOption("Make team admin");
        // Member 105's value in t2's members map becomes 2, after which a row shows the Team admin
        // label.
        assertTrue(driver.waitFor(() -> team("t2").getAsJsonObject("members").get("105").getAsInt() == 2, 5000));
        driver.run(200);
        assertTrue(textsOf(members).contains("Team admin"));

        tapRow(members, "Frank Ford");
        tapOption("Remove from team");
        confirm();
        // The removal asks for confirmation first. After it, key 106 leaves the server's map and
        // the shown count drops from ten to nine.
        assertTrue(driver.waitFor(() -> !team("t2").getAsJsonObject("members").has("106"), 5000));
        driver.run(200);
        assertFalse(textsOf(members).contains("Frank Ford"));
        assertTrue(AppDriver.texts(profile).contains("9 members"));

        back(profile);
        TeamProfileActivity accounts = openTeam(rows, "Accounts");
        // Leaving also needs confirmation. The test then waits for key 102 to leave t3's members
        // and for the profile to finish.
        accounts.findViewById(R.id.btn_exit_team).performClick();
        confirm();
        assertTrue(driver.waitFor(() -> !team("t3").getAsJsonObject("members").has("102"), 5000));
        assertTrue(driver.waitFor(accounts::isFinishing, 5000));
        driver.run(200);
        // Back on the list, the header drops from 12 to 11 and the team that was left no longer
        // shows.
        assertEquals("Teams - 11", ((TextView) list.findViewById(R.id.txtAboutTeams)).getText().toString());
        assertFalse(shows(rows, "Accounts"));
    }
}
