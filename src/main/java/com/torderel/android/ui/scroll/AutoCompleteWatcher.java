package com.torderel.android.ui.scroll;

import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Base of the text watchers on the autocomplete inputs (readers, doers, mentions and hashtags):
 * subclasses react in afterTextChanged. The watched view is kept for them; it may still be null
 * when the watcher is built in a field initializer, so it is not touched here.
 */
public abstract class AutoCompleteWatcher implements TextWatcher {

    protected final TextView view;

    public AutoCompleteWatcher(TextView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
