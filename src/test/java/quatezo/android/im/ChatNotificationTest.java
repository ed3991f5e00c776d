package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.WelcomeScreen;
import quatezo.android.app.commmuni5.R;
import quatezo.android.navigation.HelperActivity;
import quatezo.android.navigation.MainPhoneActivity;

/**
 * The chat notification: a message from Bob while his chat is not open is notified; the
 * notification opens his chat (through the launcher and the main activity), which takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    /**
     * Set only inside the test, so tearDown checks for null when the test fails before the peer
     * logs in.
     */
    private ChatEngineTest bob;

    @Before
    public void setUp() throws Exception {
        ChatStandIns.start();
        ChatStandIns.provision();
    }

    @After
    public void tearDown() {
        if (bob != null) {
            bob.disconnect();
        }
        ChatStandIns.stop();
    }

    @Test
    public void incomingMessageIsNotifiedAndOpensTheChat() throws Exception {
        // The engine must be logged in before the looper is advanced, so that the delayed switch
        // that turns notifications on is already queued.
        ChatStandIns.startChat();
        // the engine turns the chat notifications on 10 s after it connects
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        bob = ChatStandIns.peer("1002");
        Message m = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), "Lunch at noon?");
        m.setType(Message.Type.chat);
        bob.sendPacket(m);

        NotificationManager nm = (NotificationManager) MobileClientApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        AtomicReference<Notification> shown = new AtomicReference<>();
        // Polls the shadow notification manager until something is posted and keeps the first
        // notification; the atomic reference carries it out of the lambda.
        ChatStandIns.waitFor(() -> {
            List<Notification> all = shadowOf(nm).getAllNotifications();
            shown.set(all.isEmpty() ? null : all.get(0));
            return shown.get() != null;
        });
        Notification n = shown.get();
        assertEquals("Lunch at noon?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Bob Baker"));
        // The shadow of the pending intent returns the intent it wraps, so the tap can be replayed
        // without firing it.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("chat-" + ChatStandIns.BOB, open.getStringExtra("action"));

        // tapped: the launcher starts the main activity, which opens Bob's chat
        Activity welcome = Robolectric.buildActivity(WelcomeScreen.class, open).setup().get();
        // Every started intent is built into a real activity by hand, because Robolectric only
        // records launches and does not perform them.
        Intent main = startedActivity(welcome, MainPhoneActivity.class);
        Activity mainActivity = Robolectric.buildActivity(MainPhoneActivity.class, main).setup().get();
        Intent chat = startedActivity(mainActivity, HelperActivity.class);
        assertEquals(ChatStandIns.BOB, chat.getStringExtra("jabber_id"));
        HelperActivity helper = Robolectric.buildActivity(HelperActivity.class, chat).setup().get();
        assertTrue(helper.getSupportFragmentManager().findFragmentById(R.id.drawerItem) instanceof ChatFragment);
        // Showing Bob's chat removes the notification; if it stays, the wait fails after the
        // shared limit.
        ChatStandIns.waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** The activity of this class that the activity started (it may start others, e.g. the permission request). */
    static Intent startedActivity(Activity activity, Class<?> cls) {
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }
}
