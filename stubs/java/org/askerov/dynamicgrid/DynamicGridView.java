// Stand-in for DynamicGrid's org.askerov.dynamicgrid.DynamicGridView (was on JCenter only, not served
// now): a GridView with an edit mode. startEditMode(position) picks up that item; while the finger
// moves, the item moves to the cell under it (the adapter's order changes and the drag listener is
// told); lifting the finger drops it and tells the drop listener.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {
	public interface OnDropListener {
		void onActionDrop();
	}

	public interface OnDragListener {
		void onDragStarted(int position);

		void onDragPositionsChanged(int oldPosition, int newPosition);
	}

	private static final float DRAGGED_ALPHA = 0.5f;

	private int mAnimationDuration = 300;
	private boolean mEditMode;
	private int mDragPosition = INVALID_POSITION;
	private OnDropListener mDropListener;
	private OnDragListener mDragListener;

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof BaseDynamicGridAdapter) {
			setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
		}
	}

	/** How long the picked-up item takes to fade. */
	public void setAnimationDuration(int duration) {
		mAnimationDuration = duration;
	}

	public void setOnDropListener(OnDropListener listener) {
		mDropListener = listener;
	}

	public void setOnDragListener(OnDragListener listener) {
		mDragListener = listener;
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	/**
	 * Unlike the library's view, no floating copy of the item follows the finger and the grid does
	 * not scroll when the finger nears its edge; the faded item just jumps to whichever cell lies
	 * under the finger.
	 */
	public void startEditMode(int position) {
		mEditMode = true;
		if (position == INVALID_POSITION || !(getAdapter() instanceof BaseDynamicGridAdapter)) {
			return;
		}
		mDragPosition = position;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		View cell = getChildAt(position - getFirstVisiblePosition());
		if (cell != null) {
			cell.animate().alpha(DRAGGED_ALPHA).setDuration(mAnimationDuration);
		}
		if (mDragListener != null) {
			mDragListener.onDragStarted(position);
		}
	}

	public void stopEditMode() {
		mEditMode = false;
		endDrag();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int target = pointToPosition((int) event.getX(), (int) event.getY());
				if (target != INVALID_POSITION && target != mDragPosition) {
					int from = mDragPosition;
					mDragPosition = target;
					((BaseDynamicGridAdapter) getAdapter()).reorderItems(from, target);
					if (mDragListener != null) {
						mDragListener.onDragPositionsChanged(from, target);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				endDrag();
				if (mDropListener != null) {
					mDropListener.onActionDrop();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// the picked-up item stays faded wherever the reordering puts it
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			cell.animate().cancel();
			cell.setAlpha(getFirstVisiblePosition() + i == mDragPosition ? DRAGGED_ALPHA : 1f);
		}
	}

	private void endDrag() {
		if (mDragPosition == INVALID_POSITION) {
			return;
		}
		mDragPosition = INVALID_POSITION;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		requestLayout();
	}
}
