package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Voip library function to stop listening for SIP events.
 */
public class PjsipStoplisten extends TwoArgFunction {
    private ScriptLog log = ScriptLog.getInstance();

    /**
     * Stops listening for voip events.
     * @param self self table.
     * @param transaction transaction table.
     */
    public LuaValue call(LuaValue self, LuaValue transaction) {
 		// The transaction table passed from Lua must be a Transaction; checktable raises a Lua
 		// error for a non-table.
 		Transaction trans = (Transaction) transaction.checktable();
		Association assoc = trans.getAssociation();
		PjsipLib service = PjsipLib.getInstance(assoc);
		int result;

		if (service != null) {
			log.info("calling pjsip.stoplisten");
			// The event template is cleared before the service call, so it stays cleared even if
			// stoplisten fails.
			trans.setEventTemplate(null);
			result = service.stoplisten(assoc, trans);

			if (result < 0) {
				log.err("pjsip.stoplisten returned " + result);
			}
		}
		else {
			// Without a service instance for this association, -1 is returned to the script and
			// nothing is logged.
			result = -1;
		}

		return LuaValue.valueOf (result);
    }
}
