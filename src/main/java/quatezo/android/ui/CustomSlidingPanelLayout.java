/*
 * Lays out two children, a content view above a bottom strip and a panel that moves over it, and
 * moves the panel between collapsed, half-way, fully raised and hidden positions. The panel's
 * place is one number, mSlideOffset, which getPanelTop turns into pixels. setSlideOffset moves the
 * panel to that place directly, while onLayout recomputes it from mPanelState whenever no drag or
 * animation is running. State changes go through animateTo, which animates the offset frame by
 * frame and only then commits the state with setState; setState requests a layout and tells the
 * listener. Touches on the strip are intercepted once past the touch slop, followed in
 * onTouchEvent, and settled by animating to the nearer end.
 */
package quatezo.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import quatezo.android.util.Utilities;

/**
 * A layout with two children: the main content, and a panel that slides up over it from the
 * bottom. Collapsed, only the panel's top strip (its drag handle) shows under the main content;
 * expanded, the panel covers the whole layout. The panel is dragged by its top strip while
 * touches are enabled, and set to a state with setPanelState.
 */
public class CustomSlidingPanelLayout extends ViewGroup
{
    /**
     * Height of the strip left visible when collapsed, which is also the height of the area that
     * accepts drags.
     */
    private static final int PANEL_HEIGHT_DP = 68;
    /**
     * Milliseconds for every animateTo run.
     */
    private static final int ANIMATION_DURATION = 250;
    /**
     * Offset of ANCHORED: the panel top halfway along the slide range.
     */
    private static final float ANCHOR_POINT = 0.5f;

    /**
     * HIDDEN maps to an offset below 0. ANCHORED is reached only through setPanelState, since a
     * released drag always settles on EXPANDED or COLLAPSED.
     */
    public enum PanelState
    {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN
    }

    public interface PanelSlideListener
    {
        /** The panel moved; the offset runs from 0 (collapsed) to 1 (expanded). */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * PANEL_HEIGHT_DP converted to pixels once, with the system density.
     */
    private final int mPanelHeight;
    private final int mTouchSlop;
    private PanelSlideListener mPanelSlideListener;
    /**
     * Last committed state; during an animation it still holds the previous one until the
     * animation ends without being cancelled.
     */
    private PanelState mPanelState = PanelState.COLLAPSED;
    private boolean mTouchEnabled = true;

    // 0 collapsed, 1 expanded, below 0 on the way to hidden
    private float mSlideOffset = 0f;
    /**
     * The running or last offset animation; a new animateTo cancels it first.
     */
    private ValueAnimator mAnimator;

    /**
     * Finger y and slide offset at the down event; each move sets the offset from these, so the
     * panel follows the finger's total travel instead of adding per-event steps.
     */
    private float mDownY;
    private float mDownOffset;
    /**
     * Set while the strip is being dragged; it also keeps onLayout from resetting the offset under
     * the finger.
     */
    private boolean mDragging;

    public CustomSlidingPanelLayout(Context context)
    {
        this(context, null);
    }

    public CustomSlidingPanelLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomSlidingPanelLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mPanelHeight = Math.round(Utilities.convertDpToPixel(PANEL_HEIGHT_DP));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelSlideListener(PanelSlideListener listener)
    {
        mPanelSlideListener = listener;
    }

    public void setTouchEnabled(boolean enabled)
    {
        mTouchEnabled = enabled;
    }

    public void setPanelState(PanelState state)
    {
        // Returns early only when the state is already committed and nothing is animating; asking
        // for the committed state while an animation heads elsewhere animates back to it.
        if (state == mPanelState && (mAnimator == null || !mAnimator.isRunning())) {
            return;
        }
        animateTo(offsetOf(state), state);
    }

