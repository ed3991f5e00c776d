/*
 * Shows the user's contact groups as a list that can be pulled to refresh, reordered by dragging
 * and swiped to reveal a delete button. The adapter is built in onCreateView from the shared group
 * store in Data. It is reloaded on each resume and again whenever a change listener fires, and
 * that listener is registered only between onResume and onPause. Pull-to-refresh asks the service
 * to re-query the groups, and the response listener stops the spinner and reloads the list.
 * Dragging rows reorders the store on every step and saves it on drop, while row taps, the swipe
 * button and the Add menu item open GroupManagementDialog.
 */
package quatezo.android.contacts;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.ui.ItemTouchHelperAdapter;
import quatezo.android.ui.SortableRecyclerViewFragment;
import quatezo.android.ui.SwipeButtonsHelper;
import quatezo.android.util.Utilities;

public class GroupManagementFragment extends SortableRecyclerViewFragment
                                     implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Also the key under which mListener is added to and removed from Data, so onPause can
     * unregister by this name alone.
     */
    public static final String LOG_TAG = "GroupManagementFragment";
    private ContactGroupAdapter mAdapter;
    private SwipeRefreshLayout  mSwipeContainer;
    /**
     * Created once in onCreate and reused on each resume.
     */
    private LocalDataChangeListener     mListener;

    /**
     * Receives the reply to a pull-to-refresh query and updates views only on the UI thread.
     */
    private class LocalPalServiceListener extends PalServiceListener {
        @Override
        public void onQueryContactGroupsResponse(ResponseDataList responseDataList) {
            super.onQueryContactGroupsResponse(responseDataList);
            // With no activity the fragment is detached and the reply is dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mSwipeContainer is nulled in onDestroy, so a reply arriving after
                        // destruction makes no view changes.
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(false);
                            // Reloads from the shared store rather than reading responseDataList.
                            mAdapter.setData(Data.getContactGroups().getGroupList());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        // With no request possible, the spinner is stopped here, because no response will arrive
        // to stop it.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
            return;
        }
        // force re-fetch of contact groups
        MobileClientApp.sPalService.palQueryContactGroups(new LocalPalServiceListener());
    }

    /**
     * Refreshes the list when the group store reports a change, guarded so it does nothing once
     * the fragment is no longer added.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener {
        @Override
        public void onContactGroupsChange() {
            if (isAdded()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setData(Data.getContactGroups().getGroupList());
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ClientLog.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // enable options menu
        setHasOptionsMenu(true);
        // Stays null until onCreateView builds it, and onResume relies on that having happened.
        mAdapter = null;
        mListener = new LocalDataChangeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int color;
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.group_management_fragment, container, false);
        if (v == null) {
            ClientLog.e(LOG_TAG, "onCreateView: view could not be inflated");
            return container;
        }
        // Recycler view
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                linearLayoutManager.getOrientation());
        // adjust divider color to current theme
        TypedValue typedValue = new TypedValue();
        // Starts from the fixed separator color and is replaced only when the current theme
        // defines the divider attribute; with resolveRefs set to true, typedValue.data holds the
        // final color value.
        color = getResources().getColor(R.color.light_separator);
        if (getContext().getTheme().resolveAttribute(R.attr.myThemeListDividerColor, typedValue, true)) {
            // overwrite color -> in typedValue.data we have the correct color for this theme
            color = typedValue.data;
        }
        dividerItemDecoration.setDrawable(new ColorDrawable(color));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // create and assign adapter
        mAdapter = new ContactGroupAdapter(this, Data.getContactGroups().getGroupList());
        recyclerView.setAdapter(mAdapter);
        // set recycler view and adapter for sortable support
        setRecyclerView(recyclerView);
        // Hooks the adapter into the base class's drag support, which later calls onItemMove and
        // onItemDropped.
        setSortableAdapter(mAdapter, false);

        // swipe refresh view
        mSwipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // This fragment's onRefresh runs on a pull-down gesture.
        mSwipeContainer.setOnRefreshListener(this);
        // set color of progress bar
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);

        // prepare swipe support
        SwipeButtonsHelper swipeHelper = new SwipeButtonsHelper(getContext(), recyclerView, null) {
            @Override
            public void instantiateUnderlayButton(final RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new UnderlayButton(GroupManagementFragment.this.getString(R.string.delete), 0, Color.parseColor("#CC0000"),
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(final int pos) {
                                ClientLog.i(LOG_TAG, "delete clicked for pos=" + pos);
                                // Offline, the rows are rebound with notifyDataSetChanged so the
                                // list is redrawn and nothing is deleted.
                                if (!UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
                                    Utilities.showToast(R.string.network_unavailable);
                                    mAdapter.notifyDataSetChanged();
                                    return;
                                }
                                // getItemAt returns null for a position outside the list, which is
                                // logged and ignored.
                                ContactGroup contactGroup = mAdapter.getItemAt(pos);
                                if (contactGroup == null) {
                                    ClientLog.e(LOG_TAG, "swipe delete for invalid pos=" + pos);
                                    return;
                                }
                                // The favorites group is refused and the list redrawn, while any
                                // other group goes to a confirmation dialog that handles the
                                // deletion.
                                if (contactGroup.isFavoritesGroup()) {
                                    Utilities.showToast("Favorites group cannot be deleted");
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    GroupManagementDialog groupManagementDialog = new GroupManagementDialog(GroupManagementFragment.this.getContext());
                                    groupManagementDialog.showDeleteDialog(contactGroup);
                                }
                            }

                        }));
            }
        };

        return v;
    }

    /**
     *  RecyclerView Adapter
     *
     */
    private class ContactGroupAdapter extends RecyclerView.Adapter<ContactGroupAdapter.ViewHolder>
                                      implements ItemTouchHelperAdapter {

        /**
         * Holds the two text lines and drag handle of one row, and a tap on the row opens the edit
         * dialog for the group at the holder's current adapter position.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView1;
            TextView textView2;
            View     dragView;

            ViewHolder(View v) {
                super(v);
                textView1 = (TextView)v.findViewById(R.id.text1);
                textView2 = (TextView)v.findViewById(R.id.text2);
                dragView  = v.findViewById(R.id.drag_view);
                // Setup item click listener
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactGroup contactGroup = mData.get(getAdapterPosition());
                        GroupManagementDialog groupManagementDialog = new GroupManagementDialog(mContext.getContext());
                        groupManagementDialog.showEditDialog(contactGroup);
                    }
                });
            }
        }

        private LayoutInflater mInflater;

        // data as a list of contactGroups
        private CopyOnWriteArrayList<ContactGroup> mData;
        // the owning fragment
        private GroupManagementFragment mContext;

        // data is passed into the constructor
        ContactGroupAdapter(GroupManagementFragment adapterContext, CopyOnWriteArrayList<ContactGroup> data) {
            mContext   = adapterContext;
            mInflater  = LayoutInflater.from(mContext.getContext());
            mData      = data;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.generic_list_item, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the TextViews in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int contactSize;
            ContactGroup contactGroup = mData.get(position);
            // The count drives both the number shown and the choice of word: a size of 1 gives "1"
            // followed by the singular string, and a size of 3 gives "3" followed by the plural
            // string.
            contactSize = contactGroup.getContactList().size();
            holder.textView1.setText(contactGroup.getDisplayName());
            holder.textView2.setText(String.format("%d %s",
                                                   contactSize,
                                                   getString(contactSize == 1 ? R.string.contactgroup_contact : R.string.contactgroup_contacts)));
            // finally set the drag handle view - needed for drag and drop
            mContext.setDragView(holder, holder.dragView);
        }

        // total number of rows
        @Override
        public int getItemCount() {
            return mData.size();
        }

        ContactGroup getItemAt(int position) {
            // position+1 > size is the same test as position >= size; with 3 groups, positions 0
            // to 2 return a group while 3 and -1 return null.
            if ((position < 0) || (position+1  > mData.size())) {
                return null;
            }
            return mData.get(position);
        }


        /**
         * Replaces the list reference and redraws all rows.
         */
        void setData(CopyOnWriteArrayList<ContactGroup> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // The shared store is reordered on every step of a drag, keeping it in line with the
            // displayed rows, while saving waits for the drop.
            Data.getContactGroups().switchOrder(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Swipe gestures do not remove rows, since deletion goes through the Delete button and its
         * dialog.
         */
        @Override
        public void onItemDismiss(int position) {
        }

        @Override
        public void onItemDropped(int fromPosition, int toPosition) {
            ClientLog.d(LOG_TAG, "onItemDropped from=" + fromPosition + " to=" + toPosition);
            // just update the contact groups and store the new order on drop
            Data.onContactGroupsChanged();
            Data.writeContactGroups();
        }
    }

    @Override
    public void onResume() {
        ClientLog.i(LOG_TAG, "onResume");
        super.onResume();
        // The change listener is not registered while paused, so the list is reloaded here to pick
        // up changes made meanwhile, before listening resumes.
        mAdapter.setData(Data.getContactGroups().getGroupList());
        mAdapter.notifyDataSetChanged();
        Data.addListener(LOG_TAG, mListener);
    }

    @Override
    public void onPause() {
        ClientLog.i(LOG_TAG, "onPause");
        super.onPause();
        // Unregisters by key, matching the addListener call in onResume.
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onDestroy() {
        ClientLog.i(LOG_TAG, "onDestroy");
        super.onDestroy();
        mSwipeContainer = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu");
        // Leaves the menu untouched when the fragment is not attached.
        if (!isAdded()) {
            return;
        }
        // clean actionbar
        menu.clear();
        // Add
        menu.add(0 ,  1, 2,  getString(R.string.menu_add))
            .setIcon(R.drawable.ic_menu_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ClientLog.i(LOG_TAG, "onOptionsItemSelected");
        switch (item.getItemId()) {
            case 1: { // Add
                // Adding needs a request to the service, so offline only a toast is shown and the
                // item still counts as handled.
                if (!AppUtility.canSendPalRequests()) {
                    Utilities.showToast(R.string.network_unavailable);
                    break;
                }
                GroupManagementDialog groupManagementDialog = new GroupManagementDialog(getContext());
                groupManagementDialog.showAddDialog();
            } break;
            default:
                // Any id other than 1 goes to the superclass.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
