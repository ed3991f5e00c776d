/*
 * Carries the method name as its header and the XML parameters as its content. When processed, it
 * runs pal.<method> with reporting on, so a missing or failing script yields a PALERROR result.
 */
package SelbeBex.common;

//============================================================================
public class TransactionInvokeBuffer extends TransportBuffer {
	public TransactionInvokeBuffer(Association as, Transaction tr, String mthd, String param) {
		super(as, tr, mthd, param);
	}

	public void processBuffer(Association as, Transaction tr) {
		String mthd = getHeader( );
		String param = getContent( );
		LuaXmlTable x = new LuaXmlTable( );
		x.setName("parameters");
		// Null or empty content leaves an empty "parameters" table.
		if (param != null && param.length( ) > 0)
			x.decodeXml(param);
		tr.script("pal", mthd, x, true);
	}
}

//============================================================================
