package quatezo.android.deskphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import quatezo.android.app.AppUtility;
import quatezo.android.app.GrandstreamReceiver;
import quatezo.android.app.MobileClientApp;
import quatezo.android.navigation.MainTabletActivity;

/**
 * On a desk phone (the desk-phone flavour of R.string.oem_name, selected here by the "desk"
 * qualifier, with the phone's services registered), lifting the handset opens the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class HookOffTest {

    /** MobileClientApp keeps the Deskphone it probed once; a test on another host must probe again. */
    private static void forgetDeskphone() throws Exception {
        Field f = MobileClientApp.class.getDeclaredField("sDeskphone");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void leaveDeskPhone() throws Exception {
        forgetDeskphone();
        GrandstreamReceiver.isOffHook = false;
    }

    @Test
    public void liftingTheHandsetOpensTheDialer() throws Exception {
        RuntimeEnvironment.setQualifiers("+desk");
        DeskPhoneHost.install();
        forgetDeskphone();
        assertTrue(AppUtility.isDeskphone());
        assertTrue(DeskPhoneHost.statusListeners.containsKey("monitor_handset"));

        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, GrandstreamReceiver.class).putExtra("hookoff", true));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainTabletActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("OpenDialer", started.getStringExtra("action"));
        assertTrue(MobileClientApp.getDeskphone().isOffHook());
    }
}
