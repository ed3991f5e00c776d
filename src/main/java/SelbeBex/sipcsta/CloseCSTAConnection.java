/*
 * Lua function that closes the transport held by the association of the transaction in the second
 * argument. It returns the close result to the script, or 0 when no transport is attached.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class CloseCSTAConnection extends VarArgFunction {
	/*
	 * close(connection, filterTable) 
	 *					closes an active CSTA connection.
	 *
	 */
	@Override
	public Varargs invoke(Varargs arg) {
		Transaction t = (Transaction) arg.checktable(2);
		int rv = 0;
		Association asc = t.getAssociation();
		PalTransport transport = asc.getTransport();
		
		if (transport != null)
		{
			// The transport is detached before closing, so active() then reports false and a
			// repeated close returns 0 instead of closing twice.
			asc.setTransport(null);
		 	rv = transport.close();
		}
		return LuaValue.valueOf(rv);
	}
}
