// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (FontHandler is the
// decompiled code's net.nightwhistler.htmlspanner.c.a_2.)
package net.nightwhistler.htmlspanner.handlers;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

/** Renders font tags: their face and color attributes. */
public class FontHandler extends StyledTextHandler {

    public FontHandler() {
        super(new Style());
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              Style style, SpanStack spanStack) {
        String face = node.getAttributeByName("face");
        String color = node.getAttributeByName("color");
        if (face != null) {
            style = style.setFontFamily(face);
        }
        if (color != null) {
            try {
                style = style.setColor(Color.parseColor(color.trim()));
            } catch (IllegalArgumentException e) {
                // An unknown colour name leaves the text colour as it is.
            }
        }
        super.handleTagNode(node, builder, start, end, style, spanStack);
    }
}
