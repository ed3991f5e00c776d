// Stand-in for the phone system (PBX) server the app logs in to: HTTPS REST under
// /SIPManagement/rest/v1 and the websocket /SIPManagement/websocket[/...] on the same port, with a
// self-signed certificate made at start (keytool of the running JDK), Basic authentication
// against the users of PbxData, and answers from PbxData's state.
//
// Start: PbxServer.start(port, dataFile) / PbxServer.stop(), or main: <port> [datafile] (default
// data file: stubs/pbx-data.json). Clients that check certificates (the PAL's websockets) trust
// it through trustStore() (e.g. as javax.net.ssl.trustStore), as the tests do.
//
// REST routes (below /SIPManagement/rest/v1, all with Basic auth "login:password"):
//   GET settings/softclient/QuateZo[?deviceHash=H]   the attach data: user (with features),
//                                                    domain, provisioning, serverInfo,
//                                                    availableStackFeatures
// Errors: 401 {"error":"AUTHENTICATION_ERROR"}, 403 {"error":"ACCOUNT_LOCKED"},
//         403 {"error":"TOO_MANY_DEVICES"}, 404 without body for an unknown route.
// Further routes are added with route(verb, path, handler); websocket paths with websocket(...).
package stubs.pbx;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves HTTPS on the loopback address, each connection on a daemon pool thread, using a PKCS12
 * key store that keytool makes once per process; start() always stops the previous instance, and
 * get() returns only the latest one. serve() reads each request's headers and its fixed-length or
 * chunked body, then either upgrades to a websocket or dispatches by verb and path segments,
 * capturing {name} parts. Basic credentials are checked through PbxData before a missing route
 * gives 404, and handler exceptions give 500 INTERNAL_ERROR. Open websockets stay in sessions,
 * answer ping and close frames themselves, and pass whole non-blank text messages to their path's
 * WsHandler.
 */
public final class PbxServer {

    public static final String REST_BASE = "/SIPManagement/rest/v1/";
    public static final String WS_BASE = "/SIPManagement/websocket";
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** A REST request, with the authenticated user. */
    public static final class Request {
        public final String verb;
        /** path below the REST base, without query */
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        /** parsed JSON body, or null */
        public final Object body;
        public final PbxData.User user;
        /** the {name} parts of the route's path */
        public final Map<String, String> vars = new LinkedHashMap<>();

        Request(String verb, String path, Map<String, String> query, Map<String, String> headers,
                Object body, PbxData.User user) {
            this.verb = verb;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.user = user;
        }
    }

    /** A reply: HTTP status and a JSON body (null for none). */
    public static final class Reply {
        public final int status;
        public final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(Object body) {
            return new Reply(200, body);
        }

