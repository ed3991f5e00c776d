/*
 * Gives the screen tests one way to reach the app's screens as if the licence check had passed:
 * setUp registers the content provider and stores the user, the server, both licence flags and an
 * active MOBILE_CONTROL feature. That has to run before startMain, which launches the main
 * activity with the extras Login passes and then lets the main looper run. The other helpers act
 * on what is shown: openDrawer runs a drawer entry's action and returns the fragment in the drawer
 * item container, tapRow clicks a list row by the text it shows, and tap sends a real touch to a
 * view's window. Every action ends with idle so that posted work runs before the test checks
 * anything.
 */
package quatezo.android.settings;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.contentprovider.MainContentProvider;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Feature;
import quatezo.android.datamodel.Features;
import quatezo.android.navigation.MainPhoneActivity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app behind the licence check for the screens' tests: the stored user and the state a
 * passed check leaves (licence, MOBILE_CONTROL, the VoIP provisioning flag), then the main
 * activity as Login starts it; and the taps the tests make on its screens.
 */
public final class BehindLicence {
    /**
     * Only holds static helpers, so it is never instantiated.
     */
    private BehindLicence() {
    }

    public static void setUp() {
        // Android creates the manifest's providers as the process starts; Robolectric only when a
        // resolver first names their authority, which the user tables' URIs (set by the provider's
        // onCreate) never do before that
        Robolectric.setupContentProvider(MainContentProvider.class,
                RuntimeEnvironment.getApplication().getString(R.string.content_provider));
        // The user name, password and server URI here are the ones the account tests expect to see
        // again, for example the server after a sign-out.
        UserInfo.setUsername("alice");
        UserInfo.setPassword("secret");
        ServerInfo.setServerUri("https://127.0.0.1:8443");
        ServerInfo.setBuildVersion("4.0");
        ServerInfo.setQuateZoLicenseAvailability(true);
        ServerInfo.setMobileCommunicatorLicenseAvailability(true);
        Data.getFeatures().add(new Feature(Features.FEATURE_MOBILE_CONTROL, "ACTIVE"));
    }

    public static MainPhoneActivity startMain(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPhoneActivity.class);
        // parent Login is the extra under which the main activity is started as if from the login
        // screen; the action selects what it opens.
        intent.putExtra("parent", "Login");
        intent.putExtra("action", action);
        return startMain(intent);
    }

    public static MainPhoneActivity startMain(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle then runs the
        // tasks those steps posted.
        MainPhoneActivity activity = Robolectric.buildActivity(MainPhoneActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due within it, including
        // ones posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap at the middle of v on the screen, handed to its window as a device does. */
    public static void tap(View v) {
        Rect at = new Rect();
        // The view must be visible on screen, otherwise there is no point to tap; down and up go
        // to the root view at the centre of its visible rectangle, with an idle after each.
        assertTrue(v.getGlobalVisibleRect(at));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.exactCenterX(), at.exactCenterY(), 0));
            idle();
        }
    }

    public static Fragment shown(FragmentActivity activity) {
        // The fragment now in the drawer item container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.drawerItem);
    }

    /** Picks the drawer entry with this title. */
    public static Fragment openDrawer(FragmentActivity activity, String title) {
        // Relies on the layout: the first child of the content view is the drawer layout, and its
        // second child is the navigation view.
        ViewGroup drawerLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Menu drawer = ((NavigationView) drawerLayout.getChildAt(1)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem item = drawer.getItem(i);
            // Titles are matched exactly; the first matching item is run, the looper idles, and
            // the fragment now shown is returned.
            if (title.contentEquals(item.getTitle())) {
                drawer.performIdentifierAction(item.getItemId(), 0);
                idle();
                return shown(activity);
            }
        }
        fail("no drawer entry " + title);
        // Not reached, since fail throws; it is only there so the method compiles.
        return null;
    }

    /** Taps the row of the list whose text view (by id) shows this text. */
    public static void tapRow(ListView list, int textId, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, so the match uses the adapter's
            // current data; the click passes the row, its position and the adapter's item id.
            View row = adapter.getView(i, null, list);
            TextView tv = row.findViewById(textId);
            if (tv != null && text.contentEquals(tv.getText())) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no row " + text);
    }
}
