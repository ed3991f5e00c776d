/*
 * Callback through which a row's view holder is handed over to begin dragging it.
 */
package quatezo.android.ui;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row's drag is to start, e.g. when its drag handle is touched.
 */
public interface OnStartDragListener
{
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
