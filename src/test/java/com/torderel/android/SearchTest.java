/*
 * Robolectric tests of the search screen on a 1200dp-tall configuration, with alice signed in by
 * setUp. Each test reaches SearchActivity through searchFromHashtag, then types or speaks a query,
 * picks suggestions, follows links on the All tab and reads the result pager. The tests index its
 * pages as 0 All, 1 professionals, 2 work, 3 teams and 4 files. Views are found by their visible
 * text, and list rows by climbing to the RecyclerView's item view. After a row action, the
 * server's rapport records are read back to confirm the change.
 */
package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.detail.ActionDetailActivity;
import com.torderel.android.search.SearchActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Job F1: search, opened from a #hashtag in a message, with its result tabs and their row actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SearchTest {

    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.launch();
        driver.logIn("alice@example.com", "secret123");
        // Every search test starts from the signed-in main screen.
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private static boolean shows(View root, String text) {
        // Both checks have to hold: a string in the screen's text list contains the text, and a
        // visible view under root shows it. root's context has to be an Activity.
        return AppDriver.texts((Activity) root.getContext()).stream().anyMatch(t -> t.contains(text))
                && find(root, text) != null;
    }

    /** The shown view under root whose text contains the given text. */
    private static TextView find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so it is skipped before its children
        // are searched. Matching is by substring and returns the first hit in depth-first order,
        // or null if there is none.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list that holds the view. */
    private static View rowOf(View view) {
        // Climbs through the parents until the next parent is the RecyclerView, which gives the
        // item view that takes the row's clicks; the view has to sit inside a RecyclerView.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Opens "Update the build scripts" from the work list and taps the #release hashtag in its
     * body, which opens the search screen.
     */
    private SearchActivity searchFromHashtag() throws Exception {
        Activity main = driver.current();
        RecyclerView list = main.findViewById(R.id.rv_listings);
        // Waits for at least 10 rows, then scrolls to position 8 so that the target row has a
        // bound view to find and tap.
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() >= 10, 10000));
        list.scrollToPosition(8);
        driver.run(300);
        rowOf(find(list, "Update the build scripts")).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity, 10000));
        ActionDetailActivity task = (ActionDetailActivity) driver.current();
        // On timeout the failure message lists the task screen's texts.
        if (!driver.waitFor(() -> find(task.getWindow().getDecorView(), "#release") != null, 10000)) {
            throw new AssertionError("no #release on the task screen: " + AppDriver.texts(task));
        }
        TextView body = find(driver.current().getWindow().getDecorView(), "#release");
        Spanned text = (Spanned) body.getText();
        // The span is looked up over the first character of the hashtag. Exactly one ClickableSpan
        // has to cover it, and its onClick is called as a tap would call it.
        int at = text.toString().indexOf("#release");
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(body);
        assertTrue(driver.waitFor(() -> driver.current() instanceof SearchActivity, 5000));
        return (SearchActivity) driver.current();
    }

    private ViewPager pager(SearchActivity search) {
        return search.findViewById(R.id.vp_results);
    }

    /** The shown page of the result pager. */
    private View page(SearchActivity search) {
        ViewPager pager = pager(search);
        // Asks the adapter for the fragment at the current position and takes that fragment's
        // view.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void hashtagInMessageOpensSearchWithMatchingWork() throws Exception {
        SearchActivity search = searchFromHashtag();
        assertEquals("#release", ((EditText) search.findViewById(R.id.custombar_text)).getText().toString());
        // A hashtag search lands on page 2, with the task as its only result.
        assertTrue(driver.waitFor(() -> pager(search).getCurrentItem() == 2
                && shows(page(search), "Update the build scripts"), 10000));
        assertTrue(shows(page(search), "1 result"));
        assertFalse(shows(page(search), "Prepare the release notes"));
    }

    /** Clears the query with the cancel button, types the new one and taps Search on the keyboard. */
    private void search(SearchActivity search, String query) throws Exception {
        submit(search, query);
        driver.run(300);
    }

    /** As search, without letting the app clock run: the reply has not come yet. */
    private void submit(SearchActivity search, String query) {
        EditText box = search.findViewById(R.id.custombar_text);
        // With text in the box, the mic button clears it, as the assert checks; the query is then
        // set and the keyboard's Search action is sent.
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        assertEquals("", box.getText().toString());
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the row of the "All" tab that opens the named result tab. */
    private void seeAll(SearchActivity search, String tab) throws Exception {
        // The link has to be on the All page (0) before it is tapped; the 300 ms run lets the
        // pager move.
        assertTrue(driver.waitFor(() -> pager(search).getCurrentItem() == 0 && find(page(search), tab) != null, 5000));
        find(page(search), tab).performClick();
        driver.run(300);
    }

    private boolean waitToShow(SearchActivity search, String text) throws Exception {
        return driver.waitFor(() -> shows(page(search), text), 10000);
    }

    @Test
    public void spokenPeopleSearchFindsUserAndSendsRapportRequest() throws Exception {
        SearchActivity search = searchFromHashtag();
        EditText box = search.findViewById(R.id.custombar_text);
        // The mic button clears the query, then asks for speech (request 1): "Grace" is heard.
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The recogniser's reply holds two guesses, and the box takes the first.
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Grace", "grease"))));
        assertEquals("Grace", box.getText().toString());
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        seeAll(search, "Professionals");
        // Professionals is page 1.
        assertEquals(1, pager(search).getCurrentItem());
        assertTrue(waitToShow(search, "Grace Gray"));
        assertFalse(shows(page(search), "Alice Archer"));

        View row = rowOf(find(page(search), "Grace Gray"));
        row.findViewById(R.id.btnRapportSuggestionAccept).performClick();
        // The row changes to its request-sent options once the reply comes.
        assertTrue(driver.waitFor(() -> row.findViewById(R.id.rlRapportRequestSentOptions).getVisibility() == View.VISIBLE, 10000));
        boolean requested = false;
        for (com.google.gson.JsonElement e : driver.server.data().getAsJsonArray("rapports")) {
            com.google.gson.JsonObject r = e.getAsJsonObject();
            // A record counts only if its users array holds exactly these two ids in this order
            // and its status is requested; the |= keeps any earlier match.
            requested |= r.get("users").toString().equals("[\"101\",\"107\"]") && r.get("status").getAsString().equals("requested");
        }
        assertTrue(requested);
    }

    @Test
    public void fileSearchShowsTheFilesOfVisibleWork() throws Exception {
        SearchActivity search = searchFromHashtag();
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        ((EditText) search.findViewById(R.id.custombar_text)).setText("release");
        // The row below the suggestions searches.
        rowOf(find(search.findViewById(R.id.cs_result_list), "Search")).performClick();
        seeAll(search, "Files");
        // Files is page 4. A file attached to work alice can read is listed.
        assertEquals(4, pager(search).getCurrentItem());
        assertTrue(waitToShow(search, "release-notes.pdf"));
        assertTrue(shows(page(search), "release-checklist.docx"));
        // Attached to work alice cannot read.
        assertFalse(shows(page(search), "release-budget.xlsx"));
    }

    @Test
    public void filterKeySuggestionInsertsAndSearchesTeams() throws Exception {
        SearchActivity search = searchFromHashtag();
        EditText box = search.findViewById(R.id.custombar_text);
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        box.setText("is:mem");
        RecyclerView suggestions = search.findViewById(R.id.cs_result_list);
        // Typing part of a filter key offers the full key as a suggestion, and choosing it
        // replaces the text in the box.
        assertTrue(driver.waitFor(() -> find(suggestions, "is:member") != null, 5000));
        rowOf(find(suggestions, "is:member")).performClick();
        assertEquals("is:member", box.getText().toString());

        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A team filter opens page 3.
        assertTrue(driver.waitFor(() -> pager(search).getCurrentItem() == 3 && shows(page(search), "Platform"), 10000));
        assertTrue(shows(page(search), "Team creator"));
        assertFalse(shows(page(search), "Design Guild"));
    }

    /** Result rows of a list: the positions of the type of its first result (below the count). */
    private static int rows(RecyclerView list) {
        // Position 0 is the count above the rows, so counting starts at 1, and only positions with
        // the same view type as position 1 are counted; a row of another type is left out. For
        // example, a count row, 10 results and one row of another type give 10.
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int n = 0;
        for (int i = 1; i < adapter.getItemCount(); i++) {
            n += adapter.getItemViewType(i) == adapter.getItemViewType(1) ? 1 : 0;
        }
        return n;
    }

    private boolean pagesOnScroll(RecyclerView list, int first, int all) throws Exception {
        // First the list has to reach exactly first rows. Then, up to three times, it is scrolled
        // to its last position and given 2 s to reach all.
        if (!driver.waitFor(() -> rows(list) == first, 10000)) {
            return false;
        }
        for (int i = 0; i < 3 && rows(list) < all; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            driver.waitFor(() -> rows(list) == all, 2000);
        }
        return rows(list) == all;
    }

    @Test
    public void professionalAndTeamResultsPageOnScroll() throws Exception {
        SearchActivity search = searchFromHashtag();
        // Every seeded user (by e-mail) and every team (by type) has an "e".
        search(search, "e");
        seeAll(search, "Professionals");
        // The professionals list shows 10 rows, then 13 after scrolling.
        assertTrue(pagesOnScroll(page(search).findViewById(R.id.rv_professional_list), 10, 13));

        ((TabLayout) search.findViewById(R.id.tl_results)).getTabAt(3).select();
        // Tab 3 holds teams; after 300 ms its list has to grow from 10 rows to 12.
        driver.run(300);
        assertTrue(pagesOnScroll(page(search).findViewById(R.id.rv_search_team_list), 10, 12));
    }

    @Test
    public void secondTeamSearchBeforeTheFirstReplyShowsOnlyItsOwnTeams() throws Exception {
        SearchActivity search = searchFromHashtag();
        // alice is a guest of every team but Platform; the second search starts before the first
        // one's reply has come.
        submit(search, "is:guest");
        submit(search, "is:member");
        // The two submits alone, with the clock not yet run, have moved the pager to the teams
        // page.
        assertEquals(3, pager(search).getCurrentItem());
        RecyclerView list = page(search).findViewById(R.id.rv_search_team_list);
        // The count above the rows comes with a reply; then both replies have time to come.
        assertTrue(waitToShow(search, "result"));
        driver.run(2000);
        // One row and a count of 1 show that only the second query's teams are listed.
        assertEquals(1, rows(list));
        assertTrue(shows(page(search), "Platform"));
        assertTrue(shows(page(search), "1 result"));
    }

    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void professionalRowsOfferTheActionsOfTheirRapportState() throws Exception {
        SearchActivity search = searchFromHashtag();
        search(search, "example.com");
        seeAll(search, "Professionals");
        assertTrue(waitToShow(search, "Dave Dunn"));
        View alice = rowOf(find(page(search), "Alice Archer"));
        View bob = rowOf(find(page(search), "Bob Baker"));
        View carol = rowOf(find(page(search), "Carol Cole"));
        View dave = rowOf(find(page(search), "Dave Dunn"));
        // Alice's own row reads You and has no confidential options button.
        assertTrue(find(alice, "You") != null && !shown(alice, R.id.btnConfidentialOptions));
        // Each other row shows the options that match its rapport state: an incoming request for
        // bob, a rapport for carol, and build-rapport for dave.
        assertTrue(shown(bob, R.id.rlRapportRequestOptions) && !shown(bob, R.id.rlBuildRapportOptions));
        assertTrue(shown(carol, R.id.rlRapportConfidentialOptions) && find(carol, "Rapport") != null);
        assertTrue(shown(dave, R.id.rlBuildRapportOptions) && !shown(dave, R.id.rlRapportRequestSentOptions));

        // Bob asked alice first: accepting makes it a rapport, here and on the server.
        bob.findViewById(R.id.btnRapportRequestAccept).performClick();
        assertTrue(driver.waitFor(() -> shown(bob, R.id.rlRapportConfidentialOptions), 10000));
        assertFalse(shown(bob, R.id.rlRapportRequestOptions));
        // Bob's request is the second rapport record on the server.
        assertTrue(driver.server.data().getAsJsonArray("rapports").get(1).getAsJsonObject()
                .get("status").getAsString().equals("confirmed"));

        // More on dave's row asks him for a confidential rapport.
        dave.findViewById(R.id.btnOptions).performClick();
        driver.run(300);
        // The More options open as a DialogFragment, which is found through the activity's
        // fragment manager.
        android.app.DialogFragment more = (android.app.DialogFragment) search.getFragmentManager().findFragmentByTag("");
        more.getDialog().findViewById(R.id.tr_build_confidential_rapport).performClick();
        assertTrue(driver.waitFor(() -> shown(dave, R.id.rlRapportRequestSentOptions), 10000));
        // The new request is the third record, between these two ids and marked confidential.
        com.google.gson.JsonObject asked = driver.server.data().getAsJsonArray("rapports").get(2).getAsJsonObject();
        assertEquals("[\"101\",\"104\"]", asked.get("users").toString());
        assertEquals(1, asked.get("is_confidential").getAsInt());
    }

    @Test
    public void dateFilterOfSeveralWordsIsReadWholeByTheDateParser() throws Exception {
        SearchActivity search = searchFromHashtag();
        EditText box = search.findViewById(R.id.custombar_text);
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        box.setText("due_date:before jan 20 2027");
        // The three words are one value: javascript.html reads the date and hands it back before
        // the search is sent.
        driver.run(500);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With the date filter, page 2 shows four work results.
        assertTrue(driver.waitFor(() -> pager(search).getCurrentItem() == 2 && shows(page(search), "4 results"), 10000));
        assertTrue(shows(page(search), "Prepare the release notes"));
        // Due on the 20th itself.
        assertFalse(shows(page(search), "Review the #design mock-ups"));
    }

    @Test
    public void localContactMatchOpensChat() throws Exception {
        SearchActivity search = searchFromHashtag();
        // The task screen under the search, used to tell the chat that opens next apart from it.
        Activity task = driver.screens.get(driver.screens.size() - 2);
        // The contacts the main screen stored for offline use.
        assertTrue(driver.waitFor(() -> !WBApplication.getInstance().getDao().getUserDao()
                .findUsersByNameFiltered("Bob", true, false).isEmpty(), 10000));
        EditText box = search.findViewById(R.id.custombar_text);
        search.findViewById(R.id.custombar_mic_wrapper).performClick();
        box.setText("Bob");
        RecyclerView suggestions = search.findViewById(R.id.cs_result_list);
        assertTrue(driver.waitFor(() -> find(suggestions, "Bob Baker") != null, 5000));
        rowOf(find(suggestions, "Bob Baker")).performClick();
        // A local match opens another ActionDetailActivity, not the task, and the search is
        // finishing.
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity && driver.current() != task, 10000));
        assertTrue(search.isFinishing());
    }
}
