// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls, parsing with htmlcleaner.
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

/** Sets spans on the finished text, when SpanStack applies it. */
public interface SpanCallback {
    void applySpan(HtmlSpanner spanner, SpannableStringBuilder builder);
}
