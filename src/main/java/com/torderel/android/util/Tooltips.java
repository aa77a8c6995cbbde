/*
 * Builds tooltip popups. The fluent setters store text and size, and build wraps a centered
 * TextView in a TooltipPopupWindow with a background colour and corner drawable.
 */
package com.torderel.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.equiis.collaborator.R;

public class Tooltips {
	public static TooltipBuilder newBuilder(Context context) {
		return new TooltipBuilder(context);
	}

	public static class TooltipBuilder {
		private Context context;
		private float textSize = 14;
		private String text;
		private int textColor = Color.WHITE;
		/**
		 * Zero means the width is measured from the text instead of read from a dimension
		 * resource.
		 */
		private int widthRes = 0;
		private TooltipPopupWindow pp;

		public TooltipBuilder(Context context) {
			this.context = context;
		}

		public TooltipBuilder setTextSize(float textSize) {
			this.textSize = textSize;
			return this;
		}

		public TooltipBuilder setText(String text) {
			this.text = text;
			return this;
		}

		public TooltipPopupWindow build() {
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setText(text);
			textView.setTextSize(textSize);
			textView.setTextColor(textColor);
			int margin = context.getResources().getDimensionPixelSize(
					R.dimen.dip_5);
			// The measured width is the text width plus the dip_5 dimension on each side. For
			// example, 100 px of text with a 10 px margin gives 120 px.
			int width = widthRes != 0 ? context.getResources()
					.getDimensionPixelSize(widthRes) : ((int) textView
					.getPaint().measureText(text)) + (2 * margin);
			pp = new TooltipPopupWindow(context, width);
			pp.setContentView(textView);
			pp.setBackgroundDrawable(new ColorDrawable(context.getResources()
					.getColor(R.color.title_bar)));
			pp.setCornerDrawable(R.drawable.ic_tooltip_corner);
			pp.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// The context is released when the popup is dismissed, so build cannot be
					// called again on this builder afterwards.
					context = null;
				}
			});
			return pp;
		}

	}
}
