/*
 * Shows a list of models in a RecyclerView whose layout is chosen at runtime, and keeps that list
 * in step with an adapter that subclasses supply. Callers must call init(layoutId) before the view
 * is created. onCreateView reads layout flags from the fragment arguments, hands the RecyclerView
 * to the sortable parent so drag support can attach, picks a layout manager and then calls
 * setupModelAdapter, which subclasses override to call setAdapter or a setSortableAdapter variant.
 * updateModels either replaces the list and refreshes everything, or edits mModels in place
 * through remove, add and move steps that notify the adapter one item at a time. openDetailView
 * opens contact details as a popup, as a tablet pane or as a pushed fragment.
 */
package quatezo.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.PopupContainer;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactDetailsFragment;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.funckeys.FunckeysRecyclerViewAdapter;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.recents.CallLogRecyclerViewAdapter;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

public class RecyclerViewFragment extends SortableRecyclerViewFragment
{
    private static final String LOG_TAG = "RecyclerViewFragment";
    private List<Object> mModels;
    private RecyclerView mRecyclerView;
    /**
     * Container view id that the phone branch of openDetailView adds the details fragment into; it
     * is protected so subclasses can set it, and it stays 0 unless they do.
     */
    protected int mDetailsFragmentId = 0;
    private int mLayoutId = 0;
    private boolean mEnableAnimation = false;
    private boolean mHasTitleBar = false;
    private boolean mHorizontalLayout = false;
    private boolean mOpenDetailsAsPopup = false;
    /**
     * 0 selects a vertical LinearLayoutManager; any other value selects a horizontal grid.
     */
    private int mLayoutType = 0;
    /**
     * Span count for the grid; because the grid scrolls horizontally (orientation 0), each span is
     * a row.
     */
    private int mGridRows = 2;
    /**
     * Adapter that the per-item remove, add and move steps notify; it stays null until setAdapter
     * runs.
     */
    private RecyclerView.Adapter mAdapter = (RecyclerView.Adapter)null;
    private GenericListener mOnTopListener = null;

	public void onActivityCreated( Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		ClientLog.v(LOG_TAG,"onActivityCreated();");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.d(LOG_TAG, "onCreateView(): ");
        // Without a layout id the fragment gets no view, and mRecyclerView stays null for every
        // method that uses it.
        if(mLayoutId == 0)
        {
            ClientLog.e(LOG_TAG, "onCreateView: layout id missing, init() not called");
            return (View)null;
        }
        else
        {
            Bundle viewView = this.getArguments();
            // Each key falls back to the current field value, so a missing argument keeps the
            // default or a value that was set before.
            if(viewView != null)
            {
                this.mHasTitleBar = viewView.getBoolean("hasTitleBar", this.mHasTitleBar);
                this.mHorizontalLayout = viewView.getBoolean("horizontalLayout", this.mHorizontalLayout);
                this.mLayoutType = viewView.getInt("layoutType", this.mLayoutType);
                this.mGridRows = viewView.getInt("gridRows", this.mGridRows);
                this.mOpenDetailsAsPopup = viewView.getBoolean("openDetailsAsPopup", this.mOpenDetailsAsPopup);
            }

            View viewView1 = inflater.inflate(this.mLayoutId, container, false);
            // The layout must contain R.id.contactRecyclerView; the parent also needs this view
            // before setSortableAdapter can attach the touch helper.
            super.setRecyclerView(this.mRecyclerView = (RecyclerView)viewView1.findViewById(R.id.contactRecyclerView));
            if(this.mLayoutType == 0)
            {
                LinearLayoutManager view1 = new LinearLayoutManager(this.mRecyclerView.getContext());

                this.mRecyclerView.setLayoutManager(view1);
            }
            else
            {
                GridLayoutManager view = new GridLayoutManager(this.mRecyclerView.getContext(), this.mGridRows, 0, false);

                this.mRecyclerView.setLayoutManager(view);
                this.mRecyclerView.setNestedScrollingEnabled(false);
            }

            if(this.mHasTitleBar)
            {
                viewView1.findViewById(R.id.titleBar).setVisibility(View.VISIBLE);
            }

            // Runs only after the RecyclerView and its layout manager exist, because overrides
            // call setAdapter, which dereferences mRecyclerView.
            this.setupModelAdapter();
            return viewView1;
        }
    }

    public RecyclerView getRecyclerView()
    {
        return this.mRecyclerView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ClientLog.v(LOG_TAG, "onResume:");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        ClientLog.v(LOG_TAG, "==================== ");
        ClientLog.v(LOG_TAG, "onSaveInstanceState() ");
        ClientLog.v(LOG_TAG, "====================");
        super.onSaveInstanceState(outState);
    }

