/*
 * Hosts a two-tab contact screen: the favorites tab shows an AllGroupsFragment and the all tab
 * shows a ContactsFragment, and the matching list is swapped into R.id.list_container through the
 * child fragment manager whenever a tab is selected or reselected. The chosen tab and the
 * grouped-view toggle are stored in UserInfo and read back when the view is built, so the tab that
 * opens comes from the stored preference. Menu creation and item selection from the host are
 * passed on to whichever child that stored preference points at. A grouped-view button, visible
 * only on the favorites tab, flips its preference and tells the current AllGroupsFragment to
 * switch layout.
 */
package quatezo.android.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.Iterator;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.navigation.OnCreateOptionsMenuListener;
import quatezo.android.util.Utilities;

/**
 * This Fragment is a container for ContactsFragment and AllGroupsFragment
 */
public class ContactsFavoritesFragment extends Fragment implements OnCreateOptionsMenuListener
{
    public static final String LOG_TAG = ContactsFavoritesFragment.class.getSimpleName();

    /**
     * Tab indices; they must match the order of the addTab calls in onCreateView, because
     * tabSelectedOrReselected maps tab.getPosition() back through them.
     */
    private static final int POS_FAVORITES = 0;
    private static final int POS_ALL = 1;

    /**
     * Current child lists; a fresh instance is stored on every tab selection and both are cleared
     * when the view is rebuilt, so either may be null until its tab has been selected.
     */
    private ContactsFragment mContactsFragment;
    private AllGroupsFragment mAllGroupsFragment;
    private ImageButton mShowAsGroupedViewButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ClientLog.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The menu is not registered directly; the host reaches it through onCreateMainOptionsMenu
        // and onMainOptionsItemSelected below.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.contacts_container_fragment, container,
                false);
        if (view == null) {
            ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
            return container;
        }

        // Cleared because the tab selection below installs new children, and older references
        // would belong to a previous view.
        mContactsFragment = null;
        mAllGroupsFragment = null;

        mShowAsGroupedViewButton = (ImageButton) view.findViewById(R.id.group_button);
        mShowAsGroupedViewButton.setSelected(UserInfo.showFavoritesAsGroupedView());
        mShowAsGroupedViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The new value is taken from the stored preference, not from the button state, so
                // each click flips what is persisted.
                boolean newIsGroupedView = !UserInfo.showFavoritesAsGroupedView();
                ClientLog.i(LOG_TAG, "showFavoritesAsGroupedView button clicked " + newIsGroupedView);

                // update preference and GUI
                UserInfo.setShowFavoritesAsGroupedView(newIsGroupedView);
                UserInfo.makePersistant();
                mShowAsGroupedViewButton.setSelected(newIsGroupedView);
                // Depends on the button being visible only on the favorites tab, where selecting
                // the tab has already set mAllGroupsFragment.
                mAllGroupsFragment.useGroupedContactView(newIsGroupedView);
            }
        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.contact_tab);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.favourites));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contact_all));

        // switch the list whenever a tab is selected or reselected
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                tabSelectedOrReselected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                tabSelectedOrReselected(tab);
            }
        });

        // activate correct tab
        int position = UserInfo.showFavoritesInContactView() ? POS_FAVORITES : POS_ALL;
        // select() fires the listener, and that is what creates and installs the first child list
        // and sets the child references.
        tabLayout.getTabAt(position).select();

        // hide button in POS_ALL View
        mShowAsGroupedViewButton.setVisibility(UserInfo.showFavoritesInContactView() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onResume()
    {
        ClientLog.i(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        ClientLog.i(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        ClientLog.i(LOG_TAG, "onPause");
        super.onPause();
    }

    // implementation of interface OnCreateOptionsMenuListener
    @Override
    public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater)
    {
        ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu");
        // The stored preference is rewritten on each tab switch, so it follows the last selected
        // tab; the null checks cover the time before that tab's child exists.
        if ( UserInfo.showFavoritesInContactView() ) {
            if (mAllGroupsFragment != null)
                mAllGroupsFragment.onCreateOptionsMenu(menu, inflater);
        } else {
            if (mContactsFragment != null)
                mContactsFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    // implementation of interface OnCreateOptionsMenuListener
    @Override
    public boolean onMainOptionsItemSelected(MenuItem item)
    {
        // Returns true whatever the child returns, so the host always treats the item as handled.
        if ( UserInfo.showFavoritesInContactView() )
            mAllGroupsFragment.onOptionsItemSelected(item);
        else
            mContactsFragment.onOptionsItemSelected(item);
        return true;
    }

    public void onPageEntered()
    {
        // Only the favorites child is told about page entry; nothing is passed on while the all
        // tab is stored as active.
        if (UserInfo.showFavoritesInContactView()) {
            if (mAllGroupsFragment != null)
                mAllGroupsFragment.onPageEntered();
        }
    }

    private void tabSelectedOrReselected(TabLayout.Tab tab)
    {
        int position = tab.getPosition();
        // For example, position 1 gives showFavorites false, a new ContactsFragment and a
        // right-to-left slide.
        boolean showFavorites = (position == POS_FAVORITES);
        ClientLog.i(LOG_TAG, "tabSelectedOrReselected: tab switched to " + (showFavorites ? "favorites" : "all"));

        // The activity is needed for the back stack, menu invalidation and the keyboard, so
        // nothing is switched without it.
        if (getActivity() == null) {
            ClientLog.w(LOG_TAG, "tabSelectedOrReselected: no activity");
            return;
        }

        // Switching to the all tab while a single group view sits on the activity's back stack
        // pops it, so that group view does not stay over the new list.
        if ( !showFavorites && isSingleGroupShowAllVisible() ) {
            // the single group view is on top of the back stack -> remove it
            ClientLog.i(LOG_TAG, "tabSelectedOrReselected: popbackstack");
            getActivity().getSupportFragmentManager().popBackStack();
        }
        getActivity().invalidateOptionsMenu();                                  // rebuild the options menu for the selected tab
        Utilities.closeSoftKeyboard(getActivity());

        mShowAsGroupedViewButton.setVisibility(showFavorites ? View.VISIBLE : View.GONE);  // only show show as grouped view button in POS_FAVORITES

        Fragment fragment;
        // Only logged; the transaction below replaces the current child.
        List<Fragment> fragList = getChildFragmentManager().getFragments();
        for (Iterator<Fragment> fragment_iterator = fragList.iterator(); fragment_iterator.hasNext(); )
        {
            fragment = fragment_iterator.next();
            ClientLog.i(LOG_TAG, "tabSelectedOrReselected: fragment " + fragment.toString());
        }

        if (showFavorites) {
                // A new instance is created even on reselect, so reselecting rebuilds the list;
                // showFlatLists is the inverse of the grouped-view preference.
                mAllGroupsFragment = new AllGroupsFragment();
                Bundle args = new Bundle();
                args.putBoolean("showFlatLists", !UserInfo.showFavoritesAsGroupedView());
                mAllGroupsFragment.setArguments(args);
                fragment = mAllGroupsFragment;
        } else {
            mContactsFragment = new ContactsFragment();
            fragment = mContactsFragment;
        }

        // The child manager is used, so R.id.list_container is resolved in this fragment's view
        // and the list is kept and restored together with it.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Favorites is the left tab, so it slides in from the left and the all list slides in from
        // the right.
        if (showFavorites) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        // commit() only schedules the transaction, so the new child is attached later even though
        // its reference is stored now.
        transaction.replace(R.id.list_container, fragment).commit();

        // persist the selection
        UserInfo.setShowFavoritesInContactView(showFavorites);
        UserInfo.makePersistant();
        return;

    }

    /**
     * True only when the topmost back stack entry is named after SingleGroupFragment's class name;
     * no activity or an empty back stack gives false.
     */
    private boolean isSingleGroupShowAllVisible()
    {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            if ( backStackEntryCount > 0 ) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backStackEntryCount-1);
                String backStackEntryName = entry.getName();
                if ( backStackEntryName != null && backStackEntryName.equals(SingleGroupFragment.class.getName()) ) {
                    ClientLog.d(LOG_TAG, "isSingleGroupShowAllVisible? yes");
                    return true;
                }
            }
        }
        ClientLog.d(LOG_TAG, "isSingleGroupShowAllVisible? no");
        return false;
    }

}
