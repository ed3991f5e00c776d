// Stand-in for the PBX's services behind the app's feature screens: the user's features (call
// forwarding and the others), feature codes, announcements, call queues, own numbers and number
// normalisation, function keys, presence and the TLS/SRTP settings. REST routes below
// /SIPManagement/rest/v1, answered from and stored into PbxData, so that what one request changes
// the next one reads.
//
// Data file (besides what PbxData names): "featureCodes" [{featureName, featureCode}],
// "announcements" [{id, parentId, announcementType, description, waveFileName, visibleByUser}],
// "richPresenceDefinitions" [{name, refActivity, label}]; per user "callQueues" [{id, name,
// agentState, agentDevice, agentRole, allowStateChange, ...}], "functionKeys" [{keyNum, action,
// num, label}], "presence" {activity, note, validUntilMillis, cfuTargets {<activity>Target}}.
// Feature fields (destinationUri, timeout, ...) are kept in the user's "features" entries; night
// mode's on/off state in "nightMode" {status} (its "features" entry, ACTIVE, makes it available).
//
// Routes:
//   GET features                      the feature list (MOBILE_CONTROL always INACTIVE, PbxData)
//   GET|PUT features/{short}          one feature (CFU, CFB, ...); PUT: status and fields
//   GET featureCodes, GET announcements
//   GET callQueues; PUT callQueues[/{id}]  agentState (and agentDevice) of one or all queues
//   PUT users/me                      mobileNumber / mobileNumber2
//   POST normalize                    {userinput} -> {normalized {normalizedNumber}}
//   GET|PUT functionKeys              PUT: {insert|replace [{keyNum, action, num, label}], delete [{keyNum}]}
//   GET|PUT presence                  own presence; PUT: activity, note, cfuTarget, validUntil
//   POST presence/users {users [id]}, GET presence/group   other users' presence
//   GET|PUT presence/richPresence     meetingInACallTarget / meetingPresentingTarget
//   GET presence/definitions          the rich presence activities
//   PUT users/me/tls {enabled}, PUT users/me/srtp {UseSrtp}
package stubs.pbx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FeatureRoutes {

    /** The transactions' short names and the features they change. */
    static final Map<String, String> FEATURES = new LinkedHashMap<>();

    static {
        FEATURES.put("CFU", "CALL_FORWARD_UNCONDITIONAL");
        FEATURES.put("CFB", "CALL_FORWARD_BUSY");
        FEATURES.put("CFNR", "CALL_FORWARD_NOT_REACHABLE");
        FEATURES.put("CFS", "CALL_FORWARD_SELECTIVE");
        FEATURES.put("CFBN", "CALL_FORWARD_BUSINESS_NUMBER");
        FEATURES.put("CLIR", "CALLING_LINE_IDENTIFICATION_RESTRICTION");
        FEATURES.put("CCNR", "CALL_COMPLETION_NOT_REACHABLE");
        FEATURES.put("CCB", "CALL_COMPLETION_BUSY_SUBSCRIBER");
        FEATURES.put("CallbackNumber", "CALL_BACK_NUMBER");
        FEATURES.put("ServiceNumber", "SERVICE_NUMBER");
        FEATURES.put("ParallelRinging", "PARALLEL_RINGING");
        FEATURES.put("NightMode", "NIGHT_MODE");
        FEATURES.put("CDND", "CENTRALDND");
    }

    private static final List<String> USER_PROPERTIES = Arrays.asList("mobileNumber", "mobileNumber2");
    private static final int FUNCTION_KEYS = 32;

    private FeatureRoutes() {
    }

    static void register(PbxServer s) {
        s.route("GET", "features", FeatureRoutes::featureList);
        s.route("GET", "features/{name}", FeatureRoutes::queryFeature);
        s.route("PUT", "features/{name}", FeatureRoutes::changeFeature);
        s.route("GET", "featureCodes", (server, req) -> okBody(rootList(server, "featureCodes")));
        s.route("GET", "announcements", (server, req) -> okBody(rootList(server, "announcements")));
        s.route("GET", "callQueues", (server, req) -> okBody(userList(server, req.user, "callQueues")));
        s.route("PUT", "callQueues", FeatureRoutes::changeQueues);
        s.route("PUT", "callQueues/{id}", FeatureRoutes::changeQueues);
        s.route("PUT", "users/me", FeatureRoutes::changeUser);
        s.route("POST", "normalize", FeatureRoutes::normalize);
        s.route("GET", "functionKeys", FeatureRoutes::functionKeys);
        s.route("PUT", "functionKeys", FeatureRoutes::changeFunctionKeys);
        s.route("GET", "presence", FeatureRoutes::ownPresence);
        s.route("PUT", "presence", FeatureRoutes::setPresence);
        s.route("POST", "presence/users", FeatureRoutes::usersPresence);
        s.route("GET", "presence/group", FeatureRoutes::usersPresence);
        s.route("GET", "presence/richPresence", FeatureRoutes::richPresence);
        s.route("PUT", "presence/richPresence", FeatureRoutes::setRichPresence);
        s.route("GET", "presence/definitions", (server, req) -> okBody(rootList(server, "richPresenceDefinitions")));
        s.route("PUT", "users/me/tls", (server, req) -> store(server, req, "tls", object(req.body).get("enabled")));
        s.route("PUT", "users/me/srtp", (server, req) -> store(server, req, "srtp", object(req.body).get("UseSrtp")));
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    private static PbxServer.Reply okBody(Object body) {
        return PbxServer.Reply.ok(body);
    }

    private static PbxServer.Reply ok() {
        return PbxServer.Reply.ok(new LinkedHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** The list under key in m, made (and stored) when missing. */
    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof List)) {
            o = new ArrayList<>();
            m.put(key, o);
        }
        return (List<Object>) o;
    }

    /** The object under key in m, made (and stored) when missing. */
    private static Map<String, Object> child(Map<String, Object> m, String key) {
        Object o = m.get(key);
        if (!(o instanceof Map)) {
            o = new LinkedHashMap<String, Object>();
            m.put(key, o);
        }
        return object(o);
    }

    private static List<Object> rootList(PbxServer server, String key) {
        synchronized (server.data()) {
            return new ArrayList<>(list(server.data().root(), key));
        }
    }

    private static List<Object> userList(PbxServer server, PbxData.User u, String key) {
        synchronized (server.data()) {
            return new ArrayList<>(list(u.data, key));
        }
    }

    private static PbxServer.Reply store(PbxServer server, PbxServer.Request req, String key, Object value) {
        if (value == null) {
            return PbxServer.Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        synchronized (server.data()) {
            req.user.data.put(key, value);
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------
    // features

    private static PbxServer.Reply featureList(PbxServer server, PbxServer.Request req) {
        return okBody(server.data().features(req.user));
    }

    /** The user's entry of the feature, or null. Night mode's on/off state is kept apart, in
     *  "nightMode": its entry in the feature list only tells that the user has night mode. */
    private static Map<String, Object> feature(PbxData.User u, String featureName) {
        if (featureName.equals("NIGHT_MODE")) {
            return child(u.data, "nightMode");
        }
        for (Object o : list(u.data, "features")) {
            Map<String, Object> f = object(o);
            if (featureName.equals(PbxData.str(f.get("featureName")))) {
                return f;
            }
        }
        return null;
    }

    private static PbxServer.Reply queryFeature(PbxServer server, PbxServer.Request req) {
        String name = FEATURES.get(req.vars.get("name"));
        if (name == null) {
            return new PbxServer.Reply(404, null);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (server.data()) {
            Map<String, Object> f = feature(req.user, name);
            if (f != null) {
                reply.putAll(f);
            }
        }
        reply.remove("featureName");
        reply.putIfAbsent("status", "INACTIVE");
        return okBody(reply);
    }

    private static PbxServer.Reply changeFeature(PbxServer server, PbxServer.Request req) {
        String name = FEATURES.get(req.vars.get("name"));
        if (name == null) {
            return new PbxServer.Reply(404, null);
        }
        Map<String, Object> body = new LinkedHashMap<>(object(req.body));
        String status = PbxData.str(body.get("status"));
        if (!status.equals("ACTIVE") && !status.equals("INACTIVE")) {
            return PbxServer.Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        synchronized (server.data()) {
            Map<String, Object> f = feature(req.user, name);
            if (f == null) {
                f = new LinkedHashMap<>();
                f.put("featureName", name);
                list(req.user.data, "features").add(f);
            }
            if (name.equals("PARALLEL_RINGING") && body.keySet().stream().anyMatch(k -> k.startsWith("destinationUri"))) {
                // the destinations are sent whole, where they are sent at all (the list's switch sends the status alone)
                f.keySet().removeIf(k -> k.startsWith("destinationUri") || k.startsWith("destinationActive"));
            }
            if (name.equals("CENTRALDND")) {
                changeDndDevices(f, body);
            }
            f.putAll(body);
        }
        return ok();
    }

    /** Central DND: the devices as a whole list, or one device inserted or deleted (the status
     *  then follows whether any device is left). */
    private static void changeDndDevices(Map<String, Object> f, Map<String, Object> body) {
        Object insert = body.remove("insertDevId");
        Object delete = body.remove("deleteDevId");
        if (body.containsKey("dndDevIds")) {
            Object ids = body.remove("dndDevIds");
            f.put("dndDevIds", ids instanceof List ? new ArrayList<>((List<?>) ids) : new ArrayList<>());
        }
        List<Object> devices = list(f, "dndDevIds");
        if (insert != null && !devices.contains(insert)) {
            devices.add(insert);
        }
        if (delete != null) {
            devices.remove(delete);
        }
        if (insert != null || delete != null) {
            body.put("status", devices.isEmpty() ? "INACTIVE" : "ACTIVE");
        }
    }

    // ---------------------------------------------------------------------------------------
    // call queues

    private static PbxServer.Reply changeQueues(PbxServer server, PbxServer.Request req) {
        Map<String, Object> body = object(req.body);
        String state = PbxData.str(body.get("agentState"));
        if (!state.equals("LOGGED_IN") && !state.equals("LOGGED_OUT")) {
            return PbxServer.Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        String id = req.vars.get("id");
        boolean found = false;
        synchronized (server.data()) {
            for (Object o : list(req.user.data, "callQueues")) {
                Map<String, Object> q = object(o);
                if (id != null && !id.equals(PbxData.str(q.get("id")))) {
                    continue;
                }
                found = true;
                if (Boolean.FALSE.equals(q.get("allowStateChange"))) {
                    if (id != null) {
                        return PbxServer.Reply.error(403, "STATE_CHANGE_NOT_ALLOWED");
                    }
                    continue;
                }
                q.put("agentState", state);
                if (state.equals("LOGGED_IN") && !PbxData.str(body.get("agentDevice")).isEmpty()) {
                    q.put("agentDevice", body.get("agentDevice"));
                }
            }
        }
        if (id != null && !found) {
            return new PbxServer.Reply(404, null);
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------
    // own numbers

    private static PbxServer.Reply changeUser(PbxServer server, PbxServer.Request req) {
        Map<String, Object> body = object(req.body);
        if (body.isEmpty() || !USER_PROPERTIES.containsAll(body.keySet())) {
            return PbxServer.Reply.error(400, "INVALID_PARAMETER");
        }
        synchronized (server.data()) {
            req.user.data.putAll(body);
        }
        return ok();
    }

    /** The number in E.164 form by the user's provisioning: "+..." stays, the international
     *  prefix becomes "+", the national prefix the country code, any other number gets country
     *  and area code; separators are dropped. */
    static String normalize(String input, Map<String, Object> provisioning) {
        String n = input.replaceAll("[\\s\\-/().]", "");
        if (!n.matches("\\+?[0-9]+")) {
            return null;
        }
        if (n.startsWith("+")) {
            return n;
        }
        String cc = PbxData.str(provisioning.get("NORMALIZE_CC"));
        String ac = PbxData.str(provisioning.get("NORMALIZE_AC"));
        String international = PbxData.str(provisioning.get("NORMALIZE_PLUS_REPLACE"));
        String national = PbxData.str(provisioning.get("NORMALIZE_NATIONAL"));
        if (!international.isEmpty() && n.startsWith(international)) {
            return "+" + n.substring(international.length());
        }
        if (!national.isEmpty() && n.startsWith(national)) {
            return "+" + cc + n.substring(national.length());
        }
        return "+" + cc + ac + n;
    }

    private static PbxServer.Reply normalize(PbxServer server, PbxServer.Request req) {
        String normalized = normalize(PbxData.str(object(req.body).get("userinput")),
                server.data().provisioning(req.user));
        if (normalized == null) {
            return PbxServer.Reply.error(400, "INVALID_NUMBER");
        }
        Map<String, Object> number = new LinkedHashMap<>();
        number.put("normalizedNumber", normalized);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("normalized", number);
        return okBody(reply);
    }

    // ---------------------------------------------------------------------------------------
    // function keys

    private static int keyNum(Object o) {
        try {
            return Integer.parseInt(PbxData.str(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static PbxServer.Reply functionKeys(PbxServer server, PbxServer.Request req) {
        List<Object> keys = userList(server, req.user, "functionKeys");
        keys.sort((a, b) -> Integer.compare(keyNum(object(a).get("keyNum")), keyNum(object(b).get("keyNum"))));
        return okBody(keys);
    }

    private static PbxServer.Reply changeFunctionKeys(PbxServer server, PbxServer.Request req) {
        Map<String, Object> body = object(req.body);
        List<Map<String, Object>> put = new ArrayList<>();
        for (String kind : new String[] {"insert", "replace"}) {
            for (Object o : items(body.get(kind))) {
                Map<String, Object> k = object(o);
                Map<String, Object> key = new LinkedHashMap<>();
                key.put("keyNum", keyNum(k.get("keyNum")));
                key.put("action", PbxData.str(k.get("action")));
                key.put("num", PbxData.str(k.get("num")));
                key.put("label", PbxData.str(k.get("label")));
                put.add(key);
            }
        }
        List<Integer> delete = new ArrayList<>();
        for (Object o : items(body.get("delete"))) {
            delete.add(keyNum(object(o).get("keyNum")));
        }
        for (Map<String, Object> k : put) {
            if ((int) k.get("keyNum") < 0 || (int) k.get("keyNum") >= FUNCTION_KEYS) {
                return PbxServer.Reply.error(400, "INVALID_KEY_NUMBER");
            }
        }
        synchronized (server.data()) {
            List<Object> keys = list(req.user.data, "functionKeys");
            for (Map<String, Object> k : put) {
                delete.add((Integer) k.get("keyNum"));
            }
            keys.removeIf(o -> delete.contains(keyNum(object(o).get("keyNum"))));
            keys.addAll(put);
        }
        return ok();
    }

    /** A JSON list, or a single object sent where a list of one was meant. */
    private static List<?> items(Object o) {
        if (o instanceof List) {
            return (List<?>) o;
        }
        return o instanceof Map ? Collections.singletonList(o) : Collections.emptyList();
    }

    // ---------------------------------------------------------------------------------------
    // presence

    /** The tag of an activity's forwarding target: HOME_OFFICE -> homeOfficeTarget. */
    static String targetTag(String activity) {
        StringBuilder b = new StringBuilder();
        boolean upper = false;
        for (char c : activity.toLowerCase().toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                b.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return b.append("Target").toString();
    }

    /** A user's presence row as the presence queries answer it. */
    private static Map<String, Object> presence(PbxData.User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("userId", u.id());
        Map<String, Object> stored = object(u.data.get("presence"));
        p.put("activity", stored.containsKey("activity") ? stored.get("activity") : "OFFLINE");
        p.put("note", PbxData.str(stored.get("note")));
        for (String k : new String[] {"modifiedOnMillis", "validUntilMillis", "cfuTarget"}) {
            if (stored.get(k) != null) {
                p.put(k, stored.get(k));
            }
        }
        return p;
    }

    private static PbxServer.Reply ownPresence(PbxServer server, PbxServer.Request req) {
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (server.data()) {
            Map<String, Object> rich = presence(req.user);
            rich.put("cfuTargets", new LinkedHashMap<>(child(child(req.user.data, "presence"), "cfuTargets")));
            reply.put("richPresence", rich);
        }
        return okBody(reply);
    }

    private static PbxServer.Reply setPresence(PbxServer server, PbxServer.Request req) {
        Map<String, Object> body = object(req.body);
        String activity = PbxData.str(body.get("activity"));
        if (activity.isEmpty()) {
            return PbxServer.Reply.error(400, "MANDATORY_PARAMETER_MISSING");
        }
        synchronized (server.data()) {
            Map<String, Object> p = child(req.user.data, "presence");
            p.put("activity", activity);
            p.put("note", PbxData.str(body.get("note")));
            p.put("modifiedOnMillis", String.valueOf(System.currentTimeMillis()));
            String validUntil = PbxData.str(body.get("validUntil"));
            if (validUntil.isEmpty()) {
                p.remove("validUntilMillis");
            } else {
                p.put("validUntilMillis", validUntil);
            }
            if (body.containsKey("cfuTarget")) {
                String target = PbxData.str(body.get("cfuTarget"));
                child(p, "cfuTargets").put(targetTag(activity), target);
                p.put("cfuTarget", target);
            }
        }
        return ok();
    }

    private static PbxServer.Reply usersPresence(PbxServer server, PbxServer.Request req) {
        List<Object> rows = new ArrayList<>();
        synchronized (server.data()) {
            if (req.verb.equals("POST")) {
                for (Object id : items(object(req.body).get("users"))) {
                    PbxData.User u = server.data().userById(PbxData.str(id));
                    if (u != null) {
                        rows.add(presence(u));
                    }
                }
            } else {
                for (Object o : list(server.data().root(), "users")) {
                    PbxData.User u = server.data().userById(PbxData.str(object(o).get("id")));
                    if (u != null) {
                        rows.add(presence(u));
                    }
                }
            }
        }
        return okBody(rows);
    }

    private static PbxServer.Reply richPresence(PbxServer server, PbxServer.Request req) {
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (server.data()) {
            Map<String, Object> targets = child(child(req.user.data, "presence"), "cfuTargets");
            reply.put("meetingInACallTarget", targets.getOrDefault("meetingInACallTarget", "inactive"));
            reply.put("meetingPresentingTarget", targets.getOrDefault("meetingPresentingTarget", "inactive"));
        }
        return okBody(reply);
    }

    private static PbxServer.Reply setRichPresence(PbxServer server, PbxServer.Request req) {
        Map<String, Object> body = object(req.body);
        synchronized (server.data()) {
            Map<String, Object> targets = child(child(req.user.data, "presence"), "cfuTargets");
            for (String k : new String[] {"meetingInACallTarget", "meetingPresentingTarget"}) {
                if (body.containsKey(k)) {
                    targets.put(k, PbxData.str(body.get(k)));
                }
            }
        }
        return ok();
    }
}
