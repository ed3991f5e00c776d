package SelbeBex.TelesC5;

import SelbeBex.common.LuaXmlTable;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * implementation of internal Lua function teles_c5.restauth
 *
 * This function is called with a table as first argument that holds the
 * identification element. The function constructs a base64
 * encoded HTTP basic authentication string from the members of the
 * identification table.
 *
 */
public class Restauth extends VarArgFunction
{
    private HttpLog log = HttpLog.getInstance();

    @Override
    public Varargs invoke(Varargs args)
    {
        // Builds "user:password" in base64. Without a provname, user is username@domain; an
        // element that is absent or nil is left out.
        LuaTable a = args.checktable(1);
        LuaValue identif;
        String username = "";

        // If identification is not a table, the exception is logged and an empty string is
        // encoded, which gives an empty result.
        identif = LuaXmlTable.getChild(a, "identification");
        try
        {
            LuaTable id = identif.checktable();
            LuaValue tmp;

            tmp = LuaXmlTable.getChild(id, "provname");
            if (tmp != null && !tmp.isnil())
            {
                username = tmp.tojstring();
            }
            else
            {
                tmp = LuaXmlTable.getChild(id, "username");
                if (tmp != null && !tmp.isnil())
                    username = tmp.tojstring();
                tmp = LuaXmlTable.getChild(id, "domain");
                // A domain without a username yields "@domain" as the user part.
                if (tmp != null && !tmp.isnil())
                    username += "@" + tmp.tojstring();
            }

            // The colon is always added, so a missing password still yields "user:".
            username += ":";
            tmp = LuaXmlTable.getChild(id, "password");
            if (tmp != null && ! tmp.isnil())
                username += tmp.tojstring();
        }
        catch (Exception e)
        {
            log.err("teles_c5.restAuth: base64", e);
        }

        // getBytes uses the platform default charset, so characters outside ASCII depend on it.
        return LuaValue.valueOf(Base64.encodeBytes(username.getBytes()));
    }
}
