/*
 * Exercises the push entry points and the foreground service on a device set up as if past the
 * licence check, with an active device whose call mode is VoIP. A new token is sent through
 * onNewToken and its upload is checked by its recorded time. A NEW_CALL data message is sent
 * through onMessageReceived and must mark the app as started from a push, and the threads it
 * starts are joined so they end before the next test. The foreground service is started once its
 * static foreground flag has been reset, and its notification text is checked.
 */
package quatezo.android.service;

import android.app.Notification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Device;
import quatezo.android.settings.BehindLicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as Firebase hands them to the service, and the foreground service with its status. */
@RunWith(RobolectricTestRunner.class)
public class PushAndForegroundServiceTest {

    @Before
    public void setUp() {
        // Stores the user, server and licence state shared by these tests before the device is
        // made active.
        BehindLicence.setUp();
        // this device calls by VoIP
        Device device = new Device("this-device");
        device.setCallMode(CallMode.Type.VOIP);
        Data.getDevices().setActive(device);
    }

    @Test
    public void newTokenIsSentToTheServer() {
        // A push server is declared first; the upload time is then taken as proof the token went
        // out, which is why it must be no earlier than before.
        ServerInfo.setHasPushServer(true);
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).get();
        long before = System.currentTimeMillis();
        service.onNewToken("token-1");
        assertTrue(UserInfo.getLastPushTokenUpload() >= before);
    }

    @Test
    public void newCallPushWakesTheAppForVoip() throws InterruptedException {
        PushMessagingService service = Robolectric.buildService(PushMessagingService.class).get();
        // The message has only the data field msgType set to NEW_CALL, which is what the service
        // receives from Firebase.
        service.onMessageReceived(new RemoteMessage.Builder("pbx@fcm.googleapis.com").addData("msgType", "NEW_CALL").build());
        // Polls for up to 50 × 20 ms = 1 s, stopping as soon as the flag is set.
        for (int i = 0; i < 50 && !MobileClientApp.getInstance().wasStartedFromPushNotification(); i++) {
            Thread.sleep(20);
        }
        assertTrue(MobileClientApp.getInstance().wasStartedFromPushNotification());
        // the app's start threads end before the next test
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only the threads with these two names are joined, each for at most 5 s, so their
            // work cannot touch the next test's static state.
            if (t.getName().equals("push-incoming-call") || t.getName().equals("service_online")) {
                t.join(5000);
            }
        }
    }

    @Test
    public void foregroundServiceShowsTheVoipStatus() {
        // a new process: the service has not been in the foreground yet
        ReflectionHelpers.setStaticField(MobileClientService.class, "bServiceStartedInForeground", false);
        // create then startCommand with flags 0 and start id 1 runs the service's start path; its
        // last foreground notification must carry the offline-mode text.
        MobileClientService service = Robolectric.buildService(MobileClientService.class).create().startCommand(0, 1).get();
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertNotNull(status);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_offline_mode),
                shadowOf(status).getContentText().toString());
    }
}


