/*
 * Turns a raw REST HTTP response, or a tree decoded earlier, into a Lua response tree and hands it
 * to the teles_c5 Lua script. The constructors fix the request method and, for the predecoded
 * variant, whether the result is only partial. processBuffer then sets method and resultCode
 * elements and scans the header lines for cookies, the location and the X-PAL headers. It decodes
 * the body as JSON, stores the tree on the transaction as "response" and finally calls
 * on_response. It clears the content and the predecoded tree once it has used them.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaValue;

/*****************************************************************************
 **
 **  Response buffer for REST requests. The header section is scanned for
 **  cookies, the server location and the PAL server headers. The body is
 **  decoded as JSON into the element "result". If that fails for a
 **  text/plain response that does not start like JSON, the body is
 **  inserted into the result tree as value of the element
 **  "plainTextResult".
 **
 */
public class RestResponseBuffer extends TransportBuffer
{
    /**
     * Name of the Lua library whose functions processBuffer calls.
     */
    private static final String LUALIB = "teles_c5";
    /**
     * HTTP method of the request; processBuffer appends "Response" to it for the method element,
     * so "GET" gives "GETResponse".
     */
    String method = null;
    /**
     * Tree already filled elsewhere; when set, processBuffer adds its elements to it instead of to
     * a new table, then drops it.
     */
    private LuaXmlTable predecoded = null;
    /**
     * True when the predecoded tree holds only part of the result; it selects resultCode PARTIAL
     * and keeps the response template on the transaction.
     */
    private boolean ispartial = false;


    /**
     * Copy that keeps the method only; the predecoded tree and the partial flag stay null and
     * false.
     */
    public RestResponseBuffer(RestResponseBuffer r)
    {
        super(r);
        method = r.method;
    }

    /**
     * Copy carrying an already decoded tree; isfull false marks the result as PARTIAL.
     */
    public RestResponseBuffer(RestResponseBuffer r, LuaXmlTable t,
            boolean isfull)
    {
        super(r);
        method = r.method;
        predecoded = t;
        ispartial = !isfull;
    }

    /**
     * Buffer with header h and content c; the method comes from t0 when it is a
     * RestResponseBuffer, otherwise it defaults to "GET".
     */
    public RestResponseBuffer(TransportBuffer t0, String h, String c)
    {
        super(t0, h, c);
        if (t0 instanceof RestResponseBuffer)
            method = ((RestResponseBuffer)t0).method;
        else
            method = "GET";
    }

    /**
     * Buffer set as response template before a request is sent; meth becomes the method reported
     * in the response tree.
     */
    public RestResponseBuffer(Transaction t, String meth)
    {
        super(t.getAssociation(), t, null, null);
        method = meth;
    }

