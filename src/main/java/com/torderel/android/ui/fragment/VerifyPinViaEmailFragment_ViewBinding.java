/*
 * Binds VerifyPinViaEmailFragment's views and sends clicks on its start and proceed-anyway buttons
 * to verifyEmailClick and proceedAnyway. The two clickable views are also kept in startView and
 * proceedView so that unbind can detach their listeners. unbind nulls every field the constructor
 * set, and it may run only once per binding.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.WBEditTextClearable;

public class VerifyPinViaEmailFragment_ViewBinding implements Unbinder {
    private VerifyPinViaEmailFragment target;

    private View startView;
    private View proceedView;

    public VerifyPinViaEmailFragment_ViewBinding(VerifyPinViaEmailFragment target, View source) {
        this.target = target;

        target.tvPinTextEmail = Utils.findRequiredViewAsType(source, R.id.tv_pin_text_email, "field 'tvPinTextEmail'", TextView.class);
        target.etPin = Utils.findRequiredViewAsType(source, R.id.etPin, "field 'etPin'", WBEditTextClearable.class);
        View view;
        // The button is first fetched as a plain View, so the same object can be cast into the
        // field and also receive the click listener. The description names both uses for the error
        // raised when the id is missing.
        view = Utils.findRequiredView(source, R.id.btnStartTorderel, "field 'btnStartTorderel' and method 'verifyEmailClick'");
        target.btnStartTorderel = Utils.castView(view, R.id.btnStartTorderel, "field 'btnStartTorderel'", Button.class);
        startView = view;
        // DebouncingOnClickListener ignores clicks that arrive before an earlier one has finished
        // being handled, so a quick double tap sends one verification request.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.verifyEmailClick();
            }
        });
        target.tvResend = Utils.findRequiredViewAsType(source, R.id.tv_resend, "field 'tvResend'", TextView.class);
        target.etCaptcha = Utils.findRequiredViewAsType(source, R.id.etCaptcha, "field 'etCaptcha'", EditText.class);
        target.imgCaptcha = Utils.findRequiredViewAsType(source, R.id.imgCaptcha, "field 'imgCaptcha'", ImageView.class);
        target.llCaptcha = Utils.findRequiredViewAsType(source, R.id.llCaptcha, "field 'llCaptcha'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.btnProceedAnyway, "field 'btnProceedAnyway' and method 'proceedAnyway'");
        target.btnProceedAnyway = Utils.castView(view, R.id.btnProceedAnyway, "field 'btnProceedAnyway'", Button.class);
        proceedView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.proceedAnyway();
            }
        });
        target.llProceed = Utils.findRequiredViewAsType(source, R.id.ll_proceed, "field 'llProceed'", LinearLayout.class);
        // dvdCaptcha is typed as View, so no cast is needed.
        target.dvdCaptcha = Utils.findRequiredView(source, R.id.dvdCaptcha, "field 'dvdCaptcha'");
    }

    @Override
    public void unbind() {
        VerifyPinViaEmailFragment target = this.target;
        // After the first call target is null, so a repeated unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvPinTextEmail = null;
        target.etPin = null;
        target.btnStartTorderel = null;
        target.tvResend = null;
        target.etCaptcha = null;
        target.imgCaptcha = null;
        target.llCaptcha = null;
        target.btnProceedAnyway = null;
        target.llProceed = null;
        target.dvdCaptcha = null;

        // The anonymous listeners capture the constructor's target. Removing them stops the views
        // from keeping the fragment reachable after unbinding.
        startView.setOnClickListener(null);
        startView = null;
        proceedView.setOnClickListener(null);
        proceedView = null;
    }
}
