/*
 * Reports taps on RecyclerView rows to a callback. Each touch event passes through
 * onInterceptTouchEvent into a GestureDetector that returns true only on a single tap up. At that
 * point the child under the touch and its adapter position go to the listener. Interception always
 * returns false, so the RecyclerView still scrolls and the rows still get their own touches.
 */
package com.torderel.android.ui.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	GestureDetector gestureDetector;
	private OnItemClickListener listener;

	/**
	 * Listener and detector stay null; the listener check stops the condition before the detector
	 * is used, so no clicks are reported.
	 */
	public RecyclerItemClickListener() {
	}

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		this.listener = listener;
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return true;
					}
				});
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		View childView = rv.findChildViewUnder(
				(float) e.getX(), (float) e.getY());
		if (childView != null && listener != null
				&& gestureDetector.onTouchEvent(e)) {
			// The position can be RecyclerView.NO_POSITION (-1) when the child is not bound to an
			// adapter item; it is passed on unchanged.
			listener.onItemClick(childView,
					rv.getChildAdapterPosition(childView));
		}

		return false;
	}
	
	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {

	}
}
