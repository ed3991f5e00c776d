package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

/**
 * Determine if the underlying library instance is active yet.
 * This does not necessarily mean that it has registered yet,
 * just that it is active, whatever that means for this service.
 */
public class PjsipActive extends TwoArgFunction {
	private String funcname = "active";
	private int funcidx = PjsipLib.ACTIVE;
	private ScriptLog log = ScriptLog.getInstance();

	/* Active()
	 * Input: table CallbackTr
	 * Output: valid bool
	 */
	@Override
	public LuaValue call(LuaValue tablearg, LuaValue param1) {
		LuaTable trarg = param1.checktable();
		Transaction tr = (Transaction) trarg;
		Association assoc = tr.getAssociation();
		long assoc_buf = assoc.getJniBuf();
		int valid = 0;
		// A zero JNI buffer means native code has not attached to this association, so the library
		// is not queried.
		if (assoc_buf == 0) {
			log.deb("Pjsip."+funcname+": assoc unknown to native code");
		} else{
			PjsipLib lib = PjsipLib.getInstance(assoc);
			if (lib == null) {
				log.deb("Pjsip."+funcname+": no pjsip instance");
			} else {
				// Before init finishes invoke queues the call and returns 0, so this reports false
				// during startup.
				if (lib.invoke(assoc, tr, funcidx, "") > 0) valid = 1;
			}
		}
		return LuaValue.valueOf(valid != 0);
	}
}
