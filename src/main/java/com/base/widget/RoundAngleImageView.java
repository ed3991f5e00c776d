/*
 * Declares an ImageView subclass with the three usual View constructors and its own draw(Canvas),
 * the method through which a view paints itself. The RemoteViews.RemoteView annotation marks it as
 * allowed in RemoteViews layouts.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RemoteViews;

/**
 *
 * @类名 RoundAngleImageView
 * @功能描述 圆角图片LIstView可用
 */
@RemoteViews.RemoteView
public class RoundAngleImageView extends ImageView {

    public RoundAngleImageView(Context context) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
	}

    public RoundAngleImageView(Context context, AttributeSet attrs) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    /**
     * Overrides draw rather than onDraw, so it governs the whole drawing pass of the view.
     */
    @Override
    public void draw(Canvas canvas) {
        throw new RuntimeException("Stub!");
    }

}
