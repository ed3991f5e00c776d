/*
 * Shows the grouped call history in a RecyclerView and keeps it in step with the data model and
 * the server. The constructor reads the stored filter. setupModelAdapter builds mList from Data
 * and attaches a CallLogRecyclerViewAdapter. Data-change, search and swipe events funnel into
 * rereadGroupedList, which rebuilds the list on a background thread after a one-second delay and
 * hands it to the UI thread through mPendingList. onResume schedules a server query three seconds
 * later and onPause cancels it; onPageEntered and onPageLeft attach and detach the Data listener
 * and mark private entries as seen. Expanding a row creates one RecentsItem at a time, held in
 * mExpandedItem and released on collapse or filter change.
 */
package quatezo.android.recents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsRecyclerViewAdapter;
import quatezo.android.contacts.SearchHelper;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.AddressBookMatch;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallLogAcd;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.GroupedCallLog;
import quatezo.android.datamodel.UmsMessage;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;

/*
 * Fragment for RecyclerView with list of call logs
 */
public class CallLogFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        CallLogRecyclerViewAdapter.ItemViewHolder.ClickListener, OnCreateOptionsMenuListener {
    /**
     * Also the key under which this fragment registers its Data listener and its back-key listener
     * with the main activity, so every add and remove call must use this same value.
     */
    public static final String LOG_TAG = "CallLogFragment";

    public static final String FILTER_ALL        = "ALL";
    public static final String FILTER_OUTGOING   = "OUTGOING";
    public static final String FILTER_INCOMING   = "INCOMING";
    public static final String FILTER_MISSED     = "MISSED";
    public static final String FILTER_CALLQUEUE  = "CALLQUEUE";
    public static final String FILTER_VOICEMAIL  = "VOICEMAIL";
    public static final String FILTER_FAX        = "FAX";
    public static final String FILTER_RECORDING  = "RECORDING";

    /**
     * Grouped rows currently shown. The adapter positions used by swipe delete, selection,
     * expansion and presence lookups all index into this list. It is replaced in setupModelAdapter
     * and in the UI-thread runnable posted by rereadGroupedList.
     */
    private List<GroupedCallLog> mList;
    /**
     * Newest list built on a background thread by rereadGroupedList; volatile so the UI-thread
     * runnable that copies it into mList reads the latest write.
     */
    private volatile List<GroupedCallLog> mPendingList;
    private CallLogRecyclerViewAdapter mAdapter;
    /**
     * Reacts to UserInfo being persisted; onPause removes it from UserInfo.
     */
    private final LocalUserInfoListener mUserInfoListener;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the fragment;
     * it carries the delayed server query from onResume and the delayed presence refresh.
     */
    private final Handler mHandler;
    /**
     * Carries only mReadRunnable, the delayed list rebuild, which onPause cancels and onResume
     * posts again.
     */
    private final Handler mReadHandler;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Filter entry of the options menu, null until onCreateOptionsMenu runs; updateFilterItems
     * changes its icon only when it is set.
     */
    private MenuItem mFilterGroup;
    /**
     * Menu item id matching mFilter, derived in updateFilterItems and checked when the menu is
     * created.
     */
    private int mFilterId;
    /**
     * Helper for the one expanded row; it is released before it is replaced or dropped, so at most
     * one is live.
     */
    private RecentsItem mExpandedItem;
    /**
     * Non-null while multi-select is active; item clicks then toggle selection instead of opening
     * the row.
     */
    private ActionMode mActionMode;
    private RecyclerView mRecyclerView;
    /**
     * Current filter value, persisted through UserInfo; 7 selects the ACD grouped list, any other
     * value is passed to the private call log list.
     */
    private int mFilter;
    /**
     * Last known value of the show-local-calls setting, compared in onMakePersistant to decide
     * whether call logs must be read again.
     */
    private boolean mShowLocalCalls;
    /**
     * Non-null only while a delayed query is queued, so onResume does not queue a second one.
     */
    private Runnable mRunnable;
    /**
     * Non-null from the moment a rebuild is posted until its run ends; while set, further
     * rereadGroupedList calls are absorbed into that one rebuild.
     */
    private Runnable mReadRunnable;
    /**
     * True from posting a UI update in rereadGroupedList until that update runs; rebuilds
     * finishing in between only replace mPendingList.
     */
    private boolean mIsUpdatePending;
    private SearchHelper mSearchHelper;
    /**
     * Empty means no search filtering; set by the search helper callback and read on the
     * background rebuild thread.
     */
    private String mSearchQuery;
    private SwipeButtonsHelper swipeButtonsHelper;

