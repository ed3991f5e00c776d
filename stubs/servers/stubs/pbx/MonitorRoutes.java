// Stand-in for the phone system (PBX) server's call routes and monitors (part of the PBX stand-in,
// see PbxServer): callback and call-through calls that the server places, the user's calls on the
// mobile network (GSM) with their monitor and transfer, meetings and conferences with their
// participants and the conference monitor. State lives in PbxData (changed in place).
//
// Data file, per user: "gsmCalls" [{dialogId, peerUri, mobile}] (the user's current mobile
// calls) and "meetings" [{meetingId, name, meetingType TEAM|ADHOC|MYROOM, planType, memberRole,
// ..., active, "sessionKey" (its conference), "participants" [{participantId, userId, name, role,
// callId, connected, muted, raised, sharingVideo, sharingScreen}]}] (sessionKey and participants
// are not listed with the meeting).
//
// Routes (below /SIPManagement/rest/v1):
//   POST   calls                          {destinationUri, originatingUri, callMode callBack|
//                                        callThrough, ...}: the pending call; just after, a callback
//                                        rings the user's mobile, a GSM call (Established)
//   DELETE calls                          ends the pending call (404 when there is none)
//   GET    gsmCalls                       [{dialogId, peerUri, mobile}]
//   POST   gsmCalls/{id}/transfer         {secondDialog | destinationUri}: {dialogId}; the call(s)
//                                        leave the mobile just after (ConnectionCleared)
//   GET    meetings[?meetingId=ID]        the user's meetings
//   GET    conferences/adhoc              {sessionKey} of the user's ADHOC meeting
//   GET    conferences/{key}              {sessionKey, meetingData {meetingId, name, meetingToken}}
//   GET    conferences/{key}/participants the participants
//   POST   conferences/{key}/participants/{id}/{action}  mute, unmute, pin, unpin, attention,
//                                        withdrawAttention, admit, drop
//   POST   conferences/{key}/invitations  {userId | destinationUri}: a new participant
//   POST   conferences/{key}/migrations   {callID}: the user joins the conference
// Websockets (below /SIPManagement/websocket): "gsmCalls" gets {"type": Established|
// ConnectionCleared, dialogId, number, mobile}; "conferences", after the first message
// {sessionKey, meetingId}, gets {"type": ParticipantsChanged|ParticipantsTalking, meetingId,
// participants} (ParticipantsChanged at once, and after each change).
// Test control, as a phone network would: gsmCall(...) / clearGsmCall(...) (a call on the user's
// mobile starts or ends), talking(...), dropMonitors() (the server loses its monitors); from the
// start runner: "server stubs.pbx.MonitorRoutes gsmCall alice d1 +4940123456" (see main).
package stubs.pbx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.pbx.PbxServer.Reply;
import stubs.pbx.PbxServer.Request;
import stubs.pbx.PbxServer.WsSession;

import static stubs.pbx.DirectoryRoutes.done;
import static stubs.pbx.DirectoryRoutes.list;
import static stubs.pbx.DirectoryRoutes.map;
import static stubs.pbx.DirectoryRoutes.rows;
import static stubs.pbx.DirectoryRoutes.str;

public final class MonitorRoutes {

    /** ms from the answer to a callback or transfer until the network acts on it */
    private static final long NETWORK_MS = 500;

    private static int nextId = 1;

    private MonitorRoutes() {
    }

    /** Adds the call, GSM, meeting and conference routes and websockets to the server. */
    public static void register(PbxServer s) {
        s.route("POST", "calls", MonitorRoutes::makeCall);
        s.route("DELETE", "calls", MonitorRoutes::cancelCall);
        s.route("GET", "gsmCalls", MonitorRoutes::gsmCalls);
        s.route("POST", "gsmCalls/{id}/transfer", MonitorRoutes::transfer);
        s.route("GET", "meetings", MonitorRoutes::meetings);
        s.route("GET", "conferences/adhoc", MonitorRoutes::adhoc);
        s.route("GET", "conferences/{key}", MonitorRoutes::conference);
        s.route("GET", "conferences/{key}/participants", MonitorRoutes::participants);
        s.route("POST", "conferences/{key}/participants/{id}/{action}", MonitorRoutes::participantRequest);
        s.route("POST", "conferences/{key}/invitations", MonitorRoutes::invite);
        s.route("POST", "conferences/{key}/migrations", MonitorRoutes::migrate);
        s.websocket("gsmCalls", new PbxServer.WsHandler() {
            @Override
            public void onOpen(PbxServer server, WsSession session) {
            }

            @Override
            public void onText(PbxServer server, WsSession session, String text) {
            }
        });
        s.websocket("conferences", new PbxServer.WsHandler() {
            @Override
            public void onOpen(PbxServer server, WsSession session) {
            }

            @Override
            public void onText(PbxServer server, WsSession session, String text) throws IOException {
                Map<String, Object> m = map(Json.parse(text));
                String key = str(m.get("sessionKey"));
                synchronized (server.data()) {
                    monitoredKeys.put(session, key);
                }
                notifyConference(server, key, "ParticipantsChanged");
            }
        });
    }

