// Stand-in for the SIP-CSTA server (a uaCSTA switch: ECMA-323 XML over SIP) that the app's PAL
// (SelbeBex.sipcsta.PalConnection) controls the user's desk phone through. A small SIP user agent
// built on the JAIN-SIP stack (javax.sip.* / the relocated com.telesfmc.javax.sip.*), on TCP.
//
// - A dialog starts with an INVITE carrying application/csta+xml. The dialog-creating INVITE must
//   carry digest credentials (401 challenge, realm = the data file's domain.domainName, users and
//   passwords = its users[].login/password; wrong credentials get 403). Requests inside the dialog
//   (INFO, the session-refresh re-INVITE) are answered without a new challenge. BYE ends it.
// - Every request body is one CSTA request, answered in the 200's body:
//     RequestSystemStatus -> RequestSystemStatusResponse (systemStatus normal)
//     MonitorStart (monitorObject/deviceObject) -> MonitorStartResponse (monitorCrossRefID)
//     MonitorStop (monitorCrossRefID) -> MonitorStopResponse
//     MakeCall (callingDevice, calledDirectoryNumber) -> MakeCallResponse (callingDevice/callID,deviceID)
//     ClearConnection (connectionToBeCleared/callID) -> ClearConnectionResponse
//     anything else -> CSTAErrorCode (operation/requestIncompatibleWithObject)
// - Its own state: monitors (device -> dialog) and calls (id, calling and called device, state).
//   The events of a call (ServiceInitiated, Originated, Delivered, Established, ConnectionCleared)
//   go as INFO on the dialog of every monitor of a device in the call. A called device that is in
//   a call already clears the new call with cause "busy"; otherwise the called party answers
//   after answerAfterMs (never when negative), or when farEndAnswer(number) says so.
//
// Start: CstaServer.start(port, dataFile, answerAfterMs) / stop(), or
//   java stubs.csta.CstaServer [port [datafile [answerAfterMs]]]
//   (defaults: the data file's provisioning CSTA_SERVER_PORT, stubs/pbx-data.json, 2000 ms)
package stubs.csta;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.telesfmc.javax.sip.SipStackImpl;
import com.telesfmc.javax.sip.stack.NioMessageProcessorFactory;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import stubs.pbx.Json;

public final class CstaServer implements SipListener {

    private static final String NS = "http://www.ecma-international.org/standards/ecma-323/csta/ed3";

    private static CstaServer running;

