// Stand-in for the PBX's chat (XMPP) server that the app's chat code (quatezo.android.im, Smack
// 4.2) connects to. Plain TCP on the loopback address, no STARTTLS. It does for real what the chat
// code calls: SASL PLAIN against the given users (user -> token, the IM_USER/IM_TOKEN of the PBX
// provisioning), resource binding, stream management (acks), roster with presence subscription
// and presence broadcast, message routing, carbons, one archive per user answering MAM
// urn:xmpp:mam:1 queries with RSM paging and the fields urn:teles:im:mam:muc#include,
// urn:teles:im:mam:free-text-search and urn:teles:im:mam:filetransfer, multi-user chat on
// conference.<domain> (create with the configuration form, join, invite, member/admin/owner
// lists, revoke, destroy, disco info with x-muc#roominfo_creationdate), the room-list IQ
// (urn:teles:im:groupchat#room?list) and the revoke-membership IQ
// (urn:teles:im:groupchat#revokeMembership), last activity (XEP-0012) and disco.
// State lives in memory only.
//
// Start: XmppServer.start(port, domain, users) / XmppServer.stop(), or
//   java stubs.xmpp.XmppServer <port> <domain> <user>=<token>... [--pbx <datafile>] [--files <port>]
// (--pbx adds the chat users of the PBX stand-in's data file, see usersOf; --files also starts
// the file-transfer service, see FileService).
package stubs.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import stubs.pbx.PbxData;
import stubs.xmpp.Xml.El;

public final class XmppServer {

    static final String NS_STREAM = "http://etherx.jabber.org/streams";
    static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    static final String NS_SM = "urn:xmpp:sm:3";
    static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String NS_ROSTER = "jabber:iq:roster";
    static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String NS_CARBONS = "urn:xmpp:carbons:2";
    static final String NS_FORWARD = "urn:xmpp:forward:0";
    static final String NS_DELAY = "urn:xmpp:delay";
    static final String NS_MAM = "urn:xmpp:mam:1";
    static final String NS_RSM = "http://jabber.org/protocol/rsm";
    static final String NS_DATA = "jabber:x:data";
    static final String NS_LAST = "jabber:iq:last";
    static final String NS_PING = "urn:xmpp:ping";
    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final String NS_MUC_USER = NS_MUC + "#user";
    static final String NS_MUC_ADMIN = NS_MUC + "#admin";
    static final String NS_MUC_OWNER = NS_MUC + "#owner";
    static final String NS_ROOM_LIST = "urn:teles:im:groupchat#room?list";
    static final String NS_REVOKE = "urn:teles:im:groupchat#revokeMembership";
    static final String NS_FILE = "urn:teles:im:filetransfer";
    static final String NS_FILE_FORCE = "urn:teles:im:filetransfer#force";

    private static XmppServer running;

    final String domain;
    final String mucDomain;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private final AtomicLong lastArchived = new AtomicLong(); // archive times rise, as the archive's order
    private final long startTime = System.currentTimeMillis();

    /** A user: token, roster, pending subscription requests from others, archive. */
    static final class Account {
        final String name;
        final String token;
        final Map<String, Item> roster = new LinkedHashMap<>();
        final Set<String> pendingIn = new LinkedHashSet<>();
        final List<Archived> archive = new ArrayList<>();
        long lastLogout;

        Account(String name, String token) {
            this.name = name;
            this.token = token;
        }
    }

    /** A roster item: subscription to/from, pending outgoing request. */
    static final class Item {
        final String jid;
        String name;
        boolean to;
        boolean from;
        boolean ask;
        final List<String> groups = new ArrayList<>();

        Item(String jid) {
            this.jid = jid;
        }

        String subscription() {
            return to && from ? "both" : to ? "to" : from ? "from" : "none";
        }
    }

    /** An archived message: id, time, peer (bare JID of the other user or of the room). */
    static final class Archived {
        final String id;
        final Date time;
        final String with;
        final boolean muc;
        final El message;

        Archived(String id, Date time, String with, boolean muc, El message) {
            this.id = id;
            this.time = time;
            this.with = with;
            this.muc = muc;
            this.message = message;
        }

        String body() {
            String b = message.childText("body");
            return b == null ? "" : b;
        }

        boolean isFile() {
            return message.child("x", NS_FILE) != null || message.child("x", NS_FILE_FORCE) != null;
        }
    }

    /** A multi-user chat room. */
    static final class Room {
        final String jid;
        final Date created = new Date();
        final Map<String, List<String>> config = new LinkedHashMap<>();
        final Map<String, String> affiliations = new LinkedHashMap<>();
        final Map<Session, String> occupants = new LinkedHashMap<>();

        Room(String jid) {
            this.jid = jid;
            config.put("muc#roomconfig_roomname", list(jid.substring(0, jid.indexOf('@'))));
            config.put("muc#roomconfig_roomdesc", list(""));
            config.put("muc#roomconfig_enablelogging", list("0"));
            config.put("muc#roomconfig_allowinvites", list("0"));
            config.put("muc#roomconfig_allowpm", list("anyone"));
            config.put("muc#roomconfig_publicroom", list("1"));
            config.put("muc#roomconfig_maxusers", list("0"));
            config.put("muc#roomconfig_persistentroom", list("0"));
            config.put("muc#roomconfig_membersonly", list("0"));
            config.put("muc#roomconfig_whois", list("moderators"));
        }

        String get(String var) {
            List<String> v = config.get(var);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        boolean flag(String var) {
            String v = get(var);
            return v.equals("1") || v.equals("true");
        }

        String name() {
            return get("muc#roomconfig_roomname");
        }

        String affiliation(String bare) {
            String a = affiliations.get(bare);
            return a == null ? "none" : a;
        }

        String nick(Session s) {
            return occupants.get(s);
        }
    }

    /** One client connection. */
    final class Session implements Runnable {
        final Socket socket;
        private final OutputStream out;
        String user;
        String resource;
        boolean bound;
        boolean available;
        boolean carbons;
        boolean sm;
        long handled;
        El presence;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        String bare() {
            return user + "@" + domain;
        }

        String full() {
            return bare() + "/" + resource;
        }

        void send(El e) {
            send(e.toXml());
        }

