/*
 * Binds the views of a ShareTaskFragment layout to the fragment's fields and clears them again.
 * The constructor looks up each view by id under source and casts it to the field's type. unbind()
 * then nulls the same six fields and drops the target.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.WBAutoCompleteTextView;

public class ShareTaskFragment_ViewBinding implements Unbinder {
    private ShareTaskFragment target;

    /**
     * Each lookup is required. If an id is missing under source, or the view has another type, the
     * call throws, and the quoted field description appears in the message.
     */
    public ShareTaskFragment_ViewBinding(ShareTaskFragment target, View source) {
        this.target = target;

        target.readers = Utils.findRequiredViewAsType(source, R.id.create_mactv_readers, "field 'readers'", WBAutoCompleteTextView.class);
        target.btnSelectReaders = Utils.findRequiredViewAsType(source, R.id.btnreaders, "field 'btnSelectReaders'", Button.class);
        target.btnResetReaders = Utils.findRequiredViewAsType(source, R.id.btnresetreaders, "field 'btnResetReaders'", Button.class);
        target.btnShare = Utils.findRequiredViewAsType(source, R.id.btnShare, "field 'btnShare'", Button.class);
        target.btnCancel = Utils.findRequiredViewAsType(source, R.id.b_cancel_sharetask, "field 'btnCancel'", Button.class);
        target.tvGuestHeader = Utils.findRequiredViewAsType(source, R.id.tvGuestHeader, "field 'tvGuestHeader'", TextView.class);
    }

    @Override
    public void unbind() {
        ShareTaskFragment target = this.target;
        // unbind() works once per binding. The first call sets target to null, so a second call
        // throws here instead of touching the fragment again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.readers = null;
        target.btnSelectReaders = null;
        target.btnResetReaders = null;
        target.btnShare = null;
        target.btnCancel = null;
        target.tvGuestHeader = null;
    }
}
