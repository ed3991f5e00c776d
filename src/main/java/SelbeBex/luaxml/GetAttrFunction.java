/*
 * Reads one attribute, named by the second argument, from the table given first via
 * LuaXmlTable.getAttr, returning nil when the lookup yields null.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetAttrFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {

		LuaTable ltable = args.checktable(1);
		LuaString lname = args.checkstring(2);

		LuaValue res = LuaXmlTable.getAttr(ltable, lname);

		return LuaValue.varargsOf(
				new LuaValue[] { res != null ? res : LuaValue.NIL });

	}

}
