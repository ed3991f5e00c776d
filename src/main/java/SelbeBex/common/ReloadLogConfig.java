/*
 * Reloads the logging configuration from a Lua call and returns 0. It uses a properties file path
 * when one is given, and the default reload otherwise.
 */
package SelbeBex.common;

import SelbeBex.logging.PalLog;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Reloads the logging configuration, optionally from a given
 *   properties file.
 */

@SuppressWarnings ("serial")
public class ReloadLogConfig  extends VarArgFunction
{
    private ScriptLog log = ScriptLog.getInstance ();

    @Override
    public Varargs invoke (Varargs x)
    {
        String propfileloc = null;
        // Argument 3 wins over argument 1, so a plain reload(path) call and a call with two
        // leading arguments both pass the path. With neither a string, the default reload runs.
        if (x.narg () >= 3 && x.isstring (3))
        {
            propfileloc = x.checkstring (3).tojstring ();
        }
        else if (x.narg () >= 1 && x.isstring (1))
        {
            propfileloc = x.checkstring (1).tojstring ();
        }
        if (propfileloc != null)
        {
            log.deb ("ReloadLogConfig:Properties file loc "+propfileloc);
            PalLog.changeLogLevelOrTarget (propfileloc);
        }
        else
        {
            log.deb ("ReloadLogConfig:Properties file loc is not present");
            PalLog.changeLogLevelOrTarget ();
        }
        return LuaValue.valueOf (0);
    }
}
