/*
 * Scans XML text held either as a String or as a UTF-8 byte buffer for tags by looking for '<' and
 * '>' characters, without building a document tree. An instance remembers the last tag it found:
 * its raw text, type, offset, length and the position of its name. The instance search methods
 * overwrite that state only on success. The no-offset overloads of findNextTag resume right after
 * the remembered tag, findEndTag looks for the literal closing tag of a start tag found earlier,
 * and findTag combines the two to follow a path of element names down into nested content.
 */
package SelbeBex.common;

import SelbeBex.logging.PalXmlLog;

public class XmlTag 
{
	public static final byte		UTF8_SPACE = ' ';
	public static final byte		UTF8_SLASH = '/';
	public static final byte		UTF8_TAG_START = '<';
	public static final byte		UTF8_TAG_END = '>';
	public static final byte		UTF8_QUESTIONMARK = '?';
	
	/**
	 * Tag kinds returned by the search methods; -1 is returned instead when no complete tag is
	 * found.
	 */
	public static final byte		HEADER_TAG = 0;
	public static final byte		START_TAG = 1;
	public static final byte		END_TAG = 2;
	public static final byte		EMPTY_TAG = 3;
	
	private String					rawtag = new String("");
	private byte					tagtype = HEADER_TAG;
	/**
	 * Position of the tag's '<' in the searched document; in the byte overloads this is a byte
	 * offset.
	 */
	private int						tagoffs = 0;
	/**
	 * Length from '<' through '>' inclusive; together with tagoffs it gives the point where the
	 * no-offset findNextTag overloads resume.
	 */
	private short					taglen;
	/**
	 * Offset of the name within rawtag: 1 for start and empty tags, and 2 for end and header tags,
	 * because the leading '/' or '?' is skipped.
	 */
	private byte					nameoffs = 0;
	private short					namelen = 0;
	
	public String getTag()
	{
        return rawtag;
    }
	
	public byte getTagType()
	{
        return tagtype;
    }
	
	public String getTagName()
	{
		// Example: rawtag "<item id='3'>" with nameoffs 1 and namelen 4 yields "item".
		return rawtag.substring(nameoffs, nameoffs + namelen);
    }
	
	public int getTagOffset()
	{
        return tagoffs;
    }
	
	public int getTagLength()
	{
        return taglen;
    }
	
	// search for next xml tag
	//  return tag type for success
	//  return -1 for end of doc or error
	public static int testNextTag(String doc, int offs)
	{
		// Classifies by the character after '<': '/' gives END_TAG and '?' gives HEADER_TAG before
		// any '>' is looked for. Otherwise a '/' right before the next '>' gives EMPTY_TAG; for
		// "<br/>" the '>' is at 4 and the '/' at 3. Nothing is stored in any instance.
		int idx = offs;
		idx = doc.indexOf(UTF8_TAG_START, idx);
		if(idx >= 0)
		{
			if(doc.charAt(idx + 1) == UTF8_SLASH)
			{
				return END_TAG;
			}
			if(doc.charAt(idx + 1) == UTF8_QUESTIONMARK)
			{
				return HEADER_TAG;
			}
			idx = doc.indexOf(UTF8_TAG_END, idx + 1);
			if(idx >= 0)
			{
				if(doc.charAt(idx - 1) == UTF8_SLASH)
				{
					return EMPTY_TAG;
				}
				else
				{
					return START_TAG;
				}
			}
		}	
		return -1;
	}
	
	// search for next xml tag
	//  return tag type for success
	//  return -1 for end of doc or error
	public static int testNextTag(byte[] doc, int offs, int len)
	{
		// Same classification as the String overload, but the scans for '<' and '>' stop at len
		// rather than at the array end, so bytes from len onward are ignored.
		int idx = offs;
		while(idx < len && doc[idx] != UTF8_TAG_START)
		{
			idx++;
		}
		if(idx < len)
		{
			if(doc[idx + 1] == UTF8_SLASH)
			{
				return END_TAG;
			}
			if(doc[idx + 1] == UTF8_QUESTIONMARK)
			{
				return HEADER_TAG;
			}
			idx++;
			while(idx < len && doc[idx] != UTF8_TAG_END)
			{
				idx++;
			}
			if(idx < len)
			{
				if(doc[idx - 1] == UTF8_SLASH)
				{
					return EMPTY_TAG;
				}
				else
				{
					return START_TAG;
				}
			}
		}
		return -1;
	}
	
