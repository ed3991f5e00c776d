/*
 * Draws a text range on a rounded rectangle in a given background colour, optionally edged with a
 * border in the text colour. getSize reports the text width plus padding on both sides. draw
 * measures the text again, cuts characters from the end until the width is at most 550 px, and
 * sizes the rectangle to what remains.
 */
package quatezo.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private int mBackgroundColor;
    private int mTextColor;
    /**
     * Horizontal padding on each side, also used as the corner radius and as the text's left
     * offset.
     */
    private final int mPadding = 8;
    private boolean mHasBorder;
    private boolean mNarrow;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        super();
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mHasBorder = false;
        mNarrow = false;
    }

    public RoundedBackgroundSpan(int backgroundColor, int textColor, boolean hasBorder, boolean narrow) {
        super();
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
        mHasBorder = hasBorder;
        mNarrow = narrow;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) (paint.measureText(text.subSequence(start, end).toString()) + 2 * mPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float size = paint.measureText(text.subSequence(start, end).toString());
        int reduce = 0;
        // shorten the text until it fits into the maximum width
        while (size > 550) {
            reduce ++;
            size = paint.measureText(text.subSequence(start, end - reduce).toString());
        }
        RectF rect;
        // The border is a text-coloured rectangle with a background rectangle inset 2 px on top.
        // In narrow mode the width leaves out the padding, yet the text still starts at x +
        // mPadding.
        if(mHasBorder) {
            rect = new RectF(x, top + 4 - 2, x + size + (mNarrow ? 0 : 2*mPadding), bottom);
            paint.setColor(mTextColor);
            canvas.drawRoundRect(rect, mPadding, mPadding, paint);
            rect = new RectF(x + 2, top + 4, x + size + (mNarrow ? 0 : 2*mPadding) - 2, bottom - 2);
        } else {
            rect = new RectF(x, top + 4 - 2, x + size + (mNarrow ? 0 : 2*mPadding), bottom);
        }
        paint.setColor(mBackgroundColor);

        canvas.drawRoundRect(rect, mPadding, mPadding, paint);
        paint.setColor(mTextColor);

        canvas.drawText(text, start, end - reduce, x + mPadding, y, paint);
    }
}
