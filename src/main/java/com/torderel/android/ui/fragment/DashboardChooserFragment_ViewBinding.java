/*
 * Binds three count TextViews of a DashboardChooserFragment to views looked up by id in a given
 * root, and clears them again on unbind. The constructor fills the fields, and unbind() may be
 * called once, after which the target is dropped.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class DashboardChooserFragment_ViewBinding implements Unbinder {
  private DashboardChooserFragment target;

  public DashboardChooserFragment_ViewBinding(DashboardChooserFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception that names the field if the id is absent or the view has
    // another type.
    target.tvCountNotification = Utils.findRequiredViewAsType(source, R.id.tvCountNotification, "field 'tvCountNotification'", TextView.class);
    target.tvCountRapportRequest = Utils.findRequiredViewAsType(source, R.id.tvCountRapportRequest, "field 'tvCountRapportRequest'", TextView.class);
    target.tvCountTeamRequest = Utils.findRequiredViewAsType(source, R.id.tvCountTeamRequest, "field 'tvCountTeamRequest'", TextView.class);
  }

  @Override
  public void unbind() {
    DashboardChooserFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCountNotification = null;
    target.tvCountRapportRequest = null;
    target.tvCountTeamRequest = null;
  }
}
