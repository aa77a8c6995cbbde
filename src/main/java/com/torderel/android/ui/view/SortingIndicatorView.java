/*
 * Pairs a label with a direction arrow whose selected state stands for ascending order. setSorting
 * shows the arrow and recolors the label. reset hides the arrow and restores the label color
 * captured at construction. initView must run before the attribute text is applied, since it
 * inflates the label and arrow.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;

/**
 * Sorting view
 *
 */
public class SortingIndicatorView extends RelativeLayout {

    private TextView label;
    private ImageView indicator;
    private boolean sorted;
    private int defaultTextColor;

    public SortingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SortingIndicatorView, 0, 0);

        try {
            // Index 0 of the SortingIndicatorView styleable gives the label text, or null when the
            // attribute is absent.
            label.setText(a.getString(0));
        } finally {
            a.recycle();
        }

        //initially the view should not indicate any direction of sorting
        indicator.setVisibility(View.INVISIBLE);

        // Captured once so reset can return the label to its inflated color after setSorting
        // changed it.
        defaultTextColor = label.getCurrentTextColor();

    }

    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.sorting_indicator_view, this, true);

        label = (TextView) findViewById(R.id.tv_sort_text);
        indicator = (ImageView) findViewById(R.id.iv_sorting_indicator);
        indicator.setSelected(true);
    }

    /**
     * Reset indicator's view to default state
     */
    public void reset() {
        // reset state of the view
        indicator.setSelected(true);
        indicator.setVisibility(View.INVISIBLE);
        sorted = false;
        label.setTextColor(defaultTextColor);
    }

    /**
     * Get indicator's selected state
     *
     * @return whether indicator is selected or not
     */
    public boolean getSorting() {
        // Reads the arrow's selected state even while the arrow is hidden, so after construction
        // or reset it returns true.
        return indicator.isSelected();
    }

    /**
     * Set an indicator sort state
     */
    public void setSorting(boolean ascendingSort) {

        indicator.setVisibility(View.VISIBLE);
        sorted = true;
        indicator.setSelected(ascendingSort);
        label.setTextColor(getResources().getColor(R.color.title_bar));
    }

}
