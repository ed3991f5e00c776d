/*
 * Lua function that reports, as one boolean, whether the transaction in the second argument has an
 * association with a transport attached.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class CstaActive extends VarArgFunction {

	/*
	 * active(transaction, filterTable) 
	 *					reports whether the CSTA connection is active.
	 *
	 */
	@Override
	public Varargs invoke(Varargs arg) {
		Transaction t = (Transaction) arg.checktable(2);
		boolean rv = false;
		Association asc = t.getAssociation();
		PalTransport transport = (asc != null) ? asc.getTransport() : null;
		
		// The result is true only when both the association and its transport exist, and close()
		// clears the transport, which turns this false.
		if ((t != null) && (asc != null) && (transport != null))
			rv = true;
		return LuaValue.varargsOf(new LuaValue [] { LuaValue.valueOf(rv) });
	}

}
