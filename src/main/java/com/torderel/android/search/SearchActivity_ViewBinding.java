/*
 * Connects a SearchActivity to its layout through ButterKnife: the constructor looks up the view
 * flipper, the results tab layout and the results pager by id and stores them in the activity's
 * fields, and unbind sets those fields back to null.
 */
package com.torderel.android.search;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class SearchActivity_ViewBinding implements Unbinder {
  private SearchActivity target;

  public SearchActivity_ViewBinding(SearchActivity target, View source) {
    this.target = target;

    target.flipper = Utils.findRequiredViewAsType(source, R.id.vf_container, "field 'flipper'", ViewFlipper.class);
    target.resultsTabs = Utils.findRequiredViewAsType(source, R.id.tl_results, "field 'resultsTabs'", TabLayout.class);
    target.resultsViewPager = Utils.findRequiredViewAsType(source, R.id.vp_results, "field 'resultsViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    SearchActivity target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flipper = null;
    target.resultsTabs = null;
    target.resultsViewPager = null;
  }
}
