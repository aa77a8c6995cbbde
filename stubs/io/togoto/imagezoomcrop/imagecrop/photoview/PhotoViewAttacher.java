// Stand-in for the image-zoom-crop library (io.togoto.imagezoomcrop, not served on Maven Central):
// the part of its PhotoViewAttacher that its users name. The zooming itself is done by the real
// PhotoView 1.2.4 (uk.co.senab.photoview), which the stand-in PhotoView extends.
package io.togoto.imagezoomcrop.imagecrop.photoview;

import android.graphics.Rect;

public class PhotoViewAttacher {

    /**
     * Gives the area, in view pixels, that the image must keep covering while it is moved or
     * zoomed (the crop area).
     */
    public interface IGetImageBounds {
        Rect getImageBounds();
    }
}
