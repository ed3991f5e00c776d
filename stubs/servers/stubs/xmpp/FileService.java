// Stand-in for the chat server's file-transfer service (IM_FILE_TRANSFER_SERVICE, default
// https://<IM_HOST>:9091/plugins/c5-filetransfer) that the app's FileTransferRest uses: HTTPS with
// a self-signed certificate (the PBX stand-in's key store), Basic authentication with the full JID
// and the chat token, and
//   PUT|POST upload?to=<jid>[&force=true]  multipart parts "file" and "preview" (optional), text
//                                          fields fileSize/previewSize; answers {"key":"..."} and
//                                          sends the file notification message as the sender
//                                          (<x xmlns="urn:teles:im:filetransfer[#force]" key filename
//                                          size from to contentType [previewSize]/>) to the user or
//                                          room, through the XMPP stand-in (so it is also archived)
//   GET download/<key>                     the file
//   GET preview/<key>[?width=N]            the uploaded preview, or for images one made at most N
//                                          (default 360) pixels wide; 404 if there is none
// Files live in memory. Start: FileService.start(port, xmppServer) / FileService.stop().
package stubs.xmpp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.pbx.PbxServer;
import stubs.xmpp.Xml.El;

public final class FileService {

    public static final String PATH = "/plugins/c5-filetransfer";

    private static FileService running;

    private final HttpsServer server;
    private final XmppServer xmpp;
    private final Map<String, Stored> files = new ConcurrentHashMap<>();

    /** An uploaded file. */
    private static final class Stored {
        final String sender;
        final String to;
        final String filename;
        final String contentType;
        final byte[] data;
        final byte[] preview;

        Stored(String sender, String to, String filename, String contentType, byte[] data, byte[] preview) {
            this.sender = sender;
            this.to = to;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
            this.preview = preview;
        }
    }

    private FileService(int port, XmppServer xmpp) throws IOException {
        this.xmpp = xmpp;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "file-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext(PATH + "/", this::handle);
        server.start();
    }

    /** Starts the service on the loopback address (port 0: any free port) for the users of the XMPP stand-in. */
    public static synchronized FileService start(int port, XmppServer xmpp) throws IOException {
        stop();
        running = new FileService(port, xmpp);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The service URL for IM_FILE_TRANSFER_SERVICE. */
    public String url() {
        return "https://127.0.0.1:" + port() + PATH;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(PbxServer.keyStore().toFile())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PbxServer.KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PbxServer.KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(PATH.length() + 1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String user = user(ex);
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
                reply(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String method = ex.getRequestMethod();
            if (path.equals("upload") && (method.equals("PUT") || method.equals("POST"))) {
                upload(ex, user, query);
            } else if (method.equals("GET") && (path.startsWith("download/") || path.startsWith("preview/"))) {
                String key = path.substring(path.indexOf('/') + 1);
                Stored f = files.get(key);
                if (f == null || !xmpp.mayRead(XmppServer.bare(user), f.to, f.sender)) {
                    reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("download/")) {
                    reply(ex, 200, f.contentType, f.data);
                } else {
                    int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : 360;
                    byte[] preview = f.preview != null ? f.preview : scaled(f, width);
                    if (preview == null) {
                        reply(ex, 404, "text/plain", "no preview".getBytes(StandardCharsets.UTF_8));
                    } else {
                        reply(ex, 200, "image/jpeg", preview);
                    }
                }
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The full JID of the Basic authentication, if its token is right. */
    private String user(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.lastIndexOf(':');
        if (colon < 0) {
            return null;
        }
        String jid = pair.substring(0, colon);
        if (!jid.contains("@") || !XmppServer.bare(jid).endsWith("@" + xmpp.domain)) {
            return null;
        }
        return xmpp.checkToken(jid, pair.substring(colon + 1)) ? jid : null;
    }

    private void upload(HttpExchange ex, String user, Map<String, String> query) throws IOException {
        String to = query.get("to");
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (to == null || contentType == null || !contentType.contains("boundary=")) {
            reply(ex, 400, "text/plain", "missing to or multipart body".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        Map<String, Part> parts = multipart(ex.getRequestBody().readAllBytes(), boundary);
        Part file = parts.get("file");
        if (file == null) {
            reply(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Part preview = parts.get("preview");
        String type = file.contentType != null ? file.contentType : "application/octet-stream";
        String key = XmppServer.randomKey();
        Stored stored = new Stored(user, to, file.filename, type, file.data, preview == null ? null : preview.data);
        files.put(key, stored);
        byte[] previewData = stored.preview != null ? stored.preview : scaled(stored, 360);

        boolean force = "true".equals(query.get("force"));
        El x = El.of("x", force ? XmppServer.NS_FILE_FORCE : XmppServer.NS_FILE)
                .a("key", key).a("filename", file.filename).a("size", file.data.length)
                .a("from", user).a("to", XmppServer.bare(to)).a("contentType", type);
        if (previewData != null) {
            x.a("previewSize", previewData.length);
        }
        El message = new El("message").add(new El("body").text(file.filename)).add(x);
        if (!xmpp.sendAs(user, to, message)) {
            files.remove(key);
            reply(ex, 403, "text/plain", "unknown recipient".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "application/json", ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** A JPEG of an image file at most width pixels wide, or null if the file is no image. */
    private static byte[] scaled(Stored f, int width) {
        if (!f.contentType.startsWith("image/")) {
            return null;
        }
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(f.data));
            if (img == null) {
                return null;
            }
            int w = Math.min(width, img.getWidth());
            int h = Math.max(1, img.getHeight() * w / img.getWidth());
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static final class Part {
        String filename;
        String contentType;
        byte[] data;
    }

    private static Map<String, Part> multipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            String name = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    p.filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            p.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            if (name != null) {
                parts.put(name, p);
            }
            pos = next;
        }
        return parts;
    }

    /**
     * Only a quoted value written after "; " is found, so name=file without quotes, or with other
     * spacing, gives null. The form-data grammar of RFC 2183 and RFC 7578 also allows an unquoted
     * token value.
     */
    private static String param(String header, String name) {
        String key = name + "=\"";
        int i = header.indexOf("; " + key);
        if (i < 0) {
            return null;
        }
        i += key.length() + 2;
        return header.substring(i, header.indexOf('"', i));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                String v = eq < 0 ? "" : kv.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
