package SelbeBex.common;

/**
 * Converts between plain text and XML text or attribute values: the reserved characters
 * &amp; &lt; &gt; &quot; &apos; are written as entities, and on reading those entities and
 * numeric character references (&amp;#NN; &amp;#xHH;) become characters again.
 */
public class HtmlEntityConverter {

	private static final String RESERVED = "&<>\"'";
	private static final String[] ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" };

	public static boolean containsXmlReservedChars(String str) {
		if (str == null)
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (RESERVED.indexOf(str.charAt(i)) >= 0)
				return true;
		}
		return false;
	}

	public static String encodeXmlEntities(String str) {
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			int r = RESERVED.indexOf(ch);
			if (r >= 0)
				sb.append(ENTITIES[r]);
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * An '&' that does not start a known entity or a valid character reference is kept as it is.
	 */
	public static String decodeEntities(String str) {
		if (str == null || str.indexOf('&') < 0)
			return str;
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char ch = str.charAt(i);
			int semi = ch == '&' ? str.indexOf(';', i + 1) : -1;
			if (semi > i + 1) {
				String repl = decodeEntity(str.substring(i + 1, semi));
				if (repl != null) {
					sb.append(repl);
					i = semi + 1;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	/** The text between '&' and ';', or null when it names no entity. */
	private static String decodeEntity(String name) {
		for (int r = 0; r < ENTITIES.length; r++) {
			if (ENTITIES[r].regionMatches(1, name, 0, name.length()) && ENTITIES[r].length() == name.length() + 2)
				return String.valueOf(RESERVED.charAt(r));
		}
		if (name.charAt(0) != '#' || name.length() < 2)
			return null;
		try {
			int code;
			if (name.charAt(1) == 'x' || name.charAt(1) == 'X')
				code = Integer.parseInt(name.substring(2), 16);
			else
				code = Integer.parseInt(name.substring(1), 10);
			if (!Character.isValidCodePoint(code))
				return null;
			return new String(Character.toChars(code));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
