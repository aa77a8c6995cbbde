/*
 * Shows colored snackbars at the bottom of the activity's decor view for errors and successes.
 * Every show call builds a new Snackbar in styleSnackbar, which sets the background by style, sets
 * the text size and a four-line limit, lifts the bar by the navigation bar height and puts an icon
 * before the text. The message then replaces the placeholder text, and showSnackbar hides the
 * keyboard before the bar appears. showSuccessAndFinish can also finish the activity two seconds
 * later.
 */
package com.torderel.android.ui.view;

import android.app.Activity;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.model.ApiError;
import com.torderel.android.util.UtilityFunctions;

public class SnackbarHelper {
	/**
	 * These constant values serve as the switch's case labels; any other style keeps the default
	 * background and still gets the error icon.
	 */
	public final int errorStyle = 2;
	protected final int successStyle = 1;

	private Activity activity;

	private Snackbar snackbar;

	private Handler handler;

	public SnackbarHelper(Activity activity, View viewToMoveUp) {
		this(activity);
	}

	public SnackbarHelper(Activity activity) {
		this.activity = activity;

		// new Handler() binds to the calling thread's Looper, so the delayed finish() runs on the
		// thread that built this helper.
		handler = new Handler();
	}

	private void styleSnackbar(int style) {
		snackbar = Snackbar.make(activity.getWindow().getDecorView(),
				"Error", Snackbar.LENGTH_LONG);
		View view = snackbar.getView();

		switch (style) {
		case successStyle:
			view.setBackgroundColor(activity.getResources().getColor(
					R.color.green_apple));
			break;
		case errorStyle:
			view.setBackgroundColor(activity.getResources().getColor(
					R.color.red_orange));
			break;
		}

		TextView tv = (TextView) view.findViewById(R.id.snackbar_text);

		// Detach the text view so it can be restyled and re-added after the icon
		ViewParent viewParent = tv.getParent();
		((ViewGroup) viewParent).removeView(tv);

		// getDimension already returns pixels, so the size is set in PX to avoid scaling it a
		// second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources()
				.getDimension(R.dimen.FONT_SIZE_REGULAR));

		tv.setMaxLines(4);

		// Move the snackbar up so it doesn't hide under the on-screen navbar
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
				.getLayoutParams();
		// Only the bottom margin changes. With a 48 px navigation bar, the snackbar sits 48 px
		// above the screen bottom.
		params.bottomMargin = UtilityFunctions
				.getNavigationBarHeight(activity);
		params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;

		ImageView image = new ImageView(activity);
		// A success snackbar still gets an ImageView, but with no drawable.
		if (style != successStyle)
			image.setImageResource(R.drawable.ic_action_error);

		((ViewGroup) viewParent).addView(image); // Add the image
		((ViewGroup) viewParent).addView(tv); // Add the textview back to the
												// snackbar
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image
				.getLayoutParams();
		// The cast relies on the parent being a LinearLayout, whose addView gave the image its
		// default params; centring keeps the icon level with multi-line text.
		layoutParams.gravity = android.view.Gravity.CENTER_VERTICAL;
		image.setLayoutParams(layoutParams);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field when tapped, so it dismisses the snackbar this helper built most
				// recently.
				snackbar.dismiss();
			}
		});

		// Set again so the margin, height and gravity changes made on the params object take
		// effect.
		view.setLayoutParams(params);
	}

	public void showError(int titleResource, String message) {
		styleSnackbar(errorStyle);
		// Replaces the placeholder text given to Snackbar.make.
		snackbar.setText(message);

		showSnackbar();
	}

	public void showErrorMessage(String title, String message) {
		styleSnackbar(errorStyle);
		snackbar.setText(message);

		showSnackbar();
	}

	public void showErrorText(String message) {
		styleSnackbar(errorStyle);
		snackbar.setText(message);

		showSnackbar();
	}

	public void showSuccess(String message) {
		styleSnackbar(successStyle);
		snackbar.setText(message);

		showSnackbar();
	}

	/**
	 * With animate false, only the snackbar shows and the activity stays open.
	 */
	public void showSuccessAndFinish(String message, boolean animate) {
		showSuccess(message);

		if (animate) {
			final Activity a = activity;

			handler.postDelayed(new Runnable() {
				public void run() {
					a.finish();
				}
			}, 2000);
		}
	}

	private void showSnackbar() {
		UtilityFunctions.hideKeyboard(activity);

		snackbar.dismiss();
		snackbar.show();
	}

	public void showErrorResponse(ApiError r) {
		// Only the message is displayed; the title resource reaches showError but the snackbar
		// shows no title.
		showError(R.string.error_message_title, r.message);
	}
}
