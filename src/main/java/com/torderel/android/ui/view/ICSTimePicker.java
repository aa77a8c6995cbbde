/*
 * TimePicker that, at the start of each touch gesture, asks its parent chain not to intercept the
 * gesture, so a scrolling container holding it does not take over drags meant for its inner
 * controls.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class ICSTimePicker extends TimePicker {
    public ICSTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ICSTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICSTimePicker(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Disallow the parent from intercepting touch events.
                ViewParent dialog = getParent();
                if (dialog != null) {
                    dialog.requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        // Returning false leaves the events with the child views.
        return false;
    }
}
