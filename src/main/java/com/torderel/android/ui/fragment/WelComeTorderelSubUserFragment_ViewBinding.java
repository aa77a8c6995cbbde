/*
 * Binds and clears the welcome fragment's text view for ButterKnife: the constructor finds
 * tv_welcome_text in the source view and assigns it to the fragment, and unbind sets that field
 * back to null.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class WelComeTorderelSubUserFragment_ViewBinding implements Unbinder {
    private WelComeTorderelSubUserFragment target;

    public WelComeTorderelSubUserFragment_ViewBinding(WelComeTorderelSubUserFragment target, View source) {
        this.target = target;

        target.tvWelcomeText = Utils.findRequiredViewAsType(source, R.id.tv_welcome_text, "field 'tvWelcomeText'", TextView.class);
    }

    @Override
    public void unbind() {
        WelComeTorderelSubUserFragment target = this.target;
        // The target is cleared after the first call, so a second unbind throws instead of
        // silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvWelcomeText = null;
    }
}