    public void onPause()
    {
        ClientLog.d(LOG_TAG, "onPause()");
        super.onPause();
        if(this.getActivity() == null)
        {
            return;
        }
        else
        {
            // Asks the activity to rebuild its options menu; this is skipped once the fragment is
            // detached.
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Must be called before onCreateView, which otherwise returns null.
     */
    public void init(int layoutId)
    {
        this.mLayoutId = layoutId;
    }

    /**
     * The base version only logs; subclasses override it to create and set their adapter.
     */
    public void setupModelAdapter()
    {
        ClientLog.e(LOG_TAG, "setupModelAdapter was not overridden in generic recycler fragment");
    }

    /**
     * Needs the view to be created, because the adapter goes straight to mRecyclerView.
     */
    public void setAdapter(RecyclerView.Adapter adapter)
    {
        this.mAdapter = adapter;
        this.mRecyclerView.setAdapter(adapter);
    }

    /**
     * Contacts get drag support with swipe off; only the function-key overload passes true.
     */
    public void setSortableAdapter(ContactsRecyclerViewAdapter adapter)
    {
        this.setAdapter(adapter);
        super.setSortableAdapter(adapter, false);
    }

    public void setSortableAdapter(CallLogRecyclerViewAdapter adapter)
    {
        this.setAdapter(adapter);
        super.setSortableAdapter(adapter, false);
    }

    /**
     * Stores the list reference as given; on the animated path animateTo later edits this same
     * list in place.
     */
    public void setModels(List<?> models)
    {
        this.mModels = (List<Object>)models;
    }

    public void setSortableAdapter(FunckeysRecyclerViewAdapter adapter)
    {
        this.setAdapter(adapter);
        super.setSortableAdapter(adapter, true);
    }

    /**
     * After 500 ms, adds a scroll listener that fires on every scroll event while the first
     * visible item is at position 0. It posts the call to the RecyclerView's queue, so the
     * listener runs after the current scroll callback. The Handler binds to the calling thread's
     * looper. The scroll listener reads mOnTopListener when it fires, so it calls whichever
     * listener was set last.
     */
    public void setOnTopListener(GenericListener onTopListener)
    {
        this.mOnTopListener = onTopListener;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                RecyclerViewFragment.this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if(RecyclerViewFragment.this.isOnTop()) {
                            ClientLog.v(RecyclerViewFragment.LOG_TAG, "onScrolled: invoking listener");
                            RecyclerViewFragment.this.mRecyclerView.post(new Runnable() {
                                public void run() {
                                    RecyclerViewFragment.this.mOnTopListener.invoke();
                                }
                            });
                        }

                    }
                });
            }
        }, 500L);
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so grids are checked too. An empty list
     * reports position -1 and returns false.
     */
    public boolean isOnTop()
    {
        RecyclerView.LayoutManager layoutManager = this.mRecyclerView.getLayoutManager();
        if(layoutManager != null && layoutManager instanceof LinearLayoutManager)
        {
            int firstItemPosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();

            return firstItemPosition == 0;
        }
        else
        {
            return false;
        }
    }

    /**
     * Turns the last visible index into a count by adding one and compares it with the adapter's
     * item count. For example, with 10 items and last visible position 9, the check becomes 10 ==
     * 10 and returns true. An empty list compares -1 with 0 and returns false.
     */
    public boolean isAtBottom()
    {
        RecyclerView.LayoutManager layoutManager = this.mRecyclerView.getLayoutManager();
        if(layoutManager != null && layoutManager instanceof LinearLayoutManager)
        {
            int lastItemPosition = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
            int itemCount = this.mRecyclerView.getAdapter() != null?this.mRecyclerView.getAdapter().getItemCount():0;
            if(lastItemPosition > 0)
            {
                ++lastItemPosition;
            }

            return lastItemPosition == itemCount;
        }
        else
        {
            return false;
        }
    }

    public void scrollToPosition(int position)
    {
        this.mRecyclerView.scrollToPosition(position);
    }

    public void setAnimation(boolean isOn)
    {
        this.mEnableAnimation = isOn;
    }

    /**
     * Closes the soft keyboard and passes the title-bar flag on to the details view through the
     * given bundle.
     */
    public void openDetailView(Bundle bundle)
    {
        Utilities.closeSoftKeyboard(this.getActivity());
        ContactDetailsFragment detailsFragment = new ContactDetailsFragment();

        bundle.putBoolean("hasTitleBar", this.mHasTitleBar);
        detailsFragment.setArguments(bundle);
        if(this.mOpenDetailsAsPopup)
        {
            bundle.putInt("popupType", 4);
            PopupContainer popupContainer = new PopupContainer();
            popupContainer.setArguments(bundle);
            popupContainer.show(this.getFragmentManager(), "bla");
        }
        else if(AppUtility.isTablet())
        {
            ((MainTabletActivity)MobileClientApp.sMainActivity).showDetailFragment(detailsFragment);
        }
        else
        {
            FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();

            // The four animations are enter, exit, pop-enter and pop-exit. The transaction is
            // added to the back stack so that Back removes the details fragment.
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, android.R.anim.slide_out_right, android.R.anim.slide_out_right);
            fragmentTransaction.add(this.mDetailsFragmentId, detailsFragment);
            fragmentTransaction.addToBackStack((String)null);
            fragmentTransaction.commit();
        }

    }

    public void updateModels(final List<?> tmpModels)
    {
        // Does nothing once detached; otherwise the update runs on the UI thread, because it
        // touches the adapter.
        if(this.getActivity() == null)
        {
            return;
        }
        else
        {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if(RecyclerViewFragment.this.mEnableAnimation) {
                        // large lists are updated without item animations
                        boolean noAnimation = tmpModels.size() >= 100 && RecyclerViewFragment.this.mModels.size() >= 100;

                        // Animations are dropped only when both lists hold at least 100 items; for
                        // example, 150 old and 50 new items still animate.
                        RecyclerViewFragment.this.mRecyclerView.setItemAnimator(!noAnimation?new DefaultItemAnimator():null);
                        RecyclerViewFragment.this.animateTo(tmpModels);
                    } else {
                        // Replaces the list reference and redraws every row, with no per-item
                        // notifications.
                        RecyclerViewFragment.this.mModels = (List<Object>)tmpModels;
                        RecyclerViewFragment.this.mAdapter.notifyDataSetChanged();
                    }

                }
            });
        }
    }

    /**
     * Order matters: removals leave only items that are also in the new list, additions then
     * insert the missing ones at their new indexes, and moves fix the order. Matching uses equals
     * through contains and indexOf.
     */
    public void animateTo(List<?> models)
    {
        this.applyAndAnimateRemovals(models);
        this.applyAndAnimateAdditions(models);
        this.applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<?> newModels)
    {
        // Walks backwards so that removing index i doesn't shift indexes not yet visited.
        for(int i = this.mModels.size() - 1; i >= 0; --i)
        {
            Object model = this.mModels.get(i);
            if(!newModels.contains(model))
            {
                this.removeItem(i);
            }
        }

    }

    private void applyAndAnimateAdditions(List<?> newModels)
    {
        int i = 0;

        // Walks forwards so that each insert index is already valid. For example, old [A, C] and
        // new [A, B, C] insert B at 1, giving [A, B, C].
        for(int n = newModels.size(); i < n; ++i)
        {
            Object model = newModels.get(i);
            if(!this.mModels.contains(model))
            {
                this.addItem(i, model);
            }
        }

    }

    private void applyAndAnimateMovedItems(List<?> newModels)
    {
        // Fills positions from the end. For example, old [A, B, C] and new [C, A, B]: B moves from
        // 1 to 2, giving [A, C, B]; A moves from 0 to 1, giving [C, A, B]; C is then already at 0.
        for(int toPosition = newModels.size() - 1; toPosition >= 0; --toPosition)
        {
            Object model = newModels.get(toPosition);
            int fromPosition = this.mModels.indexOf(model);
            if(fromPosition >= 0 && fromPosition != toPosition)
            {
                this.moveItem(fromPosition, toPosition);
            }
        }

    }

    /**
     * Each helper changes mModels first and then notifies the adapter with the same positions, so
     * the rows stay matched to the list.
     */
    private Object removeItem(int position)
    {
        Object model = this.mModels.remove(position);
        this.mAdapter.notifyItemRemoved(position);
        return model;
    }

    private void addItem(int position, Object model)
    {
        this.mModels.add(position, model);
        this.mAdapter.notifyItemInserted(position);
    }

    private void moveItem(int fromPosition, int toPosition)
    {
        Object model = this.mModels.remove(fromPosition);
        this.mModels.add(toPosition, model);
        this.mAdapter.notifyItemMoved(fromPosition, toPosition);
    }
}
