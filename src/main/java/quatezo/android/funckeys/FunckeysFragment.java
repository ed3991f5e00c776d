/*
 * Shows the function keys as a two-column grid and keeps it in step with the shared Data store and
 * the PAL service. queryFunctionKeys is the one refresh path: it either asks the service and
 * rebinds on the UI thread when the answer arrives, or reloads the stored keys and rebinds at
 * once. onCreateView, onResume and pull-to-refresh all go through it. A data listener registered
 * in onResume and removed in onPause rebinds the grid when Data reports a function key change. The
 * options menu toggles a drag-and-drop mode shared with the adapter, and alertDialogOpened is
 * shared state the adapter reads so it can ignore drops while an edit dialog is open.
 */
package quatezo.android.funckeys;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.FunctionKey;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SimpleItemTouchHelperCallback;
import quatezo.android.util.Utilities;

public class FunckeysFragment extends RecyclerViewFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used both as the log tag and as the key the data listener is added and removed under.
     */
    public static final String LOG_TAG = "FunckeysFragment";

    // --------------------------------------------------------------------------
    // DIALOG STATE
    // --------------------------------------------------------------------------

    private boolean alertDialogOpened = false;

    /**
     * Read by the adapter's onItemDropped, which ignores drops while this is true; item view
     * holders set it before showing their dialog and clear it from every button and from the
     * cancel listener.
     */
    public boolean isAlertDialogOpened() {
        return alertDialogOpened;
    }

    public void setAlertDialogOpened(final boolean context) {
        alertDialogOpened = context;
    }

    // --------------------------------------------------------------------------
    // FIELDS
    // --------------------------------------------------------------------------

    private FunckeysRecyclerViewAdapter mAdapter;
    /**
     * Holds the list last taken from Data; setModels and the adapter are given this same list
     * reference each time it is replaced.
     */
    private List<FunctionKey> mList;
    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private SwipeRefreshLayout mSwipeContainer;
    private RelativeLayout mTitleBar;
    private Menu mMenu;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that constructs the
     * fragment; onPause removes mRunnable from it.
     */
    private final Handler mHandler;

    private Runnable mRunnable;

    private Runnable mReadRunnable;

    private String mSearchQuery;
    private SimpleItemTouchHelperCallback mCallback;

    /**
     * Default constructor
     */
    public FunckeysFragment() {
        // Passes the layout resource to the superclass's init and names the container used for
        // details.
        init(R.layout.funckeyslist_fragment);
        mDetailsFragmentId = R.id.details_container;
        this.mAdapter = null;

        mHandler = new Handler();
    }

    public RelativeLayout getmTitleBar() {
        return mTitleBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClientLog.d(LOG_TAG, "onCreate");

        // Without this, onCreateOptionsMenu is not called, so mMenu, which onOptionsItemSelected
        // uses, would stay null.
        setHasOptionsMenu(true);

        setAnimation(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.d(LOG_TAG, "onCreateView");

        // With no inflated view there is nothing to bind, so no view is returned rather than
        // dereferencing null below.
        if (myView == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return null;
        }

        mRecyclerView = (RecyclerView) myView.findViewById(R.id.contactRecyclerView);

        // Two columns, scrolling vertically, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getContext(), 2, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mSwipeContainer = (SwipeRefreshLayout) myView.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        mTitleBar = (RelativeLayout) myView.findViewById(R.id.titleBar);

        // Initialise data
        queryFunctionKeys(false);
        // The first call, with false, fills the grid from stored data right away; this second call
        // asks the service and rebinds when it answers, or, when requests can't be sent, rereads
        // the stored data again.
        queryFunctionKeys(true);

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ClientLog.d(LOG_TAG, "onResume");

        // Register for function key change callbacks
        Data.addListener(LOG_TAG, new LocalDataChangeListener());

        // Reloads from the service on each return to the foreground, since changes made while
        // paused were not heard by the listener that onPause removes.
        queryFunctionKeys(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        ClientLog.d(LOG_TAG, "onPause");

        // Only mRunnable is cancelled; the refresh spinner is stopped so it does not stay visible,
        // and the listener is dropped so no change callbacks arrive while paused.
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        if (mSwipeContainer != null) mSwipeContainer.setRefreshing(false);
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onRefresh() {
        ClientLog.d(LOG_TAG, "onRefresh");

        // When offline the spinner is stopped here; queryFunctionKeys(true) then takes its local
        // branch, rereading the stored keys and stopping the spinner again.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
        }
        queryFunctionKeys(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Data.removeListener(LOG_TAG);
        // Nulled so service callbacks arriving after destruction skip the spinner update, as both
        // branches of queryFunctionKeys check it for null.
        mSwipeContainer = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mMenu = menu;
        getActivity().getMenuInflater().inflate(R.menu.functionkeys, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        item.setChecked(true);

        int id = item.getItemId();
        // Toggles the adapter's drag mode and long-press dragging together, so the two stay in
        // step; the item title and the filter icon show the new state. Any selected item is marked
        // checked and reported as handled.
        if (id == R.id.funckeys_menu_draganddropmode_toggle) {
            if (mAdapter.getDragAndDropMode()) {
                mAdapter.setDragAndDropMode(false);
                setLongPressDragEnabled(false);
                item.setTitle(R.string.funckeys_menu_draganddropmode_enable);
                mMenu.findItem(R.id.action_filter).setIcon(R.drawable.ic_menu_filter);
            } else {
                mAdapter.setDragAndDropMode(true);
                setLongPressDragEnabled(true);
                item.setTitle(R.string.funckeys_menu_draganddropmode_disable);
                mMenu.findItem(R.id.action_filter).setIcon(R.drawable.ic_menu_filter_selected);
            }
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu aMenu) {
        super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public void setupModelAdapter() {
        ClientLog.i(LOG_TAG, "setupModelAdapter");
        // The adapter and setModels get the very list object getFunctionKeyList returns, so the
        // adapter's in-place reordering acts on that same object.
        this.mList = Data.getFunctionKeys().getFunctionKeyList();
        setModels(mList);
        mAdapter = new FunckeysRecyclerViewAdapter(mList, this);
        mAdapter.setDragAndDropMode(false);
        setSortableAdapter(mAdapter);
        ClientLog.i(LOG_TAG, "setupModelAdapter done");
        // Long-press dragging starts off, matching the adapter's drag mode set to false above.
        setLongPressDragEnabled(false);
    }


    /**
     * Requires onCreateView and setupModelAdapter to have run, since mTitleBar and mAdapter are
     * used without null checks. The title bar is shown at the start and hidden only when a service
     * answer arrives; the local branch leaves it visible.
     */
    public void queryFunctionKeys(boolean fromService) {
        ClientLog.i(LOG_TAG, "queryFunctionKeys");
        this.mTitleBar.setVisibility(View.VISIBLE);
        if (fromService && AppUtility.canSendPalRequests()) {
            MobileClientApp.sPalService.palQueryFunctionKeys(new PalServiceListener() {
                @Override
                public void onQueryFunctionKeys(ResponseDataList result) {
                    // The callback can run off the UI thread, so view updates are posted to it;
                    // a callback that comes after detach has no activity to post to.
                    final Activity activity = FunckeysFragment.this.getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the fragment can detach between posting this
                            // Runnable and its running.
                            if (FunckeysFragment.this.getActivity() != null) {
                                mTitleBar.setVisibility(View.GONE);
                            }
                            // The grid is rebuilt from what Data holds when this runs, not from
                            // result.
                            mList = Data.getFunctionKeys().getFunctionKeyList();
                            setModels(mList);
                            mAdapter.setListItems(mList);
                            mAdapter.notifyDataSetChanged();
                            if (mSwipeContainer != null) {
                                mSwipeContainer.setRefreshing(false);
                            }
                        }
                    });

                    super.onQueryFunctionKeys(result);

                }
            });
        } else {
            // Loads the stored keys into Data first, so getFunctionKeys below returns them.
            Data.setFunctionKeys(Data.readFunctionKeys());
            mList = Data.getFunctionKeys().getFunctionKeyList();
            setModels(mList);
            mAdapter.setListItems(mList);
            mAdapter.notifyDataSetChanged();

            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(false);
            }
        }
    }

    // --------------------------------------------------------------------------
    // LOCAL FUNCTIONS
    // --------------------------------------------------------------------------

    /**
     * Update all views to new data
     */
    private void updateViews() {
        // Rebinds every item from the list the adapter already holds; no new list is fetched from
        // Data here.
        mAdapter.notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------
    // DATA CHANGE LISTENERS
    // --------------------------------------------------------------------------

    /**
     * Local data change listener class
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        /**
         * Called by Data; the rebind is posted to the UI thread and dropped when the fragment has
         * no activity.
         */
        @Override
        public void onFunctionKeysChange() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ClientLog.d(LOG_TAG, "onFunctionKeysChange");
                        updateViews();
                    }
                });
            }
        }
    }


}
