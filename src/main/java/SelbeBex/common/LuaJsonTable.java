/*
 * Converts JSON text, given either as a Java String or as UTF-8 bytes, into a tree of LuaJsonTable
 * elements, and writes such trees back out as indented JSON. Decoding is recursive descent:
 * decodeJsonValue skips whitespace and dispatches on the first character to the array, object,
 * string or number decoders. Arrays, and objects through decodeJsonPair, call back into
 * decodeJsonValue for each member, and every decoder returns how many characters or bytes it
 * consumed, or a negative error code. Each decoded value becomes a child element named by its key
 * or a derived tag, holding its text and a "json" attribute that records the JSON type. Encoding
 * walks the tree the other way: determineJsonType picks how each element is written, from that
 * attribute or from its first child, and escapeJsonString handles quoting.
 */
package SelbeBex.common;

import SelbeBex.logging.PalXmlLog;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Stores every decoded value through the setName, appendText, setAttr and appendChild members
 * inherited from LuaXmlTable, and reads trees back through its static getters.
 */
public class LuaJsonTable extends LuaXmlTable {

    /**
     * Written after each opening bracket and each member by the encoders, so encoded output uses
     * carriage return plus line feed on every platform.
     */
    public static final String CRLF = "\r\n";

    /**
     * The encoders take a suffix of this string as the indent, so one indent is capped at 7 spaces
     * (level & 7); INDENT1 adds one more space for member lines.
     */
    public static final String INDENT8 = "        ";
    public static final String INDENT1 = " ";

    /* Helper constants and values */

    public static final int EAGAIN = 35;
    /**
     * The decoders return these values negated. EAGAIN comes only from a number that reaches the
     * buffer limit; EINVAL covers every other syntax failure, plus the stack overflow and bad hex
     * escapes caught in decodeJson.
     */
    public static final int EINVAL = 22;

    /* UTF-8 byte constants */
    private static final byte UTF8_SPACE = 0x20;
    /**
     * In UTF-8, bytes below 0x80 only ever encode ASCII characters, so comparing single bytes
     * against these constants cannot match inside a multi-byte sequence.
     */
    private static final byte UTF8_DQUOTE = 0x22;
    private static final byte UTF8_COMMA = 0x2C;
    private static final byte UTF8_MINUS = 0x2D;
    private static final byte UTF8_PLUS = 0x2B;
    private static final byte UTF8_DOT = 0x2E;
    private static final byte UTF8_DIGIT0 = 0x30;
    private static final byte UTF8_DIGIT9 = 0x39;
    private static final byte UTF8_COLON = 0x3A;
    private static final byte UTF8_CHAR_E = 0x45;
    private static final byte UTF8_CHAR_F = 0x46;
    private static final byte UTF8_CHAR_N = 0x4E;
    private static final byte UTF8_CHAR_T = 0x54;
    private static final byte UTF8_JSON_ARRAY_START = 0x5B;
    private static final byte UTF8_BSLASH = 0x5C;
    private static final byte UTF8_JSON_ARRAY_END = 0x5D;
    private static final byte UTF8_CHAR_e = 0x65;
    private static final byte UTF8_CHAR_f = 0x66;
    private static final byte UTF8_CHAR_n = 0x6E;
    private static final byte UTF8_CHAR_t = 0x74;
    private static final byte UTF8_JSON_OBJECT_START = 0x7B;
    private static final byte UTF8_JSON_OBJECT_END = 0x7D;

    // ---------- public constructors ---------------------------------------

    public LuaJsonTable() {}

    /**
     * Wraps an existing Lua table through the LuaXmlTable(LuaTable) constructor; newElement uses
     * this with the current instance.
     */
    public LuaJsonTable(LuaTable luatable) {
        super(luatable);
    }

    /**
     * Creates an element with a name but no text, as the decoders do for arrays, objects and null
     * values.
     */
    public LuaJsonTable(String tag) {
        setName(tag);
    }

    /**
     * Creates a named element holding text; booleans from both input kinds, and strings and
     * numbers from String input, are stored this way.
     */
    public LuaJsonTable(String tag, String val) {
        setName(tag);
        appendText(val);
    }

    public LuaJsonTable(String tag, byte[] val) {
        setName(tag);

        // The flag is cleared only by a byte whose signed value is from -16 to -1; any other
        // content, including other bytes above 0x7F, leaves it set.
        boolean pureascii = true;
        for (int i = 0, len = val.length; i < len; ++i) {
            if (val[i] < 0 && val[i] >= -16) {
                pureascii = false;
                break;
            }
        }

        // With the flag set, the raw bytes are wrapped as a LuaString without decoding; otherwise
        // they are first decoded as UTF-8 into a Java String.
        if (pureascii) {
            appendText(LuaString.valueOf(val, 0, val.length));
        } else {
            // If decoding throws, the error is logged and the element keeps its name but gets no
            // text.
            try {
                String asString = new String(val, 0, val.length, "UTF-8");
                appendText(asString);
                PalXmlLog.getInstance().deb("LuaJsonTable(String,byte[]): " + asString);
            } catch (Exception e) {
                PalXmlLog.getInstance().err("LuaJsonTable(String,byte[])", e);
            }
        }
    }

    // ---------- private helper functions for debug output -----------------

    private static String head(String src, int start) {
        // Returns at most 20 characters from start, for log messages; near the end of src it
        // returns whatever remains.
        int len = src.length();
        String rv;
        if (len < start + 20) {
            rv = src.substring(start);
        } else {
            rv = src.substring(start, start + 20);
        }
        return rv;
    }

    /**
     * Like the 20-character form but with a caller-chosen length. decodeJsonValue also uses it to
     * match true, false and null, where a shorter result near the end of input simply fails the
     * comparison.
     */
    private static String head(String src, int start, int limit) {
        int len = src.length();
        String rv;
        if (len < start + limit) {
            rv = src.substring(start);
        } else {
            rv = src.substring(start, start + limit);
        }
        return rv;
    }

    /**
     * Decodes at most 20 bytes from start as UTF-8 for log output, and returns an empty string
     * when start is at or past the end of src. A slice may cut through a multi-byte sequence,
     * which only affects the logged text.
     */
    private static String head(byte[] src, int start) {
        int after = start + 20;
        if (src.length < after) {
            after = src.length;
        }
        String rv = "";
        if (after > start) {
            try {
                return new String(src, start, after - start, "UTF-8");
            } catch (Exception e) {
                PalXmlLog.getInstance().err("LuaJsonTable::head", e);
            }
        }
        return rv;
    }

