/*
 * Passes a parent table and a replacement child table to LuaXmlTable.replaceChild and returns its
 * result or nil. Only the new child is given, so replaceChild itself decides which existing child
 * it replaces. Debug lines mark entry, the checked arguments and completion.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.logging.PalXmlLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class ReplaceChildFunction extends VarArgFunction {

	PalXmlLog log = PalXmlLog.getInstance();

	@Override
	public Varargs invoke(Varargs args) {

		log.deb("lua replaceChild()");

		LuaTable lparent = args.checktable(1);
		LuaTable lnew    = args.checktable(2);

		log.deb("lua replaceChild(parent, newchild)");

		LuaValue lres = LuaXmlTable.replaceChild(lparent, lnew) ;	
			
		log.deb("lua replaceChild() done.");

		return LuaValue.varargsOf(
				new LuaValue[] { lres != null ? lres : LuaValue.NIL });

	}

}
