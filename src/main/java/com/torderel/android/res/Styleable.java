package com.torderel.android.res;

import com.equiis.collaborator.R;

/**
 * Attribute sets read by the clearable text fields through obtainStyledAttributes, made by aapt
 * from values/attrs.xml. A field's switch reads the values by their position here: next focus
 * down, single line, input type, ime options, hint.
 */
public final class Styleable {

    public static final int[] WBEditTextClearable = R.styleable.WBEditTextClearable;

    public static final int[] WBAutoCompleteClearable = R.styleable.WBAutoCompleteClearable;

    private Styleable() {
    }
}
