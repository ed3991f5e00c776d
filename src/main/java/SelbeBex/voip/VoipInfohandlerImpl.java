/*
 * Turns a voip notification held in the transport buffer into a call to a Lua script function.
 * processBuffer decodes the buffered XML and takes the name of the root's first child. It
 * re-decodes only that field, tags it with an event element and passes the result to
 * pjsip.<listen_method>Event through the transaction.
 */
package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;

/**
 * Handler for Voip related notifications received in a transport buffer.
 */
public class VoipInfohandlerImpl extends TransportBuffer {
	public static final String LUALIB = "pjsip";

    private LuaTable asc;
    private String listen_method = null;

    public VoipInfohandlerImpl(VoipInfohandlerImpl that) {
        super(that);
        this.asc = that.asc;
        this.listen_method = that.listen_method;
    }

    public VoipInfohandlerImpl(LuaTable asc, Transaction trans, String listen_method) {
        super(trans.getAssociation(), trans, null, null);
        this.asc = asc;
        this.listen_method = listen_method;
    }

    public void handleCstaResponse(Transaction trans, String content) {}

    @Override
    public void processBuffer(Association assoc, Transaction trans) {
        String msg = this.getContent();

        ScriptLog.getInstance().deb("processRequest received : handleVoipInfo", msg);
        LuaXmlTable body2 = new LuaXmlTable();
        LuaXmlTable body1 = new LuaXmlTable();
        body1.decodeXml(msg);

        // The first child's element name selects both the field to re-decode and the text of the
        // appended event element.
        String asc_name = LuaXmlTable.getName((LuaTable) LuaXmlTable.getFirstChild(body1)).tojstring();

        body2.decodeXml(LuaXmlTable.retrieveXmlField(msg, asc_name));
        body2.appendChild(body2.newElement("event", asc_name));

        // With listen_method "call", for example, the script function run is pjsip.callEvent.
        trans.script(LUALIB, listen_method + "Event", body2, false);
    }
}
