/*
 * Runs the search screen. While the user types, the screen lists suggestions from SearchFilters
 * together with matching locally stored users. Starting a search collects the categories of
 * SearchFilters.pendingFilters, hands them to a five-tab result pager and selects the matching
 * tab. A hidden WebView runs a page script: onSearchResult sends it the cleaned text and the
 * server time, and the script answers through jsBridge with dates that go to the DatesListener
 * stored by that call. SearchFilters keeps the query state that suggestions, insertion and query
 * building share, and that state is reset when the text is emptied and when the activity is
 * destroyed.
 */
package com.torderel.android.search;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.AppConstants;
import com.torderel.android.ServerTime;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.SearchAdapter;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.permission.ExpiryNoticeActivity;
import com.torderel.android.db.User2;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.SearchCriterion;
import com.torderel.android.search.query.SearchItem;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.SearchResultListener;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ExpiryNoticeActivity implements SearchResultListener, SearchResultAllFragment.SeeAllListener {
    SearchAdapter searchAdapter;
    ImageView backButton;
    TextInputLayout inputLayout;
    @BindView(R.id.vf_container)
    ViewFlipper flipper;
    @BindView(R.id.tl_results)
    TabLayout resultsTabs;
    @BindView(R.id.vp_results)
    ViewPager resultsViewPager;
    private RecyclerView resultList;
    private ArrayList<SearchItem> results;
    private EditText searchText;
    private RelativeLayout micWrapper;
    private RelativeLayout returnWrapper;
    private ImageView micButton;
    private String query;
    private ProgressDialog progressDialog;
    private SnackbarHelper resultView;
    private WebView webView;
    /**
     * Matches the five fragments added in onCreate; it sets the offscreen page limit so every tab
     * stays alive, and it is the attach count that triggers a search from an intent extra.
     */
    private final int tabCount = 5;
    /**
     * Upper bound on how many dates are read from one script reply.
     */
    private final int maxDates = 30;
    private DatesListener datesListener;
    /**
     * Distinct categories of the pending filters, rebuilt by each search and given to the pager
     * adapter.
     */
    private ArrayList<SearchFilters.FilterCategory> selectedTypes = new ArrayList<SearchFilters.FilterCategory>();
    SearchPagerAdapter pagerAdapter;
    private String lastSearchTerm = "";
    private int resumeCount = 0;

    /**
     * Whitespace directly before a bullet is removed together with that bullet, and the bullets
     * that remain become ";". For example "a •b" becomes "ab", while "a•b" becomes "a;b".
     */
    private static String cleanSearchText(CharSequence text)
    {
        final String bullet = "•";
        final String combinator = ";";

        return text.toString()
                .replaceAll("\\s+" + bullet, "")
                .replaceAll(bullet, combinator);
    }

    @Override
    public void onSearchResult(String search, DatesListener datesListener) {
        // Stored so that the script's later reply, which arrives through jsBridge, can reach this
        // listener.
        this.datesListener = datesListener;
        final String text = search;
        // Server time is captured when the call is made, not when the Runnable runs.
        final long timeMillis = ServerTime.serverTimeMillis;
        // WebView calls must run on the UI thread, and this method may be called from elsewhere.
        runOnUiThread(new Runnable() {
            public void run() {
                // Escape the text so it stays inside the single-quoted JavaScript string
                String escapedText = cleanSearchText(text).replace("\\", "\\\\").replace("'", "\\'");
                String receiveJS =
                        "javascript:" +
                                "getValue('" + escapedText + "', " +
                                timeMillis +
                                ");";
                Log.d("SearchActivity", "Fading url to nlp: " + receiveJS);
                webView.loadUrl(receiveJS);
            }
        });
    }

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.custom_searchable);

        query = "";
        results = new ArrayList<SearchItem>();
        resultList = (RecyclerView) findViewById(R.id.cs_result_list);
        searchText = (EditText) findViewById(R.id.custombar_text);
        webView = (WebView) findViewById(R.id.search_nlp_webview);
        micWrapper = (RelativeLayout) findViewById(R.id.custombar_mic_wrapper);
        inputLayout = (TextInputLayout) findViewById(R.id.inputSearch);
        returnWrapper = (RelativeLayout) findViewById(R.id.custombar_return_wrapper);
        backButton = (ImageView) findViewById(R.id.custombar_return);
        backButton.setImageDrawable(getResources().getDrawable(
                R.drawable.abc_ic_ab_back_material));
        micButton = (ImageView) findViewById(R.id.custombar_mic);
        micButton.setSelected(false);


        // Must come before the pager adapter is built, because the BindView fields, the pager and
        // the tabs among them, stay null until bind runs.
        ButterKnife.bind(this);
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), resultsViewPager);

        pagerAdapter.addFragment(new SearchResultAllFragment(), "All");
        pagerAdapter.addFragment(new ProfessionalSearchFragment(), getString(R.string.professionals));
        pagerAdapter.addFragment(new SearchResultActivityListFragment(), "Activities");
        pagerAdapter.addFragment(new TeamSearchFragment(), "Teams");
        pagerAdapter.addFragment(new SearchResultFileListFragment(), "Files");

        resultsViewPager.setAdapter(pagerAdapter);
        // Keeps all five pages in memory, so each fragment is attached once and none is destroyed
        // when the user swipes away from it.
        resultsViewPager.setOffscreenPageLimit(tabCount);
        resultsTabs.setupWithViewPager(resultsViewPager);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(AppConstants.javascriptUrl);
        // Page script reaches jsBridge.receiveValueFromJs under the name "Torderel".
        webView.addJavascriptInterface(jsBridge, "Torderel");

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        resultList.setLayoutManager(mLayoutManager);

        // Type 0 rows are text suggestions that are merged into the query; type 1 rows are stored
        // users whose chat details are fetched before a conversation opens.
        searchAdapter = new SearchAdapter(results,
                new SearchAdapter.SearchResultListener() {
                    @Override
                    public void onResultClick(SearchItem item) {
                        switch (item.getType()) {
                            case 0:
                                insertSuggestion(item.getQuery());
                                break;
                            case 1:
                                // The dialog is dismissed by ResultCallback on both success and
                                // error.
                                progressDialog.setMessage("Please Wait...");
                                progressDialog.show();
                                JSONObject json = item.getRecord().toJson();
                                ApiRequests.getMessageChatDetails(SearchActivity.this, json.toString(), new ResultCallback(json));
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onFooterClick() {
                        onSearchClick();
                    }
                });

        resultList.setAdapter(searchAdapter);

        searchText.setMaxLines(1);
        // Returning false lets the normal touch handling continue, so focus and cursor placement
        // still work after the cursor is made visible.
        searchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchText.setCursorVisible(true);
                return false;
            }
        });

        setupListeners();
        setupBackButton();
        setupMicButton();
        // The flipper starts on child 0, the empty view; child 1 is loading and child 2 is
        // results.
        showEmpty();
        resultView = new SnackbarHelper(this);
        progressDialog = new ProgressDialog(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Counts fragment attachments; each time the count reaches tabCount it restarts, and the
        // search runs if the activity was started with a search_string extra. It is posted: the
        // pages attach before any of them has made its views, which the results are handed to.
        resumeCount++;

        if (resumeCount == tabCount) {
            resumeCount = 0;
            String searchString = getIntent().getStringExtra("search_string");
            if (!TextUtils.isEmpty(searchString))
                resultsViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the search from the pending filters, which are the state set up by
                        // the search_string text.
                        onSessionExpired();
                    }
                });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String searchString = getIntent().getStringExtra("search_string");
        if (!TextUtils.isEmpty(searchString)) {
            // Setting the text fires the TextWatcher, which rebuilds the suggestions; the cursor
            // is hidden because the text was not typed.
            searchText.setText(getIntent().getStringExtra("search_string"));
            searchText.setCursorVisible(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the one used by the speech recognizer launched from the mic
            // button.
            case 1:
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first and best recognition result is used; setText triggers the
                    // TextWatcher, and the selection puts the cursor at the end of the text.
                    searchText.setText(result.get(0));
                    searchText.setSelection(searchText.getText().toString().length());
                }
                break;
        }
    }

    // Builds the search query for the given category from SearchFilters.pendingFilters.
    public JSONObject buildQuery(SearchFilters.FilterCategory currentCategory) {

        // The result is empty when no filters are pending.
        JSONObject query = new JSONObject();
        JSONObject jsonKeywords = new JSONObject();
        JSONObject jsonHashes = new JSONObject();

        int keywordCount = 0;
        int hashCount = 0;

        for (Map.Entry<String, SearchCriterion> entry : SearchFilters.pendingFilters.entrySet()) {

            String key = entry.getKey();
            SearchCriterion criterion = entry.getValue();

            try {

                // Most criteria are copied into the query under the first key of their own
                // toJson(), and a criterion that has no special key is copied only when its
                // matchType equals currentCategory. Hash criteria and the remaining others
                // criteria are gathered by their map key instead.
                if ((!criterion.key.equals("hash") && criterion.matchType != SearchFilters.FilterCategory.others) ||
                        criterion.key == "team:" ||
                        criterion.key == "exclude_team:" ||
                        criterion.key == "industries:" ||
                        criterion.key == "location:") {

                    if ((criterion.key == "team:" || criterion.key == "exclude_team:")
                            && (currentCategory == SearchFilters.FilterCategory.file || currentCategory == SearchFilters.FilterCategory.action)) {
                        String skey = criterion.toJson().keys().next();
                        Object value = criterion.toJson().get(skey);
                        query.put(skey, value);
                    } else if (criterion.key == "industries:" && (currentCategory == SearchFilters.FilterCategory.company || currentCategory == SearchFilters.FilterCategory.professional)) {

                        String skey = criterion.toJson().keys().next();
                        Object value = criterion.toJson().get(skey);
                        query.put(skey, value);

                    } else if (criterion.key == "location:" && (currentCategory == SearchFilters.FilterCategory.company || currentCategory == SearchFilters.FilterCategory.action)) {

                        String skey = criterion.toJson().keys().next();
                        Object value = criterion.toJson().get(skey);
                        query.put(skey, value);
                    } else {
                        if (criterion.matchType == currentCategory) {
                            String skey = criterion.toJson().keys().next();
                            Object value = criterion.toJson().get(skey);
                            query.put(skey, value);
                        }
                    }
                } else if (criterion.key.equals("hash")) {
                    // Hash terms are numbered from "0", so two hash terms give {"hash": {"0":
                    // first, "1": second}} in the query.
                    jsonHashes.put("" + hashCount, key);
                    hashCount++;

                } else {
                    // Keyword terms use the same numbering under "keywords", and the map key
                    // itself is the keyword.
                    jsonKeywords.put(Integer.toString(keywordCount), key);
                    keywordCount++;

                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        try {
            // Empty keyword or hash groups are left out of the query rather than sent as empty
            // objects.
            if (jsonKeywords.length() > 0) {
                query.put("keywords", jsonKeywords);
            }

            if (jsonHashes.length() > 0) {
                query.put("hash", jsonHashes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return query;
    }

    private void onSessionExpired() {

        int showPage = 0;

        selectedTypes.clear();

        for (Map.Entry<String, SearchCriterion> entry : SearchFilters.pendingFilters.entrySet()) {

            final SearchCriterion sc = entry.getValue();
            // Keeps each category once, in the order in which the pending filters are iterated.
            if (!selectedTypes.contains(sc.matchType))
                selectedTypes.add(sc.matchType);
        }
        pagerAdapter.setResults(selectedTypes);

        // Read before the tab changes, so that the check below can tell whether the visible page
        // stayed the same.
        int currentPage = resultsViewPager.getCurrentItem();

        showResults();

        // A single category other than others selects its own tab: 1 professionals, 2 activities,
        // 3 teams, 4 files, and company falls back to 0. For example, only professional filters
        // while tab 0 is shown gives showPage 1.
        if (selectedTypes.size() == 1 &&
                selectedTypes.get(0) != SearchFilters.FilterCategory.others) {
            if (selectedTypes.get(0) == SearchFilters.FilterCategory.professional) {
                resultsViewPager.setCurrentItem(1);
                showPage = 1;
            } else if (selectedTypes.get(0) == SearchFilters.FilterCategory.action) {
                resultsViewPager.setCurrentItem(2);
                showPage = 2;
            } else if (selectedTypes.get(0) == SearchFilters.FilterCategory.team) {
                resultsViewPager.setCurrentItem(3);
                showPage = 3;
            } else if (selectedTypes.get(0) == SearchFilters.FilterCategory.file) {
                resultsViewPager.setCurrentItem(4);
                showPage = 4;
            } else if (selectedTypes.get(0) == SearchFilters.FilterCategory.company) {
                // There is no company tab: company results are shown under "All".
                resultsViewPager.setCurrentItem(0);
                showPage = 0;
            }
        } else {
            // Show the "All" tab
            resultsViewPager.setCurrentItem(0);
        }

        // When the visible page does not change, its fragment is handed the types directly. With
        // several categories showPage stays 0, so this happens only when tab 0 was already
        // showing. The cast requires the fragment at that position to implement ResultListener.
        if (currentPage == showPage) {
            ((SearchPagerAdapter.ResultListener) pagerAdapter.getItem(currentPage)).onResults(selectedTypes);
        }

        UtilityFunctions.hideKeyboard(this);
    }

    private void setupListeners() {
        resultList.setVisibility(View.VISIBLE);
        TextView.OnEditorActionListener cl = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key, or Enter reported as IME_NULL on key down, starts a search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (!"".equals(searchText.getText().toString().trim())) {
                        searchText.setCursorVisible(false);
                        onSessionExpired();
                    }
                    // Reported as handled even when the text is blank, so the key is consumed
                    // without starting a search.
                    handled = true;
                }
                return handled;
            }
        };

        searchText.setOnEditorActionListener(cl);
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(searchText.getText())) {
                    showLoading();
                } else {
                    showEmpty();
                }
            }
        });

        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit; blank or whitespace-only text takes the else branch.
                if (!"".equals(searchText.getText().toString().trim())) {

                    query = searchText.getText().toString().trim();
                    ArrayList<String> matches = SearchFilters.search(query, SearchActivity.this);
                    // A non-null result replaces the whole list with fresh suggestions. A null
                    // result keeps the earlier suggestions and only drops the user rows, so the
                    // user lookup below does not add duplicates.
                    if (matches != null) {
                        results.clear();
                        for (String suggestion : matches) {
                            results.add(new SearchItem(suggestion));
                        }
                    } else {
                        Iterator<SearchItem> iterator = results.iterator();
                        while (iterator.hasNext()) {
                            SearchItem item = iterator.next();
                            if (item.getType() == 1)
                                iterator.remove();
                        }
                    }

                    // Locally stored users whose names match the query are appended after the text
                    // suggestions.
                    List<User2> records = WBApplication.getInstance().getDao().getUserDao()
                            .findUsersByNameFiltered(query, true, false);
                    for (User2 record : records) {
                        results.add(new SearchItem(record));
                    }
                    resultList.setVisibility(View.VISIBLE);

                    searchAdapter.notifyDataSetChanged();

                    resultList.refreshDrawableState();
                    // Swaps the mic for a cancel icon; the mic button's click handler checks this
                    // selected state.
                    showCancelIcon();
                } else {
                    showMicIcon();
                    resultList.setVisibility(View.GONE);
                    results.clear();
                    searchAdapter.notifyDataSetChanged();

                    // Clears the query state kept by SearchFilters, so the next typed text is not
                    // compared against the old query.
                    SearchFilters.resetLastQuery();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchText.addTextChangedListener(tw);
    }

    private void onSearchClick() {
        if (!"".equals(searchText.getText().toString().trim())) {
            searchText.setCursorVisible(false);
            onSessionExpired();
        }
    }

    private void showResults() {
        flipper.setDisplayedChild(2);
    }



    private void showLoading() {
        flipper.setDisplayedChild(1);
    }

    private void showEmpty() {
        flipper.setDisplayedChild(0);
    }

    private void setupBackButton() {
        returnWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupMicButton() {
        micWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When selected, the button is showing the cancel icon, so a click clears the
                // text; clearing also fires the TextWatcher, which switches back to the mic icon.
                if (micButton.isSelected()) {
                    searchText.setText("");
                    query = "";
                    micButton.setSelected(false);
                    micButton.setImageResource(R.drawable.ic_mike);
                } else {
                    Intent intent = new Intent(
                            RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
                    // The request code 1 routes the result to onActivityResult.
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private void insertSuggestion(String suggestion) {
        String searchString = searchText.getText().toString();
        if (!TextUtils.isEmpty(searchString)) {
            String text;
            // The text before currentTerm.startIndex is kept and the suggestion replaces the term; text
            // after index end follows after a space, and when end reaches the string's length
            // nothing follows.
            if (SearchFilters.currentTerm.endIndex >= searchString.length())
                text = searchString.substring(0, SearchFilters.currentTerm.startIndex) + suggestion.trim();
            else
                text = searchString.substring(0, SearchFilters.currentTerm.startIndex) + suggestion.trim() + " " + searchString.substring(SearchFilters.currentTerm.endIndex + 1, searchString.length());

            text = SearchFilters.normalize(text);
            searchText.setText(text);

            // The cursor goes just after the inserted suggestion, clamped to the text length
            // because normalize may have made the text shorter.
            if (SearchFilters.currentTerm.startIndex + suggestion.length() > text.length())
                searchText.setSelection(text.length());
            else
                searchText.setSelection(SearchFilters.currentTerm.startIndex + suggestion.length());

            // Runs the search again on the full new text so that SearchFilters works from the
            // updated query.
            SearchFilters.search(text, this);
        } else {
            searchText.setText(suggestion);
            searchText.setSelection(suggestion.length());

            SearchFilters.search(suggestion, this);
        }
    }

    private void showCancelIcon() {
        micButton.setSelected(true);
        micButton.setImageResource(R.drawable.ic_cancel);
        micButton.invalidate();
    }

    private void showMicIcon() {
        micButton.setSelected(false);
        micButton.setImageResource(R.drawable.ic_mike);
        micButton.invalidate();
    }

    @Override
    public void onSeeAll(int type) {
        // Tab 0 is "All", so result type 0 opens tab 1 (professionals) and type 3 opens tab 4
        // (files).
        resultsViewPager.setCurrentItem(type + 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // SearchFilters keeps its query state at class level, so the state is cleared here or it
        // would carry over to the next search screen.
        SearchFilters.resetLastQuery();
    }

    /**
     * Created as a field initializer, so the bridge exists before onCreate registers it with the
     * WebView.
     */
    JsBridge jsBridge = new JsBridge() {
        @Override
        @JavascriptInterface
        public void receiveValueFromJs(final String value) {
            super.receiveValueFromJs(value);
            Log.d("SearchActivity", value);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(value);
                        boolean result = obj.getBoolean("result");
                        // A false result delivers nothing. Otherwise at most maxDates entries are
                        // read, so a reply with 45 dates yields at most 30, fewer if some fall
                        // before minDate.
                        if (result) {
                            obj.getJSONObject("times");
                            JSONArray datesJson = obj.getJSONArray("dates");
                            ArrayList<Date> dates = new ArrayList<Date>();
                            int nDates = datesJson.length();
                            int counter = 0;
                            for (int i = 0; i < nDates && i < maxDates; i++) {
                                long epochTimeInMilliSeconds = datesJson.getLong(i);

                                // Skip dates earlier than minDate
                                if (minDate <= epochTimeInMilliSeconds) {
                                    counter++;
                                    Date discoveredDate = new Date(epochTimeInMilliSeconds);
                                    dates.add(discoveredDate);
                                }
                            }
                            // Uses the listener stored by the latest onSearchResult call.
                            datesListener.onDates(dates);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Base type whose annotated method the page may call; the anonymous subclass in jsBridge
     * supplies the behavior.
     */
    class JsBridge {
        @JavascriptInterface
        public void receiveValueFromJs(final String value) {
        }
    }

    /**
     * Receives the dates that the page script found for the text sent by onSearchResult.
     */
    public interface DatesListener {
        void onDates(ArrayList<Date> dates);
    }

    long minDate;

    /**
     * Completes the user-row click: it keeps the record JSON that was sent, so that the
     * conversation can open with it once the server answers.
     */
    private class ResultCallback implements ResponseCallback {


        private JSONObject json;

        public ResultCallback(JSONObject json) {
            this.json = json;
        }

        @Override
        public void onSuccess(Object response) {
            onSuccess((JSONObject) response);
        }

        public void onSuccess(JSONObject response) {
            progressDialog.dismiss();
            // The conversation opens read-only unless the response carries a task object.
            boolean readOnly = true;
            if (response.optJSONObject("task") != null)
                readOnly = false;
            ActivityLauncher.openConversation(json, readOnly, SearchActivity.this, false);
            // The search screen closes after handing off to the conversation.
            finish();
        }

        @Override
        public void onError(Object response) {
            // The response is cast to ApiError; on error the progress dialog closes and the screen
            // stays open, showing the error.
            onSuccessTask((ApiError) response);
        }

        public void onSuccessTask(ApiError error) {
            progressDialog.dismiss();
            resultView.showErrorResponse(error);
        }
    }
}