	// search for next xml tag
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findNextTag(String doc, int offs)
	{
		// tagtype starts as START_TAG and changes only for a leading '/' or '?' or a trailing '/'.
		// For "<item id='3'>" at offset 0, the name ends at the space at 5 and '>' is at 12,
		// giving taglen 13, nameoffs 1 and namelen 4.
		int tagoffs = offs;
		int tagtype = START_TAG;
		int toffs = doc.indexOf(UTF8_TAG_START, offs);
		
		if(0 <= toffs)
		{
			tagoffs = toffs;
			toffs = tagoffs + 1;
			// Skip possible opening slash.
			if(doc.charAt(toffs) == UTF8_SLASH)
			{
				tagtype = END_TAG;
				toffs++;
			}
			else if(doc.charAt(toffs) == UTF8_QUESTIONMARK)
			{
				tagtype = HEADER_TAG;
				toffs++;
			}
			int noffs = toffs;
			// Find end of tag name.
			while(toffs < doc.length())
			{
				char ch = doc.charAt(toffs);
				// The name ends at '>', at a '/' as in "<br/>", or at whitespace before the
				// attributes.
				if(ch == UTF8_TAG_END || ch == UTF8_SLASH || Character.isWhitespace(ch))
				{
					break;
				}
				else
				{
					toffs++;
				}
			}
			int nend = toffs;
			// Find end of tag.
			toffs = doc.indexOf(UTF8_TAG_END, toffs);
			if(0 <= toffs)
			{
				// Check whether the past character is a trailing slash.
				if(doc.charAt(toffs - 1) == UTF8_SLASH)
				{
					tagtype = EMPTY_TAG;
				}
				// Save information of the tag found.
				this.rawtag = doc.substring(tagoffs, toffs + 1);
				this.tagtype = (byte)tagtype;
				this.tagoffs = tagoffs;
				this.taglen = (short)(toffs + 1 - tagoffs);
				this.nameoffs = (byte)(noffs - tagoffs);
				this.namelen = (short)(nend - noffs);
			}
			else
			{
				tagtype = -1;
			}
		}
		else
		{
			tagtype = -1;
		}
		return tagtype;
	}
	
	// search for next xml tag
	public int findNextTag(String doc)
	{
		// On a fresh instance the offset and length are both 0, so the first call searches from
		// the start of doc.
		return findNextTag(doc, getTagOffset() + getTagLength());
	}
	
	// search for next xml tag
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findNextTag(byte[] doc, int offs, int len)
	{
		int tagoffs = offs;
		int tagtype = START_TAG;
		int toffs = offs;
		
		while(toffs < len && doc[toffs] != UTF8_TAG_START)
		{
			toffs++;
		}
		if(toffs < len)
		{
			tagoffs = toffs;
			toffs = tagoffs + 1;
			// Skip possible opening slash.
			if(doc[toffs] == UTF8_SLASH)
			{
				tagtype = END_TAG;
				toffs++;
			}
			else if(doc[toffs] == UTF8_QUESTIONMARK)
			{
				tagtype = HEADER_TAG;
				toffs++;
			}
			int noffs = toffs;
			// Find end of tag name.
			while(toffs < len)
			{
				byte ch = doc[toffs];
				// Bytes 0 to 32 (space and control characters) end the name. Bytes 0x80 and above
				// are negative as Java bytes and so stay part of the name, which keeps multi-byte
				// UTF-8 names whole.
				if(ch == UTF8_TAG_END || ch == UTF8_SLASH || (ch >= 0 && ch <= UTF8_SPACE))
				{
					break;
				}
				else
				{
					toffs++;
				}
			}
			int nend = toffs;
			// Find stop of tag.
			while(toffs < len && doc[toffs] != UTF8_TAG_END)
			{
				toffs++;
			}
			// Find end of tag.
			if(toffs < len)
			{
				// Check whether the past character is a trailing slash.
				if(doc[toffs - 1] == UTF8_SLASH)
				{
					tagtype = EMPTY_TAG;
				}
				// Save information of the tag found.
				try 
				{
					// Only the tag's own bytes are decoded. tagoffs and taglen stay byte positions
					// in doc, while nameoffs and namelen index the decoded rawtag. A decoding
					// failure is logged and returns -1 without touching the stored tag.
					this.rawtag = new String(doc, tagoffs, toffs + 1 - tagoffs, "UTF-8");
				}
				catch (Exception e) 
				{
					PalXmlLog.getInstance().err("XmlTag:findNextTag:rawtag", e);
					return -1;
				}
				this.tagtype = (byte)tagtype;
				this.tagoffs = tagoffs;
				this.taglen = (short)(toffs + 1 - tagoffs);
				this.nameoffs = (byte)(noffs - tagoffs);
				this.namelen = (short)(nend - noffs);
			}
			else
			{
				tagtype = -1;
			}
		}
		else
		{
			tagtype = -1;
		}
		return tagtype;
	}
	
