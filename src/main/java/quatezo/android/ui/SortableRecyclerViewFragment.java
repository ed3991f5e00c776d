package quatezo.android.ui;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import quatezo.android.app.ClientLog;

/**
 * Base fragment that adds drag and swipe reordering to a RecyclerView through ItemTouchHelper.
 * setRecyclerView must be called before setSortableAdapter, which builds a
 * SimpleItemTouchHelperCallback around the adapter and attaches a new helper. onStartDrag and
 * setDragView start drags through whichever helper is current.
 */
public class SortableRecyclerViewFragment extends Fragment implements OnStartDragListener
{
	private static final String LOG_TAG = "SortableRecyclerViewFragment";
	private ItemTouchHelper mItemTouchHelper = null;
    private RecyclerView mRecyclerView = null;
    private SimpleItemTouchHelperCallback mCallback = null;



    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        if(mItemTouchHelper != null)
            mItemTouchHelper.startDrag(viewHolder);
    }

    public void setRecyclerView(RecyclerView recyclerView){
        mRecyclerView = recyclerView;
    }

    /**
     * Does nothing before setSortableAdapter has created a callback.
     */
    public void setLongPressDragEnabled(boolean isEnabled){
        if(mCallback != null){
            mCallback.setLongPressDragEnabled(isEnabled);
        }
    }

    public void setSortableAdapter(ItemTouchHelperAdapter adapter, boolean swipe){
		ClientLog.v(LOG_TAG, "setSortableAdapter");
        if(mRecyclerView == null){
            ClientLog.e(LOG_TAG, "setSortableAdapter: no recyclerview set");
            return;
        }
        // Detaches the previous helper so that only the new one handles touches on the
        // RecyclerView.
        if(mItemTouchHelper != null){
            mItemTouchHelper.attachToRecyclerView(null);
        }
        mCallback = new SimpleItemTouchHelperCallback(adapter, swipe);
        mItemTouchHelper = new ItemTouchHelper(mCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * The helper is checked when the handle is set up, so a handle set before setSortableAdapter
     * never starts a drag. The touch listener returns false, so the view still handles the event.
     */
    public void setDragView(final RecyclerView.ViewHolder holder, View dragView){
        if(mItemTouchHelper != null){
            dragView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        mItemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }
    }
}
