// Stand-in for the image-zoom-crop library (io.togoto.imagezoomcrop, not served on Maven Central):
// the view that darkens everything but the crop area and places that area (the Edge values).
package io.togoto.imagezoomcrop.imagecrop.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.togoto.imagezoomcrop.imagecrop.cropoverlay.edge.Edge;
import io.togoto.imagezoomcrop.imagecrop.photoview.PhotoViewAttacher;

public class CropOverlayView extends View implements PhotoViewAttacher.IGetImageBounds {

    private static final int MARGIN_SIDE_DP = 25;
    private static final int MARGIN_TOP_DP = 50;

    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int marginSide;
    private final int marginTop;
    /**
     * Width divided by height of the crop area; 1 is a square.
     */
    private float ratio = 1.0f;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marginSide = dp(MARGIN_SIDE_DP);
        marginTop = dp(MARGIN_TOP_DP);
        backgroundPaint.setColor(Color.argb(180, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(dp(2));
        // Until the view is laid out, the area is placed for the screen width.
        placeCropArea(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Sets the width-to-height ratio of the crop area (1.65 gives a wide area for team pictures)
     * and places the area again.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        placeCropArea(width, height);
        invalidate();
    }

    @Override
    public Rect getImageBounds() {
        return new Rect((int) Edge.LEFT.getCoordinate(), (int) Edge.TOP.getCoordinate(),
                (int) Edge.RIGHT.getCoordinate(), (int) Edge.BOTTOM.getCoordinate());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeCropArea(w, h);
    }

    /**
     * The area spans the width less the side margins, marginTop below the top; its height follows
     * the ratio and is cut so that it ends above the bottom margin.
     */
    private void placeCropArea(int viewWidth, int viewHeight) {
        float cropWidth = Math.max(1, viewWidth - 2 * marginSide);
        float cropHeight = cropWidth / ratio;
        float maxHeight = viewHeight - marginTop - marginSide;
        if (maxHeight > 0 && cropHeight > maxHeight) {
            cropHeight = maxHeight;
            cropWidth = cropHeight * ratio;
        }
        float left = (viewWidth - cropWidth) / 2;
        Edge.LEFT.setCoordinate(left);
        Edge.TOP.setCoordinate(marginTop);
        Edge.RIGHT.setCoordinate(left + cropWidth);
        Edge.BOTTOM.setCoordinate(marginTop + cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        // Darken the four bands around the crop area, then outline it.
        canvas.drawRect(0, 0, getWidth(), top, backgroundPaint);
        canvas.drawRect(0, bottom, getWidth(), getHeight(), backgroundPaint);
        canvas.drawRect(0, top, left, bottom, backgroundPaint);
        canvas.drawRect(right, top, getWidth(), bottom, backgroundPaint);
        canvas.drawRect(left, top, right, bottom, borderPaint);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
