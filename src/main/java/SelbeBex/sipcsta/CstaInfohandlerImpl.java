/*
 * Event buffer installed by listen(). When unsolicited CSTA content arrives, it turns the XML into
 * a Lua table and calls the script's handler in the sipcsta library, whose name is the listen
 * method plus "Event". The copy constructor carries over the association table and the handler
 * name.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.CstaLog;

import org.luaj.vm2.LuaTable;

public class CstaInfohandlerImpl extends TransportBuffer {
	public final static String LUALIB = "sipcsta";

	private LuaTable asc = null;
	private String listen_method = null;
	public CstaInfohandlerImpl(CstaInfohandlerImpl tb) {
		super(tb);
		asc = tb.asc;
		listen_method = tb.listen_method;
	}

	public CstaInfohandlerImpl(LuaTable asc, Transaction t, String listen_method) {
		super(t.getAssociation(), t, null, null);
		this.asc = asc;
		this.listen_method = listen_method;
	}

	@Override
	public void processBuffer(Association a, Transaction t) {
		String data = getContent();
		CstaLog.getInstance().deb("processRequest received : handleCstaInfo", data);
		LuaXmlTable lvt = new LuaXmlTable();
		LuaXmlTable lvtRawXml = new LuaXmlTable();
		lvtRawXml.decodeXml(data);
		// The name of the first decoded element is taken as the event name, and that field is then
		// pulled from the raw text and decoded on its own.
		String method = LuaXmlTable.getName((LuaTable) LuaXmlTable.getFirstChild(lvtRawXml)).tojstring();
		lvt.decodeXml(LuaXmlTable.retrieveXmlField(data, method));
		lvt.appendChild(lvt.newElement("event", method));
		// For example, listen method "call" invokes "callEvent", and the event name travels inside
		// the table as the "event" element.
		String methodName = listen_method + "Event";
		if (getTransportExpiry() != null) {
			lvt.appendChild(lvt.newElement("transportExpires","" + getTransportExpires()));
		}	
		t.script(LUALIB, methodName, lvt, false);
	}

	public void handleCstaResponse(Transaction t, String data){
		
	}

}
