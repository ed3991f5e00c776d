/*
 * Lua function that returns a new LuaXmlTable named by its optional second string argument, or
 * "hocis" when only one argument is given.
 */
package SelbeBex.hocis;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class NewParameter extends VarArgFunction {

	public Varargs invoke(Varargs args) {

		// The first argument must be a table, or a Lua error is raised. Its contents are not used.
		args.checktable(1);

		LuaXmlTable xml = new LuaXmlTable ();

		if (args.narg() < 2) {
			xml.setName("hocis");
		} else {
			xml.setName(args.checkstring(2));       
		}

		return varargsOf(new LuaValue[]{xml});
	}
}
