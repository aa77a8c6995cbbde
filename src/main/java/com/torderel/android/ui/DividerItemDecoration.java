/*
 * Draws a divider drawable after each visible RecyclerView child and reserves the same space
 * through item offsets. In vertical mode the divider goes below the child and spans the padded
 * width. In horizontal mode it goes to the child's right and spans the padded height. The
 * orientation given to the constructor picks the mode for both drawing and spacing.
 */
package com.torderel.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.equiis.collaborator.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider;
  private int orientation;
  /**
   * 创建分割线
   */
  public DividerItemDecoration(Context context, int orientation){
    // 获取默认分割线
    divider = context.getResources().getDrawable(R.drawable.line_divider);
    setOrientation(orientation);
  }

  public void setOrientation(int orientation) {
    // Only the two LinearLayoutManager constants are accepted; any other value throws.
    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent) {
    // Any value other than VERTICAL draws horizontally, and setOrientation only allows HORIZONTAL
    // there.
    if (orientation == LinearLayoutManager.VERTICAL) {
      drawVertical(c, parent);
    } else {
      drawHorizontal(c, parent);
    }
  }

  public void drawVertical(Canvas c, RecyclerView parent) {
    final int left = parent.getPaddingLeft();
    // The divider spans the parent's width inside its left and right padding.
    final int right = parent.getWidth() - parent.getPaddingRight();

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts below the child's bottom margin and is as tall as the drawable. For
      // example, a child bottom of 200, a margin of 8 and a height of 2 give 208 to 210.
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + divider.getIntrinsicHeight();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  public void drawHorizontal(Canvas c, RecyclerView parent) {
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();

    final int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // The divider starts after the child's right margin and is as wide as the drawable's
      // intrinsic width.
      final int left = child.getRight() + params.rightMargin;
      final int right = left + divider.getIntrinsicWidth();
      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }

  @Override
  public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
    // Every item, the last included, gets the divider's thickness below it or to its right,
    // matching where onDraw paints it.
    if (orientation == LinearLayout.VERTICAL) {
      outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    } else {
      outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
    }
  }
}
