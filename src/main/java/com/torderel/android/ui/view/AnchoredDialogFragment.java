/*
 * Shows a title-less dialog whose window sits at an anchor view's screen position plus a dp
 * offset, with the activity dimmed behind it. The anchor, content and offsets come through the
 * four-argument constructor or setContent. onCreateView falls back to inflating
 * R.layout.dialogfragment when no content is set, then positions the window before returning the
 * content. onStart adds the dim, and onDestroyView takes the content out of its parent, because a
 * view that still has a parent cannot be added to another dialog.
 */
package com.torderel.android.ui.view;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.equiis.collaborator.R;

public class AnchoredDialogFragment extends DialogFragment {

	private View anchorView;
	private View content;
	private int offsetX;
	private int offsetY;

	/**
	 * Leaves anchor and content null, so the window keeps its default placement and the default
	 * layout is inflated.
	 */
	public AnchoredDialogFragment() {
	}

	/**
	 * These values live only in fields, not in the arguments bundle, so a fragment re-created by
	 * the system comes back through the empty constructor without them.
	 */
	@SuppressLint("ValidFragment")
	public AnchoredDialogFragment(View anchorView, View content, int offsetX,
			int offsetY) {
		this.anchorView = anchorView;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.content = content;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	/**
	 * Takes effect only before onCreateView runs; a later call changes only which view
	 * onDestroyView detaches.
	 */
	public void setContent(View v) {
		content = v;
	}

	@Override
	public void onStart() {
		super.onStart();

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// The dim amount applies only because FLAG_DIM_BEHIND is set next; 0.5 darkens the
		// background by half.
		params.dimAmount = .5f;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes((android.view.WindowManager.LayoutParams) params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (content == null) {
			// attachToRoot is false, so the dialog attaches the returned view itself.
			content = inflater.inflate(R.layout.dialogfragment, container,
					false);
		}
		// requestFeature has to run before the dialog gets its content view, which DialogFragment
		// sets only after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		updatePosition();

		return content;
	}

	/**
	 * Gravity LEFT|TOP makes x and y count from the screen's top-left. Example: anchor at (100,
	 * 400), offsets (0, 24) at density 2.0 gives a window at (100, 448).
	 */
	private void updatePosition() {
		if (anchorView != null) {
			int[] pos = new int[2];
			anchorView.getLocationOnScreen(pos);
			int x = pos[0];
			int y = pos[1];

			Window window = getDialog().getWindow();
			window.setGravity(Gravity.LEFT | Gravity.TOP);
			WindowManager.LayoutParams params = window.getAttributes();

			params.x = x + dpToPx(offsetX);
			params.y = y + dpToPx(offsetY);

			window.setAttributes(params);
		}
	}

	/**
	 * The result is cast down, so 7 dp at density 1.5 gives 10.5, which becomes 10. Needs an
	 * attached activity.
	 */
	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getActivity().getResources().getDisplayMetrics());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detach the content view from its parent so it can be reused
		if (content != null) {
			ViewGroup vg = (ViewGroup) content.getParent();
			if (vg != null)
				vg.removeView(content);
		}
	}
}
