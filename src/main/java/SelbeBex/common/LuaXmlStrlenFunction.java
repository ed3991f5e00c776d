package SelbeBex.common;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

//
// The PAL overrides # operator on metatables to return the length of
// the concatenated text values of the table (i.e. text content of the
// XML element).  This allows LUA scripts to use #node for strlen
//
@SuppressWarnings("serial")
public class LuaXmlStrlenFunction extends VarArgFunction
{
    /**
     * Creates a new LuaXmlStrlenFunction object.
     * @param LuaXmlTableMetaTable the metatable (not used)
     */
    public LuaXmlStrlenFunction (LuaValue LuaXmlTableMetaTable)
    {
    }

    @Override
    public Varargs invoke(Varargs x)
    {
        // The length is taken from the table's string form, which is the element text described
        // above.
        String value = x.checktable (1).tojstring ();
        int result = 0;
        // A null string yields length 0 instead of an exception.
        if (value != null)
        {
            result = value.length ();
        }
        return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (result)});
    }
}
