/*
 * Looks up a child view by id once and keeps it in a SparseArray stored as the parent's tag, so
 * repeat lookups for the same parent skip findViewById.
 */
package com.torderel.android.ui.view;

import android.util.SparseArray;
import android.view.View;

public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findCachedView(View parent, int viewId) {
		// The parent's tag must be null or this cache; a tag of any other type makes the cast
		// throw.
		SparseArray<View> viewCache = (SparseArray<View>) parent.getTag();
		if (viewCache == null) {
			viewCache = new SparseArray<View>();
			parent.setTag(viewCache);
		}

		View childView = viewCache.get(viewId);
		// An id that is not found stores null, which counts as absent, so every later call
		// searches again.
		if (childView == null) {
			childView = parent.findViewById(viewId);
			viewCache.put(viewId, childView);
		}

		// An unchecked cast: a wrong T fails only where the caller assigns the result.
		return (T) childView;
	}
}
