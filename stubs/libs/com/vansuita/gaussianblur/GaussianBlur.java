// Small stand-in for Vansuita's GaussianBlur (com.vansuita.gaussianblur), written for this app,
// because the library is not served by any package registry.
package com.vansuita.gaussianblur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * Blurs a bitmap drawable resource in plain Java: GaussianBlur.with(context).radius(8).render(resId).
 * Three box-blur passes in each direction approximate a Gaussian blur; the result is a new
 * ARGB_8888 bitmap of the resource's decoded size.
 */
public class GaussianBlur {

    private static final String TAG = "GaussianBlur";

    /** Largest radius accepted, in pixels. */
    private static final int MAX_RADIUS = 25;
    private static final int PASSES = 3;

    private final Context mContext;
    private int mRadius = MAX_RADIUS;

    private GaussianBlur(Context context) {
        mContext = context;
    }

    public static GaussianBlur with(Context context) {
        return new GaussianBlur(context);
    }

    /**
     * Blur radius in pixels, kept within 0 and 25. 0 returns an unblurred copy.
     */
    public GaussianBlur radius(int radius) {
        mRadius = Math.max(0, Math.min(MAX_RADIUS, radius));
        return this;
    }

    /**
     * Decodes the bitmap resource and returns a blurred copy of it.
     */
    public Bitmap render(int resId) {
        Bitmap source = BitmapFactory.decodeResource(mContext.getResources(), resId);
        Bitmap result = blur(source);
        source.recycle();
        return result;
    }

    /**
     * Returns a blurred copy of the bitmap; the bitmap itself is left unchanged.
     */
    private Bitmap blur(Bitmap source) {
        long start = System.currentTimeMillis();
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // Three passes of box radius r spread a point about as far as a Gaussian of sigma ~ r,
        // so half the requested radius is used for each pass.
        int boxRadius = (mRadius + 1) / 2;
        if (boxRadius > 0) {
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < PASSES; pass++) {
                boxBlur(pixels, buffer, width, height, boxRadius, true);
                boxBlur(buffer, pixels, width, height, boxRadius, false);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        Log.d(TAG, "render() - " + width + "x" + height + ", radius " + mRadius + " in "
                + (System.currentTimeMillis() - start) + " ms");
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, from src into dst, with a running sum
     * per channel. Pixels past the edges repeat the edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = 2 * r + 1;

        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * width : line;
            int a = 0, red = 0, green = 0, blue = 0;
            for (int k = -r; k <= r; k++) {
                int p = src[base + clamp(k, length) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                green += (p >> 8) & 0xFF;
                blue += p & 0xFF;
            }
            int half = window / 2;
            for (int i = 0; i < length; i++) {
                // rounded averages, so repeated passes do not darken the image
                dst[base + i * step] = (((a + half) / window) << 24) | (((red + half) / window) << 16)
                        | (((green + half) / window) << 8) | ((blue + half) / window);
                int out = src[base + clamp(i - r, length) * step];
                int in = src[base + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                green += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                blue += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
