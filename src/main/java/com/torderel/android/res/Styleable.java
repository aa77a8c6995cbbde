package com.torderel.android.res;

/**
 * Attribute sets read by the clearable text fields through obtainStyledAttributes. A field's
 * switch reads the values by their position here: next focus down, single line, input type, ime
 * options, hint.
 */
public final class Styleable {

    public static final int[] WBEditTextClearable = {
            android.R.attr.nextFocusDown,
            android.R.attr.singleLine,
            android.R.attr.inputType,
            android.R.attr.imeOptions,
            android.R.attr.hint
    };

    public static final int[] WBAutoCompleteClearable = {
            android.R.attr.nextFocusDown,
            android.R.attr.singleLine,
            android.R.attr.inputType,
            android.R.attr.imeOptions,
            android.R.attr.hint
    };

    private Styleable() {
    }
}
