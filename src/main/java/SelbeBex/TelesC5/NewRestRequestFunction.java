/*
 * Lua native NewRestRequest(res, method, path) that returns a new JSON-capable table named
 * RESTrequest, holding the method and path as child elements.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/***************************************************************************
 * NewRestRequestFunction
 * 
 * Lua declaration:
 *   native function <rest> = NewRestRequest(res,method,path)
 **************************************************************************/
public class NewRestRequestFunction extends VarArgFunction
{
	/***********************************************************************
	 * NewRestRequestFunction::invoke - Lua callback
	 **********************************************************************/
	@Override
	public Varargs invoke(Varargs args)
	{
		// The first argument must be a table but is not used further; a non-string method or path
		// raises a Lua argument error, and no other checks are made.
		args.checktable(1);
		LuaString	method = args.checkstring(2);
		LuaString	path = args.checkstring(3);

		// A LuaJsonTable is built but handled through its LuaXmlTable base for naming and child
		// elements.
		LuaXmlTable	rest = new LuaJsonTable();
		rest.setName("RESTrequest");
		rest.appendChild(rest.newElement("method", method.tojstring()));
		rest.appendChild(rest.newElement("path", path.tojstring()));

		return LuaValue.varargsOf(new LuaValue[] { rest });
	}


}
