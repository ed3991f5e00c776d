/*
 * Lua function that asks the transaction's connection to check for a network change. It returns 0
 * when a transport exists and -1 when none is attached.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class NetWorkChange extends ThreeArgFunction {

	private static final String CRLF = "\r\n";

	@Override
	public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
		Transaction tx = (Transaction) arg2.checktable();
		PalTransport transport = tx.getAssociation().getTransport();

		int err_val = 0;

		if (transport != null) {
			((PalConnection) transport).checkNetworkChange();
		} else {
			err_val = -1;
		}
		return LuaValue.valueOf(err_val);
	}
}
