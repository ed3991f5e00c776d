package quatezo.android.receivers;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.contacts.ContactsSelectFragment;
import quatezo.android.dialer.DialerFragment;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.recents.RecentsContainerFragment;
import quatezo.android.settings.BehindLicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quatezo.android.settings.BehindLicence.idle;
import static quatezo.android.settings.BehindLicence.shown;

/** What Android hands the app: the launcher's intents, the boot and outgoing call broadcasts, the notifications' intents. */
@RunWith(RobolectricTestRunner.class)
public class AndroidEntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        BehindLicence.setUp();
    }

    /** Starts the launcher with the intent and returns the main activity it goes on to. */
    private Intent throughWelcomeScreen(Intent intent) {
        intent.setClass(app, WelcomeScreen.class);
        Robolectric.buildActivity(WelcomeScreen.class, intent).setup();
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainPhoneActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void dialTelUriOpensTheDialerAndCallsTheNumber() {
        Intent main = throughWelcomeScreen(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:030%201234")));
        assertEquals("dial-030 1234", main.getStringExtra("action"));

        MainPhoneActivity activity = BehindLicence.startMain(main);
        assertTrue(shown(activity) instanceof DialerFragment);
        assertEquals("0301234", UserInfo.getLastDialedNumber());
    }

    @Test
    public void sharedTextOpensTheChatPickerWithIt() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.setClipData(ClipData.newPlainText("", "hello"));
        Intent main = throughWelcomeScreen(send);
        assertEquals("sms", main.getStringExtra("action"));

        MainPhoneActivity activity = BehindLicence.startMain(main);
        Intent helper = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), helper.getComponent().getClassName());
        HelperActivity picker = Robolectric.buildActivity(HelperActivity.class, helper).setup().get();
        idle();
        ContactsSelectFragment chats = (ContactsSelectFragment) shown(picker);
        assertTrue(chats.getArguments().getBoolean(ContactsSelectFragment.ARG_IS_CHAT));
        assertEquals(Collections.singletonList("hello"), chats.getArguments().getStringArrayList(ContactsSelectFragment.ARG_ATTACHMENTS));
    }

    @Test
    public void sharedTextOpensTheChatPickerOnceAlsoWhenTheMainScreenIsRebuilt() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.setClipData(ClipData.newPlainText("", "hello"));
        ActivityController<MainPhoneActivity> main = Robolectric.buildActivity(MainPhoneActivity.class, throughWelcomeScreen(send)).setup();
        idle();
        assertEquals(HelperActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a rotation builds the main screen again from the same intent
        main.recreate();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dialExtraPlacesTheCallAndEnds() {
        // as AndroidOutgoingCallReceiver starts it
        Intent dial = new Intent(app, WelcomeScreen.class).putExtra("dial", "0301234").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(WelcomeScreen.class, dial).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals("0301234", UserInfo.getLastDialedNumber());
    }

    @Test
    public void nativeOutgoingCallPassesWhileTheDialerIntegrationIsOff() {
        // UserInfo.isIntegratedWithAndroidDialer() is off in this version, whatever is stored
        UserInfo.setIntegratedWithAndroidDialer(true);
        final String[] result = {null};
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0301234");
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, "0301234", null);
        idle();
        assertEquals("0301234", result[0]);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootLeavesThePhoneAloneWhateverIsStored() {
        // the stored run-in-background choice counts only on desk phones
        UserInfo.setRunInBackground(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertFalse(MobileClientApp.getAppStateMachine().isAttachedOrPending());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void voicemailNotificationOpensRecentsAndItsDismissalIsRecorded() {
        LocalNotificationManager.getInstance().setUnreadVoiceMails(2, 1000L);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);

        Intent main = throughWelcomeScreen(shadowOf(notification.contentIntent).getSavedIntent());
        MainPhoneActivity activity = BehindLicence.startMain(main);
        assertTrue(shown(activity) instanceof RecentsContainerFragment);
        assertEquals(4, UserInfo.getCallLogFilter());

        app.sendBroadcast(shadowOf(notification.deleteIntent).getSavedIntent());
        idle();
        assertEquals(1000L, UserInfo.getLastVoiceMailDismissed());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
