/*
 * Follows a presence subscription between the app's user and Bob. The subscription is sent through
 * the engine on a background thread. Bob's accepting presence then moves the model to subscribed
 * and online. Last activity is queried while Bob is connected, and his disconnect must show him as
 * offline again.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Data;

/** Chat presence through the roster: Alice asks to see Bob's presence, Bob accepts, Bob's online state and last activity follow. */
@RunWith(RobolectricTestRunner.class)
public class ChatPresenceTest {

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
    public void subscribeThenOnlineAndOffline() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");

        // subscribe runs off the main thread through inBackground, and true means the request went
        // out.
        assertTrue(ChatStandIns.inBackground(() -> engine.subscribe(ChatStandIns.BOB)));
        // Right after sending, the state is SUBSCRIBE_SENT, because Bob has not yet answered.
        assertEquals(ChatPeers.SubscriptionState.SUBSCRIBE_SENT, Data.getChatPeers().getSubscriptionState(ChatStandIns.BOB));

        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(JidCreate.entityBareFrom(ChatStandIns.ME));
        bob.sendPacket(accept);
        // Both the subscription state and Bob's online flag change only when his stanzas arrive,
        // so the test waits for both together.
        ChatStandIns.waitFor(() -> Data.getChatPeers().getSubscriptionState(ChatStandIns.BOB) == ChatPeers.SubscriptionState.SUBSCRIBED
                && Data.getChatPeers().isOnline(ChatStandIns.BOB));

        ChatSession session = engine.createSession(ChatStandIns.BOB);
        session.queryLastActivity();
        // While Bob is online, the last-seen text is the localized connected string, not a time.
        assertEquals(MobileClientApp.getInstance().getString(R.string.im_last_seen_connected), session.getLocalizedLastSeenString());

        // Bob's disconnect alone must mark him offline in the shared peer data.
        bob.disconnect();
        ChatStandIns.waitFor(() -> !Data.getChatPeers().isOnline(ChatStandIns.BOB));
    }
}
