// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls, parsing with htmlcleaner. (SpanStack is the
// decompiled code's net.nightwhistler.htmlspanner.e_2.)
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.Stack;

/**
 * Collects the spans the handlers want, and applies them once the whole text is built, the
 * innermost last pushed first.
 */
public class SpanStack {

    private final Stack<SpanCallback> spanItemStack = new Stack<>();

    public void pushSpan(final Object span, final int start, final int end) {
        if (end > start) {
            spanItemStack.push(new SpanCallback() {
                @Override
                public void applySpan(HtmlSpanner spanner, SpannableStringBuilder builder) {
                    builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            });
        }
    }

    public void pushSpan(SpanCallback callback) {
        spanItemStack.push(callback);
    }

    public void applySpans(HtmlSpanner spanner, SpannableStringBuilder builder) {
        while (!spanItemStack.isEmpty()) {
            spanItemStack.pop().applySpan(spanner, builder);
        }
    }
}
