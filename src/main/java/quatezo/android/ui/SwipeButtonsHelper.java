/*
 * Extends ItemTouchHelper.SimpleCallback and attaches itself to the given RecyclerView in its
 * constructor. While a row is swiped left, onChildDraw asks the subclass for that row's buttons
 * once, keeps them per position in mButtonsBuffer, slides the row only by the buttons' total width
 * and draws the buttons in the space behind it. When the swipe completes, onSwiped makes that row
 * the open one and its buttons the tap targets. A touch listener on the RecyclerView sends touches
 * on that row to a gesture detector that checks the buttons, and a touch elsewhere queues the row
 * for recoverSwipedItem, which rebinds it.
 */
package quatezo.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import quatezo.android.util.Utilities;

/**
 * Swipe support for a RecyclerView's rows. Swiping a row to the left uncovers the buttons that
 * instantiateUnderlayButton gives for it; tapping one calls its listener with the row's position,
 * and touching anywhere else lets the row slide back. With a SwipeHelperListener, a row can also
 * be swiped away to the right, which the listener is told.
 */
public abstract class SwipeButtonsHelper extends ItemTouchHelper.SimpleCallback
{
    /**
     * Width of one button at a full swipe, in dp.
     */
    private static final int BUTTON_WIDTH_DP = 80;

    /** Told when a row was swiped away to the right. */
    public interface SwipeHelperListener
    {
        void onSwiped(int pos);
    }

    public interface UnderlayButtonClickListener
    {
        void onClick(int pos);
    }

    /** A button under a row: its text (and image if not 0) on a coloured background. */
    public static class UnderlayButton
    {
        private final String mText;
        private final int mImageResId;
        private final int mColor;
        private final UnderlayButtonClickListener mClickListener;
        /**
         * Position and area from the latest onDraw; a button never drawn has no region and ignores
         * taps.
         */
        private int mPos;
        private RectF mClickRegion;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener)
        {
            mText = text;
            mImageResId = imageResId;
            mColor = color;
            mClickListener = clickListener;
        }

        /**
         * The point is in RecyclerView coordinates, the same space the buttons were drawn in.
         */
        boolean onClick(float x, float y)
        {
            if (mClickRegion != null && mClickRegion.contains(x, y)) {
                mClickListener.onClick(mPos);
                return true;
            }
            return false;
        }

