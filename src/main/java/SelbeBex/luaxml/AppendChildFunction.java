/*
 * Lua-callable function that passes a parent table and a child table to LuaXmlTable.appendChild
 * and returns its result, or nil when that result is null.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class AppendChildFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {


		// checktable raises a Lua argument error for a non-table, so appendChild only ever
		// receives two tables.
		LuaTable lparent = args.checktable(1);
		LuaTable lchild  = args.checktable(2);

		LuaValue res = LuaXmlTable.appendChild(lparent, lchild);

		return LuaValue.varargsOf(new LuaValue[] {
          (res != null ? res : LuaValue.NIL) }) ;

	}

}
