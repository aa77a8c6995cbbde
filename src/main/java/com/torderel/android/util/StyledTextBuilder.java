package com.torderel.android.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Spannable text built piece by piece: plain appends, names in the app's highlight colour,
 * bold or coloured runs, and template placeholders replaced by styled values.
 */
public class StyledTextBuilder extends SpannableStringBuilder {

    /** Colour of names and placeholders in generated text. */
    public static final int HIGHLIGHT_COLOR = 0xFF2875A7;

    /** Appends text with each of the given spans over it. */
    public StyledTextBuilder appendSpans(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /** Appends text in the given colour. */
    public StyledTextBuilder appendColored(CharSequence text, int color) {
        return appendSpans(text, new ForegroundColorSpan(color));
    }

    /** Appends text in the highlight colour (names). */
    public StyledTextBuilder appendDefault(CharSequence text) {
        return appendColored(text, HIGHLIGHT_COLOR);
    }

    /** Appends bold text. */
    public StyledTextBuilder appendBold(CharSequence text) {
        return appendSpans(text, new StyleSpan(Typeface.BOLD));
    }

    /** Appends bold text in the highlight colour. */
    public StyledTextBuilder appendHighlight(CharSequence text) {
        return appendSpans(text, new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(HIGHLIGHT_COLOR));
    }

    /** Appends a highlighted lead-in (e.g. a sender's name) before a message body. */
    public StyledTextBuilder appendHighlightStyled(CharSequence text) {
        return appendHighlight(text);
    }

    /** Replaces the first occurrence of target with the replacement; returns its start or -1. */
    private int replaceOnce(String target, CharSequence replacement, Object... spans) {
        int start = toString().indexOf(target);
        if (start < 0) {
            return -1;
        }
        CharSequence value = replacement == null ? "" : replacement;
        replace(start, start + target.length(), value);
        for (Object span : spans) {
            setSpan(span, start, start + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return start;
    }

    /** Replaces the first occurrence of target with plain text. */
    public StyledTextBuilder replaceFirst(String target, CharSequence replacement) {
        replaceOnce(target, replacement);
        return this;
    }

    /** Replaces the first occurrence of target with the replacement, bold in the highlight colour. */
    public StyledTextBuilder replaceAndHighlight(String target, CharSequence replacement) {
        replaceOnce(target, replacement, new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(HIGHLIGHT_COLOR));
        return this;
    }

    /** Replaces the first occurrence of target with the replacement in bold. */
    public StyledTextBuilder replaceAndEmphasize(String target, CharSequence replacement) {
        replaceOnce(target, replacement, new StyleSpan(Typeface.BOLD));
        return this;
    }
}
