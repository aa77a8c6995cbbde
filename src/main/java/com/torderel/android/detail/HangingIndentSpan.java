/*
 * Indents the first lines of a paragraph, up to the count given, by a fixed pixel amount and
 * leaves later lines flush, drawing nothing in the margin.
 */
package com.torderel.android.detail;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class HangingIndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {

    private int lines;
    private int indent;

    private boolean flag = false;
    private int count = 0;

    public HangingIndentSpan(int count, int indent) {
        this.indent = indent;
        this.lines = count;

    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first ? indent : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }

}
