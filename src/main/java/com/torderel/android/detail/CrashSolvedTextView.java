package com.torderel.android.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView for selectable text with links and image spans. A touch on such text can throw from
 * the selection and span code (an index outside the changed text); the touch is then dropped
 * instead of crashing the screen.
 */
public class CrashSolvedTextView extends TextView {

    public CrashSolvedTextView(Context context) {
        super(context);
    }

    public CrashSolvedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrashSolvedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return false;
        }
    }
}