    private final String realm;
    private final Map<String, String> passwords = new HashMap<>();
    private final long answerAfterMs;
    private final SipStack stack;
    private final SipProvider provider;
    private final ListeningPoint listeningPoint;
    private final MessageFactory messages;
    private final HeaderFactory headers;
    private final AddressFactory addresses;
    /** INFO events go out one after another, in the order they were made. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService answerer = Executors.newSingleThreadScheduledExecutor();

    private final Map<String, Monitor> monitors = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private int nextId = 1;

    private static final class Monitor {
        final String crossRefId;
        final String device;
        final Dialog dialog;

        Monitor(String crossRefId, String device, Dialog dialog) {
            this.crossRefId = crossRefId;
            this.device = device;
            this.dialog = dialog;
        }
    }

    private static final class Call {
        final String id;
        final String calling;
        final String called;
        String state = "initiated";

        Call(String id, String calling, String called) {
            this.id = id;
            this.calling = calling;
            this.called = called;
        }
    }

    private CstaServer(int port, Path dataFile, long answerAfterMs) throws Exception {
        this.answerAfterMs = answerAfterMs;
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked")
        Map<String, Object> domain = (Map<String, Object>) data.get("domain");
        realm = String.valueOf(domain.get("domainName"));
        for (Object o : (List<?>) data.get("users")) {
            Map<?, ?> u = (Map<?, ?>) o;
            passwords.put(String.valueOf(u.get("login")), String.valueOf(u.get("password")));
        }
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "csta-server-" + port);
        p.setProperty("com.telesfmc.javax.sip.THREAD_POOL_SIZE", "1");
        p.setProperty("com.telesfmc.javax.sip.MESSAGE_PROCESSOR_FACTORY", NioMessageProcessorFactory.class.getName());
        stack = new SipStackImpl(p);
        headers = new com.telesfmc.javax.sip.header.HeaderFactoryImpl();
        addresses = new com.telesfmc.javax.sip.address.AddressFactoryImpl();
        messages = new com.telesfmc.javax.sip.message.MessageFactoryImpl();
        listeningPoint = stack.createListeningPoint("127.0.0.1", port, "tcp");
        provider = stack.createSipProvider(listeningPoint);
        provider.addSipListener(this);
    }

    public static synchronized CstaServer start(int port, Path dataFile, long answerAfterMs) throws Exception {
        stop();
        running = new CstaServer(port, dataFile, answerAfterMs);
        return running;
    }

    public static synchronized void stop() {
        if (running == null) {
            return;
        }
        CstaServer s = running;
        running = null;
        s.sender.shutdownNow();
        s.answerer.shutdownNow();
        try {
            s.stack.deleteSipProvider(s.provider);
            s.stack.deleteListeningPoint(s.listeningPoint);
        } catch (Exception e) {
            // stopping anyway
        }
        s.stack.stop();
    }

    /** Without a port, the port that the data file's provisioning names (CSTA_SERVER_PORT). */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/pbx-data.json");
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Map<?, ?> root = (Map<?, ?>) Json.parse(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
            port = Integer.parseInt(String.valueOf(((Map<?, ?>) root.get("provisioning")).get("CSTA_SERVER_PORT")));
        }
        start(port, data, args.length > 2 ? Long.parseLong(args[2]) : 2000);
    }

    // ---- SIP ----

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        String method = request.getMethod();
        try {
            if (method.equals(Request.ACK)) {
                return;
            }
            ServerTransaction st = event.getServerTransaction();
            if (st == null) {
                st = provider.getNewServerTransaction(request);
            }
            boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
            if (method.equals(Request.INVITE) && !inDialog && !authorized(request, st)) {
                return;
            }
            Response response = messages.createResponse(Response.OK, request);
            if (method.equals(Request.INVITE)) {
                if (!inDialog) {
                    ((ToHeader) response.getHeader(ToHeader.NAME)).setTag("csta" + next());
                }
                SipURI contact = addresses.createSipURI("csta", "127.0.0.1");
                contact.setPort(listeningPoint.getPort());
                contact.setTransportParam("tcp");
                response.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
                // Only the requested interval is echoed and the timer required; nothing here ends
                // a dialog whose refresh never comes, whereas a session-timer server sends BYE
                // once the interval runs out.
                if (request.getHeader("Session-Expires") != null) {
                    response.addHeader(headers.createHeader("Session-Expires",
                            ((com.telesfmc.javax.sip.header.HeaderExt) request.getHeader("Session-Expires")).getValue()));
                    response.addHeader(headers.createRequireHeader("timer"));
                }
            }
            byte[] body = request.getRawContent();
            List<Runnable> after = new ArrayList<>();
            if (body != null && body.length > 0 && !method.equals(Request.BYE)) {
                String answer = answer(new String(body, StandardCharsets.UTF_8), st.getDialog(), after);
                ContentTypeHeader type = headers.createContentTypeHeader("application", "csta+xml");
                response.setContent(answer.getBytes(StandardCharsets.UTF_8), type);
            }
            if (method.equals(Request.BYE)) {
                dropMonitors(st.getDialog());
            }
            st.sendResponse(response);
            for (Runnable r : after) {
                r.run();
            }
        } catch (Exception e) {
            System.err.println("CstaServer: " + method + ": " + e);
        }
    }

    /** Digest check of a dialog-creating INVITE: 401 with a fresh nonce without credentials, 403 with wrong ones. */
    private boolean authorized(Request request, ServerTransaction st) throws Exception {
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (auth == null) {
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
            www.setRealm(realm);
            www.setNonce(Long.toHexString(System.nanoTime()));
            www.setAlgorithm("MD5");
            challenge.addHeader(www);
            st.sendResponse(challenge);
            return false;
        }
        String password = passwords.get(auth.getUsername());
        boolean ok = false;
        if (password != null && realm.equals(auth.getRealm())) {
            String ha1 = md5(auth.getUsername() + ":" + realm + ":" + password);
            String ha2 = md5(request.getMethod() + ":" + auth.getURI());
            String expected = auth.getQop() == null
                    ? md5(ha1 + ":" + auth.getNonce() + ":" + ha2)
                    : md5(ha1 + ":" + auth.getNonce() + ":" + String.format("%08x", auth.getNonceCount()) + ":"
                            + auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
            ok = expected.equals(auth.getResponse());
        }
        if (!ok) {
            st.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
        }
        return ok;
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public void processResponse(ResponseEvent event) {
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
        dropMonitors(event.getDialog());
    }

    // ---- CSTA ----

    private synchronized String next() {
        return String.valueOf(nextId++);
    }

    /** The answer to one CSTA request; events to send after the answer go to after. */
    private synchronized String answer(String xml, Dialog dialog, List<Runnable> after) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element req = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        switch (req.getLocalName()) {
            case "RequestSystemStatus":
                // The answer is always normal here, whereas a CSTA switch reports its current
                // state, which can also be a disabled one.
                return xml("RequestSystemStatusResponse", "<systemStatus>normal</systemStatus>");
            case "MonitorStart": {
                String device = device(text(req, "deviceObject"));
                String id = next();
                monitors.put(id, new Monitor(id, device, dialog));
                return xml("MonitorStartResponse", "<monitorCrossRefID>" + id + "</monitorCrossRefID>");
            }
            case "MonitorStop":
                monitors.remove(text(req, "monitorCrossRefID"));
                return xml("MonitorStopResponse", "");
            case "MakeCall": {
                String calling = device(text(req, "callingDevice"));
                String called = device(text(req, "calledDirectoryNumber"));
                Call call = new Call(next(), calling, called);
                calls.put(call.id, call);
                // the switch reports the call's progress a moment after its answer
                after.add(() -> answerer.schedule(() -> makeCall(call), 100, TimeUnit.MILLISECONDS));
                return xml("MakeCallResponse", "<callingDevice><callID>" + call.id + "</callID><deviceID>"
                        + uri(calling) + "</deviceID></callingDevice>");
            }
            case "ClearConnection": {
                Call call = calls.get(text(req, "callID"));
                if (call == null) {
                    return xml("CSTAErrorCode", "<operation>invalidCallID</operation>");
                }
                after.add(() -> clear(call, device(text(req, "deviceID")), "normalClearing"));
                return xml("ClearConnectionResponse", "");
            }
            default:
                return xml("CSTAErrorCode", "<operation>requestIncompatibleWithObject</operation>");
        }
    }

    private synchronized void makeCall(Call call) {
        String parties = "<callingDevice><deviceIdentifier>" + uri(call.calling) + "</deviceIdentifier></callingDevice>"
                + "<calledDevice><deviceIdentifier>" + uri(call.called) + "</deviceIdentifier></calledDevice>";
        event(call, "ServiceInitiatedEvent", conn("initiatedConnection", call, call.calling)
                + "<initiatingDevice><deviceIdentifier>" + uri(call.calling) + "</deviceIdentifier></initiatingDevice>"
                + "<localConnectionInfo>initiated</localConnectionInfo><cause>makeCall</cause>");
        event(call, "OriginatedEvent", conn("originatedConnection", call, call.calling) + parties
                + "<localConnectionInfo>connected</localConnectionInfo><cause>makeCall</cause>");
        for (Call other : calls.values()) {
            if (other != call && (other.calling.equals(call.called) || other.called.equals(call.called))) {
                clear(call, call.called, "busy");
                return;
            }
        }
        call.state = "delivered";
        event(call, "DeliveredEvent", conn("connection", call, call.called)
                + "<alertingDevice><deviceIdentifier>" + uri(call.called) + "</deviceIdentifier></alertingDevice>" + parties
                + "<localConnectionInfo>connected</localConnectionInfo><cause>newCall</cause>");
        // A switch reports Established only when the called party really answers; here the
        // answerAfterMs timer or farEndAnswer decides, so with a negative delay and no
        // farEndAnswer call the call stays delivered until it is cleared.
        if (answerAfterMs >= 0) {
            answerer.schedule(() -> establish(call), answerAfterMs, TimeUnit.MILLISECONDS);
        }
    }

    /** The called device answers its ringing call, as the far end picks up; false if none rings there. */
    public static boolean farEndAnswer(String number) {
        CstaServer s = running;
        return s != null && s.answer(device(number));
    }

    private synchronized boolean answer(String called) {
        for (Call call : calls.values()) {
            if (call.called.equals(called) && "delivered".equals(call.state)) {
                establish(call);
                return true;
            }
        }
        return false;
    }

    private synchronized void establish(Call call) {
        if (!"delivered".equals(call.state)) {
            return;
        }
        call.state = "established";
        event(call, "EstablishedEvent", conn("establishedConnection", call, call.called)
                + "<answeringDevice><deviceIdentifier>" + uri(call.called) + "</deviceIdentifier></answeringDevice>"
                + "<callingDevice><deviceIdentifier>" + uri(call.calling) + "</deviceIdentifier></callingDevice>"
                + "<calledDevice><deviceIdentifier>" + uri(call.called) + "</deviceIdentifier></calledDevice>"
                + "<localConnectionInfo>connected</localConnectionInfo><cause>normal</cause>");
    }

    private synchronized void clear(Call call, String releasing, String cause) {
        if (calls.remove(call.id) == null) {
            return;
        }
        call.state = "cleared";
        event(call, "ConnectionClearedEvent", conn("droppedConnection", call, releasing)
                + "<releasingDevice><deviceIdentifier>" + uri(releasing) + "</deviceIdentifier></releasingDevice>"
                + "<localConnectionInfo>null</localConnectionInfo><cause>" + cause + "</cause>");
    }

    /** Sends the event to every monitor of the call's two devices. */
    private void event(Call call, String name, String body) {
        for (Monitor m : new ArrayList<>(monitors.values())) {
            if (m.device.equals(call.calling) || m.device.equals(call.called)) {
                String xml = xml(name, "<monitorCrossRefID>" + m.crossRefId + "</monitorCrossRefID>" + body);
                sender.execute(() -> sendInfo(m.dialog, xml));
            }
        }
    }

    private void sendInfo(Dialog dialog, String xml) {
        try {
            Request info = dialog.createRequest(Request.INFO);
            info.setContent(xml.getBytes(StandardCharsets.UTF_8), headers.createContentTypeHeader("application", "csta+xml"));
            ClientTransaction ct = provider.getNewClientTransaction(info);
            dialog.sendRequest(ct);
        } catch (Exception e) {
            System.err.println("CstaServer: INFO: " + e);
        }
    }

    private synchronized void dropMonitors(Dialog dialog) {
        monitors.values().removeIf(m -> m.dialog == dialog);
    }

    private String conn(String name, Call call, String device) {
        return "<" + name + "><callID>" + call.id + "</callID><deviceID>" + uri(device) + "</deviceID></" + name + ">";
    }

    /** A device is named by the user part of its SIP URI (or the number itself). */
    private static String device(String s) {
        s = s.trim().replaceFirst("^sips?:", "");
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : s;
    }

    private String uri(String device) {
        return "sip:" + device + "@" + realm;
    }

    private static String text(Element e, String name) {
        Node n = e.getElementsByTagNameNS("*", name).item(0);
        return n == null ? "" : n.getTextContent();
    }

    private static String xml(String root, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<" + root + " xmlns=\"" + NS + "\">" + body + "</" + root + ">\r\n";
    }
}
