/*
 * Lua callback pal.cancel, called with (table, transaction, id). It looks up the id in the
 * association of the transaction that was passed and queues a TransactionCancelBuffer for it; it
 * returns 0 whether or not the id matched.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class CancelFunction extends VarArgFunction {
    private ScriptLog log = ScriptLog.getInstance();
	
	@Override
	public Varargs invoke(Varargs args) {
		// Only checked to be a table.
		args.checktable(1);
		// A table that is not a Transaction throws ClassCastException here.
		Transaction t_cb = (Transaction)args.checktable(2);
		long tr_id = args.checklong(3);
		log.deb("CancelFunction: cancel transaction " + tr_id);
		Association assoc = t_cb.getAssociation();
		Transaction tr = assoc.getTransactionById(tr_id);		
		if (tr != null) {
			TransactionCancelBuffer tbuf = new TransactionCancelBuffer(assoc, tr);
			tbuf.enqueue();
		}
		int ret = 0;
		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(ret) } );
	}

}
