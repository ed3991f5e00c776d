/*
 * Walks a path of child names, one per extra argument, from the starting table through
 * LuaXmlTable.getChild. It returns the table reached, or nil if any step finds nothing or a
 * non-table.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class GetChildFunction extends VarArgFunction {
	@Override
	public Varargs invoke(Varargs args) {

		int nargs = args.narg();

		LuaTable ltable = args.checktable(1);

		LuaValue lres = ltable;

		// The loop ends at the first failed step, so later arguments are never type-checked; with
		// only one argument the start table itself is returned, and (t, "a", "b") yields the child
		// named b of the child named a.
		for (int n = 2; lres != null && n <= nargs; n++) {
			LuaString lpath = args.checkstring(n);

			LuaValue lchild = LuaXmlTable.getChild(ltable, lpath);

			if (lchild != null && lchild.istable()) {
				ltable = lchild.checktable();
				lres   = ltable;
			} else {
				lres = null;
				ltable = null;
			}
		}


		return LuaValue.varargsOf(new LuaValue[] {
		  (lres != null ? lres : LuaValue.NIL) });

	}

}
