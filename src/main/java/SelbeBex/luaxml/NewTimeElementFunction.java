/*
 * Creates a child element whose text is a millisecond epoch count, taken from an ISO 8601 string
 * in the third argument or from the current time. parseIsodate counts the seconds-fraction digits,
 * pads or trims them to three, and rewrites the zone with rfc822tz before parsing. On failure it
 * retries with an ISO offset pattern. An unparseable string yields nil, and JSON-backed elements
 * get json="n".
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.logging.ScriptLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/* convert an ISO date (or the current time) to a new element
 * holding the timestamp in milliseconds
 * returns nil in failure
 *         the new element in success
 */

public class NewTimeElementFunction extends VarArgFunction {

	private ScriptLog log = ScriptLog.getInstance();

	/**
	 * The Z pattern letter expects RFC 822 offsets such as +0100, which is why strings pass
	 * through rfc822tz first. df handles strings without a fraction, and df3 handles exactly three
	 * fraction digits.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
	private DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
	private DateFormat df3 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * Synchronized because the shared SimpleDateFormat fields hold mutable parse state; returns
	 * null when both parse attempts fail.
	 */
	private synchronized Date parseIsodate(String dateString) {

		Date res = null;

		try {

			// count the digits of the seconds fraction to select the matching format

			int SecondsDot = dateString.indexOf('.', 18);

			// The dot search starts at index 18, inside the seconds of the yyyy-MM-ddTHH:mm:ss
			// prefix, where a fraction dot sits at index 19. With no dot, indexOf gives -1 and
			// behindDot stays 0.
			int behindDot = 0;

			if (SecondsDot >= 18) {
				log.deb("parseIsodate: dot: " + SecondsDot);

				// behindDot ends as the number of consecutive digits after the dot. For example,
				// ".25+01:00" stops at '+' with behindDot 2, and a string ending in digits counts
				// up to its end.
				for (int c = SecondsDot + 1; c < dateString.length(); c++, behindDot++) {
					char ch = dateString.charAt(c);
					log.deb("parseIsodate: " + c + ": " + ch);
					if (ch < '0' || ch > '9') {
						break;
					}
				}

	        }
			log.deb("parseIsodate: behind dot " + behindDot);
	
			switch (behindDot) {
				case 0:
					// time without second's fraction
				    res = df.parse(rfc822tz(dateString));
			        break;

				case 1:
					// One digit is padded to three so it keeps its tenths meaning under SSS, e.g.
					// ".5" becomes ".500", i.e. 500 ms.
					res = df3.parse(rfc822tz(dateString.substring(0, SecondsDot + 2) + "00" + dateString.substring(SecondsDot + 2)));
				    break;

				case 2:
					// Two digits get one zero, e.g. ".25" becomes ".250".
					res = df3.parse(rfc822tz(dateString.substring(0, SecondsDot + 3) + "0" + dateString.substring(SecondsDot + 3)));
				    break;

				case 3:
					res = df3.parse(rfc822tz(dateString));
				    break;

				// Four or more fraction digits are cut to milliseconds before parsing.
				default:
					// Keeps the dot plus three digits and resumes at the first character after the
					// fraction, e.g. ".123456+0000" becomes ".123+0000"; extra digits are dropped,
					// not rounded.
					res = df3.parse(rfc822tz(dateString.substring(0, SecondsDot + 4) + dateString.substring(SecondsDot + 1 + behindDot)));
 				    break;
			}



		} catch (Exception ex ) {

		   log.err("parseIsodate", ex);

		   // fall back to ISO 8601 time zone parsing
		   DateFormat df4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

		   // The fallback pattern has no fraction field and reads offsets like +01:00 or Z with
		   // XXX, applied to the string exactly as passed in.
		   try {
		     res = df4.parse(dateString);
		   } catch (Exception ex1 ) {
		     log.err("parseIsodate", ex1);
		   }
		}

		return res;
	}


	/**
	 * Rewrites the zone suffix for the Z pattern: 'Z' or 'z' becomes +0000 and anything after it
	 * is dropped, while a + or - offset loses its first colon, so -05:00 becomes -0500. Searching
	 * from index 10 skips the hyphens of the date part. A string with no marker comes back
	 * unchanged.
	 */
	public static String rfc822tz(String dateString) {

		// remove colon in time zone in XXXX-XX-XXTHH:MM:SSTZ, map 'Z' to +0000
		int tzpos = dateString.indexOf('+', 10);

		if (tzpos < 10) {
			tzpos = dateString.indexOf('-', 10);
		    if (tzpos < 10) {
			     tzpos = dateString.indexOf('Z', 10);
		        if (tzpos < 10) {
			      tzpos = dateString.indexOf('z', 10);
		          if (tzpos < 10) {
        		    // no time zone info
        		    return dateString;
		          }
		          return dateString.substring(0, tzpos) + "+0000";
				} else {
			      return dateString.substring(0, tzpos) + "+0000";
			    }
		    }
        }

        // Searching from the sign leaves the time-of-day colons untouched; since tzpos is at least
        // 10, the test only checks that a colon was found.
        int colon = dateString.indexOf(':', tzpos);
        if (colon > 10) {
        	dateString = dateString.substring(0,colon) + dateString.substring(colon+1);
        }

		return dateString;
	}

	@Override
	public Varargs invoke(Varargs args) {

		log.deb("lua newTimeElement()");

		LuaTable ltable  = args.checktable(1);

		int nargs = args.narg();

		LuaXmlTable lele = null;
		LuaValue   lres = null;

		// As with the date function, isstring also admits numbers, whose text then goes to
		// parseIsodate.
		if (nargs == 3 && args.isstring(3)) {
			log.deb("lua newTimeElement(name, isodate)");
			String lname = args.checkstring(2).tojstring();
			Date ldate =  parseIsodate(args.checkstring(3).tojstring());
			// A parse failure leaves lres null, so the call returns nil instead of raising a Lua
			// error.
			if (ldate != null) {
				// getTime is milliseconds since the epoch, stored as decimal text.
				lele = LuaXmlTable.newElement(ltable, lname, Long.toString(ldate.getTime()));
				lres = lele;
			}
		} else if (nargs == 2) {
			log.deb("lua newTimeElement(name): current time");
			String lname = args.checkstring(2).tojstring();
			lele = LuaXmlTable.newElement(ltable, lname, Long.toString((new Date()).getTime()));
			lres = lele;
		} else {
			log.err("lua newTimeElement: Invalid parameters");
		}

		// JSON-backed time elements are tagged "n", unlike the "s" used for formatted dates and
		// UUIDs.
		if (lres != null && lres instanceof LuaJsonTable) {
		    log.deb("lua newTimeElement: attribute json=\"n\"");
			lele.setAttr("json", "n");
	    }

		return LuaValue.varargsOf(
				new LuaValue[] { (lres != null ? lres : LuaValue.NIL) });

	}

}
