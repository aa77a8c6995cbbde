package com.torderel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
        assertTrue(driver.waitFor(() -> driver.current() instanceof WBTabAnimationActivity, 10000));
    }

    @After
    public void tearDown() {
        driver.server.stop();
    }

    private static boolean shows(View root, String text) {
        return AppDriver.texts((Activity) root.getContext()).stream().anyMatch(t -> t.contains(text))
                && find(root, text) != null;
    }

    /** The shown view under root whose text contains the given text. */
    private static TextView find(View view, String text) {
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
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() >= 10, 10000));
        list.scrollToPosition(8);
        driver.run(300);
        rowOf(find(list, "Update the build scripts")).performClick();
        assertTrue(driver.waitFor(() -> driver.current() instanceof ActionDetailActivity
                && find(driver.current().getWindow().getDecorView(), "#release") != null, 10000));
        TextView body = find(driver.current().getWindow().getDecorView(), "#release");
        Spanned text = (Spanned) body.getText();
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
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    @Test
    public void hashtagInMessageOpensSearchWithMatchingWork() throws Exception {
        SearchActivity search = searchFromHashtag();
        assertEquals("#release", ((EditText) search.findViewById(R.id.custombar_text)).getText().toString());
        assertTrue(driver.waitFor(() -> pager(search).getCurrentItem() == 2
                && shows(page(search), "Update the build scripts"), 10000));
        assertTrue(shows(page(search), "1 result"));
        assertFalse(shows(page(search), "Prepare the release notes"));
    }
}
