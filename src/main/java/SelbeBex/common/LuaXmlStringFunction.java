package SelbeBex.common;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Converts LuaXmlTable objects to Lua strings
 */
@SuppressWarnings("serial")
public class LuaXmlStringFunction extends VarArgFunction
{
    /**
     * Creates a new LuaXmlStringFunction object.
     * @param LuaXmlTableMetaTable the metatable (not used)
     */
    public LuaXmlStringFunction (LuaValue LuaXmlTableMetaTable)
    {
    }

    @Override
    public Varargs invoke(Varargs x)
    {
        // checktable raises a Lua error when the first argument is not a table.
        String value = x.checktable (1).tojstring ();
        // The text is converted back through LuaXmlTable so the returned string follows its
        // conversion rules.
        return LuaValue.varargsOf (new LuaValue[] {LuaXmlTable.LuaStringFromText (value)});
    }
}