    /*
     * Constructor: Setup the main of the fragment
     */
    public CallLogFragment() {
        // Set layout to fragment specific layout
        init(R.layout.calllog_fragment);
        mDetailsFragmentId = R.id.details_container;
        mFilterGroup = null;
        mShowLocalCalls = SettingsView.getShowLocalCallHistoryStatus();
        mAdapter = null;
        mUserInfoListener = new LocalUserInfoListener();
        mFilter = UserInfo.getCallLogFilter();
        mHandler = new Handler();
        mReadHandler = new Handler();
        mExpandedItem = null;
        mIsUpdatePending = false;
        mSearchHelper = null;
        mSearchQuery = "";
        SettingsView.getShowLocalCallHistoryStatus();
        // mFilterGroup is still null here, so this only derives mFilterId from the stored filter;
        // the icon is set later when onCreateOptionsMenu calls it again.
        updateFilterItems();
    }

    /*
     * Some more initialization
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientLog.d(LOG_TAG, "onCreate");
        // We'll use the menu item from the activity
        setHasOptionsMenu(false);
        setAnimation(true);
    }

    /*
     * Set layout for fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.d(LOG_TAG, "onCreateView");
        // Without a view there is no list or swipe container to find, so returning here avoids the
        // findViewById calls below on null.
        if (view == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return null;
        }
        // Find list in view
        mRecyclerView = (RecyclerView)view.findViewById(R.id.contactRecyclerView);
        // Refreshes presence of the visible rows each time scrolling comes to rest.
        mRecyclerView.addOnScrollListener(new LocalOnScrollListener());
        // Each change of the search text stores the query and schedules a rebuild; the actual
        // filtering happens in the background step of rereadGroupedList.
        mSearchHelper = new SearchHelper(getActivity(), view, new SearchHelper.SearchHelperListener() {
            public void onQueryTextChanged(String query) {
                ClientLog.d(LOG_TAG, "onQueryTextChanged listener called: query=" + query);
                mSearchQuery = query;
                rereadGroupedList();
            }
        });

        // Find SwipeRefreshLayout
        mSwipeContainer = (SwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        // Swipe helper with a single delete button drawn under the row in a fixed background
        // color.
        swipeButtonsHelper = new SwipeButtonsHelper(this.getContext(), mRecyclerView, new LocalSwipeListener()) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new UnderlayButton(
                        getString(R.string.delete),
                        0,
                        Color.parseColor("#CC0000"),
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // Guards against a stale position: with mList of size 5, pos 4
                                // passes (4 + 1 <= 5) and pos 5 is rejected and only logged.
                                if (pos >= 0 && (pos + 1) <= mList.size()) {
                                    // Server and model deletion run only when requests can be
                                    // sent; otherwise the row is still removed from the adapter
                                    // below but the call logs stay in Data.getCallLogs().
                                    if (AppUtility.canSendPalRequests()) {
                                        GroupedCallLog call = mList.get(pos);
                                        // A grouped row can stand for several call logs; each is
                                        // deleted on the server and in the local model, and an
                                        // attached UMS message is deleted on the server and
                                        // removed from the message cache by its id.
                                        for (CallLog log : call.callLogList) {
                                            MobileClientApp.sPalService.palDeleteCallLog(log);
                                            Data.getCallLogs().delete(log);
                                            UmsMessage msg = log.getUmsMessage();
                                            if (msg != null) {
                                                MobileClientApp.sPalService.palDeleteUmsMessage(msg, new PalServiceListener());
                                                Data.getUmsMessages().remove(msg.getMessageId());
                                            }
                                        }
                                        // Called once after every entry of the group has been
                                        // deleted, not once per entry.
                                        Data.getCallLogs().consolidateDeleted();
                                    }
                                    ClientLog.i(LOG_TAG, "delete clicked for pos=" + pos);
                                    // Adapter first, then updateModels so the header-list base
                                    // class sees the same list.
                                    mAdapter.onItemDismiss(pos);
                                    updateModels(mList); // Tell headerlist adapter about changes
                                } else {
                                    ClientLog.e(LOG_TAG, "swipe delete for invalid pos=" + pos);
                                }
                            }
                        }
                ));
            }
        };
        return view;
    }

    /*
     * Post a scheduled callback in 3 seconds in onResume() and remove it in onPause()
     */
    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");
        // A runnable already queued is not queued again; the runnable clears the field itself
        // after running so the next resume can schedule a fresh one. Passing false skips the
        // 30-second throttle in retrieveCallLogs.
        if (mRunnable == null) {
            ClientLog.d(LOG_TAG, "onResume post call log query");
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    retrieveCallLogs(false);
                    mRunnable = null;
                }
            };
            mHandler.postDelayed(mRunnable, 3000);
        }
        // A list rebuild that onPause removed is posted again, once.
        if (mReadRunnable != null) {
            // Removing before posting keeps a single copy queued even if the runnable is still
            // pending.
            mReadHandler.removeCallbacks(mReadRunnable);
            mReadHandler.postDelayed(mReadRunnable, 1000);
        }
    }

    /*
     * Remove scheduled callback from onResume()
     */
    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
        // Clearing the field lets the next onResume schedule a new query.
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = null;
        }
        // mReadRunnable itself stays set, so onResume can post it again and rereadGroupedList
        // calls made meanwhile only wait for it.
        if (mReadHandler != null) {
            mReadHandler.removeCallbacks(mReadRunnable);
        }
        UserInfo.removeListener(mUserInfoListener);
        // Stops any spinner left running, since the response callback stops it only while an
        // activity is attached.
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(false);
        }
        // Back-key handling for an expanded row ends when the fragment pauses.
        MobileClientApp.sMainActivity.unregisterBackKeyListener(LOG_TAG);
    }

    /*
     * Request to refresh list of call logs
     */
    public void onRefresh() {
        ClientLog.d(LOG_TAG, "onRefresh");
        // Without network access no response would arrive to stop the pull-to-refresh spinner, so
        // it is stopped here along with a toast.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }
        // A manual refresh passes false and so bypasses the 30-second throttle.
        retrieveCallLogs(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Remove reference to data model
        Data.removeListener(LOG_TAG);
        // Response callbacks that arrive later check this for null before touching the spinner.
        mSwipeContainer = null;
    }

    /**
     * Build the grouped call log list for the current filter and attach a new adapter
     */
    @Override
    public void setupModelAdapter() {
        ClientLog.i(LOG_TAG, "setupModelAdapter");
        // Filter 7 reads the ACD grouped list, which takes no filter argument; any other value is
        // passed to the private call log list. Copying into a new ArrayList means removals from
        // mList do not change the list structure returned by Data.
        if (mFilter == 7) {
            mList = new ArrayList<>(Data.getCallLogsAcd().getGroupedCallLogList());
        } else {
            mList = new ArrayList<>(Data.getCallLogs().getGroupedCallLogList(mFilter));
        }
        // The header list and the new adapter are given the same list object.
        setModels(mList); // Inform headerlist adapter about changed models
        mAdapter = new CallLogRecyclerViewAdapter(mList, this);
        setAdapter(mAdapter);
        ClientLog.i(LOG_TAG, "setupModelAdapter done");
    }

    /**
     * Inflate search and recents menu items into the main options menu
     */
    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
        menu.clear();	 // Remove menu items
        // mSearchHelper exists only after onCreateView, so before that the menu gets the recents
        // items without search.
        if (mSearchHelper != null) {
            mSearchHelper.inflateMenu(menu, inflater);
            mSearchHelper.setQueryHint(getString(R.string.menu_search_hint) + "...");
        } else {
            ClientLog.e(LOG_TAG, "onCreateMainOptionsMenu: cannot inflate search query");
        }

        // Recents items are added after the search items, on top of the just-cleared menu.
        inflater.inflate(R.menu.recents, menu);
    }

    /**
     * Handle the mark-all-read item of the main options menu
     */
    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mark_all_read) {
            // The choice dialog appears only when both the user and the server have ACD call logs;
            // otherwise only private entries are marked, with a toast only if something changed.
            if (UserInfo.hasAcdCallLogs() && ServerInfo.hasAcdCallLogs()) {
                showMarkAsReadDialog();
            }
            else if (markAllPrivateAsSeen()) {
                Utilities.showToast(R.string.marked_all_seen);
            }
            // The mark-all item is consumed whichever branch ran; other items return false for the
            // caller to handle.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Inflate menu for call logs
     * @param menu: menu to use
     * @param inflater: used to create menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu() called");
        Activity activity = getActivity();
        // Menu building needs an attached fragment and an activity for its inflater; otherwise the
        // call only logs and leaves the menu untouched.
        if (isAdded() && activity != null) {

            menu.clear();			// Remove menu items
            activity.getMenuInflater().inflate(R.menu.calllogs, menu); // Add menu specific to this fragment
            // Kept so updateFilterItems can switch the filter icon later.
            mFilterGroup = menu.findItem(R.id.calllog_filter); // Save handle to filter menu entry
            MenuItem filterItem = menu.findItem(mFilterId);
            // Checks the menu entry matching the current filter; the lookup yields null for an id
            // not in this menu.
            if (filterItem != null) filterItem.setChecked(true);
        }
        else {
            ClientLog.e(LOG_TAG, "onCreateOptionsMenu() called: not added");
            return;
        }
        // Now that mFilterGroup is set, this also updates the filter icon.
        updateFilterItems();
    }

    /**
     * Set new filter for call log list
     * @param filter: new filter value
     */
    public void setFilter(int filter) {
        // Same filter is a no-op, so the list is not rebuilt and the scroll position is kept.
        if (filter == mFilter) return;
        ClientLog.i(LOG_TAG, "setFilter " + filter);
        mFilter = filter;
        // The expanded row belongs to the old list, so its helper is released before the list is
        // rebuilt.
        if (mExpandedItem != null) {
            mExpandedItem.release();
            mExpandedItem = null;
        }
        updateFilterItems();
        // A new list and adapter are built for the new filter, the view jumps to the top, then the
        // filter is stored and persisted.
        setupModelAdapter();
        scrollToPosition(0);
        UserInfo.setCallLogFilter(mFilter);
        UserInfo.makePersistant();
    }

    @Override
    public void onItemClicked(int pos) {
        // In selection mode a click toggles the row instead of opening it.
        if (mActionMode != null) {
            toggleSelection(pos);
        }
        else {
            // Ignores positions outside mList, e.g. a click delivered after the list shrank.
            if (pos < 0 || pos >= mList.size()) return;
            GroupedCallLog grouped = mList.get(pos);

            CallLog log = grouped.getFirstCallLog();
            // Only unseen groups do anything; for ACD entries only the row is redrawn and no seen
            // state is changed here.
            if (!grouped.isSeen()) {
                if (!(log instanceof CallLogAcd)) {
                    // The entries changed to seen are written locally, then sent to the server
                    // only when it supports the seen attribute and the network is available.
                    List<CallLog> list = grouped.markAsSeenWithNotify();
                    Data.writeGroupedCallLog(grouped);
                    if (ServerInfo.hasCallLogSeenAttribute()) {
                        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                            MobileClientApp.sPalService.palMarkCallLogsAsSeen(list);
                        }
                    }
                    log.getUmsMessage();
                }
                mAdapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public boolean onItemLongClicked(int pos) {
        // The first long click hides the action bar and starts selection mode; later long clicks
        // only toggle rows.
        if (mActionMode == null) {
            ActionBar myActionBar = MobileClientApp.sMainActivity.getSupportActionBar();
            if (myActionBar != null) {
                myActionBar.hide();
            }

            mActionMode = MobileClientApp.sMainActivity.startSupportActionMode(new ActionModeCallback());
        }
        toggleSelection(pos);
        return true;
    }

    /**
     * An item was expanded. Prepare view based on derived class for call log entry
     * @param view: view holder for item that was just expanded
     * @param position: position of view in recycler view
     */
    public void onItemExpanded(View view, int position) {
        ClientLog.i(LOG_TAG, "onItemExpanded: position=" + position + " view=" + view.getId());
        if (getActivity() == null) {
            ClientLog.e(LOG_TAG, "onItemExpanded without activity");
            return;
        }
        // A position outside mList leaves no expanded helper, and the back-key listener is not
        // registered.
        if (position < 0 || position >= mList.size()) return;

        // A second expansion releases the previous helper before it is replaced.
        if (mExpandedItem != null) {
            ClientLog.e(LOG_TAG, "onItemExpanded: second item");
            mExpandedItem.release();
        }
        GroupedCallLog call = mList.get(position);
        CallLog firstCallLog = call.getFirstCallLog();
        // Back collapses the expanded row and consumes the key only when a row is expanded and an
        // adapter exists; otherwise it returns false so the key is handled elsewhere.
        MobileClientApp.sMainActivity.registerBackKeyListener(LOG_TAG, new MainActivity.BackKeyListener() {
            @Override
            public boolean onBackKeyDown() {
                if (mExpandedItem != null && mAdapter != null) {
                    mAdapter.collapseExpanded();
                    mExpandedItem = null;
                    return true;
                }
                return false;
            }
        });
        // The helper type follows the first call log of the group: voicemail or recording gets the
        // audio helper, which also needs the RecyclerView, fax gets the fax helper.
        if (firstCallLog.isVoicemail() || firstCallLog.isRecording()) {
            mExpandedItem = new RecentsItemAudio(call, mRecyclerView);
        }
        else if (firstCallLog.isFax()) {
            mExpandedItem = new RecentsItemFax(call);
        }
        else {
            // Default case without any specific properties is the same as a voice call (does not have a recording)
            mExpandedItem = new RecentsItem(call);
        }
        // Order matters: the helper is bound to the view first, then filled, then told it is
        // expanded.
        mExpandedItem.bindView(view, mAdapter, position);
        mExpandedItem.update();
        mExpandedItem.expanded();
    }

    /**
     * An item that was marked as expanded is being bound now - need to adapt view as done on expanding
     * @param view: view holder for expanded item
     * @param position: position of expanded view in recycler view
     */
    public void onExpandedItemBound(View view, int position) {
        ClientLog.i(LOG_TAG, "onExpandedItemBound: position=" + position + " view=" + view.getId());
        if (getActivity() == null) {
            ClientLog.e(LOG_TAG, "onExpandedItemBound without activity");
            return;
        }
        // Rebinding needs a helper created by onItemExpanded; without one the bound row is left as
        // the adapter drew it.
        if (position < 0 || position > mList.size()) return;
        if (mExpandedItem == null) {
            ClientLog.e(LOG_TAG, "onExpandedItemBound: null item");
            return;
        }
        // A recycled view of the expanded row is bound to the existing helper and refreshed;
        // expanded() is not called again, unlike in onItemExpanded.
        mExpandedItem.bindView(view, mAdapter, position);
        mExpandedItem.update();
    }

    /**
     * An item was collapsed. Clean up
     * @param view: view holder for item that was just collapsed
     * @param position: position of view in recycler view
     */
    public void onItemCollapsed(View view, int position) {
        ClientLog.i(LOG_TAG, "onItemCollapsed position=" + position + " view=" + view.getId());
        if (getActivity() == null) {
            ClientLog.e(LOG_TAG, "onItemCollapsed without activity");
            return;
        }
        // Unregistered before the null check, so the back-key listener is removed even when no
        // helper exists.
        MobileClientApp.sMainActivity.unregisterBackKeyListener(LOG_TAG);
        if (mExpandedItem == null) {
            ClientLog.e(LOG_TAG, "onItemCollapsed mExpanded null");
            return;
        }
        mExpandedItem.release();
        mExpandedItem = null;
    }

    /**
     * Toggling selection of entry at given position.
     * @param pos: position of view in recycler view
     */
    private void toggleSelection(int pos) {
        // The selection is toggled first so the count includes this click; zero selected ends
        // selection mode, which clears the selection and shows the action bar again in
        // onDestroyActionMode.
        mAdapter.toggleSelection(pos);
        int selected = mAdapter.getSelectedItemCount();
        if (selected == 0) {
            mActionMode.finish();
        }
        else {
            String action = MobileClientApp.getInstance().getString(R.string.menu_calllog_delete_selected);
            // Title is the count followed by the delete text, e.g. 3 selected rows give "3 " plus
            // that string; invalidate refreshes the action mode.
            mActionMode.setTitle(selected + " " + action);
            mActionMode.invalidate();
        }
    }

    /*
     * User is navigating away from the pane. Mark all call logs as seen.
     */
    public void onPageLeft() {
        ClientLog.d(LOG_TAG, "onPageLeft");
        // Remove reference to data model
        Data.removeListener(LOG_TAG);
        // Leaving the page also drops back-key handling for an expanded row.
        MobileClientApp.sMainActivity.unregisterBackKeyListener(LOG_TAG);
        // The toast appears only if at least one private entry changed.
        if (markAllPrivateAsSeen()) {
            Utilities.showToast(R.string.marked_all_seen);
        }
    }

    /*
     * User is navigating to the pane. Add listener for model changes.
     */
    public void onPageEntered() {
        ClientLog.d(LOG_TAG, "onPageEntered");
        // Presence and a throttled server query follow, so entering the page often within 30
        // seconds does not query again.
        Data.addListener(LOG_TAG, new LocalDataChangeListener());
        updateVisiblePresence();
        retrieveCallLogs(true);
    }

    /**
     * Mark all private (non-ACD) call logs as seen
     * They have a seen property on the server and UMS messages need to be marked as seen too
     */
    private boolean markAllPrivateAsSeen() {
        ClientLog.i(LOG_TAG, "markAllPrivateAsSeen");
        // markAsSeen returns the entries it changed; an empty list returns false so callers show
        // no toast.
        List<CallLog> list = Data.getCallLogs().markAsSeen();
        if (list.isEmpty()) {
            return false;			// Nothing changed, no need to show toast
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        // The server is told only when it supports the seen attribute and the network is
        // available; the local change stands either way.
        if (ServerInfo.hasCallLogSeenAttribute()) {
            if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                MobileClientApp.sPalService.palMarkCallLogsAsSeen(list);
            }
        }
        // Update UMS cache so icon in header gets read status updated
        for (CallLog log : list) {
            UmsMessage message = log.getUmsMessage();
            if (message != null && !message.isSeen()) {
                message.setIsSeen();
            }
        }
        return true;
    }

    /**
     * Mark all ACD (non-private) call logs as seen
     */
    private boolean markAllAcdAsSeen() {
        ClientLog.i(LOG_TAG, "markAllAcdAsSeen");
        // Same steps as for private entries, but the ACD request is used and no UMS messages are
        // touched.
        List<CallLog> list = Data.getCallLogsAcd().markAsSeen();
        if (list.isEmpty()) {
            return false;			// Nothing changed, no need to show toast
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        if (ServerInfo.hasCallLogSeenAttribute()) {
            if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
                MobileClientApp.sPalService.palMarkCallLogsAcdAsSeen(list);
            }
        }
        return true;
    }

    /**
     * Action mode for deleting the selected call log entries
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.calllogmenu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.calllog_menu_delete:
                    List<CallLog> selected = new ArrayList<>();
                    // Selected adapter positions index into mList; each selected group contributes
                    // all of its call logs.
                    for (Integer index : mAdapter.getSelectedItems()) {
                        selected.addAll(mList.get(index).getList());
                    }
                    ClientLog.e(LOG_TAG, "remove " + selected.size() + " call log entries");
                    // Deletion happens only with network access; offline nothing is deleted and a
                    // toast says so, but selection mode still ends.
                    if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                        for (CallLog log : selected) {
                            MobileClientApp.sPalService.palDeleteCallLog(log);
                            Data.getCallLogs().delete(log);
                        }
                        Utilities.showToast(R.string.deleted);
                        // Call logs are written before consolidateDeleted runs.
                        Data.writeCallLogs();
                        Data.getCallLogs().consolidateDeleted();
                    }
                    else {
                        Utilities.showToast(R.string.not_deleted_on_server);
                    }
                    // Finishing leads to onDestroyActionMode, which clears the selection and
                    // restores the action bar.
                    mode.finish();
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing mActionMode makes clicks open rows again; the action bar hidden in
            // onItemLongClicked is shown again.
            mAdapter.clearSelection();
            mActionMode = null;

            ActionBar myActionBar = MobileClientApp.sMainActivity.getSupportActionBar();
            if (myActionBar != null) {
                myActionBar.show();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }
    }

    /**
     * Show a dialog so that the user can decide what should be marked as read - private messages,
     *   queue messages or all
     */
    private void showMarkAsReadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtility.getDialogTheme());
        // Positive button marks only private entries; negative button marks private and ACD
        // entries.
        builder.setMessage(R.string.calllog_markall_or_personal)
            .setCancelable(true)
            .setPositiveButton(MobileClientApp.getInstance().getResources().getString(R.string.calllog_markall_personal),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (markAllPrivateAsSeen()) {
                                Utilities.showToast(R.string.marked_all_seen);
                            }
                        }
                    })
            .setNegativeButton(MobileClientApp.getInstance().getResources().getString(R.string.calllog_markall_all),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The non-short-circuit | runs both methods even when the first
                            // returns true; if private returns true and ACD false, both lists are
                            // still processed and one toast appears.
                            if (markAllPrivateAsSeen() | markAllAcdAsSeen()) {
                                Utilities.showToast(R.string.marked_all_seen);
                            }
                        }
                    });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Request to refresh list of call logs
     * @param checkTime: true if query should be performed only when last query was >30 seconds ago
     */
    private void retrieveCallLogs(boolean checkTime) {
        ClientLog.i(LOG_TAG, "retrieveCallLogs " + checkTime);
        if (AppUtility.canSendPalRequests()) {

            // With checkTime, an update less than 30000 ms ago returns before either query; e.g.
            // 12000 ms since the last update sends nothing.
            if (checkTime && (System.currentTimeMillis() - MobileClientApp.sPalService.getLastCallLogUpdate() < 30 * 1000)) {
                ClientLog.i(LOG_TAG, "retrieveCallLogs: no update within 30 seconds");
                return;
            }
            // Query server for changes in call logs
            MobileClientApp.sPalService.palQueryCallLogsAndUms(ServerInfo.getNewestCallLog(), new LocalPalServiceListener());
            // The ACD throttle is checked on its own after the private query is already sent, so
            // returning here skips only the ACD query.
            if (checkTime && (System.currentTimeMillis() - MobileClientApp.sPalService.getLastAcdCallLogUpdate() < 30 * 1000)) {
                ClientLog.i(LOG_TAG, "retrieveAcdCallLogs: no update within 30 seconds");
                return;
            }
            ClientLog.e(LOG_TAG, "KOLA: newest timestamp calc missing");
            // Fetches ACD entries from the newest stored ACD timestamp, with a listener that stops
            // the spinner on response.
            MobileClientApp.sPalService.palQueryCallLogsAcd(ServerInfo.getNewestCallLogAcd(), new LocalPalServiceListener());
        }
    }

    /**
     * Listener for account information
     */
    private class LocalUserInfoListener extends UserInfo.UserInfoListener {
        /**
         * UserInfo was written, update value of show local calls
         */
        @Override
        public void onMakePersistant() {
            // Only a change of the setting triggers work: a call log permission request, then an
            // asynchronous read with the new value.
            boolean showLocalCalls = SettingsView.getShowLocalCallHistoryStatus();
            ClientLog.d(LOG_TAG, "onMakePersistant: show=" + showLocalCalls);
            if (showLocalCalls != mShowLocalCalls) {
                Permissions.requestCallLogs(getActivity(), new Permissions.ResultListener());
                mShowLocalCalls = showLocalCalls;
                Data.readCallLogsAsync(mShowLocalCalls);
            }
        }
    }

    /**
     * Callback for updates on call logs
     */
    private class LocalPalServiceListener extends PalServiceListener {
        /**
         * Stop refresh circle from refresh operation
         * @param response: response data from server
         * @param timestamp: timestamp of update
         */
        public void onQueryCallLogsResponse(ResponseDataList response, long timestamp) {
            // The base handling runs first; the spinner is stopped through runOnUiThread so the
            // view is changed on the UI thread, and not at all once the fragment is detached.
            super.onQueryCallLogsResponse(response, timestamp);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (mSwipeContainer != null) mSwipeContainer.setRefreshing(false);
                    }
                });
            }
        }
    }

    /*
     * Listener that will redraw list when Data Model changes
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        public void onUserPresenceChange(String userId) {
            ClientLog.d(LOG_TAG, "onUserPresenceChange");
            // Each presence change posts its own full redraw 500 ms later; the activity is looked
            // up when the runnable runs.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ClientLog.d(LOG_TAG, "onUserPresenceChange");
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }, 500);
        }

        public void onCallLogsChange() {
            ClientLog.d(LOG_TAG, "onCallLogsChange");
            // Call log and UMS changes both go through the one-second debounced rebuild.
            rereadGroupedList();
        }

        public void onUmsChange() {
            ClientLog.d(LOG_TAG, "onUmsChange");
            rereadGroupedList();
        }

        public void onAddressBookChange(AddressBook addressBook) {
            ClientLog.d(LOG_TAG, "onAddressBookChange");
            // Contact lookup for the call logs runs on the AsyncTask executor before the rebuild
            // is scheduled.
            AsyncTask.execute(new Runnable() {
                public void run() {
                    Data.getCallLogs().lookupContacts(null);
                    rereadGroupedList();
                }
            });
        }
    }

    /*
     * Regenerate grouped list and update adapter on new data
     */
    private void rereadGroupedList() {
        // Calls within the delay share one rebuild: the first posts mReadRunnable 1000 ms ahead
        // and later calls find it non-null and only log. The field is cleared at the end of run,
        // right after the background work is handed to AsyncTask, not when that work finishes.
        ClientLog.d(LOG_TAG, "rereadGroupedList");
        if (mReadRunnable == null) {
            mReadRunnable = new Runnable() {
                @Override
                public void run() {
                    ClientLog.d(LOG_TAG, "rereadGroupedList runnable started");
                    // With no activity the rebuild is skipped, but mReadRunnable is still cleared
                    // below.
                    if (getActivity() != null) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {

                                List<GroupedCallLog> list;
                                // Same filter choice as setupModelAdapter, copied into a new list
                                // that the search step may shrink.
                                if (mFilter == 7) {
                                    list = new ArrayList<>(Data.getCallLogsAcd().getGroupedCallLogList());
                                } else {
                                    list = new ArrayList<>(Data.getCallLogs().getGroupedCallLogList(mFilter));
                                }
                                ClientLog.d(LOG_TAG, "rereadGroupedList size=" + list.size());

                                // A row stays when its contact matches the lowercased query;
                                // otherwise it stays only if the call party string contains the
                                // query exactly as typed, e.g. "12" keeps a row whose party string
                                // is "+4912345".
                                if (!mSearchQuery.isEmpty()) {
                                    Iterator<GroupedCallLog> it = list.iterator();
                                    while (it.hasNext()) {
                                        AddressBookMatch.MatchType result;
                                        GroupedCallLog call = it.next();
                                        Contact contact = call.contact;
                                        String callpartyString = call.getFirstCallLog().getCallPartyString();
                                        if (contact != null) {
                                            result = contact.matches(mSearchQuery.toLowerCase());
                                            if (result != AddressBookMatch.MatchType.NO_MATCH) {
                                                continue;
                                            }
                                        }
                                        if (!callpartyString.contains(mSearchQuery)) {
                                            it.remove();
                                        }
                                    }
                                    ClientLog.d(LOG_TAG, "rereadGroupedList after query=" + mSearchQuery +
                                            ": " + list.size());
                                }
                                // Published before the pending check, so a queued UI update always
                                // takes the latest list.
                                mPendingList = list;

                                // Coalesces UI updates. While one adapter update is queued and has
                                // not run yet, later rebuilds only replace mPendingList, and the
                                // queued update picks up that newest list.
                                if (mIsUpdatePending) {
                                    return;
                                }
                                // If no activity is attached, nothing is posted here and the flag
                                // stays true.
                                mIsUpdatePending = true;
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The flag is cleared first so a rebuild finishing
                                            // during this update posts a new one; then mList, the
                                            // adapter and the header list all receive the same
                                            // list.
                                            mIsUpdatePending = false;
                                            mList = mPendingList;
                                            ClientLog.d(LOG_TAG, "rereadGroupedList updateModels");
                                            mAdapter.setListItems(mList);
                                            updateModels(mList);
                                        }
                                    });
                                }
                            }
                        });
                    }
                    ClientLog.d(LOG_TAG, "rereadGroupedList runnable completed");
                    mReadRunnable = null;
                }
            };

            ClientLog.d(LOG_TAG, "rereadGroupedList: post runnable");
            mReadHandler.postDelayed(mReadRunnable, 1000);
        } else {
            ClientLog.d(LOG_TAG, "rereadGroupedList: wait for runnable");
        }
    }

    /**
     * Scroll listener - update presence of visible entries when scrolling stops
     */
    private class LocalOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            // Presence is refreshed only when scrolling stops, not on each scroll step.
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                updateVisiblePresence();
            }
        }
    }

    /**
     * Mark all visible users for presence state updates
     */
    private void updateVisiblePresence() {
        if (mRecyclerView == null) return;
        // Assumes the list uses a LinearLayoutManager, which the cast requires.
        LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // An empty list reports first as -1 and returns here; a last position past mList, e.g.
        // during a list swap, also returns.
        if (first < 0 || last >= mList.size()) {
            ClientLog.e(LOG_TAG, "onScrollStateChanged: visible items not in list. first=" +
                    first + last + " size=" + mList.size());
            return;
        }
        // No request is made without connectivity or when presence is disabled in settings.
        if (!AppUtility.canSendPalRequests()) return;
        if (!SettingsView.isPresenceAvailable()) return;
        // Request presence for visible items
        // Keep list with no duplicates
        Set<String> uniqueUids = new HashSet<>();
        for (int pos = first; pos <= last; pos++) {
            GroupedCallLog call = mList.get(pos);
            // Get contact to check for presence
            Contact contact = call.contact;
            if (contact != null && !contact.isLocal) {
                // Only contacts that are not local have a user id to query; the set drops
                // duplicates when one user has several visible rows.
                uniqueUids.add(contact.userId);
            }
        }
        List<String> uidList = Arrays.asList(uniqueUids.toArray(new String[uniqueUids.size()]));
        // Only request presence update from service

        List<String> outdated = Data.getPresence().getOutdatedPresenceUsers(uidList);
        if (outdated.size() > 0) {
            new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdated).execute();
        }
    }

    private void updateFilterItems() {
        // Filter value 2 maps to the incoming menu entry, 3 to outgoing, 1 to missed, and any
        // other value, including 7, to all.
        switch (mFilter) {
            case 2:
                mFilterId = R.id.calllog_filter_incoming;
                break;
            case 3:
                mFilterId = R.id.calllog_filter_outgoing;
                break;
            case 1:
                mFilterId = R.id.calllog_filter_missed;
                break;
            default:
                mFilterId = R.id.calllog_filter_all;
                break;
        }

        // Any filter other than 0 shows the selected filter icon.
        if (mFilterGroup != null) {
            mFilterGroup.setIcon((mFilter != 0) ?
                    R.drawable.ic_menu_filter_selected :
                    R.drawable.ic_menu_filter);
        }
    }

    private class LocalSwipeListener implements SwipeButtonsHelper.SwipeHelperListener {
        /**
         * A full swipe removes the row from the adapter and header list only; unlike the delete
         * button, no call log is deleted on the server or in Data.
         */
        public void onSwiped(int pos) {
            ClientLog.e(LOG_TAG, "SwipeButtonsHelper listener called: swiped pos=" + pos);
            mAdapter.onItemDismiss(pos);
            updateModels(mList);
        }
    }
}
