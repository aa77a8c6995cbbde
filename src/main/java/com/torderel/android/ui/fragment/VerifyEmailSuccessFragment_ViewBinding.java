package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class VerifyEmailSuccessFragment_ViewBinding implements Unbinder {
    private VerifyEmailSuccessFragment target;

    public VerifyEmailSuccessFragment_ViewBinding(VerifyEmailSuccessFragment target, View source) {
        this.target = target;

        target.tvVerified = Utils.findRequiredViewAsType(source, R.id.tv_verified, "field 'tvVerified'", TextView.class);
        target.btnOk = Utils.findRequiredViewAsType(source, R.id.btn_ok, "field 'btnOk'", Button.class);
        target.btnProceed = Utils.findRequiredViewAsType(source, R.id.btn_proceed, "field 'btnProceed'", Button.class);
        target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", Button.class);
        target.llProceed = Utils.findRequiredViewAsType(source, R.id.ll_proceed, "field 'llProceed'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        VerifyEmailSuccessFragment target = this.target;
        // target is set to null on the first call, so any later unbind fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvVerified = null;
        target.btnOk = null;
        target.btnProceed = null;
        target.btnCancel = null;
        target.llProceed = null;
    }
}
