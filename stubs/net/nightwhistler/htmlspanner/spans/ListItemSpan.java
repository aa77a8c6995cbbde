// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls. (ListItemSpan is the decompiled
// code's net.nightwhistler.htmlspanner.spans.e_2.)
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/** Indents a list item and draws its bullet, or its number when it has one. */
public class ListItemSpan implements LeadingMarginSpan {

    private static final int BULLET_MARGIN = 26;
    private final int number;

    public ListItemSpan() {
        this(-1);
    }

    public ListItemSpan(int number) {
        this.number = number;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return number != -1 ? 20 + 30 * String.valueOf(number).length() : BULLET_MARGIN;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                  int bottom, CharSequence text, int start, int end, boolean first,
                                  Layout layout) {
        if (((Spanned) text).getSpanStart(this) == start) {
            Paint.Style style = paint.getStyle();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(number != -1 ? number + "." : "\u2022", x + dir, baseline, paint);
            paint.setStyle(style);
        }
    }
}
