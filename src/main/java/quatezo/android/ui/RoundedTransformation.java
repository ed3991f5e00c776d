/*
 * Picasso transformation that scales the source to fit a square of mSize dp, draws it through a
 * bitmap shader as a rounded rectangle into a new bitmap, recycles the input and returns the new
 * bitmap.
 */
package quatezo.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

import quatezo.android.util.Utilities;

/**
 * Picasso transformation that scales an image to fit a square of the given size (in dp), keeping
 * its aspect ratio, and rounds its corners with the given radius (in dp).
 */
public class RoundedTransformation implements Transformation
{
    private final int mRadius;
    private final int mSize;

    public RoundedTransformation(int radius, int size)
    {
        mRadius = radius;
        mSize = size;
    }

    @Override
    public Bitmap transform(Bitmap source)
    {
        // Example: size 48 dp at density 2 gives 96 px; a 400x200 source scales by min(0.24, 0.48)
        // = 0.24 to 96x48. The Math.max calls keep every side at least 1 pixel.
        int maxSize = Math.max(1, Math.round(Utilities.convertDpToPixel(mSize)));
        float scale = Math.min((float) maxSize / source.getWidth(), (float) maxSize / source.getHeight());
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Utilities.convertDpToPixel(mRadius);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        // createScaledBitmap can return the source itself when the size doesn't change, so the
        // scaled bitmap is recycled only when it is a different one.
        if (scaled != source) {
            scaled.recycle();
        }
        // Picasso expects a transformation that returns a new bitmap to recycle its input.
        source.recycle();
        return output;
    }

    @Override
    public String key()
    {
        // Picasso caches results by this key, so both parameters appear in it and different sizes
        // or radii don't share a cached image.
        return "rounded(radius=" + mRadius + ", size=" + mSize + ")";
    }
}
