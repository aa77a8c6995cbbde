/*
 * Finds ResendPinViaEmailFragment's captcha input, image, container and both buttons by ID and
 * assigns them to its fields, then routes Proceed and Cancel clicks to its proceed and cancel
 * methods. unbind clears those fields and listeners and throws if it is called twice.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class ResendPinViaEmailFragment_ViewBinding implements Unbinder {
  private ResendPinViaEmailFragment target;

  private View proceedView;
  private View cancelView;

  public ResendPinViaEmailFragment_ViewBinding(final ResendPinViaEmailFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws IllegalStateException naming the quoted field if the layout lacks the ID
    // or the view has another type.
    target.etCaptcha = Utils.findRequiredViewAsType(source, R.id.etCaptcha, "field 'etCaptcha'", EditText.class);
    target.imgCaptcha = Utils.findRequiredViewAsType(source, R.id.imgCaptcha, "field 'imgCaptcha'", ImageView.class);
    target.llCaptcha = Utils.findRequiredViewAsType(source, R.id.llCaptcha, "field 'llCaptcha'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnProceed, "field 'btnProceed' and method 'proceed'");
    target.btnProceed = Utils.castView(view, R.id.btnProceed, "field 'btnProceed'", Button.class);
    proceedView = view;
    // Clicks pass through DebouncingOnClickListener, which drops repeat clicks arriving before it
    // re-enables itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.proceed();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'cancel'");
    target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    ResendPinViaEmailFragment target = this.target;
    // Clearing target first makes any later unbind throw instead of touching views that were
    // already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etCaptcha = null;
    target.imgCaptcha = null;
    target.llCaptcha = null;
    target.btnProceed = null;
    target.btnCancel = null;

    // Listeners are detached so the buttons no longer hold a reference to the fragment.
    proceedView.setOnClickListener(null);
    proceedView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
