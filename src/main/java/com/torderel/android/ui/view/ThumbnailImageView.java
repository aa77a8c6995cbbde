/*
 * Shows an avatar or thumbnail in one of two shapes, with an optional border and online dot. Shape
 * 0 fills the whole canvas, optionally with rounded corners. Any other shape value crops the image
 * to a circle the size of the shorter side. The load methods pick the shape from the model,
 * rewrite the thumbnail URL to a size variant and hand it to Picasso, falling back to a
 * placeholder resource. setUser and setOnline drive the online dot, which onDraw paints after the
 * image even when there is no bitmap.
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
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.equiis.collaborator.R;
import com.squareup.picasso.Picasso;
import com.torderel.android.WBApplication;
import com.torderel.android.model.FileItem;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;
import com.torderel.android.model.WBCompany;
import com.torderel.android.model.WBTeam;

public class ThumbnailImageView extends ImageView {
    /**
     * Equals 1/2 + 1/(2√2) ≈ 0.854: for a circle filling a unit square it is where the 45°
     * diagonal meets the edge, so on a 48 px view the dot's center lands at about 41 px on both
     * axes.
     */
    public static final float ONLINE_INDICATOR_RATIO = (float) ((1 + Math.sqrt(2.0)) / 2 / Math.sqrt(2.0));
    /**
     * Static, so every instance shares these two paints.
     */
    private static final Paint onlineFillPaint;
    private static final Paint onlineStrokePaint;

    static {
        onlineFillPaint = new Paint();
        onlineFillPaint.setStyle(Paint.Style.FILL);
        onlineFillPaint.setColor(0xFF018D45);
        onlineStrokePaint = new Paint();
        onlineStrokePaint.setAntiAlias(true);
        onlineStrokePaint.setStyle(Paint.Style.STROKE);
        onlineStrokePaint.setColor(Color.WHITE);
        onlineStrokePaint.setStrokeWidth(2.0f);
    }

    /**
     * Corner settings are read only when the shape attribute is 0 at construction; a later switch
     * to shape 0 through setImageViewShape uses whatever these hold.
     */
    boolean roundedCorners = false;
    boolean cornerTopLeft = false;
    boolean cornerTopRight = false;
    boolean cornerBottomLeft = false;
    boolean cornerBottomRight = false;
    private float borderWidth;
    private int size;
    /**
     * 0 draws a rectangle filling the canvas; any other value draws a circle.
     */
    private int imageViewShape;
    private int cornerRadius;
    private int onlineDotRadius;
    private UserProfile user;
    private Bitmap bitmap;
    private Paint borderPaint;
    private Paint fillPaint = new Paint();
    private boolean online;
    private boolean hasBorder;
    /**
     * Shorter canvas side, recomputed on every onDraw.
     */
    private int diameter;

    public ThumbnailImageView(Context context) {
        this(context, null);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circularImageViewStyle);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        fillPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        // Indexes follow the ThumbnailImageView styleable order; border settings are read only
        // when index 0 is true, which is also its default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThumbnailImageView, defStyleAttr, 0);

        if (a.getBoolean(0, true)) {
            hasBorder = true;
            // Default border width is half a dp in pixels, e.g. 1.5 px at density 3.0, kept as a
            // float because the stroke can be fractional.
            borderWidth = a.getDimension(2, 0.5f * getContext().getResources().getDisplayMetrics().density);
            borderPaint.setStrokeWidth(borderWidth);

            borderPaint.setColor(a.getColor(1, 0x26000000));
        }

        if (a.getBoolean(9, false)) {
            enableShadow();
        }

        imageViewShape = a.getInt(10, 0);

        if (imageViewShape == 0) {
            if (a.getBoolean(3, false)) {
                roundedCorners = true;
                cornerTopLeft = a.getBoolean(6, true);
                cornerBottomLeft = a.getBoolean(5, true);
                cornerTopRight = a.getBoolean(8, true);
                cornerBottomRight = a.getBoolean(7, true);
                // Default radius is 4dp truncated to pixels, e.g. 4 × 1.5 = 6 px.
                int defaultCornerRadius = (int) (4 * getContext().getResources().getDisplayMetrics().density);
                cornerRadius = a.getDimensionPixelOffset(4, defaultCornerRadius);
            }
        }

        a.recycle();

        onlineDotRadius = getResources().getDimensionPixelSize(R.dimen.dip_5);
    }

    /**
     * Builds a clockwise outline starting on the top edge, replacing each corner with a quadratic
     * curve whose control point is the rectangle's own corner; negative radii count as 0, and a
     * zero radius collapses the curve to the corner point, giving a square corner.
     */
    public static Path roundedRectPath(RectF rect, final float topLeftRadius, final float topRightRadius, final float bottomRightRadius, final float bottomLeftRadius) {
        Path result = new Path();
        final float tlr = topLeftRadius < 0 ? 0 : topLeftRadius, bln = bottomLeftRadius < 0 ? 0 : bottomLeftRadius;
        final float brr = bottomRightRadius < 0 ? 0 : bottomRightRadius, trr = topRightRadius < 0 ? 0 : topRightRadius;
        result.moveTo(rect.left + tlr, rect.top);
        result.lineTo(rect.right - trr, rect.top);
        result.quadTo(rect.right, rect.top, rect.right, rect.top + trr);
        result.lineTo(rect.right, rect.bottom - brr);
        result.quadTo(rect.right, rect.bottom, rect.right - brr, rect.bottom);
        result.lineTo(rect.left + bln, rect.bottom);
        result.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - bln);
        result.lineTo(rect.left, rect.top + tlr);
        result.quadTo(rect.left, rect.top, rect.left + tlr, rect.top);
        result.close();
        return result;
    }

    public void disableBorder() {
        hasBorder = false;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setUser(UserProfile user) {
        this.user = user;
        if (user != null) {
            // The online flag reflects the active-users lookup at the time of this call; it stays
            // as is until setUser or setOnline runs again, and no redraw is requested here.
            this.online = WBApplication.getActiveUsers().isExempt(user.getUserId());
        } else this.online = false;
    }

    public void setBorderColor(int borderColor) {
        if (borderPaint != null) {
            borderPaint.setColor(borderColor);
        }
        this.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enableShadow() {
        // Switched to a software layer so the shadow layer set on borderPaint is rendered.
        setLayerType(View.LAYER_TYPE_SOFTWARE, borderPaint);
        borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, Color.BLACK);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Rebuilt on every draw, so a drawable replaced by Picasso or setImageResource is picked
        // up at the next redraw.
        bitmap = toBitmap(getDrawable());

        final int cw = canvas.getWidth();
        final int ch = canvas.getHeight();
        diameter = cw;
        if (canvas.getHeight() < diameter) {
            diameter = canvas.getHeight();
        }

        // Without a usable bitmap only the online dot, if any, is drawn.
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            if (imageViewShape == 0) {
                BitmapShader shader;
                // The bitmap is stretched to the canvas size with filtering, so its aspect ratio
                // is not kept.
                Bitmap b = Bitmap.createScaledBitmap(bitmap, cw, ch, true);
                shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                fillPaint.setShader(shader);

                if (roundedCorners) {
                    int _cornerTopLeft = cornerTopLeft ? cornerRadius : 0;
                    int _cornerTopRight = cornerTopRight ? cornerRadius : 0;
                    int _cornerBottomLeft = cornerBottomLeft ? cornerRadius : 0;
                    int _cornerBottomRight = cornerBottomRight ? cornerRadius : 0;
                    Path rrect = roundedRectPath(new RectF(0, 0, cw, ch), _cornerTopLeft, _cornerTopRight, _cornerBottomRight, _cornerBottomLeft);
                    canvas.drawPath(rrect, fillPaint);
                    if (hasBorder) {
                        // Inset by half the stroke width because the stroke is centered on the
                        // path, so it stays inside the canvas, e.g. a 1.5 px border runs from 0.75
                        // to width − 0.75.
                        Path border = roundedRectPath(new RectF(0 + borderWidth / 2, 0 + borderWidth / 2, cw - borderWidth / 2, ch - borderWidth / 2), _cornerTopLeft, _cornerTopRight, _cornerBottomRight, _cornerBottomLeft);
                        canvas.drawPath(border, borderPaint);
                    }
                } else {
                    if (hasBorder) {
                        canvas.drawRect(0, 0, cw, ch, fillPaint);
                        canvas.drawRect(0 + borderWidth / 2, 0 + borderWidth / 2, cw - borderWidth / 2, ch - borderWidth / 2, borderPaint);
                    } else {
                        canvas.drawRect(0, 0, cw, ch, fillPaint);
                    }
                }
            } else {
                BitmapShader shader;
                Bitmap b = Bitmap.createScaledBitmap(bitmap, diameter, diameter, true);
                shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                fillPaint.setShader(shader);

                // diameter / 2 is integer division, so a diameter of 49 gives r = 24.0 and the
                // circle sits at the top-left of the canvas.
                float r = diameter / 2;
                canvas.drawCircle(r, r, r, fillPaint);
                if (hasBorder) {
                    // Radius shrinks by half the stroke width so the ring stays inside the image
                    // circle.
                    canvas.drawCircle(r, r, r - borderWidth / 2, borderPaint);
                }
            }
        }

        if (online) {
            float cx = cw * ONLINE_INDICATOR_RATIO;
            float cy = ch * ONLINE_INDICATOR_RATIO;
            // Fill then stroke at the same radius gives a filled dot outlined by a 2 px white
            // stroke.
            canvas.drawCircle(cx, cy, onlineDotRadius, onlineFillPaint);
            canvas.drawCircle(cx, cy, onlineDotRadius, onlineStrokePaint);
        }
    }

    public Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            bitmap = null;
        } else if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public void setImageViewShape(int imageViewShape) {
        // Redraws only on an actual change, so repeated loads with the same shape cost nothing.
        if (this.imageViewShape != imageViewShape) {
            this.imageViewShape = imageViewShape;
            this.invalidate();
        }
    }

    public void setThumbnailImageForUser(UserProfile user) {
        // The _3a variant replaces _1a in the thumbnail URL.
        loadUserImage(user, "_3a");
    }

    public void setThumbnailImageForUserSetting(UserProfile user) {
        setUser(user);
        String thumbnailImageUrl = user.getThumbnailUrl();
        // A URL that is empty, or the text "null" in any letter case and padding, counts as
        // missing; this method keeps the current shape and loads the URL unchanged.
        if (!TextUtils.isEmpty(thumbnailImageUrl) && !thumbnailImageUrl.trim().toLowerCase().equals("null")) {
            Picasso.with(getContext()).load(thumbnailImageUrl).placeholder(R.drawable.wb_logo_greyed).error(R.drawable.wb_logo_greyed).into(this);
        } else {
            setImageResource(R.drawable.wb_logo_greyed);
        }
    }

    public void loadUserImage(UserProfile user, String urlVariant) {
        setUser(user);
        // Confidential users are drawn as a circle, others as a rectangle.
        if (user.isConfidential()) {
            setImageViewShape(1);
        } else {
            setImageViewShape(0);
        }
        String thumbnailImageUrl = user.getThumbnailUrl();
        if (!TextUtils.isEmpty(thumbnailImageUrl) && !thumbnailImageUrl.trim().toLowerCase().equals("null")) {
            if (!TextUtils.isEmpty(urlVariant)) {
                // replace changes every occurrence, e.g. photo_1a.jpg with variant _3a becomes
                // photo_3a.jpg.
                thumbnailImageUrl = thumbnailImageUrl.replace("_1a", urlVariant);
            }
            Picasso.with(getContext()).load(thumbnailImageUrl).placeholder(R.drawable.wb_logo_greyed).error(R.drawable.wb_logo_greyed).into(this);
        } else {
            setImageResource(R.drawable.wb_logo_greyed);
        }
    }

    public void loadContactImage(Rapport contact, int confidential, String urlVariant) {
        // Passing the contact to setUser means Rapport is accepted as a UserProfile, and the
        // online dot follows the contact's id.
        setUser(contact);
        // Only the value 1 selects the circle; any other value draws the rectangle.
        if (confidential == 1) {
            setImageViewShape(1);
        } else {
            setImageViewShape(0);
        }
        String thumbnailImageUrl = contact.getThumbnailUrl();
        if (contact != null && !TextUtils.isEmpty(thumbnailImageUrl) && !thumbnailImageUrl.trim().toLowerCase().equals("null")) {
            if (!TextUtils.isEmpty(urlVariant)) {
                thumbnailImageUrl = thumbnailImageUrl.replace("_1a", urlVariant);
            }
            Picasso.with(getContext()).load(thumbnailImageUrl).placeholder(R.drawable.wb_logo_greyed).error(R.drawable.wb_logo_greyed).into(this);
        } else {
            setImageResource(R.drawable.wb_logo_greyed);
        }
    }

    public void loadTeamImage(WBTeam wbTeam, Context context) {
        // Defaults to the /c/ variant.
        loadTeamImage(wbTeam, context, "/c/");
    }

    public void loadTeamImage(WBTeam wbTeam, Context context, String urlVariant) {
        String thumbnailImageUrl = wbTeam.getThumbnailUrl();
        if (wbTeam != null && !TextUtils.isEmpty(thumbnailImageUrl) && !TextUtils.isEmpty(thumbnailImageUrl.trim()) && !thumbnailImageUrl.trim().toLowerCase().equals("null")) {
            if (!TextUtils.isEmpty(urlVariant)) {
                // Team URLs swap the /a/ segment for the variant and add m before .png, e.g.
                // .../a/logo.png becomes .../c/logom.png.
                thumbnailImageUrl = thumbnailImageUrl.replace("/a/", urlVariant).replace(".png", "m.png");
            }
            // The callback does nothing on success or failure; the error drawable covers failed
            // loads.
            Picasso.with(context).load(thumbnailImageUrl).placeholder(R.drawable.wb_logo_greyed).error(R.drawable.wb_logo_greyed).into(this, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });
        } else {
            // A missing team URL shows ic_team, which differs from the drawable used while loading
            // or on error.
            setImageResource(R.drawable.ic_team);
        }
    }

    public void setThumbnailImageForCompany(WBCompany wbCompany) {
        String thumbnailImageUrl = wbCompany.getThumbnailUrl();
        if (wbCompany != null && !TextUtils.isEmpty(thumbnailImageUrl) && !thumbnailImageUrl.trim().toLowerCase().equals("null")) {
            // Company images neither change the shape nor rewrite the URL, and use ic_company as
            // placeholder, error and fallback image.
            Picasso.with(getContext()).load(thumbnailImageUrl).placeholder(R.drawable.ic_company).error(R.drawable.ic_company).into(this);
        } else {
            setImageResource(R.drawable.ic_company);
        }
    }

    public void loadSizedImage(FileItem fileItem, Integer size) {
        // Each /_3a/, /_1a/ and /_2a/ segment is mapped to /_8a/; size is a drawable resource id
        // shown while loading and on error.
        String url = fileItem.getThumbnailUrl().replace("/_3a/", "/_8a/").replace("/_1a/", "/_8a/").replace("/_2a/", "/_8a/");
        Picasso.with(getContext()).load(url).placeholder(size).error(size).into(this);
    }

    public void setLayoutSize(int width, int height) {
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, height);
        // Edits the existing layout params in place, so the view must already have layout params.
        getLayoutParams().height = height;
        getLayoutParams().width = width;
    }

    public void setOnline(boolean online) {
        // Redraws only when the flag actually changes.
        boolean invalidate = this.online != online;
        this.online = online;
        if (invalidate) invalidate();
    }

}
