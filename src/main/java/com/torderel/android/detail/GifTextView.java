/*
 * Extends a text view so that, when its source HTML points to a GIF, it redraws itself every 50 ms
 * on a Handler loop so the animation frames advance. setGifSource sets the flag that setText
 * reads, so it has to be called before setText. The loop is cancelled on detach, restarted on
 * attach when a GIF is set, and only one copy runs because every post is preceded by a removal.
 */
package com.torderel.android.detail;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends CrashSolvedTextView {
    public static final String TAG = GifTextView.class.getSimpleName();

    private Handler handler;
    private Runnable refreshRunnable = new Runnable() {
        // Redraw the view every 50 ms
        @Override
        public void run() {
            // finally reschedules even if invalidate() throws. The loop stops when setText or
            // detaching from the window removes the callback.
            try {
                invalidate();
            } finally {
                handler.postDelayed(refreshRunnable, 50);
            }
        }
    };
    private boolean hasGif;

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static boolean isGifUrl(String url) {
        // Compares the text from the last dot onward, ignoring case: "a/b.GIF" gives true,
        // "a.gif?x=1" gives false, and a string with no dot gives false.
        final int dotPos = url.lastIndexOf(".");
        //noinspection SimplifiableIfStatement
        if (dotPos == -1) return false;
        return ".gif".equalsIgnoreCase(url.substring(dotPos));
    }

    public void setGifSource(String source) {
        if (source != null)
            hasGif = source.matches(".+\"http(s)?://.+\\.gif.+");
        else
            hasGif = false;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);

        if (hasGif) {
            // Created on the first GIF text, so it is bound to the calling thread's Looper.
            if (handler == null)
                handler = new Handler();
            // Removing before posting keeps a single refresh loop running when setText is called
            // repeatedly.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        } else {
            if (handler != null)
                handler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null handler means GIF text was never set, so there is no loop to restart.
        if (hasGif && handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null)
            handler.removeCallbacks(refreshRunnable);
        super.onDetachedFromWindow();
    }
}
