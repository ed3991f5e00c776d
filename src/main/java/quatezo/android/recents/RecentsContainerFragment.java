/*
 * Hosts the recents screen: a row of tabs above one CallLogFragment, where choosing a tab passes
 * that tab's filter code to the fragment. All and missed tabs are always built, while voicemail,
 * fax, recording and call-queue tabs appear only when the server features or user rights checked
 * in onCreateView allow them. Each tab's string tag is its key into mFilterMap, which holds the
 * filter and an optional unseen indicator. A data listener refreshes those indicators on the UI
 * thread, and page and menu calls are forwarded to the child fragment.
 */
package quatezo.android.recents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.navigation.OnCreateOptionsMenuListener;

public class RecentsContainerFragment extends Fragment implements OnCreateOptionsMenuListener {

	public static final String LOG_TAG = RecentsContainerFragment.class.getSimpleName();

	@SuppressWarnings("FieldCanBeLocal")
	private TabLayout mTabLayout;
	private CallLogFragment mCallLogFragment;

	private static final String TAB_ALL = "ALL";
	private static final String TAB_MISSED= "MISSED";
	private static final String TAB_CALLQUEUE= "CALLQUEUE";
	private static final String TAB_VOICEMAIL= "VOICEMAIL";
	private static final String TAB_FAX= "FAX";
	private static final String TAB_RECORDING= "RECORDING";

	/**
	 * unseenView stays null for tabs never built, for the recording tab, and when inflation fails.
	 */
	private class TabData {
		// holds the tab data
		int filter;

		// optional view showing if there are unseen entries
		View unseenView;

		TabData(int filter) {
			this.filter = filter;
			this.unseenView = null;
		}
	}

	/**
	 * Every callback recomputes all indicators from scratch, so the order of notifications does
	 * not matter.
	 */
	private class LocalDataChangeListener extends GenericDataListener implements
			DataListener {
		@Override
		public void onCallLogsChange() {
			ClientLog.v(LOG_TAG, "onCallLogsChange");
			updateUnseenIndicator();
		}

		@Override
		public void onCallLogsSeenChange() {
			ClientLog.v(LOG_TAG, "onCallLogsSeenChange");
			updateUnseenIndicator();
		}

		@Override
		public void onUmsChange() {
			ClientLog.v(LOG_TAG, "onUmsChange");
			updateUnseenIndicator();
		}

		@Override
		public void onCallLogsAcdChange() {
			ClientLog.v(LOG_TAG, "onCallLogsAcdChange");
			updateUnseenIndicator();
		}

		@Override
		public void onCallLogsAcdSeenChange() {
			ClientLog.v(LOG_TAG, "onCallLogsAcdSeenChange");
			updateUnseenIndicator();
		}

	}

