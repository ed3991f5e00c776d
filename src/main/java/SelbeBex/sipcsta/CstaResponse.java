/*
 * Response buffer for one CSTA request. setResponse stores the reply text, and processBuffer
 * decodes it, marks the request/response finished and passes the first element to the sipcsta
 * script function named after that element. Content that is missing or will not decode is only
 * logged as an error.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.CstaLog;

import org.luaj.vm2.LuaTable;

public class CstaResponse extends TransportBuffer {
	public final static String LUALIB = "sipcsta";

	private LuaTable asc = null;

	public CstaResponse(CstaResponse tb) {
		super(tb);
		this.asc = tb.asc;
	}

	public CstaResponse(LuaTable asc, Transaction t) {
		super(t.getAssociation(), t, null, null);
		this.asc = asc;
	}

	public void setResponse(String response) {
		setContent(response);
	}

	@Override
	public void processBuffer(Association a, Transaction t) {
		String data = getContent(); 
		CstaLog log = CstaLog.getInstance();
		log.deb("In CSTA responder function : response" + data);
		LuaXmlTable lvt = new LuaXmlTable();
		// Every check must pass to reach the script. A reply whose first element is named
		// MakeCallResponse calls the script function MakeCallResponse.
		if ((data != null) && (data != "") && (lvt.decodeXml(data) > 0)) {
			LuaXmlTable node = (LuaXmlTable) LuaXmlTable
					.getFirstChild(lvt);
			if (node != null) {
				String methodName = LuaXmlTable.getNameString(node);
				if (methodName != null) {
					// This request/response is completed
					t.setResponseTemplate(null);

					if (getTransportExpiry() != null) {
						// Attach expiry to the content
						String strExpires = "" + getTransportExpires();
						log.deb("CstaResponse: Transport expires in "
								+ strExpires + "s");
						node.appendChild(node.newElement(
								"transportExpires", strExpires));
					} else {
						log.warn("CstaResponse: No transport expiry");
					}					
					t.script(LUALIB, methodName, node, true);
					// Returning here skips the error log below, which is reached only when a check
					// fails.
					return;
				}
			}
		}
		log.err("decoding error in csta response: " + data);
	}
}