    /**
     * Byte-array counterpart with a caller-chosen length; the keyword checks in the byte form of
     * decodeJsonValue call it with 4 and 5.
     */
    private static String head(byte[] src, int start, int limit) {
        int after = start + limit;
        if (src.length < after) {
            after = src.length;
        }
        String rv = "";
        if (after > start) {
            try {
                return new String(src, start, after - start, "UTF-8");
            } catch (Exception e) {
                PalXmlLog.getInstance().err("LuaJsonTable::head", e);
            }
        }
        return rv;
    }

    // ---------- root JSON element for a LuaXmlDocument object -------------

    @Override
    public LuaXmlTable newElement() {
        // Makes elements created through this factory LuaJsonTable instances, built from this
        // table by the LuaTable constructor.
        return new LuaJsonTable(this);
    }

    // ---------- public functions to parse JSON via a LuaXmlDocument -------

    public int decodeJson(String tag, String buf) {
        // Parses buf and appends the resulting element, named tag, to this instance; it returns
        // whatever the static form returns.
        return decodeJson(this, tag, buf);
    }


    /**
     * Byte form of the same call; the byte decoders read buf as UTF-8.
     */
    public int decodeJson(String tag, byte[] buf) {
        return decodeJson(this, tag, buf);
    }

    // ---------- public static functions to parse JSON into LuaXmlElements -

    public static int decodeJson(LuaXmlTable parent, String tag, String buf) {
        // Parses one JSON value from the start of buf and returns the number of characters
        // consumed, or a negative error code. Only the first value is read, and any text after it
        // is left unparsed.
        int limit = buf.length();
        int rv;
        try {
            rv = decodeJsonValue(parent, tag, buf, 0, limit);
        } catch (StackOverflowError e) {
            PalXmlLog.getInstance().err("decodeJson(tag " + tag + "): nesting too deep");
            return -EINVAL;
        } catch (NumberFormatException e) {
            PalXmlLog.getInstance().err("decodeJson(tag " + tag + "): invalid escape sequence", e);
            return -EINVAL;
        }
        return rv;
    }

    /**
     * Byte form with the same contract; the count is in bytes.
     */
    public static int decodeJson(LuaXmlTable parent, String tag, byte[] buf) {
        int limit = buf.length;
        int rv;
        try {
            rv = decodeJsonValue(parent, tag, buf, 0, limit);
        } catch (StackOverflowError e) {
            PalXmlLog.getInstance().err("decodeJson(tag " + tag + "): nesting too deep");
            return -EINVAL;
        } catch (NumberFormatException e) {
            PalXmlLog.getInstance().err("decodeJson(tag " + tag + "): invalid escape sequence", e);
            return -EINVAL;
        }
        return rv;
    }

    // ---------- JSON value parser functions -------------------------------

    public static int decodeJsonValue
             ( LuaXmlTable parent,
               String tag,
               String buf,
               int start,
               int limit      ) {
        // Returns the number of characters from start to the end of the value, leading whitespace
        // included, or the negative code of the decoder it called. Example: for "  true," at start
        // 0, the whitespace ends at 2, the keyword adds 4, and 6 is returned.
        int pos;
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonValue(tag " + tag + "): " + head(buf, start));

        /* Skip whitespace */
        for (pos = start; pos < limit; ++pos) {
            if (!Character.isWhitespace(buf.charAt(pos))) break;
        }
        /* Set limit if no more data available */
        if (pos >= limit) {
            // Empty or whitespace-only input is not an error: the skipped span counts as consumed
            // and no element is added, so an empty buf yields 0.
            PalXmlLog.getInstance().deb("decodeJsonValue(tag " + tag + "): nothing left");
            return limit - start;
        }

        char c = buf.charAt(pos);
        int rc;
        // Each decoder is handed pos rather than start, and its count is added to pos, so the
        // skipped whitespace stays included in the result.
        if (c == '[') {         /* array */
            // false selects the strict array mode, in which a bad element or a missing closing
            // bracket is an error.
            rc = decodeJsonArray(parent, tag, buf, pos, limit, false);
            if (rc < 0) return rc;
            pos += rc;
        } else if (c == '{') {  /* object */
            rc = decodeJsonObject(parent, tag, buf, pos, limit);
            if (rc < 0) return rc;
            pos += rc;
        } else if (c == '"') {  /* string */
            rc = decodeJsonString(parent, tag, buf, pos, limit);
            if (rc < 0) return rc;
            pos += rc;
        } else if ((c == '-') | (c >= '0' && c <= '9')) { /* number */
            rc = decodeJsonNumber(parent, tag, buf, pos, limit);
            if (rc < 0) return rc;
            pos += rc;
        } else {            /* misc values */
            // Keyword matching ignores case, so TRUE or Null are accepted. Booleans are stored as
            // lower-case text whatever the input case, and null gets only the attribute, no text.
            String rem = head(buf, pos, 4);
            if (rem.equalsIgnoreCase("true")) {
                LuaJsonTable tblBool = new LuaJsonTable(tag, "true");
                String typeStr = "boolean";
                tblBool.setAttr("json", typeStr);
                parent.appendChild(tblBool);
                pos += 4;
            } else {
                rem = head(buf, pos, 5);
                if (rem.equalsIgnoreCase("false")) {
                    LuaJsonTable tblBool = new LuaJsonTable(tag, "false");
                    String typeStr = "boolean";
                    tblBool.setAttr("json", typeStr);
                    parent.appendChild(tblBool);
                    pos += 5;
                } else {
                    rem = head(buf, pos, 4);
                    if (rem.equalsIgnoreCase("null")) {
                        LuaJsonTable tblNull = new LuaJsonTable(tag);
                        tblNull.setAttr("json", "null");
                        parent.appendChild(tblNull);
                        pos += 4;
                    } else {
                        PalXmlLog.getInstance().err("decodeJsonValue: invalid char "
                            + buf.charAt(pos) + " in " + head(buf, pos));
                        return -EINVAL;
                    }
                }
            }
        }
        if (trace) PalXmlLog.getInstance().trc("decodeJsonValue(tag " + tag + "): remain " + head(buf, pos));
        return (pos - start);
    }

