/*
 * Shows the contacts of one contact group in a recycler list, under a header whose click toggles
 * the group's collapsed flag and saves the group through Data.writeContactGroup. The fragment runs
 * in two modes. Embedded, a "show all" link pushes a new instance of itself into the details
 * container. In show-all mode it registers with the main activity as an options-menu listener
 * offering add, edit and delete. Settings come from the ARG_ keys, which onCreate reads from saved
 * state or else from the arguments, and which onSaveInstanceState writes back. While registered, a
 * data listener reloads the list on address-book and group changes and refreshes rows on presence
 * changes. Swipe deletes a contact from the group, and drag-and-drop reorders it.
 */
package quatezo.android.contacts;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;

public class SingleGroupFragment extends RecyclerViewFragment implements OnCreateOptionsMenuListener {

    /**
     * Bundle keys shared by onCreate, onSaveInstanceState and the show-all click handler;
     * "containerId" and "groupId" are used as plain literals next to them.
     */
    static final String ARG_SHOW_ALL = "isShowAll";
    static final String ARG_LAYOUT_TYPE = "layoutType";
    static final String ARG_NO_MENU = "noMenu";
    static final String ARG_ADD_BOTTOM_SPACE = "addBottomSpace";
    static final String ARG_DRAG_AND_DROP = "dragAndDrop";
    static final String ARG_GRID_ROWS = "gridRows";

    /**
     * Replaced in the constructor or onCreate by toString() plus the group's server name; it is
     * also the key used to add and remove the data listener.
     */
    private String LOG_TAG = "SingleGroupFragment";

    /**
     * Copied into the adapter options as layoutType; only value 0 turns on showLocalImage, and the
     * show-all instance is always created with 0.
     */
    private int mLayoutType = 0;
    private boolean mIsShowAllMode;
    private boolean mDragAndDropMode;
    /**
     * Stored inverted in bundles under ARG_NO_MENU, so a bundle without that key leaves the menu
     * on.
     */
    private boolean mHasMenu;
    private int mGridRows;
    private View mEmptyView;
    private LocalDataChangeListener mListener;
    /**
     * Replaced as a whole by setupModelAdapter and reloadData, so the adapter and base class must
     * be handed each new list.
     */
    private ArrayList<Contact> mList;
    private ContactsRecyclerViewAdapter mAdapter;
    private ContactGroup mContactGroup;
    private TextView mGroupNameTextView;
    private ImageView mGroupCollapsedImageView;
    private boolean mAddBottomSpace;
    /**
     * Filter given to getContactList in reloadData; starts empty.
     */
    private String mSearchQuery;

    /**
     * Used when the framework recreates the fragment; the group is then found in onCreate from the
     * saved "groupId".
     */
    public SingleGroupFragment() {
        // Required empty public constructor
        init(R.layout.contactgroup_fragment);
        mListener = new LocalDataChangeListener();
        mHasMenu = true;
        mGridRows = 1;
        mSearchQuery = "";
        mList = new ArrayList<Contact>();
    }

