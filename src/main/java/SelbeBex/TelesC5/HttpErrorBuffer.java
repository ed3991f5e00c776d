/*
 * Turns an HTTP error response into a Lua "response" table and hands it to the HttpErrorResponse
 * script of the teles_c5 library. processBuffer scans the header and content for authentication
 * failures (status 401 or 407, AUTHENTICATION_ERROR, ACCOUNT_LOCKED) and for the
 * X-PAL-BasicAuthSent header. It records persistent REST error 401 on the association only when an
 * auth failure comes with basic auth sent; ClearErrorFunction resets that value. Any other error
 * passes the raw header as text and decodes JSON content under "result". The constructors only
 * copy a template or link the transaction's association, and they ignore details and element.
 */
package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import org.luaj.vm2.LuaValue;

public class HttpErrorBuffer extends TransportBuffer
{

	/** REST Authentication Error */
	public static final int REST_AUTHENTICATION_ERROR     = 401;

	private static final String LUALIB = "teles_c5";    //!< Lua script library


	/*******************************************************************
	 * HttpErrorBuffer - Constructor
	 *
	 */
	public HttpErrorBuffer(
			Transaction		trans,
			String			details)
	{
		super( trans.getAssociation(), trans, null, null );
	}

	/*******************************************************************
	 * HttpErrorBuffer - Constructor from a template
	 *
	 * @param template   - Http error buffer template
	 */
	public HttpErrorBuffer(
			TransportBuffer		template)
	{
		super(template);
	}

	/*******************************************************************
	 * HttpErrorBuffer - Constructor with XML element
	 *
	 * @param tbuf   - Http error buffer template
	 * @param element - XML element (not used)
	 * @param finalPart - true when processing the element was completed
	 */
	public HttpErrorBuffer(
			TransportBuffer		tbuf,
			LuaXmlTable			element,
			boolean				finalPart)
	{
		super(tbuf);
	}

	/**
	 * Returns the first character above space within at most five positions from off, or off
	 * itself if all of them are blank; e.g. "HTTP/1.1 401 Unauthorized" with off 9 returns 9,
	 * where '4' sits.
	 */
	private int nextTokenPos(String str, int off)
	{
		int len = str.length();
		if (len > off + 5)
			len = off + 5;
		for (int i = off; i < len; ++i) {
			if (str.charAt(i) > ' ')
				return i;
		}
		return off;
	}

	private boolean checkForAuthErr(String hdr, HttpLog log)
	{
		if (hdr.startsWith("HTTP/")) {
			// Offset 9 is just past "HTTP/1.1 ", where the status code starts; the only codes
			// taken as auth errors are 401 and 407.
			int off = nextTokenPos(hdr, 9);
			if (hdr.charAt(off)     == '4'
			 && hdr.charAt(off + 1) == '0'
			 && (hdr.charAt(off + 2) == '1'
			  || hdr.charAt(off + 2) == '7')) {
				log.deb("status @" + off + ": "
						 + hdr.substring(off, off + 3));
				return true;
			}
		}
		// Applied to the content as well, so a body mentioning AUTHENTICATION_ERROR counts even
		// with another status.
		if (hdr.contains("AUTHENTICATION_ERROR")) {
			log.deb("contains AUTHENTICATION_ERROR");
			return true;
		}
		return false;
	}

	private boolean checkForBasicAuthSent(String hdr, HttpLog log)
	{
		// 20 is the length of "X-PAL-BasicAuthSent:", so the scan starts just past the colon;
		// values starting with '1', 'T' or 't' count as sent.
		int off = hdr.indexOf("X-PAL-BasicAuthSent:");
		if (off > 0) {
			off = nextTokenPos(hdr, off+20);
			char ch = hdr.charAt(off);
			log.deb("X-PAL-BasicAuthSent: val @" + off + ": " + ch);
			if (ch == '1' || ch == 'T' || ch == 't')
				return true;
		}
		return false;
	}
	
	/****************************************************************
	 * HttpErrorBuffer::process -
	 *
	 * @param asso	- chained to the association
	 * @param trans	- transaction template, chained to the transport buffer
	 ****************************************************************/
	@Override
	public void processBuffer(Association asso, Transaction trans)
	{
		HttpLog log = HttpLog.getInstance();
		boolean autherr = false;
		boolean aLocked = false;
		boolean basicauthsent = false;
		String header = getHeader();
		if (header != null) {
			log.info("HttpErrorBuffer::process headers: " + header);
			autherr = checkForAuthErr(header, log);
		}
		String content = getContent();
		if (content != null) {
			log.info("HttpErrorBuffer::process content: " + content);
			// OR-ing keeps an auth error already found in the header, so either source is enough.
			autherr = checkForAuthErr(content, log) || autherr;
			if (content.contains("ACCOUNT_LOCKED")) {
				autherr = true;		// set this too
				aLocked = true;
			}
		}
		// The basic-auth flag is looked up only for auth errors, and only in the header.
		if (autherr && header != null)
			basicauthsent = checkForBasicAuthSent(header, log);
		// create a XML table to hold the buffer elements
		LuaXmlTable xtbl = new LuaXmlTable();
		LuaXmlTable resp = xtbl.newElement("response");
		xtbl.replaceChild(resp);
		// Both auth branches emit the same status element, but only this one records the
		// persistent 401 on the association.
		if (autherr && basicauthsent) {
			log.warn("HttpErrorBuffer::process: autherr, with basic auth sent");
			asso.setPersistentRestError(REST_AUTHENTICATION_ERROR);
			if (!aLocked) {
				resp.replaceChild(xtbl.newElement("status",
								"USER_AUTHENTICATION_ERROR"));
			} else {
				resp.replaceChild(xtbl.newElement("status",
								"WEB_ACCOUNT_LOCKED"));
			}
		} else if (autherr) {
			log.info("HttpErrorBuffer::process: autherr, but no basic auth sent");
			if (!aLocked) {
				resp.replaceChild(xtbl.newElement("status",
								"USER_AUTHENTICATION_ERROR"));
			} else {
				resp.replaceChild(xtbl.newElement("status",
								"WEB_ACCOUNT_LOCKED"));
			}
		} else {
			// Non-auth errors keep the raw header as text, and the content is decoded as JSON only
			// when it starts with '{'.
			resp.appendText(header);
			if (content != null && content.startsWith("{")) {
				log.deb("HttpErrorBuffer::process: json");
				LuaJsonTable.decodeJson(resp, "result", content);
			}
		}
		// The table is stored on the transaction, and the content and response template are
		// cleared, before the script runs.
		trans.set(LuaValue.valueOf("response"), xtbl);		
		setContent(null);
		trans.setResponseTemplate(null);
		log.info("HttpErrorBuffer::process: calling script ...", resp);
		trans.script(LUALIB, "HttpErrorResponse", resp, true);
		log.info("HttpErrorBuffer::process: done.");
	}

}
