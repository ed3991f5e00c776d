/*
 * Restarts a transaction's timer from a Lua script. invoke accepts argument 1 only when its
 * runtime class is named Transaction, reads argument 2 as the timeout, and passes an optional
 * boolean argument 3 on to Transaction.restartTimer. It returns 0 after a restart, and -1 with
 * error logs otherwise.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Method to restart the timer of a transaction.
 *
 */
@SuppressWarnings ("serial")
public class RestartTimerFunction extends VarArgFunction
{
    private ScriptLog log = ScriptLog.getInstance ();

    /**
     * Resets the timer associated with the supplied transaction.
     */
    @Override
    public Varargs invoke (Varargs x)
    {
        LuaValue transObject = x.arg (1);
        String transObjectClassName = null;
        if (transObject != null)
        {
            transObjectClassName = transObject.getClass ().getSimpleName ();
            // Only the simple class name is compared, so a subclass with another name is rejected.
            if (transObjectClassName != null &&
                transObjectClassName.equals ("Transaction"))
            {
                Transaction transaction = (Transaction)transObject.checktable ();
                LuaInteger timeout = x.checkinteger (2);
                LuaValue ignoreZero = null;
                // A third argument that is not a boolean is ignored: (t, 5000, true) calls
                // restartTimer(5000, true), while (t, 5000, "x") calls restartTimer(5000).
                if (x.narg () >= 3 && (ignoreZero = x.checkvalue (3)) != null &&
                    ignoreZero.isboolean ())
                {
                    transaction.restartTimer (timeout.tolong (), ignoreZero.toboolean ());
                }
                else
                {
                    transaction.restartTimer (timeout.tolong ());
                }
                return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (0)});
             }
        }
        log.err ("restartTimer: object is not a transaction");
        if (transObjectClassName != null)
        {
            log.err ("object class is "+transObjectClassName);
        }
        return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (-1)});
    }
}