    /**
     * Same contract as the String form, with counts in bytes.
     */
    public static int decodeJsonValue
             ( LuaXmlTable parent,
               String tag,
               byte[] buf,
               int init,
               int limit      ) {
        int pos, rc;
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonValue(tag " + tag + "): " + head(buf, init));

        /* Skip whitespace */
        for (pos = init; pos < limit; ++pos) {
            // Only bytes 1 to 0x20 count as whitespace. A zero byte, and any byte above 0x7F
            // (negative as a Java byte), ends the skip and reaches the dispatch below.
            if ((buf[pos] <= 0) || (buf[pos] > UTF8_SPACE)) break;
        }
        /* Set limit if no more data available */
        if (pos >= limit) {
            PalXmlLog.getInstance().deb("decodeJsonValue(tag " + tag + "): nothing left");
            return limit - init;
        }

        byte c = buf[pos];
        if (c == UTF8_JSON_ARRAY_START) {
            rc = decodeJsonArray(parent, tag, buf, pos, limit, false);
            if (rc < 0) return rc;
            pos += rc;
        } else if (c == UTF8_JSON_OBJECT_START) {  /* object */
            rc = decodeJsonObject(parent, tag, buf, pos, limit);
            if (rc < 0) return rc;
            pos += rc;
        } else if (c == UTF8_DQUOTE) {  /* string */
            rc = decodeJsonString(parent, tag, buf, pos, limit);
            if (rc < 0) return rc;
            pos += rc;
        } else if ((c == UTF8_MINUS) | (c >= UTF8_DIGIT0 && c <= UTF8_DIGIT9)) { /* number */
            rc = decodeJsonNumber(parent, tag, buf, pos, limit);
            if (rc < 0) return rc;
            pos += rc;
        } else {            /* keyword values */
            // The first byte is checked before head decodes anything, so a non-keyword costs no
            // string conversion; the comparison itself still ignores case.
            if ((c == UTF8_CHAR_t || c == UTF8_CHAR_T)
                    && head(buf, pos, 4).equalsIgnoreCase("true")) {
                LuaJsonTable tblBool = new LuaJsonTable(tag, "true");
                String typeStr = "boolean";
                tblBool.setAttr("json", typeStr);
                parent.appendChild(tblBool);
                pos += 4;
            } else if ((c == UTF8_CHAR_f || c == UTF8_CHAR_F)
                    && head(buf, pos, 5).equalsIgnoreCase("false")) {
                LuaJsonTable tblBool = new LuaJsonTable(tag, "false");
                String typeStr = "boolean";
                tblBool.setAttr("json", typeStr);
                parent.appendChild(tblBool);
                pos += 5;
            } else if ((c == UTF8_CHAR_n || c == UTF8_CHAR_N)
                    && head(buf, pos, 4).equalsIgnoreCase("null")) {
                LuaJsonTable tblNull = new LuaJsonTable(tag);
                tblNull.setAttr("json", "null");
                parent.appendChild(tblNull);
                pos += 4;
            } else {
                PalXmlLog.getInstance().err("decodeJsonValue: invalid char "
                    + (int)buf[pos] + " in " + head(buf, pos));
                return -EINVAL;
            }
        }
        if (trace) PalXmlLog.getInstance().trc("decodeJsonValue(tag " + tag + "): remain " + head(buf, pos));
        return (pos - init);
    }

    /**
     * Parses an array whose '[' is at init into a new element named tag, with json=array and an
     * "array-lenght" attribute, and makes each array element a child of it. Returns the count of
     * characters up to and including ']'.
     */
    public static int decodeJsonArray
             ( LuaXmlTable parent,
               String tag,
               String buf,
               int init,
               int limit,
               boolean element  ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonArray(tag " + tag + "): " + head(buf, init));

        char c = buf.charAt(init);
        if (c != '[') {
            PalXmlLog.getInstance().err("decodeJsonArray: invalid char " + c + " in " + head(buf, init));
            return -EINVAL;
        }
        LuaJsonTable tbl = new LuaJsonTable(tag);
        tbl.setAttr("json", "array");
        String arrayLenLabel = "array-lenght";
        // The count starts at "0", so an empty array carries the attribute too; it is rewritten
        // after each element that parses.
        tbl.setAttr(arrayLenLabel, "0");
        int ix = init + 1;
        /* Skip initial whitespace and element's comma */
        if (element) {
            // In element mode, one comma right after '[' is skipped along with the blanks around
            // it.
            for ( ; ix < limit; ++ix) {
                if (!Character.isWhitespace(buf.charAt(ix))) break;
            }
            if (ix < limit && buf.charAt(ix) == ',') ++ix;
        }

        // Children are named by dropping a final "s" from tags longer than four characters, and
        // otherwise by appending "_element": "items" gives "item", while "ids" and "news" give
        // "ids_element" and "news_element".
        String elemTag = tag + "_element";
        if (tag.length() > 4 && tag.endsWith("s")) {
            elemTag = tag.substring(0, tag.length() - 1);
        }
        boolean properlimited = false;
        // arrayLength is the 1-based number of the element being parsed, so after the third
        // element succeeds the attribute reads "3".
        int arrayLength = 1;
        while (ix < limit) {
            /* Skip initial whitespace. */
            for ( ; ix < limit; ++ix) {
                if (!Character.isWhitespace(buf.charAt(ix))) break;
            }
            if (ix >= limit) break;
            // A ']' where an element would start ends the array, which is how "[]" closes at once.
            if (buf.charAt(ix) == ']') {
                ++ix;
                properlimited = true;
                break;
            }
            // Children go into tbl, which is not attached to parent yet.
            int rc = decodeJsonValue(tbl, elemTag, buf, ix, limit);
            // In element mode, a failed element stops the loop and the array built so far is still
            // attached; in strict mode the error is passed up and tbl is dropped.
            if (rc < 0) {
                if (element) break;
                return rc;
            }
            tbl.setAttr(arrayLenLabel, "" + arrayLength);
            ix += rc;
            /* Skip whitespace and element's comma */
            for ( ; ix < limit; ++ix) {
                if (!Character.isWhitespace(buf.charAt(ix))) break;
            }
            // At most one comma is consumed and none is required; the next loop turn starts at
            // whatever follows.
            if (ix < limit && buf.charAt(ix) == ',') ++ix;
            ++arrayLength;
        }
        // Running out of input before ']' fails in strict mode, while element mode accepts the
        // partial array.
        if (!properlimited && !element) {
            PalXmlLog.getInstance().warn("decodeJsonArray: no terminating bracket");
            return -EINVAL;
        }
        // Attaching only here means a failed strict parse leaves parent without a partial array.
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonArray(tag " + tag + "): remain " + head(buf, ix));
        return (ix - init);
    }

