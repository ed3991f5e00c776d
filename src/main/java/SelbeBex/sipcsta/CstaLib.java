/*
 * Lua table that exposes the sipcsta functions to scripts, binding each script-visible name to a
 * fresh function object when the library is built.
 */
package SelbeBex.sipcsta;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class CstaLib extends LuaTable {
	public CstaLib() {
		LuaFunction ff = new NewRequestFunction();
		set(LuaValue.valueOf("newRequest"), ff);
		ff = new CstaListen();
		set(LuaValue.valueOf("listen"), ff);
		ff = new CstaActive();
		set(LuaValue.valueOf("active"), ff);
		ff = new CstaStopListen();
		set(LuaValue.valueOf("stoplisten"), ff);
		ff = new SubmitFunction();
		set(LuaValue.valueOf("submit"), ff);
		ff = new cstaRelease();
		set(LuaValue.valueOf("release"), ff);
		ff = new CloseCSTAConnection();
		set(LuaValue.valueOf("close"), ff);
		// "check_network" maps to NetWorkChange, which expects the transport to be a
		// PalConnection.
		ff = new NetWorkChange();
		set(LuaValue.valueOf("check_network"), ff);
	}
}
