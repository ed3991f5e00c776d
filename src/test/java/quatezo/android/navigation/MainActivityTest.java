package quatezo.android.navigation;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatezo.android.app.About;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contacts.ContactsFavoritesFragment;
import quatezo.android.contacts.FavoritesFragment;
import quatezo.android.contacts.GroupManagementFragment;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.features.FeatureGroup;
import quatezo.android.recents.RecentsContainerFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main activity and the helper activity, behind the licence check: the state a passed check
 * leaves is set here, then the main activity starts as Login starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUpBehindTheLicenceCheck() {
        UserInfo.setUsername("alice");
        UserInfo.setPassword("secret");
        ServerInfo.setServerUri("https://127.0.0.1:8443");
        ServerInfo.setQuateZoLicenseAvailability(true);
        Data.getFeatures().add(new Feature(Features.FEATURE_MOBILE_CONTROL, "ACTIVE"));
    }

    private static MainPhoneActivity startMainActivity() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPhoneActivity.class);
        intent.putExtra("parent", "Login");
        intent.putExtra("action", "default");
        MainPhoneActivity activity = Robolectric.buildActivity(MainPhoneActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
    }

    @Test
    public void eachTabShowsItsScreen() {
        MainPhoneActivity activity = startMainActivity();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // without chat: favourites, recents, contacts, dialer, features
        Class<?>[] screens = {FavoritesFragment.class, RecentsContainerFragment.class,
                ContactsFavoritesFragment.class, DialerFragment.class, FeatureGroup.class};
        for (int i = 0; i < screens.length; i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("tab " + i + " shows " + shown(activity), screens[i].isInstance(shown(activity)));
        }
    }

    @Test
    public void backKeyLeavesTheDrawerScreen() {
        MainPhoneActivity activity = startMainActivity();
        Fragment tabScreen = shown(activity);
        // the drawer beside the layout
        ViewGroup drawerLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Menu drawer = ((NavigationView) drawerLayout.getChildAt(1)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            if ("About".contentEquals(item.getTitle())) {
                drawer.performIdentifierAction(item.getItemId(), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof About);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) == tabScreen);
    }

    @Test
    public void helperCodeOpensItsScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelperActivity.class);
        intent.putExtra("fragment", 20);
        HelperActivity activity = Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof GroupManagementFragment);
    }
}
