/*
 * Lua-callable constructor for a new element under the parent table given first. It picks one of
 * four LuaXmlTable.newElement overloads by argument shape: name plus init table, name plus child
 * values, name only, or no name. When the object was built with a json value, each element it
 * creates gets that json attribute.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.logging.PalXmlLog;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class NewElementFunction extends VarArgFunction {

	/**
	 * Stays null with the no-argument constructor, which leaves created elements without a json
	 * attribute.
	 */
	String json_attribute = null;

	PalXmlLog log = PalXmlLog.getInstance();

	public NewElementFunction() {
	}

	public NewElementFunction(String jsonattr) {
		json_attribute = jsonattr;
	}

	@Override
	public Varargs invoke(Varargs args) {

		log.deb("lua newElement()");

		LuaTable lxparent = args.checktable(1);
		int nargs = args.narg();
		LuaValue  lres  = null;

		LuaXmlTable lele = null;

		// A table in third place counts as an init table only if LuaXmlTable.isinittable accepts
		// it; otherwise it falls to the next branch and is treated like any other child value.
		if (nargs == 3 && args.istable(3) && LuaXmlTable.isinittable(args.checktable(3))) {

			log.deb("lua newElement(name, inittable)");
			lele = LuaXmlTable.newElement(lxparent, args.checkstring(2), args.checktable(3));
			lres = lele;

		} else if (nargs > 2) {

			log.deb("lua newElement(name, children)");
			LuaString lname = args.checkstring(2);
			// The array holds arguments 3 through nargs. For example, (p, "a", x, y) gives nargs 4
			// and the array {x, y}.
			LuaValue[] lchildren = new LuaValue[nargs - 2];

			for (int n=3; n <= nargs; n++) {
				lchildren[n-3] = args.arg(n);
			}

		    lele = LuaXmlTable.newElement(lxparent, lname, lchildren);
			lres = lele;

		} else if (nargs == 2) {

		log.deb("lua newElement(name)");

		lele = LuaXmlTable.newElement(lxparent, args.checkstring(2));
		lres = lele;

	    } else {
	      log.deb("lua newElement(noname)");
		  // Reached only with the parent alone, because checktable(1) already fails when no first
		  // argument is given.
		  lele = LuaXmlTable.newElement(lxparent);
		  lres = lele;

	    }

		if (lres != null && json_attribute != null) {
			log.deb("lua newElement: attribute json=\"" + json_attribute + "\"");
			lele.setAttr("json", json_attribute);
		}

		return LuaValue.varargsOf(
				new LuaValue[] { (lres != null ? lres : LuaValue.NIL) } );
	}

}
