/*
 * Robolectric tests that drive the app as a user would, through an AppDriver whose server keeps
 * its records as JSON, and check both the screens and those records. setUp launches a fresh app
 * for every test and tearDown stops the driver's server, so tests share no state. Helpers carry
 * the navigation: logIn waits for the tabbed main screen, moreTab turns it to its third page, and
 * openFirstRowOf and tapOption reach a profile and answer its options dialog. user and rapport
 * read records back from driver.server.data() to confirm what a tap changed on the server.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.activity.CompanyProfileActivity;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBRapportActivity;
import com.torderel.android.ui.activity.WBStartupActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs E7, E8 and E9: a user's profile and its rapport actions, the bio, the rapports list, the company. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        // A new driver for each test, launched before any step runs; every helper below reads
        // driver.current(), so the launch has to come first.
        driver = new AppDriver();
        driver.launch();
    }

    @After
    public void tearDown() {
        // Runs after each test whether it passed or failed, so the server never outlives its test.
        driver.server.stop();
    }

    /**
     * Every seeded account here signs in with the same password. The 10 s wait fails the test if
     * the tabbed main screen never comes, and the activity returned is that main screen.
     */
    private Activity logIn(String email) throws Exception {
        driver.logIn(email, "secret123");
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
        return driver.current();
    }

    /**
     * Page 2 of the main pager is the More tab. The false skips the scroll animation, and the 500
     * ms run lets the page lay out before its rows are looked up. The same activity is returned so
     * that a findViewById can follow.
     */
    private Activity moreTab(Activity main) throws Exception {
        ((ViewPager) main.findViewById(R.id.tabanim_viewpager)).setCurrentItem(2, false);
        driver.run(500);
        return main;
    }

    /**
     * False both when the id is missing from the current screen and when the view or any of its
     * ancestors is hidden, because isShown checks the whole parent chain.
     */
    private boolean shown(int id) {
        View v = driver.current().findViewById(id);
        return v != null && v.isShown();
    }

    /**
     * Matches whole texts only: contains on the collection compares entire strings, so a label
     * with more words than the given text does not count.
     */
    private boolean shows(String text) {
        return AppDriver.texts(driver.current()).contains(text);
    }

    /**
     * Scans the server's users for the alias. The object comes out of the array itself, not a
     * copy, so a property added to it changes the server's data. An unknown alias fails the test
     * and names the alias.
     */
    private JsonObject user(String alias) {
        for (JsonElement e : driver.server.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("user_alias").getAsString().equals(alias)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + alias);
    }

    /**
     * Matches on the users array in its JSON form. Each id is searched for with its quotes, so 10
     * cannot match inside 101. The order of a and b does not matter, the first matching record
     * wins, and null means there is none.
     */
    private JsonObject rapport(String a, String b) {
        for (JsonElement e : driver.server.data().getAsJsonArray("rapports")) {
            String users = e.getAsJsonObject().getAsJsonArray("users").toString();
            if (users.contains("\"" + a + "\"") && users.contains("\"" + b + "\"")) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The rows of a dashboard list, less its header and footer. */
    private static BaseAdapter rows(ListView list) {
        // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, and
        // the cast unwraps it. Returning null before any adapter is set keeps the polling in
        // openFirstRowOf from throwing while the list loads.
        return list.getAdapter() == null ? null
                : (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** Opens a dashboard list and taps its first row, which opens that user's profile. */
    private void openFirstRowOf(Activity main, int button) throws Exception {
        // The tapped button opens a DashboardContainerActivity that holds the list.
        main.findViewById(button).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof DashboardContainerActivity, 5000));
        ListView list = driver.current().findViewById(R.id.list);
        // Waits for exactly one row in the data and for its view to be laid out below the headers,
        // because a child view is needed to click.
        assertTrue(driver.waitFor(() -> rows(list) != null && rows(list).getCount() == 1
                && list.getChildCount() > list.getHeaderViewsCount(), 5000));
        // getChildAt counts the header views first, so the header count is the index of the first
        // data row.
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity, 5000));
    }

    /** Taps the option with this label in the options dialog on top. */
    private void tapOption(String label) throws Exception {
        // Gives the dialog 300 ms to show before the latest one is taken.
        driver.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View option = find(dialog.getWindow().getDecorView(), label);
        // The label may sit inside a clickable row, so the loop climbs to the first ancestor that
        // has a click listener and taps that.
        while (!option.hasOnClickListeners()) {
            option = (View) option.getParent();
        }
        option.performClick();
    }

    /**
     * Depth-first search that returns the first view, in child order, whose text equals the given
     * text exactly; contentEquals compares characters, so styled text matches too. Returns null
     * when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

    private void logOut(Activity main) throws Exception {
        // Logout on the More tab asks for confirmation; the 500 ms run lets the AlertDialog show
        // before its positive button is pressed.
        moreTab(main).findViewById(R.id.rlLogout).performClick();
        driver.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBStartupActivity, 10000));
    }

    /**
     * Alice opens dave (her one rapport suggestion) and sends him a rapport request; dave finds it
     * among his rapport requests, opens alice's profile and accepts it.
     */
    @Test
    public void rapportRequestFromAProfileIsAcceptedByTheOtherUser() throws Exception {
        openFirstRowOf(logIn("alice@example.com"), R.id.b_rapport_suggestion);
        // Dave's profile has to be loaded, with his name shown, and has to offer the build-rapport
        // action before it is tapped.
        assertTrue(driver.waitFor(() -> shown(R.id.ll_buildrapport) && shows("Dave Dunn"), 5000));
        driver.current().findViewById(R.id.ll_buildrapport).performClick();
        // The action opens an options dialog, and its Build rapport row sends the request.
        tapOption("Build rapport");
        assertTrue(driver.waitFor(() -> shown(R.id.ll_rapport_request_sent), 5000));
        // Checks the server, not only the screen: the record holding both ids now has the status
        // requested.
        assertEquals("requested", rapport("101", "104").get("status").getAsString());

        // Closing the profile and then the dashboard list leaves the screen below them to log out
        // from.
        driver.current().finish();
        Activity dashboard = driver.screens.get(driver.screens.size() - 2);
        dashboard.finish();
        // Dave verified his e-mail address before this (job A6).
        user("dave").addProperty("is_email_verification_pending", 0);
        logOut(driver.screens.get(driver.screens.size() - 3));

        // Dave reaches alice through his rapport requests list, which must hold her one request.
        openFirstRowOf(logIn("dave@example.com"), R.id.b_rapport_request);
        assertTrue(driver.waitFor(() -> shown(R.id.ll_rapport_request_received) && shows("Alice Archer"), 5000));
        driver.current().findViewById(R.id.ll_rapport_request_received).performClick();
        tapOption("Accept rapport");
        // Accepting replaces the received-request block with the rapport block.
        assertTrue(driver.waitFor(() -> shown(R.id.ll_rapport) && !shown(R.id.ll_rapport_request_received), 5000));
        assertEquals("confirmed", rapport("101", "104").get("status").getAsString());
    }

    /**
     * Alice edits her bio from her own profile: the field takes 250 characters of a longer text,
     * line breaks and runs of spaces are sent as one space, and the profile shows the saved bio.
     */
    @Test
    public void ownBioIsEditedCutToTheFieldAndSaved() throws Exception {
        // The current-user row on the More tab opens alice's own profile, which offers the edit
        // icon.
        moreTab(logIn("alice@example.com")).findViewById(R.id.rlCurrentUser).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof UserProfileActivity && shown(R.id.imgEditProfile), 5000));
        driver.current().findViewById(R.id.imgEditProfile).performClick();
        assertTrue(driver.waitFor(() -> shown(R.id.edtBio), 5000));
        StringBuilder typed = new StringBuilder("I build\n\ntools.   ");
        while (typed.length() < 300) {
            typed.append("x");
        }
        TextView field = driver.current().findViewById(R.id.edtBio);
        field.setText(typed);
        // The field keeps only the first 250 of the 300 characters.
        assertEquals(250, field.length());
        driver.current().findViewById(R.id.txtDone).performClick();

        String saved = "I build tools. " + typed.substring(18, 250);
        assertTrue(driver.waitFor(() -> shown(R.id.txtFullBioDetail), 5000));
        // The server's record holds the normalised text, and the profile then shows it in full.
        assertEquals(saved, user("alice").get("bio").getAsString());
        assertTrue(driver.waitFor(() -> shows(saved), 5000));
    }

    /** The rapports row of alice's profile lists her one confirmed rapport, carol, a row high, under its count. */
    @Test
    public void rapportsRowListsConfirmedRapports() throws Exception {
        moreTab(logIn("alice@example.com")).findViewById(R.id.rlCurrentUser).performClick();
        assertTrue(driver.waitFor(() -> shown(R.id.rootrlProfileRapports), 5000));
        driver.current().findViewById(R.id.rootrlProfileRapports).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBRapportActivity, 5000));
        assertTrue(driver.waitFor(() -> shows("Carol Cole"), 5000));
        // Only confirmed rapports are listed, so neither of these names may appear.
        assertTrue(!shows("Bob Baker") && !shows("Dave Dunn"));
        // The toolbar title carries the number of rapports listed.
        assertEquals("Rapports - 1", ((TextView) driver.current().findViewById(R.id.tv_toolbar_title)).getText().toString());
        ViewGroup list = driver.current().findViewById(R.id.rv_rapport_list);
        // The first row has to be shorter than the list, so it is one row high and not stretched
        // to fill the list.
        assertTrue(list.getChildAt(0).getHeight() < list.getHeight());
    }

    /** More → company shows the company's facts and key members, and takes alice's appreciation once. */
    @Test
    public void companyProfileShowsFactsAndKeyMembersAndTakesAnAppreciation() throws Exception {
        moreTab(logIn("alice@example.com")).findViewById(R.id.rlCompany).performClick();
        // Waits until the company screen shows its name, a founding fact and a member before
        // anything else is read.
        assertTrue(driver.waitFor(() -> driver.current() instanceof CompanyProfileActivity
                && shows("Acme Works") && shows("Founded") && shows("1998") && shows("Alice Archer"), 5000));
        assertTrue(shows("Leeds"));
        // The key members list grows to all its rows when drawn; here its adapter holds them.
        ListView members = driver.current().findViewById(R.id.lvKeyMembers);
        // Two key members in adapter order, the second of them Bob.
        assertEquals(2, members.getAdapter().getCount());
        assertEquals("Bob", ((UserProfile) members.getAdapter().getItem(1)).getFirstName());
        // The appreciation is checked on the server: the first company's appreciated_by array must
        // hold exactly one id, so the tap was recorded once.
        driver.current().findViewById(R.id.ll_appreciate).performClick();
        assertTrue(driver.waitFor(() -> driver.server.data().getAsJsonArray("companies").get(0).getAsJsonObject()
                .get("appreciated_by").toString().equals("[\"101\"]"), 5000));
        // Once the reply has come, the unappreciate action takes the place of the appreciate one.
        assertTrue(shown(R.id.ll_unappreciate) && !shown(R.id.ll_appreciate));
    }
}
