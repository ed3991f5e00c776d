/*
 * Wraps the children of a Lua XML table in an ECMA-323 CSTA document and sends it as a SIP request
 * for a transaction, returning the send result to Lua. The association's current PalConnection is
 * reused when it reports no network change. Otherwise, for INVITE on an attached association only,
 * a new connection is built from the association's server and identification settings. Targets
 * come from NAPTR and SRV lookups, or from SRV records built from the configured servers, and are
 * tried one address at a time. The first connection that sends successfully is stored on the
 * association.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;
import SelbeBex.dns.DNSClient;
import SelbeBex.dns.NAPTR_Record;
import SelbeBex.dns.SRV_Record;
import SelbeBex.logging.CstaLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class SubmitFunction extends VarArgFunction {
    CstaLog log = CstaLog.getInstance();

    public static int CSTA_SIP_INVITE = 1;
    public static int CSTA_SIP_INFO = 2;
    public static int CSTA_SIP_BYE = 3;

    public SubmitFunction() {
    }

    /**
     * Produces the XML declaration and opening root tag in the ECMA-323 ed3 namespace; cstaFooter
     * closes the same element.
     */
    private static final String cstaHeader(String rootelem) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "\r\n<" + rootelem
            + " xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\" >";
    }

    private static final String cstaFooter(String rootelem) {
        return "</" + rootelem + ">\r\n";
    }

    private static final String CRLF = "\r\n";

    /** The SIP port for a server given without one: 5061 for TLS, else 5060. */
    private static String defaultSipPort(String transport) {
        return "tls".equalsIgnoreCase(transport) ? "5061" : "5060";
    }

    /**
     * Arguments are the association config table, the transaction (a Lua table cast to
     * Transaction), the XML payload table and an optional SIP method name. The result is the send
     * result, -2 when a non-INVITE finds no usable connection, or -1 on failure.
     */
    public Varargs invoke(Varargs args) {
        LuaTable assoc = args.checktable(1);
        Transaction xact = (Transaction) args.checktable(2);

        LuaTable ptxml = args.checktable(3);

        String verbArg = "INFO";
        // If the fourth argument cannot be converted, the error is logged and the method stays
        // INFO.
        if (args.narg() >= 4) {
            try {
                verbArg = args.tojstring(4);
            } catch (Exception e) {
                log.err("submit function:", e);
            }
        }

        String xmlstr = "";

        String rootelem = LuaXmlTable.getName(ptxml).tojstring();

        Association assoc_object = xact.getAssociation();
        PalConnection con;

        {
            PalTransport con_trans = assoc_object.getTransport();
            // Only a PalConnection can send here; any other transport type counts as no connection
            // and leads to the reconnect path.
            con = (con_trans instanceof PalConnection)
                ? (PalConnection) con_trans
                : null;
        }
        int res = -1;

        // Set only once per transaction, so a template installed earlier is kept.
        if (xact.getResponseTemplate() == null)
            xact.setResponseTemplate(new CstaResponse(assoc, xact));

        // Only the children are encoded, each under its own name; the root element supplies just
        // the wrapper's name.
        for (LuaValue p = LuaXmlTable.getFirstChild(ptxml);
             p != null;
             p = LuaXmlTable.getNextChild(ptxml, p)) {
            if (p != null) {
                if (!p.isnil())
                    xmlstr += LuaXmlTable.encodeXml(p,
                        ((LuaXmlTable) p).getName().tojstring(), 0);

            }
        }

        // A payload with no children becomes a self-closing root element instead of an empty
        // open/close pair.
        if (xmlstr.length() == 0) {
            // empty element without children
            xmlstr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<" + rootelem
                + " xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\" />";
        } else {
            xmlstr = cstaHeader(rootelem)
                + "\r\n" + xmlstr
                + cstaFooter(rootelem);
        }
        log.info("In Submit :" + xmlstr);

        // Only 0 allows reuse; any other value, or -1 when there is no connection, skips straight
        // to the reconnect checks.
        int netchange = (con != null && con instanceof PalConnection)
            ? con.isNetworkChange()
            : -1;

        // A negative result or an exception does not return here; control falls through to the
        // reconnect path.
        if (con != null && netchange == 0) {
            log.deb("SubmitFunction: using existing transport.");

            try {
                res = -1;
                // Locking on the connection serializes sends from calls that share the
                // association's transport.
                synchronized(con) {
                    res = con.sendSipRequest(xact, xmlstr);
                }
            } catch (Exception e) {
                log.err("sendSipRequest exception", e);
                res = -1;
            }

            if (res >= 0) {
                log.deb("Submit : done.");
                return LuaValue.varargsOf(new LuaValue[]{LuaValue
                        .valueOf(res)});
            }
        }

        // Only INVITE may open a new transport; every other method reports -2 as not connected.
        if (!"INVITE".equals(verbArg)) {
            log.deb("Submit : not connected, method "+verbArg+".");
            return LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(-2)});
        }

        if (assoc_object.isDetached()) {
            log.warn("SubmitFunction: NOT re-creating transport for detached association");
            return LuaValue.varargsOf(new LuaValue[]{
                 LuaValue.valueOf(-1)});
        }
        log.info("SubmitFunction: creating transport ...");

        // Each setting is read from assoc.server; a missing one comes back as null.
        String server = getAssocString(assoc, "server", "cstaServer");
        String server2 = getAssocString(assoc, "server", "cstaServer2");
        String serverport = getAssocString(assoc, "server", "cstaServerPort");
        String transport = getAssocString(assoc, "server", "cstaTransport");
        String serverNAPTR = getAssocString(assoc, "server", "cstaServerNAPTR");
        String serverSRV = getAssocString(assoc, "server", "cstaServerSRV");
        String serverFirst = getAssocString(assoc, "server", "cstaServerFirst");

        if (transport == null)
            transport = "tcp";

        // A transport value containing ':' is taken as a complete URI. Otherwise one is built from
        // server, else the NAPTR name, else the SRV name; for example "pbx", "5060", "tcp" gives
        // "sip:pbx:5060;transport=tcp".
        String transportUri = transport.contains(":")
            ? transport
            : formatTransportUri(server != null
                ? server
                : (serverNAPTR != null ? serverNAPTR : serverSRV),
                serverport,
                transport);

        // The first NAPTR record whose service is SIP+D2T (SIP over TCP) supplies the SRV name,
        // replacing any configured cstaServerSRV.
        if (serverNAPTR != null && !serverNAPTR.isEmpty()) {
            NAPTR_Record[] naptr = DNSClient.getInstance().resolveNAPTR(serverNAPTR);
            for (NAPTR_Record r : naptr) {
                if ("SIP+D2T".equalsIgnoreCase(r.service)) {
                    serverSRV = r.replacement;
                    break;
                }
            }
        }

        SRV_Record[] srvrecs = serverSRV != null && !serverSRV.isEmpty()
            ? DNSClient.getInstance().resolveSRV(serverSRV)
            : null;

        // Order of choice: SRV records from DNS, then two built records for server and server2,
        // then one for server. A server starting with a digit, such as an IPv4 literal, gets no
        // record and goes to the direct connection below.
        if (srvrecs != null && srvrecs.length > 0) {
            log.deb("sipcsta submit: got SRV recs from DNS");
        } else if (server2 != null && !server2.isEmpty()) {
            // no SRV data from DNS, using fake SRVs from main&secondary servers
            srvrecs = new SRV_Record[2];
            addFakeSrv(srvrecs, 0, server, serverport);
            addFakeSrv(srvrecs, 1, server2, serverport);
        } else if (server != null && !server.isEmpty()
                && !Character.isDigit(server.charAt(0))) {
            // no SRV data from DNS, using main server
            srvrecs = new SRV_Record[1];
            addFakeSrv(srvrecs, 0, server, serverport);
        }

        // cstaServerFirst is 1-based. For n = 2 with two records, srvrecs[1] and srvrecs[0] swap,
        // so the second server is tried first. n = 1 or n beyond the array only logs, and a
        // non-numeric value is caught and logged.
        if (srvrecs != null && serverFirst != null && !serverFirst.isEmpty()) try {
            // move sortorder #n to first place
            int n = Integer.parseInt(serverFirst);
            if (n >= 2 && srvrecs.length >= n) {
                int x = n - 1;
                if (srvrecs[x] != null) {
                    SRV_Record tmp_rec = srvrecs[x];
                    srvrecs[x] = srvrecs[0];
                    srvrecs[0] = tmp_rec;
                    log.warn("Trying first #" + n + ": " + tmp_rec);
                } else {
                    log.err("srvrecs[#" + n + "] == null");
                }
            } else {
                log.info("Trying first #" + n + ": " + srvrecs[0]);
            }
        } catch (Exception e) {
            log.err("cstaServerFirst(" + serverFirst + "):", e);
        }

        // extract username and domain for FROM
        String user = getAssocString(assoc, "identification", "username");
        String realm = getAssocString(assoc, "identification", "domain");
        String password = getAssocString(assoc, "identification", "password");

        // extract optional sip authentication credentials
        String auser = getAssocString(assoc, "identification", "authname");
        // Authentication falls back to the identification username, and authpassword overrides the
        // plain password.
        if (auser == null)
            auser = user;
        String apass = getAssocString(assoc, "identification", "authpassword");
        if (apass != null)
            password = apass;
        // Provisioning applies only when that section is a table. It overrides user and realm
        // after auser has been set, so the auth name stays the identification username unless
        // authname is given.
        if (isAssocSectionPresent(assoc, "provisioning")) {
            String optnum = getAssocString(assoc, "provisioning", "MainNumber");
            if (optnum != null)
                user = optnum;
            String optdom = getAssocString(assoc, "provisioning", "domainName");
            if (optdom != null)
                realm = optdom;
        }
        String useragent = getAssocString(assoc, "identification", "useragent");

        // Addresses per record are the record's IPv4 and IPv6 entries. Without those, all
        // addresses from resolving the host are used, and as a last resort the host string itself.
        if (srvrecs != null && srvrecs.length > 0) {
            for (SRV_Record srv: srvrecs) {
                List<String> ips = new ArrayList<String>(4);
                if (srv.ipv4address != null)
                    ips.add(srv.ipv4address);
                if (srv.ipv6address != null)
                    ips.add(srv.ipv6address);
                if (ips.size() == 0) {
                    for (InetAddress ina : DNSClient.getInstance().getAllByName(srv.host))
                        ips.add(ina.getHostAddress());
                }
                if (ips.size() == 0)
                    ips.add(srv.host);

                // Port 0 means none given and falls back to 5060 or 5061. The URI names the
                // record's host while the connection targets each resolved ip.
                String srv_host_port = srv.port > 0 ? "" + srv.port : defaultSipPort(transport);
                String srv_host_trans = formatTransportUri(srv.host, srv_host_port, transport);
                // Each address gets a fresh connection. The first non-negative send stores it and
                // returns; an exception clears con and the next address is tried.
                for (String ip: ips) try {
                    log.deb("sipcsta: trying "+ ip +" to " + srv_host_trans);
                    con = new PalConnection(user, password, ip,
                        srv_host_port, srv_host_trans, realm, auser, useragent);
                    synchronized(con) {
                        res = con.sendSipRequest(xact, xmlstr);
                    }
                    if (res >= 0) {
                        assoc_object.setTransport(con);
                        log.info("Submit : done, with new transport: "+ con.toString()
                            + " using " + ip + " to " + srv_host_trans);
                        return LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(res)});
                    }
                } catch (Exception e) {
                    log.err("sipcsta PalConnection using " + ip + " to " + srv_host_trans, e);
                    con = null;
                }
                if (con != null && res >= 0)
                    break;
            }
        } else {
            // Without SRV candidates the configured server is contacted directly, with its
            // configured port or the transport's default.
            try {
                con = new PalConnection(user, password, server, serverport != null && !serverport.isEmpty()
                    ? serverport : defaultSipPort(transport),
                    transportUri, realm, auser, useragent);
                synchronized(con) {
                    res = con.sendSipRequest(xact, xmlstr);
                }
            } catch (Exception e) {
                log.err("sipcsta PalConnection using " + server + " to " + transportUri, e);
                con = null;
            }
        }

        log.deb("sipcsta SubmitFunction: transport created: "
            + (con == null ? "(null)" : con.toString()));
        // Runs even when con is null. After the SRV loop, con is the last connection whose send
        // returned negative, or null if that attempt threw.
        assoc_object.setTransport(con);
        // A non-null con returns res, which is negative when its send failed.
        if (con == null)
            return LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(-1)});

        log.deb("Submit : done, with new transport.");

        return LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(res)});
    }

    // converts host:port+type to sip URI
    private String formatTransportUri(String host, String port, String type) {
        host = host.contains(":") ? "[" + host + "]" : host; // guess that's ipv6
        String ip_port = port != null && !port.isEmpty() ? host + ":" + port : host;
        // TLS selects the sips scheme; for example "::1", "5061", "tls" gives
        // "sips:[::1]:5061;transport=tls".
        String srv_host_trans = "sip" + (type.equalsIgnoreCase("tls") ? "s" : "")
            + ":" + ip_port + ";transport=" + type;
        return srv_host_trans;
    }

    /**
     * Builds an SRV record whose name and target are the host. The port is parsed only when given,
     * otherwise it keeps the record's default.
     */
    private void addFakeSrv(SRV_Record[] srvs, int idx, String host, String port) {
        SRV_Record srv = new SRV_Record();
        srv.host = host;
        srv.name = host;
        if (port != null && !port.isEmpty())
            srv.port = Integer.parseInt(port);
        srvs[idx] = srv;
        log.deb("sipcsta submit: added " + srv);
    }

    /**
     * True only when the section exists and is a table. An exception is logged and yields false.
     */
    public boolean isAssocSectionPresent(LuaTable assoc, String sect) {
        boolean r = false;
        try {
            LuaValue value = LuaXmlTable.getChild(assoc, sect);
            if (value != null && !value.isnil())
                r = value.istable();
        } catch (Exception e) {
            log.err("assoc." + sect, e);
        }
        return r;
    }

    /**
     * Returns the text of assoc.sect.name, or null when it is absent. A missing section fails
     * inside the try and is logged, also giving null.
     */
    public String getAssocString(LuaTable assoc, String sect, String name) {
        String res = null;
        try {
            LuaValue key = LuaXmlTable.getChild(assoc, sect);
            LuaValue item = LuaXmlTable.getChild(key.checktable(), name);
            if (item != null && !item.isnil())
                res = LuaXmlTable.getTextString(item.checktable());
        } catch (Exception e) {
            log.err("assoc." + sect + "." + name, e);
        }
        return res;
    }
}
