package quatezo.android.ui;

/**
 * An adapter whose rows can be moved by dragging and dismissed by swiping.
 */
public interface ItemTouchHelperAdapter
{
    /** A dragged row passed another one: move it from one position to the other. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** A drag ended: the row that started at fromPosition was dropped at toPosition. */
    void onItemDropped(int fromPosition, int toPosition);

    /** The row at the position was swiped away. */
    void onItemDismiss(int position);
}
