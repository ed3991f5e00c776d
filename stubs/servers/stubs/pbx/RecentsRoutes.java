// Stand-in for the phone system (PBX) server's recents REST routes (part of the PBX stand-in, see
// PbxServer): the user's call log, call-queue (ACD) call log and unified messages (voicemail, fax,
// recordings), with their state in PbxData (changed in place, so the next call reads it).
//
// Data file, per user: "callLogs" [{id, callType, callStart (ISO 8601), duration, direction,
// status, additionalCallInfo, callPartyNumber, callPartyDialNumber, callPartyName, messageId,
// meetingId, seen}], "acdCallLogs" [{callId, queueId, callType, startedAtMillis (milliseconds), ...,
// seen}] and "ums" [{messageType, id, peerName, peerUri, contentUri, incoming, createdOn (ISO 8601),
// duration, pages, messageFlag, userId, "content" (the message's file, base64; not listed)}].
//
// Routes (below /SIPManagement/rest/v1):
//   GET    callLogs[?startTime=MS]        entries that started at or after startTime
//   DELETE callLogs/{id}                  404 when there is no such entry
//   POST   callLogs/seen                  {"ids": [id, ...]}
//   GET    acdCallLogs[?limit=N]          the newest N call-queue entries
//   POST   acdCallLogs/seen               {"entries": [{callId, queueId, startedAtMillis}]}
//   GET    ums[?messageType=T]            the messages (of one type)
//   GET    ums/{id}/content               {"content": base64 of the file}
//   DELETE ums/{id}                       404 when there is no such message
//   POST   ums/{id}/seen                  messageFlag becomes SEEN
package stubs.pbx;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.pbx.PbxServer.Reply;
import stubs.pbx.PbxServer.Request;

import static stubs.pbx.DirectoryRoutes.done;
import static stubs.pbx.DirectoryRoutes.list;
import static stubs.pbx.DirectoryRoutes.listOf;
import static stubs.pbx.DirectoryRoutes.map;
import static stubs.pbx.DirectoryRoutes.num;
import static stubs.pbx.DirectoryRoutes.rows;
import static stubs.pbx.DirectoryRoutes.str;

public final class RecentsRoutes {

    private RecentsRoutes() {
    }

    /** Adds the recents routes to the server. */
    public static void register(PbxServer s) {
        s.route("GET", "callLogs", RecentsRoutes::callLogs);
        s.route("DELETE", "callLogs/{id}", RecentsRoutes::deleteCallLog);
        s.route("POST", "callLogs/seen", RecentsRoutes::callLogsSeen);
        s.route("GET", "acdCallLogs", RecentsRoutes::acdCallLogs);
        s.route("POST", "acdCallLogs/seen", RecentsRoutes::acdCallLogsSeen);
        s.route("GET", "ums", RecentsRoutes::ums);
        s.route("GET", "ums/{id}/content", RecentsRoutes::umsContent);
        s.route("DELETE", "ums/{id}", RecentsRoutes::deleteUms);
        s.route("POST", "ums/{id}/seen", RecentsRoutes::umsSeen);
    }

    /** Milliseconds of an ISO 8601 time (or of a number of milliseconds); 0 when unreadable. */
    static long millis(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = str(o).trim();
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException e) {
            return num(s);
        }
    }

    private static Map<String, Object> byId(PbxData.User u, String key, String idField, String id) {
        for (Map<String, Object> e : rows(u, key)) {
            if (str(e.get(idField)).equals(id)) {
                return e;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // call log

    private static Reply callLogs(PbxServer s, Request r) {
        long start = num(r.query.get("startTime"));
        synchronized (s.data()) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : rows(r.user, "callLogs")) {
                if (millis(e.get("callStart")) >= start) {
                    out.add(new LinkedHashMap<>(e));
                }
            }
            return Reply.ok(out);
        }
    }

    private static Reply deleteCallLog(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> e = byId(r.user, "callLogs", "id", r.vars.get("id"));
            if (e == null) {
                return new Reply(404, null);
            }
            list(r.user.data, "callLogs").remove(e);
            return done();
        }
    }

    private static Reply callLogsSeen(PbxServer s, Request r) {
        synchronized (s.data()) {
            for (Object id : listOf(map(r.body).get("ids"))) {
                Map<String, Object> e = byId(r.user, "callLogs", "id", str(id));
                if (e != null) {
                    e.put("seen", true);
                }
            }
            return done();
        }
    }

    // ---------------------------------------------------------------------------------------
    // call-queue (ACD) call log

    private static Reply acdCallLogs(PbxServer s, Request r) {
        long limit = r.query.containsKey("limit") ? num(r.query.get("limit")) : Long.MAX_VALUE;
        synchronized (s.data()) {
            List<Map<String, Object>> all = rows(r.user, "acdCallLogs");
            all.sort(Comparator.comparingLong((Map<String, Object> e) -> millis(e.get("startedAtMillis"))).reversed());
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : all) {
                if (out.size() >= limit) {
                    break;
                }
                out.add(new LinkedHashMap<>(e));
            }
            return Reply.ok(out);
        }
    }

    private static Reply acdCallLogsSeen(PbxServer s, Request r) {
        synchronized (s.data()) {
            for (Object o : listOf(map(r.body).get("entries"))) {
                Map<String, Object> seen = map(o);
                for (Map<String, Object> e : rows(r.user, "acdCallLogs")) {
                    if (str(e.get("callId")).equals(str(seen.get("callId")))
                            && str(e.get("queueId")).equals(str(seen.get("queueId")))) {
                        e.put("seen", true);
                    }
                }
            }
            return done();
        }
    }

    // ---------------------------------------------------------------------------------------
    // unified messages

    private static Reply ums(PbxServer s, Request r) {
        String type = r.query.get("messageType");
        synchronized (s.data()) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : rows(r.user, "ums")) {
                if (type != null && !type.isEmpty() && !str(m.get("messageType")).equals(type)) {
                    continue;
                }
                Map<String, Object> listed = new LinkedHashMap<>(m);
                listed.remove("content");
                out.add(listed);
            }
            return Reply.ok(out);
        }
    }

    private static Reply umsContent(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> m = byId(r.user, "ums", "id", r.vars.get("id"));
            if (m == null || str(m.get("content")).isEmpty()) {
                return new Reply(404, null);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("content", m.get("content"));
            return Reply.ok(out);
        }
    }

    private static Reply deleteUms(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> m = byId(r.user, "ums", "id", r.vars.get("id"));
            if (m == null) {
                return new Reply(404, null);
            }
            list(r.user.data, "ums").remove(m);
            return done();
        }
    }

    private static Reply umsSeen(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> m = byId(r.user, "ums", "id", r.vars.get("id"));
            if (m == null) {
                return new Reply(404, null);
            }
            m.put("messageFlag", "SEEN");
            return done();
        }
    }
}
