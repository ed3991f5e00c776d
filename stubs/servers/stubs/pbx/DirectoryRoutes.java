// Stand-in for the phone system (PBX) server's directory REST routes (part of the PBX stand-in,
// see PbxServer): the address book, contact groups, pictures, devices, push tokens and the
// client data store, with their state in PbxData (changed in place, so the next call reads it).
//
// Data file: "addressBook" (top level) lists the entries {id, bookType, userId, modifiedOnMillis,
// firstName, lastName, ..., businessPhone, mobilePhone, email, pictureId, "picture" (base64, not
// listed), "owner" (the user id a PRIVATE entry belongs to; not listed)}; each user may have
// "contactGroups" [{contactGroupId, contactGroupName, contacts [{contactId, favoriteNumberType}]}],
// "devices" [{id, phoneId, name, type, serviceType, sipUri, generic, forCsta, phoneNumbers [...]}],
// "pushTokens" [{id, deviceId, token, app, ...}] and "clientData" {key: value}.
//
// Routes (below /SIPManagement/rest/v1):
//   GET    contacts[?id=ID][&modifiedSince=MS]   address book entries (all, one, or changed after)
//   GET    contacts/{id}/picture                 {"Picture": base64}
//   GET    users/me/picture                      {"Picture": base64} of the user's own entry
//   PUT    users/me/picture                      {"pictureData": base64}
//   GET    contactGroups                         the user's groups (favourites: empty name)
//   PUT    contactGroups                         {contactGroupName, insert [...], delete [...]}
//                                                (creates the group when missing)
//   DELETE contactGroups/{name}                  404 when there is no such group
//   GET    devices                               {"devices": [...]}
//   POST   pushTokens                            {deviceId, token, bundle, replace, app, os, scope}
//   DELETE pushTokens?deviceId=D&token=T[&app=A] 404 when no token matches
//   GET    clientData[?keys=K1,K2]               {"kvpairs": [{key, value}]}
//   PUT    clientData                            {"kvpairs": [{key, value}]}
package stubs.pbx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.pbx.PbxServer.Reply;
import stubs.pbx.PbxServer.Request;

public final class DirectoryRoutes {

    private DirectoryRoutes() {
    }

    /** Adds the directory routes to the server. */
    public static void register(PbxServer s) {
        s.route("GET", "contacts", DirectoryRoutes::contacts);
        s.route("GET", "contacts/{id}/picture", DirectoryRoutes::contactPicture);
        s.route("GET", "users/me/picture", DirectoryRoutes::ownPicture);
        s.route("PUT", "users/me/picture", DirectoryRoutes::uploadPicture);
        s.route("GET", "contactGroups", DirectoryRoutes::contactGroups);
        s.route("PUT", "contactGroups", DirectoryRoutes::modifyContactGroup);
        s.route("DELETE", "contactGroups/{name}", DirectoryRoutes::deleteContactGroup);
        s.route("GET", "devices", DirectoryRoutes::devices);
        s.route("POST", "pushTokens", DirectoryRoutes::storePushToken);
        s.route("DELETE", "pushTokens", DirectoryRoutes::deletePushToken);
        s.route("GET", "clientData", DirectoryRoutes::queryClientData);
        s.route("PUT", "clientData", DirectoryRoutes::storeClientData);
    }

