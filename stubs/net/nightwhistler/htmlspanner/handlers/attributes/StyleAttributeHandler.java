// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (StyleAttributeHandler is the
// decompiled code's net.nightwhistler.htmlspanner.c.a.c_2.)
package net.nightwhistler.htmlspanner.handlers.attributes;

import android.graphics.Color;
import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.handlers.StyledTextHandler;
import net.nightwhistler.htmlspanner.style.Style;

import org.htmlcleaner.TagNode;

/**
 * Applies the inline style attribute: text-align, font-weight, font-style, font-family and
 * color. Other properties are ignored.
 */
public class StyleAttributeHandler extends WrappingStyleHandler {

    public StyleAttributeHandler(StyledTextHandler wrappedHandler) {
        super(wrappedHandler);
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
                              Style style, SpanStack spanStack) {
        String css = node.getAttributeByName("style");
        if (css != null) {
            for (String declaration : css.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    style = apply(style, declaration.substring(0, colon).trim().toLowerCase(),
                            declaration.substring(colon + 1).trim());
                }
            }
        }
        super.handleTagNode(node, builder, start, end, style, spanStack);
    }

    private static Style apply(Style style, String property, String value) {
        String lower = value.toLowerCase();
        // Only these five properties change the style in this stub, whereas HtmlSpanner's own
        // style handling also applies properties such as font-size, margins and background-color.
        switch (property) {
            case "text-align":
                if (lower.equals("center")) return style.setTextAlignment(Style.TextAlignment.CENTER);
                if (lower.equals("right")) return style.setTextAlignment(Style.TextAlignment.RIGHT);
                if (lower.equals("left")) return style.setTextAlignment(Style.TextAlignment.LEFT);
                return style;
            case "font-weight":
                return style.setFontWeight(lower.equals("bold") || lower.equals("bolder") || lower.matches("[6-9]00")
                        ? Style.FontWeight.BOLD : Style.FontWeight.NORMAL);
            case "font-style":
                return style.setFontStyle(lower.equals("italic") || lower.equals("oblique")
                        ? Style.FontStyle.ITALIC : Style.FontStyle.NORMAL);
            case "font-family":
                return style.setFontFamily(value.replace("'", "").replace("\"", ""));
            case "color":
                try {
                    return style.setColor(Color.parseColor(value));
                } catch (IllegalArgumentException e) {
                    return style;
                }
            default:
                return style;
        }
    }
}
