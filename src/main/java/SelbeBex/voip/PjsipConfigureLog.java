package SelbeBex.voip;

import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Sets the logging configuration path from either call style; the path is applied now or kept
 * until the library starts.
 */
public class PjsipConfigureLog extends VarArgFunction {

	/* no obvious reason to make this thread-safe or restrict useage in any way. */
	@Override
	public Varargs invoke(Varargs args) {
		String filename = null;
		/* allow calling as a static lua function */
		if ((args.narg() >= 3) && args.isstring(3))
			filename = args.checkstring(3).tojstring();
		/* allow : operator style calling */
		else if ((args.narg() >= 1) && args.isstring(1))
			filename = args.checkstring(1).tojstring();
		int rc = PjsipLib.configureLogging(filename);
		return LuaValue.varargsOf(new LuaValue[]{LuaInteger.valueOf(rc)});
	}
}
