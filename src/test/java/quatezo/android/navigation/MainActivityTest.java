/*
 * Checks the main activity's tabs, its drawer screens and the helper activity's screen selection,
 * all after a simulated licence check. Before each test, alice is attached to a PBX started by
 * BehindLicenceCheck. After each test she is detached and the static user and server state is
 * cleared. Every check finds the visible screen the same way: the fragment in the R.id.drawerItem
 * container, after the main looper has run pending transactions. The feature list must be read
 * before the activity starts, because the tabs and drawer items are built from it.
 */
package quatezo.android.navigation;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatezo.android.app.About;
import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.RichPresenceFragment;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsFavoritesFragment;
import quatezo.android.contacts.GroupManagementFragment;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.features.FeatureGroup;
import quatezo.android.im.ChatListFragment;
import quatezo.android.recents.RecentsContainerFragment;
import quatezo.android.settings.SettingsView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main activity and the helper activity, behind the licence check (BehindLicenceCheck): alice
 * attaches to the PBX stand-in, the test sets the state a passed check leaves, and the main
 * activity starts as Login starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void attachBehindTheLicenceCheck() throws Exception {
        BehindLicenceCheck.attach(BehindLicenceCheck.startPbx(), "alice", "alice-secret");
    }

    @After
    public void detach() {
        BehindLicenceCheck.detach();
        // the user and server state stays in static fields for the next tests otherwise
        ServerInfo.setIMPassword("");
        ServerInfo.clearServerInfo();
        UserInfo.clearUserInfo();
    }

    private static MainPhoneActivity startMainActivity() {
        // Casts to MainPhoneActivity, so the test fails at once if the started main activity is of
        // another class.
        return (MainPhoneActivity) BehindLicenceCheck.startMainActivity().get();
    }

    private static Fragment shown(FragmentActivity activity) {
        // Tab screens, drawer screens and the helper's screen all go into this one container, so
        // one lookup serves every test.
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
    }

    @Test
    public void eachTabShowsItsScreen() {
        // with chat (alice's feature list and IM provisioning, read as after a passed licence check):
        // chat, recents, favourites, dialer, features
        ModuleManager.getModuleManager().getFeatureInterface().updateOfflineFeatureList();
        MainPhoneActivity activity = startMainActivity();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // Entry i must be the screen of tab position i; reordering the tabs breaks the test.
        Class<?>[] screens = {ChatListFragment.class, RecentsContainerFragment.class,
                ContactsFavoritesFragment.class, DialerFragment.class, FeatureGroup.class};
        for (int i = 0; i < screens.length; i++) {
            tabs.getTabAt(i).select();
            // Selecting a tab only posts the fragment change; idling the main looper runs it
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("tab " + i + " shows " + shown(activity), screens[i].isInstance(shown(activity)));
        }
    }

    @Test
    public void drawerScreensShowTheirTitlesAndBackLeavesThem() {
        // with My status (alice's feature list, read as after a passed licence check)
        ModuleManager.getModuleManager().getFeatureInterface().updateOfflineFeatureList();
        MainPhoneActivity activity = startMainActivity();
        // The tab's fragment instance is kept so the test can later check that back restores that
        // same instance, not a new one.
        Fragment tabScreen = shown(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        String tabTitle = toolbar.getTitle().toString();
        assertTrue(openDrawerScreen(activity, "Settings") instanceof SettingsView);
        assertEquals("Settings", toolbar.getTitle().toString());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Compared by reference, so a recreated tab screen of the same class would fail.
        assertTrue(shown(activity) == tabScreen);
        assertEquals(tabTitle, toolbar.getTitle().toString());

        // after Settings' title through the action bar, the title a screen gives the activity
        assertTrue(openDrawerScreen(activity, "My status") instanceof RichPresenceFragment);
        assertEquals("My status", toolbar.getTitle().toString());

        // a screen without a title of its own shows its drawer item's label
        assertTrue(openDrawerScreen(activity, "About") instanceof About);
        assertEquals("About", toolbar.getTitle().toString());
    }

    private static Fragment openDrawerScreen(FragmentActivity activity, String title) {
        // the drawer beside the layout
        ViewGroup drawerLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Menu drawer = ((NavigationView) drawerLayout.getChildAt(1)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            // contentEquals compares the String with the item's CharSequence title. There is no
            // break, so every item with this label is triggered.
            if (title.contentEquals(item.getTitle())) {
                // Runs the item's action as a tap would; the flags argument is 0.
                drawer.performIdentifierAction(item.getItemId(), 0);
            }
        }
        // The drawer action's fragment change is posted, so the looper is idled before reading the
        // shown screen.
        shadowOf(Looper.getMainLooper()).idle();
        return shown(activity);
    }

    @Test
    public void helperCodeOpensItsScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelperActivity.class);
        // HelperActivity picks its screen from the "fragment" extra; the test expects this value
        // to open GroupManagementFragment.
        intent.putExtra("fragment", 20);
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof GroupManagementFragment);
    }
}
