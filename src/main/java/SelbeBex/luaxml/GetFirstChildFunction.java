/*
 * Returns LuaXmlTable.getFirstChild of the given table, mapping a null result to nil so Lua always
 * receives exactly one value.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetFirstChildFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {

		LuaTable ltable = args.checktable(1);

		LuaValue res = LuaXmlTable.getFirstChild(ltable);

		return LuaValue.varargsOf(
				new LuaValue[] {  res != null ? res : LuaValue.NIL } );

	}

}
