/*
 * Removes the child named by the second argument from the parent table through
 * LuaXmlTable.removeChild, and returns that call's result, or nil for null.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class RemoveChildFunction extends VarArgFunction {

	@Override
	public Varargs invoke(Varargs args) {

		args.narg();

		LuaTable lxparent = args.checktable(1);
		LuaString lname   = args.checkstring(2);

		LuaValue lres = LuaXmlTable.removeChild(lxparent, lname) ;

		return LuaValue.varargsOf(
				new LuaValue[] { (lres != null ? lres : LuaValue.NIL) } );

	}

}
