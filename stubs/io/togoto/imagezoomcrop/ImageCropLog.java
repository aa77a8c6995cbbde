// Stand-in for the image-zoom-crop library (io.togoto.imagezoomcrop, not served on Maven Central):
// its error log, which ImageCropFragment calls when a picked image can't be read.
package io.togoto.imagezoomcrop;

import android.util.Log;

public class ImageCropLog {

    private static final String TAG = "ImageZoomCrop";

    /**
     * Writes the exception and its stack trace to the log.
     */
    public static void logException(Exception e) {
        Log.e(TAG, "Image could not be read", e);
    }
}
