/*
 * Lua callback pal.listTransactions: returns a Lua array with every transaction of the association
 * that owns argument 2, or nil with an error log when that argument is not a Transaction.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class ListTransactionsFunction extends VarArgFunction {
    private ScriptLog log = ScriptLog.getInstance();
	
	@Override
	public Varargs invoke(Varargs args) {
		LuaValue v = args.arg(2);
		String v_cls = null;
		if (v != null) {
			v_cls = v.getClass().getSimpleName();
			// Matches the exact simple class name, so a subclass named differently is rejected.
			if (v_cls != null && v_cls.equals("Transaction")) {
				Transaction t_cb = (Transaction) args.checktable(2);
				Transaction[] list = t_cb.getAssociation().listTransactions();
				LuaTable ntable = new LuaTable();
				for (int i = 0; i < list.length; i++) {
					// Lua arrays start at index 1.
					ntable.set(i+1, list[i]);
				}
				// 'table.set(3, ntable)' here is bad practice, so we cheat...
				return LuaValue.varargsOf(new LuaValue[] { ntable } );
			}
		}
		log.err("listTransactions: arg2 is not a transaction");
		if (v_cls != null) {
			log.err("object class is " + v_cls);
		}
		return LuaValue.varargsOf(new LuaValue[] { LuaValue.NIL } );
	}

}
