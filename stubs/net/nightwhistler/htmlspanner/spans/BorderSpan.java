// Stand-in for HtmlSpanner (net.nightwhistler.htmlspanner), which is not served: a small
// working replacement written from the app's calls.
package net.nightwhistler.htmlspanner.spans;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/** Draws a box around the lines of the text from start to end. */
public class BorderSpan implements LineBackgroundSpan {

    private final int color;
    private final int start;
    private final int end;

    public BorderSpan(Integer color, int start, int end) {
        this.color = color != null ? color : Color.BLACK;
        this.start = start;
        this.end = end;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                               int bottom, CharSequence text, int lineStart, int lineEnd, int lineNumber) {
        int oldColor = paint.getColor();
        Paint.Style oldStyle = paint.getStyle();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(right - 1, top, right - 1, bottom, paint);
        if (lineStart <= start) {
            canvas.drawLine(left, top, right, top, paint);
        }
        if (lineEnd >= end) {
            canvas.drawLine(left, bottom - 1, right, bottom - 1, paint);
        }
        paint.setColor(oldColor);
        paint.setStyle(oldStyle);
    }
}
