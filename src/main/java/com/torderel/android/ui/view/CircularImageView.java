/*
 * Draws the view's drawable cropped to a circle with a border ring behind it. The constructor
 * reads border and shadow settings from styled attributes. onDraw converts the drawable to a
 * bitmap, scales it to a square matching the canvas's shorter side, and paints a border circle
 * with the image circle on top. That square side is kept in size, which onMeasure falls back on
 * when the parent leaves a dimension unspecified.
 */
package com.torderel.android.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.equiis.collaborator.R;

public class CircularImageView extends ImageView {


    private Paint imagePaint = new Paint();

    /**
     * Shorter canvas side from the last onDraw that had a bitmap; 0 before that, so an unspecified
     * measure pass then yields 0 width.
     */
    private int size;
    private int borderWidth;

    private Bitmap bitmap;
    private Paint borderPaint;

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imagePaint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        // Attribute indexes follow the order of the CircularImageView styleable; when index 0 is
        // false neither border width nor color is set and borderWidth stays 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView, defStyle, 0);

        if (a.getBoolean(0, true)) {
            // Default border is 4dp rounded to whole pixels, e.g. 4 × 2.0 density + 0.5 = 8.5,
            // truncated to 8 px.
            int defaultBorderSize = (int) (4 * getContext().getResources().getDisplayMetrics().density + 0.5f);
            setBorderWidth(a.getDimensionPixelOffset(2, defaultBorderSize));
            setBorderColor(a.getColor(1, Color.LTGRAY));
        }

        if (a.getBoolean(3, false)) {
            enableShadow();
        }
        a.recycle();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.requestLayout();
        this.invalidate();
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
        this.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enableShadow() {
        // Shadow layers on shapes are rendered only with a software layer on many API levels, so
        // the layer type is switched before the shadow is set.
        setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
        borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas) {
        bitmap = toBitmap(getDrawable());
        if (bitmap != null) {
            size = canvas.getWidth();
            if (canvas.getHeight() < size) {
                size = canvas.getHeight();
            }
            BitmapShader shader;
            // Scaling to a square ignores the bitmap's aspect ratio, so non-square images are
            // stretched rather than cropped.
            Bitmap b = Bitmap.createScaledBitmap(bitmap, size, size, false);
            shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(shader);

            // With size 100 and borderWidth 4 the center is 46 + 4 = 50, the border circle radius
            // is 46 + 4 − 4 = 46 and the image radius 42, leaving a 4 px ring of border paint
            // around the image; the 4.0f inset keeps the border circle inside the canvas.
            int circleCenter = ((size - (borderWidth * 2)) / 2);

            canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((size - (borderWidth * 2)) / 2) + borderWidth - 4.0f, borderPaint);
            canvas.drawCircle(circleCenter + borderWidth, circleCenter + borderWidth, ((size - (borderWidth * 2)) / 2) - 4.0f, imagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY and AT_MOST both take the offered size; only UNSPECIFIED falls back to size from
        // the last draw.
        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = size;
        }

        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = size;
        }

        // Height is always two pixels more than the chosen size, e.g. an exact 100 px spec
        // measures 102 px.
        result = result + 2;

        return result;
    }

    /**
     * Non-bitmap drawables are rendered at their intrinsic size, or at the view size (at least one
     * pixel) when they have none, since createBitmap rejects zero or negative dimensions.
     */
    public Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            bitmap = null;
        } else if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap as it is, not a scaled copy.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

}
