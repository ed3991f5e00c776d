/*
 * Lua function that ends hocis processing for a transaction. It takes the Transaction from the
 * second argument and looks up its Association. When the association has a native buffer and a
 * PjsipLib instance, it invokes FINIT with an empty payload. It returns that result, or 0 when
 * either is missing, and logs the reason at debug level.
 */
package SelbeBex.hocis;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.logging.PalLog;
import SelbeBex.voip.PjsipLib;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class HocisRelease extends TwoArgFunction {
    private PalLog log;

    public HocisRelease() {
        this.log = PalLog.getInstance();
    }

    public LuaValue call(final LuaValue arg1, final LuaValue arg2) {
        // checktable raises a Lua error when arg2 is not a table, and the cast then requires that
        // table to be a Transaction.
        final Transaction trans = (Transaction) arg2.checktable();
        final Association assoc = trans.getAssociation();
        int res = 0;

        // A zero buffer handle is taken to mean that native code does not know this association,
        // so no invoke is attempted.
        if (assoc.getJniBuf() == 0L) {
            this.log.deb("Hocis.release: assoc unknown to native code");
        }
        else {
            final PjsipLib lib = PjsipLib.getInstance(assoc);

            if (lib != null) {
                res = lib.invoke(assoc, trans, HocisLib.FINIT, "");
            }
            else {
                this.log.deb("Hocis.release: no pjsip instance");
            }
        }

        return LuaValue.valueOf(res);
    }
}
