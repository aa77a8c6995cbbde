/*
 * Lets a RecyclerView size itself to its items when at least one measure spec is not EXACTLY.
 * onMeasure fetches each item view from the recycler, measures it through measureChild and sums
 * sizes along the orientation axis until the limit is reached, then adds padding and clamps to the
 * spec. The childSize array carries the last item size between calls; ensureChildSize seeds it and
 * setOrientation resets it. Each child's insets are flagged dirty by reflection around its
 * measurement. For the RecyclerView constructors in RTL, the overscroll mode depends on whether
 * the content fits.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

public class WBLinearLayoutManager extends LinearLayoutManager {

    /**
     * Static, so one failed reflective access turns reflection off for every instance; the
     * looked-up field is cached the same way.
     */
    private static boolean sReflectionEnabled = true;
    private static Field sInsetsDirtyField = null;

    /**
     * Width and height of the last measured item, reused for items that are skipped or cannot be
     * fetched; {0, 0} means not yet seeded.
     */
    private final int[] childSize = new int[2];
    private final Rect tempRect = new Rect();
    private int defaultSize = 100;
    /**
     * Null when built from a Context, which turns off the RTL overscroll step at the end of
     * onMeasure.
     */
    private final RecyclerView recyclerView;
    private int layoutDirection = ViewCompat.LAYOUT_DIRECTION_LTR;
    // When set, children are not measured and the last measured size is reused.
    private boolean skipMeasure;

    /**
     * @return An unspecified measure spec with a size of 0.
     */
    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    // Sets the layout params' mInsetsDirty flag by reflection; turns reflection off if that fails.
    private static void markInsetsDirty(RecyclerView.LayoutParams lp) {
        if (!sReflectionEnabled) {
            return;
        }
        try {
            if (sInsetsDirtyField == null) {
                sInsetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                sInsetsDirtyField.setAccessible(true);
            }
            sInsetsDirtyField.set(lp, true);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            disableReflection();
        }
    }

    private static void disableReflection() {
        sReflectionEnabled = false;
    }

    public WBLinearLayoutManager(Context context) {
        super(context);
        recyclerView = null;
    }

    public WBLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    public WBLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        layoutDirection = ViewCompat.getLayoutDirection(recyclerView);
    }

    public WBLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        this.recyclerView = recyclerView;
        layoutDirection = ViewCompat.getLayoutDirection(recyclerView);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                          int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        final boolean hasWidthLimit = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightLimit = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        final boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;
        // With both specs EXACTLY the size is already fixed, so items are not measured and the
        // stock measurement runs.
        final boolean canMeasureChildren = !exactWidth || !exactHeight;
        final int unspecified = unspecifiedMeasureSpec();
        if (!canMeasureChildren) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }
        final boolean vertical = getOrientation() == VERTICAL;
        // Seeds only a {0, 0} childSize: vertical with widthSize 400 gives {400, 100}, so an item
        // that cannot be measured still counts 100 along the axis.
        ensureChildSize(widthSize, heightSize, vertical);

        int width = 0;
        int height = 0;

        recycler.clear();
        int count = state.getItemCount();
        int bounds = getItemCount();
        // Positions at or past the state's count but below the adapter's count are not measured
        // and add the previous item's size again, since skipChild does nothing.
        for (int i = 0; i < bounds; i++) {
            if (vertical) {
                if (!skipMeasure) {
                    if (i < count) {
                        measureChild(recycler, i, widthSize, unspecified, childSize);
                    } else {
                        skipChild(i);
                    }
                }
                height += childSize[1];
                // Only the first item sets the cross-axis size, even if later items are wider.
                if (i == 0) {
                    width = childSize[0];
                }
                // Stops once the limit is reached: vertical, AT_MOST height 500, items 120 px tall
                // ends after the fifth item at 600.
                if (hasHeightLimit && height >= heightSize) {
                    break;
                }
            } else {
                if (!skipMeasure) {
                    if (i < count) {
                        measureChild(recycler, i, unspecified, heightSize, childSize);
                    } else {
                        skipChild(i);
                    }
                }
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
                // Example: horizontal, AT_MOST width 500, items 200 px wide give 200, 400, then
                // 600, where the loop stops.
                if (hasWidthLimit && width >= widthSize) {
                    break;
                }
            }
        }
        // The horizontal padding is added before clamping, so a limited width never exceeds widthSize. In the
        // example above, 600 plus the addition clamps to 500.
        if (!exactWidth) {
            width += getPaddingLeft() + getPaddingRight();
            if (hasWidthLimit) {
                width = Math.min(width, widthSize);
            }
        } else {
            width = widthSize;
        }
        if (!exactHeight) {
            height += getPaddingTop() + getPaddingBottom();
            if (hasHeightLimit) {
                height = Math.min(height, heightSize);
            }
        } else {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
        // In RTL only, content that has no limit or ends short of it gets OVER_SCROLL_NEVER, and
        // otherwise ALWAYS. For example, vertical with AT_MOST 500 and a measured height of 300
        // gives NEVER.
        if (recyclerView != null && layoutDirection == ViewCompat.LAYOUT_DIRECTION_RTL) {
            boolean fillsVertically = vertical && (!hasHeightLimit || height < heightSize);
            boolean fillsHorizontally = !vertical && (!hasWidthLimit || width < widthSize);
            ViewCompat.setOverScrollMode(recyclerView,
                    fillsHorizontally || fillsVertically ?
                            ViewCompat.OVER_SCROLL_NEVER : ViewCompat.OVER_SCROLL_ALWAYS);
        }
    }

    /**
     * @param index The index of the child to be skipped.
     */
    private void skipChild(int index) {
    }

    private void ensureChildSize(int width, int height, boolean vertical) {
        // Only an unseeded {0, 0} is filled, so a measured size is never overwritten here.
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (vertical) {
                childSize[0] = width;
                childSize[1] = defaultSize;
            } else {
                childSize[1] = height;
                childSize[0] = defaultSize;
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // childSize is still null if the superclass constructor calls this before field
        // initializers run. Zeroing it on a real change lets ensureChildSize reseed it for the new
        // axis.
        if (childSize != null && getOrientation() != orientation) {
            childSize[0] = 0;
            childSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] result) {
        View child;
        try {
            // An out-of-range position leaves result unchanged, so the caller adds the previous
            // item's size.
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int hMargin = p.leftMargin + p.rightMargin;
        final int vMargin = p.topMargin + p.bottomMargin;

        // Flagged before the decorations are calculated and again after measuring, so the insets
        // are computed afresh both here and in the next pass.
        markInsetsDirty(p);
        calculateItemDecorationsForChild(child, tempRect);
        final int hDecoration = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        final int vDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        final int childWidthSpec = getChildMeasureSpec(widthSpec,
                hPadding + hMargin + hDecoration, p.width, canScrollHorizontally());

        final int childHeightSpec = getChildMeasureSpec(heightSpec,
                vPadding + vMargin + vDecoration, p.height, canScrollVertically());
        child.measure(childWidthSpec, childHeightSpec);
        // The decorated size already includes decoration insets; margins are added here, so a 100
        // px item with 8 px top and bottom margins counts 116.
        result[0] = getDecoratedMeasuredWidth(child) + p.leftMargin + p.rightMargin;
        result[1] = getDecoratedMeasuredHeight(child) + p.bottomMargin + p.topMargin;

        markInsetsDirty(p);
        recycler.recycleView(child);
    }
}
