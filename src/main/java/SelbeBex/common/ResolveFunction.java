/*
 * Resolves argument 1 to a textual IP address with InetAddress.getByName. On failure the error is
 * logged and the original argument text is returned unchanged, because ipaddr is only overwritten
 * after resolution succeeds.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import java.net.InetAddress;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Resolves a host name to an IP address.
 *
 */
@SuppressWarnings ("serial")
public class ResolveFunction extends VarArgFunction
{
    private ScriptLog log = ScriptLog.getInstance ();

    @Override
    public Varargs invoke (Varargs x)
    {
        String ipaddr = null;
        try
        {
            ipaddr = x.tojstring (1);
            InetAddress resolvedAddr = InetAddress.getByName (ipaddr);
            ipaddr = resolvedAddr.getHostAddress ();
        }
        catch (Exception ex)
        {
            String logName = ipaddr == null ? "null" : ipaddr;
            log.err ("pal.resolve("+logName+"): "+ex.toString ());
        }
        return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (ipaddr)});
    }

}
