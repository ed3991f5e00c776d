/*
 * Lua constructor for a DNS query that returns a fresh XML table named "query".
 */
package SelbeBex.voip;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class NewDnsRequestFunction extends VarArgFunction {

	@Override
	public Varargs invoke(Varargs args) {
		args.checktable(1); // self
		LuaXmlTable req = new LuaXmlTable();
		req.setName("query");
		// A missing or non-string second argument is ignored, so the query is left with no method
		// element.
		if ((args.narg() >= 2) && args.isstring(2))
			req.appendChild(req.newElement("method", args.checkstring(2).tojstring()));
		return LuaValue.varargsOf(new LuaValue[]{req});
	}

}
