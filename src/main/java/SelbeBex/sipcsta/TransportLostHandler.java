/*
 * Passes a lost transport to Lua by calling sipcsta's TransportDisconnected with an XML table
 * named "event" that holds the optional reason.
 */
package SelbeBex.sipcsta;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;

public class TransportLostHandler extends TransportBuffer {
    public static final String LUALIB = "sipcsta";

    public TransportLostHandler(Transaction xact) {
        super(xact.getAssociation(), xact, null, null);
    }

    public TransportLostHandler(Transaction xact, String reason) {
        super(xact.getAssociation(), xact, null, reason);
    }

    public void processBuffer(Association assoc_object, Transaction xact) {
        LuaXmlTable lt = new LuaXmlTable();
        lt.setName("event");
        // The reason, when present, is parsed as XML into the event table; without one the script
        // gets an empty event.
        String reason = getContent();
        if (reason != null)
            lt.decodeXml(reason);
        xact.script(LUALIB, "TransportDisconnected", lt, false);
    }
}
