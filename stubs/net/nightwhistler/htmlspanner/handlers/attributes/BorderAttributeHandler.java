// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (BorderAttributeHandler is the
// decompiled code's net.nightwhistler.htmlspanner.c.a.b_2.)
package net.nightwhistler.htmlspanner.handlers.attributes;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

/** Draws a box around the text of a tag that has a border attribute other than 0. */
public class BorderAttributeHandler extends WrappingStyleHandler {

    public BorderAttributeHandler(StyledTextHandler wrappedHandler) {
        super(wrappedHandler);
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              Style style, SpanStack spanStack) {
        String border = node.getAttributeByName("border");
        if (border != null && !"0".equals(border.trim())) {
            style = style.setBorder(true);
        }
        super.handleTagNode(node, builder, start, end, style, spanStack);
    }
}
