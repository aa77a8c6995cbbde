/*
 * Connects WBDateConflictFragment's four view fields to views in its layout: the constructor looks
 * each one up by id in the given root view, and unbind sets them and the stored target back to
 * null.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class WBDateConflictFragment_ViewBinding implements Unbinder {
  private WBDateConflictFragment target;

  public WBDateConflictFragment_ViewBinding(WBDateConflictFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the string
    // names the field in that message.
    target.lvDateResolution = Utils.findRequiredViewAsType(source, R.id.lvDateResolution, "field 'lvDateResolution'", ListView.class);
    target.btnDoneCreateTask = Utils.findRequiredViewAsType(source, R.id.btnDoneCreateTask, "field 'btnDoneCreateTask'", Button.class);
    target.btnAutoResolve = Utils.findRequiredViewAsType(source, R.id.btnAutoResolve, "field 'btnAutoResolve'", Button.class);
    target.btnPostAnyway = Utils.findRequiredViewAsType(source, R.id.btnPostAnyway, "field 'btnPostAnyway'", Button.class);
  }

  @Override
  public void unbind() {
    WBDateConflictFragment target = this.target;
    // Because target is cleared on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lvDateResolution = null;
    target.btnDoneCreateTask = null;
    target.btnAutoResolve = null;
    target.btnPostAnyway = null;
  }
}