    /** conference websockets: the session key each one watches */
    private static final Map<WsSession, String> monitoredKeys = new java.util.WeakHashMap<>();

    // ---------------------------------------------------------------------------------------
    // callback, call-through and GSM calls

    private static Map<String, Object> event(String type) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        return e;
    }

    private static void sendGsm(PbxServer s, PbxData.User u, String type, String dialogId, String number) {
        Map<String, Object> e = event(type);
        e.put("dialogId", dialogId);
        e.put("number", number);
        e.put("mobile", true);
        for (WsSession ws : s.sessions()) {
            if (ws.user == u && ws.path.equals("gsmCalls")) {
                try {
                    ws.send(e);
                } catch (IOException ex) {
                    // that monitor is gone
                }
            }
        }
    }

    /** Test control: a call with number starts on the mobile of the user with this login. */
    public static void gsmCall(PbxServer s, String login, String dialogId, String number) {
        PbxData.User u = s.data().findUser(login);
        synchronized (s.data()) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("dialogId", dialogId);
            c.put("peerUri", number);
            c.put("mobile", true);
            list(u.data, "gsmCalls").add(c);
        }
        sendGsm(s, u, "Established", dialogId, number);
    }

    /** Test control: the call ends on the user's mobile. */
    public static void clearGsmCall(PbxServer s, String login, String dialogId) {
        PbxData.User u = s.data().findUser(login);
        Map<String, Object> c = removeGsmCall(s, u, dialogId);
        if (c != null) {
            sendGsm(s, u, "ConnectionCleared", dialogId, str(c.get("peerUri")));
        }
    }

    private static Map<String, Object> removeGsmCall(PbxServer s, PbxData.User u, String dialogId) {
        synchronized (s.data()) {
            List<Object> calls = list(u.data, "gsmCalls");
            for (Object o : calls) {
                if (str(map(o).get("dialogId")).equals(dialogId)) {
                    calls.remove(o);
                    return map(o);
                }
            }
        }
        return null;
    }

    /** Runs what the phone network does NETWORK_MS after the server's answer. */
    private static void later(Runnable network) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(NETWORK_MS);
            } catch (InterruptedException e) {
                return;
            }
            network.run();
        }, "pbx-stand-in-network");
        t.setDaemon(true);
        t.start();
    }

    private static Reply makeCall(PbxServer s, Request r) {
        Map<String, Object> b = map(r.body);
        String dest = str(b.get("destinationUri"));
        String mode = str(b.get("callMode"));
        if (dest.isEmpty() || !(mode.equals("callBack") || mode.equals("callThrough"))) {
            return Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        Map<String, Object> call = new LinkedHashMap<>(b);
        String id;
        synchronized (s.data()) {
            id = "call" + nextId++;
            call.put("callId", id);
            r.user.data.put("pendingCall", call);
        }
        if (mode.equals("callBack")) {
            // just after the answer, the server rings the user's mobile to connect it to the destination
            later(() -> {
                synchronized (s.data()) {
                    if (r.user.data.get("pendingCall") != call) {
                        return;   // cancelled in the meantime
                    }
                }
                gsmCall(s, r.user.login(), id, dest);
            });
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("callId", id);
        return Reply.ok(reply);
    }

    private static Reply cancelCall(PbxServer s, Request r) {
        Object call;
        synchronized (s.data()) {
            call = r.user.data.remove("pendingCall");
        }
        if (call == null) {
            return new Reply(404, null);
        }
        clearGsmCall(s, r.user.login(), str(map(call).get("callId")));
        return done();
    }

    private static Reply gsmCalls(PbxServer s, Request r) {
        synchronized (s.data()) {
            return Reply.ok(new ArrayList<>(rows(r.user, "gsmCalls")));
        }
    }

    private static Reply transfer(PbxServer s, Request r) {
        Map<String, Object> b = map(r.body);
        String id = r.vars.get("id");
        String second = str(b.get("secondDialog"));
        if (second.isEmpty() && str(b.get("destinationUri")).isEmpty()) {
            return Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        synchronized (s.data()) {
            boolean found = false;
            boolean foundSecond = second.isEmpty();
            for (Map<String, Object> c : rows(r.user, "gsmCalls")) {
                found |= str(c.get("dialogId")).equals(id);
                foundSecond |= str(c.get("dialogId")).equals(second);
            }
            if (!found || !foundSecond) {
                return new Reply(404, null);
            }
        }
        // the network hands the call(s) on just after the answer
        String login = r.user.login();
        later(() -> {
            clearGsmCall(s, login, id);
            if (!second.isEmpty()) {
                clearGsmCall(s, login, second);
            }
        });
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("dialogId", id);
        return Reply.ok(reply);
    }

    // ---------------------------------------------------------------------------------------
    // meetings and conferences

    private static Reply meetings(PbxServer s, Request r) {
        String only = r.query.get("meetingId");
        List<Object> out = new ArrayList<>();
        synchronized (s.data()) {
            for (Map<String, Object> m : rows(r.user, "meetings")) {
                if (only != null && !str(m.get("meetingId")).equals(only)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>(m);
                row.remove("sessionKey");
                row.remove("participants");
                out.add(row);
            }
        }
        return Reply.ok(out);
    }

    /** The meeting (of any user) whose conference has this session key, or null. Lock held. */
    private static Map<String, Object> meetingOf(PbxServer s, String key) {
        for (Object o : list(s.data().root(), "users")) {
            for (Object m : list(map(o), "meetings")) {
                if (str(map(m).get("sessionKey")).equals(key)) {
                    return map(m);
                }
            }
        }
        return null;
    }

    private static Reply adhoc(PbxServer s, Request r) {
        synchronized (s.data()) {
            for (Map<String, Object> m : rows(r.user, "meetings")) {
                if ("ADHOC".equals(str(m.get("meetingType"))) && !str(m.get("sessionKey")).isEmpty()) {
                    Map<String, Object> reply = new LinkedHashMap<>();
                    reply.put("sessionKey", m.get("sessionKey"));
                    return Reply.ok(reply);
                }
            }
        }
        return new Reply(404, null);
    }

    private static Reply conference(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> m = meetingOf(s, r.vars.get("key"));
            if (m == null) {
                return new Reply(404, null);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("meetingId", m.get("meetingId"));
            data.put("name", m.get("name"));
            data.put("meetingToken", m.get("userToken"));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("sessionKey", r.vars.get("key"));
            reply.put("meetingData", data);
            return Reply.ok(reply);
        }
    }

    private static Reply participants(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> m = meetingOf(s, r.vars.get("key"));
            if (m == null) {
                return new Reply(404, null);
            }
            return Reply.ok(new ArrayList<>(list(m, "participants")));
        }
    }

    private static Reply participantRequest(PbxServer s, Request r) {
        String key = r.vars.get("key");
        synchronized (s.data()) {
            Map<String, Object> m = meetingOf(s, key);
            if (m == null) {
                return new Reply(404, null);
            }
            Map<String, Object> p = null;
            for (Object o : list(m, "participants")) {
                if (str(map(o).get("participantId")).equals(r.vars.get("id"))) {
                    p = map(o);
                }
            }
            if (p == null) {
                return new Reply(404, null);
            }
            switch (r.vars.get("action")) {
                case "mute": p.put("muted", true); break;
                case "unmute": p.put("muted", false); break;
                case "pin": p.put("pinned", true); break;
                case "unpin": p.put("pinned", false); break;
                case "attention": p.put("raised", true); break;
                case "withdrawAttention": p.put("raised", false); break;
                case "admit": p.put("connected", true); break;
                case "drop": list(m, "participants").remove(p); break;
                default: return new Reply(404, null);
            }
        }
        notifyConference(s, key, "ParticipantsChanged");
        return done();
    }

    private static Reply addParticipant(PbxServer s, String key, String userId, String name, boolean connected) {
        synchronized (s.data()) {
            Map<String, Object> m = meetingOf(s, key);
            if (m == null) {
                return new Reply(404, null);
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("participantId", "joined" + nextId++);
            p.put("userId", userId);
            p.put("name", name);
            p.put("role", "PARTICIPANT");
            p.put("connected", connected);
            p.put("muted", false);
            p.put("raised", false);
            list(m, "participants").add(p);
        }
        notifyConference(s, key, "ParticipantsChanged");
        return done();
    }

    private static Reply invite(PbxServer s, Request r) {
        Map<String, Object> b = map(r.body);
        String userId = str(b.get("userId"));
        String dest = str(b.get("destinationUri"));
        if (userId.isEmpty() && dest.isEmpty()) {
            return Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        String name = dest;
        PbxData.User invited = userId.isEmpty() ? null : s.data().userById(userId);
        if (invited != null) {
            name = (str(invited.data.get("firstName")) + " " + str(invited.data.get("lastName"))).trim();
        }
        return addParticipant(s, r.vars.get("key"), userId, name, false);
    }

    private static Reply migrate(PbxServer s, Request r) {
        String name = (str(r.user.data.get("firstName")) + " " + str(r.user.data.get("lastName"))).trim();
        return addParticipant(s, r.vars.get("key"), r.user.id(), name, true);
    }

    /** Sends the conference's participants to its monitors (type ParticipantsChanged or
     *  ParticipantsTalking; for the latter only those talking). */
    private static void notifyConference(PbxServer s, String key, String type) {
        Map<String, Object> e = event(type);
        List<WsSession> to = new ArrayList<>();
        synchronized (s.data()) {
            Map<String, Object> m = meetingOf(s, key);
            if (m == null) {
                return;
            }
            List<Object> ps = new ArrayList<>();
            for (Object o : list(m, "participants")) {
                if (!type.equals("ParticipantsTalking") || Boolean.TRUE.equals(map(o).get("talking"))) {
                    ps.add(new LinkedHashMap<>(map(o)));
                }
            }
            e.put("meetingId", m.get("meetingId"));
            e.put("participants", ps);
            for (Map.Entry<WsSession, String> w : monitoredKeys.entrySet()) {
                if (w.getValue().equals(key) && s.sessions().contains(w.getKey())) {
                    to.add(w.getKey());
                }
            }
        }
        for (WsSession ws : to) {
            try {
                ws.send(e);
            } catch (IOException ex) {
                // that monitor is gone
            }
        }
    }

    /** Test control: the participants with these ids talk, the others don't. */
    public static void talking(PbxServer s, String sessionKey, String... participantIds) {
        synchronized (s.data()) {
            Map<String, Object> m = meetingOf(s, sessionKey);
            for (Object o : list(m, "participants")) {
                map(o).put("talking", java.util.Arrays.asList(participantIds).contains(str(map(o).get("participantId"))));
            }
        }
        notifyConference(s, sessionKey, "ParticipantsTalking");
    }

    /** Test control from the start runner's input ("server stubs.pbx.MonitorRoutes ARGS") on the
     *  running PBX stand-in: gsmCall LOGIN DIALOGID NUMBER | clearGsmCall LOGIN DIALOGID |
     *  talking SESSIONKEY [PARTICIPANTID...] | dropMonitors. */
    public static void main(String[] args) {
        PbxServer s = PbxServer.get();
        if (s == null || args.length < 1) {
            throw new IllegalArgumentException("usage (PBX stand-in running): MonitorRoutes gsmCall LOGIN DIALOGID NUMBER"
                    + " | clearGsmCall LOGIN DIALOGID | talking SESSIONKEY [PARTICIPANTID...] | dropMonitors");
        }
        switch (args[0]) {
            case "gsmCall": gsmCall(s, args[1], args[2], args[3]); break;
            case "clearGsmCall": clearGsmCall(s, args[1], args[2]); break;
            case "talking": talking(s, args[1], java.util.Arrays.copyOfRange(args, 2, args.length)); break;
            case "dropMonitors": dropMonitors(s); break;
            default: throw new IllegalArgumentException("unknown control " + args[0]);
        }
    }

    /** Test control: the server loses its monitors (closes every call and conference websocket). */
    public static void dropMonitors(PbxServer s) {
        for (WsSession ws : s.sessions()) {
            if (ws.path.equals("gsmCalls") || ws.path.equals("conferences")) {
                try {
                    ws.sendFrame(0x8, new byte[] {0x03, (byte) 0xE9});   // 1001: going away
                } catch (IOException e) {
                    // already gone
                }
            }
        }
    }
}
