/*
 * Buffer for a SIP reply with no body. It passes the status code and method to the script's
 * SIPEmptyResponse function as a decoded table and ends the request/response.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;

public class SipEmptyResponseHandler extends TransportBuffer {
	public final static String LUALIB = "sipcsta";
	private int mStatusCode = -1;
	private String mMethod = null;

	public SipEmptyResponseHandler(int statusCode, String method,
			Transaction t) {
		super(t.getAssociation(), t, null, null);
		mStatusCode = statusCode;
		mMethod = method;
	}

	@Override
	public void processBuffer(Association a, Transaction t) {
		// For status 200 and method INFO this is <status>200</status><CSeq>INFO</CSeq>.
		String errDetail = "<status>" + mStatusCode + "</status>" + "<CSeq>"
				+ mMethod + "</CSeq>";
		LuaXmlTable errContent = new LuaXmlTable();
		errContent.decodeXml(errDetail);

		// This request/response is completed
		t.setResponseTemplate(null);

		t.script(LUALIB, "SIPEmptyResponse", errContent, false);
	}
}
