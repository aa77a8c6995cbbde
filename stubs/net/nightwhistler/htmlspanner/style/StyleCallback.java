// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls.
package net.nightwhistler.htmlspanner.style;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.SpanCallback;
import net.nightwhistler.htmlspanner.spans.BorderSpan;

/** Sets the spans that a Style asks for on the text from start to end. */
public class StyleCallback implements SpanCallback {

    /** Text size in pixels that EM lengths are measured against. */
    public static final float EM_SIZE = 16f;

    private final Style style;
    private final int start;
    private final int end;

    public StyleCallback(Style style, int start, int end) {
        this.style = style;
        this.start = start;
        this.end = end;
    }

    @Override
    public void applySpan(HtmlSpanner spanner, SpannableStringBuilder builder) {
        if (style.getFontWeight() == Style.FontWeight.BOLD) {
            set(builder, new StyleSpan(Typeface.BOLD));
        }
        if (style.getFontStyle() == Style.FontStyle.ITALIC) {
            set(builder, new StyleSpan(Typeface.ITALIC));
        }
        // This stub puts the family name straight into a TypefaceSpan and never uses the spanner
        // argument, whereas HtmlSpanner's own callback looks the font up through the spanner's
        // font resolver.
        if (style.getFontFamily() != null) {
            set(builder, new TypefaceSpan(style.getFontFamily()));
        }
        if (style.getColor() != null) {
            set(builder, new ForegroundColorSpan(style.getColor()));
        }
        if (style.getTextAlignment() != null) {
            Layout.Alignment alignment;
            switch (style.getTextAlignment()) {
                case CENTER:
                    alignment = Layout.Alignment.ALIGN_CENTER;
                    break;
                case RIGHT:
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                default:
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                    break;
            }
            set(builder, new AlignmentSpan.Standard(alignment));
        }
        if (style.getMarginLeft() != null && style.getMarginLeft().getFloatValue() > 0f) {
            set(builder, new LeadingMarginSpan.Standard(style.getMarginLeft().toPixels(EM_SIZE)));
        }
        if (style.hasBorder()) {
            set(builder, new BorderSpan(style.getColor(), start, end));
        }
    }

    private void set(SpannableStringBuilder builder, Object span) {
        builder.setSpan(span, start, Math.min(end, builder.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
