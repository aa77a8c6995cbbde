/*
 * Binds the list view with id rv_result_activities into a SearchResultFragment and clears it
 * again. A missing or wrongly typed view fails at binding time, and unbind may run only once: a
 * second call throws IllegalStateException.
 */
package com.torderel.android.search;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.WBRecyclerView;

public class SearchResultFragment_ViewBinding implements Unbinder {
  private SearchResultFragment target;

  public SearchResultFragment_ViewBinding(SearchResultFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_result_activities, "field 'recyclerView'", WBRecyclerView.class);
  }

  @Override
  public void unbind() {
    SearchResultFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
