// Stand-in for the image-zoom-crop library (io.togoto.imagezoomcrop, not served on Maven Central):
// its PhotoView, built on the real PhotoView 1.2.4 (uk.co.senab.photoview). It adds the crop
// bounds: every move or zoom is shown shifted so that the image covers them.
package io.togoto.imagezoomcrop.imagecrop.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    private PhotoViewAttacher.IGetImageBounds imageBoundsListener;
    private float minimumScale;
    private float mediumScale;
    private float maximumScale;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Its scales are view pixels per image pixel: at scale 1 the image shows at its own size,
        // centred.
        setScaleType(ScaleType.CENTER);
        minimumScale = super.getMinimumScale();
        mediumScale = super.getMediumScale();
        maximumScale = super.getMaximumScale();
    }

    /**
     * From now on the image is kept over listener's bounds.
     */
    public void setImageBoundsListener(PhotoViewAttacher.IGetImageBounds listener) {
        imageBoundsListener = listener;
    }

    /**
     * The matrix the zoom sets is shifted so that the image covers the bounds: by the distance its
     * edges have moved inside them, or, for an image narrower or lower than the bounds, so that it
     * is centred on them in that direction. (The real PhotoView centres such an image on the whole
     * view, so the shift is made here, where every matrix it sets passes.)
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        Rect bounds = imageBoundsListener == null ? null : imageBoundsListener.getImageBounds();
        if (bounds != null && !bounds.isEmpty() && getDrawable() != null && matrix != null) {
            RectF displayRect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            matrix.mapRect(displayRect);
            float dx = 0;
            float dy = 0;
            if (displayRect.width() < bounds.width()) {
                dx = bounds.exactCenterX() - displayRect.centerX();
            } else if (displayRect.left > bounds.left) {
                dx = bounds.left - displayRect.left;
            } else if (displayRect.right < bounds.right) {
                dx = bounds.right - displayRect.right;
            }
            if (displayRect.height() < bounds.height()) {
                dy = bounds.exactCenterY() - displayRect.centerY();
            } else if (displayRect.top > bounds.top) {
                dy = bounds.top - displayRect.top;
            } else if (displayRect.bottom < bounds.bottom) {
                dy = bounds.bottom - displayRect.bottom;
            }
            if (dx != 0 || dy != 0) {
                matrix = new Matrix(matrix);
                matrix.postTranslate(dx, dy);
            }
        }
        super.setImageMatrix(matrix);
    }

    /**
     * The three zoom levels may be set one at a time in any order: each is kept, and all three
     * are applied once they rise from minimum to medium to maximum.
     */
    @Override
    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
        applyScaleLevels();
    }

    @Override
    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
        applyScaleLevels();
    }

    @Override
    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
        applyScaleLevels();
    }

    private void applyScaleLevels() {
        if (minimumScale < mediumScale && mediumScale < maximumScale) {
            setScaleLevels(minimumScale, mediumScale, maximumScale);
        }
    }
}
