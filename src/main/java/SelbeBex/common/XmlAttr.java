/*
 * Walks the attributes in an XmlTag's text. first() skips past the tag name and parses the first
 * attribute. Each next() call parses one more key="value" or key='value' pair from the rest of the
 * text, updates this same object and returns it, or returns null when no pair is found. getValue
 * decodes HTML entities, while getKey returns the raw name.
 */
package SelbeBex.common;

import SelbeBex.logging.PalXmlLog;

public class XmlAttr {

	private String remainder;
	private String key;
	private String val;
	
	XmlAttr() {
		remainder = "";
	}
	
	XmlAttr(String init) {
		key = null;
		val = null;
		remainder = init;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return HtmlEntityConverter.decodeEntities(val);
	}
	
	public static XmlAttr first(XmlTag x) {
		
		String it = x.getTag();
		String n = x.getTagName();
		
		// An '=' is required after position 0; otherwise there are no attributes.
		if (it != null && n != null && it.indexOf('=') > 0) {
			int i = it.length();
			int j = n.length();
			
			// now skip following space if any followed by data
			while (++j < i && !Character.isWhitespace(it.charAt(j)));
			// The scan starts one character past the tag name's length and stops at the first
			// whitespace. The trimmed rest must begin with a letter to be parsed.
			it = it.substring(j).trim();
			
			if (it.length() > 0) {
				if (Character.isLetter(it.charAt(0))) {
					return (new XmlAttr(it)).next();
				}
			}
		}
		
		return null;
	}
	
	//=======================================================================
	public XmlAttr next() {
		
		// skip leading whitespace
		String s = remainder.trim();
		PalXmlLog log = PalXmlLog.getInstance( );
		log.deb("XmlAttr.next: have " + s);
		
		if (Character.isLetter(s.charAt(0))) {
			// The key is the text before the first '='. The value runs from the first quote after
			// it to the next quote of the same kind, so mixed quotes are allowed: a='x"y' yields
			// x"y. For example, remainder ` a="1" b='2'` gives key a, value 1 and remainder `
			// b='2'`.
			int i = s.indexOf('=');
			
			if (i > 0) {
				int j = i + 1; // after the = sign
				int k = indexOfAnyQuote(s, j);
				
				if (k >= j) {
					char c = s.charAt(k);
					int m = s.indexOf(c, ++k); // m := end quote
					
					if (m >= k) {
						key = s.substring(0, i).trim();
						val = s.substring(k, m);
						remainder = s.substring(m + 1);
						log.deb("XmlAttr.next: "+key+"=\""+val+"\"");
						return this;
					}
				}
			}
		}
		
		// On failure, the key, value and remainder keep their previous contents.
		return null;
	}
	
	//=======================================================================
	public static int indexOfAnyQuote(String s, int start) {
		// Returns the first ' or " at or after start, or -1 if there is none, which includes a
		// start at or past the end.
		int finish = s.length();
		
		while (start < finish) {
			char c = s.charAt(start);
			
			if (c == '"' || c == '\'') {
				return start;
			}
			
			++start;
		}
		
		return -1;
	}
} // XmlAttr
