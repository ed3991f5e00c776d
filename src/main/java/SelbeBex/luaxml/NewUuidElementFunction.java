/*
 * Creates a child element under the first argument, named by the second, whose text is a random
 * UUID in its 36-character hyphenated string form. Only the two-argument form is accepted; other
 * counts log an error and return nil. JSON-backed results get json="s".
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.logging.ScriptLog;

import java.util.UUID;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/* returns new element with UUID text
 */

public class NewUuidElementFunction extends VarArgFunction {

	private ScriptLog log = ScriptLog.getInstance();

	@Override
	public Varargs invoke(Varargs args) {

		log.deb("lua newTimeElement()");

		LuaTable ltable  = args.checktable(1);

		int nargs = args.narg();

		LuaXmlTable lele = null;
		LuaValue   lres = null;

		if (nargs == 2) {
			log.deb("lua newUuidElement(name): current time");
			String lname = args.checkstring(2).tojstring();
			// UUID.randomUUID produces a version 4 UUID from a cryptographically strong random
			// generator.
			UUID ldate = UUID.randomUUID();
			if (ldate != null) {
				lele = LuaXmlTable.newElement(ltable, lname, ldate.toString());
				lres = lele;
			}
		}  else {
			log.err("lua newUuidElement: Invalid parameters");
		}

		if (lres != null && lres instanceof LuaJsonTable) {
		    log.deb("lua newUuidElement: attribute json=\"s\"");
			lele.setAttr("json", "s");
	    }

		return LuaValue.varargsOf(
				new LuaValue[] { (lres != null ? lres : LuaValue.NIL) });

	}

}