    /**
     * Byte-input twin of the String decodeJsonArray, with the same modes, child naming and length
     * attribute, and counts in bytes.
     */
    public static int decodeJsonArray
             ( LuaXmlTable parent,
               String tag,
               byte[] buf,
               int init,
               int limit,
               boolean element  ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonArray(tag " + tag + "): " + head(buf, init));

        if (buf[init] != UTF8_JSON_ARRAY_START) {
            PalXmlLog.getInstance().err("decodeJsonArray: invalid char "
                + (int)buf[init] + " in " + head(buf, init));
            return -EINVAL;
        }
        LuaJsonTable tbl = new LuaJsonTable(tag);
        tbl.setAttr("json", "array");
        String arrayLenLabel = "array-lenght";
        tbl.setAttr(arrayLenLabel, "0");
        int ix = init + 1;
        /* Skip initial whitespace and element's comma */
        if (element) {
            for ( ; ix < limit; ++ix) {
                if ((buf[ix] <= 0) || (buf[ix] > UTF8_SPACE)) break;
            }
            if (ix < limit && buf[ix] == UTF8_COMMA) ++ix;
        }

        String elemTag = tag + "_element";
        if (tag.length() > 4 && tag.endsWith("s")) {
            elemTag = tag.substring(0, tag.length() - 1);
        }
        boolean properlimited = false;
        int arrayLength = 1;
        while (ix < limit) {
            /* Skip initial whitespace. */
            for ( ; ix < limit; ++ix) {
                if ((buf[ix] <= 0) || (buf[ix] > UTF8_SPACE)) break;
            }
            if (ix >= limit) break;
            if (buf[ix] == UTF8_JSON_ARRAY_END) {
                ++ix;
                properlimited = true;
                break;
            }
            int rc = decodeJsonValue(tbl, elemTag, buf, ix, limit);
            if (rc < 0) {
                if (element) break;
                return rc;
            }
            tbl.setAttr(arrayLenLabel, "" + arrayLength);
            ix += rc;
            /* Skip whitespace and element's comma */
            for ( ; ix < limit; ++ix) {
                if ((buf[ix] <= 0) || (buf[ix] > UTF8_SPACE)) break;
            }
            if (ix < limit && buf[ix] == UTF8_COMMA) ++ix;
            ++arrayLength;
        }
        if (!properlimited && !element) {
            PalXmlLog.getInstance().warn("decodeJsonArray: no terminating bracket");
            return -EINVAL;
        }
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonArray(tag " + tag + "): remain " + head(buf, ix));
        return (ix - init);
    }

    /**
     * Parses an object whose '{' is at init into an element named tag with json=object. Each pair
     * is decoded by decodeJsonPair directly into that element, so every value becomes a child
     * named by its key. Returns the count up to and including '}'.
     */
    public static int decodeJsonObject
             ( LuaXmlTable parent,
               String tag,
               String buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonObject(tag " + tag + "): " + head(buf, init));
        char c = buf.charAt(init);
        if (c != '{') {
            PalXmlLog.getInstance().err("decodeJsonObject: invalid char " + c + " in " + head(buf, init));
            return -EINVAL;
        }
        LuaJsonTable tbl = new LuaJsonTable(tag);
        tbl.setAttr("json", "object");
        int ix = init + 1;
        boolean properlimited = false;
        while (ix < limit) {
            /* Skip initial whitespace */
            for ( ; ix < limit; ++ix) {
                if (!Character.isWhitespace(buf.charAt(ix))) break;
            }
            if (ix >= limit) break;
            if (buf.charAt(ix) == '}') {
                ++ix;
                properlimited = true;
                break;
            }
            int rc = decodeJsonPair(tbl, buf, ix, limit);
            // Unlike the lenient array mode, any pair failure is returned at once and the object
            // is dropped.
            if (rc < 0) return rc;
            ix += rc;
            /* Skip whitespace and element's comma */
            for ( ; ix < limit; ++ix) {
                if (!Character.isWhitespace(buf.charAt(ix))) break;
            }
            // At most one comma is consumed between pairs, and none is required.
            if (ix < limit && buf.charAt(ix) == ',') ++ix;
        }
        // Reaching limit without '}' is always an error, since objects have no lenient mode.
        if (!properlimited) {
            PalXmlLog.getInstance().warn("decodeJsonObject: no terminating bracket");
            return -EINVAL;
        }
        // The object is attached only after a complete parse, so a failure leaves parent
        // unchanged.
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonObject(tag " + tag + "): remain " + head(buf, ix));
        return (ix - init);
    }

    /**
     * Byte-input twin of the String decodeJsonObject, with the same rules and counts in bytes.
     */
    public static int decodeJsonObject
             ( LuaXmlTable parent,
               String tag,
               byte[] buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonObject(tag " + tag + "): " + head(buf, init));

        if (buf[init] != UTF8_JSON_OBJECT_START) {
            PalXmlLog.getInstance().err("decodeJsonObject: invalid char "
                + (int)buf[init] + " in " + head(buf, init));
            return -EINVAL;
        }
        LuaJsonTable tbl = new LuaJsonTable(tag);
        tbl.setAttr("json", "object");
        int ix = init + 1;
        boolean properlimited = false;
        while (ix < limit) {
            /* Skip initial whitespace */
            for ( ; ix < limit; ++ix) {
                if ((buf[ix] <= 0) || (buf[ix] > UTF8_SPACE)) break;
            }
            if (ix >= limit) break;
            if (buf[ix] == UTF8_JSON_OBJECT_END) {
                ++ix;
                properlimited = true;
                break;
            }
            int rc = decodeJsonPair(tbl, buf, ix, limit);
            if (rc < 0) return rc;
            ix += rc;
            /* Skip whitespace and element's comma */
            for ( ; ix < limit; ++ix) {
                if ((buf[ix] <= 0) || (buf[ix] > UTF8_SPACE)) break;
            }
            if (ix < limit && buf[ix] == UTF8_COMMA) ++ix;
        }
        if (!properlimited) {
            PalXmlLog.getInstance().warn("decodeJsonObject: no terminating bracket");
            return -EINVAL;
        }
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonObject(tag " + tag + "): remain " + head(buf, ix));
        return (ix - init);
    }

