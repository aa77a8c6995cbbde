/*
 * Adds the swipe-refresh container to the base fragment binding. The super constructor binds
 * recyclerView first, then this one binds mSwipeRefreshLayout. unbind clears its own field and
 * target before delegating, so a second unbind throws here before the base runs.
 */
package com.torderel.android.search;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class SearchResultFileListFragment_ViewBinding extends SearchResultFragment_ViewBinding {
  private SearchResultFileListFragment target;

  public SearchResultFileListFragment_ViewBinding(SearchResultFileListFragment target, View source) {
    super(target, source);
    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    SearchResultFileListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;

    super.unbind();
  }
}
