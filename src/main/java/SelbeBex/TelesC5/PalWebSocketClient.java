/*
 * Runs a WebSocket client over its own plain or TLS socket to a given address and port, logs the
 * opening handshake, and turns open, text message, pong, close and error events into buffers
 * queued from the owning Transaction's templates. Once the connection opens it sends an optional
 * first message and starts a repeating keep-alive timer that sends numbered ping frames. Each
 * received text message or pong reschedules that timer. A close, an error, or a timer tick while
 * the connection is not open stops it. The timer fields are shared between the timer thread and
 * the library's callback threads; task swapping synchronizes on the Timer object.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

public class PalWebSocketClient extends WebSocketClient {
    /**
     * Declared in frame-opcode order, so each ordinal matches its RFC 6455 opcode number (TEXT 1,
     * CLOSE 8, PING 9, PONG 10); inserting or reordering constants would break that match.
     */
    public enum OPCODE
    {
        CONT,
        TEXT,
        BINARY,
        RSVD3,
        RSVD4,
        RSVD5,
        RSVD6,
        RSVD7,
        CLOSE,
        PING,
        PONG,
    }

	private static final String CRLF = "\r\n";
	/**
	 * Milliseconds, used as both the first delay and the period of the ping task; a value of zero
	 * or less makes startKeepAlive and restartKeepAlive do nothing.
	 */
	private static int keepalive = 30 * 1000;

	private Transaction transaction = null;
	private String firstmsg = null;
	private Timer katimer = null;
	private TimerTask katimertask = null;
	private int pingcnt = 0;
	private boolean wasConnected = false;
	private HttpLog log;

	/**
	 * The handshake URI comes from servername, while the socket connects to serveraddr:serverport,
	 * so the TCP peer can differ from the host named in the URI. The last super argument is the
	 * library's connect timeout. If socket creation fails, the error is only logged and no socket
	 * is preset.
	 */
	public PalWebSocketClient(Transaction trans, String serveraddr, int serverport, String servername, String[] hdrlines, String first) throws URISyntaxException {
		super(new URI(servername), new Draft_6455(), toHeaderMap(hdrlines), 10);

		log = HttpLog.getInstance();
		transaction = trans;
		firstmsg = first;
        try {
			// Only the "wss" scheme selects the default SSL socket factory; any other scheme gets
			// a plain TCP socket, and both connect inside createSocket.
			Socket sock = "wss".equals(getURI().getScheme()) ?
					HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(serveraddr, serverport) :
					SocketFactory.getDefault().createSocket(serveraddr, serverport);
			setSocket(sock);
			log.info("PalWebSocketClient(" + getURI().toString() + "): " + sock.toString());
        } catch (Exception e) {
			log.err("PalWebSocketClient", e);
        }
	}

	/**
	 * Leaves transaction, first message and log unset and lets the library open the socket itself.
	 */
	public PalWebSocketClient(URI serverUri){
		super(serverUri);
	}

	public void startKeepAlive() {
		if (keepalive > 0) {
			if (katimer == null) katimer = new Timer("PalWebSocketTimer");
			restartKeepAlive();
		}
	}

	/**
	 * Cancels any pending ping task and schedules a new one, so the next ping comes a full
	 * interval after the latest activity; for example, a message at 10 s moves the next ping from
	 * 30 s to 40 s.
	 */
	public void restartKeepAlive() {
		TimerTask httptask = new KeepAliveTimerTask();
		// The local copy serves the null check and the lock, because cancelTimers can null the
		// field from another thread.
		Timer timer = katimer;
		if ((timer != null) && (keepalive > 0)) {
			synchronized(timer) {
				if (katimertask != null) {
					TimerTask tmptask = katimertask;
					katimertask = null;
					tmptask.cancel();
				}
				katimertask = httptask;
				katimer.schedule(httptask, keepalive, keepalive);
			}
		}
	}

	public void cancelTimers() {
		Timer timer = katimer;
		if (timer != null) {
			// Nulling the field first makes restartKeepAlive a no-op afterwards; a cancelled Timer
			// cannot schedule again.
			katimer = null;
			timer.cancel();
		}
	}

	/**
	 * Splits each line at its first colon and trims both sides, so "Host: a:1" gives key "Host"
	 * and value "a:1". Lines without a colon, or starting with one, are skipped, and a later
	 * duplicate name overwrites an earlier one. An Authorization value is dropped if it starts
	 * with "Retain", or starts with "Digest" without "response=". The array itself must not be
	 * null.
	 */
	private static Map<String, String> toHeaderMap(String[] hdrlines) {
		Map<String, String> ret = new HashMap<>();
		for (String hl : hdrlines) {
			int cp = hl.indexOf(':');
			if (cp > 0) {
				String k = hl.substring(0, cp).trim();
				String v = hl.substring(cp+1).trim();
				if (!"Authorization".equals(k) ||
					((!v.startsWith("Digest") || v.contains("response=")) && !v.startsWith("Retain"))) {
					ret.put(k, v);
				}
			}
		}
		return ret;
	}

	public boolean isConnected() {
		// Connecting and closing states count as not connected.
		return getReadyState() == READYSTATE.OPEN;
	}

	/**
	 * Sends the UTF-8 bytes as one final, masked ping frame; RFC 6455 requires client frames to be
	 * masked. Failures are logged, not thrown.
	 */
	public void ping(String msg) {
		try {
			ByteBuffer bb = ByteBuffer.wrap(msg.getBytes("UTF-8"));
			FramedataImpl1 pingFrame = FramedataImpl1.get(Framedata.Opcode.PING);
			pingFrame.setPayload(bb);
			pingFrame.setFin(true);
			pingFrame.setTransferemasked(true);
			sendFrame(pingFrame);
		} catch (Exception e) {
			log.err("ping", e);
		}
	}

	public void close(String reason) {
		try {
			// A null or empty reason closes with code NORMAL and no reason text.
			if (reason != null && reason.length() > 0) {
				close(CloseFrame.NORMAL, reason);
			} else {
				close(CloseFrame.NORMAL);
			}
		} catch (Exception e) {
			log.err("close", e);
		}
	}

	/**
	 * Rebuilds the request line (without HTTP version) and the header fields for logging; a field
	 * that has no value is printed with an empty one.
	 */
	private String formatRequest(ClientHandshake request) {
		StringBuffer buf = new StringBuffer();
		buf.append("GET " + request.getResourceDescriptor() + CRLF);
		Iterator<String> it = request.iterateHttpFields();
		while (it.hasNext()) {
			String field = it.next();
			String value = request.hasFieldValue(field) ? request.getFieldValue(field) : "";
			buf.append(field + ": " + value + CRLF);
		}
		return buf.toString();
	}

	private String formatResponse(ServerHandshake response) {
		StringBuffer buf = new StringBuffer();
		buf.append("HTTP/1.1 " + response.getHttpStatus() + " " + response.getHttpStatusMessage() + CRLF);
		Iterator<String> it = response.iterateHttpFields();
		while (it.hasNext()) {
			String field = it.next();
			String value = response.hasFieldValue(field) ? response.getFieldValue(field) : "";
			buf.append(field + ": " + value + CRLF);
		}
		return buf.toString();
	}

    @Override
    public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException {
		String req = formatRequest(request);
		log.info("PalWebSocketClient: Sent: " + req);
		super.onWebsocketHandshakeSentAsClient(conn, request);
	}

    @Override
    public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response) throws InvalidDataException {
		String resp = formatResponse(response);
		log.info("PalWebSocketClient: Received: " + resp);
		super.onWebsocketHandshakeReceivedAsClient(conn, request, response);
	}

    @Override
    public void onOpen(ServerHandshake hsdata) {
		String resp = formatResponse(hsdata);
		log.info("PalWebSocketClient: Connected: " + resp);
		wasConnected = true;
		if (transaction != null) {
			TransportBuffer stb = transaction.getResponseTemplate();
			if (stb != null) { 
				RestResponseBuffer rb2 = new RestResponseBuffer(stb, resp, null);
				rb2.enqueue();
			}
		}
		if (firstmsg != null) {
			send(firstmsg);
		}
		startKeepAlive();
	}

    @Override
    public void onFragment(Framedata frame) {
		log.info("PalWebSocketClient: received fragement: opcode " + frame.getOpcode());
	}

    @Override
    public void onMessage(String msg) {
		log.info("PalWebSocketClient: received text message", msg);
		if (transaction != null) {
			TransportBuffer stb = transaction.getEventTemplate();
			if (stb != null) {
				WebSocketEventBuffer wb2 = new WebSocketEventBuffer(stb, this, OPCODE.TEXT, msg);
				wb2.enqueue();
			}
		}
		// Incoming traffic proves the link is alive, so the ping interval restarts.
		restartKeepAlive();
	}

	@Override
	public void onWebsocketPong(WebSocket conn, Framedata frame) {
		String data = "";
		try {
			ByteBuffer bb = frame.getPayloadData();
			if (bb.remaining() > 0) {
				byte[] ba = new byte[bb.remaining()];
				bb.get(ba);
				data = new String(ba, "UTF-8");
			}
			log.info("PalWebSocketClient: received " + frame.getOpcode(), data);
			if (transaction != null) {
				TransportBuffer stb = transaction.getEventTemplate();
				if (stb != null) {
					WebSocketEventBuffer wb2 = new WebSocketEventBuffer(stb, this, OPCODE.PONG, data);
					wb2.enqueue();
				}
			}
		} catch (Exception e) {
			log.err("onWebsocketPong", e);
		}
		restartKeepAlive();
	}

	@Override
	public void onClose(int reason, String msg, boolean remote) {
		cancelTimers();
		log.info("PalWebSocketClient: Disconnected, code " + reason + ", reason " + (msg==null ? "null" : msg));
		// Queues an error buffer only if the connection had opened and the peer closed it; a local
		// close or a failed connect queues nothing.
		if (wasConnected && remote) {
			if (transaction != null) {
				TransportBuffer stb = transaction.getEventTemplate();
				if (stb != null) { 
					HttpErrorBuffer eb = new HttpErrorBuffer(stb);
					eb.enqueue();
				}
			}
		}
	}

    @Override
    public void onError(Exception exc) {
		cancelTimers();
		log.err("PalWebSocketClient", exc);
		// Unlike onClose, this reports an error for any error after the connection opened,
		// whichever side caused it.
		if (wasConnected) {
			if (transaction != null) {
				TransportBuffer stb = transaction.getEventTemplate();
				if (stb != null) { 
					HttpErrorBuffer eb = new HttpErrorBuffer(stb);
					eb.enqueue();
				}
			}
		}
	}

	/**
	 * pingcnt is never reset, so numbering continues across restarts: "PING1!", "PING2!" and so
	 * on. When the socket is not open, the task cancels itself and the whole timer.
	 */
	private class KeepAliveTimerTask extends java.util.TimerTask {
		public void run() {
			if (isConnected()) {
				int cnt = ++pingcnt;
				String msg = "PING" + cnt + "!";
				ping(msg);
			} else {
				cancel();
				cancelTimers();
			}
		}
	}
}
