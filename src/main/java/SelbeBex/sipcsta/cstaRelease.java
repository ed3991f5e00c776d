/*
 * Releases a transaction's transport from Lua: it is detached from the association first, then
 * sent BYE and closed, and 0 is returned.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class cstaRelease extends VarArgFunction {
    public cstaRelease() {
    }

    public Varargs invoke(Varargs args) {
        // Only the second argument, the transaction, is used.
        Transaction xact = (Transaction) args.checktable(2);
        Association assoc = xact.getAssociation();
        PalTransport con = assoc.getTransport();
        if (null != con) {
            assoc.setTransport(null);
            con.sendBye();
            con.close();
        }
        return LuaValue.varargsOf(new LuaValue[] {LuaValue.valueOf(0)});
    }
}