    /**
     * Used by the show-all handler; setting the group here makes onCreate skip the lookup, and
     * containerId becomes the target of later fragment transactions.
     */
    SingleGroupFragment(ContactGroup contGr, int containerId) {
        LOG_TAG = toString() + "-" + contGr.getServerName();

        init(R.layout.contactgroup_fragment);
        mDetailsFragmentId = containerId;
        mListener = new LocalDataChangeListener();
        mAdapter = null;
        mContactGroup = contGr;
        mIsShowAllMode = false;
        mDragAndDropMode = false;
        mHasMenu = true;
        mAddBottomSpace = false;
        mGridRows = 1;
        mSearchQuery = "";

        mList = new ArrayList<Contact>();

        Bundle args = new Bundle();
        args.putInt("containerId", containerId);
        args.putString("groupId", contGr.getServerId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ClientLog.i(LOG_TAG, "onCreate savedInstanceState");
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments; each read falls back to the current field
        // value when its key is absent.
        Bundle args = savedInstanceState;
        if (args == null)
            args = getArguments();
        if (args != null) {
            ClientLog.i(LOG_TAG, "onCreate with args");
            mIsShowAllMode = args.getBoolean(ARG_SHOW_ALL, mIsShowAllMode);
            mLayoutType = args.getInt(ARG_LAYOUT_TYPE, mLayoutType);
            // Double inversion: with no key the default !mHasMenu is negated back, keeping
            // mHasMenu; a stored true yields mHasMenu false.
            mHasMenu = !args.getBoolean(ARG_NO_MENU, !mHasMenu);
            mAddBottomSpace = args.getBoolean(ARG_ADD_BOTTOM_SPACE, mAddBottomSpace);
            mDragAndDropMode = args.getBoolean(ARG_DRAG_AND_DROP, mDragAndDropMode);
            mGridRows = args.getInt(ARG_GRID_ROWS, mGridRows);
            mDetailsFragmentId = args.getInt("containerId", mDetailsFragmentId);

            // Only an instance built by the no-arg constructor reaches this lookup, since the
            // other constructor already set the group.
            if (mContactGroup == null) {
                String groupId = args.getString("groupId", "");
                ClientLog.i(LOG_TAG, "onCreate groupId=" + groupId);
                mContactGroup = Data.getContactGroups().getById(groupId);

                LOG_TAG = toString() + "-" + mContactGroup.getServerName();
            }
        }

        // The fragment's own menu stays off; only show-all instances with a menu push themselves
        // onto the main activity's listener stack, and onDestroy pops under the same condition so
        // push and pop stay paired.
        setHasOptionsMenu(false);
        if (mIsShowAllMode && mHasMenu) {
            MobileClientApp.sMainActivity.pushMainOptionsMenuListener(this, LOG_TAG);
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates the layout passed to init in the constructor.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // If the base class inflates no view, the fragment is left without a view.
        if (view == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return null;
        }
        ClientLog.i(LOG_TAG, "onCreateView " + mContactGroup.getDisplayName());
        mGroupNameTextView = (TextView) view.findViewById(R.id.group_name);
        mGroupNameTextView.setText(mContactGroup.getDisplayName());
        mGroupCollapsedImageView = (ImageView) view.findViewById(R.id.group_collapsed_image);
        // The collapsed indicator is visible exactly when the group is collapsed.
        mGroupCollapsedImageView.setVisibility(mContactGroup.isCollapsed() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.group_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the flag first so the animation uses the new state, then save the group
                // so the change persists.
                mContactGroup.setCollapsed(!mContactGroup.isCollapsed());
                Utilities.setVisibilityWithAnimation(mGroupCollapsedImageView, mContactGroup.isCollapsed());
                Data.writeContactGroup(mContactGroup);
            }
        });

        // Favorites groups get a distinct header icon; other groups keep the layout's default.
        if (mContactGroup.isFavoritesGroup())
            ((ImageView) view.findViewById(R.id.group_image)).setImageResource(R.drawable.favourite_on);

        View showAllView = view.findViewById(R.id.show_all);
        // A show-all instance hides its own link, so show-all screens are never stacked from one
        // another.
        if (mIsShowAllMode)
            showAllView.setVisibility(View.GONE);
        else {
            showAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClientLog.i(LOG_TAG, "show all clicked");
                    if (getActivity() == null) {
                        ClientLog.e(LOG_TAG, "show all without activity");
                        return;
                    }
                    // The new instance opens with show-all, drag-and-drop and bottom space on and
                    // layout 0; menu and grid rows keep their defaults (menu on, 1 row).
                    SingleGroupFragment fragment = new SingleGroupFragment(mContactGroup, mDetailsFragmentId);
                    Bundle args = new Bundle();
                    args.putBoolean(ARG_SHOW_ALL, true);
                    args.putBoolean(ARG_DRAG_AND_DROP, true);
                    args.putBoolean(ARG_ADD_BOTTOM_SPACE, true);
                    args.putInt(ARG_LAYOUT_TYPE, 0);
                    fragment.setArguments(args);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            android.R.anim.slide_out_right, android.R.anim.slide_out_right);
                    // add rather than replace keeps this fragment underneath, and with
                    // addToBackStack the back action removes the show-all screen and reveals this
                    // one.
                    ft.add(mDetailsFragmentId, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }

        View bottomSpaceView = view.findViewById(R.id.bottom_space);
        bottomSpaceView.setVisibility(mAddBottomSpace ? View.VISIBLE : View.GONE);

        mEmptyView = view.findViewById(R.id.empty_layout);
        // Reflects mList as it stands now; reloadData updates this visibility whenever the list
        // changes.
        mEmptyView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);

