package com.torderel.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A tooltip built by Tooltips.TooltipBuilder: the content view on the background colour, with the
 * corner drawable below it pointing at the anchor. show(anchor) places it above the anchor,
 * centred on it, moved sideways by the offset and lifted by the spacing (both in pixels).
 */
public class TooltipPopupWindow extends PopupWindow {
	private Context context;
	private View content;
	private Drawable contentBackground;
	private int cornerRes = 0;
	private int offset = 0;
	private int spacing = 0;

	public TooltipPopupWindow(Context context, int width) {
		super(context);
		this.context = context;
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A touch outside the tooltip closes it.
		setOutsideTouchable(true);
		setFocusable(true);
	}

	@Override
	public void setContentView(View contentView) {
		this.content = contentView;
		super.setContentView(contentView);
	}

	public TooltipPopupWindow setCornerDrawable(int cornerRes) {
		this.cornerRes = cornerRes;
		return this;
	}

	public TooltipPopupWindow setOffset(int offset) {
		this.offset = offset;
		return this;
	}

	public TooltipPopupWindow setSpacing(int spacing) {
		this.spacing = spacing;
		return this;
	}

	public void show(View anchor) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		// The background colour goes on the content only, so the corner stands on its own.
		if (contentBackground == null) {
			contentBackground = getBackground();
		}
		if (content.getParent() instanceof ViewGroup) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		content.setBackground(contentBackground);
		container.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (cornerRes != 0) {
			ImageView corner = new ImageView(context);
			corner.setImageResource(cornerRes);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			container.addView(corner, params);
		}
		super.setContentView(container);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		container.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int x = location[0] + (anchor.getWidth() - getWidth()) / 2 + offset;
		int y = location[1] - container.getMeasuredHeight() - spacing;
		showAtLocation(anchor, Gravity.NO_GRAVITY, x, Math.max(0, y));
	}
}
