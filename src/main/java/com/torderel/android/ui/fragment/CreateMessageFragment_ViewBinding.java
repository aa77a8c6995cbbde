/*
 * Wires four required buttons from an inflated view into CreateMessageFragment's fields through
 * ButterKnife's lookup and clears them again on unbind. Each lookup fails if its id is missing or
 * its view isn't a Button.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class CreateMessageFragment_ViewBinding implements Unbinder {
  private CreateMessageFragment target;

  public CreateMessageFragment_ViewBinding(CreateMessageFragment target, View source) {
    this.target = target;

    target.btnSelectReaders = Utils.findRequiredViewAsType(source, R.id.btnreaders, "field 'btnSelectReaders'", Button.class);
    target.btnResetReaders = Utils.findRequiredViewAsType(source, R.id.btnresetreaders, "field 'btnResetReaders'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.btnDone = Utils.findRequiredViewAsType(source, R.id.btnDone, "field 'btnDone'", Button.class);
  }

  @Override
  public void unbind() {
    CreateMessageFragment target = this.target;
    // The target is nulled on the first unbind, so a second call finds null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnSelectReaders = null;
    target.btnResetReaders = null;
    target.btnCancel = null;
    target.btnDone = null;
  }
}
