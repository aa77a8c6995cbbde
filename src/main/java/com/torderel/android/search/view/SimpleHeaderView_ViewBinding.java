/*
 * Looks up the tv_header TextView in a source view, assigns it to SimpleHeaderView's header field,
 * and clears that field on unbind.
 */
package com.torderel.android.search.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class SimpleHeaderView_ViewBinding implements Unbinder {
  private SimpleHeaderView target;

  public SimpleHeaderView_ViewBinding(SimpleHeaderView target, View source) {
    this.target = target;

    target.header = Utils.findRequiredViewAsType(source, R.id.tv_header, "field 'header'", TextView.class);
  }

  @Override
  public void unbind() {
    SimpleHeaderView target = this.target;
    // The first unbind sets target to null, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.header = null;
  }
}
