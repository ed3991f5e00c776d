/*
 * Checks handset behaviour on a desk-phone host. The test switches Robolectric's qualifiers to a
 * large desk configuration, registers the phone's services through DeskPhoneHost, and clears the
 * app's cached desk-phone object so it is probed again against them. Hook changes are sent as
 * broadcasts to the app's hook receiver, and hook() runs the main looper and returns any activity
 * that started. Teardown clears the cache and the receiver's static off-hook flag, so later tests
 * do not inherit them.
 */
package quatezo.android.deskphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.settings.BehindLicence.idle;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import quatezo.android.app.AppUtility;
import quatezo.android.app.GrandstreamReceiver;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.navigation.MainTabletActivity;
import quatezo.android.settings.BehindLicence;

/**
 * On a desk phone (the desk-phone flavour of R.string.oem_name, selected here by the "desk"
 * qualifier, with the phone's services registered), lifting the handset opens the dialer; with a
 * number typed in the dialer it dials the number. The main activity starts behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class HookOffTest {

    /** MobileClientApp keeps the Deskphone it probed once; a test on another host must probe again. */
    private static void forgetDeskphone() throws Exception {
        // Reflection is used because the field is private. A missing field makes getDeclaredField
        // throw, which fails the test.
        Field f = MobileClientApp.class.getDeclaredField("sDeskphone");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void leaveDeskPhone() throws Exception {
        forgetDeskphone();
        GrandstreamReceiver.isOffHook = false;
    }

    /** Lifts (true) or puts down the handset; returns the activity this started, if any. */
    private static Intent hook(boolean offHook) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, GrandstreamReceiver.class).putExtra("hookoff", offHook));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the oldest started activity not yet taken, or null, so a null result shows the
        // hook change started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void liftingTheHandsetOpensTheDialerThenDialsTheTypedNumber() throws Exception {
        // Set before the probe, because the desk flavour of the resources depends on the "desk"
        // qualifier. The sizes give the tablet layout that the MainTabletActivity assertion relies
        // on.
        RuntimeEnvironment.setQualifiers("+sw600dp-w960dp-h600dp-desk");
        DeskPhoneHost.install();
        // Cleared after install, so the next probe sees the services just registered.
        forgetDeskphone();
        assertTrue(AppUtility.isDeskphone());
        // The probe added its hook listener to the call service, which shows the app found the
        // registered services.
        assertTrue(DeskPhoneHost.statusListeners.containsKey("monitor_handset"));
        BehindLicence.setUp();

        Intent started = hook(true);
        assertNotNull(started);
        assertEquals(MainTabletActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("OpenDialer", started.getStringExtra("action"));
        assertTrue(MobileClientApp.getDeskphone().isOffHook());
        // the dialer in the details pane, not the dashboards
        MainTabletActivity main = Robolectric.buildActivity(MainTabletActivity.class, started).setup().get();
        idle();
        Fragment details = main.getSupportFragmentManager().findFragmentById(R.id.details_container);
        assertTrue(details instanceof DialerFragment);

        // a number typed with the handset down is dialled when it is lifted
        assertNull(hook(false));
        for (int key : new int[] {R.id.two, R.id.zero, R.id.zero}) {
            // Each key gets a single ACTION_DOWN event at 0,0 and no ACTION_UP; together they type
            // 2, 0 and 0.
            details.getView().findViewById(key).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        // With 200 typed, lifting the handset dials it instead of starting an activity, and the
        // dialled number is then read from UserInfo.
        assertNull(hook(true));
        assertEquals("200", UserInfo.getLastDialedNumber());
    }
}
