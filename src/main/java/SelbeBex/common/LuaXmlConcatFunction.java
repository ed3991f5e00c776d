/*
 * Joins the string forms of all arguments in order and returns the result converted through
 * LuaXmlTable.LuaStringFromText.
 */
package SelbeBex.common;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class LuaXmlConcatFunction extends VarArgFunction {
    
    // the previous concat function is not used
    public LuaXmlConcatFunction(LuaValue oldcat) {
    }
	
	@Override
	public Varargs invoke(Varargs args) {
		String stitched = "";
		// Example: arguments "a" and 1 give the text "a1" before conversion.
		for (int i = 1; i <= args.narg(); i++) {
			String a = args.tojstring(i);
			if (a != null) {
				stitched += a;
			}
		}
		return LuaValue.varargsOf(new LuaValue[] { LuaXmlTable.LuaStringFromText(stitched) } );
	}
	
}
