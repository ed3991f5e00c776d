/*
 * Shows the address book as a searchable, filterable RecyclerView with pull-to-refresh. The filter
 * (-1 all, 1 enterprise, 2 private), loaded from UserInfo, and the SearchHelper query choose which
 * list Data.getAddressBook() returns; after each change the new list is pushed into the adapter
 * and updateModels. A LocalDataChangeListener is registered with Data under the class's simple
 * name while the fragment is resumed or its page is entered, and it refetches on address book or
 * LDAP changes and rebinds on presence changes. When scrolling stops, presence is requested for
 * the visible non-local contacts whose presence is outdated.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.AddressBookLdap;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.Utilities;

/**
 * This Fragment shows the list of all Contacts
 */
public class ContactsFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener,
        OnCreateOptionsMenuListener
{
    public static final String LOG_TAG = ContactsFragment.class.getSimpleName();

    public static final String FILTER_ALL = "ALL";
    public static final String FILTER_ENTERPRISE = "ENTERPRISE";
    public static final String FILTER_PRIVATE = "PRIVATE";

    private RecyclerView mRecyclerView;
    private ContactsRecyclerViewAdapter mAdapter;
    private SearchHelper mSearchHelper;

    /**
     * Filter button in the options menu; null until the menu is built, and updateFilterItems skips
     * the icon change while it is null.
     */
    private MenuItem mFilterGroup = null;
    /**
     * Holds -1, 1 or 2 as set in onOptionsItemSelected; mFilterId is the matching menu item id,
     * derived in updateFilterItems.
     */
    private int mFilter;
    private int mFilterId;

    /**
     * Last fetched list, shared by the adapter, the presence lookup and the data listener.
     */
    private List<Contact> mContactList;
    /**
     * A single instance, so the same object is added and removed under the class name.
     */
    private LocalDataChangeListener mListener = new LocalDataChangeListener();

    private SwipeRefreshLayout mSwipeContainer;

    public ContactsFragment()
    {
        super();

        init(R.layout.contacts_fragment);

        mDetailsFragmentId = R.id.details_container;

        // fill filters data from UserInfo
        mFilter = UserInfo.getContactFilter();
        // Sets mFilterId for the stored filter; the icon and hint parts have no effect yet because
        // the menu and the search helper do not exist.
        updateFilterItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // if we implement OnCreateOptionsMenuListener, set this to false
        setHasOptionsMenu(false);
        setAnimation(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return null;
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.contactRecyclerView);
        mRecyclerView.addOnScrollListener(new LocalOnScrollListener());

        // set up search helper for actionbar interaction
        mSearchHelper = new SearchHelper(getActivity(), view, new SearchHelper.SearchHelperListener() {
            @Override
            public void onQueryTextChanged(String query)
            {
                ClientLog.d(LOG_TAG, "onQueryTextChanged listener called: query=" + query);
                // server side ldap query support
                Data.getAddressBook().getAddressBookLdap().deleteAllTmpContacts();

                // update the filtered list based on the new queryText
                mContactList = Data.getAddressBook().getContactList(mFilter, query);
                // The adapter and the models get the same list so that positions match; scrolling
                // to 0 shows the top of the new result.
                mAdapter.setListItems(mContactList);
                updateModels(mContactList);
                scrollToPosition(0);

                // Runs only when the server offers LDAP and the user has it enabled, and only
                // after the local result is already shown.
                if (ServerInfo.hasLdap() && UserInfo.isLdapEnabled()) {
                    Data.getAddressBook().getAddressBookLdap().query(query);
                }
            }
        });

        // set up swipe refresh layout
        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pulling down calls onRefresh below.
        mSwipeContainer.setOnRefreshListener(this);
        mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // reload the list for the current filter
        mContactList = Data.getAddressBook().getContactList(mFilter);
        mAdapter.setListItems(mContactList);
        updateModels(mContactList);

        // The same key is used in onPause, onPageEntered and onPageLeft.
        Data.addListener(getClass().getSimpleName(), mListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Data.removeListener(getClass().getSimpleName());
    }

    @Override
    public void onRefresh()
    {
        // Without the ability to send requests the spinner is stopped at once; otherwise
        // LocalPalServiceListener stops it when the response arrives.
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            mSwipeContainer.setRefreshing(false);
        } else {
            MobileClientApp.sPalService.palGetAddressBook(new LocalPalServiceListener());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Nulled so that a late address book response skips the spinner.
        mSwipeContainer = null;
    }

    @Override
    public void setupModelAdapter()
    {
        // The adapter is built once over the list for the current filter; later changes replace
        // its items through setListItems.
        mContactList = Data.getAddressBook().getContactList(mFilter);
        setModels(mContactList);
        GenericListViewOptions viewOptions = new GenericListViewOptions();
        mAdapter = new ContactsRecyclerViewAdapter(getActivity(), mContactList, viewOptions, this);
        setAdapter(mAdapter);
    }

    // implementation of interface OnCreateOptionsMenuListener
    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
        onCreateOptionsMenu(menu, inflater);
    }

    // implementation of interface OnCreateOptionsMenuListener
    @Override
    public boolean onMainOptionsItemSelected(MenuItem item)
    {
        return onOptionsItemSelected(item);
    }

    // overrides onCreateOptionsMenu of the super class
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.d(LOG_TAG, "onCreateOptionsMenu called " + isVisible());
        // Returns early when not attached, since the code below needs getActivity().
        if ( !this.isAdded() )
            return;

        // show the search view in the current tab
        menu.clear();
        mSearchHelper.inflateMenu(menu, inflater);

        // show the sorting and filter options
        getActivity().getMenuInflater().inflate(R.menu.contacts, menu);

        // reference filter-ids, checked state needs to know the actual contact filters
        mFilterGroup = menu.findItem(R.id.action_filter);
        // Checks the filter item that matches the current filter.
        MenuItem item = menu.findItem(mFilterId);
        if (item != null)
            item.setChecked(true);

        // change icon on the filter button, too
        updateFilterItems();

        // set selected sort-item
        UserInfo.ContactSorting sortingType = UserInfo.getContactSorting();
        // Any sorting other than SORT_FIRSTNAME checks the last-name item.
        item = menu.findItem(sortingType == UserInfo.ContactSorting.SORT_FIRSTNAME ? R.id.action_sort_first : R.id.action_sort_last);
        if (item != null)
            item.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        // The item is checked before its group is known, including unexpected groups.
        item.setChecked(true);

        int groupId = item.getGroupId();
        // For example, choosing the enterprise item sets mFilter to 1, and updateFilterItems then
        // picks the enterprise id, hint and the selected filter icon; an unmatched id in this
        // group leaves mFilter as it was.
        if (groupId == R.id.action_filter_group) {
            switch (item.getItemId()) {
                case R.id.action_filter_all:
                    mFilter = -1;
                    break;
                case R.id.action_filter_enterprise:
                    mFilter = 1;
                    break;
                case R.id.action_filter_private:
                    mFilter = 2;
                    break;
            }
            updateFilterItems();
        } else if (groupId == R.id.action_sort_group) {
            switch (item.getItemId()) {
                case R.id.action_sort_first: {
                    UserInfo.setContactSorting(UserInfo.ContactSorting.SORT_FIRSTNAME);
                    break;
                }
                case R.id.action_sort_last: {
                    UserInfo.setContactSorting(UserInfo.ContactSorting.SORT_LASTNAME);
                    break;
                }
            }
        } else {
            // Unexpected groups return without reloading or saving anything.
            ClientLog.e(LOG_TAG, "onOptionsItemSelected: unexepected menu item group. id=" + item.getGroupId());
            return true;
        }

        // filter/sorting has changed -> update adapter and save new settings
        mContactList = Data.getAddressBook().getContactList(mFilter);
        mAdapter.setListItems(mContactList);
        updateModels(mContactList);
        scrollToPosition(0);
        UserInfo.setContactFilter(mFilter);
        UserInfo.makePersistant();
        return true;
    }

    /**
     * Entering the page registers the listener and refreshes presence for rows already on screen.
     */
    public void onPageEntered()
    {
        Data.addListener(getClass().getSimpleName(), mListener);
        updateVisiblePresence();
    }

    public void onPageLeft()
    {
        Data.removeListener(getClass().getSimpleName());
    }

    /**
     * This method copies all Contacts of the visible items of the ListView to a list and
     * queries the presence of those whose presence is outdated
     */
    private void updateVisiblePresence()
    {
        // Before onCreateView there are no rows to inspect.
        if ( mRecyclerView == null ) {
            return;
        }
        LinearLayoutManager layoutManager = ((LinearLayoutManager)mRecyclerView.getLayoutManager());
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // check if visible items are in list
        if ( first < 0 || last >= mContactList.size() ) {
            ClientLog.e(LOG_TAG, "updateVisiblePresence: visible items not in list. first=" + first + " last=" + last + " size=" + mContactList.size());
            return;
        }
        // Presence is queried only with a network and with presence available in the settings.
        if (UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && SettingsView.isPresenceAvailable()) {
            // The set removes duplicate user ids; local contacts are skipped.
            Set<String> contactSet = new HashSet<>();

            for ( int pos = first; pos <= last; pos++ ) {
                Contact contact = mContactList.get(pos);
                if (contact != null && !contact.isLocal)
                    contactSet.add(contact.userId);
            }
            List<String> newPresenceUsers1 = Arrays.asList(contactSet.toArray(new String[contactSet.size()]));

            // query only the users whose presence is outdated
            List<String> newPresenceUsers2 = Data.getPresence().getOutdatedPresenceUsers(newPresenceUsers1);
            // The task starts only when at least one visible user's presence is outdated.
            if (newPresenceUsers2.size() > 0) {
                new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(newPresenceUsers2).execute();
            }
        }
    }

    /**
     * This helper method updates the filter-icon and the query hint text depending on the filter type
     */
    private void updateFilterItems()
    {
        // update filter-icon and search hint text
        int queryId;
        // Any other value falls through to the all case, so for example mFilter 3 gets the general
        // hint and the all item id, but the selected filter icon below, since that test is mFilter
        // == -1.
        switch (mFilter) {
            default:
            case -1:
                queryId = R.string.menu_search_hint;
                mFilterId = R.id.action_filter_all;
                break;
            case 1:
                queryId = R.string.menu_search_hint_enterprise;
                mFilterId = R.id.action_filter_enterprise;
                break;
            case 2:
                queryId = R.string.menu_search_hint_private;
                mFilterId = R.id.action_filter_private;
                break;
        }

        int filterIconId = mFilter == -1 ? R.drawable.ic_menu_filter : R.drawable.ic_menu_filter_selected;

        if (mFilterGroup != null)
            mFilterGroup.setIcon(filterIconId);

        if (mSearchHelper != null) {
            String filterQueryHint = MobileClientApp.getInstance().getString(queryId);
            // The hint is the filter's string with "..." appended.
            mSearchHelper.setQueryHint(filterQueryHint + "...");
        }
    }

    /**
     * Change listener, for update of the contact lists.
     */
    private class LocalDataChangeListener extends GenericDataListener implements DataListener
    {
        /**
         * The list is fetched on the calling thread; a non-empty search query keeps the current
         * search applied, and only the adapter update is posted to the UI thread.
         */
        private void updateContactList()
        {
            if (mSearchHelper.getSearchQuery().isEmpty()) {
                mContactList = Data.getAddressBook().getContactList(mFilter);
            } else {
                mContactList = Data.getAddressBook().getContactList(mFilter, mSearchHelper.getSearchQuery());
            }
            // The isAdded() check guards getActivity(), which is needed to post the update.
            if (ContactsFragment.this.isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        ClientLog.v(LOG_TAG, "onAddressBookChange: mFilter=" + mFilter + " mSearchQuery=" + mSearchHelper.getSearchQuery());
                        mAdapter.setListItems(mContactList);
                        updateModels(mContactList);
                    }
                });
            }
        }

        @Override
        public void onAddressBookChange(AddressBook addressBook)
        {
            updateContactList();
        }

        @Override
        public void onAddressBookLdapChange(AddressBookLdap addressBookLdap)
        {
            updateContactList();
        }

        @Override
        public void onUserPresenceChange(String userId)
        {
            // No refetch here; the current list is rebound so rows redraw with the new presence.
            if (ContactsFragment.this.isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        ClientLog.v(LOG_TAG, "onUserPresenceChange: mFilter=" + mFilter + " mSearchQuery=" + mSearchHelper.getSearchQuery());
                        mAdapter.setListItems(mContactList);
                        updateModels(mContactList);
                    }
                });
            }
        }
    }

    /**
     * OnScrollListener, which triggers the updateVisiblePresence method
     */
    private class LocalOnScrollListener extends RecyclerView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // Presence is requested only when scrolling has stopped, not for every intermediate
            // position.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                updateVisiblePresence();
            }
        }
    }

    private class LocalPalServiceListener extends PalServiceListener
    {
        @Override
        public void onGetAddressBookResponse(ResponseDataList response, boolean outdated)
        {
            // The base class handles the response first; this override only stops the refresh
            // spinner.
            super.onGetAddressBookResponse(response, outdated);
            if (ContactsFragment.this.isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mSwipeContainer != null)
                            mSwipeContainer.setRefreshing(false);
                    }
                });
            }
        }
    }
}
