/*
 * Follows a child-name path the same way as the plain child lookup, passing each name to
 * LuaXmlTable.getChild as a Java string. It returns LuaXmlTable.getText of the element reached, or
 * nil when a step fails.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetChildTextFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {


		int nargs = args.narg();

		LuaTable ltable =  args.checktable(1);

		LuaTable lres = ltable;

		if (ltable != null) {

			for (int n = 2; lres != null && n <= nargs; n++) {
				LuaString lpath = args.checkstring(n);

				LuaValue lchild = LuaXmlTable.getChild(ltable, lpath.tojstring());
				if (lchild != null && lchild.istable()) {
					lres = lchild.checktable();
					ltable = lres;
				} else {
					lres = null;
				}
			}
		}

		// Text is read only when every step found a table, and ltable then holds that last table;
		// with no path arguments the text of the first argument is returned.
		LuaValue ltext = lres != null ? LuaXmlTable.getText(ltable) : LuaValue.NIL;


		return LuaValue.varargsOf(new LuaValue[] {
		  (ltext != null ? ltext : LuaValue.NIL) });

	}

}