    // ---------------------------------------------------------------------------------------
    // helpers for the JSON values of PbxData

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof List)) {
            o = new ArrayList<>();
            m.put(key, o);
        }
        return (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> listOf(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** A success without data (an empty JSON object). */
    static Reply done() {
        return Reply.ok(new LinkedHashMap<String, Object>());
    }

    static String str(Object o) {
        return PbxData.str(o);
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The entries of a user's list (u.data[key]) as objects. */
    static List<Map<String, Object>> rows(PbxData.User u, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(u.data, key)) {
            if (o instanceof Map) {
                out.add(map(o));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // address book and pictures

    /** The address book entries the user sees: every entry but the PRIVATE ones of others. */
    private static List<Map<String, Object>> book(PbxServer s, PbxData.User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(s.data().root(), "addressBook")) {
            Map<String, Object> e = map(o);
            Object owner = e.get("owner");
            if (owner == null || str(owner).equals(u.id())) {
                out.add(e);
            }
        }
        return out;
    }

    private static Map<String, Object> entry(PbxServer s, PbxData.User u, String id) {
        for (Map<String, Object> e : book(s, u)) {
            if (str(e.get("id")).equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static Map<String, Object> ownEntry(PbxServer s, PbxData.User u) {
        for (Map<String, Object> e : book(s, u)) {
            if (str(e.get("userId")).equals(u.id())) {
                return e;
            }
        }
        return null;
    }

    private static Reply contacts(PbxServer s, Request r) {
        synchronized (s.data()) {
            String id = r.query.get("id");
            long since = num(r.query.get("modifiedSince"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : book(s, r.user)) {
                if (id != null && !str(e.get("id")).equals(id)) {
                    continue;
                }
                if (num(e.get("modifiedOnMillis")) < since) {
                    continue;
                }
                Map<String, Object> listed = new LinkedHashMap<>(e);
                listed.remove("picture");
                listed.remove("owner");
                out.add(listed);
            }
            return Reply.ok(out);
        }
    }

    private static Reply picture(Map<String, Object> e) {
        if (e == null || str(e.get("picture")).isEmpty()) {
            return new Reply(404, null);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Picture", e.get("picture"));
        return Reply.ok(m);
    }

    private static Reply contactPicture(PbxServer s, Request r) {
        synchronized (s.data()) {
            return picture(entry(s, r.user, r.vars.get("id")));
        }
    }

    private static Reply ownPicture(PbxServer s, Request r) {
        synchronized (s.data()) {
            return picture(ownEntry(s, r.user));
        }
    }

    private static Reply uploadPicture(PbxServer s, Request r) {
        String data = str(map(r.body).get("pictureData")).replaceAll("\\s", "");
        if (data.isEmpty()) {
            return Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        synchronized (s.data()) {
            Map<String, Object> e = ownEntry(s, r.user);
            if (e == null) {
                return new Reply(404, null);
            }
            e.put("picture", data);
            e.put("pictureId", "p" + Integer.toHexString(data.hashCode()));
            e.put("modifiedOnMillis", System.currentTimeMillis());
            return done();
        }
    }

    // ---------------------------------------------------------------------------------------
    // contact groups

    private static Map<String, Object> group(PbxData.User u, String name) {
        for (Map<String, Object> g : rows(u, "contactGroups")) {
            if (str(g.get("contactGroupName")).equals(name)) {
                return g;
            }
        }
        return null;
    }

    private static Reply contactGroups(PbxServer s, Request r) {
        synchronized (s.data()) {
            return Reply.ok(new ArrayList<>(list(r.user.data, "contactGroups")));
        }
    }

    private static Reply modifyContactGroup(PbxServer s, Request r) {
        Map<String, Object> body = map(r.body);
        String name = str(body.get("contactGroupName"));
        synchronized (s.data()) {
            Map<String, Object> g = group(r.user, name);
            if (g == null) {
                long max = 0;
                for (Map<String, Object> other : rows(r.user, "contactGroups")) {
                    max = Math.max(max, num(other.get("contactGroupId")));
                }
                g = new LinkedHashMap<>();
                g.put("contactGroupId", String.valueOf(max + 1));
                g.put("contactGroupName", name);
                g.put("contacts", new ArrayList<>());
                list(r.user.data, "contactGroups").add(g);
            }
            List<Object> members = list(g, "contacts");
            for (Object o : listOf(body.get("delete"))) {
                String id = str(map(o).get("contactId"));
                members.removeIf(m -> str(map(m).get("contactId")).equals(id));
            }
            for (Object o : listOf(body.get("insert"))) {
                Map<String, Object> in = map(o);
                String id = str(in.get("contactId"));
                if (id.isEmpty()) {
                    continue;
                }
                members.removeIf(m -> str(map(m).get("contactId")).equals(id));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("contactId", id);
                String type = str(in.get("favoriteNumberType"));
                m.put("favoriteNumberType", type.isEmpty() ? "BUSINESS" : type);
                members.add(m);
            }
            return done();
        }
    }

    private static Reply deleteContactGroup(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> g = group(r.user, r.vars.get("name"));
            if (g == null) {
                return new Reply(404, null);
            }
            list(r.user.data, "contactGroups").remove(g);
            return done();
        }
    }

    // ---------------------------------------------------------------------------------------
    // devices, push tokens, client data

    private static Reply devices(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("devices", new ArrayList<>(list(r.user.data, "devices")));
            return Reply.ok(m);
        }
    }

    private static Reply storePushToken(PbxServer s, Request r) {
        Map<String, Object> body = map(r.body);
        String deviceId = str(body.get("deviceId"));
        String token = str(body.get("token"));
        String app = str(body.get("app"));
        if (deviceId.isEmpty() || token.isEmpty()) {
            return Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        synchronized (s.data()) {
            List<Object> tokens = list(r.user.data, "pushTokens");
            String replace = str(body.get("replace"));
            long max = 0;
            for (Iterator<Object> it = tokens.iterator(); it.hasNext(); ) {
                Map<String, Object> t = map(it.next());
                max = Math.max(max, num(t.get("id")));
                boolean same = str(t.get("deviceId")).equals(deviceId) && str(t.get("app")).equals(app);
                if (same || (!replace.isEmpty() && str(t.get("token")).equals(replace))) {
                    it.remove();
                }
            }
            Map<String, Object> t = new LinkedHashMap<>(body);
            t.remove("replace");
            t.put("id", String.valueOf(max + 1));
            tokens.add(t);
            return done();
        }
    }

    private static Reply deletePushToken(PbxServer s, Request r) {
        String deviceId = str(r.query.get("deviceId"));
        String token = str(r.query.get("token"));
        String app = r.query.get("app");
        synchronized (s.data()) {
            boolean removed = list(r.user.data, "pushTokens").removeIf(o -> {
                Map<String, Object> t = map(o);
                return str(t.get("deviceId")).equals(deviceId) && str(t.get("token")).equals(token)
                        && (app == null || str(t.get("app")).equals(app));
            });
            return removed ? Reply.ok(null) : new Reply(404, null);
        }
    }

    private static Reply queryClientData(PbxServer s, Request r) {
        String keys = r.query.get("keys");
        List<String> wanted = keys == null || keys.isEmpty() ? null : Arrays.asList(keys.split(","));
        synchronized (s.data()) {
            List<Object> pairs = new ArrayList<>();
            for (Map.Entry<String, Object> e : map(r.user.data.get("clientData")).entrySet()) {
                if (wanted == null || wanted.contains(e.getKey())) {
                    Map<String, Object> kv = new LinkedHashMap<>();
                    kv.put("key", e.getKey());
                    kv.put("value", e.getValue());
                    pairs.add(kv);
                }
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("kvpairs", pairs);
            return Reply.ok(m);
        }
    }

    private static Reply storeClientData(PbxServer s, Request r) {
        synchronized (s.data()) {
            Map<String, Object> store = map(r.user.data.get("clientData"));
            r.user.data.put("clientData", store);
            for (Object o : listOf(map(r.body).get("kvpairs"))) {
                Map<String, Object> kv = map(o);
                String key = str(kv.get("key"));
                if (!key.isEmpty()) {
                    store.put(key, str(kv.get("value")));
                }
            }
            return done();
        }
    }
}
