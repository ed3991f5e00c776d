/*
 * Shows the user's contact groups as a vertical stack of child SingleGroupFragments, one per group
 * from Data.getContactGroups(), each hosted in its own FrameLayout inside mGroupsLayout.
 * addFragments tears down and rebuilds that stack; it runs from onResume when mNeedUpdate is set,
 * from a one-shot layout listener when the measured row count changes, from the data listener when
 * the group list changes, and when grid view is toggled. Search text, drag-and-drop mode and
 * presence updates are fanned out to every fragment held in mFragmentsMap. Pull-to-refresh asks
 * the service for the address book, and the service listener stops the spinner.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.MainActivity;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.Utilities;

/**
 * AllGroupsFragment displays
 * <ul>
 *   <li>the user's contact groups, e.g. the favorites
 *   <li>a search among the contacts of the groups
 *   <li>menu entries to manage favorites and groups.
 * </ul>
 */
public class AllGroupsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
                                                            OnCreateOptionsMenuListener {

    public final static String LOG_TAG = "AllGroupsFragment";

    public static final String ARG_SHOW_FLATLISTS = "showFlatLists";
    public static final String ARG_HAS_GRIDMENU = "hasGridMenu";
    public static final String ARG_HAS_TITLE = "hasTitleBar";
    private static final int MENUITEM_ADD_FAVORITES = 1;
    private static final int MENUITEM_MANAGE_GROUPS = 2;
    private static final int MENUITEM_SORT = 3;
    private static final int MENUITEM_GRID = 4;

    /**
     * Header height in pixels, computed once from 30 dp; it is added to every expanded grid's
     * height and is the whole height of a collapsed group.
     */
    private static final int HEIGHT_HEADER = Math.round(Utilities.convertDpToPixel(30));

    /**
     * Registered with Data under the LOG_TAG key in onCreateView and removed under the same key in
     * onDestroy.
     */
    private LocalDataChangeListener mListener;
    /**
     * True gives each group a "show all" list of layout type 0 with WRAP_CONTENT height; false
     * gives horizontal grids with computed heights. useGroupedContactView flips it.
     */
    private boolean mShowFlatLists = false;
    /**
     * Toggled by the sort menu item and pushed to every group fragment; it also picks the
     * check-mark icon for that item.
     */
    private boolean mDragAndDropMode = false;
    private LinearLayout mGroupsLayout;
    /**
     * Keyed by the group's server name; addFragments replaces it with a new map on every rebuild,
     * and onContactGroupChange uses it to find a group's frame.
     */
    private HashMap<String, GroupFragmentData> mFragmentsMap;
    private boolean mHasGridMenu = false;
    private boolean mHasTitle = false;

    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Row and column limits measured from the container in the layout listener; they only affect
     * sizes while useCompleteHeight is true.
     */
    private int mMaxRows = 1;
    private int mMaxColumns = 2;
    /**
     * Set when the view is created or when groups change while the fragment is not resumed;
     * onResume consumes it and rebuilds.
     */
    private boolean mNeedUpdate = false;
    private SearchHelper mSearchHelper;

    public AllGroupsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework menu stays off; items are added when onCreateMainOptionsMenu is called,
        // which forwards to onCreateOptionsMenu.
        setHasOptionsMenu(false);

        mFragmentsMap = new HashMap<String, GroupFragmentData>();

        mListener = new LocalDataChangeListener();
        ClientLog.i(LOG_TAG, "onCreate: flat=" + mShowFlatLists);
        Bundle args = getArguments();
        // Without arguments all three flags keep their default of false.
        if (args != null) {
            mShowFlatLists = args.getBoolean(ARG_SHOW_FLATLISTS, mShowFlatLists);
            mHasGridMenu = args.getBoolean(ARG_HAS_GRIDMENU, mHasGridMenu);
            mHasTitle = args.getBoolean(ARG_HAS_TITLE, mHasTitle);
            ClientLog.i(LOG_TAG, "onCreate: args flat=" + mShowFlatLists);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        ClientLog.i(LOG_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.contactgroups_fragment, container, false);

        final View containerRef = container;
        // If inflation yields nothing, the container itself is returned and no listeners or
        // fragments are set up.
        if (null == view) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return container;
        }

        mGroupsLayout = view.findViewById(R.id.groups_layout);
        if (mHasTitle) {
            view.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            Toolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle("");
            toolbar.inflateMenu(R.menu.allgroupsmenu);
        }

        // Each query change goes only to the fragments in mFragmentsMap at that moment.
        mSearchHelper = new SearchHelper(getActivity(), view, new SearchHelper.SearchHelperListener() {
            @Override
            public void onQueryTextChanged(final String query) {
                ClientLog.d(LOG_TAG, "onQueryTextChanged listener called: query=" + query);
                for (GroupFragmentData data : mFragmentsMap.values()) {
                    data.fragment.setSearchQuery(query);
                }
            }
        });

        // grid item dimensions in dp
        final int itemWidth = Utilities.convertPixelsToDp(getResources().getDimension(R.dimen.gridItemWidthLarge));
        // Large grid item size in dp; both values serve as divisors for the row and column limits
        // below.
        final int itemHeight = Utilities.convertPixelsToDp(getResources().getDimension(R.dimen.gridItemHeightLarge));

        view.findViewById(R.id.groups_frame);

        // calculate the dimension of the GridViews
        containerRef.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void  onGlobalLayout () {
                    // Runs on the first layout pass and then removes itself, so the limits are
                    // measured once per created view.
                    int mh=containerRef.getHeight();
                    int mw=containerRef.getWidth();

                    ClientLog.v(LOG_TAG, "container layout dp h=" +
                            Utilities.convertPixelsToDp(mh) +
                            " w=" + Utilities.convertPixelsToDp(mw));
                    ClientLog.v(LOG_TAG, "item height=" + itemHeight +
                            " width=" + itemWidth);

                    // Float division, rounded, minus one, at least 1. Example: a 600 dp container
                    // with 100 dp items gives (600+30)/100 = 6.3, rounded 6, so 5 rows; a 120 dp
                    // container gives 1.5, rounded 2, so 1 row.
                    int maxRows = Math.max(1, Math.round((Utilities.convertPixelsToDp(mh)+
                            30f) / itemHeight) - 1);
                    // Integer division with a floor of 2: a 360 dp width and 100 dp items give
                    // 390/100 = 3 columns.
                    int maxCols = Math.max(2, (Utilities.convertPixelsToDp(mw)+30) / itemWidth);
                    // Only a change in rows triggers a rebuild; a column change alone is not
                    // stored until the rows also differ.
                    if (maxRows != mMaxRows) {
                        ClientLog.e(LOG_TAG, "MAWI setting max rows=" + maxRows
                                + " col=" + maxCols + " was "
                                + mMaxRows + " " + mMaxColumns);
                        ClientLog.e(LOG_TAG, String.format("value=%f",  (Utilities.convertPixelsToDp(mh)+ 30f) / itemHeight));
                        mMaxRows = maxRows;
                        mMaxColumns = maxCols;
                        addFragments();
                    }

                    // remove the listener because we are done
                    containerRef.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        );

        // pull-to-refresh
        mSwipeContainer = view.findViewById(R.id.swipe_container);
        // This fragment's onRefresh handles the pull gesture.
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);

        // Defers the first build to onResume, after mGroupsLayout exists.
        mNeedUpdate = true;

        // Registered after the views are set up, because the callbacks call addFragments, which
        // needs mGroupsLayout.
        Data.addListener(LOG_TAG, mListener);
        return view;
    }

    @Override
    public void onResume() {
        ClientLog.i(LOG_TAG, "onResume");
        super.onResume();

        if (mNeedUpdate) {
            mNeedUpdate = false;
            addFragments();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.i(LOG_TAG, "onDestroy");
        // Cleared so a service response arriving after destruction skips stopping the spinner.
        mSwipeContainer = null;
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onPause() {
        ClientLog.i(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRefresh() {
        ClientLog.i(LOG_TAG, "onRefresh");
        // Offline, no request is sent, so the spinner is stopped here; online,
        // onQueryContactGroupsResponse in LocalPalServiceListener stops it.
        if ( ! UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
        } else {
            MobileClientApp.sPalService.palGetAddressBook(new LocalPalServiceListener());
        }
    }

    /**
     * Notification that the page is active again.
     */
    public void onPageEntered() {
        // Asks each current group fragment to refresh presence for the contacts it shows.
        for (GroupFragmentData data : mFragmentsMap.values()) {
            // update the presence in visible contacts
            data.fragment.updateVisiblePresence();
        }
    }

    public void onPageLeft() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ClientLog.i(LOG_TAG, "onSaveInstanceState");
    }


    /**
     * create option menus.
     */
    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
        // Builds the same items as the fragment's own menu callback.
        onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Handles menu item selection.
     *
     * @param item
     *            The selected menu item
     * @return Boolean Return false to allow normal menu processing to proceed, true to
     *         consume it here.
     */
    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * @see Fragment#onCreateOptionsMenu(Menu, MenuInflater).
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        ClientLog.d(LOG_TAG, "onCreateOptionsMenu called " + isVisible());
        super.onCreateOptionsMenu(menu, inflater);
        // Without an attached context getString cannot resolve resources, so no items are added.
        if (!isAdded()) {
            return;
        }
        ClientLog.i(LOG_TAG, "create options menu");

        // The search action is added first; the order values 10 to 40 then place add-favorites,
        // manage groups, grid and sort in that sequence.
        mSearchHelper.inflateMenu(menu, inflater);
        mSearchHelper.setQueryHint(getString(R.string.menu_search_hint) + "...");

        final MenuItem item = menu.add(Menu.NONE, MENUITEM_ADD_FAVORITES, 10, getString(R.string.menu_add_favorites))
                .setIcon(R.drawable.ic_menu_add);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                | MenuItem.SHOW_AS_ACTION_NEVER);

        MenuItem groupsItem = menu.add(Menu.NONE, MENUITEM_MANAGE_GROUPS, 20,
                getString(R.string.menu_manage_groups)).setIcon(R.drawable.chat_group);
        groupsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                | MenuItem.SHOW_AS_ACTION_NEVER);


        // Sorting by drag and drop is offered only for flat lists; the icon becomes a check mark
        // while dragging is on.
        if (mShowFlatLists) {
            final MenuItem sort = menu.add(Menu.NONE, MENUITEM_SORT, 40,
                    getString(R.string.menu_sort)).setIcon(mDragAndDropMode ?
                    R.drawable.ic_okay : R.drawable.ic_sort);
            sort.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                    | MenuItem.SHOW_AS_ACTION_NEVER);
            sort.setCheckable(true);
            sort.setChecked(mDragAndDropMode);
        }

        if (mHasGridMenu) {
            // Checked when groups are shown as grids, that is when flat lists are off.
            final MenuItem grid = menu.add(Menu.NONE, MENUITEM_GRID, 30, "Grid view")
                    .setIcon(mDragAndDropMode ? R.drawable.ic_okay : R.drawable.ic_sort);
            grid.setCheckable(true);
            grid.setChecked(!mShowFlatLists);
            grid.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                    | MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base result is ignored; this method decides the return value itself.
        super.onOptionsItemSelected(item);
        MainActivity mainActivity = MobileClientApp.sMainActivity;
        // Without a main activity the event is consumed and nothing happens.
        if (mainActivity == null) {
            ClientLog.e(LOG_TAG, "onOptionsItemSelected: no mainActivity");
            return true;
        }

        ClientLog.i(LOG_TAG, "OptionItem clicked " + item.getItemId());
        switch (item.getItemId()) {
        case MENUITEM_MANAGE_GROUPS:
            mainActivity.startHelperActivity(20);
            return true;

        case MENUITEM_ADD_FAVORITES:
            mainActivity.startHelperActivity(10);
            return true;

        case MENUITEM_SORT: {
            // Toggles the field and the item's check state in one step, then applies the new mode
            // to each group fragment.
            item.setChecked(mDragAndDropMode = !mDragAndDropMode);
            for (GroupFragmentData data : mFragmentsMap.values()) {
                data.fragment.setDragAndDropMode(mDragAndDropMode);
            }
            // this will make sure that the menu bar gets updated
            if (getActivity() != null) {
                // Rebuilding the menu swaps the sort icon between sort and check mark.
                getActivity().invalidateOptionsMenu();
            }
            return true;
        }

        case MENUITEM_GRID: {
            item.setChecked(!mShowFlatLists);
            // Passing the current flat flag inverts it: with flat lists on, set is true,
            // mShowFlatLists becomes false and the fragments are rebuilt as grids.
            useGroupedContactView(mShowFlatLists);
            // Stores the new grouped state in UserInfo and persists it.
            UserInfo.setShowFavoritesAsGroupedView(!mShowFlatLists);
            UserInfo.makePersistant();

            return true;
        }

        default:
            break;
        }
        // Unknown items return false so other handlers can process them.
        return false;
    }

    /**
     * add the group fragments. Existing fragments are removed first.
     */
    private void addFragments() {
        ClientLog.i(LOG_TAG, "addFragments");
        if ( ! mFragmentsMap.isEmpty()) {
            ClientLog.i(LOG_TAG, "remove old fragments");
            for (GroupFragmentData data : mFragmentsMap.values()) {
                if ( ! data.fragment.isAdded()) {
                    ClientLog.i(LOG_TAG, "addFragments: not yet added, do nothing");
                }
            }
            // Each old fragment is removed in its own fade-out transaction before their frames are
            // dropped from the layout.
            for (String groupName : mFragmentsMap.keySet()) {
                SingleGroupFragment fragment = mFragmentsMap.get(groupName).fragment;
                ClientLog.i(LOG_TAG, "addFragments: remove " + groupName);
                ClientLog.i(LOG_TAG, "addFragments: isAdded=" + fragment.isAdded());
                getChildFragmentManager()
                       .beginTransaction()
                       .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                       .remove(fragment)
                       .commit();
            }
            mGroupsLayout.removeAllViews();
        }
        // A fresh map, so entries for groups that no longer exist disappear.
        mFragmentsMap = new HashMap<>();

        // Frame ids start from this fixed value and rise by one per group, even for groups skipped
        // below, so each frame in one rebuild gets a distinct id to act as its fragment's
        // container.
        int layoutIdIt = 837463;

        ClientLog.i(LOG_TAG, "addFragment: groups=" + Data.getContactGroups().getGroupList().size());
        for (ContactGroup group : Data.getContactGroups().getGroupList()) {
            ClientLog.i(LOG_TAG, "addFragments: add " + group.getServerName()
                    + " size=" + group.getContactList().size());
            SingleGroupFragment fragment =
                    new SingleGroupFragment(group, R.id.details_container);

            // Computed before the arguments because the same row count feeds both the fragment and
            // the frame height.
            int gridRows = calculateGridRows(group);
            Bundle args = new Bundle();
            args.putString("groupName", group.getServerName());
            args.putBoolean("openDetailsAsPopup",
                    AppUtility.isTablet());
            // Flat lists always use layout type 0 with no menu, ignoring the group's customized
            // view.
            if (mShowFlatLists) {
                // we only show all for the flat list
                args.putInt("layoutType", 0);
                args.putBoolean("isShowAll", true);
                args.putBoolean("noMenu", true);
            } else {
                args.putBoolean("horizontalLayout", true);
                // layout types: 1 = large grid, 2 = small grid, 3 = XXL grid
                switch (group.getCustomizedView()) {
                // Customized grid sizes map directly to layout types; the default case picks by
                // device and group.
                case GRID_XXL:
                    args.putInt("layoutType", 3);
                    break;
                case GRID_LARGE:
                    args.putInt("layoutType", 1);
                    break;
                case GRID_SMALL:
                    args.putInt("layoutType", 2);
                    break;
                // Example: on a tablet favorites get type 3 and other groups type 1; on a phone
                // favorites get type 1 and others type 2.
                default:
                    int layoutType;
                    if (AppUtility.isTablet()) {
                        layoutType = group.isFavoritesGroup()
                                ? 3
                                : 1;
                    } else {
                        layoutType = group.isFavoritesGroup()
                                ? 1
                                : 2;
                    }
                    args.putInt("layoutType", layoutType);
                    break;
                }
            }

            args.putInt("gridRows", gridRows);

            fragment.setArguments(args);

            // With no activity the fragment is built but neither added nor stored in the map.
            if (getActivity() != null) {
                FrameLayout frame = new FrameLayout(getActivity());
                // Height comes from calculateLayoutHeight using the same gridRows passed in the
                // arguments.
                int height = calculateLayoutHeight(group, gridRows);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        height);
                frame.setLayoutParams(params);
                frame.setId(layoutIdIt);
                mGroupsLayout.addView(frame);

                ClientLog.i(LOG_TAG, "addFragments: add " + group.getServerName());
                getChildFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .add(layoutIdIt, fragment)
                        .commit();

                GroupFragmentData data = new GroupFragmentData();
                data.fragment = fragment;
                data.view = frame;
                // Groups sharing a server name overwrite each other here, leaving only the last
                // frame reachable.
                mFragmentsMap.put(group.getServerName(), data);
            }
            layoutIdIt++;
        }
    }

    /**
     * calculate the layout height.
     *
     * @param group        The group to be layout
     * @param gridRows     The calculated grid rows, only used if group layout is GRID
     * @return the set height
     */
    private int calculateLayoutHeight(final ContactGroup group, final int gridRows) {
        // Row height follows group.getView(), while the layout type in addFragments follows
        // getCustomizedView().
        final int height;
        ClientLog.v(LOG_TAG, "calculateLayoutHeight");
        int rowHeight;
        // Unknown views fall back to the large row height and are logged.
        switch (group.getView()) {
            case GRID_SMALL:
                rowHeight = Math.round(getResources().getDimension(R.dimen.gridItemHeightSmall));
                break;
            case GRID_LARGE:
                rowHeight = Math.round(getResources().getDimension(R.dimen.gridItemHeightLarge));
                break;
            case GRID_XXL:
                rowHeight = Math.round(getResources().getDimension(R.dimen.gridItemHeightXXL));
                break;
            default:
                ClientLog.e(LOG_TAG, "unknown group layout " + group.getView());
                rowHeight = Math.round(getResources().getDimension(R.dimen.gridItemHeightLarge));
                break;
        }

        if (group.getView() == ContactGroup.CustomView.GRID_LARGE
               || group.getView() == ContactGroup.CustomView.GRID_XXL) {
            // Flat lists wrap their content; grids are header plus rows. Example: a 90 px header,
            // 300 px rows and 2 rows give 90 + 600 = 690 px.
            height = mShowFlatLists ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : HEIGHT_HEADER + rowHeight * gridRows;
        } else {
            height = mShowFlatLists ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : HEIGHT_HEADER + rowHeight * gridRows;
        }

        // A collapsed group shows only its header.
        int diff = group.isCollapsed() ? HEIGHT_HEADER : height;
        if (useCompleteHeight()) {
            // In complete-height mode the collapsed state is ignored: with more than one measured
            // row the frame gets header plus rows, otherwise it fills the parent.
            diff = mMaxRows > 1 ? HEIGHT_HEADER + rowHeight * gridRows : ViewGroup.LayoutParams.MATCH_PARENT;
            ClientLog.e(LOG_TAG, "MAWI setting height to " + diff
                    + " for gridRows=" + gridRows
                    + " (maxRows=" + mMaxRows
                    + " maxColumns=" + mMaxColumns + ")");
        }
        ClientLog.v(LOG_TAG, "calculateLayoutHeight: height=" + diff);

        return diff;
    }

    /**
     * calculate the grid rows. If the favorites are the only group on this page
     * it fills up the complete height.
     *
     * @param group     The group to be layout
     * @return the number of rows
     */
    private int calculateGridRows(final ContactGroup group) {
        int gridRows;
        ClientLog.v(LOG_TAG, "calculateGridRows");

        // Starts from the group's own stored row count.
        gridRows = group.getGridRows();
        if (useCompleteHeight()) {
            // we are the only view. Use the complete height:
            // either mMaxRows or the rows the group needs for mMaxColumns columns,
            // whichever is lower
            gridRows = Math.min(mMaxRows, group.getMaxGridRows(mMaxColumns));
            // A single measured row forces 1, even if the group reports 0 needed rows.
            if (mMaxRows == 1) {
                gridRows = 1;
            }
        }
        ClientLog.v(LOG_TAG, "calculateGridRows: rows=" + gridRows);

        return gridRows;
    }

    private boolean useCompleteHeight() {
        // True only in grid mode with exactly one group in the list while a favorites group
        // exists; it does not check that the single group is that favorites group.
        return (! mShowFlatLists) && Data.getContactGroups().getGroupList().size() == 1
                && Data.getContactGroups().getFavoritesGroup() != null;
    }

    /**
     * True shows grids, false shows flat lists; either way every group fragment is rebuilt.
     */
    void useGroupedContactView(boolean set) {
        mShowFlatLists = !set;
        addFragments();
    }

    /**
     * Reacts to data changes by rebuilding or resizing group frames on the UI thread.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {

        @Override
        public void onContactGroupsChange() {
            ClientLog.d(LOG_TAG, "onContactGroupsChange groups="+ Data.getContactGroups().getGroupList().size());

            if (Data.getContactGroups().getGroupList().size() == 0) {
                ClientLog.i(LOG_TAG, "empty");
            }

            // With no activity the change is dropped; when not resumed it is deferred to onResume
            // through mNeedUpdate.
            if (getActivity() != null) {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addFragments();
                        }
                    });
                } else {
                    mNeedUpdate = true;
                }
            }
        }

        @Override
        public void onContactGroupChange(ContactGroup group) {
            ClientLog.d(LOG_TAG, "onContactGroupChange group=" + group.getDisplayName());
            // The view is looked up by server name. If the group has no fragment in the map, data
            // is null and the change is ignored.
            final GroupFragmentData data = mFragmentsMap.get(group.getServerName());
            if (data == null) {
                return;
            }
            final View groupView = data.view;
            final ContactGroup contactGroup = group;
            // Rows are computed on the calling thread; only the height animation runs on the UI
            // thread.
            final int gridRows = calculateGridRows(contactGroup);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.animateHeight(groupView,
                                calculateLayoutHeight(contactGroup, gridRows));
                    }
                });
            }
        }
    }

    /**
     * Stops pull-to-refresh after the contact groups response and refreshes presence.
     */
    private class LocalPalServiceListener extends PalServiceListener {

        @Override
        public void onQueryContactGroupsResponse(final ResponseDataList response) {
            ClientLog.d(LOG_TAG, "onQueryContactGroupsResponse");
            // The base class handles the response data first; the UI work below runs only while
            // the fragment is added.
            super.onQueryContactGroupsResponse(response);

            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null after onDestroy, so the spinner is left alone then.
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(false);
                        }
                        for (GroupFragmentData data : mFragmentsMap.values()) {
                            data.fragment.updateVisiblePresence();
                        }
                    }
                });
            }
        }
    }

    /**
     * Pairs a group fragment with the FrameLayout hosting it, so a group change can resize the
     * frame.
     */
    private class GroupFragmentData {
        SingleGroupFragment fragment;
        View view;
    }
}
