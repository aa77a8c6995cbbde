/*
 * Looks up the activity's frame layout by id in the given root view and assigns it to the
 * activity's field. unbind clears that field and can run only once: target is nulled first, so a
 * second call throws IllegalStateException.
 */
package com.torderel.android.ui.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class AccessDeniedActivity_ViewBinding implements Unbinder {
  private AccessDeniedActivity target;

  public AccessDeniedActivity_ViewBinding(AccessDeniedActivity target, View source) {
    this.target = target;

    target.flAccessDenined = Utils.findRequiredViewAsType(source, R.id.fl_access_denined, "field 'flAccessDenined'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    AccessDeniedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.flAccessDenined = null;
  }
}
