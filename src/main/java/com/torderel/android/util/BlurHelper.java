package com.torderel.android.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java (three box-blur passes, close to a Gaussian), for the blurred
 * headers behind profile, team and company pictures.
 */
public class BlurHelper {

    /**
     * The source is scaled to this fraction first: the blur runs on fewer pixels and the
     * ImageView scales the result back up.
     */
    private static final float DEFAULT_SCALE = 0.4f;
    private static final int PASSES = 3;

    /**
     * Returns a new blurred bitmap; source is left unchanged. radius is in source pixels, so 50
     * blurs over about 20 pixels of the scaled copy. A null source gives null.
     */
    public static Bitmap blurBitmapDefault(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int width = Math.max(1, Math.round(source.getWidth() * DEFAULT_SCALE));
        int height = Math.max(1, Math.round(source.getHeight() * DEFAULT_SCALE));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int r = Math.max(1, Math.round(radius * DEFAULT_SCALE));

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < PASSES; pass++) {
            blurLine(pixels, buffer, width, height, 1, width, r);
            blurLine(buffer, pixels, height, width, width, 1, r);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * One box-blur pass along lines of length count. step is the distance between neighbours on a
     * line, lineStep the distance between lines (1 and width for rows, width and 1 for columns).
     * Pixels past the ends repeat the edge pixel.
     */
    private static void blurLine(int[] src, int[] dst, int count, int lines, int step, int lineStep, int r) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[base + clamp(i, count) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int i = 0; i < count; i++) {
                dst[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int out = src[base + clamp(i - r, count) * step];
                int in = src[base + clamp(i + r + 1, count) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int index, int count) {
        return index < 0 ? 0 : (index >= count ? count - 1 : index);
    }
}
