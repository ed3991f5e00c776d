package quatezo.android.im;

import static org.junit.Assert.assertEquals;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.Data;

/** Open a 1:1 chat, send and receive with typing and read state, between two users of the stand-in. */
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

        ChatSession session = engine.createSession(ChatStandIns.BOB);
        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);

        // typing, then the message as ChatFragment sends it
        session.setChatStatus(ChatEngine.ChatStatus.COMPOSING);
        ChatStandIns.waitFor(bob::isChatStateTyping);
        ChatSession.SendMessageResult result = session.sendMessage("Hello Bob");
        ChatMessage sent = new ChatMessage(result.id, ChatStandIns.ME, ChatStandIns.BOB);
        sent.setBody("Hello Bob");
        sent.setState(ChatMessage.State.LOCAL);
        chat.addMessage(sent);
        ChatStandIns.waitFor(() -> bob.getLastMessage().equals("Hello Bob"));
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
}
