/*
 * Adds the binding of the swipe refresh container of SearchResultActivityListFragment to the
 * bindings of SearchResultFragment_ViewBinding, which the constructor runs first through super.
 */
package com.torderel.android.search;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class SearchResultActivityListFragment_ViewBinding extends SearchResultFragment_ViewBinding {
  private SearchResultActivityListFragment target;

  public SearchResultActivityListFragment_ViewBinding(SearchResultActivityListFragment target,
      View source) {
    super(target, source);
    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    SearchResultActivityListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment's own field is cleared before super.unbind releases the inherited views, and
    // the null check above stops a second call from reaching super.
    target.mSwipeRefreshLayout = null;

    super.unbind();
  }
}
