/*
 * Represents an XML element as a Luaj table: index 0 holds the element name, integer slots from 1
 * hold children (scalars are text, tables are child elements), and string keys hold attributes.
 * New elements take their parent's metatable, or else one static metatable created on first use
 * whose __tostring, __concat and __index handlers are wrapped. decodeXml scans a String or a UTF-8
 * byte range with XmlTag and builds child elements recursively through storeXmlElement. encodeXml
 * walks the integer slots back out as indented XML with CRLF line ends. retrieveXmlField pulls the
 * raw content of a named tag out of a string without building any tables.
 */
package SelbeBex.common;

import SelbeBex.logging.PalXmlLog;

import java.util.ArrayList;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

/**
 * Every static helper accepts a plain LuaTable, so tables built on the Lua side with the same
 * layout work with the same methods as instances of this class.
 */
public class LuaXmlTable extends LuaTable {
	// constants
	
	public static final String ATTRIBUTE_KEY = "_ATTRIBUTES";

	public static final String INDENT8 = "        ";
	
	public static final String INDENT1 = " ";
	
	/**
	 * Ends every closing-tag line that encodeXml writes.
	 */
	public static final String CRLF = "\r\n";
	
	// shared metatable

	private static LuaValue shared_metatable = null;
	
	// empty content for empty tags in decodeXml()
	
	private static final byte[] utf8_spaces = {(byte)0x20, (byte)0x20, (byte)0x20, (byte)0x20};

	private static final String appendChildrenFn = "appendChildren";
	private static final String getChildFn = "getChild";
	/**
	 * The '&' byte; UTF-8 continuation bytes are always 0x80 or above, so a byte-by-byte scan
	 * finds every entity start without decoding.
	 */
	private static final byte UTF8_AMPERSAND = (byte)0x26;
	
	/**
	 * Each handler is read before its key is overwritten, and the old value (possibly nil) goes to
	 * the wrapper's constructor, so the get must come before the set.
	 */
	private static void setup_metatable (LuaValue metatable) {
		LuaValue tostringfn_orig = metatable.get(LuaStringFromIdent("__tostring"));
		LuaXmlStringFunction tostringfn = new LuaXmlStringFunction(tostringfn_orig);
		metatable.set(LuaStringFromIdent("__tostring"), tostringfn);
		
		LuaValue concat_function_orig = metatable.get(LuaStringFromIdent("__concat"));
		LuaXmlConcatFunction concat_function = new LuaXmlConcatFunction(concat_function_orig);
		metatable.set(LuaStringFromIdent("__concat"), concat_function);
		
		LuaValue tablechild_orig = metatable.get(LuaStringFromIdent("__index"));
		LuaXmlIndexFunction tablechild = new LuaXmlIndexFunction(tablechild_orig);
		metatable.set(LuaStringFromIdent("__index"), tablechild);
	}
	
	/**
	 * Three cases: a metatable already present on the fresh table is hooked in place; otherwise
	 * the shared one is reused; on the very first construction a new one is built, hooked and
	 * stored as shared.
	 */
	public LuaXmlTable() {
		super();
		LuaValue metatable = this.getmetatable();
		if (metatable != null)
		{
			// table already has its own metatable - hook it
			PalXmlLog.getInstance().deb("LuaXmlTable: specific metatable");
			setup_metatable(metatable);
		}
		else if (shared_metatable != null)
		{
			this.setmetatable(shared_metatable);
		}
		else
		{
			// first use - create the shared metatable
			PalXmlLog.getInstance().deb("LuaXmlTable: new metatable");
			metatable = new LuaTable();
			setup_metatable(metatable);
			shared_metatable = metatable;
			this.setmetatable(metatable);
		}
	}
	
	/**
	 * Children take the parent's metatable when it is a table, so a whole element tree normally
	 * shares one; otherwise they fall back to the shared metatable, creating it if this is the
	 * first use.
	 */
	public LuaXmlTable(LuaTable forefather) {
		super();
		LuaValue metatable = forefather.getmetatable();
		if (metatable != null && metatable.istable())
		{
			// inherit the forefather's metatable
			this.setmetatable(metatable);
		}
		else if (shared_metatable != null)
		{
			PalXmlLog.getInstance().warn("LuaXmlTable: shared metatable");
			this.setmetatable(shared_metatable);
		}
		else
		{
			PalXmlLog.getInstance().warn("LuaXmlTable: new metatable");
			metatable = new LuaTable();
			setup_metatable(metatable);
			shared_metatable = metatable;
			this.setmetatable(metatable);
		}

	}

	private static void err(String method, String msg)
	{
		PalXmlLog.getInstance().err("LuaXmlTable."+method+":"+msg);
	}
	
	private static void deb(String method, String msg)
	{
		PalXmlLog.getInstance().deb("LuaXmlTable."+method+":"+msg);
	}
	
	/**
	 * Passes this as the parent, so the new element inherits this element's metatable.
	 */
	public LuaXmlTable newElement()
	{
		return new LuaXmlTable(this);
	}
	
	// static newElement methods
	
	public static LuaXmlTable newElement(LuaTable forefather)
	{
		// LuaXmlTable parents go through the instance method; any other table is used directly as
		// the source of the metatable.
		if (forefather instanceof LuaXmlTable)
			return ((LuaXmlTable)forefather).newElement();
		else {
			forefather.checktable();
			return new LuaXmlTable(forefather);
		}
	}

