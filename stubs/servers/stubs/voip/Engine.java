// Stand-in for the device's native VoIP engine (the library "PbxAbstractionSip" that
// SelbeBex.voip.PjsipLib loads: a SIP user agent with its media). The C library built from
// stubs/native/PbxAbstractionSip.c hands each of PjsipLib's native methods to the static method of
// the same name here. No SIP, no media: the far ends behave as voip-data.properties says (by the
// number dialled), and the events go back through PjsipLib.distribute(...) as a softphone engine
// raises them. Each call that ends is entered in the user's call log of the PBX stand-in
// (stubs.pbx), as the PBX records the calls it routes.
//
// Events (XML root = the script's handler pjsip.<root>):
//   <RegistrationEvent> status, expires, msToWakeup, tlsActive            to the "reg" listeners
//   <IncomingCallEvent> callID, originatingNumber, originatingDisplayName  to the "call" listeners
//   <CallStateEvent> callID, state (Initiated, Delivered, Established, ConnectionCleared, Held,
//       Retrieved, Transferred), callDirection, originatingNumber, destinationNumber, cause,
//       holdingNumber, retrievingNumber, collaboration{sessionKey} (a call to a conference's
//       number)                                        to the transaction owning the call (the one
//       that made or answered it), else to the "call" listeners
//   <DigitsEvent> callID, digits                          like CallStateEvent (far-end DTMF)
//   <RecordingEvent> callID, state (RecordingActive; RecordingStopped when the recorded call
//       ends), cause                                      to the transaction that started recording
//   <RequestDone> callID, sipStatus                       reply to the transaction of a request
//                                                         that ends later (xfer, xfer_replaces)
//   <AudioSettings>/<VideoSettings> codecs{enabledCodec*}  reply to get_audio / get_video
//
// For tests and the runner: placeIncomingCall(from, name), farEndAnswer(callIdOrNumber),
// farEndHangup(callIdOrNumber), farEndDigits(callId, digits), calls(), recording(callId),
// registered(); main
// (the runner's "server stubs.voip.Engine ARGS"): incoming NUMBER [NAME] | answer NUMBER|CALLID |
// hangup NUMBER|CALLID | digits NUMBER|CALLID DIGITS. The far ends act once the app has started
// the engine (VoIP registration).
package stubs.voip;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.voip.PjsipLib;
import stubs.pbx.PbxServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Engine {
    private static final int ENOENT = 2, EINVAL = 22, ENOSYS = 38;

    /** One call the engine holds. */
    public static final class Call {
        public final String id;
        public final String peer;
        public final boolean outgoing;
        public volatile String state;
        /** DTMF digits sent to the far end, whether the microphone is muted, whether recorded */
        public volatile String digits = "";
        public volatile boolean muted;
        volatile Transaction owner;
        volatile Transaction recorder;
        volatile boolean farEndAnswers;
        final long created = System.currentTimeMillis();
        volatile long answered;
        volatile String name = "";
        /** the session key of the conference that the dialled number reaches, or null */
        volatile String sessionKey;

        Call(String id, String peer, boolean outgoing) {
            this.id = id;
            this.peer = peer;
            this.outgoing = outgoing;
        }
    }

    private static final Map<String, Call> calls = new LinkedHashMap<>();
    private static final Properties data = new Properties();
    private static ScheduledExecutorService timer;
    private static PjsipLib lib;
    private static Association assoc;
    private static String user = "";
    private static boolean registered;
    private static int nextCall = 1;

    private Engine() {}

    // ---------------------------------------------------------------------------------------
    // PjsipLib's natives

    public static synchronized int configureLoggingWithPath(String path) {
        return 0;
    }

    public static String libstrerror(int err) {
        switch (err) {
            case ENOENT: return "No such call";
            case EINVAL: return "Invalid argument";
            case ENOSYS: return "Function not implemented";
            default: return "Error " + err;
        }
    }

    public static synchronized int libinit(String xml, Object pjsipLib) {
        lib = (PjsipLib) pjsipLib;
        loadData();
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread th = new Thread(r, "voip-engine");
                th.setDaemon(true);
                return th;
            });
        }
        return 0;
    }

    public static synchronized int libcleanup(String xml) {
        calls.clear();
        return 0;
    }

    public static synchronized int libinvoke(Object a, Object t, int id, String xml) {
        Association as = (Association) a;
        Transaction tr = (Transaction) t;
        if (as != null) {
            if (as != assoc) {
                assoc = as;
                calls.clear();
            }
            if (as.getJniBuf() == 0) as.setJniBuf(System.identityHashCode(as) | 1L);
        }
        switch (id) {
            case PjsipLib.ACTIVE: return lib != null ? 1 : 0;
            case PjsipLib.NEWACCOUNT:
            case PjsipLib.MODIFY_ACCOUNT:
                String u = field(xml, "username");
                if (u != null) user = u;
                return 0;
            case PjsipLib.REGISTER: return register(field(xml, "expires"));
            case PjsipLib.CHECK_NETWORK: return register(null);
            case PjsipLib.MAKECALL: return makeCall(tr, xml);
            case PjsipLib.ANSWERCALL: return answer(tr, field(xml, "callID"));
            case PjsipLib.HANGUP: return hangup(field(xml, "callID"), field(xml, "sipStatus"));
            case PjsipLib.HOLD: return hold(field(xml, "callID"), true);
            case PjsipLib.REINVITE: return hold(field(xml, "callID"), false);
            case PjsipLib.XFER: return transfer(tr, field(xml, "callID"), number(field(xml, "destinationUri")));
            case PjsipLib.XFERREPLACE: return transferReplaces(tr, field(xml, "callID"), field(xml, "heldCall"));
            case PjsipLib.SIPREQUEST: return sipRequest(tr, field(xml, "callID"), field(xml, "request"));
            case PjsipLib.GETAUDIO: return codecs(tr, "AudioSettings", "audioCodecs");
            case PjsipLib.GETVIDEO: return codecs(tr, "VideoSettings", "videoCodecs");
            case PjsipLib.MUTE:
            case PjsipLib.DIALDTMF:
                Call c = calls.get(field(xml, "callID"));
                if (c == null) return -ENOENT;
                if (id == PjsipLib.MUTE) c.muted = "true".equals(field(xml, "mute"));
                else c.digits += field(xml, "digits") == null ? "" : field(xml, "digits");
                return 0;
            case PjsipLib.RELEASE:
                calls.clear();
                return 0;
            case PjsipLib.DNS_SUBMIT:
                return -ENOSYS;
            default:
                // SETAUDIO, SETVIDEO, UPDATE, INTEND, FEEDBACKCALLSTATE, SET_ZRTP, PREPARE_BACKGROUND,
                // (UN)SUBSCRIBE*, the handover statistics (hocis, 61..73): accepted, nothing to do
                return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // the far ends, for tests and the runner

    /** A call from number from (display name name) arrives; returns its call ID. */
    public static synchronized String placeIncomingCall(String from, String name) {
        Call c = newCall(from, false);
        c.state = "Offered";
        c.name = name == null ? "" : name;
        send(null, Mask.CALL, "<IncomingCallEvent>" + el("callID", c.id) + el("originatingNumber", from)
                + el("originatingDisplayName", name == null ? "" : name) + el("videoRemote", "0")
                + "</IncomingCallEvent>");
        return c.id;
    }

    /** The far end of a ringing outgoing call answers it. */
    public static synchronized boolean farEndAnswer(String callIdOrNumber) {
        Call c = find(callIdOrNumber);
        if (c == null || !c.outgoing || !"Delivered".equals(c.state)) return false;
        state(c, "Established", null);
        return true;
    }

    /** The far end hangs up (or withdraws its offered call). */
    public static synchronized boolean farEndHangup(String callIdOrNumber) {
        Call c = find(callIdOrNumber);
        if (c == null) return false;
        clear(c, "normal");
        return true;
    }

    /** The far end sends DTMF digits. */
    public static synchronized boolean farEndDigits(String callIdOrNumber, String digits) {
        Call c = find(callIdOrNumber);
        if (c == null) return false;
        send(c.owner, Mask.CALL, "<DigitsEvent>" + el("callID", c.id) + el("digits", digits) + "</DigitsEvent>");
        return true;
    }

    /** Whether the account is registered (until a registration with expires 0). */
    public static synchronized boolean registered() {
        return registered;
    }

    /** Whether the call is being recorded. */
    public static synchronized boolean recording(String callId) {
        Call c = calls.get(callId);
        return c != null && c.recorder != null;
    }

    /** The calls the engine holds now. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls.values());
    }

    /** The far ends, from the runner: incoming NUMBER [NAME] | answer X | hangup X | digits X DIGITS. */
    public static void main(String[] args) {
        String cmd = args.length > 0 ? args[0] : "";
        String x = args.length > 1 ? args[1] : "";
        boolean ok;
        switch (cmd) {
            case "incoming":
                String name = String.join(" ", Arrays.asList(args).subList(Math.min(2, args.length), args.length));
                ok = !x.isEmpty() && lib != null;
                if (ok) System.out.println("  incoming call " + placeIncomingCall(x, name));
                break;
            case "answer": ok = farEndAnswer(x); break;
            case "hangup": ok = farEndHangup(x); break;
            case "digits": ok = args.length > 2 && farEndDigits(x, args[2]); break;
            default: ok = false;
        }
        if (!ok) System.out.println("  voip engine: nothing done for " + String.join(" ", args)
                + " (calls: " + calls().size() + (lib == null ? ", engine not started" : "") + ")");
    }

    // ---------------------------------------------------------------------------------------

    private enum Mask { REG, CALL }

    private static int register(String expires) {
        String exp = expires == null ? "600" : expires;
        long secs = Long.parseLong(exp);
        registered = secs > 0;
        // the app wakes up shortly before the registration runs out
        String wake = String.valueOf(Math.max(0, secs * 1000 - 60000));
        send(null, Mask.REG, "<RegistrationEvent>" + el("status", "200") + el("expires", exp)
                + el("msToWakeup", secs == 0 ? "0" : wake) + el("tlsActive", "false") + "</RegistrationEvent>");
        return 0;
    }

    private static int makeCall(Transaction tr, String xml) {
        String to = number(field(xml, "destinationUri"));
        if (to == null || to.isEmpty()) return -EINVAL;
        Call c = newCall(to, true);
        c.owner = tr;
        c.state = "Initiated";
        for (String conf : list("conferences")) if (conf.startsWith(to + "=")) c.sessionKey = conf.substring(to.length() + 1);
        state(c, "Initiated", null);
        later(ms("ringAfterMs", 200), () -> {
            if (!"Initiated".equals(c.state)) return;
            if (listed("busy", to)) clear(c, "busy");
            else if (listed("notFound", to)) clear(c, "404");
            else {
                state(c, "Delivered", null);
                c.farEndAnswers = !listed("noAnswer", to);
                later(ms("answerAfterMs", 1500), () -> {
                    if ("Delivered".equals(c.state) && c.farEndAnswers) state(c, "Established", null);
                });
            }
        });
        return 0;
    }

    private static int answer(Transaction tr, String id) {
        Call c = calls.get(id);
        if (c == null || c.outgoing || !"Offered".equals(c.state)) return -ENOENT;
        c.owner = tr;
        state(c, "Established", null);
        return 0;
    }

    private static int hangup(String id, String sipStatus) {
        Call c = calls.get(id);
        if (c == null) return -ENOENT;
        String cause = "normal";
        if (sipStatus != null && sipStatus.startsWith("603")) cause = "Decline";
        else if (sipStatus != null && sipStatus.startsWith("486")) cause = "Busy Here";
        clear(c, cause);
        return 0;
    }

    private static int hold(String id, boolean hold) {
        Call c = calls.get(id);
        if (c == null || !"Established".equals(c.state) && !"Held".equals(c.state)) return -ENOENT;
        if (hold) {
            c.state = "Held";
            send(c.owner, Mask.CALL, event(c, "Held", null, el("holdingNumber", user)));
        } else {
            c.state = "Established";
            send(c.owner, Mask.CALL, event(c, "Retrieved", null, el("retrievingNumber", user)));
        }
        return 0;
    }

    // blind transfer: the far end is sent on to the number; this call ends
    private static int transfer(Transaction tr, String id, String to) {
        Call c = calls.get(id);
        if (c == null) return -ENOENT;
        if (to == null || to.isEmpty()) return -EINVAL;
        later(100, () -> {
            if (listed("busy", to) || listed("notFound", to)) {
                send(tr, null, done(c, listed("busy", to) ? "486 Busy Here" : "404 Not Found"));
                return;
            }
            send(c.owner, Mask.CALL, event(c, "Transferred", null, el("transferredTo", to)));
            send(tr, null, done(c, "200 OK"));
            clear(c, "singleStepTransfer");
        });
        return 0;
    }

    // attended transfer: the far ends of the two calls are joined; both calls end here
    private static int transferReplaces(Transaction tr, String id, String heldId) {
        Call c = calls.get(id);
        Call h = calls.get(heldId);
        if (c == null || h == null) return -ENOENT;
        later(100, () -> {
            send(c.owner, Mask.CALL, event(c, "Transferred", null, ""));
            send(tr, null, done(c, "200 OK"));
            clear(c, "transferred");
            clear(h, "transferred");
        });
        return 0;
    }

    private static int sipRequest(Transaction tr, String id, String request) {
        Call c = calls.get(id);
        if (c == null) return -ENOENT;
        if ("startRecording".equals(request)) {
            c.recorder = tr;
            send(tr, null, "<RecordingEvent>" + el("callID", c.id) + el("state", "RecordingActive") + "</RecordingEvent>");
            return 0;
        }
        if ("stopRecording".equals(request)) {
            c.recorder = null;
            return 0;
        }
        return -EINVAL;
    }

    private static int codecs(Transaction tr, String root, String key) {
        StringBuilder b = new StringBuilder("<" + root + "><codecs>");
        for (String codec : list(key)) b.append(el("enabledCodec", codec));
        send(tr, null, b.append("</codecs></").append(root).append(">").toString());
        return 0;
    }

    private static void clear(Call c, String cause) {
        if (calls.remove(c.id) == null) return;
        Transaction rec = c.recorder;
        c.recorder = null;
        if (rec != null) send(rec, null, "<RecordingEvent>" + el("callID", c.id) + el("state", "RecordingStopped")
                + el("cause", "Recorded call cleared") + "</RecordingEvent>");
        c.state = "ConnectionCleared";
        send(c.owner, Mask.CALL, event(c, "ConnectionCleared", cause, ""));
        logCall(c);
    }

    // the entry of the ended call in the PBX's call log (duration 0: not answered)
    private static void logCall(Call c) {
        PbxServer pbx = PbxServer.get();
        if (pbx == null) return;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", c.id + "-" + c.created);
        e.put("callType", "VOICE");
        e.put("callStart", Instant.ofEpochMilli(c.created).toString());
        e.put("duration", c.answered == 0 ? 0 : Math.max(1, (System.currentTimeMillis() - c.answered) / 1000));
        e.put("direction", c.outgoing ? "OUTGOING" : "INCOMING");
        e.put("status", 0);
        e.put("callPartyNumber", c.peer);
        e.put("callPartyDialNumber", c.peer);
        e.put("callPartyName", c.name);
        e.put("seen", false);
        pbx.data().addCallLog(user, e);
    }

    private static void state(Call c, String state, String cause) {
        c.state = state;
        if ("Established".equals(state) && c.answered == 0) c.answered = System.currentTimeMillis();
        send(c.owner, Mask.CALL, event(c, state, cause, ""));
    }

    private static String event(Call c, String state, String cause, String extra) {
        String me = user;
        return "<CallStateEvent>" + el("callID", c.id) + el("state", state)
                + el("callDirection", c.outgoing ? "outbound" : "inbound")
                + el("originatingNumber", c.outgoing ? me : c.peer)
                + (c.outgoing ? el("destinationNumber", c.peer) : "")
                + (cause == null ? "" : el("cause", cause))
                + (c.sessionKey == null ? "" : "<collaboration>" + el("sessionKey", c.sessionKey) + "</collaboration>")
                + extra + "</CallStateEvent>";
    }

    private static String done(Call c, String sipStatus) {
        return "<RequestDone>" + el("callID", c.id) + el("sipStatus", sipStatus) + "</RequestDone>";
    }

    // to the owning transaction (reply path), or to the listeners of the mask
    private static void send(Transaction owner, Mask mask, String xml) {
        final PjsipLib l = lib;
        final Association as = assoc;
        if (l == null || as == null) return;
        later(0, () -> {
            if (owner != null) l.distribute(as, owner, xml);
            else if (mask == Mask.REG) l.distribute(as, PjsipLib.PASS_REG_RESP, xml);
            else l.distribute(as, PjsipLib.PASS_CALL_STATE, xml);
        });
    }

    private static void later(long ms, Runnable r) {
        // one thread, in order: events leave in the order they were raised
        timer.schedule(() -> {
            synchronized (Engine.class) {
                r.run();
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    private static Call newCall(String peer, boolean outgoing) {
        Call c = new Call("voip-" + (nextCall++), peer, outgoing);
        calls.put(c.id, c);
        return c;
    }

    private static Call find(String callIdOrNumber) {
        Call c = calls.get(callIdOrNumber);
        if (c != null) return c;
        for (Call x : calls.values()) if (x.peer.equals(callIdOrNumber)) return x;
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // data and XML

    private static void loadData() {
        String path = System.getProperty("stubs.voip.data", "stubs/servers/stubs/voip/voip-data.properties");
        data.clear();
        try (InputStream in = new FileInputStream(path)) {
            data.load(in);
        } catch (IOException e) {
            System.err.println("voip engine stand-in: no data file " + path + ": far ends answer");
        }
    }

    private static long ms(String key, long dflt) {
        try {
            return Long.parseLong(data.getProperty(key, String.valueOf(dflt)).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (String s : Arrays.asList(data.getProperty(key, "").split(","))) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static boolean listed(String key, String number) {
        return list(key).contains(number);
    }

    // "sip:123@domain" -> "123"
    private static String number(String uri) {
        if (uri == null) return null;
        String s = uri.replaceFirst("^sips?:", "");
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : s;
    }

    // text of the first <name>...</name> of the parameter XML
    private static String field(String xml, String name) {
        if (xml == null) return null;
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? unescape(m.group(1).trim()) : null;
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + escape(text == null ? "" : text) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
