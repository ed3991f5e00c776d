package SelbeBex.sipcsta;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

/**
 * Lua binding for listen(connection, transaction, methodTable); the name of methodTable becomes
 * the prefix of the event handler.
 */
public class CstaListen extends ThreeArgFunction {

	/*
	 * listen(connection, filter, listenMethod) Listens on an active CSTA
	 * connection. A CSTA connection will not pass CSTA messages back to the PAL
	 * script until this function is called. The call to listen() sets an event
	 * handler to the target. The listenMethod determines the name of the event
	 * handler to be used when script events callback into the analytic
	 *
	 */
	@Override
	public LuaValue call(LuaValue target, LuaValue filterTable,
			LuaValue listenMethodTable) {

		LuaTable t = target.checktable();

		// The second argument must be the Transaction object itself, because it is cast directly.
		Transaction tx = (Transaction) filterTable.checktable();
		PalTransport transport = tx.getAssociation().getTransport();
		String listen_method = LuaXmlTable.getName(listenMethodTable.checktable()).tojstring();

		// The template is set even without a transport, so a later transport has a handler ready.
		tx.setEventTemplate(new CstaInfohandlerImpl(t, tx, listen_method));

		if (transport != null) {
			// Registration happens only if a transport exists; otherwise no events arrive until
			// listen is called again.
			transport.setCstaInfoListener(tx);
		}
		return listenMethodTable;
	}
}
