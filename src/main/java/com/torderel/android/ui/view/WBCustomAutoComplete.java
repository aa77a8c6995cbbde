package com.torderel.android.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Debounces filtering: each call restarts the delay, so only the last text typed within it is
 * filtered.
 */
@SuppressLint("HandlerLeak")
public class WBCustomAutoComplete extends AutoCompleteTextView {

    // Default delay in milliseconds before the filtering is run.
    private final int defaultDelay = 750;
    private final int filterMessage = 100;
    /**
     * Delay in milliseconds, 750 unless setAutoCompleteDelay is called. A new value applies only
     * to later calls, not to a message already queued.
     */
    private int autoCompleteDelay = defaultDelay;

    // Loading indicator for when the drop-down filter is running.
    public ProgressBar loadingIndicator;

    public WBCustomAutoComplete(Context context) {
        super(context);
    }

    public WBCustomAutoComplete(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public WBCustomAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param loadingIndicator the loadingIndicator to set
     */
    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    /**
     * @param autoCompleteDelay the autoCompleteDelay to set
     */
    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Show the loading indicator in case of delayed filtering.
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.VISIBLE);

        // Run the filtering after the delay; a newer call replaces a pending one.
        handler.removeMessages(filterMessage);
        // obtainMessage(what, obj) leaves arg1 at 0, so the delayed filtering runs with keyCode 0
        // rather than the keyCode passed in.
        handler.sendMessageDelayed(
                handler.obtainMessage(filterMessage, text), autoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
        // This is the only place the indicator is hidden again.
        if (loadingIndicator != null)
            loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * Handler that runs the delayed filtering
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calls the superclass method directly. Going through the override would only queue
            // another delayed message.
            WBCustomAutoComplete.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };
}