        public static Reply error(int status, String code) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("error", code);
            return new Reply(status, m);
        }
    }

    public interface Handler {
        Reply handle(PbxServer server, Request request) throws Exception;
    }

    /** An open websocket of a user. */
    public final class WsSession {
        public final PbxData.User user;
        /** path below /SIPManagement/websocket, "" for the base */
        public final String path;
        private final OutputStream out;

        WsSession(PbxData.User user, String path, OutputStream out) {
            this.user = user;
            this.path = path;
            this.out = out;
        }

        public void send(Object json) throws IOException {
            sendFrame(0x1, Json.write(json).getBytes(StandardCharsets.UTF_8));
        }

        synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0x80 | opcode);
            if (payload.length < 126) {
                b.write(payload.length);
            } else if (payload.length < 65536) {
                b.write(126);
                b.write(payload.length >> 8);
                b.write(payload.length & 0xff);
            } else {
                b.write(127);
                for (int i = 7; i >= 0; i--) {
                    b.write((int) (((long) payload.length) >> (8 * i)) & 0xff);
                }
            }
            b.write(payload);
            out.write(b.toByteArray());
            out.flush();
        }
    }

    /** Websocket text messages of a path. */
    public interface WsHandler {
        void onOpen(PbxServer server, WsSession session) throws Exception;

        void onText(PbxServer server, WsSession session, String text) throws Exception;
    }

    private static PbxServer running;

    private final PbxData data;
    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, WsHandler> wsHandlers = new LinkedHashMap<>();
    private final List<WsSession> sessions = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    private PbxServer(int port, PbxData data, boolean keepJvm) throws IOException {
        this.data = data;
        SSLContext ssl = serverContext();
        SSLServerSocket ss = (SSLServerSocket) ssl.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.serverSocket = ss;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "pbx-stand-in");
            th.setDaemon(true);
            return th;
        });
        route("GET", "settings/softclient/QuateZo", PbxServer::attach);
        FeatureRoutes.register(this);
        DirectoryRoutes.register(this);
        RecentsRoutes.register(this);
        MonitorRoutes.register(this);
        Thread acceptor = new Thread(this::acceptLoop, "pbx-stand-in-accept");
        acceptor.setDaemon(!keepJvm);
        acceptor.start();
    }

    /** Starts the server on the loopback address (port 0: any free port) with the users of dataFile. */
    public static synchronized PbxServer start(int port, Path dataFile) throws IOException {
        return start(port, dataFile, false);
    }

    private static synchronized PbxServer start(int port, Path dataFile, boolean keepJvm) throws IOException {
        stop();
        running = new PbxServer(port, PbxData.load(dataFile), keepJvm);
        return running;
    }

    /** Stops the server started last, if any. */
    public static synchronized void stop() {
        PbxServer s = running;
        running = null;
        if (s != null) {
            s.close();
        }
    }

    /** The running server, or null. */
    public static synchronized PbxServer get() {
        return running;
    }

    /** The default data file in stubs/. */
    public static Path defaultDataFile() {
        return Paths.get("stubs", "pbx-data.json");
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public PbxData data() {
        return data;
    }

    /** Adds a REST route; path below the REST base, "{name}" parts match one segment. */
    public synchronized void route(String verb, String path, Handler handler) {
        routes.put(verb + " " + path, handler);
    }

    /** Adds a handler for websockets opened on WS_BASE + "/" + path. */
    public synchronized void websocket(String path, WsHandler handler) {
        wsHandlers.put(path, handler);
    }

    /** The open websockets. */
    public List<WsSession> sessions() {
        return sessions;
    }

    private void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------------------------------
    // certificate

    private static Path keyStore;

    /** A PKCS12 key store (password KEYSTORE_PASSWORD) with the server's self-signed certificate
     *  for 127.0.0.1 and localhost, made once per JVM by the JDK's keytool. */
    public static synchronized Path keyStore() throws IOException {
        if (keyStore != null) {
            return keyStore;
        }
        // one per process, so that every class loader of a test JVM finds the same certificate
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "pbx-stand-in-" + ProcessHandle.current().pid());
        Path ks = dir.resolve("pbx.p12");
        if (Files.exists(ks)) {
            keyStore = ks;
            return ks;
        }
        Files.createDirectories(dir);
        dir.toFile().deleteOnExit();
        Path tmp = dir.resolve("pbx.p12.tmp");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        ProcessBuilder pb = new ProcessBuilder(keytool, "-genkeypair", "-alias", "pbx",
                "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=127.0.0.1, O=PBX stand-in", "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", tmp.toString(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD);
        pb.redirectErrorStream(true);
        pb.redirectOutput(dir.resolve("keytool.log").toFile());
        Process p = pb.start();
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed, see " + dir.resolve("keytool.log"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        Files.move(tmp, ks, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        ks.toFile().deleteOnExit();
        dir.resolve("keytool.log").toFile().deleteOnExit();
        keyStore = ks;
        return ks;
    }

    private static KeyStore loadKeyStore() throws IOException {
        try (InputStream in = new FileInputStream(keyStore().toFile())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            return ks;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(loadKeyStore(), KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Path trustStore;

    /** A PKCS12 trust store (password KEYSTORE_PASSWORD) holding only the server's certificate,
     *  e.g. for javax.net.ssl.trustStore. */
    public static synchronized Path trustStore() throws IOException {
        if (trustStore != null) {
            return trustStore;
        }
        Path ts = keyStore().resolveSibling("pbx-trust.p12");
        if (Files.exists(ts)) {
            trustStore = ts;
            return ts;
        }
        Path tmp = keyStore().resolveSibling("pbx-trust.p12.tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("pbx", loadKeyStore().getCertificate("pbx"));
            trust.store(out, KEYSTORE_PASSWORD.toCharArray());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        Files.move(tmp, ts, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        ts.toFile().deleteOnExit();
        trustStore = ts;
        return ts;
    }

    /** A client SSL context that trusts this server's certificate only (for tests and the runner). */
    public static SSLContext clientContext() throws IOException {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(trustStore())) {
                trust.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                sockets.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("pbx stand-in: accept: " + e);
                }
            } catch (RuntimeException e) {
                // pool shut down
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int c = h.indexOf(':');
                    if (c > 0) {
                        headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) {
                    return;
                }
                byte[] body = readBody(in, headers);
                String target = parts[1];
                if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && target.startsWith(WS_BASE)) {
                    websocket(target, headers, in, out);
                    return;
                }
                Reply r = dispatch(parts[0], target, headers, body);
                boolean close = "close".equalsIgnoreCase(headers.get("connection"));
                writeReply(out, r, close);
                if (close) {
                    return;
                }
            }
        } catch (SocketException | EOFException e) {
            // client went away
        } catch (IOException e) {
            System.err.println("pbx stand-in: " + e);
        } finally {
            sockets.remove(s);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        return b.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new EOFException();
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers
                    }
                    return b.toByteArray();
                }
                b.write(readFully(in, n));
                readLine(in);
            }
        }
        String len = headers.get("content-length");
        if (len != null) {
            b.write(readFully(in, Integer.parseInt(len.trim())));
        }
        return b.toByteArray();
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return buf;
    }

    private static void writeReply(OutputStream out, Reply r, boolean close) throws IOException {
        byte[] body = r.body == null ? new byte[0] : Json.write(r.body).getBytes(StandardCharsets.UTF_8);
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        if (r.status == 401) {
            h.append("WWW-Authenticate: Basic realm=\"SIPManagement\"\r\n");
        }
        if (r.body != null) {
            h.append("Content-Type: application/json; charset=utf-8\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            default: return "Error";
        }
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) {
            return m;
        }
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            String k = e >= 0 ? kv.substring(0, e) : kv;
            String v = e >= 0 ? kv.substring(e + 1) : "";
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The user of a Basic Authorization header; throws the refusal as a reply. */
    private PbxData.User authenticate(Map<String, String> headers) throws RefusedReply {
        String auth = headers.get("authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new RefusedReply(Reply.error(401, "AUTHENTICATION_ERROR"));
        }
        String cred;
        try {
            cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new RefusedReply(Reply.error(401, "AUTHENTICATION_ERROR"));
        }
        int c = cred.indexOf(':');
        if (c < 0) {
            throw new RefusedReply(Reply.error(401, "AUTHENTICATION_ERROR"));
        }
        try {
            return data.authenticate(cred.substring(0, c), cred.substring(c + 1));
        } catch (PbxData.LoginRefused e) {
            if (e.refusal == PbxData.Refusal.LOCKED) {
                throw new RefusedReply(Reply.error(403, "ACCOUNT_LOCKED"));
            }
            throw new RefusedReply(Reply.error(401, "AUTHENTICATION_ERROR"));
        }
    }

    private static final class RefusedReply extends Exception {
        final Reply reply;

        RefusedReply(Reply reply) {
            super(String.valueOf(reply.status));
            this.reply = reply;
        }
    }

    private Reply dispatch(String verb, String target, Map<String, String> headers, byte[] body) {
        int q = target.indexOf('?');
        String path = q >= 0 ? target.substring(0, q) : target;
        if (!path.startsWith(REST_BASE)) {
            return new Reply(404, null);
        }
        path = URLDecoder.decode(path.substring(REST_BASE.length()), StandardCharsets.UTF_8);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Handler handler = null;
        Map<String, String> vars = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Handler> e : routes.entrySet()) {
                vars.clear();
                if (matches(e.getKey(), verb + " " + path, vars)) {
                    handler = e.getValue();
                    break;
                }
            }
        }
        try {
            PbxData.User user = authenticate(headers);
            if (handler == null) {
                return new Reply(404, null);
            }
            Object json = null;
            if (body.length > 0) {
                try {
                    json = Json.parse(new String(body, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    return Reply.error(400, "BAD_REQUEST");
                }
            }
            Request req = new Request(verb, path, query(q >= 0 ? target.substring(q + 1) : null), headers, json, user);
            req.vars.putAll(vars);
            return handler.handle(this, req);
        } catch (RefusedReply e) {
            return e.reply;
        } catch (Exception e) {
            System.err.println("pbx stand-in: " + verb + " " + path + ": " + e);
            return Reply.error(500, "INTERNAL_ERROR");
        }
    }

    private static boolean matches(String pattern, String actual, Map<String, String> vars) {
        String[] p = pattern.split("/");
        String[] a = actual.split("/");
        if (p.length != a.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (p[i].startsWith("{") && p[i].endsWith("}")) {
                vars.put(p[i].substring(1, p[i].length() - 1), a[i]);
            } else if (!p[i].equals(a[i])) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // routes

    /** The attach: provisioning and user data; records the device (maxDevices). */
    private static Reply attach(PbxServer server, Request req) {
        try {
            server.data.attachDevice(req.user, req.query.get("deviceHash"));
        } catch (PbxData.TooManyDevices e) {
            return Reply.error(403, "TOO_MANY_DEVICES");
        }
        return Reply.ok(server.data.attachReply(req.user));
    }

    // ---------------------------------------------------------------------------------------
    // websocket (RFC 6455, server side)

    private void websocket(String target, Map<String, String> headers, InputStream in, OutputStream out)
            throws IOException {
        PbxData.User user;
        try {
            user = authenticate(headers);
        } catch (RefusedReply e) {
            writeReply(out, e.reply, true);
            return;
        }
        String key = headers.get("sec-websocket-key");
        if (key == null) {
            writeReply(out, Reply.error(400, "BAD_REQUEST"), true);
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key.trim() + WS_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        int q = target.indexOf('?');
        String path = (q >= 0 ? target.substring(0, q) : target).substring(WS_BASE.length());
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        WsSession session = new WsSession(user, path, out);
        WsHandler handler;
        synchronized (this) {
            handler = wsHandlers.get(path);
        }
        sessions.add(session);
        try {
            if (handler != null) {
                handler.onOpen(this, session);
            }
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    return;
                }
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = (in.read() << 8) | in.read();
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | in.read();
                    }
                }
                byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
                byte[] payload = readFully(in, (int) len);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i & 3];
                    }
                }
                if (opcode == 0x8) {
                    session.sendFrame(0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    session.sendFrame(0xA, payload);
                } else if (opcode == 0x1 || opcode == 0x0) {
                    message.write(payload);
                    if ((b0 & 0x80) != 0) {
                        String text = message.toString("UTF-8");
                        message.reset();
                        if (handler != null && !text.trim().isEmpty()) {
                            handler.onText(this, session, text);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            System.err.println("pbx stand-in: websocket " + path + ": " + e);
        } finally {
            sessions.remove(session);
        }
    }

    // ---------------------------------------------------------------------------------------

    /** pbx stand-in: java stubs.pbx.PbxServer port [datafile]. Starts the server and returns; its
     *  accept thread keeps a plain JVM running. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException("usage: PbxServer <port> [datafile]");
        }
        Path file = args.length > 1 ? Paths.get(args[1]) : defaultDataFile();
        PbxServer s = start(Integer.parseInt(args[0]), file, true);
        System.out.println("PBX stand-in on https://127.0.0.1:" + s.port() + "/SIPManagement/rest/v1 with "
                + new File(file.toString()).getAbsolutePath());
    }
}