	// search for next xml tag
	public int findNextTag(byte[] doc, int len)
	{
		// Continues after the remembered tag as the String overload does; len bounds the scan.
		return findNextTag(doc, getTagOffset() + getTagLength(), len);
	}
	
	// search for end-tag (starting at offs)
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findEndTag(String doc, int offs, XmlTag start)
	{
		// Builds the exact text "</name>" from the start tag's name, so the first occurrence at or
		// after offs is taken. An end tag written in a different case or with spaces inside is not
		// matched.
		String endtag = new String("</" + start.getTagName() + ">");
		PalXmlLog log = PalXmlLog.getInstance();
		// The substring for the trace message is built only when trace output is on.
		if(log.isTraceEnabled())
		{
			log.trc("findEndTag: searching for " + endtag + " in " + doc.substring(offs));
		}
		int toffs = doc.indexOf(endtag, offs);
		if(toffs >= 0)
		{
			this.rawtag = doc.substring(toffs, toffs + endtag.length());
			this.tagtype = END_TAG;
			this.tagoffs = toffs;
			this.taglen = (short)(endtag.length());
			// The name sits between "</" and ">": for "</item>" (length 7) nameoffs is 2 and
			// namelen is 4.
			this.nameoffs = 2;
			this.namelen = (short)(endtag.length() - 3);
			
			return this.tagtype;
		}
		else
		{
			log.err("findEndTag: did not find " + endtag + " rc " + toffs);
			return -1;
		}
	}
	
	// search for end-tag (starting after 'start')
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findEndTag(String doc, XmlTag start)
	{
		// start must already hold a found start tag; the search begins just past it.
		return findEndTag(doc, start.getTagOffset() + start.getTagLength(), start);
	}
	
	// search for end-tag (starting at offs)
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findEndTag(byte[] doc, int offs, int len, XmlTag start)
	{
		int toffs = offs;
		byte[] endbytes;
		String endtag = new String("</" + start.getTagName() + ">");
		PalXmlLog log = PalXmlLog.getInstance();
		if(log.isTraceEnabled())
		{
			log.trc("findEndTag: searching for " + endtag + " in " + new String(doc, offs, len - offs));
		}
		try
		{
			// The search compares encoded bytes, so the end tag is encoded as UTF-8 first.
			endbytes = endtag.getBytes("UTF-8");
		}
		catch (Exception e) 
		{
			log.err("XmlTag:findEndTag:endbytes", e);
			return -1;
		}
		while(toffs < len)
		{
			// A candidate needs a '<' and room for the whole end tag before len. The other bytes
			// are compared from the last one back to index 1, so j reaching 0 means a full match;
			// for "</a>", j steps 3, 2, 1 over '>', 'a', '/'.
			if(doc[toffs] == UTF8_TAG_START && (toffs + endbytes.length - 1) < len)
			{
				int j = endbytes.length - 1;
				while(j > 0 && doc[toffs + j] == endbytes[j])
				{
					j--;
				}
				if(j == 0)
				{
					break;
				}
			}
			toffs++;
		}
		if(toffs < len)
		{
			try 
			{
				this.rawtag = new String(doc, toffs, endbytes.length, "UTF-8");
			}
			catch (Exception e) 
			{
				log.err("XmlTag:findEndTag:rawtag", e);
				return -1;
			}
			this.tagtype = END_TAG;
			this.tagoffs = toffs;
			this.taglen = (short)(endbytes.length);
			this.nameoffs = 2;
			// rawtag is the decoded end tag, so namelen here counts characters.
			this.namelen = (short)(rawtag.length() - 3);
			
			return this.tagtype;
		}
		else
		{
			log.err("XmlTag:findEndTag: did not find " + endtag);
			return -1;
		}
	}
	
	// search for end-tag (starting after 'start' of len bytes)
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findEndTag(byte[] doc, int len, XmlTag start)
	{
		return findEndTag(doc, start.getTagOffset() + start.getTagLength(), len, start);
	}
	
