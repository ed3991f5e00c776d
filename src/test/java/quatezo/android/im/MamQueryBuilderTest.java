package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import quatezo.android.app.MobileClientApp;

/**
 * MamQueryBuilder's queries: the peer, free-text and file-transfer filters, and group chat
 * messages only in the archive-wide query (muc#include) and in the room's own.
 */
@RunWith(RobolectricTestRunner.class)
public class MamQueryBuilderTest {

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

    private static List<String> bodies(MamManager.MamQueryResult result) {
        List<String> l = new ArrayList<>();
        for (Forwarded f : result.forwardedMessages) {
            l.add(((Message) f.getForwardedStanza()).getBody());
        }
        return l;
    }

    @Test
    public void filtersAndGroupMessages() throws Exception {
        ChatEngine engine = ChatStandIns.startChat();
        bob = ChatStandIns.peer("1002");
        for (String body : new String[] {"Lunch at noon?", "budget draft attached"}) {
            Message m = new Message(JidCreate.entityBareFrom(ChatStandIns.ME), body);
            m.setType(Message.Type.chat);
            bob.sendPacket(m);
        }
        File file = new File(MobileClientApp.getInstance().getCacheDir(), "budget.txt");
        Files.write(file.toPath(), "1,2,3".getBytes(StandardCharsets.UTF_8));
        AtomicReference<String> key = new AtomicReference<>();
        engine.createSession(ChatStandIns.BOB).sendFileAsync(file, "budget.txt", "text/plain", new ChatEngineListener() {
            @Override
            public void onFileUploadComplete(String k) {
                key.set(k);
            }
        });
        ChatStandIns.waitFor(() -> key.get() != null);
        String room = ChatStandIns.inBackground(() -> engine.createRoom("Team"));
        engine.createSession(room).sendMessage("team news");
        Thread.sleep(300);

        MamManager mam = engine.getMamManager();
        assertEquals(List.of("Lunch at noon?"), bodies(new MamQueryBuilder(mam)
                .setWithJid(JidCreate.entityBareFrom(ChatStandIns.BOB)).setFreeTextSearch("lunch").query()));
        MamQueryBuilder files = new MamQueryBuilder(mam).setWithJid(JidCreate.entityBareFrom(ChatStandIns.BOB));
        files.setFileTransfer(true);
        assertEquals(List.of("budget.txt"), bodies(files.query()));

        // the whole archive includes the room's messages, a peer's query does not
        assertEquals(List.of("Lunch at noon?", "budget draft attached", "budget.txt", "team news"),
                bodies(new MamQueryBuilder(mam).queryMostRecent()));
        assertEquals(List.of("Lunch at noon?", "budget draft attached", "budget.txt"), bodies(new MamQueryBuilder(mam)
                .setWithJid(JidCreate.entityBareFrom(ChatStandIns.BOB)).queryMostRecent()));
        assertEquals(List.of("team news"), bodies(new MamQueryBuilder(mam)
                .setWithJid(JidCreate.entityBareFrom(room)).query()));

        // a page smaller than the archive is not complete
        MamQueryBuilder page = new MamQueryBuilder(mam).setMax(2);
        assertEquals(List.of("budget.txt", "team news"), bodies(page.queryMostRecent()));
        assertFalse(page.isComplete());
    }

    /** A query that fails, here on a lost connection, gives no result instead of the one before. */
    @Test
    public void failedQueryGivesNoResult() throws Exception {
        bob = ChatStandIns.peer("1002");
        MamQueryBuilder query = new MamQueryBuilder(bob.getMamManager());
        assertNotNull(query.query());
        bob.disconnect();
        assertNull(query.query());
    }
}
