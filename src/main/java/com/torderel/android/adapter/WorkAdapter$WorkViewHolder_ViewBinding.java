/*
 * Finds the required rbworkitem RadioButton by id in the row view and stores it on the
 * WorkViewHolder; unbind clears it again.
 */
package com.torderel.android.adapter;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class WorkAdapter$WorkViewHolder_ViewBinding implements Unbinder {
  private WorkAdapter.WorkViewHolder holder;

  public WorkAdapter$WorkViewHolder_ViewBinding(WorkAdapter.WorkViewHolder holder, View view) {
    this.holder = holder;

    holder.rbworkitem = Utils.findRequiredViewAsType(view, R.id.rbworkitem, "field 'rbworkitem'", RadioButton.class);
  }

  @Override
  public void unbind() {
    WorkAdapter.WorkViewHolder holder = this.holder;
    // The holder reference is cleared on unbind, so a second call throws instead of running twice.
    if (holder == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.holder = null;

    holder.rbworkitem = null;
  }
}