        // Presence is refreshed only when scrolling comes to rest, not on every scroll step.
        getRecyclerView().addOnScrollListener(new LocalOnScrollListener());
        return view;
    }

    @Override
    public void onResume() {
        ClientLog.i(LOG_TAG, "onResume");
        super.onResume();
        // Registers under LOG_TAG, the same key onDestroy removes.
        Data.addListener(LOG_TAG, mListener);
        // Each resume asks for presence of the shown contacts whose presence is outdated.
        updateVisiblePresence();
    }

    @Override
    public void onDestroy() {
        ClientLog.i(LOG_TAG, "onDestroy");
        super.onDestroy();
        Data.removeListener(LOG_TAG);
        if (mIsShowAllMode && mHasMenu)
            MobileClientApp.sMainActivity.popMainOptionsMenuListener(this, LOG_TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ClientLog.i(LOG_TAG, "onSaveInstanceState");
        // Mirrors the reads in onCreate so a recreated instance returns in the same mode; groupId
        // lets the no-arg path find the group again.
        outState.putBoolean(ARG_SHOW_ALL, mIsShowAllMode);
        outState.putInt(ARG_LAYOUT_TYPE, mLayoutType);
        outState.putBoolean(ARG_NO_MENU, !mHasMenu);
        outState.putBoolean(ARG_ADD_BOTTOM_SPACE, mAddBottomSpace);
        outState.putBoolean(ARG_DRAG_AND_DROP, mDragAndDropMode);
        outState.putInt(ARG_GRID_ROWS, mGridRows);
        outState.putInt("containerId", mDetailsFragmentId);
        if (mContactGroup != null) {
            outState.putString("groupId", mContactGroup.getServerId());
            ClientLog.i(LOG_TAG, "onSaveInstanceState groupId=" + mContactGroup.getServerId());
        }
    }

    /**
     * Does nothing before setupModelAdapter creates the adapter, or when pal requests can't be
     * sent or presence is off in settings. Collects the user ids of every contact in mList, asks
     * the presence store which are outdated, and starts one async query for just those; when none
     * are outdated no task starts.
     */
    void updateVisiblePresence() {
        if (mAdapter != null) {
            if (AppUtility.canSendPalRequests() && SettingsView.isPresenceAvailable()) {
                List<String> userIds = new ArrayList<String>();
                for (Contact contact : mList)
                    userIds.add(contact.userId);
                List<String> outdatedUsers = Data.getPresence().getOutdatedPresenceUsers(userIds);
                if (outdatedUsers.size() > 0)
                    new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdatedUsers).execute(new Integer[0]);
            }
        }
    }

    @Override
    public void onPause() {
        ClientLog.i(LOG_TAG, "onDestroy");
        super.onPause();
        Data.removeListener(getClass().getSimpleName() + toString());
        // With the flag cleared, a later save stores false, and onContactGroupOrderChange reloads
        // on order changes again.
        mDragAndDropMode = false;
    }

    @Override
    public void setupModelAdapter() {
        // Starts from the group's full, unfiltered contact list; reloadData applies the search
        // query later.
        mList = mContactGroup.getContactList();
        setModels(mList);
        GenericListViewOptions options = new GenericListViewOptions();
        options.showFavoritesImage = false;
        options.showLocalImage = (mLayoutType == 0);
        options.hasCallButton = false;
        options.useSortedNames = false;
        options.gridRows = mGridRows;
        options.layoutType = mLayoutType;

        // MyAdapter saves the group's new order when a drag ends.
        mAdapter = new MyAdapter(getActivity(), mList, options, this);
        setSortableAdapter(mAdapter);
        setLongPressDragEnabled(true);
        // Passes the stored mode to the adapter; setDragAndDropMode also turns long-press drag on.
        setDragAndDropMode(mDragAndDropMode);

        // swipe offers a delete button that removes the contact from this group
        new SwipeButtonsHelper(getContext(), getRecyclerView(), null) {

            @Override
            public void instantiateUnderlayButton(final RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                // Each swiped row gets a single red delete button.
                underlayButtons.add(new SwipeButtonsHelper.UnderlayButton(
                        SingleGroupFragment.this.getString(R.string.delete),
                        0,
                        Color.parseColor("#CC0000"),
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(final int pos) {
                                ClientLog.i(LOG_TAG, "delete clicked for pos=" + pos);
                                // The removal is sent to the server before the local change, so it
                                // is refused with a toast while pal requests can't be sent.
                                if (!AppUtility.canSendPalRequests()) {
                                    Utilities.showToast(R.string.network_unavailable);
                                    return;
                                }
                                // Guards against a position left stale by a shrunken list, e.g.
                                // pos 5 when mList holds 5 contacts.
                                if (pos >= mList.size()) {
                                    ClientLog.e(LOG_TAG, "delete clicked at invalid pos "
                                            + pos + " size=" + mList.size());
                                    return;
                                }

                                Contact contact = mList.get(pos);
                                // Order: server removal, local removal, favorites cleanup in the
                                // address book, then saving the group.
                                MobileClientApp.sPalService.palContactRemoveFromGroup(contact, mContactGroup);
                                mContactGroup.removeContact(contact);

                                // in the favorites group, also remove the favorite from the address book
                                if (mContactGroup.isFavoritesGroup())
                                    Data.getAddressBook().deleteFavorite(contact.bookId);
                                Data.writeContactGroup(mContactGroup);
                            }
                        }
                ));
            }
        };
    }

    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater mainActivityInflater) {
        ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
        // The main activity may call this while the fragment is not added; such calls and
        // menu-less instances leave the menu untouched.
        if (!isAdded() || !mHasMenu)
            return;
        ClientLog.i(LOG_TAG, "create options menu");

        // Replaces the activity's entries with this group's items; ids 1 to 3 are the ones
        // onMainOptionsItemSelected switches on.
        menu.clear();
        menu.add(Menu.NONE, 1, 1, getString(mContactGroup.isFavoritesGroup() ? R.string.menu_add_favorites : R.string.menu_add_contacts)).setIcon(R.drawable.ic_menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, 2, 2, getString(R.string.contactgroup_edit)).setIcon(android.R.drawable.ic_menu_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // The favorites group gets no delete entry.
        if (!mContactGroup.isFavoritesGroup()) {
            menu.add(Menu.NONE, 3, 3, getString(R.string.contactgroup_delete)).setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onMainOptionsItemSelected(MenuItem item) {
        ClientLog.i(LOG_TAG, "onOptionsItemSelected");
        super.onOptionsItemSelected(item);
        ClientLog.i(LOG_TAG, "OptionItem clicked");

        switch (item.getItemId()) {
            case 1:
                // Favorites open helper activity 10 without extras; other groups open helper
                // activity 21 with the group's server name under "contactGroup".
                if (MobileClientApp.sMainActivity != null)
                    if (mContactGroup.isFavoritesGroup())
                        MobileClientApp.sMainActivity.startHelperActivity(10);
                    else {
                        Bundle b = new Bundle();
                        b.putString("contactGroup", mContactGroup.getServerName());
                        MobileClientApp.sMainActivity.startHelperActivity(21, b);
                    }
                return true;
            case 2:
                // The edit dialog hands back the edited group, which replaces the field before
                // reloading so the header shows the new name.
                new GroupManagementDialog(getContext()).setListener(new GenericListener() {
                    @Override
                    public void invoke(Object obj) {
                        mContactGroup = (ContactGroup) obj;
                        reloadData();
                    }
                }).showEditDialog(mContactGroup);
                return true;
            case 3:
                // After a confirmed delete the back stack is popped, leaving this screen.
                new GroupManagementDialog(getContext()).setListener(new GenericListener() {
                    @Override
                    public boolean invoke(boolean result) {
                        // on deletion return to the previous screen
                        if (result && getActivity() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                        return result;
                    }
                }).showDeleteDialog(mContactGroup);
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Needs mAdapter, so it works only after setupModelAdapter; long-press drag is enabled
     * whatever mode is passed.
     */
    void setDragAndDropMode(boolean dragAndDrop) {
        mDragAndDropMode = dragAndDrop;
        mAdapter.setDragAndDropMode(dragAndDrop);
        setLongPressDragEnabled(true);
    }

    /**
     * Each call reloads at once with the new filter.
     */
    void setSearchQuery(String search) {
        mSearchQuery = search;
        reloadData();
    }

    /**
     * Queries the group on the calling thread, then posts the update to the UI thread; adapter and
     * base-class models both get the new list so they agree on positions. Without an activity
     * mList is still replaced but the views aren't touched.
     */
    private void reloadData() {
        ClientLog.i(LOG_TAG, "reloadData");
        mList = mContactGroup.getContactList(mSearchQuery);
        ClientLog.i(LOG_TAG, "reloadData: count=" + mList.size() + " isAdded=" + isAdded());
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.setListItems(mList);
                    updateModels(mList);
                    mGroupNameTextView.setText(mContactGroup.getDisplayName());
                    mEmptyView.setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private class LocalOnScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Only the idle state triggers the presence check.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                updateVisiblePresence();
        }
    }

    private class MyAdapter extends ContactsRecyclerViewAdapter {

        public MyAdapter(Context context, List<Contact> modelData, GenericListViewOptions options, RecyclerViewFragment listFragment) {
            super(context, modelData, options, listFragment);
        }

        /**
         * Left empty, so a dismiss does not remove the contact; deletion goes through the swipe
         * button.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            ClientLog.d(LOG_TAG, "onItemMove: from=" + fromPosition + " to=" + toPosition);
            return super.onItemMove(fromPosition, toPosition);
        }

        @Override
        public void onItemDropped(int fromPosition, int toPosition) {
            ClientLog.d(LOG_TAG, "onItemDropped: from=" + fromPosition + " to=" + toPosition);
            // The group's order changes once per drop, not per intermediate move, then is saved.
            mContactGroup.switchOrder(fromPosition, toPosition);
            Data.writeContactGroup(mContactGroup);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            if (mDragAndDropMode) {
            }
        }
    }


    private class LocalDataChangeListener extends GenericDataListener implements DataListener {

        @Override
        public void onAddressBookChange(AddressBook book) {
            ClientLog.i(LOG_TAG, "onAddressBookChange");
            // Changes before the adapter exists, or while detached, are ignored.
            if (getActivity() == null || mAdapter == null)
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadData();
                }
            });
        }

        @Override
        public void onContactGroupsChange() {
            ClientLog.i(LOG_TAG, "onContactGroupsChange");
            // reloadData itself posts its view updates to the UI thread.
            reloadData();
        }

        @Override
        public void onContactGroupOrderChange(final ContactGroup group) {
            ClientLog.i(LOG_TAG, "onContactGroupOrderChange for " + group.getDisplayName());
            // Groups are matched by server name; events are skipped in drag-and-drop mode, where
            // the drop has already reordered the shown list.
            if (group.getServerName().equals(mContactGroup.getServerName())
                    && !mDragAndDropMode && getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData();
                    }
                });
        }

        @Override
        public void onUserPresenceChange(String userId) {
            // An empty user id means all users: pos stays -1 and the whole data set refreshes. A
            // non-empty id not found in the adapter is ignored; one found at, say, position 3
            // refreshes only row 3.
            int pos = -1;
            if (!userId.isEmpty()) {
                pos = mAdapter.getPosition(userId);
                if (pos == -1)
                    return;

            }

            ClientLog.i(LOG_TAG, "MAWI onUserPresenceChange for user=" + userId + " at pos " + pos);
            if (getActivity() != null) {
                final int position = pos;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (position >= 0)
                            mAdapter.notifyItemChanged(position);
                        else
                            mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
