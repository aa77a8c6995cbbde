/*
 * Wires the six views of ApiLimitExceedActivity from the given root view, each looked up by id and
 * checked against its expected widget type. unbind sets all six fields back to null. target is
 * cleared before the fields, so a second unbind throws instead of running twice.
 */
package com.torderel.android.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class ApiLimitExceedActivity_ViewBinding implements Unbinder {
  private ApiLimitExceedActivity target;

  public ApiLimitExceedActivity_ViewBinding(ApiLimitExceedActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing or the view has another type, and names the field in
    // the message. A layout that loses one of these views therefore fails at bind time, not at
    // first use.
    target.llApiLimitCaptcha = Utils.findRequiredViewAsType(source, R.id.llApiLimitCaptcha, "field 'llApiLimitCaptcha'", LinearLayout.class);
    target.etLimitExceedCaptcha = Utils.findRequiredViewAsType(source, R.id.etLimitExceedCaptcha, "field 'etLimitExceedCaptcha'", EditText.class);
    target.svCaptchaImage = Utils.findRequiredViewAsType(source, R.id.svCaptchaImage, "field 'svCaptchaImage'", LinearLayout.class);
    target.imgCaptcha = Utils.findRequiredViewAsType(source, R.id.imgCaptcha, "field 'imgCaptcha'", ImageView.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btn_confirm, "field 'btnConfirm'", Button.class);
    target.txtMessage = Utils.findRequiredViewAsType(source, R.id.txtMessage, "field 'txtMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    ApiLimitExceedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llApiLimitCaptcha = null;
    target.etLimitExceedCaptcha = null;
    target.svCaptchaImage = null;
    target.imgCaptcha = null;
    target.btnConfirm = null;
    target.txtMessage = null;
  }
}
