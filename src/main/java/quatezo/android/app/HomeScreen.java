/*
 * Shows the user's favourite contacts in a grid and keeps their presence current while the screen
 * is resumed. The click listener indexes into homeFavouriteList. The cell just past the last
 * favourite opens an edit-favourites popup, and every other cell opens a detail popup for that
 * contact. onResume registers a data listener, reloads the list and, unless a presence monitor is
 * in use, starts a timer that asks the server about visible contacts whose presence is outdated.
 * onPause undoes both. Swipe-to-refresh is wired only when the server has contact groups.
 */
package quatezo.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.util.Utilities;

public class HomeScreen extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String LOG_TAG = HomeScreen.class.getSimpleName();

    /**
     * Fragment tags let the click handler find a popup that is already showing, so repeated taps
     * never stack a second copy.
     */
    private static final String editFavouritePopup = "EditFavouritePopup";
    private static final String detailViewPopup = "DetailViewPopup";

    private GridView grid;
    private SwipeRefreshLayout mSwipeContainer;
    /**
     * Replaced rather than edited on each reload, and handed to the adapter by resetList, so
     * positions in the grid match indexes here.
     */
    private ArrayList<Contact> homeFavouriteList = new ArrayList<Contact>();
    /**
     * Non-null while an adapter reset is queued on the UI thread, so several change notifications
     * before it runs collapse into one reset.
     */
    private Runnable mRunnable = null;
    private HomeGridAdapter mGridAdapter = null;
    /**
     * Set around each timer poll; the timer task returns at once while it is true.
     */
    private boolean mRefreshPending = false;
    /**
     * Registered under LOG_TAG in onResume and removed under the same key in onPause.
     */
    private final GenericDataListener mDataListener = new UserPresenceDataListener();
    private boolean mUseFullscreenDialer;
    /**
     * Non-null only between onResume and onPause, and only when no presence monitor is used.
     */
    private Timer mTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        ClientLog.d(LOG_TAG, "onCreateView()");

        mUseFullscreenDialer = AppUtility.isDeskphone();
        View view = inflater.inflate(R.layout.homescreen, container, false);
        if (AppUtility.isDeskphone())
        {
            // fullscreen FAB is used, so we can hide the menu
            view.findViewById(R.id.homeMenuRelativeLayout).setVisibility(View.GONE);
        }
        // Without contact groups the container stays null, which makes onRefresh and the response
        // callback do nothing.
        if (ServerInfo.hasContactGroups())
        {
            mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            mSwipeContainer.setOnRefreshListener(this);
            mSwipeContainer.setColorSchemeResources(R.color.app_blue);
        }
        else
        {
            mSwipeContainer = null;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ClientLog.d(LOG_TAG, "onActivityCreated()");


        final View view = getView();

        if(view == null)
        {
	        ClientLog.e(LOG_TAG, "onActivityCreated without view");
            return;
        }

		// The adapter gets the same list instance the click listener reads, so position 2 in the
		// grid is homeFavouriteList.get(2).
		homeFavouriteList = Data.getAddressBook().getFavoritesAsContacts();

        mGridAdapter = new HomeGridAdapter(getActivity(), homeFavouriteList);
        grid = (GridView) view.findViewById(R.id.grid);
        grid.setAdapter(mGridAdapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id)
            {

                // edit favorites when pressing on "+" button
                if (position == homeFavouriteList.size())
                {
                    // add a favorite contact
                    if (getEditFavouritePopup() == null)
                    {
                        final Bundle b = new Bundle();
                        b.putInt("popupType", 6);

						final PopupContainer popup = new PopupContainer();
						popup.setArguments(b);
						popup.show(getFragmentManager(), editFavouritePopup);
                    }

                } // detail view
                else
                {
                    final Fragment detailview = getFragmentManager().findFragmentByTag(detailViewPopup);

                    final Bundle b = getContactBundle(homeFavouriteList.get(position));

                    // Opens only when no detail popup is attached and the contact was non-null,
                    // since getContactBundle returns null for a null contact.
                    if ((detailview == null) && (b != null))
                    {
                        b.putInt("popupType", 4);
                        // The book id travels twice: as "contactId" from getContactBundle and
                        // again as "bookId".
                        b.putString("bookId", homeFavouriteList.get(position).bookId);

						final PopupContainer popup = new PopupContainer();
						popup.setArguments(b);
						popup.show(getFragmentManager(), detailViewPopup);
                    }
                }
            }
        });

        TextView favouriteEdit = (TextView)getView().findViewById(R.id.favourite_edit);
        if(AppUtility.isTablet())
        {
            favouriteEdit.setVisibility(View.GONE);
        }
        // Set from isDeskphone in onCreateView, where the menu layout was hidden for the same
        // case.
        if (mUseFullscreenDialer)
        {
            FloatingActionButton dialerButton = (FloatingActionButton) view.findViewById(R.id.dialer_button);
            dialerButton.setVisibility(View.VISIBLE);
            dialerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((MainTabletActivity)MobileClientApp.sMainActivity).openDialer();
                }
            });
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();

        ClientLog.d(LOG_TAG, "onPause()");

        // A cancelled Timer cannot schedule again, so it is dropped and onResume builds a fresh
        // one.
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }

        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ClientLog.d(LOG_TAG, "onResume()");

        Data.addListener(LOG_TAG, mDataListener);

        // The null check keeps a second timer from starting if onResume runs without a matching
        // onPause.
        if (mTimer == null && !AppUtility.usePresenceMonitor())
        {
            // start the periodic presence update for the home screen
            mTimer = new Timer();

            final TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    if (mRefreshPending)
                    {
                        return;
                    }

                    mRefreshPending = true;

                    // Runs on the Timer thread; refreshHomeScreenPresence moves the grid work onto
                    // the UI thread through grid.post.
                    refreshHomeScreenPresence();

                    mRefreshPending = false;
                }
            };

            mRefreshPending = false;
            // schedule to run every 10 seconds
            mTimer.schedule(timerTask, 1000, 10 * 1000);
        }

        // Reloads favourites on every resume, which picks up changes made while the listener was
        // removed.
        initializeHomeScreen();
    }

    @Override
    public void onDestroy()
    {
        ClientLog.d(LOG_TAG, "onDestroy()");

        super.onDestroy();

        // Nulling the container here makes a contact-group response that arrives late skip
        // setRefreshing.
        mSwipeContainer = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        ClientLog.d(LOG_TAG, "onHiddenChanged() : " + hidden);

    }

    @Override
    public void onRefresh()
    {
        if(mSwipeContainer != null)
        {
            // No request is sent without a network, so the spinner is stopped here; otherwise
            // nothing would ever stop it.
            if(!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()))
            {
                Utilities.showToast(R.string.network_unavailable);
                mSwipeContainer.setRefreshing(false);
                return;
            }
            // LocalPalServiceListener stops the spinner when the response arrives.
            MobileClientApp.sPalService.palQueryContactGroups(new LocalPalServiceListener());
        }
    }

    private Bundle getContactBundle(final Contact aContact)
    {
       if (aContact == null)
       {
           return null;
       }

        final Bundle bundle = new Bundle();
        bundle.putString("contactId", aContact.bookId);

        return bundle;
    }

    /**
     * Called from onResume on the main thread, so the adapter is updated directly rather than
     * through notifyViewAdapter.
     */
    public void initializeHomeScreen()
    {
        ClientLog.d(LOG_TAG, "updateHomeScreen()");

		// This assigns a new list and hands it to mGridAdapter through resetList.
		homeFavouriteList = Data.getAddressBook().getFavoritesAsContacts();

		mGridAdapter.resetList(homeFavouriteList);
		mGridAdapter.notifyDataSetChanged();
    }

    // update the presence information for each visible item in the home screen list
    public void refreshHomeScreenPresence()
    {
        ClientLog.d(LOG_TAG, "refreshHomeScreenPresence()");

        // Timer polls can still fire when the fragment has no view; they return without touching
        // the grid.
        if (getView() == null)
        {
            return;
        }

        if (grid.getCount() > 0)
        {
            if (UserInfo.isNetworkAvailable(getActivity()) && MobileClientApp.getAppStateMachine().isAttached())
            {
                // The visible range is read inside the posted runnable, on the UI thread, when the
                // grid has laid out its cells.
                grid.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // collect the visible users that have presence
                        int firstPosition = grid.getFirstVisiblePosition();
                        int lastPosition = grid.getLastVisiblePosition();
                        // A set drops repeated ids, so a user shown in two visible cells is
                        // queried once.
                        Set<String> contacts = new HashSet<String>();
                        for(int i = firstPosition; i <= lastPosition; i++)
                        {
                            Contact contact = (Contact)grid.getItemAtPosition(i);
                            // Null items and contacts without a userId are skipped.
                            if(contact != null && contact.userId != null)
                            {
                                // Only users already tracked by the presence store are considered.
                                if(Data.getPresence().hasUserPresence(contact.userId))
                                    contacts.add(contact.userId);
                            }
                        }

                        // ask for the users whose presence is outdated
                        String[] idDuplicate = new String[contacts.size()];
                        idDuplicate = contacts.toArray(idDuplicate);

                        List<String> cleanIdList = Arrays.asList(idDuplicate);
                        List<String> updatedIdList = Data.getPresence().getOutdatedPresenceUsers(cleanIdList);
                        // Nothing is sent when no visible user's presence is outdated.
                        if(updatedIdList.size() > 0)
                        {
                            ClientLog.v(LOG_TAG, "refreshHomeScreenPresence: updating presence for " + updatedIdList.size() + " users.");
                            MobileClientApp.sPalService.palQueryUsersPresence(updatedIdList, new PalServiceListener());
                        }
					}
				});
            }
            else
            {
                ClientLog.v(LOG_TAG, "refreshHomeScreenPresence() : no connection");
            }
        }
        else
        {
            ClientLog.v(LOG_TAG, "refreshHomeScreenPresence() : Empty list");
        }
    }

    public PopupContainer getEditFavouritePopup()
    {
        // Null when no popup with this tag is attached.
        return (PopupContainer) getFragmentManager().findFragmentByTag(editFavouritePopup);
    }

    private void notifyViewAdapter()
    {
        ClientLog.d(LOG_TAG, "final presenceFragment response: update mGridAdapter");

        if (mRunnable == null)
        {
            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    ClientLog.d(LOG_TAG, "onUserPresenceChange: mAdapter=" + mGridAdapter);
                    // Cleared before the reset so a change arriving during it queues a new update
                    // instead of being lost.
                    mRunnable = null;
                    if (mGridAdapter != null)
                    {
                        // Uses whatever list is current when the runnable runs, so a reload just
                        // before it is included.
                        mGridAdapter.resetList(homeFavouriteList);

                        mGridAdapter.notifyDataSetChanged();
                    }
                }
			};

            // Called from data callbacks that may come from other threads, so the adapter is only
            // touched on the UI thread.
            getActivity().runOnUiThread(mRunnable);
        }
    }

    private class UserPresenceDataListener extends GenericDataListener implements DataListener
    {
        @Override
        public void onAddressBookChange(AddressBook book)
        {
            // grid is null until onActivityCreated; changes before then are ignored and onResume
            // reloads the list anyway.
            if (grid != null)
            {
				homeFavouriteList = Data.getAddressBook().getFavoritesAsContacts();

                notifyViewAdapter();
            }
        }

        @Override
        public void onUserPresenceChange(String aTrustedUserID)
        {
            ClientLog.d(LOG_TAG, "onUserPresenceChange");

            // Presence changes do not reload the favourites; the cells are only redrawn with the
            // current list.
            notifyViewAdapter();
        }
    }

    private class LocalPalServiceListener extends PalServiceListener
    {
        @Override
        public void onQueryContactGroupsResponse(final ResponseDataList contactGroupDataList)
        {
            super.onQueryContactGroupsResponse(contactGroupDataList);
            // isAdded guards getActivity, which has no activity once the fragment is detached.
            if(isAdded())
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mSwipeContainer != null)
                        {
                            mSwipeContainer.setRefreshing(false);
                        }
                    }
                });
        }
    }
}
