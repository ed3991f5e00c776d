package SelbeBex.sipcsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.LuaTable;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import stubs.csta.CstaServer;

/**
 * PalConnection against the CSTA stand-in: the first request opens the dialog with an INVITE that
 * the server challenges, later requests go as INFO inside the dialog, the server's INFO events reach
 * the listeners, and refused credentials end in a SIP error for the transaction.
 */
public class PalConnectionTest {

    private static final String CSTA = "xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\"";
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        CstaServer.start(port, Paths.get(System.getProperty("basedir", "."), "stubs/pbx-data.json"), 100);
    }

    @AfterClass
    public static void stopServer() {
        CstaServer.stop();
    }

    private static PalConnection connect(String password) throws Exception {
        return new PalConnection("alice", password, "127.0.0.1", "" + port,
                "sip:127.0.0.1:" + port + ";transport=tcp", "pbx.example", null, "test-agent");
    }

    private static Transaction request(Association assoc, long id, String method) {
        Transaction t = new Transaction(assoc, id, method, "", null);
        t.setResponseTemplate(new CstaResponse(new LuaTable(), t));
        return t;
    }

    /** The buffers the connection queues for the association within the time. */
    private static List<TransportBuffer> received(Association assoc, int count) {
        List<TransportBuffer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TransportBuffer b = assoc.dequeue(5000);
            if (b == null) {
                break;
            }
            list.add(b);
        }
        return list;
    }

    @Test
    public void challengedInviteOpensTheDialogAndLaterRequestsGoAsInfo() throws Exception {
        Association assoc = new Association(9101, "<parameters/>", "");
        PalConnection con = connect("alice-secret");
        try {
            Transaction monitor = request(assoc, 2, "monitorCalls");
            monitor.setEventTemplate(new CstaInfohandlerImpl(new LuaTable(), monitor, "monitor"));
            con.setCstaInfoListener(monitor);
            con.sendSipRequest(monitor, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<MonitorStart " + CSTA
                    + "><monitorObject><deviceObject>sip:alice@pbx.example</deviceObject></monitorObject></MonitorStart>");

            List<TransportBuffer> answer = received(assoc, 1);
            assertEquals(1, answer.size());
            assertTrue(answer.get(0) instanceof CstaResponse);
            assertTrue(answer.get(0).getContent(), answer.get(0).getContent().contains("<MonitorStartResponse"));

            Transaction makeCall = request(assoc, 3, "makeCall");
            con.sendSipRequest(makeCall, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<MakeCall " + CSTA
                    + "><callingDevice>sip:alice@pbx.example</callingDevice>"
                    + "<calledDirectoryNumber>sip:200@pbx.example</calledDirectoryNumber></MakeCall>");

            StringBuilder events = new StringBuilder();
            String response = null;
            for (TransportBuffer b : received(assoc, 5)) {
                if (b instanceof CstaResponse) {
                    response = b.getContent();
                } else if (b instanceof CstaInfohandlerImpl) {
                    events.append(b.getContent().replaceFirst("(?s)^<\\?xml.*?\\?>\\s*<(\\w+).*$", "$1")).append(' ');
                }
            }
            assertNotNull(response);
            assertTrue(response, response.contains("<MakeCallResponse") && response.contains("<callID>"));
            assertEquals("ServiceInitiatedEvent OriginatedEvent DeliveredEvent EstablishedEvent ", events.toString());
        } finally {
            con.sendBye();
            con.close();
        }
    }

    @Test
    public void refusedCredentialsEndTheRequestWithASipError() throws Exception {
        Association assoc = new Association(9102, "<parameters/>", "");
        PalConnection con = connect("wrong");
        try {
            Transaction t = request(assoc, 2, "monitorCalls");
            con.sendSipRequest(t, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<RequestSystemStatus " + CSTA + "/>");

            List<TransportBuffer> answer = received(assoc, 1);
            assertEquals(1, answer.size());
            assertTrue(answer.get(0).getClass().getName(), answer.get(0) instanceof SipErrorHandler);
            assertNull(assoc.dequeue(500));
        } finally {
            con.close();
        }
    }
}
