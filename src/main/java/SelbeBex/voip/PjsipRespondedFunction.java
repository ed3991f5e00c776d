/*
 * Generic native call that first installs a response handler on the transaction, built from the
 * library table and the function name, so replies to this request reach that handler.
 */
package SelbeBex.voip;

import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class PjsipRespondedFunction extends PjsipGenericFunction {

	public PjsipRespondedFunction() {
		super(0,"FUNCTION_NOT_SET");
		log.err("PjsipRespondedFunction() called w/o function index");
	}

	public PjsipRespondedFunction(int fidx, String fname) {
		super(fidx, fname);
	}

	@Override
	public LuaValue call(LuaValue tablearg, LuaValue param1, LuaValue param2) {
		LuaTable fargs = tablearg.checktable();
		Transaction tr = (Transaction) param1.checktable();
		tr.setResponseTemplate(new VoipInfohandlerImpl(fargs,tr,getFuncName()));
		return super.call(tablearg, param1, param2);
	}
}
