/*
 * A ProgressBar that also blocks touch on its whole activity window while it shows.
 * setLoading(true) makes it visible, raises it above its siblings and sets FLAG_NOT_TOUCHABLE on
 * the window. setLoading(false) hides it with GONE and clears the flag, so touch stays blocked
 * until that call runs.
 */
package com.torderel.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class WBProgressView extends ProgressBar {
    public WBProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WBProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WBProgressView(Context context) {
        super(context);
    }


    public void setLoading(boolean enable, Activity activity) {

        if (enable) {
            setVisibility(View.VISIBLE);
            bringToFront();
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else if (!enable) {
            setVisibility(View.GONE);
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
