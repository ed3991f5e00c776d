package SelbeBex.sipcsta;

import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

/**
 * Lua binding for stoplisten(); the first and third arguments are ignored.
 */
public class CstaStopListen extends ThreeArgFunction {

	/*
	 * stoplisten(transaction, filterTable , methodTable) Stops listening on
	 * the CSTA connection and removes the event handler set by listen().
	 */
	@Override
	public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
		
		Transaction tx = (Transaction) arg2.checktable();
		PalTransport transport = tx.getAssociation().getTransport();
		if (transport != null) {
			transport.stopCstaInfoListener(tx);
		}
		// Cleared even without a transport, so the event handler from listen() is always removed.
		tx.setEventTemplate(null);
		return tx;
	}

}
