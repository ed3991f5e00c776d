/*
 * Persists one nested child of an association's XML table from a Lua script. The script passes the
 * table followed by a path of child names. invoke walks that path with LuaXmlTable.getChild,
 * descending one table per name, then encodes the last child reached as XML. It hands the full
 * name path and that XML to Association.makePersistent and returns that call's result. A missing
 * or non-table child stops the walk and returns -1.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

@SuppressWarnings ("serial")
public class MakePersistentFunction extends VarArgFunction
{
    private ScriptLog log = ScriptLog.getInstance ();

    @Override
    public Varargs invoke(Varargs x)
    {
        // Get table (argument 1) and name keys (arguments 2 to n...).
        LuaTable table = x.checktable (1);
        int nameCount = x.narg () - 1;
        String[] names = new String[nameCount];
        // Read from the starting table before the loop replaces table with each child in turn.
        LuaValue assocobj = table.get (LuaValue.valueOf ("_ASSOCIATION_DATA_"));
        int result = 0;

        for (int n = 0; n < nameCount; ++n)
        {
            names[n] = x.tojstring (n + 2);
            LuaValue value = LuaXmlTable.getChild (table, names[n]);
            if (value != null && value.istable ())
            {
                table = value.checktable ();
            }
            else
            {
                log.err ("lua:MakePersistent: no child "+names[n]+" in "+
                    (n == 0 ? "association" : names[n-1]));
                result = -1;
                return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (result)});
            }
        }
        // Persisting only proceeds after a complete walk; table then holds the last child
        // reached.
        if (assocobj != null && assocobj.isuserdata ())
        {
            if (table != null && table.istable ())
            {
                Association association = (Association)assocobj.checkuserdata ();
                // Example: arguments (assoc, "config", "server") leave table at config.server,
                // which is encoded under the name "server" with depth 2, the length of the path.
                String childXml = LuaXmlTable.encodeXml (table, names[nameCount-1], nameCount);
                result = association.makePersistent (names, childXml);
            }
            else
            {
                log.err ("lua:MakePersistent: " + names[nameCount-1] + " is not a table");
                result = -1;
            }
        }
        else
        {
            // result is left as it was, so a clean walk returns 0 here.
            log.err ("lua:MakePersistent: first arg must be association");
        }
        return LuaValue.varargsOf (new LuaValue[] {LuaValue.valueOf (result)});
    }
}