    /**
     * Reads one key/value pair starting at the key's opening quote, and decodes the value into
     * parent with the key as its tag. Returns the count from that quote to the end of the value.
     * Example: for "a" : 1, the key closes at index 2, the colon is at 4, the value starts at 6,
     * decodeJsonNumber reports 1, and 7 is returned.
     */
    public static int decodeJsonPair
             ( LuaXmlTable parent,
               String buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonPair(): " + head(buf, init));

        char c = buf.charAt(init);
        if (c != '"') {
            PalXmlLog.getInstance().err("decodeJsonPair: invalid char " + c + " in " + head(buf, init));
            return -EINVAL;
        }
        // name stays null until a closing quote is found, which is how an unterminated key is
        // detected below.
        String name = null;
        int escaped = 0;
        int ix = init;
        // A backslash makes the scan jump over the next character, so an escaped quote does not
        // end the key. The raw text between the quotes is taken first and is unescaped only if a
        // backslash was seen.
        while (++ix < limit) {
            c = buf.charAt(ix);
            if (c == '\\') { /* escaped char in string */
                escaped = 1;
                ++ix;   /* skip next char */
            } else if (c == '"') {
                name = buf.substring(init + 1, ix);
                ++ix;
                break;
            }
        }
        if (name == null) {
            PalXmlLog.getInstance().err("decodeJsonPair(): no name string in " + head(buf, init));
            return -EINVAL;
        }
        if (escaped != 0) {
            PalXmlLog.getInstance().warn("decodeJsonPair(): escaped characters in name " + name);
            // unescape
            name = unescapeJsonString(name);
        }
        if (trace) PalXmlLog.getInstance().trc("decodeJsonPair(): name " + name);

        /* Skip whitespace */
        for ( ; ix < limit; ++ix) {
            if (!Character.isWhitespace(buf.charAt(ix))) break;
        }
        // The colon must be the next non-blank character after the key.
        if (ix >= limit || buf.charAt(ix) != ':') {
            PalXmlLog.getInstance().err("decodeJsonPair(tag " + name + "): no colon at " + head(buf, ix));
            return -EINVAL;
        }
        int start;
        // Blanks after the colon are skipped here, so they are counted in the end - init result
        // rather than by decodeJsonValue.
        for (start = ix + 1; start < limit; ++start) {
            if (!Character.isWhitespace(buf.charAt(start))) break;
        }
        // The key becomes the value element's tag, which is how object keys turn into child names.
        int rc = decodeJsonValue(parent, name, buf, start, limit);
        if (rc < 0) return rc;
        int end = start + rc;
        if (trace) PalXmlLog.getInstance().trc("decodeJsonPair(tag " + name + "): remain " + head(buf, end));
        return (end - init); /* whole JSON-pair */
    }

    /**
     * Byte twin: the key bytes are decoded as UTF-8 before any unescaping.
     */
    public static int decodeJsonPair
             ( LuaXmlTable parent,
               byte[] buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonPair(): " + head(buf, init));

        byte c = buf[init];
        if (c != UTF8_DQUOTE) {
            PalXmlLog.getInstance().err("decodeJsonPair: invalid char "
                + (int)c + " in " + head(buf, init));
            return -EINVAL;
        }
        String name = null;
        int escaped = 0;
        int ix = init;
        while (++ix < limit) {
            c = buf[ix];
            if (c == UTF8_BSLASH) { /* escaped char in string */
                escaped = 1;
                ++ix;   /* skip next char */
            } else if (c == UTF8_DQUOTE) {
                // If decoding throws, name stays null and the pair is reported below as having no
                // name.
                try {
                    name = new String(buf, init + 1, ix - init - 1, "UTF-8");
                } catch (Exception e) {
                    PalXmlLog.getInstance().err("decodeJsonPair: name", e);
                }
                ++ix;
                break;
            }
        }
        if (name == null) {
            PalXmlLog.getInstance().err("decodeJsonPair(): no name string in " + head(buf, init));
            return -EINVAL;
        }
        if (escaped != 0) {
            PalXmlLog.getInstance().warn("decodeJsonPair(): escaped characters in name " + name);
            // unescape
            name = unescapeJsonString(name);
        }
        if (trace) PalXmlLog.getInstance().trc("decodeJsonPair(): name " + name);

        /* Skip whitespace */
        for ( ; ix < limit; ++ix) {
            if ((buf[ix] <= 0) || (buf[ix] > UTF8_SPACE)) break;
        }
        if (ix >= limit || buf[ix] != UTF8_COLON) {
            PalXmlLog.getInstance().err("decodeJsonPair(tag " + name + "): no colon at " + head(buf, ix));
            return -EINVAL;
        }
        int start;
        for (start = ix + 1; start < limit; ++start) {
            if ((buf[start] <= 0) || (buf[start] > UTF8_SPACE)) break;
        }
        int rc = decodeJsonValue(parent, name, buf, start, limit);
        if (rc < 0) return rc;
        int end = start + rc;
        if (trace) PalXmlLog.getInstance().trc("decodeJsonPair(tag " + name + "): remain " + head(buf, end));
        return (end - init); /* whole JSON-pair */
    }

    /**
     * Decodes a quoted string at init into a child with json=string whose text is the unescaped
     * content, and returns the length including both quotes. Example: for "a\"b", the backslash at
     * 2 makes the scan skip index 3, the quote at 5 ends it, the raw content a\"b becomes a"b, and
     * 6 is returned.
     */
    public static int decodeJsonString
             ( LuaXmlTable parent,
               String tag,
               String buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonString(tag " + tag + "): " + head(buf, init));

        char c = buf.charAt(init);
        if (c != '"') {
            PalXmlLog.getInstance().err("decodeJsonString: invalid char " + c + " in " + head(buf, init));
            return -EINVAL;
        }
        String result = null;
        int escaped = 0;
        int ix = init;
        // The scan only looks for the closing quote; escapes are resolved afterwards by
        // unescapeJsonString, and only when at least one backslash was seen.
        while (++ix < limit) {
            c = buf.charAt(ix);
            if (c == '\\') { /* escaped char in string */
                escaped = 1;
                ++ix;   /* skip next char */
            } else if (c == '"') {
                result = buf.substring(init + 1, ix);
                ++ix;
                break;
            }
        }
        // With no closing quote before limit, the string is unterminated and nothing is appended.
        if (result == null) {
            PalXmlLog.getInstance().err("decodeJsonString: unterminated string " + buf);
            return -EINVAL;
        }
        if (escaped != 0) {
            // unescape
            result = unescapeJsonString(result);
        }
        LuaJsonTable tbl = new LuaJsonTable(tag, result);
        String typeStr = "string";
        tbl.setAttr("json", typeStr);
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonString(tag " + tag + "): remain " + head(buf, ix));
        return (ix - init); /* whole JSON-string, with quotation marks */
    }

    /**
     * Byte twin: the content is copied out as raw bytes, unescaped through a UTF-8 round trip when
     * needed, and handed to the byte constructor.
     */
    public static int decodeJsonString
             ( LuaXmlTable parent,
               String tag,
               byte[] buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonString(tag " + tag + "): " + head(buf, init));

        byte c = buf[init];
        if (c != UTF8_DQUOTE) {
            PalXmlLog.getInstance().err("decodeJsonString: invalid char "
                + (int)c + " in " + head(buf, init));
            return -EINVAL;
        }
        int escaped = 0;
        int ix = init;
        byte[] result = null;
        while (++ix < limit) {
            c = buf[ix];
            if (c == UTF8_BSLASH) { /* escaped char in string */
                escaped = 1;
                ++ix;   /* skip next char */
            } else if (c == UTF8_DQUOTE) {
                // len excludes both quotes; for an empty string it is 0, and a zero-length array
                // is passed on.
                int len = ix - init - 1;
                result = new byte[len];
                System.arraycopy(buf, init + 1, result, 0, len);
                ++ix;
                break;
            }
        }
        if (result == null) {
            PalXmlLog.getInstance().err("decodeJsonString: unterminated string " + buf);
            return -EINVAL;
        }
        if (escaped != 0) {
            // unescape
            result = unescapeJsonString(result);
        }
        LuaJsonTable tbl = new LuaJsonTable(tag, result);
        String typeStr = "string";
        tbl.setAttr("json", typeStr);
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonString(tag " + tag + "): remain " + head(buf, ix));
        return (ix - init); /* whole JSON-string, with quotation marks */
    }

