/*
 * Resolves method names looked up on a LuaXmlTable to Lua function objects, so a script call such
 * as node:getText() finds something callable. The invoke method takes the indexed table and the
 * key. It switches on the key's first character to reach a short chain of exact string
 * comparisons, and returns the matching function or nil. Each function object is built on its
 * first lookup and kept in a per-name field of this instance, so later lookups through the same
 * index function get the same object. Most functions come from the luaxml package, and
 * makePersistent and restartTimer map to classes in this package. The six JSON names share one
 * class, each given a different one-letter argument.
 */
package SelbeBex.common;

import SelbeBex.logging.ScriptLog;
import SelbeBex.luaxml.AppendChildFunction;
import SelbeBex.luaxml.CloneElementFunction;
import SelbeBex.luaxml.GetAttrFunction;
import SelbeBex.luaxml.GetChildFunction;
import SelbeBex.luaxml.GetChildTextFunction;
import SelbeBex.luaxml.GetFirstChildFunction;
import SelbeBex.luaxml.GetNameFunction;
import SelbeBex.luaxml.GetNextChildFunction;
import SelbeBex.luaxml.GetPrefixedNameFunction;
import SelbeBex.luaxml.GetTextFunction;
import SelbeBex.luaxml.NewDateElementFunction;
import SelbeBex.luaxml.NewElementFunction;
import SelbeBex.luaxml.NewTimeElementFunction;
import SelbeBex.luaxml.NewUuidElementFunction;
import SelbeBex.luaxml.RemoveChildFunction;
import SelbeBex.luaxml.ReplaceChildFunction;
import SelbeBex.luaxml.SetNameFunction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Implements indexing LuaXmlTable objects
 */
@SuppressWarnings("serial")
public class LuaXmlIndexFunction extends VarArgFunction
{
    /**
     * Creates a new LuaXmlIndexFunction object.
     * @param LuaXmlTableMetaTable the metatable (not used)
     */
    public LuaXmlIndexFunction (LuaValue LuaXmlTableMetaTable)
    {
    }

    // Method functions, created on first use and then reused.
    private LuaValue appendChildMethod = null,
                     getChildMethod = null,
                     getFirstChildMethod = null,
                     getNextChildMethod = null,
                     getNameMethod = null,
                     getPrefixedNameMethod = null,
                     getAttrMethod = null,
                     getTextMethod = null,
                     getChildTextMethod = null,
                     newElementMethod = null,
                     newJsonArrayMethod = null,
                     newJsonObjectMethod = null,
                     newJsonStringMethod = null,
                     newJsonNumberMethod = null,
                     newJsonBooleanMethod = null,
                     newJsonNullMethod = null,
                     newDateElementMethod = null,
                     newTimeElementMethod = null,
                     newUuidElementMethod = null,
                     cloneElementMethod = null,
                     removeChildMethod = null,
                     replaceChildMethod = null,
                     setNameMethod = null,
                     makePersistentMethod = null,
                     restartTimerMethod = null;

    /**
     * Trace output names each resolved method, and debug output records names that resolve to
     * nothing.
     */
    private ScriptLog log = ScriptLog.getInstance ();

