/*
 * Lua callback pal.debug: logs each argument, converted with tojstring, as its own debug line and
 * returns 0; with no arguments nothing is logged.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LogDebugFunction extends VarArgFunction {
    private ScriptLog log = ScriptLog.getInstance();
	
	@Override
	public Varargs invoke(Varargs args) {
		String msg = "";
		int _n = args.narg();
		for (int i = 1; i <= _n; i++) {
			String foo = args.tojstring(i);
			msg = foo;
			log.deb(msg);
		}
		return LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(0) });
	}

}
