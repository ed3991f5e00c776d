/*
 * Creates a child element under the first argument whose text is a UTC timestamp in
 * yyyy-MM-ddTHH:mm:ssZ form. The time comes from a millisecond count in the third argument, or
 * from the current time when only a name is given. The element is built by LuaXmlTable.newElement,
 * and a LuaJsonTable result also gets json="s". Other argument counts log an error and return nil.
 */
package SelbeBex.luaxml;

import SelbeBex.common.LuaJsonTable;
import SelbeBex.common.LuaXmlTable;
import SelbeBex.logging.ScriptLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/* convert a timestamp in milliseconds (or the current time) to an XML time format in UTC:
 * <...> YYYY-MM-DDThh:mm:ssZ </...>
 */

public class NewDateElementFunction extends VarArgFunction {

	private ScriptLog log = ScriptLog.getInstance();

	/**
	 * The literal 'Z' in the pattern is accurate only because the constructor pins this formatter
	 * to UTC.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public NewDateElementFunction() {
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * One SimpleDateFormat instance is shared by all calls on this object, and that class keeps
	 * mutable state, so formatting is serialized here.
	 */
	private synchronized String formatIsodate(Date date) {

		return df.format(date);
	}



	@Override
	public Varargs invoke(Varargs args) {

		log.deb("lua newDateElement()");

		LuaTable lparent  = args.checktable(1);

		int nargs = args.narg();

		LuaXmlTable lele = null;
		LuaValue lres = null;

		// LuaJ's isstring is also true for numbers, so a numeric millisecond count is accepted.
		// Long.parseLong throws NumberFormatException for fractional or non-digit text. A count of
		// 0 formats as the epoch start in UTC.
		if (nargs == 3 && args.isstring(3)) {
			log.deb("lua newDateElement(name, millis)");
			String lname = args.checkstring(2).tojstring();
			long  lmillis = Long.parseLong(args.checkstring(3).tojstring());
			Date ldate = new Date(lmillis);
			lele = LuaXmlTable.newElement(lparent, lname, formatIsodate(ldate));
			lres = lele;
		} else if (nargs == 2) {
			log.deb("lua newDateElement(name): current time");
			String lname = args.checkstring(2).tojstring();
			Date ldate = new Date();
			lele = LuaXmlTable.newElement(lparent, lname, formatIsodate(ldate));
			lres = lele;
		} else {
			log.err("lua newDateElement: Invalid parameters");
		}

		// Plain LuaXmlTable results get no json attribute; only LuaJsonTable instances are tagged.
		if (lres != null && lres instanceof LuaJsonTable) {
			log.deb("lua newDateElement: attribute json=\"s\"");
			lele.setAttr("json", "s");
		}

		return LuaValue.varargsOf(
				new LuaValue[] { (lres != null ? lres : LuaValue.NIL ) } ) ;

	}
}
