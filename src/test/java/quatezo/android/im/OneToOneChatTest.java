package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.BehindLicenceCheck;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.settings.BehindLicence;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.Data;
import quatezo.android.navigation.HelperActivity;

/** Open a subscribed contact's chat, type and send there, receive, with typing and read state, between two users of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {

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
    public void sendReceiveTypingAndReadState() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");

        // Bob accepts the subscription, so his chat's screen has the message field
        assertEquals(Boolean.TRUE, ChatStandIns.inBackground(() -> engine.subscribe(ChatStandIns.BOB)));
        Presence accept = new Presence(Presence.Type.subscribed);
        accept.setTo(JidCreate.entityBareFrom(ChatStandIns.ME));
        bob.sendPacket(accept);
        ChatStandIns.waitFor(() -> Data.getChatPeers().getSubscriptionState(ChatStandIns.BOB) == ChatPeers.SubscriptionState.SUBSCRIBED);
        Activity main = BehindLicenceCheck.startMainActivity().get();
        MobileClientApp.openChatWithInviteDialog(Data.getAddressBook().getContactByJabberId(ChatStandIns.BOB), null);
        Activity screen = Robolectric.buildActivity(HelperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);

        // typing, then the send button
        ((EditText) screen.findViewById(R.id.messageEditText)).setText("Hello Bob");
        ChatStandIns.waitFor(bob::isChatStateTyping);
        BehindLicence.tap(screen.findViewById(R.id.sendButton));
        ChatMessage sent = chat.getLastMessage();
        assertEquals("Hello Bob", sent.getBody());
        ChatStandIns.waitFor(() -> "Hello Bob".equals(bob.getLastMessage()));
        // the server's acknowledgement moves it to SENT
        ChatStandIns.waitFor(sent::isSent);

        // Bob answers and reads: the answer is received, his active state confirms the sent message read
        Message answer = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), "Hi Alice");
        answer.setType(Message.Type.chat);
        bob.sendPacket(answer);
        ChatStandIns.waitFor(() -> chat.getLastMessageReceived() != null);
        assertEquals("Hi Alice", chat.getLastMessageReceived().getBody());
        assertEquals(ChatStandIns.BOB, chat.getLastMessageReceived().getFromJabberId());

        Message read = new Message(JidCreate.entityBareFrom(ChatStandIns.ME));
        read.setType(Message.Type.chat);
        read.addExtension(new org.jivesoftware.smackx.chatstates.packet.ChatStateExtension(
                org.jivesoftware.smackx.chatstates.ChatState.active));
        bob.sendPacket(read);
        ChatStandIns.waitFor(() -> chat.getLastReadConfirmationReceived() == sent.getTimestamp());
    }

    /** A jabber id with neither a chat nor a contact: the chat screen resumes and pauses without a session, its input covered. */
    @Test
    public void openChatOfJabberIdWithoutContact() throws Exception {
        ChatStandIns.startChat();
        BehindLicenceCheck.startMainActivity();
        Intent open = new Intent(MobileClientApp.getInstance(), HelperActivity.class);
        open.putExtra("fragment", 16);
        open.putExtra("jabber_id", "1009@" + ChatStandIns.DOMAIN);
        Activity screen = Robolectric.buildActivity(HelperActivity.class, open).setup().pause().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hideEnterTextLayout).getVisibility());
    }
}
