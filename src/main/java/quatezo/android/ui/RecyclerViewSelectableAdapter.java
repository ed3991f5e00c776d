/*
 * Adapter base class that keeps the selected adapter positions in a sparse map; subclasses read
 * isSelected while binding, and every change calls notifyItemChanged so the affected rows rebind.
 */
package quatezo.android.ui;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that keeps a set of selected positions; each change of a position's
 * selection redraws that row.
 */
public abstract class RecyclerViewSelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    /**
     * Only selected positions are stored, always with true, since deselecting deletes the key; so
     * its size is the selection count.
     */
    private final SparseBooleanArray mSelectedItems = new SparseBooleanArray();

    public boolean isSelected(int position)
    {
        return mSelectedItems.get(position, false);
    }

    /** Selects the position if it isn't, else deselects it. */
    public void toggleSelection(int position)
    {
        if (mSelectedItems.get(position, false)) {
            mSelectedItems.delete(position);
        } else {
            mSelectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelection()
    {
        // The positions are copied out before clearing, so the rows losing their selection can
        // still be redrawn afterwards.
        List<Integer> selection = getSelectedItems();
        mSelectedItems.clear();
        for (Integer position : selection) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount()
    {
        return mSelectedItems.size();
    }

    /** The selected positions in ascending order. */
    public List<Integer> getSelectedItems()
    {
        // keyAt walks the keys in sorted order, which gives the ascending list; each call builds a
        // new list.
        List<Integer> items = new ArrayList<>(mSelectedItems.size());
        for (int i = 0; i < mSelectedItems.size(); i++) {
            items.add(mSelectedItems.keyAt(i));
        }
        return items;
    }
}
