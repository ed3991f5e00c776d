/*
 * Reports transaction progress from a Lua script. invoke reads the transaction and the optional
 * event and information arguments, builds a transactionProgress XML message, logs it and passes it
 * to the transaction's propagateResult. It returns 0 once the message is passed on; bad leading
 * arguments raise Lua errors first.
 */
package SelbeBex.common;

import SelbeBex.logging.PalApiLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

@SuppressWarnings ("serial")
public class ProgressFunction extends VarArgFunction
{
    private PalApiLog log = PalApiLog.getInstance ();

    @Override
    public Varargs invoke(Varargs x)
    {
        x.checktable (1);
        // The transaction arrives as a table and is cast to Transaction, so a table of any other
        // class fails with a ClassCastException.
        Transaction transaction = (Transaction)x.checktable (2);
        LuaTable information = null;
        String event = "SUCCESS";
        // Later arguments override earlier ones: a nonzero number or a nonempty string becomes the
        // event, and a table becomes the information. For (a, t, 0, "RINGING", info) the 0 is
        // skipped, giving event RINGING with info encoded.
        for (int n = 3; n <= x.narg (); ++n)
        {
            if (x.isnumber (n))
            {
                if (x.toint (n) != 0)
                {
                    event = x.tojstring (n);
                }
            }
            else if (x.isstring (n))
            {
                if (x.tojstring (n).length () > 0)
                {
                    event = x.tojstring (n);
                }
            }
            else if (x.istable (n))
            {
                information = x.checktable (n);
            }
        }
        String xml;
        if (information != null)
        {
            StringBuffer result = new StringBuffer (2000);
            result.append ("<transactionProgress transid=\"" +
                transaction.getTransactionId () +
                "\" userid=\"" + transaction.getAssociation ().getUserId () +
                "\">\r\n" +
                " <method>" + transaction.getMethod () + "</method>\r\n" +
                " <event>" + event + "</event>\r\n");
            LuaXmlTable.encodeXml (result, information, "information", 1);
            result.append ("</transactionProgress>\r\n");
            xml = result.toString ();
        }
        else
        {
            xml = "<transactionProgress transid=\"" + transaction.getTransactionId () +
                "\" userid=\"" + transaction.getAssociation ().getUserId () + "\">\r\n" +
                " <method>" + transaction.getMethod () + "</method>\r\n" +
                " <event>" + event + "</event>\r\n</transactionProgress>\r\n";
        }
        // Logging sits in its own try, so a logging failure does not stop the message from being
        // propagated.
        try
        {
            log.info ("pal.progress:", xml);
        }
        catch (Exception ex)
        {
            log.err ("pal.progress: logging result", ex);
        }
        transaction.propagateResult (xml);
        return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (0)});
    }
}