	// search for first xml tag named pathv[0]
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findTag(String doc, int offs, String[] pathv)
	{
		// Walks the tags at one nesting level. Each start tag is paired with its end tag and the
		// scan jumps past that end tag, so child elements are never compared against pathv[0].
		// Names match ignoring case, and "*" matches any name. On success this instance describes
		// the matched tag.
		XmlTag end  = new XmlTag();
		PalXmlLog log = PalXmlLog.getInstance();
		
		while(offs < doc.length())
		{
			int tagtype = findNextTag(doc, offs);
			if(tagtype == START_TAG) 
			{
				int stoffs = getTagOffset();
				int stlen = getTagLength();
				int eoffs;
				// end.findEndTag reads this instance's state, so it must run right after
				// findNextTag has stored the start tag.
				if(end.findEndTag(doc, this) == END_TAG) 
				{
					eoffs = end.getTagOffset();
					offs = end.getTagOffset() + end.getTagLength();
				}
				else
				{
					log.err("findTag: no end tag for " + getTag());
					// Without an end tag, the content is taken to run to the end of doc and the
					// scan resumes just after the start tag.
					eoffs = doc.length();
					offs = stoffs + stlen;
				}
				if(pathv[0].equals("*") || pathv[0].equalsIgnoreCase(getTagName()))
				{
					log.deb("findTag: found " + getTag());
					if(pathv.length > 1)
					{
						// The substring keeps offsets equal to those in the full doc while cutting
						// at the end tag keeps the search inside the element. For example, {"a",
						// "b"} on "<a><b/></a>" matches <a> with its end tag at 7, then searches
						// "<a><b/>" from 3 and returns EMPTY_TAG for <b/> at offset 3, length 4.
						String[] npathv = new String[pathv.length - 1];
						for(int v = 0; v < npathv.length; v++)
						{
							npathv[v] = pathv[v + 1];
						}
						// continue within the content of the element found
						return findTag(doc.substring(0, eoffs), stoffs + stlen, npathv);
					}
					else
					{
						return START_TAG;
					}
				}
			}
			else if(tagtype == EMPTY_TAG)
			{
				offs = getTagOffset() + getTagLength();
				if(pathv[0].equals("*") || pathv[0].equalsIgnoreCase(getTagName()))
				{
					log.deb("findTag: found empty " + getTag());
					if(pathv.length > 1)
					{
						// An empty element has no content, so a path that goes deeper cannot be
						// satisfied.
						return -1;
					}
					return EMPTY_TAG;
				}
			}
			else if(tagtype == END_TAG)
			{
				log.err("findTag: unexpected end tag " + getTag());
				offs = getTagOffset() + getTagLength();
			}
			else if(tagtype == HEADER_TAG) // skip header tags
			{
				offs = getTagOffset() + getTagLength();
			}
			else // no more tags
			{
				// -1 from findNextTag means no complete tag remains, which ends the loop.
				offs = doc.length();
			}
		}
		return -1;
	}
	
	public int findTag(String doc, String[] pathv)
	{
		return findTag(doc, 0, pathv);
	}
	
	// search for first xml tag named pathv[0]
	//  return tag type for success
	//  return -1 for end of doc or error
	public int findTag(byte[] doc, int offs, int len, String[] pathv)
	{
		// Same walk as the String overload. For a deeper path, the recursion passes the end tag's
		// offset as len, which bounds the search to the element's content while offsets stay
		// positions in doc.
		XmlTag end  = new XmlTag();
		PalXmlLog log = PalXmlLog.getInstance();
		
		while(offs < len)
		{
			int tagtype = findNextTag(doc, offs, len);
			if(tagtype == START_TAG) 
			{
				int stoffs = getTagOffset();
				int stlen = getTagLength();
				int eoffs;
				if(end.findEndTag(doc, len, this) == END_TAG) 
				{
					eoffs = end.getTagOffset();
					offs = end.getTagOffset() + end.getTagLength();
				}
				else
				{
					log.err("findTag: no end tag for " + getTag());
					offs = stoffs + stlen;
					eoffs = len;
				}
				if(pathv[0].equals("*") || pathv[0].equalsIgnoreCase(getTagName()))
				{
					log.deb("findTag: found " + getTag());
					if(pathv.length > 1)
					{
						String[] npathv = new String[pathv.length - 1];
						for(int v = 0; v < npathv.length; v++)
						{
							npathv[v] = pathv[v + 1];
						}
						// continue within the content of the element found
						return findTag(doc, stoffs + stlen, eoffs, npathv);
					}
					else
					{
						return START_TAG;
					}
				}
			}
			else if(tagtype == EMPTY_TAG)
			{
				offs = getTagOffset() + getTagLength();
				if(pathv[0].equals("*") || pathv[0].equalsIgnoreCase(getTagName()))
				{
					log.deb("findTag: found empty " + getTag());
					if(pathv.length > 1)
					{
						return -1;
					}
					return EMPTY_TAG;
				}
			}
			else if(tagtype == END_TAG)
			{
				log.err("findTag: unexpected end tag " + getTag());
				offs = getTagOffset() + getTagLength();
			}
			else if(tagtype == HEADER_TAG) // skip header tags
			{
				offs = getTagOffset() + getTagLength();
			}
			else // no more tags
			{
				offs = len;
			}
		}
		return -1;
	}
	
	public int findTag(byte[] doc, String[] pathv)
	{
		return findTag(doc, 0, doc.length, pathv);
	}
}