        synchronized void send(String s) {
            try {
                out.write(s.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }

        @Override
        public void run() {
            try {
                Xml.StreamReader in = new Xml.StreamReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                while (true) {
                    El e = in.next();
                    if (e == Xml.StreamReader.CLOSED) {
                        send("</stream:stream>");
                        break;
                    }
                    if (e.local().equals("stream")) {
                        openStream();
                        continue;
                    }
                    synchronized (XmppServer.this) {
                        element(this, e);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } catch (RuntimeException e) {
                System.err.println("xmpp stand-in: " + e);
                e.printStackTrace();
            } finally {
                synchronized (XmppServer.this) {
                    gone(this);
                }
                close();
            }
        }

        private void openStream() {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='" + NS_STREAM + "' id='" + newId() + "' from='" + domain
                    + "' version='1.0' xml:lang='en'>");
            El features = new El("stream:features");
            if (user == null) {
                features.add(El.of("mechanisms", NS_SASL).add(new El("mechanism").text("PLAIN")));
            } else {
                features.add(El.of("bind", NS_BIND));
                features.add(El.of("session", NS_SESSION).add(new El("optional")));
                features.add(El.of("sm", NS_SM));
            }
            sb.append(features.toXml());
            send(sb.toString());
        }
    }

    private XmppServer(int port, String domain, Map<String, String> users) throws IOException {
        this.domain = domain;
        this.mucDomain = "conference." + domain;
        for (Map.Entry<String, String> u : users.entrySet()) {
            accounts.put(u.getKey(), new Account(u.getKey(), u.getValue()));
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "xmpp-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on the loopback address (port 0: any free port) for the domain and users (user -> token). */
    public static synchronized XmppServer start(int port, String domain, Map<String, String> users) throws IOException {
        stop();
        running = new XmppServer(port, domain, users);
        return running;
    }

    /** The chat users of the PBX stand-in's data: IM_USER -> IM_TOKEN of each user's provisioning. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> usersOf(PbxData data) {
        Map<String, String> users = new LinkedHashMap<>();
        for (Object o : (List<Object>) data.root().get("users")) {
            Map<String, Object> p = data.provisioning(data.userById(String.valueOf(((Map<String, Object>) o).get("id"))));
            if (p.get("IM_USER") != null && p.get("IM_TOKEN") != null) {
                users.put(p.get("IM_USER").toString(), p.get("IM_TOKEN").toString());
            }
        }
        return users;
    }

    /** Stops the server started last, if any. */
    public static synchronized void stop() {
        XmppServer s = running;
        running = null;
        if (s != null) {
            try {
                s.serverSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
            for (Session session : s.sessions) {
                session.close();
            }
        }
    }

    /** The running server, or null. */
    public static synchronized XmppServer get() {
        return running;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Session session = new Session(s);
                sessions.add(session);
                Thread t = new Thread(session, "xmpp-stand-in-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    String newId() {
        return Long.toString(ids.incrementAndGet(), 36);
    }

    static List<String> list(String... v) {
        List<String> l = new ArrayList<>();
        for (String s : v) {
            l.add(s);
        }
        return l;
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String resource(String jid) {
        int i = jid == null ? -1 : jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    static String stamp(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date parseStamp(String s) {
        try {
            String v = s.trim();
            SimpleDateFormat f = new SimpleDateFormat(v.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSX" : "yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            return f.parse(v);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    Account account(String bareJid) {
        if (bareJid == null || !bareJid.endsWith("@" + domain)) {
            return null;
        }
        return accounts.get(bareJid.substring(0, bareJid.indexOf('@')));
    }

    /** The bound sessions of a user (bare JID). */
    List<Session> sessionsOf(String bareJid) {
        List<Session> l = new ArrayList<>();
        for (Session s : sessions) {
            if (s.bound && s.bare().equals(bareJid)) {
                l.add(s);
            }
        }
        return l;
    }

    /** Checks the token of a user given by name or JID (full, bare or local part). */
    public synchronized boolean checkToken(String user, String token) {
        String local = bare(user);
        if (local.contains("@")) {
            if (!local.endsWith("@" + domain)) {
                return false;
            }
            local = local.substring(0, local.indexOf('@'));
        }
        Account a = accounts.get(local);
        return a != null && a.token.equals(token);
    }

    // ---------------------------------------------------------------------------------------
    // stream level

    private void element(Session s, El e) {
        String local = e.local();
        String ns = e.ns();
        if (NS_SASL.equals(ns) && local.equals("auth")) {
            auth(s, e);
            return;
        }
        if (NS_SM.equals(ns)) {
            if (local.equals("enable")) {
                s.sm = true;
                s.handled = 0;
                s.send(El.of("enabled", NS_SM));
            } else if (local.equals("r")) {
                s.send(El.of("a", NS_SM).a("h", s.handled));
            }
            return;
        }
        if (!local.equals("iq") && !local.equals("message") && !local.equals("presence")) {
            return;
        }
        if (s.sm) {
            s.handled++;
        }
        if (s.user == null) {
            s.send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
            s.close();
            return;
        }
        if (!s.bound) {
            El bind = local.equals("iq") ? e.child("bind", NS_BIND) : null;
            if (bind == null) {
                s.send("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                s.close();
                return;
            }
            bind(s, e, bind);
            return;
        }
        e.attrs.put("from", s.full());
        switch (local) {
            case "iq":
                iq(s, e);
                break;
            case "message":
                message(s, e);
                break;
            default:
                presence(s, e);
        }
    }

    private void auth(Session s, El e) {
        String user = null;
        if ("PLAIN".equals(e.attr("mechanism"))) {
            byte[] raw;
            try {
                raw = Base64.getDecoder().decode(e.text().trim());
            } catch (IllegalArgumentException ex) {
                raw = new byte[0];
            }
            String[] parts = new String(raw, StandardCharsets.UTF_8).split("\u0000", -1);
            if (parts.length == 3) {
                String authcid = parts[1];
                String local = authcid.contains("@") ? authcid.substring(0, authcid.indexOf('@')) : authcid;
                Account a = accounts.get(local);
                if (a != null && a.token.equals(parts[2]) && (parts[0].isEmpty() || bare(parts[0]).equals(local + "@" + domain))) {
                    user = local;
                }
            }
        }
        if (user == null) {
            s.send(El.of("failure", NS_SASL).add(new El("not-authorized")));
            return;
        }
        s.user = user;
        s.send(El.of("success", NS_SASL));
    }

    private void bind(Session s, El iq, El bind) {
        String res = bind.childText("resource");
        if (res == null || res.trim().isEmpty()) {
            res = "r" + newId();
        }
        for (Session other : sessionsOf(s.user + "@" + domain)) {
            if (res.equals(other.resource)) {
                other.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                other.close();
                gone(other);
            }
        }
        s.resource = res;
        s.bound = true;
        s.send(result(iq).add(El.of("bind", NS_BIND).add(new El("jid").text(s.full()))));
    }

    /** A session ended: leaves its rooms and sends its unavailable presence. */
    private void gone(Session s) {
        if (!sessions.remove(s) || !s.bound) {
            return;
        }
        for (Room r : new ArrayList<>(rooms.values())) {
            if (r.occupants.containsKey(s)) {
                leaveRoom(r, s);
            }
        }
        if (s.available) {
            El p = new El("presence").a("from", s.full()).a("type", "unavailable");
            broadcastPresence(s, p);
        }
        s.bound = false;
    }

    // ---------------------------------------------------------------------------------------
    // stanza helpers

    static El result(El iq) {
        El r = new El("iq").a("type", "result").a("id", iq.attr("id"));
        r.a("to", iq.attr("from"));
        r.a("from", iq.attr("to"));
        return r;
    }

    static El error(El stanza, String type, String condition) {
        El r = new El(stanza.name).a("type", "error").a("id", stanza.attr("id"));
        r.a("to", stanza.attr("from"));
        r.a("from", stanza.attr("to"));
        for (El c : stanza.children) {
            if (stanza.local().equals("iq")) {
                r.add(c.copy());
            }
        }
        r.add(new El("error").a("type", type).add(El.of(condition, NS_STANZAS)));
        return r;
    }

    /** Sends a stanza to a full JID, or to all available (for presence) or bound sessions of a bare JID. */
    void deliver(String to, El stanza) {
        if (to == null) {
            return;
        }
        String res = resource(to);
        for (Session s : sessionsOf(bare(to))) {
            if (res == null ? (s.available || !stanza.local().equals("presence")) : res.equals(s.resource)) {
                s.send(stanza);
            }
        }
    }

    private boolean isUser(String bareJid) {
        return account(bareJid) != null;
    }

    // ---------------------------------------------------------------------------------------
    // IQ

    private void iq(Session s, El iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        boolean request = "get".equals(type) || "set".equals(type);
        if (to != null && (to.equals(mucDomain) || bare(to).endsWith("@" + mucDomain))) {
            if (request) {
                mucIq(s, iq);
            }
            return;
        }
        if (to != null && !to.equals(domain) && !to.equals(s.bare())) {
            if (resource(to) != null && !sessionsOf(bare(to)).isEmpty()) {
                deliver(to, iq);
            } else if (request && isUser(bare(to))) {
                userIq(s, iq, bare(to));
            } else if (request) {
                s.send(error(iq, "cancel", "service-unavailable"));
            }
            return;
        }
        if (!request || iq.children.isEmpty()) {
            return; // replies to the server's roster pushes
        }
        El q = iq.children.get(0);
        String ns = q.ns() == null ? "" : q.ns();
        switch (ns) {
            case NS_ROSTER:
                roster(s, iq, q);
                break;
            case NS_DISCO_INFO:
                if (to != null && to.equals(s.bare())) {
                    userIq(s, iq, s.bare());
                } else {
                    El query = El.of("query", NS_DISCO_INFO);
                    query.add(new El("identity").a("category", "server").a("type", "im").a("name", "chat stand-in"));
                    for (String f : new String[] {NS_DISCO_INFO, NS_DISCO_ITEMS, NS_ROSTER, NS_LAST, NS_PING,
                            NS_CARBONS, NS_MAM, NS_ROOM_LIST}) {
                        query.add(new El("feature").a("var", f));
                    }
                    s.send(result(iq).add(query));
                }
                break;
            case NS_DISCO_ITEMS:
                s.send(result(iq).add(El.of("query", NS_DISCO_ITEMS)
                        .add(new El("item").a("jid", mucDomain).a("name", "Chat rooms"))));
                break;
            case NS_CARBONS:
                s.carbons = q.local().equals("enable");
                s.send(result(iq));
                break;
            case NS_MAM:
                mam(s, iq, q);
                break;
            case NS_ROOM_LIST:
                roomList(s, iq);
                break;
            case NS_SESSION:
            case NS_PING:
                s.send(result(iq));
                break;
            case NS_LAST:
                s.send(result(iq).add(El.of("query", NS_LAST)
                        .a("seconds", (System.currentTimeMillis() - startTime) / 1000)));
                break;
            default:
                s.send(error(iq, "cancel", "service-unavailable"));
        }
    }

    /** IQs to a user's bare JID, answered by the server: disco info and last activity. */
    private void userIq(Session s, El iq, String bareJid) {
        El q = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = q == null ? "" : q.ns();
        if (NS_DISCO_INFO.equals(ns)) {
            El query = El.of("query", NS_DISCO_INFO)
                    .add(new El("identity").a("category", "account").a("type", "registered"))
                    .add(new El("feature").a("var", NS_DISCO_INFO));
            if (bareJid.equals(s.bare())) {
                query.add(new El("feature").a("var", NS_MAM));
            }
            s.send(result(iq).add(query));
        } else if (NS_LAST.equals(ns) && "get".equals(iq.attr("type"))) {
            Item item = account(s.bare()).roster.get(bareJid);
            if (!bareJid.equals(s.bare()) && (item == null || !item.to)) {
                s.send(error(iq, "auth", "forbidden"));
                return;
            }
            long seconds;
            boolean online = false;
            for (Session o : sessionsOf(bareJid)) {
                online |= o.available;
            }
            Account a = account(bareJid);
            if (online) {
                seconds = 0;
            } else if (a.lastLogout > 0) {
                seconds = (System.currentTimeMillis() - a.lastLogout) / 1000;
            } else {
                s.send(error(iq, "cancel", "item-not-found"));
                return;
            }
            s.send(result(iq).add(El.of("query", NS_LAST).a("seconds", seconds)));
        } else {
            s.send(error(iq, "cancel", "service-unavailable"));
        }
    }

    // ---------------------------------------------------------------------------------------
    // roster and presence

    private El itemEl(Item i) {
        El e = new El("item").a("jid", i.jid).a("subscription", i.subscription()).a("name", i.name);
        if (i.ask) {
            e.a("ask", "subscribe");
        }
        for (String g : i.groups) {
            e.add(new El("group").text(g));
        }
        return e;
    }

    private void push(String bareJid, Item item, boolean removed) {
        for (Session s : sessionsOf(bareJid)) {
            El itemEl = removed ? new El("item").a("jid", item.jid).a("subscription", "remove") : itemEl(item);
            s.send(new El("iq").a("type", "set").a("id", "push" + newId()).a("to", s.full())
                    .add(El.of("query", NS_ROSTER).add(itemEl)));
        }
    }

    private Item item(Account a, String jid) {
        Item i = a.roster.get(jid);
        if (i == null) {
            i = new Item(jid);
            a.roster.put(jid, i);
        }
        return i;
    }

    private void roster(Session s, El iq, El q) {
        Account me = account(s.bare());
        if ("get".equals(iq.attr("type"))) {
            El query = El.of("query", NS_ROSTER);
            for (Item i : me.roster.values()) {
                query.add(itemEl(i));
            }
            s.send(result(iq).add(query));
            return;
        }
        for (El ie : q.all("item")) {
            String jid = bare(ie.attr("jid"));
            if (jid == null || jid.equals(s.bare())) {
                continue;
            }
            if ("remove".equals(ie.attr("subscription"))) {
                Item i = me.roster.remove(jid);
                if (i != null) {
                    Account other = account(jid);
                    if (i.to || i.ask) {
                        subscription(s, new El("presence").a("type", "unsubscribe").a("to", jid), me, jid, other, false);
                    }
                    if (i.from) {
                        subscription(s, new El("presence").a("type", "unsubscribed").a("to", jid), me, jid, other, false);
                    }
                    push(s.bare(), i, true);
                }
            } else {
                Item i = item(me, jid);
                i.name = ie.attr("name");
                i.groups.clear();
                for (El g : ie.all("group")) {
                    i.groups.add(g.text());
                }
                push(s.bare(), i, false);
            }
        }
        s.send(result(iq));
    }

    private void presence(Session s, El p) {
        String to = p.attr("to");
        String type = p.attr("type");
        if (to != null && bare(to).endsWith("@" + mucDomain)) {
            mucPresence(s, p);
            return;
        }
        if (type != null && type.matches("subscribe|subscribed|unsubscribe|unsubscribed")) {
            if (to != null) {
                String contact = bare(to);
                subscription(s, p, account(s.bare()), contact, account(contact), true);
            }
            return;
        }
        if (to != null) {
            if (type == null || "unavailable".equals(type)) {
                deliver(to, p); // directed presence
            }
            return;
        }
        if (type == null) {
            boolean initial = !s.available;
            s.available = true;
            s.presence = p;
            broadcastPresence(s, p);
            if (initial) {
                Account me = account(s.bare());
                for (Item i : me.roster.values()) {
                    if (i.to) {
                        for (Session o : sessionsOf(i.jid)) {
                            if (o.available) {
                                El op = o.presence.copy();
                                op.attrs.put("to", s.full());
                                s.send(op);
                            }
                        }
                    }
                }
                for (Session o : sessionsOf(s.bare())) {
                    if (o != s && o.available) {
                        El op = o.presence.copy();
                        op.attrs.put("to", s.full());
                        s.send(op);
                    }
                }
                for (String from : me.pendingIn) {
                    s.send(new El("presence").a("type", "subscribe").a("from", from).a("to", s.bare()));
                }
            }
        } else if ("unavailable".equals(type)) {
            s.available = false;
            broadcastPresence(s, p);
        }
    }

    /** Sends a presence of s to the contacts subscribed to it and to the user's other sessions. */
    private void broadcastPresence(Session s, El p) {
        Account me = account(s.bare());
        if ("unavailable".equals(p.attr("type"))) {
            boolean other = false;
            for (Session o : sessionsOf(s.bare())) {
                other |= o != s && o.available;
            }
            if (!other) {
                me.lastLogout = System.currentTimeMillis();
            }
        }
        for (Item i : me.roster.values()) {
            if (i.from) {
                for (Session o : sessionsOf(i.jid)) {
                    if (o.available) {
                        El c = p.copy();
                        c.attrs.put("to", o.full());
                        o.send(c);
                    }
                }
            }
        }
        for (Session o : sessionsOf(s.bare())) {
            if (o != s && o.available) {
                El c = p.copy();
                c.attrs.put("to", o.full());
                o.send(c);
            }
        }
    }

    /** A subscription presence from user me (session s) to contact (RFC 6121 §3). */
    private void subscription(Session s, El p, Account me, String contact, Account other, boolean fromClient) {
        String type = p.attr("type");
        String meJid = s.bare();
        if (other == null) {
            if (fromClient && "subscribe".equals(type)) {
                s.send(new El("presence").a("type", "unsubscribed").a("from", contact).a("to", meJid));
            }
            return;
        }
        El out = new El("presence").a("type", type).a("from", meJid).a("to", contact);
        switch (type) {
            case "subscribe": {
                Item mine = item(me, contact);
                Item theirs = other.roster.get(meJid);
                if (theirs != null && theirs.from) {
                    // already approved: answer for the contact
                    mine.to = true;
                    mine.ask = false;
                    push(meJid, mine, false);
                    s.send(new El("presence").a("type", "subscribed").a("from", contact).a("to", meJid));
                    return;
                }
                if (!mine.to) {
                    mine.ask = true;
                    push(meJid, mine, false);
                }
                other.pendingIn.add(meJid);
                deliver(contact, out);
                break;
            }
            case "subscribed": {
                Item theirs = other.roster.get(meJid);
                if (!me.pendingIn.remove(contact) && (theirs == null || !theirs.ask)) {
                    return; // nothing to approve
                }
                Item mine = item(me, contact);
                mine.from = true;
                push(meJid, mine, false);
                theirs = item(other, meJid);
                theirs.to = true;
                theirs.ask = false;
                push(contact, theirs, false);
                deliver(contact, out);
                for (Session o : sessionsOf(meJid)) {
                    if (o.available) {
                        for (Session c : sessionsOf(contact)) {
                            if (c.available) {
                                El op = o.presence.copy();
                                op.attrs.put("to", c.full());
                                c.send(op);
                            }
                        }
                    }
                }
                break;
            }
            case "unsubscribe": {
                Item mine = me.roster.get(contact);
                if (mine != null && (mine.to || mine.ask)) {
                    mine.to = false;
                    mine.ask = false;
                    push(meJid, mine, false);
                }
                other.pendingIn.remove(meJid);
                Item theirs = other.roster.get(meJid);
                if (theirs != null && theirs.from) {
                    theirs.from = false;
                    push(contact, theirs, false);
                }
                deliver(contact, out);
                break;
            }
            default: { // unsubscribed
                boolean pending = me.pendingIn.remove(contact);
                Item mine = me.roster.get(contact);
                if (mine != null && mine.from) {
                    mine.from = false;
                    push(meJid, mine, false);
                }
                Item theirs = other.roster.get(meJid);
                if (theirs != null && (theirs.to || theirs.ask)) {
                    theirs.to = false;
                    theirs.ask = false;
                    push(contact, theirs, false);
                    pending = true;
                }
                if (pending) {
                    deliver(contact, out);
                    for (Session o : sessionsOf(meJid)) {
                        if (o.available) {
                            deliver(contact, new El("presence").a("type", "unavailable").a("from", o.full()).a("to", contact));
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // messages, carbons, archive

    private void message(Session s, El m) {
        String to = m.attr("to");
        if (to == null) {
            return;
        }
        if (bare(to).endsWith("@" + mucDomain)) {
            mucMessage(s, m);
            return;
        }
        if (!isUser(bare(to))) {
            if (!"error".equals(m.attr("type"))) {
                s.send(error(m, "cancel", "service-unavailable"));
            }
            return;
        }
        if (m.attr("id") == null) {
            m.a("id", newId());
        }
        route(s.full(), m, s);
    }

    /**
     * Delivers a 1:1 message from the full JID from to its recipient, with carbons to the sender's
     * other sessions (to all of them when the server sends on the sender's behalf: origin null), and
     * archives it for both when it has a body.
     */
    void route(String from, El m, Session origin) {
        String to = m.attr("to");
        String toBare = bare(to);
        String fromBare = bare(from);
        String type = m.attr("type") == null ? "normal" : m.attr("type");
        deliver(to, m);
        boolean carbon = (type.equals("chat") || type.equals("normal")) && m.child("private", NS_CARBONS) == null;
        if (carbon && resource(to) != null) {
            for (Session o : sessionsOf(toBare)) {
                if (o.carbons && !to.equals(o.full())) {
                    o.send(carbonOf("received", m, o));
                }
            }
        }
        if (carbon) {
            for (Session o : sessionsOf(fromBare)) {
                if (o.carbons && !from.equals(o.full()) || origin == null && o.carbons) {
                    o.send(carbonOf("sent", m, o));
                }
            }
        }
        if (m.childText("body") != null && !m.childText("body").trim().isEmpty()) {
            Date now = new Date(lastArchived.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
            Account sender = account(fromBare);
            if (sender != null) {
                sender.archive.add(new Archived(newId(), now, toBare, false, m.copy()));
            }
            Account recipient = account(toBare);
            if (recipient != null && !toBare.equals(fromBare)) {
                recipient.archive.add(new Archived(newId(), now, fromBare, false, m.copy()));
            }
        }
    }

    private El carbonOf(String kind, El m, Session to) {
        El inner = m.copy();
        inner.attrs.put("xmlns", "jabber:client");
        return new El("message").a("from", to.bare()).a("to", to.full()).a("type", m.attr("type"))
                .add(El.of(kind, NS_CARBONS).add(El.of("forwarded", NS_FORWARD).add(inner)));
    }

    // MAM ------------------------------------------------------------------------------------

    private void mam(Session s, El iq, El q) {
        Account me = account(s.bare());
        Map<String, String> fields = new LinkedHashMap<>();
        El form = q.child("x", NS_DATA);
        if (form != null) {
            for (El f : form.all("field")) {
                String v = f.childText("value");
                fields.put(f.attr("var"), v == null ? "" : v);
            }
        }
        String with = fields.get("with");
        boolean includeMuc = isTrue(fields.get("urn:teles:im:mam:muc#include"));
        String search = fields.get("urn:teles:im:mam:free-text-search");
        String fileTransfer = fields.get("urn:teles:im:mam:filetransfer");
        Date start = fields.get("start") == null ? null : parseStamp(fields.get("start"));
        Date end = fields.get("end") == null ? null : parseStamp(fields.get("end"));
        List<Archived> matching = new ArrayList<>();
        for (Archived a : me.archive) {
            if (with != null && !with.isEmpty() ? !a.with.equals(bare(with)) : a.muc && !includeMuc) {
                continue;
            }
            if (start != null && a.time.before(start) || end != null && a.time.after(end)) {
                continue;
            }
            if (search != null && !search.trim().isEmpty()
                    && !a.body().toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (fileTransfer != null && !fileTransfer.isEmpty() && a.isFile() != isTrue(fileTransfer)) {
                continue;
            }
            matching.add(a);
        }
        // RSM paging: after/before an id, before "" = the last page; results in time order
        El set = q.child("set", NS_RSM);
        int max = Integer.MAX_VALUE;
        String after = null;
        String before = null;
        if (set != null) {
            if (set.childText("max") != null) {
                max = Integer.parseInt(set.childText("max").trim());
            }
            after = set.childText("after");
            before = set.childText("before");
        }
        int from;
        int to;
        boolean complete;
        if (before != null) {
            int end2 = before.isEmpty() ? matching.size() : indexOf(matching, before);
            if (end2 < 0) {
                s.send(error(iq, "cancel", "item-not-found"));
                return;
            }
            from = Math.max(0, end2 - max);
            to = end2;
            complete = from == 0;
        } else {
            int begin = 0;
            if (after != null) {
                begin = indexOf(matching, after);
                if (begin < 0) {
                    s.send(error(iq, "cancel", "item-not-found"));
                    return;
                }
                begin++;
            }
            from = begin;
            to = (int) Math.min(matching.size(), (long) begin + max);
            complete = to == matching.size();
        }
        String queryId = q.attr("queryid");
        for (int i = from; i < to; i++) {
            Archived a = matching.get(i);
            El inner = a.message.copy();
            inner.attrs.put("xmlns", "jabber:client");
            El result = El.of("result", NS_MAM).a("queryid", queryId).a("id", a.id)
                    .add(El.of("forwarded", NS_FORWARD)
                            .add(El.of("delay", NS_DELAY).a("stamp", stamp(a.time)))
                            .add(inner));
            s.send(new El("message").a("to", s.full()).a("from", s.bare()).a("id", newId()).add(result));
        }
        El rsm = El.of("set", NS_RSM);
        if (to > from) {
            rsm.add(new El("first").a("index", from).text(matching.get(from).id));
            rsm.add(new El("last").text(matching.get(to - 1).id));
        }
        rsm.add(new El("count").text(String.valueOf(matching.size())));
        s.send(result(iq).add(El.of("fin", NS_MAM).a("queryid", queryId).a("complete", complete).add(rsm)));
    }

    private static boolean isTrue(String v) {
        return v != null && (v.trim().equals("1") || v.trim().equalsIgnoreCase("true"));
    }

    private static int indexOf(List<Archived> l, String id) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).id.equals(id.trim())) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // multi-user chat

    private void roomList(Session s, El iq) {
        El query = El.of("query", NS_ROOM_LIST).a("serviceUser", "mucsync@" + domain);
        for (Room r : rooms.values()) {
            String aff = r.affiliation(s.bare());
            if (!aff.equals("none") && !aff.equals("outcast")) {
                StringBuilder owners = new StringBuilder();
                for (Map.Entry<String, String> e : r.affiliations.entrySet()) {
                    if (e.getValue().equals("owner")) {
                        owners.append(owners.length() > 0 ? "," : "").append(e.getKey());
                    }
                }
                query.add(new El("room").a("jid", r.jid).a("name", r.name()).a("affiliation", aff)
                        .a("created", stamp(r.created)).a("owners", owners.toString()));
            }
        }
        s.send(result(iq).add(query));
    }

    private El occupantPresence(Room r, Session o, String type, String to) {
        El item = new El("item").a("affiliation", r.affiliation(o.bare()))
                .a("role", type == null ? role(r, o.bare()) : "none").a("jid", o.full());
        El p = new El("presence").a("from", r.jid + "/" + r.nick(o)).a("to", to).a("type", type);
        p.add(El.of("x", NS_MUC_USER).add(item));
        return p;
    }

    private static String role(Room r, String bare) {
        String a = r.affiliation(bare);
        return a.equals("owner") || a.equals("admin") ? "moderator" : "participant";
    }

    private void mucPresence(Session s, El p) {
        String to = p.attr("to");
        String roomJid = bare(to);
        String nick = resource(to);
        Room r = rooms.get(roomJid);
        if ("unavailable".equals(p.attr("type"))) {
            if (r != null && r.occupants.containsKey(s)) {
                leaveRoom(r, s);
            }
            return;
        }
        if (p.attr("type") != null || nick == null || roomJid.indexOf('@') <= 0) {
            return;
        }
        boolean created = false;
        if (r == null) {
            r = new Room(roomJid);
            r.affiliations.put(s.bare(), "owner");
            rooms.put(roomJid, r);
            created = true;
        } else if (r.occupants.containsKey(s)) {
            r.occupants.remove(s);
        }
        String aff = r.affiliation(s.bare());
        if (aff.equals("outcast") || r.flag("muc#roomconfig_membersonly") && aff.equals("none")) {
            s.send(error(p, "auth", aff.equals("outcast") ? "forbidden" : "registration-required"));
            return;
        }
        for (Map.Entry<Session, String> o : r.occupants.entrySet()) {
            if (o.getValue().equals(nick) && !o.getKey().bare().equals(s.bare())) {
                s.send(error(p, "cancel", "conflict"));
                return;
            }
        }
        for (Session o : r.occupants.keySet()) {
            s.send(occupantPresence(r, o, null, s.full()));
        }
        r.occupants.put(s, nick);
        for (Session o : r.occupants.keySet()) {
            if (o != s) {
                o.send(occupantPresence(r, s, null, o.full()));
            }
        }
        El self = occupantPresence(r, s, null, s.full()).a("id", p.attr("id"));
        El x = self.child("x", NS_MUC_USER);
        x.add(new El("status").a("code", "110"));
        if (created) {
            x.add(new El("status").a("code", "201"));
        }
        s.send(self);
    }

    private void leaveRoom(Room r, Session s) {
        for (Session o : r.occupants.keySet()) {
            El p = occupantPresence(r, s, "unavailable", o.full());
            if (o == s) {
                p.child("x", NS_MUC_USER).add(new El("status").a("code", "110"));
            }
            o.send(p);
        }
        r.occupants.remove(s);
    }

    private void mucMessage(Session s, El m) {
        Room r = rooms.get(bare(m.attr("to")));
        if (r == null) {
            s.send(error(m, "cancel", "item-not-found"));
            return;
        }
        El x = m.child("x", NS_MUC_USER);
        if (x != null && x.child("invite", null) != null) {
            invite(s, r, m, x);
            return;
        }
        if (!"groupchat".equals(m.attr("type"))) {
            return;
        }
        String nick = r.nick(s);
        if (nick == null) {
            s.send(error(m, "modify", "not-acceptable"));
            return;
        }
        groupMessage(r, nick, m);
    }

    /** Relays a message to the room's occupants as from room/nick and archives it for the members when it has a body. */
    void groupMessage(Room r, String nick, El m) {
        El relay = m.copy();
        relay.attrs.remove("to");
        relay.attrs.put("from", r.jid + "/" + nick);
        relay.attrs.put("type", "groupchat");
        if (relay.attr("id") == null) {
            relay.a("id", newId());
        }
        for (Session o : r.occupants.keySet()) {
            El c = relay.copy();
            c.attrs.put("to", o.full());
            o.send(c);
        }
        String body = m.childText("body");
        if (body != null && !body.trim().isEmpty()) {
            Date now = new Date();
            for (Map.Entry<String, String> a : r.affiliations.entrySet()) {
                Account acc = account(a.getKey());
                if (acc != null && !a.getValue().equals("outcast")) {
                    acc.archive.add(new Archived(newId(), now, r.jid, true, relay.copy()));
                }
            }
        }
    }

    private void invite(Session s, Room r, El m, El x) {
        String aff = r.affiliation(s.bare());
        boolean owner = aff.equals("owner") || aff.equals("admin");
        if (aff.equals("none") || aff.equals("outcast") || !owner && !r.flag("muc#roomconfig_allowinvites")) {
            s.send(error(m, "auth", "forbidden"));
            return;
        }
        for (El inv : x.all("invite")) {
            String invitee = bare(inv.attr("to"));
            if (invitee == null) {
                continue;
            }
            if (r.affiliation(invitee).equals("none")) {
                r.affiliations.put(invitee, "member");
            }
            El fwd = El.of("x", NS_MUC_USER);
            El i = new El("invite").a("from", s.bare());
            String reason = inv.childText("reason");
            if (reason != null) {
                i.add(new El("reason").text(reason));
            }
            fwd.add(i);
            deliver(invitee, new El("message").a("from", r.jid).a("to", invitee).a("id", newId()).add(fwd));
        }
    }

    private void mucIq(Session s, El iq) {
        String to = iq.attr("to");
        El q = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = q == null || q.ns() == null ? "" : q.ns();
        if (to.equals(mucDomain)) {
            if (NS_DISCO_INFO.equals(ns)) {
                s.send(result(iq).add(El.of("query", NS_DISCO_INFO)
                        .add(new El("identity").a("category", "conference").a("type", "text").a("name", "Chat rooms"))
                        .add(new El("feature").a("var", NS_DISCO_INFO))
                        .add(new El("feature").a("var", NS_MUC))));
            } else if (NS_DISCO_ITEMS.equals(ns)) {
                El query = El.of("query", NS_DISCO_ITEMS);
                for (Room r : rooms.values()) {
                    if (r.flag("muc#roomconfig_publicroom")) {
                        query.add(new El("item").a("jid", r.jid).a("name", r.name()));
                    }
                }
                s.send(result(iq).add(query));
            } else {
                s.send(error(iq, "cancel", "service-unavailable"));
            }
            return;
        }
        Room r = rooms.get(bare(to));
        if (r == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        String aff = r.affiliation(s.bare());
        boolean set = "set".equals(iq.attr("type"));
        switch (ns) {
            case NS_DISCO_INFO: {
                El form = El.of("x", NS_DATA).a("type", "result")
                        .add(new El("field").a("var", "FORM_TYPE").a("type", "hidden")
                                .add(new El("value").text(NS_MUC + "#roominfo")))
                        .add(new El("field").a("var", "muc#roominfo_description")
                                .add(new El("value").text(r.get("muc#roomconfig_roomdesc"))))
                        .add(new El("field").a("var", "x-muc#roominfo_creationdate")
                                .add(new El("value").text(stamp(r.created))));
                El query = El.of("query", NS_DISCO_INFO)
                        .add(new El("identity").a("category", "conference").a("type", "text").a("name", r.name()))
                        .add(new El("feature").a("var", NS_MUC))
                        .add(new El("feature").a("var", r.flag("muc#roomconfig_membersonly") ? "muc_membersonly" : "muc_open"))
                        .add(new El("feature").a("var", r.flag("muc#roomconfig_persistentroom") ? "muc_persistent" : "muc_temporary"))
                        .add(new El("feature").a("var", r.flag("muc#roomconfig_publicroom") ? "muc_public" : "muc_hidden"))
                        .add(form);
                s.send(result(iq).add(query));
                return;
            }
            case NS_MUC_OWNER:
                if (!aff.equals("owner")) {
                    s.send(error(iq, "auth", "forbidden"));
                } else if (!set) {
                    s.send(result(iq).add(El.of("query", NS_MUC_OWNER).add(configForm(r))));
                } else if (q.child("destroy", null) != null) {
                    destroy(r, q.child("destroy", null));
                    s.send(result(iq));
                } else {
                    El x = q.child("x", NS_DATA);
                    if (x != null && "submit".equals(x.attr("type"))) {
                        for (El f : x.all("field")) {
                            String var = f.attr("var");
                            if (r.config.containsKey(var)) {
                                List<String> values = new ArrayList<>();
                                for (El v : f.all("value")) {
                                    values.add(v.text());
                                }
                                r.config.put(var, values);
                            }
                        }
                    }
                    s.send(result(iq));
                }
                return;
            case NS_MUC_ADMIN:
                if (aff.equals("none") || aff.equals("outcast")) {
                    s.send(error(iq, "auth", "forbidden"));
                } else if (!set) {
                    El query = El.of("query", NS_MUC_ADMIN);
                    for (El want : q.all("item")) {
                        String wanted = want.attr("affiliation");
                        for (Map.Entry<String, String> a : r.affiliations.entrySet()) {
                            if (a.getValue().equals(wanted)) {
                                query.add(new El("item").a("affiliation", wanted).a("jid", a.getKey())
                                        .a("role", "none"));
                            }
                        }
                    }
                    s.send(result(iq).add(query));
                } else if (!aff.equals("owner") && !aff.equals("admin")) {
                    s.send(error(iq, "auth", "forbidden"));
                } else {
                    for (El item : q.all("item")) {
                        String jid = bare(item.attr("jid"));
                        String newAff = item.attr("affiliation");
                        if (jid == null || newAff == null) {
                            continue;
                        }
                        setAffiliation(r, jid, newAff);
                    }
                    s.send(result(iq));
                }
                return;
            case NS_REVOKE:
                if (!set || aff.equals("none")) {
                    s.send(error(iq, "cancel", "not-allowed"));
                } else {
                    setAffiliation(r, s.bare(), "none");
                    s.send(result(iq));
                }
                return;
            default:
                s.send(error(iq, "cancel", "service-unavailable"));
        }
    }

    private void setAffiliation(Room r, String jid, String aff) {
        if (aff.equals("none")) {
            r.affiliations.remove(jid);
        } else {
            r.affiliations.put(jid, aff);
        }
        if (r.flag("muc#roomconfig_membersonly") && aff.equals("none") || aff.equals("outcast")) {
            for (Session o : new ArrayList<>(r.occupants.keySet())) {
                if (o.bare().equals(jid)) {
                    for (Session other : r.occupants.keySet()) {
                        El p = occupantPresence(r, o, "unavailable", other.full());
                        p.child("x", NS_MUC_USER).add(new El("status").a("code", aff.equals("outcast") ? "301" : "321"));
                        other.send(p);
                    }
                    r.occupants.remove(o);
                }
            }
        }
    }

    private void destroy(Room r, El destroy) {
        for (Session o : r.occupants.keySet()) {
            El p = new El("presence").a("from", r.jid + "/" + r.nick(o)).a("to", o.full()).a("type", "unavailable");
            El d = new El("destroy").a("jid", destroy.attr("jid"));
            String reason = destroy.childText("reason");
            if (reason != null) {
                d.add(new El("reason").text(reason));
            }
            p.add(El.of("x", NS_MUC_USER).add(new El("item").a("affiliation", "none").a("role", "none")).add(d));
            o.send(p);
        }
        rooms.remove(r.jid);
    }

    private static El field(String var, String type, String label, List<String> values, String... options) {
        El f = new El("field").a("var", var).a("type", type).a("label", label);
        for (String v : values) {
            f.add(new El("value").text(v));
        }
        for (String o : options) {
            f.add(new El("option").a("label", o).add(new El("value").text(o)));
        }
        return f;
    }

    private static El configForm(Room r) {
        El x = El.of("x", NS_DATA).a("type", "form").add(new El("title").text("Room configuration"));
        x.add(field("FORM_TYPE", "hidden", null, list(NS_MUC + "#roomconfig")));
        x.add(field("muc#roomconfig_roomname", "text-single", "Room name", r.config.get("muc#roomconfig_roomname")));
        x.add(field("muc#roomconfig_roomdesc", "text-single", "Description", r.config.get("muc#roomconfig_roomdesc")));
        x.add(field("muc#roomconfig_enablelogging", "boolean", "Public logging", r.config.get("muc#roomconfig_enablelogging")));
        x.add(field("muc#roomconfig_allowinvites", "boolean", "Members may invite", r.config.get("muc#roomconfig_allowinvites")));
        x.add(field("muc#roomconfig_allowpm", "list-single", "Private messages", r.config.get("muc#roomconfig_allowpm"),
                "anyone", "participants", "moderators", "none"));
        x.add(field("muc#roomconfig_publicroom", "boolean", "Public room", r.config.get("muc#roomconfig_publicroom")));
        x.add(field("muc#roomconfig_maxusers", "list-single", "Maximum users", r.config.get("muc#roomconfig_maxusers"),
                "0", "10", "20", "50", "100"));
        x.add(field("muc#roomconfig_persistentroom", "boolean", "Persistent", r.config.get("muc#roomconfig_persistentroom")));
        x.add(field("muc#roomconfig_membersonly", "boolean", "Members only", r.config.get("muc#roomconfig_membersonly")));
        x.add(field("muc#roomconfig_whois", "list-single", "Real JIDs visible to", r.config.get("muc#roomconfig_whois"),
                "moderators", "anyone"));
        return x;
    }

    // ---------------------------------------------------------------------------------------
    // messages the file service sends on a user's behalf

    /**
     * Sends a message as the user with the full JID from to a user or a room (bare JID): a chat
     * message to a user (with copies to all of the sender's sessions), or a room message from the
     * sender's nick. Returns false if the recipient is unknown or the sender no room member.
     */
    public synchronized boolean sendAs(String from, String to, El message) {
        String toBare = bare(to);
        if (toBare.endsWith("@" + mucDomain)) {
            Room r = rooms.get(toBare);
            String aff = r == null ? "none" : r.affiliation(bare(from));
            if (aff.equals("none") || aff.equals("outcast")) {
                return false;
            }
            message.a("id", newId());
            groupMessage(r, bare(from).substring(0, bare(from).indexOf('@')), message);
            return true;
        }
        if (!isUser(toBare)) {
            return false;
        }
        message.a("from", from).a("to", toBare).a("type", "chat").a("id", newId());
        route(from, message, null);
        return true;
    }

    /** Whether the user (bare JID) may read what was sent to the user or room to. */
    public synchronized boolean mayRead(String user, String to, String sender) {
        String toBare = bare(to);
        if (bare(sender).equals(user) || toBare.equals(user)) {
            return true;
        }
        Room r = rooms.get(toBare);
        return r != null && !r.affiliation(user).equals("none") && !r.affiliation(user).equals("outcast");
    }

    /** xmpp stand-in: java stubs.xmpp.XmppServer port domain user=token... [--pbx datafile] [--files port] */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: XmppServer <port> <domain> <user>=<token>... [--pbx <datafile>] [--files <port>]");
            System.exit(2);
        }
        Map<String, String> users = new LinkedHashMap<>();
        int filePort = -1;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--files") && i + 1 < args.length) {
                filePort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--pbx") && i + 1 < args.length) {
                users.putAll(usersOf(PbxData.load(java.nio.file.Paths.get(args[++i]))));
            } else if (args[i].contains("=")) {
                users.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        XmppServer s = start(Integer.parseInt(args[0]), args[1], users);
        System.out.println("XMPP stand-in on 127.0.0.1:" + s.port() + " for " + args[1] + " users " + users.keySet());
        if (filePort >= 0) {
            FileService f = FileService.start(filePort, s);
            System.out.println("file-transfer stand-in on " + f.url());
        }
    }

    static String randomKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