	/**
	 * Every overload below first creates the element and then stores the name at index 0. Text or
	 * children come after and start at index 1, because length() ignores index 0, so the name
	 * never counts as a child.
	 */
	public static LuaXmlTable newElement(LuaTable forefather, String name)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, LuaString name)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, LuaString name, LuaString text)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		// On a fresh element length() is 0, so the text lands at index 1.
		appendText(res, text);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, String name, String text)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		appendText(res, text);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, LuaString name, LuaValue[] args)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		// Scalars in args become text slots and tables become child elements, in array order.
		appendChildren(res, args);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, String name, LuaValue[] args)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		appendChildren(res, args);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, LuaString name, LuaTable inittbl)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		// Each string key of inittbl becomes a named child; see appendChildren(LuaTable,
		// LuaTable).
		appendChildren(res, inittbl);
		return res;
	}

	public static LuaXmlTable newElement(LuaTable forefather, String name, LuaTable inittbl)
	{
		LuaXmlTable res = newElement(forefather);
		setName(res, name);
		appendChildren(res, inittbl);
		return res;
	}

	// instance newElement methods
	
	public LuaXmlTable newElement(String name)
	{
		// Same sequence as the static overloads, with this as the parent that supplies the
		// metatable.
		LuaXmlTable res = newElement();
		setName(res, name);
		return res;
	}

	public LuaXmlTable newElement(LuaString name)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		return res;
	}

	public LuaXmlTable newElement(LuaString name, LuaString text)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		appendText(res, text);
		return res;
	}

	public LuaXmlTable newElement(String name, String text)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		appendText(res, text);
		return res;
	}

	public LuaXmlTable newElement(LuaString name, LuaValue[] args)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		appendChildren(res, args);
		return res;
	}

	public LuaXmlTable newElement(String name, LuaValue[] args)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		appendChildren(res, args);
		return res;
	}

	public LuaXmlTable newElement(LuaString name, LuaTable inittbl)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		appendChildren(res, inittbl);
		return res;
	}

	public LuaXmlTable newElement(String name, LuaTable inittbl)
	{
		LuaXmlTable res = newElement();
		setName(res, name);
		appendChildren(res, inittbl);
		return res;
	}

	// cloneElement methods

	public static LuaXmlTable cloneElement(LuaTable forefather, LuaString name, LuaTable orig)
	{
		LuaValue k = LuaValue.NIL;
		LuaXmlTable res = newElement(forefather);
		
		// Walks orig with next() from nil until next() returns a nil key. Every pair is copied,
		// including the name at index 0, the attributes and the children; child tables end up
		// shared between orig and the copy, not duplicated.
		while (true) {
			Varargs n = orig.next(k);
			if ( (k = n.arg1()).isnil() )
				break;
			
			LuaValue v = n.arg(2);
			// shallow copy of every key/value pair
			res.set(k, v);
		}
		// Runs after the copy loop, so the given name overwrites the name copied from orig.
		setName(res, name);
		return res;
	}

	public static LuaXmlTable cloneElement(LuaTable forefather, String name, LuaTable orig)
	{
		return cloneElement(forefather, LuaStringFromIdent(name), orig);
	}

	public LuaXmlTable cloneElement(LuaString name, LuaTable orig)
	{
		LuaValue k = LuaValue.NIL;
		// Same copy as the static version, but the clone inherits this element's metatable.
		LuaXmlTable res = newElement();
		
		while (true) {
			Varargs n = orig.next(k);
			if ( (k = n.arg1()).isnil() )
				break;
			
			LuaValue v = n.arg(2);
			// shallow copy of every key/value pair
			res.set(k, v);
		}
		setName(res, name);
		return res;
	}

	public LuaXmlTable cloneElement(String name, LuaTable orig)
	{
		return cloneElement(LuaStringFromIdent(name), orig);
	}

	// setName methods
	
	public static void setName(LuaTable element, LuaString name)
	{
		// Index 0 is outside the sequence counted by length(), so the name never shifts or counts
		// as a child.
		element.set(valueOf(0), name);
	}

	public static void setName(LuaTable element, String name)
	{
		element.set(valueOf(0), LuaStringFromIdent(name));
	}

	public void setName(LuaString name)
	{
		this.set(valueOf(0), name);
	}

	public void setName(String name)
	{
		this.set(valueOf(0), LuaStringFromIdent(name));
	}

	// getName methods
	
	public static LuaValue getName(LuaTable element)
	{
		// Returns Lua nil, not Java null, when the element has no name.
		return element.get(valueOf(0));
	}

	public static String getNameString(LuaTable element)
	{
		// Turns an absent name into Java null for Java callers.
		LuaValue name = getName(element);
		if (name != null && !name.isnil())
			return name.tojstring();
		else
			return null;
	}

	public LuaValue getName()
	{
		return this.get(valueOf(0));
	}

	public String getNameString()
	{
		LuaValue name = getName();
		if (name != null && !name.isnil())
			return name.tojstring();
		else
			return null;
	}

	// getLocalName methods

	public static LuaValue getLocalName(LuaTable element)
	{
		String prfx_name = getNameString(element);
		if (prfx_name != null)
		{
			// Only a colon after the first character strips a prefix: "ns:item" gives "item",
			// while ":item" (colon at 0) and "item" are returned whole from index 0.
			int pos = prfx_name.indexOf(':');
			if (pos > 0)
			{
				PalXmlLog.getInstance().deb("getLocalName(element): stripping prefix from " + prfx_name);
				return LuaString.valueOf(prfx_name.substring(pos+1));
			}
		}
		
		return element.get(valueOf(0));
	}

	public static String getLocalNameString(LuaTable element)
	{
		// Same stripping rule as getLocalName; returns null when the element has no name.
		String name = getNameString(element);
		if (name != null)
		{
			int pos = name.indexOf(':');
			if (pos > 0)
			{
				PalXmlLog.getInstance().deb("getLocalNameString(element): stripping prefix from " + name);
				return name.substring(pos+1);
			}
		}
		
		return name;
	}

	public LuaValue getLocalName()
	{
		String prfx_name = getNameString();
		if (prfx_name != null)
		{
			int pos = prfx_name.indexOf(':');
			if (pos > 0)
			{
				PalXmlLog.getInstance().deb("getLocalName(): stripping prefix from " + prfx_name);
				return LuaString.valueOf(prfx_name.substring(pos+1));
			}
		}
		
		return this.get(valueOf(0));
	}

	public String getLocalNameString()
	{
		String name = getNameString();
		if (name != null)
		{
			int pos = name.indexOf(':');
			if (pos > 0)
			{
				PalXmlLog.getInstance().deb("getLocalNameString(): stripping prefix from " + name);
				return name.substring(pos+1);
			}
		}
		
		return name;
	}

	// prefix-full name getters
	
	public static LuaValue getPrefixedName(LuaTable element)
	{
		// The stored name is always the full prefixed form, so this reads the same slot as
		// getName.
		return element.get(valueOf(0));
	}

	public static String getPrefixedNameString(LuaTable element)
	{
		LuaValue name = getPrefixedName(element);
		if (name != null && !name.isnil())
			return name.tojstring();
		else
			return null;
	}

	public LuaValue getPrefixedName()
	{
		return this.get(valueOf(0));
	}

	public String getPrefixedNameString()
	{
		LuaValue name = getPrefixedName();
		if (name != null && !name.isnil())
			return name.tojstring();
		else
			return null;
	}

	public static LuaValue getFirstChild(LuaTable element)
	{
		LuaValue res;
		// Slot 1 may hold text or a child element; a missing slot becomes Java null.
		res = element.get(valueOf(1));
		if (res == null || res.isnil())
			return null;
		else
			return res;
	}

	public LuaValue getFirstChild()
	{
		return getFirstChild(this);
	}

	public static LuaValue getNextChild(LuaTable element, LuaValue prevChild)
	{
		LuaValue res;
		// Scans from slot 1 for the first value equal to prevChild and returns the slot after it,
		// so a full walk costs O(n²). With equal text values the first occurrence wins: for
		// children "a","b","a", the next after "a" is always "b". The scan stops at the first hole
		// and never looks past index 99999.
		int maxChild = 100000; // avoid endless loops
		
		for (int k=1; k<maxChild; k++)
		{
			res = element.get(valueOf(k));
			if (res == null || res.isnil())
				return null;
			
			else if (res.eq_b(prevChild))
			{
				res = element.get(valueOf(k+1));
				if (res == null || res.isnil())
					return null;
				else
					return res;
			}
		}
		return null;
	}
	
	public LuaValue getNextChild(LuaValue prevChild)
	{
		return getNextChild(this, prevChild);
	}
	
	// getChild methods

	// for namespaces:
	// the input should normally be the prefixed version
	// (otherwise, we cannot distinguish between http://qqq:root and http://root:qqq)
	// as a special case, if no ":" is in the string, compare to local name, too

	public static LuaValue getChild(LuaTable element, String name)
	{
		return getChild(element, LuaStringFromIdent(name));
	}

	public static LuaValue getChild(LuaTable element, LuaString prfx_name)
	{
		LuaValue t;
		LuaTable tt;
		int namelen = prfx_name.length();
		// A name without a colon also matches by local name, so "root" finds both "root" and
		// "ns:root". domatch is computed before a leading colon is stripped: ":root" disables
		// local matching and then matches only an element whose full name is exactly "root".
		boolean domatch = (prfx_name.indexOf((byte)':', 0) < 0);
		
		if (prfx_name.indexOf((byte)':', 0) == 0)
			prfx_name = prfx_name.substring(1, namelen);
		
		// Children are visited in index order, and the first one matching either way is returned.
		int maxChild = element.length();
		for (int k=1; k<=maxChild; k++)
		{
			t = element.get(valueOf(k));
			
			// get() yields Lua nil rather than null for a hole, so holes and text slots both go to
			// the not-a-table branch and are skipped.
			if (t == null)
			{
				deb(getChildFn, "missing value at index "+k);
				continue;
			}
			else if (!t.istable())
			{
				deb(getChildFn, "not a table at index "+k);
				continue;
			}

			tt = t.checktable();
			
			// LuaString.equals compares content with the stored name; an unnamed child has nil
			// there and never matches.
			if (prfx_name.equals(getPrefixedName(tt)))
			{
				return t;
			}
			else if (domatch)
			{
				LuaValue locnm = getLocalName(tt);
			
				if (prfx_name.equals(locnm))
				{
					deb(getChildFn, "found local name "+locnm+" at index "+k);
					return t;
				}
			}
		}
		
		return null;
	}
		
	/**
	 * Same matching rules as getChild, but over Java strings, and it collects every match in index
	 * order; the list is empty when nothing matches.
	 */
	public static ArrayList<LuaValue> getChildren(LuaTable element, String prfx_name)
    {
		LuaValue t;
		LuaTable tt;
		String nm;
		boolean domatch = (prfx_name.indexOf(':', 0) < 0);
		
		if (prfx_name.indexOf(':', 0) == 0)
			prfx_name = prfx_name.substring(1);
		
		ArrayList<LuaValue> res = new ArrayList<LuaValue>(); 
		
		int maxChild = element.length();
		for (int k=1; k<=maxChild; k++)
		{
			t = element.get(valueOf(k));
			
			if (t != null && t.istable())
				tt = t.checktable();
			else
				continue;
			
			nm = getPrefixedNameString(tt);
			
			if (prfx_name.equals(nm))
			{
				deb("getChildren", "found "+nm+" at index "+k);
				res.add(t);
			}
			else if (domatch)
			{
				nm = getLocalNameString(tt);
			
				if (prfx_name.equals(nm))
				{
					deb("getChildren", "found local "+nm+" at index "+k);
					res.add(t);
				}
			}
		}
		
		return res;
    }

	public LuaValue getChild(String name)
	{
		return getChild(this, LuaStringFromIdent(name));
	}

	public LuaValue getChild(LuaString prfx_name)
	{
		return getChild(this, prfx_name);
	}

	// replaceChild to replace an existing child of the same name, or append it

	public static LuaValue replaceChild(LuaTable parent, LuaTable child)
    {
		deb("replaceChild", "parent " + getName(parent) + ", child " + getName(child));
		LuaValue k;
		LuaTable tt;
		
		// The child must carry a LuaString name at index 0, or this cast fails.
		LuaString name = (LuaString)getName(child);
		
		int maxChild = parent.length();
		for (int j=1; j<=maxChild; j++) {
			k = parent.get(valueOf(j));
			if (k == null || k.isnil() || !k.istable())
				continue;
				
			tt = k.checktable();
			// Compares full prefixed names only. The first match is overwritten in place and keeps
			// its position; later children with the same name are left untouched.
			if (name.equals(getName(tt))) {
				// replace
				deb("replaceChild", "replace at index " + j);
				parent.set(valueOf(j), child);
				return child;
			}
		}
		// not present, append
		maxChild++;
		deb("replaceChild", "append at index " + maxChild);
		parent.set(valueOf(maxChild), child);
		return child;
    }
	
	public LuaValue replaceChild(LuaTable child)
	{
		return replaceChild(this, child);
	}
	
	// removeChild to delete existing child
		
	public static LuaValue removeChild(LuaTable parent, LuaString name)
    {
		LuaValue k;
		LuaTable tt;
		
		int maxChild = parent.length();
		for (int j=1; j<=maxChild; j++) {
			k = parent.get(valueOf(j));
			if (k == null) {
				deb("removeChild", "missing value at index " + j);
				continue;
			}
			if (!k.istable()) {
				deb("removeChild", "not a table at index " + j);
				continue;
			}
				
			tt = k.checktable();
			// Matches on the full prefixed name only; only the first matching child is removed.
			if (name.equals(getName(tt))) {
				// remove
				deb("removeChild", "removing " + name.toString() + " at index " + j);
				// Removes the slot and shifts the later children down one index so the sequence
				// stays free of holes; the removed value is returned, and null means nothing
				// matched.
				return parent.remove(j);
			}
		}
		deb("removeChild", "child " + name.toString() + " not found");
		return null;
    }
	
	public static LuaValue removeChild(LuaTable parent, String name)
	{
		return removeChild(parent, LuaStringFromIdent(name));
	}
	
	public LuaValue removeChild(String name)
	{
		return removeChild(this, LuaStringFromIdent(name));
	}
	
	public LuaValue removeChild(LuaString name)
	{
		return removeChild(this, name);
	}
	
	// appendChild to blindly append to tail
	
	public static LuaValue appendChild(LuaTable parent, LuaTable child)
    {
		deb("appendChild", "parent " + getName(parent) + ", child " + getName(child));
		// No duplicate check: the same table may be appended twice or to several parents, and it
		// is then shared, not copied.
		int maxChild = parent.length() + 1;
		// append
		deb("appendChild", "append at index " + maxChild);
		parent.set(valueOf(maxChild), child);
		return child;
    }
	
	public LuaValue appendChild(LuaTable child)
	{
		return appendChild(this, child);
	}
	
	// decode children stored in table

	public static LuaTable appendChildren(LuaTable element, LuaValue[] children)
	{
		int sz = children.length;
		
		for (int k=0; k<sz; k++)
		{
			// Numbers and booleans become text through tojstring, e.g. true becomes "true"; nil,
			// functions and other types are logged and skipped.
			if (children[k].isstring() || children[k].isnumber() || children[k].isboolean()) {
				appendText(element, children[k].tojstring());
			} else if (children[k].istable()) {
				appendChild(element, children[k].checktable());
			}
			else
				err("newElement", "type of child "+k+" is "+children[k].type());
		}
		return element;
	}
	
	public LuaTable appendChildren(LuaValue[] children)
	{
		return appendChildren(this, children);
	}
	
	public static LuaTable appendChildren(LuaTable element, LuaTable inittbl)
	{
		LuaValue k = LuaValue.NIL;
		
		while (true) {
			Varargs n = inittbl.next(k);
			if ( (k = n.arg1()).isnil() )
				break;

			deb("appendChildren", "k = " + k.tojstring());
			
			LuaValue v;
			// Lua's next() has no defined order for hash keys, so the children may not come out in
			// the order they were written in the table constructor.
			if (k.isstring())
			{
				String key = k.checkstring().tojstring();
				
				v = n.arg(2);
				// A scalar value becomes a child element named after the key: {title="x"} gives an
				// element "title" with text "x".
				if (v.isstring() || v.isnumber())
				{
					deb("appendChildren", "text " + n.tojstring(2));
					LuaXmlTable child = newElement(element, key);
					appendText(child, n.tojstring(2));
					appendChild(element, child);
				}
				else if (v.istable())
				{
					LuaTable v2 = n.checktable(2);
					// Example: {item={a="1"}} has an init table under "item", so it becomes
					// element "item" holding element "a" with text "1".
					if (isinittable(v2))
					{
						LuaXmlTable newelement = newElement(element, key);
						deb("appendChildren", "inittable");
						
						appendChildren(newelement, v2);
							
						appendChild(element, newelement);
					}
					else if (key.equals(getNameString(v2)))
					{
						deb("appendChildren", "link child element");
						appendChild(element, v2);
					}
					else
					{
						deb("appendChildren", "clone child element");
						// Any other table is shallow-cloned and renamed to the key, so the
						// original keeps its own name.
						appendChild(element, cloneElement(element, key, v2));
					}
				}
				else
				{
					PalXmlLog.getInstance().err("LuaXmlTable.ChildrenFromTbl: type of "+k.tojstring()+" is "+n.type(2));
				}
			}
		}
		
		return element;
	}

	public LuaTable appendChildren(LuaTable inittbl)
	{
		return appendChildren(this, inittbl);
	}

	// appendText methods

	public static void appendText(LuaTable element, String text)
	{
		// Each call adds a separate slot at length()+1; getXmlElementText joins the slots back
		// together. Text is converted to UTF-8 bytes through LuaStringFromText.
		element.set(valueOf(element.length()+1), LuaStringFromText(text));
	}

	public static void appendText(LuaTable element, LuaString text)
	{
		element.set(valueOf(element.length()+1), text);
	}

	public void appendText(String text)
	{
		appendText(this, text);
	}

	public void appendText(LuaString text)
	{
		appendText(this, text);
	}

	// getText methods

	public static String getTextString(LuaTable element)
	{
		return getXmlElementText(element);
	}

	public static LuaString getText(LuaTable element)
	{
		return LuaStringFromText(getXmlElementText(element));
	}

	public String getTextString()
	{
		return getXmlElementText(this);
	}

	public LuaString getText()
	{
		return LuaStringFromText(getXmlElementText(this));
	}
	
	// setAttr methods
	
	public static void setAttr(LuaTable element, String key, String value)
	{
		// Attributes share the table with children but use string keys, so they never change
		// length() or the child indices.
		element.set(LuaStringFromIdent(key), LuaStringFromText(value));
	}
	
	public static void setAttr(LuaTable element, String key, LuaString value)
	{
		element.set(LuaStringFromIdent(key), value);
	}
	
	public static void setAttr(LuaTable element, LuaString key, LuaString value)
	{
		element.set(key, value);
	}
	
	public void setAttr(String key, String value)
	{
		setAttr(this, key, value);
	}
	
	public void setAttr(String key, LuaString value)
	{
		setAttr(this, key, value);
	}
	
	public void setAttr(LuaString key, LuaString value)
	{
		setAttr(this, key, value);
	}
	
	// getAttr methods
	
	public static LuaValue getAttr(LuaTable element, LuaString name)
	{
		// Returns Lua nil when the attribute is absent; the getAttrString variants return Java
		// null instead.
		return element.get(name);
	}
	
	public static LuaValue getAttr(LuaTable element, String name)
	{
		return element.get(LuaStringFromIdent(name));
	}
	
	public static String getAttrString(LuaTable element, LuaString name)
	{
		LuaValue result = element.get(name);
		if (result != null && !result.isnil())
			return result.tojstring();
		else
			return null;
	}
	
	public static String getAttrString(LuaTable element, String name)
	{
		LuaValue result = element.get(LuaStringFromIdent(name));
		if (result != null && !result.isnil())
			return result.tojstring();
		else
			return null;
	}
	
	public static boolean isinittable(LuaTable element)
	{
		// True only with no integer slots and no name, as in {a="1"}; an empty {} also qualifies
		// and gives an empty element.
		if (element.length() == 0) {
			LuaValue lv = getName(element);
			if (lv == null || lv.isnil() )
				return true;
		}
		return false;
	}
	
	// decodeXml needs a tag loop, with storeXmlElement():
	//	recursive decodeXml for child tags
	//	or simple storeText for plain string
	//	and decodeAttributes for the tag's attributes
	// tag types from findNextTag: 1 open tag, 2 unexpected end tag, 3 empty tag
	
	public int decodeXml(String inp_term)
	{
		// Every branch moves the cursor forward, past the tag or to the end of the input, which is
		// what ends the loop. Any kind not handled explicitly stops the scan.
		XmlTag next_tag = new XmlTag();
		XmlTag end_tag = new XmlTag();
		int res = 0;
		int taglen = 0;
		int inp_curs = 0;

		while (inp_curs < inp_term.length())
		{
			int tagtype = next_tag.findNextTag(inp_term, inp_curs);
			
			// The count added here comes from storeXmlElement. A text element yields 1, and a
			// nested element yields what its own decode counted, so an element that only wraps
			// others adds nothing for itself.
			if (tagtype == 1)
			{
				int found_at = next_tag.getTagOffset();
				taglen = next_tag.getTagLength();
				
				int inherit_end;
				tagtype = end_tag.findEndTag(inp_term, next_tag);
				
				if (tagtype == 2)
				{
					inherit_end = end_tag.getTagOffset();
					inp_curs = end_tag.getTagOffset() + end_tag.getTagLength();
				}
				else
				{
					err("decodeXml", "no end tag for "+next_tag.getTag());
					inherit_end = found_at + taglen;
					inp_curs = found_at + taglen;
				}
				
				deb("decodeXml", "found " + next_tag.getTag());
				
				// Only the text between the open tag and its end tag is passed down; without an
				// end tag the element gets no content and scanning resumes right after the open
				// tag, so the following content is decoded at this level.
				int nres = storeXmlElement(next_tag, 
							inp_term.substring(found_at+taglen, inherit_end));
				if (nres > 0)
					res += nres;
			}
			else if (tagtype == 0)
			{
				// Kind 0 is stepped over without storing anything.
				inp_curs = next_tag.getTagOffset() + next_tag.getTagLength();
			}
			else if (tagtype == 2)
			{
				err("decodeXml", "unexpected end tag "+next_tag.getTag());
				inp_curs = next_tag.getTagOffset() + next_tag.getTagLength();
			}
			else if (tagtype == 3)
			{
				inp_curs = next_tag.getTagOffset() + next_tag.getTagLength();
				deb("decodeXml", "found empty "+next_tag.getTag());
				// An empty tag gets an element with no content; its count is added directly as 1.
				storeXmlElement(next_tag, "");
				res++;
			}
			else
				inp_curs = inp_term.length();
		}
		
		return res;
	}
	
	/**
	 * Only space, tab, CR and LF count as whitespace; an empty string returns true.
	 */
	public static boolean all_whitespace(String s) {
		final String wspspecs = " \t\r\n";
		
		int slen = s.length();
		int curs;
		char c;
		
		for (curs = 0; curs < slen; curs++)
		{
			c = s.charAt(curs);
			if (wspspecs.indexOf(c) < 0)
				return false;
		}
		
		return true;
	}
	
	public int storeXmlElement(XmlTag tag, String child_str)
	{
		int res = 1;
		
		String element_tagname = tag.getTagName();

		// Only the kind reported for the start of child_str chooses between decoding nested
		// elements and storing text.
		int tagtype = XmlTag.testNextTag(child_str, 0);
		
		if (tagtype == 0 || tagtype == 1
				|| tagtype == 3)
		{
			// nested content - decode recursively
			LuaXmlTable newelement = newElement(this, element_tagname);
			// Attributes are set on the new element before its children are decoded, and the
			// element is attached to this only once it is complete.
			newelement.decodeAttributes(tag);
			// The return value becomes the nested decode's count instead of 1.
			res = newelement.decodeXml(child_str);
			appendChild(newelement);
		}
		else {
			LuaXmlTable newelement = newElement(this, element_tagname);
			newelement.decodeAttributes(tag);
			// drop whitespace-only text elements
			if (!all_whitespace(child_str))
				newelement.appendText(HtmlEntityConverter.decodeEntities(child_str));
			appendChild(newelement);
		}
		
		return res;
	}


	/**
	 * Byte version of decodeXml(String): inp_term is the moving cursor and inp_end is an exclusive
	 * limit. The tag branches and counting are the same as in the String version.
	 */
	public int decodeXml(byte[] inp_buf, int inp_term, int inp_end)
	{
		XmlTag next_tag = new XmlTag();
		XmlTag end_tag = new XmlTag();
		int res = 0;
		int taglen = 0;

		while (inp_term < inp_end)
		{
			int tagtype = next_tag.findNextTag(inp_buf, inp_term, inp_end);
			
			if (tagtype == 1)
			{
				int found_at = next_tag.getTagOffset();
				taglen = next_tag.getTagLength();
				
				int inherit_end;
				tagtype = end_tag.findEndTag(inp_buf, inp_end, next_tag);
				
				if (tagtype == 2)
				{
					inherit_end = end_tag.getTagOffset();
					inp_term = end_tag.getTagOffset() + end_tag.getTagLength();
				}
				else
				{
					err("decodeXml", "no end tag for "+next_tag.getTag());
					inherit_end = found_at + taglen;
					inp_term = found_at + taglen;
				}
				
				deb("decodeXml", "found " + next_tag.getTag());
				
				int nres = storeXmlElement(next_tag, 
							inp_buf, found_at+taglen, inherit_end);
				if (nres > 0)
					res += nres;
			}
			else if (tagtype == 0)
			{
				inp_term = next_tag.getTagOffset() + next_tag.getTagLength();
			}
			else if (tagtype == 2)
			{
				err("decodeXml", "unexpected end tag "+next_tag.getTag());
				inp_term = next_tag.getTagOffset() + next_tag.getTagLength();
			}
			else if (tagtype == 3)
			{
				inp_term = next_tag.getTagOffset() + next_tag.getTagLength();
				deb("decodeXml", "found empty "+next_tag.getTag());
				// The range 0..0 reads no byte of utf8_spaces, so storeUtf8Text returns early and
				// the element stays empty.
				storeXmlElement(next_tag, utf8_spaces, 0, 0);
				res++;
			}
			else
				inp_term = inp_end;
		}
		
		return res;
	}
	
	public int storeXmlElement(XmlTag tag, byte[] child_buf, int inp_term, int child_end)
	{
		int res = 1;
		
		String element_tagname = tag.getTagName();

		int tagtype = XmlTag.testNextTag(child_buf, inp_term, child_end);
		
		if (tagtype == 0 || tagtype == 1
				|| tagtype == 3)
		{
			// nested content - decode recursively
			LuaXmlTable newelement = newElement(this, element_tagname);
			newelement.decodeAttributes(tag);
			res = newelement.decodeXml(child_buf, inp_term, child_end);
			appendChild(newelement);
		}
		else {
			LuaXmlTable newelement = newElement(this, element_tagname);
			newelement.decodeAttributes(tag);
			// Text is stored as given, without the whitespace check the String version applies.
			newelement.storeUtf8Text(child_buf, inp_term, child_end);
			appendChild(newelement);
		}
		
		return res;
	}

	public void storeUtf8Text (byte[] inp_buf, int inp_term, int inp_end) {
		
		// An empty or inverted range stores nothing.
		int inp_len = inp_end - inp_term;
		if (inp_len <= 0)
			return;
		
		boolean needs_translation = false;
		int inp_test = inp_term;
		
		// performance shortcut - scan first if we have some entities
		while (inp_test < inp_end)
		{
			if (inp_buf[inp_test] == UTF8_AMPERSAND)
			{
				needs_translation = true;
				break;
			}
			inp_test++;
		}
		
		// Without '&' the bytes go into the LuaString unchanged, so no Java charset decoding takes
		// place and the bytes are kept exactly.
		if (needs_translation == false)
		{
			// no entities - copy the raw bytes
			byte[] output_bytes = new byte[inp_len];
			System.arraycopy(inp_buf, inp_term, output_bytes, 0, inp_len);
			
			appendText(LuaString.valueOf(output_bytes,0,inp_len));
		}
		else
		{
			try {
				
				// With an entity, e.g. "a&amp;b", the range is decoded as UTF-8, entities are
				// resolved, and appendText(String) re-encodes the result to UTF-8. If this throws,
				// the error is logged and no text is appended.
				String p_clear_str = new String(inp_buf, inp_term, inp_len, "UTF-8");
				
				// text may contain html entities for characters
				appendText(HtmlEntityConverter.decodeEntities(p_clear_str));
			}
			catch (Exception e)
			{
				PalXmlLog.getInstance().err("decodeXml:storeUtf8Text", e);
			}
		}
	}

	public int decodeAttributes(XmlTag tag)
	{
		XmlAttr attr = XmlAttr.first(tag);
		int res = 0;
		
		// Follows the XmlAttr chain from first(tag) until next() returns null. A repeated key
		// overwrites the earlier value but is still counted in the result.
		while (attr != null)
		{
			res++;
			setAttr(attr.getKey(), attr.getValue());
			attr = attr.next();
		}
		
		return res;
	}

	public static String getXmlElementText(LuaTable element)
	{
		LuaValue k;
		
		String tl = "";
		int maxItem = element.length();
		
		if (maxItem > 0)
		{
			// Concatenates only the scalar slots in index order and skips child tables, so
			// <a>x<b>y</b>z</a> gives "xz"; an element with no children gives "".
			for (int j=1; j<=maxItem; j++) {
				k = element.get(valueOf(j));

				// only scalar children contribute text
				
				if (k == null)
					break;
				else if (k.isstring() || k.isnumber() || k.isboolean())
					tl += k.tojstring();
			}
		}
		return tl;
	}
	
	@Override
	public String tojstring()
	{
		// Java-side string conversion yields the element's direct text, while toString() yields
		// XML.
		return getXmlElementText(this);
	}

	// retrieveXmlField: returns the content of the first tag on the top level
	// whose name matches field_name (case-insensitive, "*" matches any tag),
	// or an empty string if there is none

	public static String retrieveXmlField(String rqstr, String field_name)
	{
		XmlTag next_tag = new XmlTag();
		XmlTag end_tag = new XmlTag();
		int taglen = 0;
		int inp_term = 0;
		
		while (inp_term < rqstr.length()) {
			int tagtype = next_tag.findNextTag(rqstr, inp_term);
			
			if (tagtype == 1)
			{
				int found_at = next_tag.getTagOffset();
				taglen = next_tag.getTagLength();
				
				int inherit_end;
				// A tag whose name does not match is skipped together with its whole content, so
				// only top-level tags are candidates.
				tagtype = end_tag.findEndTag(rqstr, next_tag);
				
				if (tagtype == 2)
				{
					inherit_end = end_tag.getTagOffset();
					inp_term = end_tag.getTagOffset() + end_tag.getTagLength();
				}
				else
				{
					err("retrieveXmlField", "no end tag for "+next_tag.getTag());
					// Without an end tag, a matching field's content runs to the end of the input.
					// Scanning otherwise resumes right after the open tag, so tags inside that
					// content are then treated as top-level.
					inherit_end = rqstr.length();
					inp_term = found_at + taglen;
				}
				
				if (field_name.equals("*") ||
					field_name.equalsIgnoreCase(next_tag.getTagName()))
				{
					deb("retrieveXmlField", "found " + next_tag.getTag());

					// Returns the raw substring, with no entity decoding and no trimming.
					return rqstr.substring(found_at+taglen, inherit_end);
				}
				// else not the field we are looking for
			}
			else if (tagtype == 0)
			{
				inp_term = next_tag.getTagOffset() + next_tag.getTagLength();
			}
			else if (tagtype == 2)
			{
				err("retrieveXmlField", "unexpected end tag "+next_tag.getTag());
				inp_term = next_tag.getTagOffset() + next_tag.getTagLength();
			}
			else if (tagtype == 3)
			{
				inp_term = next_tag.getTagOffset() + next_tag.getTagLength();
				if (field_name.equals("*") ||
					field_name.equalsIgnoreCase(next_tag.getTagName()))
				{
					deb("retrieveXmlField", "found empty "+next_tag.getTag());
					// An empty tag returns "", the same value as a field that is not found, so
					// callers cannot tell the two apart.
					return rqstr.substring(inp_term, inp_term);
				}
				
				// else - not the field we are looking for
			}
			else
				inp_term = rqstr.length();
		}
		
		// field not found
		return rqstr.substring(0, 0);
	}
	
	// one nesting level
	
	public static String retrieveXmlField(String inner_str, String tag_name, String field_name)
	{
		// Each level searches inside the previous level's content, and an empty result at any
		// level stops the search. Example: for "<a><b>1</b></a>", the names "a" then "b" give "1".
		String outer_str = retrieveXmlField(inner_str, tag_name);
		if (outer_str.length() > 0)
			return retrieveXmlField(outer_str, field_name);
		else
			return outer_str;
	}
	
	// two nesting levels
	
	public static String retrieveXmlField(String inner_str, String tag_name, String next_tag_name, String field_name)
	{
		String outer_str = retrieveXmlField(inner_str, tag_name);
		if (outer_str.length() > 0)
		{
			inner_str = retrieveXmlField(outer_str, next_tag_name);
			if (inner_str.length() > 0)
				return retrieveXmlField(inner_str, field_name);
			else
				return inner_str;
		}
		else
			return outer_str;
	}
	
	// three nesting levels

	public static String retrieveXmlField(String inner_str, String tag_name, String next_tag_name, String next2_tag_name, String field_name)
	{
		String outer_str = retrieveXmlField(inner_str, tag_name);
		if (outer_str.length() > 0)
		{
			inner_str = retrieveXmlField(outer_str, next_tag_name);
			if (inner_str.length() > 0)
			{
				outer_str = retrieveXmlField(inner_str, next2_tag_name);
				if (outer_str.length() > 0)
					return retrieveXmlField(outer_str, field_name);
				else
					return outer_str;
			}
			else
				return inner_str;
		}
		else
			return outer_str;
	}
	
	
	// LuaXmlTable to XML text

	public static String encodeXml(LuaValue prfx_element, String mymarker, int indent_col)
	{
		StringBuffer sb = new StringBuffer(200);
		
		encodeXml(sb, prfx_element, mymarker, indent_col);
		
		return sb.toString();
	}
	
	public static int encodeXml(StringBuffer sb, LuaValue prfx_element, String mymarker, int indent_col)
	{
		// Indentation is indent_col modulo 8 spaces: indent_col 1 gives one space, and 10 gives
		// two.
		String my_indent = INDENT8.substring(8-(indent_col&7));
		boolean anything_before = false;
		
		if (prfx_element.istable())
		{
			LuaValue i;
			LuaTable tt = prfx_element.checktable();
			int maxItem = tt.length();
			
			// Only the integer slots are written, so attributes and other string keys do not
			// appear in the output.
			sb.append(my_indent + "<" + mymarker + ">");
			
			for (int j=1; j<=maxItem; j++) {
				i = tt.get(valueOf(j));
				
				if (i == null)
					continue;
				
				if (i.isstring()) {
					String msg_str_ref = i.tojstring();
					// Strings are escaped only when they contain XML reserved characters; numbers
					// and booleans are written as they are.
					if (HtmlEntityConverter.containsXmlReservedChars(msg_str_ref)) {
						msg_str_ref = HtmlEntityConverter.encodeXmlEntities(msg_str_ref);
					}
					sb.append(msg_str_ref);
					anything_before = true;
				}
				else if (i.isnumber() || i.isboolean())
				{
					sb.append(i.tojstring());
					anything_before = true;
				}
				else if (i.istable())
				{
					LuaTable intmp = i.checktable();
					String noupar = getNameString(intmp);
					
					String sub;
					// A nameless child table is written under the tag XmlTable.
					String submarker = (noupar != null) ? noupar : "XmlTable";
					
					sub = encodeXml(intmp, submarker, indent_col+1);
					// After text, the child's trimmed output follows inline and is ended with
					// CRLF. A first-slot child starts on a new line. A later child after
					// element-only slots is appended as-is, because the previous child's output
					// already ends with CRLF.
					if (anything_before)
					{
						sb.append(sub.trim() + CRLF);
					}
					else if (j == 1)
					{
						// first child element starts on a new line
						sb.append(CRLF + sub);
					}
					else // since j>1
					{
						sb.append(sub);
					}
				}
				else
					err("encodeXml", "type of child "+j+" is "+i.type());
			}
			
			// Example: element "a" holding element "b" with text "x", at indent 0, gives "<a>",
			// CRLF, " <b>x</b>", CRLF, "</a>", CRLF. A childless element gives "<a></a>" followed
			// by CRLF.
			if (!anything_before)
				// element children only - indent the closing tag as well
				if (maxItem > 0)
					sb.append(my_indent);
			
			sb.append("</" + mymarker + ">" + CRLF);
		}
		else
		{
			// simple element, i.e. if the single value is a string
			String msg_str_ref = prfx_element.tojstring();
			
			if (HtmlEntityConverter.containsXmlReservedChars(msg_str_ref)) {
				msg_str_ref = HtmlEntityConverter.encodeXmlEntities(msg_str_ref);
			}
			sb.append(my_indent+"<"+mymarker+">"+msg_str_ref+"</"+mymarker+">"+CRLF);
		}
		
		// The result is always 0; the output goes into sb.
		return 0;
	}

	public String toString(String prfx_name, int indent_col)
	{
		return encodeXml(this, prfx_name, indent_col);
	}

	@Override
	public String toString()
	{
		String prfx_name = this.getNameString();
		// Names shorter than two characters fall back as well, so an element named "a" is written
		// as <XmlTable> at the top level, while nested children keep their own names.
		if (prfx_name == null || prfx_name.length() < 2)
			prfx_name = "XmlTable";

		return encodeXml(this, prfx_name, 0);
	}
	
	/**
	 * Used for names and attribute keys; text goes through LuaStringFromText.
	 */
	public static LuaString LuaStringFromIdent(String gcj_string)
	{
		return LuaString.valueOf(new String(gcj_string));
	}
	
	public static LuaString LuaStringFromText(String cjstr) {
		// encode the text as UTF-8 bytes
		char[] value = cjstr.toCharArray();
		int strlen = value.length;
		// lengthAsUtf8 sizes the buffer exactly. For example "é" takes two bytes, so the Lua
		// length of the result counts bytes, not characters.
		byte[] bytes = new byte[LuaString.lengthAsUtf8( value )];
		LuaString.encodeToUtf8(value, strlen, bytes, 0);

		return LuaString.valueOf(bytes);
	}
}
