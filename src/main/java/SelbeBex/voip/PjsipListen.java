/*
 * Lua function that subscribes a transaction to native SIP events. The tag table's name picks a
 * pass mask by case-insensitive prefix. That mask is placed in an event template stored on the
 * transaction, which PjsipLib.distribute copies for each matching event.
 */
package SelbeBex.voip;

import SelbeBex.common.Association;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.logging.ScriptLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;

public class PjsipListen extends ThreeArgFunction {
	private ScriptLog log = ScriptLog.getInstance();

	/* case-insensitive check that tag starts with mask */
	public static boolean tag_matches(String tag, String mask) {
		int len = mask.length();
		if (tag.length() < len) return false;
		// Example: tag "Calls" with mask "call" compares "Call" with "call" and matches.
		return mask.equalsIgnoreCase(tag.substring(0, len));
	}

	/* Listen()
	 * Input: table CallbackTr, table tag
	 * Output: status integer
	 */
	@Override
	public LuaValue call(LuaValue tablearg, LuaValue param1, LuaValue param2) {
		LuaTable trarg = param1.checktable();
		Transaction tr = (Transaction) trarg;
		Association assoc = tr.getAssociation();
		LuaTable tagarg = param2.checktable();
		String tag = LuaXmlTable.getNameString(tagarg);
		if (tag == null) {
			log.err("Pjsip.listen: no tag");
			tag = "XXXXXX";
		}
		int listenfor = 0;
		/* map the tag prefix to the event pass mask */
		switch(tag.charAt(0)) {
		// A case whose prefix fails falls through to the later checks, so "bar" fails every check,
		// reaches default and keeps mask 0.
		case 'B': case 'b': if (tag_matches(tag, "buddy")) { listenfor = PjsipLib.PASS_BUDDY_STATUS; break; }
		case 'C': case 'c': if (tag_matches(tag, "call")) { listenfor = PjsipLib.PASS_CALL_STATE; break; }
		case 'T': case 't': if (tag_matches(tag, "transfer")) { listenfor = PjsipLib.PASS_CALL_STATE | PjsipLib.PASS_TRANSFER_STATUS; break; }
		case 'R': case 'r': if (tag_matches(tag, "reg")) { listenfor = PjsipLib.PASS_REG_RESP | PjsipLib.PASS_CALL_STATE; break; }
		case 'G': case 'g': if (tag_matches(tag, "get")) { listenfor = PjsipLib.PASS_RESPONSE; break; }
		default: log.warn("PjsipListen with unknown tag "+tag); break;
		}
		PjsipInfoBuffer buf_temp = new PjsipInfoBuffer(assoc, tr, listenfor);
		PjsipLib lib = PjsipLib.getInstance(assoc);
		int state = -1; /* failed */
		// Without a library, no template is stored, no listener is added and -1 is returned.
		if (lib != null) {
			log.info("calling pjsip.listen with " + listenfor);
			tr.setEventTemplate(buf_temp);
			state = lib.listen(assoc, tr, listenfor);
			if (state < 0) log.err("pjsip.listen returned "+state);
		}
		return LuaValue.valueOf(state);
	}
}
