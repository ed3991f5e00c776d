/*
 * Returns the text of the given table as computed by LuaXmlTable.getText, with null mapped to nil.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetTextFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {

		LuaTable ltable = args.checktable(1);

		LuaValue res  = LuaXmlTable.getText(ltable);

		return LuaValue.varargsOf(
				new LuaValue[] {  res != null ? res : LuaValue.NIL });

	}

}
