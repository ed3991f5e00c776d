package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.ScriptLog;

/**
 * This class is a buffer used to transfer information
 * from the Pjsip JNI layer into the transport queue.
 */
public class PjsipInfoBuffer extends TransportBuffer {
	public static final String LUALIB = "pjsip";
	/**
	 * Zero matches no event mask, so a buffer built without a mask is never chosen by the
	 * mask-based distribute.
	 */
	private int mask;

	/**
	 * Constructor to create template/empty buffer
	 *
	 * @param assoc  The Association that will receive this transport buffer
	 * @param trans  the Transaction that will consume this transport buffer
	 */
	public PjsipInfoBuffer(Association assoc, Transaction trans) {
		super(assoc, trans, null, null);
		mask = 0;
	}

	/**
	 * Constructor to create template/empty buffer
	 *
	 * @param assoc  The Association that will receive this transport buffer
	 * @param trans  The Transaction that will consume this transport buffer
	 * @param imask  The bit mask and'ed bitwise with the event mask
	 */
	public PjsipInfoBuffer(Association assoc, Transaction trans, int imask) {
		super(assoc, trans, null, null);
		mask = imask;
	}

	/**
	 * Constructor to create populated buffer
	 *
	 * @param assoc  The Association that will receive this transport buffer
	 * @param trans  The Transaction that will consume this transport buffer
	 * @param imask  The bit mask and'ed bitwise with the event mask
	 * @param info   The content string for the buffer
	 */
	public PjsipInfoBuffer(Association assoc, Transaction trans, int imask, String info) {
		super(assoc, trans, info, null);
		mask = imask;
	}

	/**
	 * Constructor to create populated buffer using parent class members
	 *
	 * @param buf  The TransportBuffer with all parent class fields set.
	 */
	public PjsipInfoBuffer(TransportBuffer buf) {
		// The mask is not copied from the source buffer and stays 0 here.
		super(buf);
	}

	/**
	 * Constructor to create content-filled abstract instance of the parent buffer
	 *
	 * @param buf    The parent class prototype template buffer to be used
	 * @param info   The content string for the buffer
	 */
	public PjsipInfoBuffer(TransportBuffer buf, String info) {
		// Used by distribute to clone a listener's template; the mask stays 0 and only the content
		// is replaced.
		super(buf, info, null);
	}

	/**
	 * Get the match bitmask for this data block.
	 *
	 * @return  The 32-bit mask for this data block ANDed bitwise against the pass mask of each event
	 */
	public int getMask() { return mask; }

	/**
	 * Process this message on the given Transaction by running the pjsip
	 * script handler named after the first child element of the content.
	 *
	 * @param assoc  The Association where the transaction will be executed
	 * @param trans  The Transaction with the processing thread that will consume this buffer
	 */
	public void processBuffer(Association assoc, Transaction trans) {

		String jinfo = getHeader();
		ScriptLog log = ScriptLog.getInstance();
		log.deb("PjsipInfoBuffer.processBuffer ",jinfo);
		LuaXmlTable luaval = new LuaXmlTable();
		// The XML is decoded beneath a wrapper "event" element; its first child names the script
		// handler.
		luaval.setName("event");
		luaval.decodeXml(jinfo);
		LuaXmlTable parmtab = (LuaXmlTable) luaval.getFirstChild();
		// An event with no child element has no handler name, so it is logged and dropped.
		if (parmtab != null)
			trans.script(LUALIB, parmtab.getNameString(), parmtab, false);
		else log.err("PjsipInfoBuffer.processBuffer: no first child in "+jinfo);
	}
}
