/*
 * Fills the five @BindView fields of an EnterPinFragment from a root view and clears them later.
 * Each lookup must find a view of the declared type, or it fails with an exception naming the
 * field; unbind() works once.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.WBEditTextClearable;

public class EnterPinFragment_ViewBinding implements Unbinder {
  private EnterPinFragment target;

  public EnterPinFragment_ViewBinding(EnterPinFragment target, View source) {
    this.target = target;

    target.tvPinText = Utils.findRequiredViewAsType(source, R.id.tv_pin_text, "field 'tvPinText'", TextView.class);
    target.tvPin = Utils.findRequiredViewAsType(source, R.id.tv_pin, "field 'tvPin'", TextView.class);
    target.etPin = Utils.findRequiredViewAsType(source, R.id.etPin, "field 'etPin'", WBEditTextClearable.class);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'tvError'", TextView.class);
    target.btnStartTorderel = Utils.findRequiredViewAsType(source, R.id.btnStartTorderel, "field 'btnStartTorderel'", Button.class);
  }

  @Override
  public void unbind() {
    EnterPinFragment target = this.target;
    // Because this.target is nulled before the fields are cleared, any second unbind() call hits
    // this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPinText = null;
    target.tvPin = null;
    // Clearing the fields lets the fragment outlive its view without keeping the destroyed
    // widgets.
    target.etPin = null;
    target.tvError = null;
    target.btnStartTorderel = null;
  }
}