    /**
     * Takes the longest run of characters from the allowed set, starting at init, as the number's
     * text. The text is stored as it is, without conversion, and its form is checked only against
     * that set. Example: in -12.5e3] the run stops at ']', giving a child with text -12.5e3 and a
     * result of 7.
     */
    public static int decodeJsonNumber
             ( LuaXmlTable parent,
               String tag,
               String buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonNumber(tag " + tag + "): " + head(buf, init));

        // Lists the digit, sign, dot and exponent characters; repeated digits do not matter, since
        // only indexOf is used.
        String allowed = "-12345.678eE+09";
        /* Check first char */
        if (allowed.indexOf(buf.charAt(init)) < 0) {
            PalXmlLog.getInstance().err("decodeJsonString: invalid char " + buf.charAt(0) + " in " + head(buf, init));
            return -EINVAL;
        }
        int end = init + 1;
        for ( ; end < limit; ++end) {
            if (allowed.indexOf(buf.charAt(end)) < 0) break;
        }
        /* Number may continue behind the buffer */
        if (end >= limit) {
            // A run that reaches limit cannot be known to be complete, so -EAGAIN is returned and
            // nothing is appended; a number that ends the buffer, such as a bare 42, is reported
            // this way too.
            PalXmlLog.getInstance().warn("decodeJsonNumber: number " + head(buf, end) + " might continue behind buf");
            return -EAGAIN;
        }
        LuaJsonTable tbl = new LuaJsonTable(tag, buf.substring(init, end));
        String typeStr = "number";
        tbl.setAttr("json", typeStr);
        parent.appendChild(tbl);
        if (trace) PalXmlLog.getInstance().trc("decodeJsonNumber(tag " + tag + "): remain " + head(buf, end));
        return (end - init); /* whole number */
    }

    /**
     * Byte twin using the same character set; if the first byte is outside the set the run is
     * empty and -EINVAL is returned.
     */
    public static int decodeJsonNumber
             ( LuaXmlTable parent,
               String tag,
               byte[] buf,
               int init,
               int limit      ) {
        boolean trace = PalXmlLog.getInstance().isTraceEnabled();
        if (trace) PalXmlLog.getInstance().trc("decodeJsonNumber(tag " + tag + "): " + head(buf, init));

        byte c;
        int end = init;
        for ( ; end < limit; ++end) {
            c = buf[end];
            if ((c >= UTF8_DIGIT0 && c <= UTF8_DIGIT9) ||
                c == UTF8_MINUS ||
                c == UTF8_PLUS ||
                c == UTF8_DOT ||
                c == UTF8_CHAR_e ||
                c == UTF8_CHAR_E ) {
                continue;
            }
            break;
        }
        /* Number may continue behind the buffer */
        if (end >= limit) {
            PalXmlLog.getInstance().warn("decodeJsonNumber: number " + head(buf, end) + " might continue behind buf");
            return -EAGAIN;
        }
        if (end > init) {
            int len = end - init;
            byte[] numarray = new byte[len];
            System.arraycopy(buf, init, numarray, 0, len);
            LuaJsonTable tbl = new LuaJsonTable(tag, numarray);
            String typeStr = "number";
            tbl.setAttr("json", typeStr);
            parent.appendChild(tbl);
            if (trace) PalXmlLog.getInstance().trc("decodeJsonNumber(tag " + tag + "): remain " + head(buf, end));
            return len; /* whole number */
        } else {
            PalXmlLog.getInstance().err("decodeJsonString: invalid char "
                + (int)buf[end] + " in " + head(buf, end));
            return -EINVAL;
        }
    }

    /* Helper function to unescape JSON string into string buffer */
    static int unescapeJsonUtf16(String buf, int pos) {
        int from = pos;
        char c = buf.charAt(pos);
        if (c == '\\') {
            ++pos;
        }
        c = buf.charAt(pos);
        if (c == 'u') {
            ++pos;
        }

        // Integer.parseInt throws NumberFormatException for non-hex digits, and decodeJson catches
        // it.
        int cp = Integer.parseInt(buf.substring(pos, pos + 4), 16);
        pos += 4;
        // pos + 5 < length ensures that the backslash, the 'u' and all four hex digits of a second
        // escape lie inside buf.
        if ((cp >= 0xd800) && (cp <= 0xdbff)    /* high surrogate */
            && (pos + 5 < buf.length())
            && (buf.charAt(pos) == '\\')
            && (buf.charAt(pos + 1) == 'u')
            ) {
            pos += 2;
            int lowcp = Integer.parseInt(buf.substring(pos, pos+4), 16);
            if ((lowcp >= 0xdc00) && (lowcp <= 0xdfff)) {   /* low surrogate */
                cp = (((cp & 0x03ff) << 10) + 0x10000 + (lowcp & 0x03ff));
            } else {
                PalXmlLog.getInstance().err("unescapeJsonUtf16: invalid trail surrogate "
                    + lowcp + " in " + head(buf, from, 12));
            }
        }
        /* Check for reserved/invalid Unicode code points */
        if ((cp >= 0xd800) && (cp <= 0xdfff)) {
            PalXmlLog.getInstance().err("unescapeJsonUtf16: invalid/reserved codepoint "
                + cp + " in " + head(buf, from, 12));
        }
        return cp;
    }

