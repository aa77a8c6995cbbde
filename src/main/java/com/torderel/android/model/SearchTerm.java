package com.torderel.android.model;

/**
 * One piece of the typed search text, as cut by SearchFilters.tokenize: its text, its inclusive
 * start and end positions in that text, its kind (a filter key, "hash", "attribute", "seperator"
 * or "unknown"), and whether it may join the term before or after it.
 */
public class SearchTerm {
    public String text;
    public String type;
    public int startIndex;
    public int endIndex;
    public boolean joinNext;
    public boolean joinPrevious;

    public SearchTerm(String text, int startIndex, int endIndex, boolean joinPrevious, boolean joinNext) {
        this.text = text;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.joinNext = joinNext;
        this.joinPrevious = joinPrevious;
    }
}
