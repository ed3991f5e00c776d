/*
 * Shrinks the source by the sampling factor, blurs it with three passes of
 * horizontal-then-vertical box blurs over a packed ARGB int array, and returns a new bitmap. The
 * radius is divided by the same factor, so the blur covers about the same share of the image.
 * transform recycles the source, as Picasso requires when a new bitmap is returned, and key puts
 * both settings into the cache key.
 */
package quatezo.android.ui;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs an image: a box blur of the given radius in pixels, run three
 * times (close to a Gaussian blur), on the image shrunk by the sampling factor (1 or less: full
 * size).
 */
public class BlurTransformation implements Transformation
{
    private static final int PASSES = 3;

    private final int mRadius;
    private final int mSampling;

    public BlurTransformation(int radius, int sampling)
    {
        mRadius = radius;
        // Clamped so the divisions in transform never divide by zero or enlarge the image.
        mSampling = Math.max(1, sampling);
    }

    @Override
    public Bitmap transform(Bitmap source)
    {
        // A 100x60 image with sampling 4 becomes 25x15; the minimum of 1 keeps tiny images valid.
        int width = Math.max(1, source.getWidth() / mSampling);
        int height = Math.max(1, source.getHeight() / mSampling);
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // Radius 10 with sampling 4 gives 2; the minimum of 1 makes every pass blur.
        int radius = Math.max(1, mRadius / mSampling);
        int[] buffer = new int[pixels.length];
        for (int i = 0; i < PASSES; i++) {
            // Each pass blurs rows from pixels into buffer, then columns back into pixels, so
            // pixels holds the result after the loop.
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap may return the source itself when the size is unchanged, and that
        // bitmap is already recycled just below.
        if (scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return output;
    }

    /** One box blur pass along the rows (horizontal) or the columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal)
    {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // the window [i - radius, i + radius], clamped to the line
            for (int k = 0; k <= Math.min(radius, length - 1); k++) {
                int p = src[index(line, k, width, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] =
                        (int) (a / count) << 24 | (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                // Slides the window one step: with radius 2 at i=2, position 0 leaves and position
                // 5 enters, giving the window 1..5 for i=3.
                int out = i - radius;
                if (out >= 0) {
                    int p = src[index(line, out, width, horizontal)];
                    a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
                    count--;
                }
                int in = i + radius + 1;
                if (in < length) {
                    int p = src[index(line, in, width, horizontal)];
                    a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                    count++;
                }
            }
        }
    }

    private static int index(int line, int pos, int width, boolean horizontal)
    {
        return horizontal ? line * width + pos : pos * width + line;
    }

    @Override
    public String key()
    {
        return "blur(radius=" + mRadius + ", sampling=" + mSampling + ")";
    }
}
