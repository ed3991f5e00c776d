/*
 * Lua-callable wrapper around LuaXmlTable.cloneElement whose name and parent arguments are
 * optional. With three arguments both are given. With two, the source table is also the parent.
 * With one, the name comes from LuaXmlTable.getName of the source. A null result becomes nil.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class CloneElementFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {


		LuaTable ltable = args.checktable(1);

		int nargs = args.narg();

		LuaString lname;
		LuaTable  lparent;

		if (nargs >= 3) {
			lname   = args.arg(2).checkstring();
			lparent = args.arg(3).checktable();
		} else  if (nargs >= 2) {
			lname   = args.arg(2).checkstring();
			lparent = ltable;
		} else {
			// checkstring makes a missing or non-string stored name raise a Lua error here instead
			// of reaching cloneElement.
			lname   = LuaXmlTable.getName(ltable).checkstring();
			lparent = ltable;
		}

		LuaValue res = LuaXmlTable.cloneElement(ltable, lname, lparent);

		return LuaValue.varargsOf(new LuaValue[] { res!= null ? res : LuaValue.NIL });
	}
}
