/*
 * Lua-callable function that resets the persistent REST error of the transaction's association to
 * 0 and returns 0 to the script; it undoes the 401 that HttpErrorBuffer records.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Transaction;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

@SuppressWarnings("serial")
public class ClearErrorFunction extends TwoArgFunction
{

	private static final String CRLF = "\r\n";  //!< line terminator

	private HttpLog log;	//!< log buffer


	public ClearErrorFunction() {

		log = HttpLog.getInstance();
	}


	/***************************************************************************
	 * ClearErrorFunction::call - Lua callback
	 **************************************************************************/
	public LuaValue call(LuaValue asso, LuaValue trans)
	{
		// checktable raises a Lua argument error unless the second argument is a table, and the
		// cast then requires that table to be a Transaction.
		Transaction	trobj = (Transaction) trans.checktable();

		// clear the REST error status
		trobj.getAssociation().setPersistentRestError(0);

		return LuaValue.valueOf(0);
	}


}
