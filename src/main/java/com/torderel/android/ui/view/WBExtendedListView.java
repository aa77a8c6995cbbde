/*
 * Grows the list to fit its rows. Whenever the item count changes between draws, the layout height
 * is set to the first visible row's height times the count, so 5 rows of 48 px give 240 px. Rows
 * of other heights are not counted separately.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class WBExtendedListView extends ListView {

    private ViewGroup.LayoutParams params;
    private int old_count = 0;

    public WBExtendedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getCount() != old_count) {
            // An emptied list has no first child to take the height from.
            View firstChild = getChildAt(0);
            int h = firstChild != null ? firstChild.getHeight() : 0;
            old_count = getCount();
            params = getLayoutParams();
            params.height = h * getCount();
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }
}
