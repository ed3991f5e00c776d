/*
 * Lua-callable function that builds a transactionResult XML string for a transaction and hands it
 * to that transaction's result path. Argument 1 must be a table and argument 2 the Transaction
 * itself. The remaining arguments can be in any order: the last nonzero number or non-empty string
 * becomes the result code, and the last table becomes the answer body, encoded by
 * LuaXmlTable.encodeXml. The text is logged, passed to Transaction.propagateResult, and 0 is
 * returned to Lua.
 */
package SelbeBex.common;

import SelbeBex.logging.PalApiLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class ResultFunction extends VarArgFunction {
	private PalApiLog log = PalApiLog.getInstance( );

	public ResultFunction( ) {
	}
	
	@Override
	public Varargs invoke(Varargs v) {
		v.checktable(1);
		// The cast succeeds only when argument 2 is a Transaction; a plain Lua table here throws
		// ClassCastException.
		Transaction t = (Transaction) v.checktable(2);
		LuaTable p = null;
		String r = "SUCCESS";
		
		// Later arguments override earlier ones. For example, the arguments (obj, t, 0, "BUSY", 5)
		// skip 0, then set "BUSY", then set "5", so the result is "5". With no such argument the
		// result stays SUCCESS.
		for (int i = 3; i <= v.narg(); ++i) {
			if (v.isnumber(i)) {
				if (v.toint(i) != 0) {
					r = v.tojstring(i);
				}
			}
			else if (v.isstring(i)) {
				if (v.tojstring(i).length() > 0) {
					r = v.tojstring(i);
				}
			}
			else if (v.istable(i)) {
				p = v.checktable(i);
			}
		}
		
		String s;
		if (p != null) {
			StringBuffer sb = new StringBuffer(2000);
			sb.append(
				"<transactionResult transid=\""
				+ t.getTransactionId( )
				+ "\" userid=\""
				+ t.getAssociation( ).getUserId( )
				+ "\">\r\n <method>"
				+ t.getMethod( )
				+ "</method>\r\n <result>"
				+ r
				+ "</result>\r\n"
			);
			LuaXmlTable.encodeXml(sb, p, "answer", 1);
			sb.append("</transactionResult>\r\n");
			s = sb.toString( );
		}
		else {
			s = "<transactionResult transid=\""
				+ t.getTransactionId( )
				+ "\" userid=\""
				+ t.getAssociation( ).getUserId( )
				+ "\">\r\n <method>"
				+ t.getMethod( )
				+ "</method>\r\n <result>"
				+ r
				+ "</result>\r\n</transactionResult>\r\n"
			;
		}
		
		try {
			log.info("pal.result:", s);
		}
		catch (Exception e) {
			log.err("pal.result: logging result", e);
		}
		// The result still goes out when logging throws, because the failure is caught above.
		t.propagateResult(s);
		
		return LuaValue.varargsOf( new LuaValue[] { LuaValue.valueOf(0), } );
	}

}
