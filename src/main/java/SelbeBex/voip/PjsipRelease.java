/*
 * Lua function that asks the native SIP library to release the caller's association. It returns
 * the native status, or 0 when the association has no native buffer or the library does not exist
 * yet.
 */
package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class PjsipRelease extends TwoArgFunction {
	private String funcname = "release";
	private int funcidx = PjsipLib.RELEASE;
	private ScriptLog log = ScriptLog.getInstance();

	@Override
	public LuaValue call(LuaValue tablearg, LuaValue param1) {
		LuaTable trarg = param1.checktable();
		Transaction tr = (Transaction) trarg;
		Association assoc = tr.getAssociation();
		long assoc_buf = assoc.getJniBuf();
		int rc = 0;
		if (assoc_buf == 0) {
			log.deb("Pjsip.active: assoc unknown to native code");
		} else{
			PjsipLib lib = PjsipLib.getInstance(assoc);
			if (lib == null) {
				log.deb("Pjsip.active: no pjsip instance");
			} else {
				// While the library is still initializing, invoke queues the call and returns 0.
				rc = lib.invoke(assoc, tr, funcidx, "");
			}
		}
		return LuaValue.valueOf(rc);
	}
}
