/*
 * Declares a TextView subclass, placeable in RemoteViews layouts through its annotation, with the
 * three usual constructors. It overrides the three focus points a TextView exposes: the view focus
 * callback, the window focus callback and the isFocused query.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * 
 * @类名 ScrollingTextView
 * @功能描述 跑马灯效果的textview
 */
@RemoteViews.RemoteView
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public ScrollingTextView(Context context) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Other code and the framework read this view's focus state through isFocused, so overriding
     * it lets the view report focus independently of actual input focus.
     */
    @Override
    public boolean isFocused() {
        throw new RuntimeException("Stub!");
    }

}
