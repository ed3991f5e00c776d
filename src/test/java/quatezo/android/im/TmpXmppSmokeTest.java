package quatezo.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.Test;

import stubs.xmpp.XmppServer;

public class TmpXmppSmokeTest {

    static XMPPTCPConnection connect(int port, String user) throws Exception {
        XMPPTCPConnectionConfiguration c = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, "tok" + user)
                .setXmppDomain(JidCreate.domainBareFrom("im.test"))
                .setHostAddress(InetAddress.getByName("127.0.0.1")).setPort(port)
                .setResource("r1")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build();
        XMPPTCPConnection conn = new XMPPTCPConnection(c);
        conn.setUseStreamManagement(true);
        conn.connect();
        conn.login();
        return conn;
    }

    @Test
    public void smoke() throws Exception {
        XmppServer s = XmppServer.start(0, "im.test", Map.of("1001", "tok1001", "1002", "tok1002"));
        XMPPTCPConnection a = connect(s.port(), "1001");
        XMPPTCPConnection b = connect(s.port(), "1002");
        LinkedBlockingQueue<Stanza> got = new LinkedBlockingQueue<>();
        b.addAsyncStanzaListener(got::add, st -> st instanceof Message);
        assertTrue(CarbonManager.getInstanceFor(a).isSupportedByServer());
        MamManager mam = MamManager.getInstanceFor(a);
        assertTrue(mam.isSupportedByServer());
        Message m = new Message(JidCreate.entityBareFrom("1002@im.test"), "hello");
        m.setType(Message.Type.chat);
        a.sendStanza(m);
        Stanza r = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals("hello", ((Message) r).getBody());
        MamManager.MamQueryResult res = mam.mostRecentPage(JidCreate.entityBareFrom("1002@im.test"), 10);
        assertEquals(1, res.forwardedMessages.size());
        // MUC
        MultiUserChatManager mm = MultiUserChatManager.getInstanceFor(a);
        String svc = mm.getXMPPServiceDomains().get(0).toString();
        MultiUserChat muc = mm.getMultiUserChat(JidCreate.entityBareFrom("room1@" + svc));
        muc.createOrJoin(Resourcepart.from("1001"));
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Team");
        form.getField("muc#roomconfig_membersonly").setType(org.jivesoftware.smackx.xdata.FormField.Type.text_single);
        form.setAnswer("muc#roomconfig_membersonly", 1);
        form.setAnswer("muc#roomconfig_allowpm", Arrays.asList("none"));
        muc.sendConfigurationForm(form);
        muc.invite(JidCreate.entityBareFrom("1002@im.test"), "hi");
        Stanza inv = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(inv);
        List<Object> members = new ArrayList<>(muc.getMembers());
        assertEquals(1, members.size());
        MultiUserChat mb = MultiUserChatManager.getInstanceFor(b).getMultiUserChat(JidCreate.entityBareFrom("room1@" + svc));
        mb.join(Resourcepart.from("1002"));
        muc.sendMessage("group hello");
        Stanza g = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(g);
        assertEquals("group hello", ((Message) g).getBody());
        a.disconnect();
        b.disconnect();
        XmppServer.stop();
    }
}
