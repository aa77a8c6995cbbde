package com.torderel.android.util;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Tints drawables with one colour.
 */
public class TintHelper {

    /**
     * Returns a tinted copy of drawable. The copy is mutated, so other users of the same resource
     * keep their colour. A null drawable gives null.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