    /**
     * Returns the method function for the indexed name, or nil.
     * @param x the arguments to the function.  This is a table (the
     *   possible LuaXmlTable object) followed by the field being indexed.
     */
    @Override
    public Varargs invoke(Varargs x) {
        // Stays null unless a name matches; a null at the end means the lookup failed and nil is
        // returned.
        LuaValue ret = null;
        // Argument 1 must be a table, or LuaJ raises a Lua argument error before any lookup; the
        // table's contents are not read here.
        x.checktable (1);
        // Only string keys name methods. LuaJ reports numbers as strings too, so the isnumber test
        // keeps numeric keys such as node[1] out. Those keys get a null key and go straight to the
        // nil return without the debug log.
        LuaValue key = x.isstring (2) && !x.isnumber (2) ? x.checkstring (2) : null;
        if (key != null) {
            String mname = key.tojstring ();
            // Switching on the first character limits each lookup to the few names sharing that
            // letter. Comparisons are case sensitive: "GetText" lands in no case, and "gettext"
            // reaches case 'g' but matches nothing, so both yield nil. Letters with no case fall
            // out of the switch with ret still null.
            switch (mname.charAt (0)) {
                case 'a':
                    if (mname.equals ("appendChild")) {
                        log.trc("__index: appendChild");
                        // The assignment inside the test copies the cached field into ret. Only
                        // when the field is still null is a new function built and stored in both.
                        // For example, the first "appendChild" lookup creates the object and every
                        // later one returns that same instance. Every branch below follows this
                        // pattern.
                        if ((ret = appendChildMethod) == null) {
                            appendChildMethod = (ret = new AppendChildFunction ());
                        }
                    }
                    break;
                case 'c':
                    if (mname.equals ("cloneElement")) {
                        log.trc("__index: cloneElement");
                        if ((ret = cloneElementMethod) == null) {
                            cloneElementMethod = (ret = new CloneElementFunction ());
                        }
                    }
                    break;
                case 'g':
                    // The order of these checks does not change the result, because each compares
                    // the whole name, so "getChild" never captures "getChildText".
                    if (mname.equals ("getChild")) {
                        log.trc("__index: getChild");
                        if ((ret = getChildMethod) == null) {
                            getChildMethod = (ret = new GetChildFunction ());
                        }
                    } else if (mname.equals ("getText")) {
                        log.trc("__index: getText");
                        if ((ret = getTextMethod) == null) {
                            getTextMethod = (ret = new GetTextFunction ());
                        }
                    } else if (mname.equals ("getChildText")) {
                        log.trc("__index: getChildText");
                        if ((ret = getChildTextMethod) == null) {
                            getChildTextMethod = (ret = new GetChildTextFunction ());
                        }
                    } else if (mname.equals ("getFirstChild")) {
                        log.trc("__index: getFirstChild");
                        if ((ret = getFirstChildMethod) == null) {
                            getFirstChildMethod = (ret = new GetFirstChildFunction ());
                        }
                    } else if (mname.equals ("getNextChild")) {
                        log.trc("__index: getNextChild");
                        if ((ret = getNextChildMethod) == null) {
                            getNextChildMethod = (ret = new GetNextChildFunction ());
                        }
                    } else if (mname.equals ("getName")) {
                        log.trc("__index: getName");
                        if ((ret = getNameMethod) == null) {
                            getNameMethod = (ret = new GetNameFunction ());
                        }
                    } else if (mname.equals ("getPrefixedName")) {
                        log.trc("__index: getPrefixedName");
                        if ((ret = getPrefixedNameMethod) == null) {
                            getPrefixedNameMethod = (ret = new GetPrefixedNameFunction ());
                        }
                    } else if (mname.equals ("getAttr")) {
                        log.trc("__index: getAttr");
                        if ((ret = getAttrMethod) == null) {
                            getAttrMethod = (ret = new GetAttrFunction ());
                        }
                    }
                    break;
                case 'm':
                    if (mname.equals ("makePersistent")) {
                        log.trc("__index: makePersistent");
                        if ((ret = makePersistentMethod) == null) {
                            // MakePersistentFunction walks named children from an association
                            // table and persists the last one it reaches; it is cached like the
                            // luaxml functions.
                            makePersistentMethod = (ret = new MakePersistentFunction ());
                        }
                    }
                    break;
                case 'n':
                    // Plain newElement is built with no argument, unlike the JSON variants below.
                    if (mname.equals ("newElement")) {
                        log.trc("__index: newElement");
                        if ((ret = newElementMethod) == null) {
                            newElementMethod = (ret = new NewElementFunction ());
                        }
                    } else if (mname.equals ("newJsonArray")) {
                        log.trc("__index: newJsonArray");
                        if ((ret = newJsonArrayMethod) == null) {
                            // The JSON factories reuse NewElementFunction with a one-letter
                            // argument per JSON kind. Each kind has its own field, so
                            // newJsonArray, newJsonObject and plain newElement never share an
                            // instance.
                            newJsonArrayMethod = (ret = new NewElementFunction ("a"));
                        }
                    } else if (mname.equals ("newJsonObject")) {
                        log.trc("__index: newJsonObject");
                        if ((ret = newJsonObjectMethod) == null) {
                            newJsonObjectMethod = (ret = new NewElementFunction ("o"));
                        }
                    } else if (mname.equals ("newJsonString")) {
                        log.trc("__index: newJsonString");
                        if ((ret = newJsonStringMethod) == null) {
                            newJsonStringMethod = (ret = new NewElementFunction ("s"));
                        }
                    } else if (mname.equals ("newJsonNumber")) {
                        log.trc("__index: newJsonNumber");
                        if ((ret = newJsonNumberMethod) == null) {
                            newJsonNumberMethod = (ret = new NewElementFunction ("n"));
                        }
                    } else if (mname.equals ("newJsonBoolean")) {
                        log.trc("__index: newJsonBoolean");
                        if ((ret = newJsonBooleanMethod) == null) {
                            newJsonBooleanMethod = (ret = new NewElementFunction ("b"));
                        }
                    } else if (mname.equals ("newJsonNull")) {
                        log.trc("__index: newJsonNull");
                        if ((ret = newJsonNullMethod) == null) {
                            newJsonNullMethod = (ret = new NewElementFunction ("z"));
                        }
                    } else if (mname.equals ("newDateElement")) {
                        log.trc("__index: newDateElement");
                        if ((ret = newDateElementMethod) == null) {
                            newDateElementMethod = (ret = new NewDateElementFunction ());
                        }
                    } else if (mname.equals ("newTimeElement")) {
                        log.trc("__index: newTimeElement");
                        if ((ret = newTimeElementMethod) == null) {
                            newTimeElementMethod = (ret = new NewTimeElementFunction ());
                        }
                    } else if (mname.equals ("newUuidElement")) {
                        log.trc("__index: newUuidElement");
                        if ((ret = newUuidElementMethod) == null) {
                            newUuidElementMethod = (ret = new NewUuidElementFunction ());
                        }
                    }
                    break;
                case 'r':
                    if (mname.equals ("removeChild")) {
                        log.trc("__index: removeChild");
                        if ((ret = removeChildMethod) == null) {
                            removeChildMethod = (ret = new RemoveChildFunction ());
                        }
                    } else if (mname.equals ("replaceChild")) {
                        log.trc("__index: replaceChild");
                        if ((ret = replaceChildMethod) == null) {
                            replaceChildMethod = (ret = new ReplaceChildFunction ());
                        }
                    } else if (mname.equals ("restartTimer")) {
                        log.trc("__index: restartTimer");
                        if ((ret = restartTimerMethod) == null) {
                            // RestartTimerFunction returns -1 unless its first argument is a
                            // Transaction, so resolving it here does not by itself make a call
                            // succeed.
                            restartTimerMethod = (ret = new RestartTimerFunction ());
                        }
                    }
                    break;
                case 's':
                    if (mname.equals ("setName")) {
                        log.trc("__index: setName");
                        if ((ret = setNameMethod) == null) {
                            setNameMethod = (ret = new SetNameFunction ());
                        }
                    }
                    break;
            }
            // Only string keys that match nothing reach this log, at debug level, so a mistyped
            // method name shows up in the log without raising a Lua error.
            if (ret == null) {
                log.deb ("LuaXmlTable.__index: no such method "+mname);
            }
        }
        // Exactly one value is returned: the function, or NIL for an unknown name or a non-string
        // key, which Lua sees as an absent field.
        return LuaValue.varargsOf (new LuaValue[] {(ret != null) ? ret : LuaValue.NIL});
    }
}
