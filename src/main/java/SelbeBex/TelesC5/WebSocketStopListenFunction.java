/*
 * Lua function that clears the event template of the transaction passed as the second argument and
 * returns that transaction.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Transaction;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;

public class WebSocketStopListenFunction  extends TwoArgFunction
{

	@Override
	public LuaValue call(LuaValue transmittedBuffer, LuaValue tx_table) 
	{
		Transaction transaction = (Transaction)tx_table.checktable();
    transaction.setEventTemplate(null);
		return transaction;
	}

}