        void onDraw(Context context, Canvas canvas, RectF rect, int pos)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mColor);
            canvas.drawRect(rect, paint);

            if (mImageResId != 0) {
                Drawable drawable = ContextCompat.getDrawable(context, mImageResId);
                if (drawable != null) {
                    // The icon is a third of the shorter side, centred horizontally, with its
                    // bottom at the vertical centre. Example: a 160x120 area gives a 40 px icon
                    // spanning centreY - 40 to centreY.
                    int size = (int) Math.min(rect.width(), rect.height()) / 3;
                    int left = (int) (rect.centerX() - size / 2f);
                    int top = (int) (rect.centerY() - size);
                    drawable.setBounds(left, top, left + size, top + size);
                    drawable.draw(canvas);
                }
            }

            paint.setColor(Color.WHITE);
            paint.setTextSize(Utilities.convertDpToPixel(14));
            paint.setTextAlign(Paint.Align.CENTER);
            Rect bounds = new Rect();
            paint.getTextBounds(mText, 0, mText.length(), bounds);
            // With an icon the text baseline sits one and a half text heights below the centre,
            // under the icon; without one it sits half a height below, which roughly centres the
            // text.
            float y = mImageResId != 0 ? rect.centerY() + bounds.height() * 1.5f : rect.centerY() + bounds.height() / 2f;
            canvas.drawText(mText, rect.centerX(), y, paint);

            // Recorded on every draw, so the tap area follows the button as the row slides.
            mClickRegion = rect;
            mPos = pos;
        }
    }

    private final Context mContext;
    private final RecyclerView mRecyclerView;
    private final SwipeHelperListener mListener;
    private final float mButtonWidth;
    /**
     * Buttons built during swipes, keyed by adapter position, so instantiateUnderlayButton runs
     * once per row rather than every frame; cleared whenever a swipe completes.
     */
    private final Map<Integer, List<UnderlayButton>> mButtonsBuffer = new HashMap<>();
    /**
     * Positions of rows to close; -1 entries are skipped when the queue is drained.
     */
    private final Queue<Integer> mRecoverQueue = new LinkedList<>();
    /**
     * Buttons of the open row, the only ones the tap handler checks.
     */
    private List<UnderlayButton> mButtons = new ArrayList<>();
    /**
     * Position of the open row, or a negative value when none is open.
     */
    private int mSwipedPos = -1;
    /**
     * Fraction of the row width a swipe must pass; it starts at half and is reset from the open
     * row's button count.
     */
    private float mSwipeThreshold = 0.5f;

    private final GestureDetector mGestureDetector;

    @SuppressLint("ClickableViewAccessibility")
    public SwipeButtonsHelper(Context context, RecyclerView recyclerView, SwipeHelperListener listener)
    {
        // No drag directions; right swipes are allowed only when there is a listener to hear of
        // them.
        super(0, listener != null ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT);
        mContext = context;
        mRecyclerView = recyclerView;
        mListener = listener;
        mButtonWidth = Utilities.convertDpToPixel(BUTTON_WIDTH_DP);

        // onSingleTapConfirmed fires only once a double tap is ruled out, and the first button
        // whose region holds the point takes the tap.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (UnderlayButton button : mButtons) {
                    if (button.onClick(e.getX(), e.getY())) {
                        break;
                    }
                }
                return true;
            }
        });

        // Setting this listener replaces any touch listener the RecyclerView had. It always
        // returns false, so the list still scrolls and the ItemTouchHelper still sees every event.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                if (mSwipedPos < 0) {
                    return false;
                }
                // A row that scrolled out of view has no holder; it is forgotten rather than
                // closed.
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(mSwipedPos);
                if (holder == null) {
                    mSwipedPos = -1;
                    return false;
                }
                // Both rectangles are in screen coordinates, so the event's list coordinates are
                // shifted by the list's screen origin; only the vertical band is compared, so a
                // touch anywhere across the row counts.
                Rect rect = new Rect();
                holder.itemView.getGlobalVisibleRect(rect);
                Rect listRect = new Rect();
                mRecyclerView.getGlobalVisibleRect(listRect);
                int x = (int) e.getX() + listRect.left;
                int y = (int) e.getY() + listRect.top;
                if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Down, move and up all go to the gesture detector, which needs the whole
                    // sequence to recognise a tap.
                    if (rect.top < y && rect.bottom > y) {
                        mGestureDetector.onTouchEvent(e);
                    } else {
                        // a touch outside the open row closes it
                        mRecoverQueue.add(mSwipedPos);
                        mSwipedPos = -1;
                        recoverSwipedItem();
                    }
                }
                return false;
            }
        });

        // Attaching makes the helper call this object's callbacks for the list.
        new ItemTouchHelper(this).attachToRecyclerView(mRecyclerView);
    }

    /**
     * Subclasses add the row's buttons to the list; the first is drawn at the right edge and the
     * rest further left.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Rows are never dragged.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        int pos = viewHolder.getAdapterPosition();

        // A right swipe also drops every built button list and leaves the open row unchanged; what
        // happens to the swiped row is left to the listener.
        if (direction == ItemTouchHelper.RIGHT) {
            mButtonsBuffer.clear();
            if (mListener != null) {
                mListener.onSwiped(pos);
            }
            return;
        }

        // Opening another row queues the old one to close; when none was open, the queued -1 is
        // skipped later.
        if (mSwipedPos != pos) {
            mRecoverQueue.add(mSwipedPos);
        }
        mSwipedPos = pos;

        // The buttons drawn during this swipe become the tap targets; when none were built, the
        // old list is emptied.
        if (mButtonsBuffer.containsKey(mSwipedPos)) {
            mButtons = mButtonsBuffer.get(mSwipedPos);
        } else {
            mButtons.clear();
        }
        mButtonsBuffer.clear();
        if (!mButtons.isEmpty() && viewHolder.itemView.getWidth() > 0) {
            // Half the buttons' total width, as a fraction of the row. Example: two 80 dp buttons
            // at density 2 are 320 px; on a 1080 px row the threshold is 0.5 * 320 / 1080, about
            // 0.15. It keeps its old value when there are no buttons or the row has no width.
            mSwipeThreshold = 0.5f * mButtons.size() * mButtonWidth / viewHolder.itemView.getWidth();
        }
        // Rebinds only the queued rows; the row just swiped isn't queued.
        recoverSwipedItem();
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder)
    {
        return mSwipeThreshold;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue)
    {
        // A tenth of the default minimum fling speed, so fairly slow flings already count as
        // swipes.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue)
    {
        // Five times the default cap on the fling speed the helper takes into account.
        return 5.0f * defaultValue;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A row with no adapter position is skipped without drawing; mSwipedPos takes that
        // negative value, which the touch listener treats as no open row.
        if (pos < 0) {
            mSwipedPos = pos;
            return;
        }

        // Only leftward swipes show buttons; rightward ones follow the finger unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            List<UnderlayButton> buffer = mButtonsBuffer.get(pos);
            if (buffer == null) {
                buffer = new ArrayList<>();
                instantiateUnderlayButton(viewHolder, buffer);
                mButtonsBuffer.put(pos, buffer);
            }
            // Scales the finger's travel so that a full-width swipe uncovers exactly the buttons.
            // Example: with 320 px of buttons on a 1080 px row, dX -1080 becomes -320 and dX -540
            // becomes -160.
            translationX = dX * buffer.size() * mButtonWidth / itemView.getWidth();
            drawButtons(c, itemView, buffer, pos, translationX);
        }

        // The scaled translation is passed on, so the row itself moves only that far.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX)
    {
        float right = itemView.getRight();
        // The uncovered width is split evenly. Example: -160 with two buttons gives 80 px each,
        // the first from right - 80 to right, the second just left of it.
        float buttonWidth = -1 * dX / buffer.size();
        for (UnderlayButton button : buffer) {
            float left = right - buttonWidth;
            button.onDraw(mContext, c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);
            right = left;
        }
    }

    /** Lets the rows that were open slide back. */
    private synchronized void recoverSwipedItem()
    {
        // Drains the whole queue; notifyItemChanged rebinds each queued row, which is how a row is
        // closed here.
        while (!mRecoverQueue.isEmpty()) {
            Integer pos = mRecoverQueue.poll();
            if (pos != null && pos > -1 && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }
}
