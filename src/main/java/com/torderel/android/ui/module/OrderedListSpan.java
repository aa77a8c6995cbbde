/*
 * Draws a list marker in the leading margin: a number or lowercase letters followed by '.', or a
 * bullet when the index is -1.
 */
package com.torderel.android.ui.module;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class OrderedListSpan implements LeadingMarginSpan
{
    private final int index;

    private boolean alphabetic;

    public OrderedListSpan()
    {
        index = -1;
    }

    public OrderedListSpan(int index)
    {
        this.index = index;
    }

    public OrderedListSpan(int index, boolean alpha)
    {
        this.index = index;
        this.alphabetic = alpha;
    }

    private static String toLetters(int number) {
        if (number <= 0)
            return "";

        // One-based letter sequence: 1 is a, 26 is z, 27 is aa, 28 is ab.
        return toLetters((number - 1) / 26) + (char)(((number - 1) % 26) + 97);
    }

    @Override
    public int getLeadingMargin(final boolean first)
    {
        // The margin grows with the decimal digits even in letter mode: index 5 gives 50, 12 gives
        // 80, no index gives 26.
        return index != -1 ? 20 + 30 * String.valueOf(index).length() : 26;
    }

    @Override
    public void drawLeadingMargin(final Canvas canvas, final Paint paint, final int x, final int dir,
                                  final int top, final int baseline, final int bottom, final CharSequence text, final int start,
                                  final int end, final boolean first, final Layout layout)
    {
        // Only the line where the span begins gets the marker; wrapped lines keep just the margin.
        if (((Spanned) text).getSpanStart(this) == start)
        {
            final Paint.Style paintStyle = paint.getStyle();
            // Glyphs are drawn filled, and the caller's paint style is restored afterwards.
            paint.setStyle(Paint.Style.FILL);
            if (index != -1) {
                canvas.drawText((alphabetic ? toLetters(index) : index) + ".", x + dir, baseline, paint);
            } else {
                canvas.drawText("\u2022", x + dir, baseline, paint);
            }
            paint.setStyle(paintStyle);
        }
    }
}
