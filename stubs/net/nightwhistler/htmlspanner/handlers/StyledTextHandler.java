// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (StyledTextHandler is the
// decompiled code's net.nightwhistler.htmlspanner.c.j.)
package net.nightwhistler.htmlspanner.handlers;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.style.Style;
import net.nightwhistler.htmlspanner.style.StyleCallback;
import net.nightwhistler.htmlspanner.style.StyleValue;

import org.htmlcleaner.TagNode;

/**
 * Gives a tag's text a Style. A BLOCK style starts and ends the text on its own line; positive
 * top and bottom margins add a blank line.
 */
public class StyledTextHandler extends TagNodeHandler {

    private final Style style;

    public StyledTextHandler() {
        this(new Style());
    }

    public StyledTextHandler(Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public void beforeChildren(TagNode node, SpannableStringBuilder builder, SpanStack spanStack) {
        Style useStyle = getStyle();
        if (useStyle.getDisplayStyle() == Style.DisplayStyle.BLOCK && builder.length() > 0
                && builder.charAt(builder.length() - 1) != '\n') {
            appendNewLine(builder);
        }
        if (isPositive(useStyle.getMarginTop()) && builder.length() > 0) {
            appendNewLine(builder);
        }
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              SpanStack spanStack) {
        handleTagNode(node, builder, start, end, getStyle(), spanStack);
    }

    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              Style useStyle, SpanStack spanStack) {
        if (useStyle.getDisplayStyle() == Style.DisplayStyle.BLOCK) {
            appendNewLine(builder);
            if (isPositive(useStyle.getMarginBottom())) {
                appendNewLine(builder);
            }
        }
        if (builder.length() > start) {
            spanStack.pushSpan(new StyleCallback(useStyle, start, builder.length()));
        }
    }

    private static boolean isPositive(StyleValue value) {
        return value != null && value.getFloatValue() > 0f;
    }
}
