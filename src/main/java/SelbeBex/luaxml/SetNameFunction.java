/*
 * Renames the table given first to the string given second through LuaXmlTable.setName, then
 * returns the number 0 to Lua whatever setName does.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class SetNameFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {

		// Both checks run before setName, so a wrong argument type raises a Lua error and leaves
		// the table unchanged.
		LuaTable ltable = args.checktable(1);
		LuaString lname = args.checkstring(2);

		LuaXmlTable.setName(ltable, lname);

		return LuaValue.varargsOf(
				new LuaValue[] { LuaValue.valueOf(0) });
	}
}
