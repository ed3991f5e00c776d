/*
 * Buffer for a SIP error reply. It turns the status code, optional reason text and method into a
 * table, passes it to the script's SIPErrorResponse function and ends the request/response.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.HtmlEntityConverter;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;

public class SipErrorHandler extends TransportBuffer {
	public final static String LUALIB = "sipcsta";
	private int mStatusCode = -1;
	private String mStatusText = null;
	private String mMethod = null;

	public SipErrorHandler(int statusCode, String method,
			Transaction t) {
		super(t.getAssociation(), t, null, null);
		mStatusCode = statusCode;
		mMethod = method;
	}
	
	public SipErrorHandler(int statusCode, String statusText, String method,
			Transaction t) {
		super(t.getAssociation(), t, null, null);
		mStatusCode = statusCode;
		mStatusText = statusText;
		mMethod = method;
	}

	@Override
	public void processBuffer(Association a, Transaction t) {
		String errDetail;
		
		// Without reason text, the status element holds the code alone.
		if (mStatusText == null){
		   errDetail = "<status>" + mStatusCode + "</status>" + "<CSeq>"
				+ mMethod + "</CSeq>";
		}
		else {
			// The reason text is entity-encoded so that characters such as < or & keep the XML
			// decodable. For 486, "Busy Here", "INVITE" this gives <status>486 Busy
			// Here</status><CSeq>INVITE</CSeq>.
			errDetail = "<status>" + mStatusCode + " " + HtmlEntityConverter.encodeXmlEntities(mStatusText) + "</status>" + "<CSeq>"
					+ mMethod + "</CSeq>";	
		}
		LuaXmlTable errContent = new LuaXmlTable();
		errContent.decodeXml(errDetail);

		// This request/response is completed
		t.setResponseTemplate(null);

		t.script(LUALIB, "SIPErrorResponse", errContent, false);
	}
}