    public static String unescapeJsonString(String buf) {
        int len = buf.length();
        int pos = 0;
        StringBuffer sb = new StringBuffer(len);

        while (pos < len) {
            char c = buf.charAt(pos);
            if (c == '\\') { /* escaped char in string */
                int next = pos + 1;
                if (next < len) {
                    c = buf.charAt(next);
                    if (c == 'n') {
                        sb.append("\n");
                    } else if (c == 'r') {
                        sb.append("\r");
                    } else if (c == 't') {
                        sb.append("\t");
                    } else if (c == 'b') {
                        sb.append("\b");
                    } else if (c == 'f') {
                        sb.append("\f");
                    } else if (c == 'u' && next + 4 < len) {
                        int cp = unescapeJsonUtf16(buf, next);
                        sb.appendCodePoint(cp);
                        if (cp < 0x10000) {
                            next += 4;  /* cp is in BMP */
                        } else {
                            next += 10; /* cp is not in BMP */
                        }
                    } else {
                        sb.append(c);
                    }
                    pos = next;
                } else {
                    // A backslash at the very end of buf has nothing to escape and is kept.
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
            ++pos;
        }
        PalXmlLog.getInstance().deb("unescapeJsonString: ", sb);
        return sb.toString();
    }

    /**
     * Works through a UTF-8 round trip to the String form; if either conversion throws, the input
     * array itself is returned.
     */
    public static byte[] unescapeJsonString(byte[] buf) {
        byte[] result = buf;
        try {
            String asString = new String(buf, 0, buf.length, "UTF-8");
            asString = unescapeJsonString(asString);
            result = asString.getBytes("UTF-8");
        } catch (Exception e) {
            PalXmlLog.getInstance().err("LuaJsonTable::unescapeJsonString", e);
        }
        return result;
    }

    // ---------- Json value encoding ---------------------------------------

    public static String encodeJsonValue(LuaValue elem, int level) {
        // Encodes elem into a fresh buffer, starting at indent level level.
        StringBuffer sb = new StringBuffer(200);
        encodeJsonValue(sb, elem, level);
        return sb.toString();
    }

    /**
     * Writes one value at the current end of sb without a leading indent, which the array and
     * object encoders write before calling. The type from determineJsonType chooses between the
     * container encoders, the literal null, and a scalar taken from the element's text or from the
     * Lua value itself.
     */
    public static void encodeJsonValue(StringBuffer sb, LuaValue lval, int level) {
        String tagname;
        // tagname is used only in log messages.
        if (lval.istable()) {
            tagname = LuaXmlTable.getNameString(lval.checktable());
            if (tagname == null) tagname = "???";
        } else {
            tagname = "#";
        }
        char jsontype = determineJsonType(lval);

        if (PalXmlLog.getInstance().isTraceEnabled()) {
            PalXmlLog.getInstance().trc("encodeJsonValue(" + tagname + "): type " + jsontype);
        }

        String buf = "";
        switch (jsontype) {
        case 'a': /* array */
            encodeJsonArray(sb, lval, level);
            break;
        case 'o': /* object */
            encodeJsonObject(sb, lval, level);
            break;
        case 'z': /* null/nil */
            sb.append("null");
            break;
        default:
            // A table scalar contributes its text, so an element with json=number and text 42 is
            // written as 42.
            if (lval.istable()) {
                if (PalXmlLog.getInstance().isTraceEnabled()) {
                    PalXmlLog.getInstance().trc("encodeJsonValue(prim): lua table");
                }
                LuaTable lt = lval.checktable();
                buf = LuaXmlTable.getTextString(lt);
            } else if (lval.isboolean()) {
                if (PalXmlLog.getInstance().isTraceEnabled()) {
                    PalXmlLog.getInstance().trc("encodeJsonValue(prim): lua boolean");
                }
                if (lval.toboolean()) {
                    buf = "true";
                } else {
                    buf = "false";
                }
            } else if (lval.isnumber()) {
                if (PalXmlLog.getInstance().isTraceEnabled()) {
                    PalXmlLog.getInstance().trc("encodeJsonValue(prim): lua number");
                }
                buf = lval.tojstring();
            } else if (lval.isstring()) {
                if (PalXmlLog.getInstance().isTraceEnabled()) {
                    PalXmlLog.getInstance().trc("encodeJsonValue(prim): lua string");
                }
                buf = lval.tojstring();
            } else {
                PalXmlLog.getInstance().err("encodeJsonValue(" + tagname + "), prim): unexpected type " + lval.typename());
            }

            /* Escape strings and quote string elements only. */
            if ((jsontype != 'n') && (jsontype != 'b')) {
                // Everything except 'n' and 'b' is quoted, including a value whose type could not
                // be determined; for a non-table value of another Lua type, buf stays empty and ""
                // is written. The escape check avoids building a new string when the text is
                // plain.
                if (jsonStringNeedsEscapes(buf)) {
                    buf = "\"" + escapeJsonString(buf) + "\"";
                } else {
                    buf = "\"" + buf + "\"";
                }
            }
            if (PalXmlLog.getInstance().isTraceEnabled()) {
                PalXmlLog.getInstance().trc("encodeJsonValue(" + tagname + "), prim): " + buf);
            }
            sb.append(buf);
        }
    }

    /**
     * Writes lval's entries at integer keys 1 to length() as a JSON array, one per line. The
     * closing bracket is indented by level & 7 spaces and members by one more: at level 2, members
     * start with three spaces and ']' with two, and at level 8 the indent wraps back to none.
     */
    public static void encodeJsonArray(StringBuffer sb, LuaValue lval, int level) {
        String spaces8 = INDENT8;
        String head = spaces8.substring(8 - (level & 0x07));
        String body = head + INDENT1;

        // A non-table cannot be walked, so an empty array is written and the error is logged.
        if (!lval.istable()) {
            PalXmlLog.getInstance().err("encodeJsonArray(): unexpected type " + lval.typename());
            sb.append("[ ]");
            return;
        }

        String tagname = LuaXmlTable.getNameString(lval.checktable());
        if (tagname == null) tagname = "???";
        if (PalXmlLog.getInstance().isTraceEnabled()) {
            PalXmlLog.getInstance().trc("encodeJsonArray(" + tagname + ")");
        }

        LuaTable lt = lval.checktable();
        int len = lt.length();  /* number of elements, array "length" */

        sb.append("[" + CRLF);
        /* Runs from 1 to len, no null-element allowed/possible */
        for (int i = 1; i <= len; ++i) {
            LuaValue element = lt.get(LuaValue.valueOf(i));
            if (element == null) continue;
            sb.append(body);
            encodeJsonValue(sb, element, level + 1);
            // The comma goes after every entry except the one at len, so no trailing comma is
            // written; an empty table gives "[", a line break and the indented "]".
            if (i < len) {
                sb.append("," + CRLF);
            } else {
                sb.append(CRLF);
            }
        }
        sb.append(head + "]");
    }

    /**
     * Writes lval's entries at integer keys 1 to length() as JSON members, each keyed by the
     * child's element name. A child table without a name gets the key "table"; a plain Lua value
     * is keyed by its type word, "number", "boolean" or "string", or "value" for any other type.
     * Indentation follows the same level & 7 rule as encodeJsonArray.
     */
    public static void encodeJsonObject(StringBuffer sb, LuaValue lval, int level) {
        String spaces8 = INDENT8;
        String head = spaces8.substring(8 - (level & 0x07));
        String body = head + INDENT1;

        if (!lval.istable()) {
            PalXmlLog.getInstance().err("encodeJsonObject(): unexpected type " + lval.typename());
            sb.append("{ }");
            return;
        }

        String tagname = LuaXmlTable.getNameString(lval.checktable());
        if (tagname == null) tagname = "???";
        if (PalXmlLog.getInstance().isTraceEnabled()) {
            PalXmlLog.getInstance().trc("encodeJsonArray(" + tagname + ")");
        }

        LuaTable lt = lval.checktable();
        int len = lt.length();  /* number of pairs, array "length" */

        sb.append("{" + CRLF);
        /* Runs from 1 to len, no null-element allowed/possible */
        for (int i = 1; i <= len; ++i) {
            LuaValue element = lt.get(LuaValue.valueOf(i));
            if (element == null) continue;
            String s = "";
            if (element.istable()) {
                s = LuaXmlTable.getNameString(element.checktable());
                if (s == null) s = "table";
            } else if (element.isnumber()) {
                s = "number";
            } else if (element.isboolean()) {
                s = "boolean";
            } else if (element.isstring()) {
                s = "string";
            } else {
                PalXmlLog.getInstance().err("encodeJsonObject(): unexpected sub type " + element.typename());
                s = "value";
            }
            // The key is written between quotes as it stands, and the value follows at the next
            // level.
            sb.append(body + "\"" + s + "\": ");
            encodeJsonValue(sb, element, level + 1);
            if (i < len) {
                sb.append("," + CRLF);
            } else {
                sb.append(CRLF);
            }
        }
        sb.append(head + "}");
    }

    /* JSON helper functions */

    public static char determineJsonType(LuaValue elem) {
        // Returns a one-letter type code: 'n', 'b' or 's' for plain Lua numbers, booleans and
        // strings, and for tables a code taken from their "json" attribute or, without one, from
        // their first child. '\0' means no type could be chosen; it is logged, and encodeJsonValue
        // then writes the value as a quoted string.
        char jsontype = '\0';
        if (elem.isnumber()) {
            jsontype = 'n';
            if (PalXmlLog.getInstance().isTraceEnabled()) {
                PalXmlLog.getInstance().trc("determineJsonType(): element is number: " + elem.toString());
            }
        } else if (elem.isboolean()) {
            jsontype = 'b';
            if (PalXmlLog.getInstance().isTraceEnabled()) {
                PalXmlLog.getInstance().trc("determineJsonType(): element is boolean: " + elem.toString());
            }
        } else if (elem.isstring()) {
            jsontype = 's';
            if (PalXmlLog.getInstance().isTraceEnabled()) {
                PalXmlLog.getInstance().trc("determineJsonType(): element is string: " + elem.toString());
            }
        } else if (elem.istable()) {
            LuaTable lt = elem.checktable();
            String jsonattr = LuaXmlTable.getAttrString(lt, "json");
            if (jsonattr != null) {
                // The type is the lowercased first letter of the "json" attribute: array 'a',
                // object 'o', string 's', boolean 'b', number 'n'. "null" yields 'z'.
                jsontype = Character.toLowerCase(jsonattr.charAt(0));
                if (jsonattr.equalsIgnoreCase("null")) jsontype = 'z';
                if (PalXmlLog.getInstance().isTraceEnabled()) {
                    PalXmlLog.getInstance().trc("determineJsonType(): jsonattr is: " + jsonattr);
                }
            } else {
                // Without the attribute, the first child decides: a text child gives its scalar
                // type, and a nested table gives 'o', so an element holding subelements is written
                // as an object.
                LuaValue lchild = LuaXmlTable.getFirstChild(lt);
                if (lchild == null) {
                    // Without a "json" attribute, 'z' (encoded as null) is used for a table with no
                    // first child.
                    jsontype = 'z';
                    if (PalXmlLog.getInstance().isTraceEnabled()) {
                        PalXmlLog.getInstance().trc("determineJsonType(): child is null");
                    }
                } else if (lchild.isnumber()) {
                    jsontype = 'n';
                    if (PalXmlLog.getInstance().isTraceEnabled()) {
                        PalXmlLog.getInstance().trc("determineJsonType(): child is number: " + lchild.toString());
                    }
                } else if (lchild.isboolean()) {
                    jsontype = 'b';
                    if (PalXmlLog.getInstance().isTraceEnabled()) {
                        PalXmlLog.getInstance().trc("determineJsonType(): child is boolean: " + lchild.toString());
                    }
                } else if (lchild.isstring()) {
                    jsontype = 's';
                    if (PalXmlLog.getInstance().isTraceEnabled()) {
                        PalXmlLog.getInstance().trc("determineJsonType(): child is string: " + lchild.toString());
                    }
                } else if (lchild.istable()) {
                    if (PalXmlLog.getInstance().isTraceEnabled()) {
                        PalXmlLog.getInstance().trc("determineJsonType(): child is table: " + lchild.toString());
                    }
                    jsontype = 'o';
                } else {
                    jsontype = '\0';
                }
            }
        } else {
            jsontype = '\0';
        }

        if (jsontype == '\0') {
            PalXmlLog.getInstance().err("determineJsonType(): cannot determine type");
        }
        return jsontype;
    }

    /**
     * Reports whether escapeJsonString would change buf, returning true at the first control
     * character below 0x20, double quote or backslash. For example, "a/b" needs no escapes, since
     * the slash is left as it is.
     */
    public static boolean jsonStringNeedsEscapes(String buf) {
        boolean result = false;
        int len = buf.length();
        for (int i = 0; i < len; ++i) {
            char c = buf.charAt(i);
            if ( (c >= 0 && c < 0x20) || c == '"' || c == '\\' ) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Escapes the same three kinds of characters that jsonStringNeedsEscapes detects, and does not
     * add surrounding quotes. All other characters, including non-ASCII ones, are copied
     * unchanged.
     */
    public static String escapeJsonString(String buf) {
        int len = buf.length();
        StringBuffer sb = new StringBuffer(len + 40);
        for (int i = 0; i < len; ++i) {
            char c = buf.charAt(i);
            if ( (c >= 0 && c < 0x20) || c == '"' || c == '\\' ) {
                sb.append('\\');
                if (c == '"' || c == '\\') {
                    sb.append(c);
                } else if (c == '\n') {
                    sb.append('n');
                } else if (c == '\r') {
                    sb.append('r');
                } else if (c == '\t') {
                    sb.append('t');
                } else if (c == '\b') {
                    sb.append('b');
                } else if (c == '\f') {
                    sb.append('f');
                } else {
                    int cp = buf.codePointAt(i);
                    String esc = String.format("u%04x", cp);
                    sb.append(esc);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

} // class LuaJsonTable
