package com.torderel.android.util;

import com.torderel.android.search.SearchActivity;

/**
 * Resolves a date filter written in words ("last week", "yesterday"): the search screen passes
 * the text to its date parser and hands the dates found to the listener.
 */
public interface SearchResultListener {
    void onSearchResult(String search, SearchActivity.DatesListener datesListener);
}
