/*
 * Lua function that builds a transactionProgress XML text from the transaction's method, an event
 * and optional information, then logs it and propagates it through the transaction. It always
 * returns 0.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.PalApiLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class CstaProgressFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs arg) {
		arg.checktable(1);
		Transaction tx = (Transaction) arg.checktable(2);
		LuaTable info = null;
		String event = "SUCCESS";

		// From the third argument on, a nonzero number or nonempty string replaces the event and a
		// table replaces the information, so the last of each wins. For (self, tx, 0, "BUSY") the
		// event is BUSY.
		for (int n = 3; n <= arg.narg(); n++) {
			if (arg.isnumber(n)) {
				if (arg.toint(n) != 0) {
					event = arg.tojstring(n);
				}
			} else if (arg.isstring(n)) {
				if (arg.tojstring(n).length() > 0) {
					event = arg.tojstring(n);
				}
			} else if (arg.istable(n)) {
				info = arg.checktable(n);
			}
		}
		String progress = "<transactionProgress>" + "\r\n" + "	<method>"
				+ tx.getMethod() + "</method>" + "\r\n" + "	<event>" + event
				+ "</event>" + "\r\n";
		if (info != null) {
			// The information table is also stored on the transaction under "information".
			tx.set(LuaValue.valueOf("information"), info);
			progress += LuaXmlTable.encodeXml(info, "information", 1);
		}
		progress += "</transactionProgress>" + "\r\n";
		
		PalApiLog.getInstance().info("pal.progress:", progress);
		tx.propagateResult(progress);
		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(0) });
	}
}
