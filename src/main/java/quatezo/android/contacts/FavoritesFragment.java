/*
 * Shows the user's favorite contacts from the address book in a sortable recycler list and keeps
 * them current. setupModelAdapter builds the adapter, and onResume and updateVisiblePresence
 * reload the favorites into it. Both also start a presence query for favorites whose presence is
 * outdated. While the fragment is resumed or its page is entered, a data listener reloads the list
 * on address book or presence changes. Pull-to-refresh requests the contact groups and stops the
 * spinner when the response arrives.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.MainActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.SettingsView;
import quatezo.android.ui.RecyclerViewFragment;
import quatezo.android.util.Utilities;

public class FavoritesFragment extends RecyclerViewFragment implements SwipeRefreshLayout.OnRefreshListener
{
  public static final String LOG_TAG = "FAVORITESFRAGMENT";

  private ContactsRecyclerViewAdapter mAdapter;
  private LocalDataChangeListener mListener;
  private SwipeRefreshLayout mSwipeContainer;

  public static final int FAVORITES_ADD_MENU_ITEM = 101;
  
  public FavoritesFragment()
  {
    super();

    init(R.layout.favorites_fragment);

    // On tablets details go to the favorites_fragment container, otherwise to details_container.
    mDetailsFragmentId = AppUtility.isTablet() ? R.id.favorites_fragment : R.id.details_container;

    mListener = new LocalDataChangeListener();

    mAdapter = null;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Without this, onCreateOptionsMenu is not called, and the Add item never appears.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    
    if (view == null)
    {
      ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
      
      // Returning null leaves the fragment without a view when the layout could not be built.
      return null;
    }
    
    // The cast requires the inflated layout to contain swipe_container as a SwipeRefreshLayout.
    mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    mSwipeContainer.setOnRefreshListener(this);
    mSwipeContainer.setColorSchemeResources(R.color.app_blue);

    return view;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // mAdapter is used here without a null check, so setupModelAdapter must already have run.
    AddressBook favorites = Data.getAddressBook();
    
    List<Contact> favoritesList = favorites.getFavoritesAsContacts();
    mAdapter.setListItems(favoritesList);
    updateModels(favoritesList);
    
    // For this class, this key string is the same one that onPageEntered, onPageLeft and onPause
    // use, so every path adds or removes the same entry.
    Data.addListener("FavoritesFragment", mListener);
    
    if (AppUtility.canSendPalRequests() && SettingsView.isPresenceAvailable())
    {
      List<String> userIds = new ArrayList();
      
      for(Contact contact : favoritesList)
      {
        userIds.add(contact.userId);
      }
      
      List<String> outdatedUsers = Data.getPresence().getOutdatedPresenceUsers(userIds);
      
      // Only outdated users are queried, so a list whose presence is all fresh sends no request.
      if (outdatedUsers.size() > 0)
      {
        new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdatedUsers).execute();
      }
    }
  }
  
  public void onRefresh()
  {
    if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()))
    {
      Utilities.showToast(R.string.network_unavailable);
      
      // No request is sent in this case, so the spinner is stopped here; otherwise
      // LocalPalServiceListener stops it.
      mSwipeContainer.setRefreshing(false);
    }
    else
    {
      MobileClientApp.sPalService.palQueryContactGroups(new LocalPalServiceListener());
      
      updateVisiblePresence();
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Cleared so that a contact-group response arriving after destruction skips the view.
    mSwipeContainer = null;
  }

  public void onPageEntered()
  {
    Data.addListener(getClass().getSimpleName(), mListener);
    
    updateVisiblePresence();
  }
  
  private void updateVisiblePresence()
  {
    // Does nothing until setupModelAdapter has created the adapter.
    if (mAdapter != null)
    {
      AddressBook favorites = Data.getAddressBook();
      
      List<Contact> favoritesList = favorites.getFavoritesAsContacts();
      mAdapter.setListItems(favoritesList);
      updateModels(favoritesList);
      
      if (AppUtility.canSendPalRequests() && SettingsView.isPresenceAvailable())
      {
        List<String> userIds = new ArrayList();
        
        for(Contact contact : favoritesList)
        {
          userIds.add(contact.userId);
        }
        
        List<String> outdatedUsers = Data.getPresence().getOutdatedPresenceUsers(userIds);
        
        if (outdatedUsers.size() > 0)
        {
          new ContactsRecyclerViewAdapter.QueryPresenceAsyncTask(outdatedUsers).execute();
        }
      }
    }
  }
  
  public void onPageLeft()
  {
    Data.removeListener(getClass().getSimpleName());
  }

  @Override
  public void onPause()
  {
    super.onPause();
    Data.removeListener("FavoritesFragment");
  }

  @Override
  public void setupModelAdapter()
  {
    AddressBook favorites = Data.getAddressBook();
    ArrayList<Contact> favoritesList = favorites.getFavoritesAsContacts();
    
    // The base-class models and the adapter items start from the same favorites list.
    setModels(favoritesList);
    
    GenericListViewOptions adapterProperties = new GenericListViewOptions();

    // Favorite rows hide the favorite and local images and show a call button.
    adapterProperties.showFavoritesImage = false;
    adapterProperties.showLocalImage = false;
    adapterProperties.hasCallButton = true;
    
    mAdapter = new ContactsRecyclerViewAdapter(getActivity(), favoritesList, adapterProperties, this);
    
    setSortableAdapter(mAdapter);
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    ClientLog.d(LOG_TAG, "onCreateOptionsMenu() called");
    super.onCreateOptionsMenu(menu, inflater);
    
    if (!isAdded())
    {
      return;
    }
    
    MenuItem menuItem = menu.add(Menu.NONE, FAVORITES_ADD_MENU_ITEM, 2, getString(R.string.menu_add));
    menuItem.setIcon(R.drawable.ic_menu_add_from);
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = super.onOptionsItemSelected(item);

    // Other items return whatever the superclass decided.
    if (item.getItemId() != FAVORITES_ADD_MENU_ITEM)
    {
      return handled;
    }

    MainActivity mainActivity = MobileClientApp.sMainActivity;
    
    if (mainActivity == null)
    {
      ClientLog.e(LOG_TAG, "onOptionsItemSelected: no mainActivity");
      
      // The add item counts as handled even when no main activity exists.
      return true;
    }
    
    // The add item starts the add-favourites helper; 10 is passed as it stands.
    mainActivity.startHelperActivity(10);
    
    return true;
  }
  
  private class LocalPalServiceListener extends PalServiceListener
  {
    public void onQueryContactGroupsResponse(ResponseDataList response)
    {
      super.onQueryContactGroupsResponse(response);
      
      // The isAdded check comes before getActivity, because a detached fragment has no activity to
      // post to.
      if (isAdded())
      {
      getActivity().runOnUiThread(new Runnable()
      {
        public void run()
        {
          if (mSwipeContainer != null)
          {
            mSwipeContainer.setRefreshing(false);
          }
        }
      });
    }
    }
  }

  private class LocalDataChangeListener extends GenericDataListener implements DataListener
  {
    // Update the user's favorites
    public void onAddressBookChange(AddressBook addressbook)
    {
      // Favorites are read on the calling thread and only applied to the adapter on the UI thread.
      final ArrayList<Contact> favorites = Data.getAddressBook().getFavoritesAsContacts();

      if (isAdded())
      {
        getActivity().runOnUiThread(new Runnable()
        {
          public void run()
          {
            mAdapter.setListItems(favorites);
            updateModels(favorites);
          }
        });
      }
    }

    /**
     * A presence change for any user reloads the whole favorites list; userId does not narrow it.
     */
    public void onUserPresenceChange(String userId)
    {
      final ArrayList<Contact> favorites = Data.getAddressBook().getFavoritesAsContacts();

      if (isAdded())
      {
        getActivity().runOnUiThread(new Runnable()
        {
          public void run()
          {
            mAdapter.setListItems(favorites);
            updateModels(favorites);
          }
        });
      }
    }
  }

  private class LocalOnScrollListener extends RecyclerView.OnScrollListener
  {
    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState)
    {
      // Refreshes the list and queries outdated presence once scrolling stops.
      if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
      {
        updateVisiblePresence();
      }
    }
  }
}