    private View getPanel()
    {
        // The second child is the panel; with fewer than two children there is none, and the touch
        // and animation paths then do nothing.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float offsetOf(PanelState state)
    {
        switch (state) {
            case EXPANDED:
                return 1f;
            case ANCHORED:
                return ANCHOR_POINT;
            case HIDDEN:
                // Puts the panel top exactly one strip height below its collapsed place, at the
                // lower inner edge. Example: range 1000 px and strip 68 px give -0.068, and
                // getPanelTop yields paddingTop + 1.068 * 1000 = paddingTop + 1068. Math.max(1,
                // ...) avoids dividing by zero or by a negative range before measuring.
                return -(float) mPanelHeight / Math.max(1, getSlideRange());
            default:
                return 0f;
        }
    }

    private int getSlideRange()
    {
        // How far the panel top travels between collapsed and expanded; it is negative when the
        // layout is shorter than the strip.
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight;
    }

    private int getPanelTop()
    {
        // Example: height 1068, no padding, strip 68, so the range is 1000; offset 1 gives top 0,
        // offset 0.5 gives 500 and offset 0 gives 1000.
        return getPaddingTop() + Math.round((1f - mSlideOffset) * getSlideRange());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the given sizes whatever the spec modes are, so the parent must give this layout a
        // real size.
        setMeasuredDimension(width, height);

        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // the main content ends above the collapsed panel; the panel may cover everything
            int h = (i == 0) ? Math.max(0, childHeight - mPanelHeight) : childHeight;
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Recomputing the offset from the state only outside drags and animations keeps a layout
        // pass in the middle of one from snapping the panel back.
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            mSlideOffset = offsetOf(mPanelState);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // The content sits at the top padding; the panel sits at the top derived from the
            // offset and keeps its full measured height.
            int top = (i == 0) ? getPaddingTop() : getPanelTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private void setSlideOffset(float offset)
    {
        mSlideOffset = offset;
        View panel = getPanel();
        if (panel != null) {
            // Shifts the panel by the difference to its new top without a layout pass; the
            // listener hears every offset, including negative ones on the way to hidden.
            panel.offsetTopAndBottom(getPanelTop() - panel.getTop());
            if (mPanelSlideListener != null) {
                mPanelSlideListener.onPanelSlide(panel, offset);
            }
        }
    }

    private void animateTo(float offset, final PanelState state)
    {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // With no panel or no measured height there is nothing to animate; the state is committed
        // at once and the next onLayout derives the offset from it.
        if (getPanel() == null || getMeasuredHeight() == 0) {
            // not laid out yet: the state takes effect at the layout
            setState(state);
            return;
        }
        // Starts from the current offset, so an interrupted animation or a released drag continues
        // from where the panel is.
        mAnimator = ValueAnimator.ofFloat(mSlideOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        // Each animation has its own cancel flag, so a cancelled animation, whose end callback
        // still runs, doesn't commit its state over the newer request.
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    setState(state);
                }
            }
        });
        mAnimator.start();
    }

    private void setState(PanelState state)
    {
        mPanelState = state;
        // The requested layout recomputes mSlideOffset from the new state, so the panel ends
        // exactly on its target.
        requestLayout();
        View panel = getPanel();
        // The state is kept even with no listener or panel; only the callback is skipped.
        if (mPanelSlideListener == null || panel == null) {
            return;
        }
        switch (state) {
            case EXPANDED:
                mPanelSlideListener.onPanelExpanded(panel);
                break;
            case COLLAPSED:
                mPanelSlideListener.onPanelCollapsed(panel);
                break;
            case ANCHORED:
                mPanelSlideListener.onPanelAnchored(panel);
                break;
            case HIDDEN:
                mPanelSlideListener.onPanelHidden(panel);
                break;
        }
    }

    /** True if the point lies on the panel's top strip, its drag handle. */
    private boolean isOnDragStrip(float y)
    {
        int top = getPanelTop();
        return y >= top && y < top + mPanelHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // A hidden panel shows no strip to drag, so all touches go to the children.
        if (!mTouchEnabled || getPanel() == null || mPanelState == PanelState.HIDDEN) {
            return false;
        }
        switch (ev.getActionMasked()) {
            // Never intercepts the down event, so children still get taps; the values are noted
            // for a drag that may follow.
            case MotionEvent.ACTION_DOWN:
                mDragging = false;
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Takes over the gesture only when it began on the strip and then moved further
                // than the touch slop, up or down; from then on the events come to onTouchEvent.
                if (!mDragging && isOnDragStrip(mDownY) && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                return mDragging;
            default:
                return false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!mTouchEnabled || getPanel() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                // Returning false for a down outside the strip means no further events of that
                // gesture arrive here.
                mDragging = isOnDragStrip(mDownY);
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                if (getSlideRange() > 0) {
                    // A finger moving up lowers y and raises the offset. Example: range 1000, down
                    // offset 0, finger 250 px up: 0 - (-250 / 1000) = 0.25. The clamp keeps drags
                    // between collapsed and expanded.
                    float offset = mDownOffset - (ev.getY() - mDownY) / getSlideRange();
                    setSlideOffset(Math.max(0f, Math.min(1f, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // settle at the nearer end
                PanelState state = mSlideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED;
                // Example: released at 0.5 it expands, at 0.49 it collapses; a drag that began at
                // ANCHORED never settles back on ANCHORED.
                animateTo(offsetOf(state), state);
                return true;
            default:
                return false;
        }
    }
}
