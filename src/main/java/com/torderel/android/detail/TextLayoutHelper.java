/*
 * Lays message text out around a poster view. setIndentedText applies a hanging span that indents
 * the first three lines by 45 dp and removes the text view's RIGHT_OF rule so that later lines run
 * full width. setRightOfThumbnail puts that rule back against the thumbnail. Whether spans are
 * used is decided once, from the SDK level.
 */
package com.torderel.android.detail;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

class TextLayoutHelper {

    private static boolean supportsSpans;

    static {
        // Build.VERSION.SDK is the API level as a string; levels below 8 skip indentation
        // entirely.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        if (sdkVersion >= 8) {
            supportsSpans = true;
        } else {
            supportsSpans = false;
        }
    }

    public static void setIndentedText(StyledTextBuilder styledText, View poster, TextView messageText, Display defaultDisplay, Context context) {
        if (supportsSpans) {
            poster.measure(defaultDisplay.getWidth(), defaultDisplay.getHeight());
            int height = poster.getHeight();
            int width = poster.getWidth();
            float textSize = messageText.getPaint().getTextSize();
            // 45 dp converted to pixels for the current density; for example, 90 px at density
            // 2.0.
            int constant = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45f, context.getResources().getDisplayMetrics());
            SpannableString spanned = new SpannableString(styledText);
            HangingIndentSpan span = new HangingIndentSpan(3, constant);
            // Only the first 81 characters carry the span; shorter text is spanned whole.
            spanned.setSpan(span, 0, spanned.length() < 81 ? spanned.length() : 81, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageText.setText(spanned);

            int[] rules = ((RelativeLayout.LayoutParams) messageText.getLayoutParams()).getRules();
            // A rule value of 0 removes the rule, so the text no longer sits right of its anchor.
            rules[RelativeLayout.RIGHT_OF] = 0;
        }
    }

    public static void setRightOfThumbnail(TextView messageText, ThumbnailImageView thumbnail) {

        int[] rules = ((RelativeLayout.LayoutParams) messageText.getLayoutParams()).getRules();
        rules[RelativeLayout.RIGHT_OF] = thumbnail.getId();

    }
}
