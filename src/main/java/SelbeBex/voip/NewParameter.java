/*
 * Lua constructor that returns a fresh XML table named after the required string second argument,
 * with the first argument as the calling table.
 */
package SelbeBex.voip;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class NewParameter extends VarArgFunction {

	@Override
	public Varargs invoke(Varargs args) {
		args.checktable(1); // self
		LuaString jname = args.checkstring(2);
		LuaXmlTable parm = new LuaXmlTable();
		if (jname == null)
			parm.setName("voipRequest");
		else
			parm.setName(jname);
		return LuaValue.varargsOf(new LuaValue[]{parm});
	}

}
