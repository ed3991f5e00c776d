package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

/**
 * Lua entry that sends an XML-encoded parameter table to a numbered native function and returns
 * its integer status.
 */
public class PjsipGenericFunction extends ThreeArgFunction {
	protected ScriptLog log;
	private String funcname;
	private int funcidx;

	/**
	 * Without an index the function maps to index 0, which matches no constant in PjsipLib.
	 */
	public PjsipGenericFunction() {
		log = ScriptLog.getInstance();
		log.err("PjsipGenericFunction() called w/o function index");
		funcname = "FUNCTION_NOT_SET";
		funcidx = 0;
	}

	public PjsipGenericFunction(int fidx, String fname) {
		log = ScriptLog.getInstance();
		funcname = fname;
		funcidx = fidx;
	}

	/**
	 * Get the function name that can be used in log messages, etc.
	 * 
	 * @return the function name for use in logging and error messages.
	 */
	public String getFuncName() { return funcname; }

	/**
	 * Call a function within the PjsipLib JNI native code.
	 *
	 * @param   tablearg the library table the function was called on
	 * @param   param1 the Transaction that represents the caller's environment
	 * @param   param2 the parameter table, passed on in XML form
	 *
	 * @return  status:integer provided by Pjsip JNI code
	 */
	@Override
	public LuaValue call(LuaValue tablearg, LuaValue param1, LuaValue param2) {
		// The transaction table must actually be a Transaction; any other table fails the cast
		// with ClassCastException.
		LuaTable trarg = param1.checktable();
		Transaction tr = (Transaction) trarg;
		Association assoc = tr.getAssociation();
		LuaTable parmarg = param2.checktable();
		String callargs = null;
		// The parameter table's own name becomes the root element of the XML passed to native
		// code.
		callargs = LuaXmlTable.encodeXml(parmarg, LuaXmlTable.getNameString(parmarg), 0);
		
		log.info("calling pjsip."+funcname+" with "+callargs);
		PjsipLib lib = PjsipLib.getInstance(assoc);
		if (lib == null) {
				log.warn("Cannot invoke pjsip."+funcname+": PjsipLib not initialized");
				// Returns negative ENOSYS (38) so scripts can tell an uninitialised library from a
				// native error.
				return LuaValue.valueOf(-38); // ENOSYS
		}
		int rc = lib.invoke(assoc, tr, funcidx, callargs);
		// Negative results are native errors and are logged at error level; zero and positive are
		// normal.
		if (rc < 0) log.err("pjsip."+funcname+" returned "+rc); else log.deb("pjsip."+funcname+" returned "+rc);
		return LuaValue.valueOf(rc);
	}
}
