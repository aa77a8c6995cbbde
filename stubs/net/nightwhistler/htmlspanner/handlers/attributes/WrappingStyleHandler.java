// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls.
package net.nightwhistler.htmlspanner.handlers.attributes;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

/**
 * Wraps a StyledTextHandler, whose style it uses; subclasses change the style from the node's
 * attributes before passing it on.
 */
public class WrappingStyleHandler extends StyledTextHandler {

    private final StyledTextHandler wrappedHandler;

    public WrappingStyleHandler(StyledTextHandler wrappedHandler) {
        this.wrappedHandler = wrappedHandler;
    }

    @Override
    public void setSpanner(HtmlSpanner spanner) {
        super.setSpanner(spanner);
        wrappedHandler.setSpanner(spanner);
    }

    @Override
    public Style getStyle() {
        return wrappedHandler.getStyle();
    }

    @Override
    public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
        wrappedHandler.beforeChildren(node, builder, spanStack);
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              Style useStyle, SpanStack spanStack) {
        wrappedHandler.handleTagNode(node, builder, start, end, useStyle, spanStack);
    }
}
