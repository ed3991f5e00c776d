/*
 * Lua native NewWebSocketRequest(res, method, path) that builds the same method and path table as
 * NewRestRequest, but names it WebSocketrequest.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/***************************************************************************
 * NewWebSocketRequestFunction
 * 
 * Lua declaration:
 *   native function <rest> = NewWebSocketRequest(res,method,path)
 **************************************************************************/
public class NewWebSocketRequestFunction extends VarArgFunction
{
	/***********************************************************************
	 * NewWebSocketRequestFunction::invoke - Lua callback
	 **********************************************************************/
	@Override
	public Varargs invoke(Varargs args)
	{
		// The table argument is only checked, never read, and both strings pass to the elements
		// unvalidated beyond being strings.
		args.checktable(1);
		LuaString	method = args.checkstring(2);
		LuaString	path = args.checkstring(3);

		LuaXmlTable	rest = new LuaJsonTable();
		// The table name is all that separates this request from a RESTrequest built with the same
		// arguments.
		rest.setName("WebSocketrequest");
		rest.appendChild(rest.newElement("method", method.tojstring()));
		rest.appendChild(rest.newElement("path", path.tojstring()));

		return LuaValue.varargsOf(new LuaValue[] { rest });
	}


}
