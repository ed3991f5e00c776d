/*
 * Lua submit function that sends a request tree either as a REST call over HTTP or as a message on
 * a web socket, chosen by the element name of the request. Both paths read the server and
 * identification tables from the first argument, the transaction from the second and the request
 * from the third. They build the URL, extra headers and JSON body and register response buffers on
 * the transaction. They then hand the work to an HttpThread or a PalWebSocketClient without
 * waiting for the answer. A persistent 401 on the association turns every submit into a local
 * authentication error response.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class SubmitFunction extends ThreeArgFunction
{
    private static final String CRLF = "\r\n";

    private HttpLog     log = HttpLog.getInstance();

    @Override
    public LuaValue call(LuaValue t1, LuaValue t2, LuaValue t3)
    {
        // Arguments are type-checked up front, so a wrong argument fails before anything is sent.
        t1.checktable();
        Transaction    t = (Transaction)t2.checktable();
        LuaXmlTable    req = (LuaXmlTable)t3.checktable();

        // After a persistent 401 no request is sent. If the request names a method, a synthetic
        // 401 with body USER_AUTHENTICATION_ERROR is run through an HttpErrorBuffer for that
        // method at once; -13 is returned either way.
        if (t.getAssociation().getPersistentRestError() == 401)
        {
            LuaValue v = LuaXmlTable.getChild(req, "method");

            if (v != null && ! v.isnil())
            {
                String respmeth = v.tojstring();
                HttpErrorBuffer b = new HttpErrorBuffer(t, respmeth);
                String errhdr = "HTTP/1.1 401 Unauthorized" + CRLF;
                String errbody = "USER_AUTHENTICATION_ERROR" + CRLF;

                b.setHeader(errhdr);
                b.setContent(errbody);
                b.processBuffer(t.getAssociation(), t);
            }
            return LuaValue.valueOf(-13);
        }

        String        reqkind;
        // The request kind is the element name of the request table.
        reqkind = req.getName().tojstring();
        int            res = 0;

        // An exception in either submitter is logged and the call returns 0, the same value as a
        // successful start; only an unknown request kind returns -1.
        if ("RESTrequest".equals(reqkind))
        {
            try
            {
                log.deb("teles_c5_submit_rest_request...");
                res = teles_c5_submit_rest_request(t1, t2, t3);
            }
            catch (Exception e)
            {
                HttpLog.getInstance().err("teles_c5_submit_rest_request:", e);
            }
            return LuaValue.valueOf(res);
        }
        else if ("WebSocketrequest".equals(reqkind))
        {
            try
            {
                res = teles_c5_submit_websocket(t1, t2, t3);
            }
            catch (Exception e)
            {
                log.err("teles_c5_submit_websocket:", e);
            }
            return LuaValue.valueOf(res);
        }
        else
        {
            log.err("teles_c5.submit: Unsupported request kind "
                    + (reqkind == null ? "NULL" : reqkind));
        }
        return LuaValue.valueOf(-1);
    }

    /**
     * Appends header lines to headers. First comes the text of each request child whose name
     * starts with "arg", in document order and unchanged, so it must already be a full line such
     * as "Accept: application/json". Then comes a User-Agent line from identification/useragent.
     */
    private static void addRestExtraHeaders(LuaTable assoc, LuaTable req,
            List<String> headers)
    {
        LuaValue    child;

        /*
         * copy the arguments
         * Additional headers are given as <arg...> elements of the request.
         */
        child = LuaXmlTable.getFirstChild(req);
        while (child != null && !child.isnil())
        {
            if (child.istable())
            {
                LuaXmlTable ch = (LuaXmlTable)child.checktable();
                LuaValue name = ch.getName();

                if (name.tojstring().startsWith("arg"))
                {
                    String tmp = ch.getText().tojstring();

                    headers.add(tmp);
                }
            }
            child = LuaXmlTable.getNextChild(req, child);
        }

        /*
         * copy the user agent
         */
        LuaTable identif;

        // The association table must contain an identification table; checktable throws otherwise.
        identif = LuaXmlTable.getChild(assoc, "identification").checktable();
        child = LuaXmlTable.getChild(identif, "useragent");
        if (child != null && ! child.isnil())
        {
            headers.add("User-Agent: " + child.tojstring());
        }
    }

    /*
     * Submits a REST request (t1 = table with server and identification,
     * t2 = transaction, t3 = request).
     */
    private int teles_c5_submit_rest_request(final LuaValue t1,
            final LuaValue t2, final LuaValue t3)
    {
        LuaTable t = t1.checktable();

        LuaXmlTable req = (LuaXmlTable)t3.checktable();

        LuaTable    server;

        server = LuaXmlTable.getChild(t, "server").checktable();

        LuaValue    v, restServer, restServerPort, restServerUrl;
        LuaTable    tmpServersc = server;
        int            port = 443;
        String        addr = null;

        restServer = LuaXmlTable.getChild(server, "restServer");
        restServerPort = LuaXmlTable.getChild(server, "restServerPort");
        restServerUrl = LuaXmlTable.getChild(server, "restServerUrl");

        String        urlstr;

        v = LuaXmlTable.getChild(req, "restServerUrl");
        /*
         * The restServerUrl in the request overrides any server definition
         */
        if (v != null && ! v.isnil())
        {
            // restServerUrl2 and restServer2 are then also looked up in the request rather than
            // the server table.
            tmpServersc = req;
            restServerUrl = v;
            try
            {
                String protocol;
                URL url = new URL(v.tojstring());

                port = url.getPort();
                protocol = url.getProtocol();
                addr = url.getHost();
                log.deb("requrl addr " + addr);
                if (port <= 0)
                {
                    if ("https".equals(protocol))
                    {
                        port = 443;
                        log.deb("requrl " + protocol + " port 443");
                    }
                    else if ("http".equals(protocol))
                    {
                        port = 80;
                        log.deb("requrl " + protocol + " port 80");
                    }
                    else
                        port = 443;
                }
                else
                    log.deb("requrl port " + port);
            }
            catch (Exception e)
            {
                log.err("submit_rest", e);
            }
        }
        else
        {
            // Without a request URL, host and port come from restServer and restServerPort; the
            // port stays 443 if absent.
            if (restServer != null && !restServer.isnil())
                addr = restServer.tojstring();
            if (restServerPort != null && !restServerPort.isnil())
                port = Integer.parseInt(restServerPort.tojstring());
        }

        if (restServerUrl != null)
        {
            urlstr = restServerUrl.tojstring();
            if (!urlstr.endsWith("/"))
                urlstr += "/";
            log.deb("submit_rest: " + urlstr);
        }
        else
        {
            urlstr = "http://127.0.0.1/SIPManagement/rest/v1/";
        }

        String path = "";

        v = LuaXmlTable.getChild(req, "path");
        if (v != null && !v.isnil())
        {
            path = encodeUrl(v.tojstring());
            log.deb("submit_rest: " + urlstr + path);
        }

        ConnectParams    param = new ConnectParams();

        // A restServerUrl2 adds a second URL; both final URLs, each with the path, go into
        // altServerUrls with the first choice at index 0.
        v = LuaXmlTable.getChild(tmpServersc, "restServerUrl2");

        LuaValue firstUrl = LuaXmlTable.getChild(server, "restServerFirst");

        if (v != null)
        {
            String altUrl = v.tojstring();

            if (!altUrl.endsWith("/"))
                altUrl += "/";
            // restServerFirst "2", always read from the server table, makes the second URL
            // primary. addr then comes from restServer2 or becomes null, and the swapped urlstr is
            // what gets verified and requested.
            if (firstUrl != null && !firstUrl.isnil() &&
                "2".equals(firstUrl.tojstring()))
            {
                // swap the top-level URLs
                LuaValue v2 = LuaXmlTable.getChild(tmpServersc, "restServer2");

                if (v2 != null && ! v2.isnil())
                    addr = v2.tojstring();
                else
                    addr = null;
                log.deb("first url#2: " + altUrl);
                String swap = urlstr; urlstr = altUrl; altUrl = swap;
            }
            param.altServerUrls = new String[2];
            param.altServerUrls[0] = urlstr + path;
            param.altServerUrls[1] = altUrl + path;
            log.deb("submit_rest: " + altUrl);
        }

        // Same mode letters as in ssloptions; the FQDN check uses urlstr after any swap.
        v = LuaXmlTable.getChild(server, "restServerCert");
        if (v != null)
        {
            char m = '0';
            String mode = v.tojstring();

            if (mode.length() > 0)
                m = mode.charAt(0);

            if ("Mm".indexOf(m) >= 0)
                param.verifyServer = true;
            else if ("Ff0".indexOf(m) >= 0)
                param.verifyServer = false;
            else
            {
                param.verifyServerIfFQDN(urlstr);
            }
        }

        LuaTable    identification;

        identification =
            LuaXmlTable.getChild(t, "identification").checktable();
        v = LuaXmlTable.getChild(identification, "ClientCertificates");
        if (v != null)
            param.clientCertificates = v.tojstring();
        v = LuaXmlTable.getChild(identification, "ClientPrivateKey");
        if (v != null)
            param.clientCertKey = v.tojstring();

        String        method;
        // The request must have a method element; its text is the HTTP method and also names the
        // response.
        v = LuaXmlTable.getChild(req, "method");
        method = v.tojstring();

        List<String>    rh = new ArrayList<String>();

        addRestExtraHeaders(t, req, rh);
        // httpConnectionHeader comes after the arg and User-Agent lines, as "Connection:" plus its
        // value with no space between.
        if ((v = LuaXmlTable.getChild(server, "httpConnectionHeader"))
            != null && ! v.isnil())
        {
            rh.add("Connection:" + v.tojstring());
        }

        String[]    extraheaders = rh.toArray(new String[0]);

        byte[]        body = null;

        // Only PUT and POST carry a body: the JSON encoding of the data table plus CRLF, as UTF-8.
        // Other methods send none even when data is present.
        if ("PUT".equals(method) || "POST".equals(method))
        {
            /*
             * Create the body
             */
            v = LuaXmlTable.getChild(req, "data");

            if (v != null && v.istable())
            {
                LuaTable tbl = v.checktable();
                String txt = LuaJsonTable.encodeJsonValue(tbl, 0);

                txt += CRLF;
                try
                    { body = txt.getBytes("UTF-8"); }
                catch (UnsupportedEncodingException e)
                    { e.printStackTrace(); }

                log.deb("Body = " + txt);
            }
        }

        // chunkSize is 0 when absent or invalid.
        int chunk_size = get_chunk_size(req);

        String dataFile = get_request_string(req, "dataFile");
        String dataTag = get_request_string(req, "dataTag");

        /*
         * Register the response template and start the request
         */
        LuaTable        result_receiver = t1.checktable();
        Transaction        tr = (Transaction)t2.checktable();
    
        RestResponseBuffer    respmessage =
            new RestResponseBuffer(tr, method);

        // The response template is registered on the transaction before the thread is started.
        tr.setResponseTemplate(respmessage);

        HttpThread    h;
        RestHttpResponseStream s;

        // Giving both dataFile and dataTag selects the stream constructor that takes them, and the
        // chunk size is then not passed on.
        if (dataFile != null && dataTag != null)
            s = new RestHttpResponseStream(result_receiver, tr, method,
                    dataFile, dataTag);
        else
            s = new RestHttpResponseStream(result_receiver, tr, method,
                    chunk_size);

        h = new HttpThread(addr, port, param, method, urlstr + path,
                    extraheaders, body, s);
        h.start();
        // Returns 0 once the thread is started, without waiting for the response.
        return 0;
    }

    /*
     * Submits a WebSocket request (t1 = table with server and
     * identification, t2 = transaction, t3 = request).
     */
    private int teles_c5_submit_websocket(final LuaValue t1,
            final LuaValue t2, final LuaValue t3)
    {
        LuaTable t = t1.checktable();

        LuaTable    server;

        server = LuaXmlTable.getChild(t, "server").checktable();

        LuaValue    url, host, port, ru;
        // Host and port default to restServer and restServerPort, with port 443 when neither gives
        // one.
        int        iport = 443;
        String    addr = null;
        String    urlstr = null;

        url = LuaXmlTable.getChild(server, "wsServerUrl");
        host = LuaXmlTable.getChild(server, "restServer");
        port = LuaXmlTable.getChild(server, "restServerPort");
        ru = LuaXmlTable.getChild(server, "restServerUrl");

        if (host != null && !host.isnil())
            addr = host.tojstring();
        if (port != null && !port.isnil())
            iport = Integer.parseInt(port.tojstring());

        // wsServerUrl overrides them: its host is resolved to an IP address text. The port is the
        // explicit one, else 80 for ws and 443 for wss, and any other scheme keeps the earlier
        // port. Errors are logged and keep the earlier values.
        if (url != null && !url.isnil())
        {
            try
            {
                urlstr = url.tojstring();
                log.deb("submit_websocket: wsurl " + urlstr);
                URI    u = new URI(urlstr);

                addr = InetAddress.getByName(u.getHost()).getHostAddress();
                if (u.getPort() > 0)
                    iport = u.getPort();
                else if ("ws".equals(u.getScheme()))
                    iport = 80;
                else if ("wss".equals(u.getScheme()))
                    iport = 443;
            }
            catch (Exception e)
            {
                log.err("submit_websocket", e);
            }
        }
        else if (ru != null)
        {
            urlstr = ru.tojstring();
            urlstr = urlstr.replaceAll("^http", "ws");
            urlstr = urlstr.replaceAll("rest/v.*$", "websocket");
            log.deb("submit_websocket: " + urlstr);
        }
        else
        {
            urlstr = "ws://127.0.0.1/SIPManagement/websocket";
        }

        LuaXmlTable req = (LuaXmlTable)t3.checktable();
        LuaValue v;
        String path = "";

        v = LuaXmlTable.getChild(req, "path");
        if (v != null && !v.isnil())
        {
            path = encodeUrl(v.tojstring());
        }
        // A slash is inserted only for a non-empty path that is not a query. "events" gives
        // ".../websocket/events" but "?id=1" gives ".../websocket?id=1", since encodeUrl leaves
        // "?" and "=" as they are.
        if (path.length() > 0 && !urlstr.endsWith("/") &&
            !path.startsWith("?"))
        {
            urlstr += "/";
        }

        String        method;
        v = LuaXmlTable.getChild(req, "method");
        method = v.tojstring();

        List<String>    rh = new ArrayList<String>();

        addRestExtraHeaders(t, req, rh);

        String[]    extraheaders = rh.toArray(new String[0]);
        // The body is always a string, empty when the request has no data table, and it is used
        // for every method, not only PUT or POST.
        String        body = "";

        v = LuaXmlTable.getChild(req, "data");

        if (v != null && v.istable())
        {
            LuaTable tbl = v.checktable();

            body = LuaJsonTable.encodeJsonValue(tbl, 0);
            body += CRLF;
            log.deb("Body = " + body);
        }

        /*
         * Reuse an open connection of the transaction
         */
        t1.checktable();
        Transaction        tr = (Transaction)t2.checktable();

        try
        {
            // An open connection is reused only when the event template is a WebSocketEventBuffer
            // whose connection is connected. Then PING maps to ping, CLOSE to close and any other
            // method to send, and the headers and URL built above go unused.
            TransportBuffer tb = tr.getEventTemplate();
    
            if (tb != null && tb instanceof WebSocketEventBuffer)
            {
                WebSocketEventBuffer eb = (WebSocketEventBuffer)tb;
                PalWebSocketClient con = eb.getConnection();
    
                if (con != null && con.isConnected())
                {
                    if ("PING".equals(method))
                        con.ping(body);
                    else if ("CLOSE".equals(method))
                        con.close(body);
                    else
                        con.send(body);
                    return 0;
                }
            }
        }
        catch (Exception e)
        {
            // A failure here is logged and falls through to opening a new connection.
            log.err("teles_c5_submit_websocket", e);
        }

        /*
         * Create a new connection
         */
        try
        {
            PalWebSocketClient    con;

            con = new PalWebSocketClient(tr, addr, iport,
                urlstr + path, extraheaders, body);
            // Both templates are set before connect() is called; the event template keeps the
            // connection so the reuse check above can find it on the next submit.
            tr.setResponseTemplate(new RestResponseBuffer(tr, "GET"));
            tr.setEventTemplate(new WebSocketEventBuffer(tr, con));
            log.deb("submit_websocket: connect " + urlstr + path);
            con.connect();
        }
        catch (Exception e)
        {
            log.err("teles_c5_submit_websocket", e);
        }
        // Returns 0 whether or not connecting succeeded.
        return 0;
    }

    /**
     * Reads chunkSize as a decimal integer; an absent, empty or unparsable value gives 0, the last
     * case with a log entry.
     */
    private int get_chunk_size(LuaTable req)
    {
        LuaValue v = LuaXmlTable.getChild(req, "chunkSize");
        int chunk_size = 0;

        if (v != null)
        {
            try
            {
                String tmp = v.tojstring();

                if (tmp != null && tmp.length() > 0)
                {
                    chunk_size = Integer.parseInt(tmp);
                    log.info("submit: chunk size set to " + chunk_size);
                }
            }
            catch (Exception e)
            {
                log.err("submit_rest_request: chunk size", e);
            }
        }
        return chunk_size;
    }

    /**
     * Returns the text of the named request child, or null when getChild returns null.
     */
    private String get_request_string(LuaTable req, String tag)
    {
        String str = null;
        LuaValue v = LuaXmlTable.getChild(req, tag);
        if (v != null)
            str = v.tojstring();
        return str;
    }

    /**
     * Percent-encodes each character of ":@#[]!$'()*+,;" as "%" plus its lowercase hex code and
     * leaves all others, including "/", "?" and "=", unchanged, so "a:b(c)" becomes
     * "a%3ab%28c%29". All listed characters are printable ASCII, so each code has two digits.
     */
    private String encodeUrl(String url)
    {
        StringBuilder str = new StringBuilder();

        for (int i = 0; i < url.length(); i++)
        {
            char ch = url.charAt(i);
            int ind = ":@#[]!$'()*+,;".indexOf(ch);

            if (ind != -1)
            {
                str.append("%" + Integer.toHexString(
                    ":@#[]!$'()*+,;".charAt(ind)));
            }
            else
                str.append(ch);
        }
        return str.toString();
    }
}
