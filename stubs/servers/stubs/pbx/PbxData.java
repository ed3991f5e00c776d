// Stand-in for the phone system (PBX) that the app's PAL talks to: its users and their data,
// held in memory and loaded from a JSON data file (default: stubs/pbx-data.json).
//
// Data file: one object with
//   "domain"                  the domain fields the attach answer carries (domainName, ...)
//   "serverInfo"              buildNumber, buildVersion, hasModifiedOnFilter
//   "availableStackFeatures"  {"REST": {functionKeys: true, ...}}
//   "provisioning"            provisioning parameters for every user
//   "users"                   list of users: login, password, locked (optional), maxDevices
//                             (optional), the profile fields (id, firstName, lastName, sipUri,
//                             mobileNumber, mobileNumber2, fax1, email, hash, businessPhone,
//                             domainId), "features" [{featureName, status, ...}] and
//                             "provisioning" (the user's own parameters over the common ones).
//
// This server is the licence server too and never grants a licence: the feature MOBILE_CONTROL is
// always answered INACTIVE (MOBILE_OFFICE never sent) and the provisioning flags MOBILE_COMMUNICATOR(_WITHOUT_GSM),
// MOBILE_OFFICE and MOBILE_TABLET are never sent, whatever the data file says.
package stubs.pbx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PbxData {

    /** Features that are licences: never answered active (MOBILE_CONTROL is answered INACTIVE). */
    public static final Set<String> LICENCE_FEATURES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("MOBILE_CONTROL", "MOBILE_OFFICE")));
    /** Provisioning flags that are licences: never sent. */
    public static final Set<String> LICENCE_FLAGS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "MOBILE_COMMUNICATOR", "MOBILE_COMMUNICATOR_WITHOUT_GSM", "MOBILE_OFFICE", "MOBILE_TABLET")));

    /** The user fields the attach answer carries in "user". */
    private static final List<String> PROFILE_FIELDS = Arrays.asList("id", "firstName", "lastName", "sipUri",
            "mobileNumber", "mobileNumber2", "fax1", "email", "hash", "businessPhone", "domainId");

    /** A user of the PBX: the data file's object, changed in place by the requests. */
    public static final class User {
        public final Map<String, Object> data;
        /** device hashes this user attached from (for maxDevices) */
        final Set<String> devices = new LinkedHashSet<>();

        User(Map<String, Object> data) {
            this.data = data;
        }

        public String id() {
            return str(data.get("id"));
        }

        public String login() {
            return str(data.get("login"));
        }

        boolean locked() {
            return Boolean.TRUE.equals(data.get("locked"));
        }
    }

    /** Why a login was refused. */
    public enum Refusal { UNKNOWN_OR_WRONG_PASSWORD, LOCKED }

    /** Thrown by {@link #authenticate}. */
    public static final class LoginRefused extends Exception {
        public final Refusal refusal;

        LoginRefused(Refusal refusal) {
            super(refusal.name());
            this.refusal = refusal;
        }
    }

    /** Thrown by {@link #attachDevice} when the user has attached from too many devices. */
    public static final class TooManyDevices extends Exception {
        TooManyDevices() {
            super("TOO_MANY_DEVICES");
        }
    }

    private final Map<String, Object> root;
    private final List<User> users = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private PbxData(Map<String, Object> root) {
        this.root = root;
        Object list = root.get("users");
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                if (o instanceof Map) {
                    users.add(new User((Map<String, Object>) o));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static PbxData load(Path file) throws IOException {
        Object root = Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        if (!(root instanceof Map)) {
            throw new IOException(file + ": not a JSON object");
        }
        return new PbxData((Map<String, Object>) root);
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> object(Map<String, Object> m, String key) {
        Object o = m.get(key);
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private String domainName() {
        return str(object(root, "domain").get("domainName"));
    }

    /** The user with this login name (login, login@domain or the SIP URI), or null. */
    public synchronized User findUser(String name) {
        for (User u : users) {
            String login = u.login();
            if (login.isEmpty()) {
                continue;
            }
            if (name.equals(login) || name.equals(login + "@" + domainName())
                    || name.equals(str(u.data.get("sipUri")))) {
                return u;
            }
        }
        return null;
    }

    /** The data file's whole object (changed in place by the requests; lock on this PbxData). */
    public Map<String, Object> root() {
        return root;
    }

    /** The user with this id, or null. */
    public synchronized User userById(String id) {
        for (User u : users) {
            if (u.id().equals(id)) {
                return u;
            }
        }
        return null;
    }

    /** Checks the Basic-auth credentials. */
    public synchronized User authenticate(String name, String password) throws LoginRefused {
        User u = findUser(name);
        if (u == null) {
            throw new LoginRefused(Refusal.UNKNOWN_OR_WRONG_PASSWORD);
        }
        if (u.locked()) {
            throw new LoginRefused(Refusal.LOCKED);
        }
        if (!str(u.data.get("password")).equals(password)) {
            throw new LoginRefused(Refusal.UNKNOWN_OR_WRONG_PASSWORD);
        }
        return u;
    }

    /** Records the device the user attaches from; refuses a device past the user's maxDevices. */
    public synchronized void attachDevice(User u, String deviceHash) throws TooManyDevices {
        if (deviceHash == null || deviceHash.isEmpty() || u.devices.contains(deviceHash)) {
            return;
        }
        Object max = u.data.get("maxDevices");
        if (max instanceof Number && u.devices.size() >= ((Number) max).intValue()) {
            throw new TooManyDevices();
        }
        u.devices.add(deviceHash);
    }

    /** The user's features as the server answers them (MOBILE_CONTROL always INACTIVE). */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> features(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object list = u.data.get("features");
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                if (!(o instanceof Map)) {
                    continue;
                }
                Map<String, Object> f = new LinkedHashMap<>((Map<String, Object>) o);
                if (LICENCE_FEATURES.contains(str(f.get("featureName")))) {
                    continue;
                }
                out.add(f);
            }
        }
        Map<String, Object> mc = new LinkedHashMap<>();
        mc.put("featureName", "MOBILE_CONTROL");
        mc.put("status", "INACTIVE");
        out.add(mc);
        return out;
    }

    /** Provisioning parameters of the user (common ones, then the user's), without licence flags. */
    public synchronized Map<String, Object> provisioning(User u) {
        Map<String, Object> p = new LinkedHashMap<>(object(root, "provisioning"));
        p.putAll(object(u.data, "provisioning"));
        if (!p.containsKey("SIPURI") && u.data.get("sipUri") != null) {
            p.put("SIPURI", u.data.get("sipUri"));
        }
        p.keySet().removeAll(LICENCE_FLAGS);
        return p;
    }

    /** The reply to the provisioning request that the attach sends. */
    public synchronized Map<String, Object> attachReply(User u) {
        Map<String, Object> user = new LinkedHashMap<>();
        for (String k : PROFILE_FIELDS) {
            if (u.data.get(k) != null) {
                user.put(k, u.data.get(k));
            }
        }
        user.put("features", features(u));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("user", user);
        reply.put("domain", object(root, "domain"));
        reply.put("provisioning", provisioning(u));
        reply.put("serverInfo", object(root, "serverInfo"));
        reply.put("availableStackFeatures", object(root, "availableStackFeatures"));
        return reply;
    }

    /** Adds an entry (the fields of "callLogs") to the call log of the user with this login name,
     *  as the PBX records each call it routes (the VoIP engine stand-in reports its calls here);
     *  false when there is no such user. */
    @SuppressWarnings("unchecked")
    public synchronized boolean addCallLog(String login, Map<String, Object> entry) {
        User u = findUser(login);
        if (u == null) {
            return false;
        }
        if (!(u.data.get("callLogs") instanceof List)) {
            u.data.put("callLogs", new ArrayList<>());
        }
        ((List<Object>) u.data.get("callLogs")).add(entry);
        return true;
    }
}