	// associates each tab tag with its call log filter and unseen indicator view
	private HashMap<String, TabData> mFilterMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ClientLog.d(LOG_TAG, "onCreate " + this);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);

		// All six entries exist even for tabs that are not built, so lookups by these tags find
		// data. The codes are what CallLogFragment.setFilter receives and what selectTabByFilter
		// compares with UserInfo.getCallLogFilter().
		mFilterMap = new HashMap<>();
		mFilterMap.put(TAB_ALL, new TabData(0));
		mFilterMap.put(TAB_MISSED, new TabData(1));
		mFilterMap.put(TAB_CALLQUEUE, new TabData(7));
		mFilterMap.put(TAB_VOICEMAIL, new TabData(4));
		mFilterMap.put(TAB_FAX, new TabData(5));
		mFilterMap.put(TAB_RECORDING, new TabData(6));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ClientLog.d(LOG_TAG, "onCreateView this=" + this);

		View rootView = inflater.inflate(R.layout.recents_container_fragment, container, false);
		if (rootView == null) {
			ClientLog.e(LOG_TAG, "onCreateView: super returned no view");
			return container;
		}

		if (AppUtility.isTablet()) {
			View t = rootView.findViewById(R.id.titleBar);
			t.setVisibility(View.VISIBLE);
		}

		// Index of the next tab view in the tab strip, used to attach each indicator to its own
		// tab; it must grow by one for every tab, in the order they are added.
		int currentPos = 0;

		String tag;

		// common recents all tab
		mTabLayout = (TabLayout) rootView.findViewById(R.id.recents_tab);

		TabLayout.Tab tab = mTabLayout.newTab();
		tab.setText(R.string.calllog_all);
		tag = TAB_ALL;
		tab.setTag(tag);
		mTabLayout.addTab(tab);
		TabData tabData = mFilterMap.get(tag);
		tabData.unseenView = inflateUnseenView(mTabLayout, currentPos++);

		tab = mTabLayout.newTab();
		tab.setText(R.string.calllog_missed);
		tag = TAB_MISSED;
		tab.setTag(tag);
		mTabLayout.addTab(tab);
		tabData = mFilterMap.get(tag);
		tabData.unseenView = inflateUnseenView(mTabLayout, currentPos++);

		// optional, depending on server feature VOICE_MAIL
		if (ServerInfo.isServerFeatureAvailable("VOICE_MAIL")) {
			tab = mTabLayout.newTab();
			tab.setText(R.string.home_tab_voicemail);
			tag = TAB_VOICEMAIL;
			tab.setTag(tag);
			mTabLayout.addTab(tab);
			tabData = mFilterMap.get(tag);
			tabData.unseenView = inflateUnseenView(mTabLayout, currentPos++);
		}

		// optional, depending on server feature FAX_MAIL
		if (ServerInfo.isServerFeatureAvailable("FAX_MAIL")) {
			tab = mTabLayout.newTab();
			tab.setText(R.string.home_tab_fax);
			tag = TAB_FAX;
			tab.setTag(tag);
			mTabLayout.addTab(tab);
			tabData = mFilterMap.get(tag);
			tabData.unseenView = inflateUnseenView(mTabLayout, currentPos++);
		}

		// optional, depending on server feature VOICE_RECORDING
		if (ServerInfo.isServerFeatureAvailable("VOICE_RECORDING")) {
			// The recording tab has no indicator but still advances currentPos. With every tab
			// shown, the call-queue indicator therefore lands on index 5, not 4.
			tab = mTabLayout.newTab();
			tab.setText("Rec");
			tag = TAB_RECORDING;
			tab.setTag(tag);
			mTabLayout.addTab(tab);
			// no unseen indicator
			currentPos++;
		}

		// optional, depending on user rights and server setting
		if (UserInfo.hasAcdCallLogs() && ServerInfo.hasAcdCallLogs()) {
			tab = mTabLayout.newTab();
			tab.setText("CQ");
			tag = TAB_CALLQUEUE;
			tab.setTag(tag);
			mTabLayout.addTab(tab);
			tabData = mFilterMap.get(tag);
			tabData.unseenView = inflateUnseenView(mTabLayout, currentPos++);
		}

		// This runs before the selection listener is attached and before mCallLogFragment exists,
		// so this selection never calls setFilter. If no tab matches, the layout keeps its current
		// selection.
		selectTabByFilter();

		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// tab selected; get the tab data and tell the fragment to set the desired filter
				TabData tabData = mFilterMap.get(tab.getTag());
				mCallLogFragment.setFilter(tabData.filter);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// A new child is made on each onCreateView and told through "hasToolbar" to run without
		// its own toolbar. It replaces whatever is in R.id.frame through the activity's fragment
		// manager and is not attached when there is no activity.
		mCallLogFragment = null;
		mCallLogFragment = new CallLogFragment();
		ClientLog.i(LOG_TAG, "instantiate call log frament "+mCallLogFragment);
		Bundle bundle = new Bundle();
		bundle.putBoolean("hasToolbar", false);
		mCallLogFragment.setArguments(bundle);

		if (getActivity() != null) {
			getActivity().getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.frame, mCallLogFragment)
					.commit();
		}

		// register for data notifications when our view is created, unregister in onDestroy
		Data.addListener(LOG_TAG, new LocalDataChangeListener());

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        ClientLog.d(LOG_TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLog.d(LOG_TAG, "onDestroy " + this);
        // Removes the listener by the same LOG_TAG key used to add it in onCreateView.
        Data.removeListener(LOG_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        ClientLog.d(LOG_TAG, "onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        ClientLog.d(LOG_TAG, "onPause");
    }

    /**
     * Forwards only after onCreateView has created the child; before that, these calls do nothing.
     */
    public void onPageEntered() {
		if (mCallLogFragment != null) {
			mCallLogFragment.onPageEntered();
		}
	}

	public void onPageLeft() {
		if (mCallLogFragment != null) {
			mCallLogFragment.onPageLeft();
		}
	}

    @Override
	public void onCreateMainOptionsMenu(Menu menu, MenuInflater inflater) {
		ClientLog.d(LOG_TAG, "onCreateMainOptionsMenu this=" + this + " fragment=" + mCallLogFragment);
		if (mCallLogFragment != null) {
			mCallLogFragment.onCreateMainOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onMainOptionsItemSelected(MenuItem item) {
		ClientLog.d(LOG_TAG, "onMainOptionsItemSelected fragment=" + mCallLogFragment);
		if (mCallLogFragment != null) {
			mCallLogFragment.onMainOptionsItemSelected(item);
		}
		// Returns false after forwarding, whatever the child does with the item.
		return false;
	}


	// selects the tab which matches the global call log filter UserInfo.getCallLogFilter()
	public void selectTabByFilter() {
		// Guards against calls made before onCreateView has built the tab layout.
		if (mTabLayout == null) {
			ClientLog.e(LOG_TAG, "selectTabByFilter: no tab layout");
			return;
		}
		int filter = UserInfo.getCallLogFilter();
		for (int i = 0; i < mTabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = mTabLayout.getTabAt(i);
			if (tab != null) {
				Object tag = tab.getTag();
				// The tag checks skip tabs not described in the map, and the first tab whose
				// filter equals the stored one is selected.
				if (tag instanceof String && mFilterMap.containsKey(tag)) {
					TabData tabData = mFilterMap.get(tag);
					if (tabData != null && tabData.filter == filter) {
						// found a tab which matches the desired filter
						tab.select();
						// we are done
						return;
					}
				}
			}
		}
	}

    /**
     * Treats the tab layout's first child as the strip holding one view per tab, indexed by pos.
     * Inflating with that tab view as root attaches the indicator layout to it and returns the tab
     * view, so findViewById then picks out the indicator, which starts hidden. Any exception is
     * logged and null is returned, and updateUnseenIndicator skips a null view.
     */
    private View inflateUnseenView(TabLayout tabLayout, int pos) {
        View view = null;
        try {
            ViewGroup tabLayoutViewGroup = (ViewGroup) mTabLayout.getChildAt(0);
            View parent = tabLayoutViewGroup.getChildAt(pos);
            if (parent != null) {
                ViewGroup vg = (ViewGroup) parent;
                view = getLayoutInflater().inflate(R.layout.unseen_indicator, vg);
                view = view.findViewById(R.id.unseen);
                view.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            ClientLog.e(LOG_TAG, "inflateUnseenView: pos="+pos+" exception "+ex.getMessage());
        }
        return view;
    }

	/**
	 * View changes are posted with runOnUiThread because views may only be touched on that thread;
	 * nothing happens while the fragment has no activity.
	 */
	private void updateUnseenIndicator() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int unseenCount = Data.getCallLogs().getUnseenCount();
					int unseenVoicemailCount = Data.getCallLogs().getUnseenVoicemailCount();
					int unseenFaxCount = Data.getCallLogs().getUnseenFaxCount();

					int unseenAcd = Data.getCallLogsAcd().getUnseenCount();

					TabData tabData;

					// All and Missed both use the general unseen count, and each indicator shows
					// only when its count is above zero, so a count of 0 hides it.
					tabData = mFilterMap.get(TAB_ALL);
					if (tabData != null && tabData.unseenView != null) {
						tabData.unseenView.setVisibility(unseenCount > 0 ? View.VISIBLE : View.GONE);
					}

					tabData = mFilterMap.get(TAB_MISSED);
					if (tabData != null && tabData.unseenView != null) {
						tabData.unseenView.setVisibility(unseenCount > 0 ? View.VISIBLE : View.GONE);
					}

					tabData = mFilterMap.get(TAB_CALLQUEUE);
					if (tabData != null && tabData.unseenView != null) {
						tabData.unseenView.setVisibility(unseenAcd > 0 ? View.VISIBLE : View.GONE);
					}

					tabData = mFilterMap.get(TAB_VOICEMAIL);
					if (tabData != null && tabData.unseenView != null) {
						tabData.unseenView.setVisibility(unseenVoicemailCount > 0 ? View.VISIBLE : View.GONE);
					}

					tabData = mFilterMap.get(TAB_FAX);
					if (tabData != null && tabData.unseenView != null) {
						tabData.unseenView.setVisibility(unseenFaxCount > 0 ? View.VISIBLE : View.GONE);
					}
				}
			});
		}
	}

}
