/*
 * Starts the native SIP library on a background thread and waits about a second for it. The
 * parameter table is encoded as XML and passed to the PjsipLib constructor, which registers the
 * singleton. The caller then polls the shared state counter and the singleton, and the thread
 * signals completion with notifyAll on that counter.
 */
package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.PalLog;

import java.util.concurrent.atomic.AtomicInteger;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class PjsipInit extends ThreeArgFunction {

	@Override
	public LuaValue call(LuaValue tablearg, LuaValue param1, LuaValue param2) {
		LuaTable trarg = param1.checktable();
		Transaction tr = (Transaction) trarg;
		Association assoc = tr.getAssociation();
		LuaTable parmarg = param2.checktable();
		String jinterface = null;
		jinterface = LuaXmlTable.encodeXml(parmarg, LuaXmlTable.getNameString(parmarg), 0);
		
		// allow second call into this method to succeed if the first is still running
		if (PjsipLib.getInstance(assoc) != null)
			return LuaValue.valueOf(0);
		
		SelbeBex.logging.PalLog log = SelbeBex.logging.PalLog.getInstance();

		try {
			PjInitThread jtraninstance = new PjInitThread(assoc, tr, jinterface);
			jtraninstance.start();
			// Waiting requires holding the state monitor, and run() notifies on the same object
			// after setting DONE, so a finished thread wakes this loop early.
			synchronized(jtraninstance.state) {
				int timeout = 10; // short first wait
				int retries = 10;
				while (true) {
					// The first wait is 10 ms and later ones are 100 ms. With retries starting at
					// 10, the loop makes eleven waits, at most about 1.01 s.
					jtraninstance.state.wait(timeout);
					timeout = 100; // about one second in total
					if (jtraninstance.state.get() >= PjInitThread.BUSY) {
						// upon success return
						if (PjsipLib.getInstance() != null) return LuaValue.valueOf(0);
					}
					/* on retries-- > 0: fall through */
					if (retries-- <= 0) break;
				}
			}
		} catch(Exception e) {
			log.err("PjsipLib init exception: ", e);
		}
		// Timeout and exception also return 0, and the thread may still finish initialization
		// later.
		return LuaValue.valueOf(0);
	}

	private static class PjInitThread extends Thread {
		Association assoc;
		Transaction trans;
		String param;
		static final int BUSY = 1;
		static final int DONE = 2;
		AtomicInteger state = new AtomicInteger(0);

		PjInitThread(Association a, Transaction t, String p) {
			assoc = a;
			trans = t;
			param = p;
		}

		public void run() {
			state.set(BUSY);
			SelbeBex.logging.PalLog log = SelbeBex.logging.PalLog.getInstance();
			log.info("instantiating PjsipLib with " + param);

			new PjsipLib(param); // the constructor registers the singleton instance

			state.set(DONE);
			synchronized(state) {
				state.notifyAll();
			}
		}
	}
}
