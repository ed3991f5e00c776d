/*
 * Peer 1002 sends 35 chat messages before the local chat engine connects, so at first they exist
 * only in the server's archive. Connecting syncs the newest page of 30. A session then queries the
 * newest page and the page before it, which holds 5, after which the archive query reports
 * complete. Finally the chat store is read back and must hold all 35, in order and each marked
 * received.
 */
package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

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

/**
 * History from the archive: what Bob sent while Alice was offline is loaded when the chat engine
 * connects and the chat opens (the newest page), the rest when scrolling back, and it is kept in
 * the chat store.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    /**
     * Disconnected in tearDown before ChatStandIns.stop.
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
    public void historyOnOpenAndScrollingBack() throws Exception {
        bob = ChatStandIns.peer("1002");
        // 35 messages are one full page of 30 plus 5.
        for (int i = 1; i <= 35; i++) {
            Message m = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), "m" + i);
            m.setType(Message.Type.chat);
            bob.sendPacket(m);
            // A 10 ms gap between sends keeps the archive order the same as the send order, m1 to
            // m35.
            Thread.sleep(10); // distinct archive times
        }
        // Gives the archive time to store the last message before the local engine connects.
        Thread.sleep(300);

        // connecting syncs the newest page of every peer's chat
        ChatEngine engine = ChatStandIns.startChat();
        // The sync adds the newest 30, m6 to m35; the other 5 arrive only when scrolling back.
        ChatStandIns.waitFor(() -> Data.getChats().getByJabberId(ChatStandIns.BOB) != null
                && Data.getChats().getByJabberId(ChatStandIns.BOB).getMessageCount() == 30);

        // opening the chat queries the newest page, scrolling back the page before it
        ChatSession session = engine.createSession(ChatStandIns.BOB);
        // The archive queries block, so they run in the background; they return 30 and then 5, one
        // count per page.
        assertEquals(30, (int) ChatStandIns.inBackground(() -> session.queryMessageArchive(ChatStandIns.BOB)));
        assertEquals(5, (int) ChatStandIns.inBackground(session::queryMessageArchivePrevious));
        assertTrue(session.queryIsComplete());

        Chat chat = Data.getChats().getByJabberId(ChatStandIns.BOB);
        // The sync gave 30 and the queries gave 30 plus 5, yet the chat holds 35, so messages that
        // arrive twice are stored only once, oldest first.
        assertEquals(35, chat.getMessageCount());
        assertEquals("m1", chat.getFirstMessage().getBody());
        assertEquals("m35", chat.getLastMessage().getBody());

        // the chat store keeps them: read back as at the next start
        ChatStandIns.inBackground(Data::readChats);
        List<ChatMessage> stored = Data.getChats().getByJabberId(ChatStandIns.BOB).getMessages();
        assertEquals(35, stored.size());
        for (int i = 0; i < 35; i++) {
            assertEquals("m" + (i + 1), stored.get(i).getBody());
            assertTrue(stored.get(i).isReceived());
        }
    }
}
