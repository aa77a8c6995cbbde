// Stand-in for the image-zoom-crop library (io.togoto.imagezoomcrop, not served on Maven Central):
// geometry helper used when cropping.
package io.togoto.imagezoomcrop.imagecrop.cropoverlay.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class ImageViewUtil {

    /**
     * Where bitmap appears when shown "center inside" view: at its own size, centred, when it
     * fits, otherwise scaled down with its aspect ratio kept until it fits, centred.
     */
    public static Rect getBitmapRectCenterInside(Bitmap bitmap, View view) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        float scale = 1.0f;
        if (bitmapWidth > viewWidth || bitmapHeight > viewHeight) {
            scale = Math.min((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
        }
        int width = Math.round(bitmapWidth * scale);
        int height = Math.round(bitmapHeight * scale);
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
