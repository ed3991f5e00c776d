/*
 * ItemTouchHelper callback that allows vertical drags and horizontal swipes, with long press and
 * swipe each switchable. It hands every drag step and swipe straight to the adapter. It also
 * remembers the first and latest positions of a drag across onMove calls and reports them once
 * from clearView, which the helper calls when the row is released.
 */
package quatezo.android.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes the ItemTouchHelper's drags and swipes on to an ItemTouchHelperAdapter: every step of a
 * drag as onItemMove, the end of a drag once as onItemDropped, and a swipe as onItemDismiss.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback
{
    private final ItemTouchHelperAdapter mAdapter;
    private final boolean mSwipeEnabled;
    /**
     * Read by the helper through isLongPressDragEnabled; when false, drags start only if something
     * else starts them.
     */
    private boolean mLongPressDragEnabled = true;

    // start and current position of the row being dragged, -1 when no drag is going on
    private int mDragFromPosition = -1;
    private int mDragToPosition = -1;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter, boolean swipe)
    {
        mAdapter = adapter;
        mSwipeEnabled = swipe;
    }

    public void setLongPressDragEnabled(boolean enabled)
    {
        mLongPressDragEnabled = enabled;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return mLongPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return mSwipeEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        // Drags move only up or down; swipes go to either side, but only while
        // isItemViewSwipeEnabled returns true.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        // Rows of different view types never swap places, and such a refusal isn't recorded as a
        // drag step.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Only the first move of a drag sets the start, so a row moved from 2 to 3 and then from 3
        // to 4 reports a drop from 2 to 4.
        if (mDragFromPosition == -1) {
            mDragFromPosition = from;
        }
        mDragToPosition = to;
        return mAdapter.onItemMove(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);
        // Also called after swipes and after drags with no move; both positions are then still -1
        // and no drop is reported. Resetting afterwards gives the next drag a fresh start.
        if (mDragFromPosition != -1 && mDragToPosition != -1) {
            mAdapter.onItemDropped(mDragFromPosition, mDragToPosition);
        }
        mDragFromPosition = -1;
        mDragToPosition = -1;
    }
}
