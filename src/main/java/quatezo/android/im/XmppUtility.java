/*
 * Static helpers that compare a stanza's to or from address, reduced to its entity bare JID (local
 * part and domain, no resource), against a jabber ID string, and that extract those addresses as
 * strings. An address that is missing, has no entity bare form or prints empty counts as empty.
 * Groupchat messages take their addresses from the sender's resource and room JID.
 */
package quatezo.android.im;

import quatezo.android.app.ServerInfo;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.EntityBareJid;

public class XmppUtility {

	protected static boolean isToEmpty(final Stanza stanza)
	{
		if (stanza.getTo() == null) {
			return true;
		}
		// asEntityBareJidIfPossible returns null for a JID without a local part, which counts as
		// empty.
		EntityBareJid entityBareJid = stanza.getTo().asEntityBareJidIfPossible();
		if (entityBareJid == null) {
			return true;
		}
		if (entityBareJid.toString().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * The comparison is exact string equality on the bare form, so a jabberId that carries a
	 * resource never matches.
	 */
	protected static boolean isToJabberIdOrEmpty(final Stanza stanza, final String jabberId)
	{
		boolean result = false;

		if (isToEmpty(stanza)) {
			result = true;
		} else {
		// isToEmpty has already ruled out a null address and a null bare form here.
		String toJabberId = stanza.getTo().asEntityBareJidIfPossible().toString();
		if (toJabberId.equals(jabberId)) {
			result = true;
		}
		}
		return result;
	}

	protected static boolean isToJabberId(final Stanza stanza, final String jabberId)
	{
		boolean result = false;
		if (isToEmpty(stanza)) {
			result = false;
		} else {
			String toJabberId = stanza.getTo().asEntityBareJidIfPossible().toString();
			if (toJabberId.equals(jabberId)) {
				result = true;
			}
		}
		return result;
	}

	protected static boolean isFromEmpty(final Stanza stanza)
	{
		if (stanza.getFrom() == null) {
			return true;
		}
		EntityBareJid entityBareJid = stanza.getFrom().asEntityBareJidIfPossible();
		if (entityBareJid == null) {
			return true;
		}
		if (entityBareJid.toString().isEmpty()) {
			return true;
		}
		return false;
	}

	protected static boolean isFromJabberId(final Stanza stanza, final String jabberId)
	{
		boolean result = false;
		if (isFromEmpty(stanza)) {
			result = false;
		} else {
			String fromJabberId = stanza.getFrom().asEntityBareJidIfPossible().toString();
			if (fromJabberId.equals(jabberId)) {
				result = true;
			}
		}
		return result;
	}

	protected static boolean isFromJabberIdOrEmpty(final Stanza stanza, final String jabberId)
	{
		boolean result = false;

		if (isFromEmpty(stanza)) {
			result = true;
		} else {
			String fromJabberId = stanza.getFrom().asEntityBareJidIfPossible().toString();
			if (fromJabberId.equals(jabberId)) {
				result = true;
			}
		}
		return result;
	}

	protected static String getFromOrEmpty(Message message)
	{
		if (message.getFrom() != null) {
			if (message.getType() == Message.Type.groupchat) {
				// In groupchat the resource is the sender's nickname; a from of room/alice gives
				// "alice@" followed by ServerInfo.getIMDomain().
				return message.getFrom().getResourceOrEmpty().toString() + "@" + ServerInfo.getIMDomain();
			} else {
				return isFromEmpty(message) ? "" : message.getFrom().asEntityBareJidIfPossible().toString();
			}
		}
		return "";
	}

	protected static String getToOrEmpty(Message message)
	{
		// For groupchat the room's bare JID, taken from the sender address, stands in for the
		// recipient.
		if (message.getType() == Message.Type.groupchat && message.getFrom() != null) {
			return message.getFrom().asBareJid().toString();
		}
		if (message.getTo() != null) {
			return message.getTo().asEntityBareJidIfPossible().toString();
		}
		return "";
	}

}
