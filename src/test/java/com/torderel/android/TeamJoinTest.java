/*
 * Robolectric tests of team membership flows: inviting a user, creating a team with members,
 * refusing bad team names on the form, and handling invitations and requests from the dashboard.
 * Each test logs in through a helper that waits for the tab screen, then moves by clicking views
 * by id or by exact text. It checks both the screen texts and the teams and team_requests arrays
 * in driver.server.data(). tapRow picks an item click for a ListView and a plain click for a
 * RecyclerView row. rows unwraps a header adapter so that counts cover only real rows.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.ui.activity.CreateEventActivity;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs E4, E5 and E6: invite to a team, create a team, team requests and invitations. */
@RunWith(RobolectricTestRunner.class)
public class TeamJoinTest {

    /**
     * Rebuilt by setUp for every test, together with the server that the lookups below read.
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

    private Activity logIn(String email) throws Exception {
        driver.logIn(email, "secret123");
        // Returns the tab screen, which the navigation helpers take as their starting point.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        return driver.current();
    }

    private Activity moreTab(Activity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        // The page switch has no animation, and this short run lets the page's views show before
        // the caller clicks them.
        driver.run(500);
        return main;
    }

    /** More tab → Teams: the list of my teams, once it shows the named one. */
    private RecyclerView openMyTeams(Activity main, String shown) throws Exception {
        moreTab(main).findViewById(R.id.rlTeams).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof MoreTabActivity, 5000));
        RecyclerView rows = driver.current().findViewById(R.id.rv_nav_filter_team_list_frag);
        // Waiting for the named team confirms that the list has loaded, not just that the activity
        // opened.
        assertTrue(driver.waitFor(() -> findText(rows, shown) != null, 5000));
        return rows;
    }

    /**
     * Lookup by exact name that returns null when no team matches; the object returned is part of
     * the server's data.
     */
    private JsonObject team(String name) {
        for (JsonElement e : driver.server.data().getAsJsonArray("teams")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Matches rec_id as an int and returns null until the app has created that request.
     */
    private JsonObject request(int recId) {
        for (JsonElement e : driver.server.data().getAsJsonArray("team_requests")) {
            if (e.getAsJsonObject().get("rec_id").getAsInt() == recId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean shows(String text) {
        // Exact match against the screen's texts, so a longer text containing the phrase does not
        // count.
        return AppDriver.texts(driver.current()).contains(text);
    }

    /** Types the query in the toolbar's search box and submits it. */
    private void search(String query) throws Exception {
        // Takes the first SearchView in the window's tree; passing true submits the query as well
        // as setting it.
        SearchView box = find(driver.current().getWindow().getDecorView(), SearchView.class);
        box.setQuery(query, true);
        driver.run(100);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View view, Class<T> type) {
        // isInstance also accepts subclasses, so the first view of the type or any subtype wins,
        // depth-first.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // contentEquals compares the whole text, styled text included, so partial matches are
        // ignored.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    /** Taps the row of the list (a ListView or a RecyclerView) that shows the text. */
    private void tapRow(ViewGroup list, String text) throws Exception {
        driver.run(200);
        // Only rows that are currently laid out are children, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (findText(row, text) != null) {
                if (list instanceof ListView) {
                    ListView lv = (ListView) list;
                    // Child indexes start at the first visible row, so the adapter position adds
                    // that offset.
                    int position = lv.getFirstVisiblePosition() + i;
                    // performItemClick reaches the list's OnItemClickListener, which a click on
                    // the row view would not.
                    lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
                } else {
                    row.performClick();
                }
                driver.run(200);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the option with this label in the options dialog on top. */
    private void tapOption(String label) throws Exception {
        driver.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View option = findText(dialog.getWindow().getDecorView(), label);
        // Climbs from the label to the nearest view with a click listener, usually the option's
        // row.
        while (!option.hasOnClickListeners()) {
            option = (View) option.getParent();
        }
        option.performClick();
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A ListView with headers or footers wraps its adapter, and that wrapper's count includes
        // them; unwrapping leaves only the data rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Dashboard → team requests, once its rows are shown. */
    private ListView openTeamRequests(Activity main, int count) throws Exception {
        main.findViewById(R.id.b_team_requests).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof DashboardContainerActivity, 5000));
        ListView list = driver.current().findViewById(R.id.list);
        // The adapter may still be null, and the rows come in after the screen opens, so the test
        // waits for both a non-null adapter and the exact count.
        assertTrue(driver.waitFor(() -> rows(list) != null && rows(list).getCount() == count, 5000));
        driver.run(200);
        return list;
    }

    /** The row of the team request list that shows the text. */
    private View row(ListView list, String text) {
        // Searches only the rows on screen and fails with the screen's texts when none matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(driver.current()));
    }

    /**
     * Alice, Platform's creator, finds dave by name (bob, a member, is not offered) and invites
     * him; the screen says so and closes. Dave finds the invitation among his team requests and
     * joins.
     */
    @Test
    public void invitedUserJoinsFromTeamRequests() throws Exception {
        Activity main = logIn("alice@example.com");
        tapRow(openMyTeams(main, "Platform"), "Platform");
        assertTrue(driver.waitFor(() -> driver.current() instanceof TeamProfileActivity
                && driver.current().findViewById(R.id.ll_add_member).isShown(), 5000));
        driver.current().findViewById(R.id.ll_add_member).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateEventActivity, 5000));
        Activity invite = driver.current();

        // A query matching the users' addresses, submitted from the search box of the invite
        // screen.
        search("example");
        ListView users = invite.findViewById(R.id.lvUsers);
        // Everyone but alice has an example address; bob, a member, and carol, who asked to join,
        // are not listed.
        assertTrue(driver.waitFor(() -> rows(users) != null && rows(users).getCount() == 10, 5000));
        assertTrue(driver.waitFor(() -> shows("Dave Dunn"), 2000));
        assertFalse(shows("Bob Baker"));
        assertFalse(shows("Carol Cole"));
        tapRow(users, "Dave Dunn");
        invite.findViewById(R.id.llTeamMembersAdd).performClick();
        // The invitation is recorded as a new request that names the invited user's id.
        assertTrue(driver.waitFor(() -> request(4) != null, 5000));
        assertEquals("104", request(4).get("user").getAsString());
        assertTrue(driver.waitFor(() -> shows("Dave Dunn was invited to Platform."), 2000));
        // After showing its confirmation, the invite screen finishes by itself.
        assertTrue(driver.waitFor(invite::isFinishing, 3000));

        // Drops every tracked screen except main, so the next steps act on the tab screen.
        driver.screens.removeIf(a -> a != main);
        moreTab(main).findViewById(R.id.rlLogout).performClick();
        driver.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button confirms the logout, which ends on the startup screen.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 10000));
        // Dave verified his e-mail address before this (job A6).
        driver.server.data().getAsJsonArray("users").get(3).getAsJsonObject().addProperty("is_email_verification_pending", 0);

        // The invited user sees exactly one row among his team requests.
        ListView list = openTeamRequests(logIn("dave@example.com"), 1);
        View row = row(list, "Alice Archer invited you to join this team.");
        row.findViewById(R.id.btn_team_membership_request_accept).performClick();
        assertTrue(driver.waitFor(() -> shows("You joined Platform."), 5000));
        // Joining adds his id to the team's members and marks the request accepted.
        assertEquals(3, team("Platform").getAsJsonObject("members").get("104").getAsInt());
        assertEquals("accepted", request(4).get("state").getAsString());
    }

    /**
     * Bob, Content's creator, cancels his invitation to erin and deletes carol's request to join;
     * each row then shows its outcome and the stand-in keeps the new state.
     */
    @Test
    public void creatorCancelsAnInvitationAndDeletesARequest() throws Exception {
        ListView list = openTeamRequests(logIn("bob@example.com"), 2);
        // The row's more button opens the options dialog for that request.
        row(list, "You invited Erin Evans to join this team.").findViewById(R.id.btn_team_membership_request_more).performClick();
        tapOption("Cancel invitation");
        assertTrue(driver.waitFor(() -> shows("Invitation cancelled."), 5000));
        // The request keeps its record with a new state rather than being removed.
        assertEquals("cancelled", request(2).get("state").getAsString());

        row(list, "Carol Cole wants to join this team.").findViewById(R.id.btn_team_membership_request_more).performClick();
        tapOption("Delete request");
        assertTrue(driver.waitFor(() -> shows("Request deleted."), 5000));
        assertEquals("deleted", request(3).get("state").getAsString());
        // The deleted request does not add its sender to the team.
        assertFalse(team("Content").getAsJsonObject("members").has("103"));
    }

    /** Types the text into the field a key at a time, as a keyboard does (the field filters each key). */
    private static void type(TextView field, String text) {
        // Clears the field first, then appends one character at a time so the field's input
        // filtering runs on each key. The field must be an EditText for the cast to work.
        field.setText("");
        for (char c : text.toCharArray()) {
            ((android.widget.EditText) field).getText().append(c);
        }
    }

    /** Teams → Create new team → a type: the name form, as a user reaches it. */
    private Activity openTeamNameForm(Activity main) throws Exception {
        RecyclerView teams = openMyTeams(main, "Platform");
        Activity list = driver.current();
        list.findViewById(R.id.btnCreateNewTeam).performClick();
        // Team creation runs in the same activity class as the invite screen, told apart by its
        // views.
        assertTrue(driver.waitFor(() -> driver.current() instanceof CreateEventActivity, 5000));
        Activity create = driver.current();
        RecyclerView types = create.findViewById(R.id.list);
        // The type list loads after the screen opens, so the test waits for a type before tapping
        // it.
        assertTrue(driver.waitFor(() -> findText(types, "Project") != null, 5000));
        tapRow(types, "Project");
        // Choosing a type swaps in the name step; its field marks that step as ready.
        assertTrue(driver.waitFor(() -> create.findViewById(R.id.edtTeamName) != null, 5000));
        return create;
    }

    /**
     * Alice creates Rocket Lab, a project, with carol (her rapport) and bob (a contact), whom she
     * marks admin: the team is made with her as creator and shows in her teams.
     */
    @Test
    public void newTeamWithTwoMembersShowsInMyTeams() throws Exception {
        Activity main = logIn("alice@example.com");
        Activity create = openTeamNameForm(main);
        // The screen just below the creation form is the teams list, kept so the new team can be
        // checked there after creation.
        Activity list = driver.screens.get(driver.screens.size() - 2);
        type(create.findViewById(R.id.edtTeamName), "Rocket Lab");
        create.findViewById(R.id.llTeamNameNext).performClick();
        assertTrue(driver.waitFor(() -> create.findViewById(R.id.txtMemberCount) != null
                && shows("Rocket Lab") && shows("1 member"), 5000));

        create.findViewById(R.id.llAddMember).performClick();
        assertTrue(driver.waitFor(() -> create.findViewById(R.id.lv_rapports) != null && shows("Carol Cole")
                && shows("Bob Baker"), 5000));
        // Carol is picked from one list and bob from another, and both join the pending members.
        tapRow(create.findViewById(R.id.lv_rapports), "Carol Cole");
        tapRow(create.findViewById(R.id.lv_wittyUsers), "Bob Baker");
        create.findViewById(R.id.llTeamMemberNext).performClick();
        assertTrue(driver.waitFor(() -> shows("3 members"), 5000));
        // Tapping a member's row opens options, such as making them an admin.
        tapRow(create.findViewById(R.id.lvMemmbers), "Bob Baker");
        tapOption("Make admin");

        create.findViewById(R.id.btnCreateTeam).performClick();
        assertTrue(driver.waitFor(() -> team("Rocket Lab") != null, 5000));
        JsonObject members = team("Rocket Lab").getAsJsonObject("members");
        // Each member's value is compared as stored: the creator's, the admin's and the plain
        // member's differ.
        assertEquals(1, members.get("101").getAsInt());
        assertEquals(2, members.get("102").getAsInt());
        assertEquals(3, members.get("103").getAsInt());
        assertEquals("Project", team("Rocket Lab").get("type").getAsString());
        RecyclerView teams = list.findViewById(R.id.rv_nav_filter_team_list_frag);
        // Creation returns to the kept list screen, which must then show the new team.
        assertTrue(driver.waitFor(() -> driver.current() == list && findText(teams, "Rocket Lab") != null, 5000));
    }

    /** A name too short, starting with '.', '-' or '~', or ending with '.' is refused on the form; '#' is not taken. */
    @Test
    public void invalidTeamNameIsRefusedOnTheForm() throws Exception {
        Activity create = openTeamNameForm(logIn("alice@example.com"));
        TextView name = create.findViewById(R.id.edtTeamName);
        // Each pair holds an input and the exact message the form must show for it.
        String[][] refused = {{"Lab", "The team name must have at least 6 characters."},
                {".Rocket Lab", "Team name cannot start with '.' or '-' or '~' character."},
                {"~Rocket Lab", "Team name cannot start with '.' or '-' or '~' character."},
                {"Rocket Lab.", "Team name cannot end with '.' character."}};
        for (String[] r : refused) {
            type(name, r[0]);
            create.findViewById(R.id.llTeamNameNext).performClick();
            driver.run(300);
            assertTrue(r[0] + ": " + AppDriver.texts(create), shows(r[1]));
            // The next step's create button never appears, so a refused name does not advance the
            // form.
            assertTrue(create.findViewById(R.id.btnCreateTeam) == null);
        }
        type(name, "Rocket#Lab");
        // The '#' key is filtered out as it is typed, leaving the rest of the name.
        assertEquals("RocketLab", name.getText().toString());
        // The team count is unchanged, so none of the attempts created a team on the server.
        assertEquals(12, driver.server.data().getAsJsonArray("teams").size());
    }
}
