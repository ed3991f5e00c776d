/*
 * Hosts a tabbed pager of four dashboard pages and keeps those pages refreshed from the shared
 * data model. onCreateView builds the pages, records each DashboardFragment in mDashboardList, and
 * binds the tab strip to the pager. On deskphone devices it also shows a dialer button. While the
 * fragment is resumed, a listener registered with Data forwards address book, speed dial and
 * presence changes to every recorded page on the UI thread. onResume also asks the service for the
 * address book when the network is up and the app is attached. The inner adapter writes restored
 * fragments back into its list and into mDashboardList, so refreshes reach the pages that are
 * actually attached.
 */
package quatezo.android.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.AddressBook;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.service.PalServiceListener;

public class HomeDesktop extends Fragment {

    private static final String LOG_TAG = "HomeDesktop";

    /**
     * Pages in tab order. buildDashboardFragment fills this list during setupViewPager, and
     * ViewPagerAdapter.instantiateItem overwrites each position, so index i follows pager position
     * i.
     */
    private List<DashboardFragment> mDashboardList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ClientLog.d(LOG_TAG, "onCreateView()");

        // The list is recreated on each view creation, before setupViewPager adds to it, so pages
        // recorded for an earlier view are dropped.
        mDashboardList = new ArrayList<>();
        View root = inflater.inflate(R.layout.home_desktop, container, false);

        ViewPager viewPager = root.findViewById(R.id.main_viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = root.findViewById(R.id.tabs);
        // setupWithViewPager takes its tab labels from the adapter's getPageTitle, so this call
        // comes after setupViewPager has set the adapter.
        tabLayout.setupWithViewPager(viewPager);

        if (AppUtility.isDeskphone()) {
            // for deskphone devices show a floating action button to open the dialer
            FloatingActionButton fabButton = root.findViewById(R.id.dialer_button);
            fabButton.setVisibility(View.VISIBLE);
            // The click handler casts the app's main activity to MainTabletActivity and calls
            // openDialer on it.
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainTabletActivity) MobileClientApp.sMainActivity).openDialer();
                }
            });
        }

        return  root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");

        // Every page refreshes on resume because the data listener is removed in onPause, so
        // changes made while paused were not delivered.
        for (DashboardFragment dashboardFragment : mDashboardList) {
            dashboardFragment.updateList();
        }

        // The key is the class's simple name, and onPause removes the listener with that same key.
        Data.addListener(getClass().getSimpleName(), mDataListener);

        if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity) &&
                MobileClientApp.getAppStateMachine().isAttached()) {
            // The request is made only when the network is available and the state machine reports
            // attached; otherwise the pages show only what Data already holds.
            MobileClientApp.sPalService.palGetAddressBook(ServerInfo.getContactsModifiedOn(),
                    new PalServiceListener());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
        Data.removeListener(getClass().getSimpleName());
    }

    /**
     * Adds the tabs.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The first tab passes an empty dashboard name. Each later tab passes its own title as the
        // name.
        adapter.addFragment(buildDashboardFragment(""), "Personal Favorites");

        // HowTo configure initial tabs
        adapter.addFragment(buildDashboardFragment("Home 2"), "Home 2");
        adapter.addFragment(buildDashboardFragment("Home 3"), "Home 3");
        adapter.addFragment(buildDashboardFragment("Home 4"), "Home 4");

        // A limit of 4 keeps all four pages alive beside the visible one, so the refresh loops
        // reach every page rather than only the current one.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
    }

    private Fragment buildDashboardFragment(String name) {
        Bundle args = new Bundle();
        // The name travels as a fragment argument, so it is kept when the fragment is recreated.
        args.putString("ARG_NAME", name);

        DashboardFragment fragment = new DashboardFragment();
        fragment.setArguments(args);

        // Recording the page here is what lets onResume and the data listener refresh it.
        mDashboardList.add(fragment);
        return fragment;
    }

    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the adapter may return a restored fragment instead of calling getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The restored instance is written back into both lists, so getItem and the refresh
            // loops use the fragment that is actually attached. The cast holds because
            // buildDashboardFragment creates every page as a DashboardFragment.
            mFragmentList.set(position, fragment);
            mDashboardList.set(position, (DashboardFragment) fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * This one instance is created with the fragment and reused across resume cycles, so onResume
     * and onPause add and remove the same object.
     */
    private final GenericDataListener mDataListener = new HomeDataListener();

    private class HomeDataListener extends GenericDataListener implements DataListener {

        @Override
        public void onAddressBookChange(AddressBook book) {
            ClientLog.v(LOG_TAG, "onAddressBookChange");
            // getActivity is null once the fragment is detached. In that case the change is
            // dropped, and the full refresh in onResume catches up later.
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posting to the UI thread lets the pages update their views whatever thread
                    // delivered the change. The null check guards the loop against an unset list.
                    if (mDashboardList != null) {
                        for (DashboardFragment dashboardFragment : mDashboardList) {
                            dashboardFragment.updateList();
                        }
                    }
                }
            });
        }

        @Override
        public void onSpeeddialChange() {
            ClientLog.v(LOG_TAG, "onSpeeddialChange");
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDashboardList != null) {
                        for (DashboardFragment dashboardFragment : mDashboardList) {
                            dashboardFragment.updateList();
                        }
                    }
                }
            });
        }

        @Override
        public void onUserPresenceChange(String userId) {
            ClientLog.v(LOG_TAG, "onUserPresenceChange");
            if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDashboardList != null) {
                        for (DashboardFragment dashboardFragment : mDashboardList) {
                            // Presence changes call updateContent on each page, while address book
                            // and speed dial changes call updateList. userId is ignored, so every
                            // page refreshes.
                            dashboardFragment.updateContent();
                        }
                    }
                }
            });
        }
    }
}
