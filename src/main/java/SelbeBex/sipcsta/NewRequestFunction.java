/*
 * Lua function that starts a request by returning an empty XML table whose element name is the
 * second argument, such as MakeCall for newRequest(lib, "MakeCall").
 */
package SelbeBex.sipcsta;

import SelbeBex.common.LuaXmlTable;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class NewRequestFunction extends VarArgFunction {

	@Override
	public Varargs invoke(Varargs arg) {
		arg.checktable(1);
		LuaString name = arg.checkstring(2);
		LuaXmlTable xml = new LuaXmlTable();
		if(name==null){
			xml.setName("cstaRequest");
		}
		else xml.setName(name);
		return LuaValue.varargsOf(new LuaValue[] { xml });
	}

}
