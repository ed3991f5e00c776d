/*
 * Given a parent table and an earlier child table, returns what LuaXmlTable.getNextChild yields
 * after that child, or nil when it yields null; both arguments must be tables.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetNextChildFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {

		LuaTable ltable = args.checktable(1);

		LuaTable lprev  = args.checktable(2);

		LuaValue res = LuaXmlTable.getNextChild(ltable, lprev);

		return LuaValue.varargsOf(
				new LuaValue[] {  res != null ? res : LuaValue.NIL } );

	}

}
