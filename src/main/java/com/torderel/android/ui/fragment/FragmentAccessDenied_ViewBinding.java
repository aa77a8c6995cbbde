/*
 * Fills the image, the two message texts and the back button of a FragmentAccessDenied from a root
 * view, and clears them on unbind. A lookup fails with an exception naming the field if the id is
 * missing or the view has another type.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class FragmentAccessDenied_ViewBinding implements Unbinder {
  private FragmentAccessDenied target;

  public FragmentAccessDenied_ViewBinding(FragmentAccessDenied target, View source) {
    this.target = target;

    target.imgError = Utils.findRequiredViewAsType(source, R.id.img_error, "field 'imgError'", ImageView.class);
    target.tvErrorMessage1 = Utils.findRequiredViewAsType(source, R.id.tv_error_message_1, "field 'tvErrorMessage1'", TextView.class);
    target.tvErrorMessage2 = Utils.findRequiredViewAsType(source, R.id.tv_error_message_2, "field 'tvErrorMessage2'", TextView.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.btn_back, "field 'btnBack'", Button.class);
  }

  @Override
  public void unbind() {
    FragmentAccessDenied target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes a repeated unbind() throw at the check above instead of
    // clearing the fields twice.
    this.target = null;

    target.imgError = null;
    target.tvErrorMessage1 = null;
    target.tvErrorMessage2 = null;
    target.btnBack = null;
  }
}
