/*
 * Creates an empty LuaXmlTable for a Lua script and returns it alone. It is named after argument 1
 * when that is a string (LuaJ counts numbers as strings), and "answer" otherwise.
 */
package SelbeBex.common;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

@SuppressWarnings ("serial")
public class NewAnswerFunction extends VarArgFunction
{
    @Override
    public Varargs invoke(Varargs x)
    {
        LuaXmlTable answer = new LuaXmlTable ();
        if (x.narg () >= 1 && x.isstring (1))
        {
            answer.setName (x.checkstring (1));
        }
        else
        {
            answer.setName ("answer");
        }
        return LuaValue.varargsOf (new LuaValue[] {answer});
    }
}