    @Override
    public void processBuffer(Association a, Transaction t)
    {
        HttpLog log = HttpLog.getInstance();

        String respmeth = method + "Response";
        LuaXmlTable tmp;
        boolean plaintextcontent = false;
        LuaXmlTable preres = predecoded;

        // Reusing the predecoded tree puts decoded parts and header elements into one table.
        if (preres == null) preres = new LuaXmlTable();

        tmp = preres.newElement("method", respmeth);
        preres.replaceChild(tmp);

        String resultcode = "SUCCESS";
        if (ispartial) resultcode = "PARTIAL";
        tmp = preres.newElement("resultCode", resultcode);
        preres.replaceChild(tmp);

        LuaXmlTable cookies = null;
        LuaXmlTable server = null;
        int altServer = 0;

        /*
         * Process the header section
         */
        String h = getHeader();
        // Header text is split on "\n" only, so a trailing "\r" stays on each line until the trim
        // after the prefix removes it.
        if (h != null && getHeader().length() > 0)
        {
            String[] header = getHeader().split("\n");

            for (String hdr: header)
            {
                log.deb("RestResponseBuffer::process: header line " + hdr);
                if (hdr.length() <= 10) // too short for any header handled here
                    continue;
                switch (hdr.charAt(0))
                {
                case 'C':
                    // Prefix match, so "Content-Type: text/plain; charset=utf-8" also counts; the
                    // flag only permits the plain-text fallback for the body.
                    if (hdr.startsWith("Content-Type: text/plain"))
                    {
                        plaintextcontent = true;
                    }
                    break;

                case 'S':
                    if (hdr.startsWith("Set-Cookie:"))
                    {
                        // 11 is the length of "Set-Cookie:"; each cookie becomes its own cookie
                        // element under a single cookies element created on first use.
                        String cookie = hdr.substring(11).trim();

                        log.info("RestResponseBuffer::process: "
                           + "found cookie " + cookie);
                        if (cookies == null)
                            cookies = preres.newElement("cookies");
                        tmp = cookies.newElement("cookie", cookie);
                        cookies.appendChild(tmp);
                    }
                    break;

                case 'L':
                    if (hdr.startsWith("Location:"))
                    {
                        // 9 is the length of "Location:".
                        String loc = hdr.substring(9).trim();

                        tmp = preres.newElement("serverLocation", loc);
                        preres.replaceChild(tmp);
                    }
                    break;

                case 'X':
                    if (hdr.startsWith("X-PAL-ServerHost:"))
                    {
                        // 17 is the length of "X-PAL-ServerHost:"; the same element is later
                        // passed to on_alt_server.
                        String host = hdr.substring(17).trim();

                        server = preres.newElement("serverHost", host);
                        preres.replaceChild(server);
                    }
                    if (hdr.startsWith("X-PAL-AltServer:"))
                    {
                        // 16 is the length of "X-PAL-AltServer:"; an unparsable value is logged
                        // and leaves altServer at 0.
                        String as = hdr.substring(16).trim();
                        try
                        {
                            altServer = Integer.parseInt(as);
                        }
                        catch(Exception e)
                        {
                            log.err("altServer:", e);
                        }
                    }
                    break;
                }
            }
            // The cookie list goes to on_set_cookie once after all lines, not per cookie, and only
            // when a header section exists.
            if (cookies != null)
                t.script(LUALIB, "on_set_cookie", cookies, false);

            // Needs both a serverHost header and an altServer value of at least 2;
            // "X-PAL-AltServer: 1" triggers nothing.
            if (altServer >= 2 && server != null)
                t.script(LUALIB, "on_alt_server", server, false);
        }

        /*
         * Process the body section
         */
        String c = getContent();

        if (c != null && ! c.isEmpty())
        {
            int j;

            log.warn("RestResponseBuffer::process: decoding ...");
            // The JSON value is placed under "result" in the same tree.
            j = LuaJsonTable.decodeJson(preres, "result", c);
            // The fallback applies only when decodeJson returns -22, the header announced
            // text/plain and the body does not begin with "{" or "["; then the raw body is kept as
            // plainTextResult, otherwise none is added.
            if (j == -22 && plaintextcontent && 
                    ! c.startsWith("{") && ! c.startsWith("["))
            {
                tmp = preres.newElement("plainTextResult", c);
                preres.appendChild(tmp);
            }
        }
        else if (predecoded != null)
        {
            log.info("RestResponseBuffer::process: predecoded.");
        }
        else
        {
            log.warn("RestResponseBuffer::process: no content!");
        }

        // The tree is stored on the transaction under "response" before the script is called.
        t.set(LuaValue.valueOf("response"), preres);
        setContent(null);
        predecoded = null;
        // A partial result leaves the response template on the transaction; only a complete one
        // clears it.
        if (! ispartial)
            t.setResponseTemplate(null);
        log.info("RestResponseBuffer::process: calling script ...");
        t.script(LUALIB, "on_response", preres, true);
        log.info("RestResponseBuffer::process: done.");
    }
}
