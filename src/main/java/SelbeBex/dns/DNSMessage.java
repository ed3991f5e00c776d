/*
 * Represents a DNS message as public header fields, decoded flag bits and four record lists, and
 * converts it to and from the RFC 1035 wire format. decode reads the 12-byte header and splits the
 * flags word into opcode, rcode and bit flags. It then walks the question, answer, authority and
 * additional sections in order with one running offset, handing each record to decodeRR so known
 * types become typed subclasses. encode goes the other way: it rebuilds the flags word and the
 * four counts from the fields and list sizes, writes the header, then asks each question and
 * record to write itself after it. The static encode and decode helpers handle big-endian
 * integers, length-prefixed strings and domain names for the record classes as well.
 */
package SelbeBex.dns;

import SelbeBex.logging.PalLog;

import java.util.ArrayList;
import java.util.List;

public class DNSMessage {
    // Generic DNS Message Encoding/Decoding based on RFC 1035

    public int id = 0; // unsigned int 16-bit
    /**
     * Raw 16-bit flags word as last read or built; decode splits it into the fields below, while
     * encode ignores its old value and rebuilds it from them.
     */
    public int flags = 0; // unsigned int 16-bit

    // Flags (16-bit)
    public int opcode = 0; // 0=QUERY
    /**
     * Response code in the low four bits of the flags; encode only writes it when qr is set or it
     * is above zero, and a non-zero value also forces the QR bit on.
     */
    public int rcode = 0;  // 0=OK
    public boolean qr = false;   // set in response
    /**
     * These bit flags map to masks 0x400, 0x200, 0x100, 0x80, 0x20 and 0x10 of the flags word in
     * both decode and encode.
     */
    public boolean aa = false;
    public boolean tc = false;
    public boolean rd = false;
    public boolean ra = false;
    public boolean ad = false;
    public boolean cd = false;

    /**
     * Section counts as read from the header; they can exceed the list sizes when an entry fails
     * to decode, and encode overwrites them with the list sizes.
     */
    public int qdcount = 0;
    public int ancount = 0;
    public int nscount = 0;
    public int arcount = 0;

    /**
     * Each list stays null when its section count is zero, so readers must check for null as
     * encode and toString do.
     */
    public List<Question> queries;
	public List<ResourceRecord> answers;
    public List<ResourceRecord> authorities;
    public List<ResourceRecord> additional;

    /**
     * Shared logger, used here for debug traces and by subclasses for their own output.
     */
    protected PalLog log = PalLog.getInstance();

    // Opcodes (Operation: RFC1035, RFC5395)
    public static final int ns_o_query = 0;	        // Standard query.
    public static final int ns_o_iquery = 1;	    // Inverse query (deprecated/unsupported).
    public static final int ns_o_status = 2;	    // Name server status query (unsupported).
                                                    // 3 unassigned
    public static final int ns_o_notify = 4;	    // Zone change notification.
    public static final int ns_o_update = 5;	    // Zone update message.
    
    public static final int ns_o_max =	6;
    
    /**
     * Names indexed by the 4-bit opcode value, with placeholder names for unassigned codes.
     */
    protected static final String[] opcodes =
    {
        "QUERY", "IQUERY", "STATUS", "NOTIFY", "UPDATE", "INVAL6", "INVAL7", "INVAL8",
    	 "INVAL9", "INVAL10", "INVAL11", "INVAL12", "INVAL13", "INVAL14", "INVAL15"
    };
    
    // Class and Type Values
    public static final int ns_c_in = 1;	        // Internet.

    // Currently defined type values for resources and queries. (rfc1035, rfc5395)
    public static final int ns_t_invalid	= 0x00;	// Cookie.
    public static final int ns_t_a = 0x01;	        // Host address.
    public static final int ns_t_ns = 0x02;	        // Name server.
    public static final int ns_t_md = 0x03;	        // Mail destination.
    public static final int ns_t_mf = 0x04;	        // Mail forwarder.
    public static final int ns_t_cname = 0x05;	    // Canonical name.
    public static final int ns_t_soa = 0x06;	    // Start of authority zone.
    public static final int ns_t_mb = 0x07;	        // Mailbox domain name.
    public static final int ns_t_mg = 0x08;	        // Mail group member.
    public static final int ns_t_mr = 0x09;	        // Mail rename name.
    public static final int ns_t_null = 0x0a;	    // Null resource record.
    public static final int ns_t_wks = 0x0b;	    // Well known service.
    public static final int ns_t_ptr = 0x0c;	    // Domain name pointer.
    public static final int ns_t_hinfo = 0x0d;	    // Host information.
    public static final int ns_t_minfo = 0x0e;	    // Mailbox information.
    public static final int ns_t_mx = 0x0f;	        // Mail routing information.
    public static final int ns_t_txt = 0x10;	    // Text strings.
    public static final int ns_t_rp = 0x11;	        // Responsible person.
    public static final int ns_t_afsdb = 0x12;	    // AFS cell database.
    public static final int ns_t_x25 = 0x13;	    // X_25 calling address. (rfc1183)
    public static final int ns_t_isdn = 0x14;	    // ISDN calling address. (rfc1183)
    public static final int ns_t_rt = 0x15;	        // Router. (rfc1183)
    public static final int ns_t_nsap = 0x16;	    // NSAP address. (rfc1706)
    public static final int ns_t_nsap_ptr = 0x17;	// Reverse NSAP lookup.
    public static final int ns_t_sig = 0x18;	    // Security signature. (rfc4034)
    public static final int ns_t_key = 0x19;	    // Security key. (rfc4034)
    public static final int ns_t_px = 0x1a;	        // X.400 mail mapping. (rfc2136)
    public static final int ns_t_gpos = 0x1b;	    // Geographical position. (rfc1712)
    public static final int ns_t_aaaa = 0x1c;	    // IPv6 Address. (rfc1886)
    public static final int ns_t_loc = 0x1d;	    // Location Information. (rfc1876)
    public static final int ns_t_nxt = 0x1e;	    // Next domain (security). (rfc4034)
    public static final int ns_t_eid = 0x1f;	    // Endpoint identifier.
    public static final int ns_t_nimloc = 0x20;	    // Nimrod Locator.
    public static final int ns_t_srv = 0x21;	    // Server Selection. (rfc2782)
    public static final int ns_t_atma = 0x22;	    // ATM Address
    public static final int ns_t_naptr = 0x23;	    // Naming Authority PoinTeR (rfc2915)
    public static final int ns_t_kx = 0x24;	        // Key Exchange (rfc2230)
    public static final int ns_t_cert = 0x25;	    // Certification record. (rfc4398)
    public static final int ns_t_a6 = 0x26;	        // IPv6 address (deprecates AAAA). (rfc2874)
    public static final int ns_t_dname = 0x27;	    // Non-terminal DNAME (for IPv6). (rfc2672)
    public static final int ns_t_sink = 0x28;	    // Kitchen sink (experimental).
    public static final int ns_t_opt = 0x29;	    // EDNS0 option (meta-RR). (rfc2671)
    public static final int ns_t_apl = 0x2a;	    // Address prefix list. (rfc3123)
    public static final int ns_t_tkey = 0xf9;	    // Transaction key (rfc2930)
    public static final int ns_t_tsig = 0xfa;	    // Transaction signature. (rfc2845)
    public static final int ns_t_ixfr = 0xfb;	    // Incremental zone transfer.
    public static final int ns_t_axfr = 0xfc;	    // Transfer zone of authority.
    public static final int ns_t_mailb = 0xfd;	    // Transfer mailbox records.
    public static final int ns_t_maila = 0xfe;	    // Transfer mail agent records.
    public static final int ns_t_any = 0xff;	    // Wildcard match.
    
    public static final int ns_t_zxfr = 0x100;	    // BIND-specific, not in rfc. // 256
    public static final int ns_t_max = 0x10000;

    // Result codes. (rfc1035)
    public static final int ns_r_noerror = 0;	    // No error occurred.
    public static final int ns_r_formerr = 1;	    // Format error.
    public static final int ns_r_servfail = 2;	    // Server failure.
    public static final int ns_r_nxdomain = 3;	    // Name error.
    public static final int ns_r_notimpl = 4;	    // Unimplemented.
    public static final int ns_r_refused = 5;	    // Operation refused.
    // These are for BIND_UPDATE
    public static final int ns_r_yxdomain = 6;	    // Name exists
    public static final int ns_r_yxrrset = 7;	    // RRset exists
    public static final int ns_r_nxrrset = 8;	    // RRset does not exist
    public static final int ns_r_notauth = 9;	    // Not authoritative for zone
    public static final int ns_r_notzone = 10;	    // Zone of record different from zone section

    public static final int ns_r_max = 11;


    /**
     * Leaves every list null and all counts zero; callers fill the fields before encode.
     */
    public DNSMessage() { }  // empty query

    /**
     * Parses the first len bytes of msg at once; errors are logged rather than thrown, so a bad
     * buffer yields a partly filled message.
     */
    public DNSMessage(byte[] msg, int len) {
        decode(msg, len);
    }

    /**
     * Masking with 0xff undoes Java's sign extension, so byte 0xC0 gives 192 rather than -64.
     */
    public static int decode8(byte[] m, int pos) {
        return (m[pos] & 0xff);
    }

    /**
     * Big-endian read: bytes 0x81 0x80 give (0x81 << 8) + 0x80 = 0x8180.
     */
    public static int decode16(byte[] m, int pos) {
        return (decode8(m, pos) << 8) + decode8(m, pos + 1);
    }

    /**
     * Result is a Java int, so a first byte of 0x80 or more gives a negative value.
     */
    public static int decode32(byte[] m, int pos) {
        return (decode8(m, pos) << 24) + (decode8(m, pos + 1) << 16) + (decode8(m, pos + 2) << 8) + decode8(m, pos + 3);
    }

    /**
     * Appends the dotted name at offset to sb and returns how many bytes the name occupies at
     * offset, not the text length. Labels are copied until a zero byte; a byte with both top bits
     * set starts a two-byte compression pointer, after which reading jumps to the target but the
     * returned length stops at the end of the first pointer. Example at offset 20: 03 'w' 'w' 'w'
     * C0 0C appends "www", sets reclen to 25 + 1 - 20 = 6, then continues reading at offset 12.
     */
    public static int decode_domname(StringBuffer sb, byte[] m, int offset) {
        int len = 0;
        int reclen = 0;
        String delim = "";
        // Reads are bounded by the whole array, not by the message length given to decode.
        int limit = m.length;
        int pos = offset;
        // Start of the name segment now being read; any pointer must target an offset before it.
        int start = offset;
        try {
            while (pos < limit && (len = decode8(m, pos++)) > 0) {
                if ((len & 0xc0) == 0xc0) {
                    // compression pointer: the record ends after the 2-byte pointer
                    if (reclen == 0)
                        reclen = pos + 1 - offset;
                    // Target is the low six bits of the first byte joined with the next byte, so
                    // C0 0C targets offset 12.
                    int target = ((len & 0x3f) << 8) + decode8(m, pos);
                    // each pointer must refer to a name earlier than the previous one
                    if (target >= start)
                        break;
                    // Because every target lies strictly below the previous start, a chain of
                    // pointers always moves backwards and cannot loop forever; a forward or self
                    // pointer stops decoding with the labels read so far.
                    pos = start = target;
                } else {
                    sb.append(delim);
                    // A length running past the array throws here, and the catch below logs it,
                    // leaving sb with the labels already appended.
                    sb.append(new String(m, pos, len, "UTF-8"));
                    pos = pos + len;
                    // The dot goes before every label but the first, so the text never ends in a
                    // dot.
                    delim = ".";
                }
            }
            // Without any pointer the length covers every label plus the zero byte, since the loop
            // test advanced pos past it.
            if (reclen == 0)
                reclen = pos - offset;
        } catch (Exception ex) {
            // After an exception the method returns 0 unless a pointer had already fixed the
            // length.
            PalLog.getInstance().err("DNS decode_domname exception: ", ex);
        }
        return reclen;
    }

    /**
     * Convenience form that returns only the text and drops the byte length.
     */
    public static String decode_domname(byte[] m, int pos) {
        StringBuffer sb = new StringBuffer();
        decode_domname(sb, m, pos);
        return sb.toString();
    }

    /**
     * Reads one length byte then that many UTF-8 bytes into sb and returns the bytes consumed
     * including the length byte, so 03 'a' 'b' 'c' returns 4. If the text bytes cannot be read the
     * raw length byte is returned without the extra one, or 0 if even that byte was out of range.
     */
    public static int decode_string(StringBuffer sb, byte[] m, int pos) {
        int len = 0;
        try {
            len = DNSMessage.decode8(m, pos);
            sb.append(new String(m, pos + 1, len, "UTF-8"));
            len++;  // account for length byte
        } catch(Exception ex) {
            PalLog.getInstance().err("decode_string: ", ex);
        }
        return len;
    }

    /**
     * Same read without a buffer, returning the text or an empty string when the bytes cannot be
     * read.
     */
    public static String decode_string(byte[] m, int pos) {
        String s = "";
        try {
            int len = DNSMessage.decode8(m, pos);
            s = new String(m, pos + 1, len, "UTF-8");
        } catch(Exception ex) {
            PalLog.getInstance().err("decode_string: ", ex);
        }
        return s;
    }

    /**
     * Fills this message from the first rl bytes of m and returns the offset reached, which is the
     * bytes consumed when every section decoded. Each entry gets rl - pos as its remaining length,
     * and any exception is logged and ends decoding with the fields read so far.
     */
    public int decode(byte[] m, int rl) {
        int pos = 0;
        try {
            // Header is six 16-bit words: id, flags, then the question, answer, authority and
            // additional counts.
            id = decode16(m, 0);
            flags = decode16(m, 2);
            qdcount = decode16(m, 4);
            ancount = decode16(m, 6);
            nscount = decode16(m, 8);
            arcount = decode16(m, 10);

            int tf = flags;
            // Opcode is the four bits below QR; flags 0x2800 give opcode 5.
            opcode = (tf >> 11) & 0xf; // bits 11-14
            rcode = (tf & 0xf); // bits 0-3
            // Example: flags 0x8180 decode to qr, rd and ra set, with opcode 0 and rcode 0.
            qr = ((tf & 0x8000) != 0);
            aa = ((tf & 0x400) != 0);
            tc = ((tf & 0x200) != 0);
            rd = ((tf & 0x100) != 0);
            ra = ((tf & 0x80) != 0);
            ad = ((tf & 0x20) != 0);
            cd = ((tf & 0x10) != 0);

            pos = 12; // DNS header length
            int l = 0;

            if (qdcount > 0) {
                queries = new ArrayList<Question>(qdcount);
                for (int q = 0; q < qdcount; q++) {
                    Question rr = new Question();
                    // A question that returns zero or less is left out and the offset does not
                    // move, so the next question is read from the same place.
                    l = rr.decode(m, pos, rl - pos);
                    if (l > 0) {
                        queries.add(rr);
                        pos += l;
                    }
                }
            }

            if (ancount > 0) {
                log.deb("DNSMessage.decode() at "+pos+" ancount "+ancount);
                answers = new ArrayList<ResourceRecord>(ancount);
                ResourceRecord rr = null;
                for (int q = 0; q < ancount; q++) {
                    // Bytes left for this record; it is kept only if its decoded length is
                    // positive and fits in what remains.
                    l = rl - pos;
                    log.deb("DNSMessage.decode() at " + pos + " remain " + l);
                    rr = new ResourceRecord();
                    int rc = rr.decode(m, pos, l);
                    log.deb("DNSMessage.decode() at "+pos+" rc "+rc+": "+rr.toString());
                    if (rc > 0 && rc <= l) {
                        // The generic record has read only the common fields; decodeRR re-reads
                        // from the same offset into a typed record, while the offset still
                        // advances by the generic length rc.
                        rr = decodeRR(rr, m, pos, l);
                        log.deb("DNSMessage.decode() at " + pos + " rc " + rc + ": " + rr.toString());
                        answers.add(rr);
                        pos += rc;
                    }
                }
            }

            // Authority and additional sections follow the answer pattern, continuing from the
            // offset the previous section left.
            if (nscount > 0) {
                authorities = new ArrayList<ResourceRecord>(nscount);
                ResourceRecord rr = null;
                for (int q = 0; q < nscount; q++) {
                    l = rl - pos;
                    rr = new ResourceRecord();
                    int rc = rr.decode(m, pos, l);
                    if (rc > 0 && rc <= l) {
                        rr = decodeRR(rr, m, pos, l);
                        authorities.add(rr);
                        pos += rc;
                    }
                }
            }
            if (arcount > 0) {
                additional = new ArrayList<ResourceRecord>(arcount);
                ResourceRecord rr = null;
                for (int q = 0; q < arcount; q++) {
                    l = rl - pos;
                    rr = new ResourceRecord();
                    int rc = rr.decode(m, pos, l);
                    if (rc > 0 && rc <= l) {
                        rr = decodeRR(rr, m, pos, l);
                        additional.add(rr);
                        pos += rc;
                    }
                }
            }
        } catch (Exception ex) {
            PalLog.getInstance().err("DNS decode message exception", ex);
        }
        // After an exception this is the offset following the last fully decoded entry.
        return pos;
    }

    /**
     * Picks a subclass by rr.rtype and builds it from the same bytes at pos; the passed record
     * only supplies the type. CNAME, NS and PTR share PTR_Record since each carries one domain
     * name, A and AAAA share A_Record, and any other type, such as TXT, is logged and returned as
     * the generic record.
     */
    public static ResourceRecord decodeRR(ResourceRecord rr, byte[] m, int pos, int rl) {
        PalLog.getInstance().deb("decodeRR: "+typeString(rr.rtype));
        switch(rr.rtype) {
            case ns_t_cname:
            case ns_t_ns:
            case ns_t_ptr:
                return new PTR_Record(m, pos, rl); // cname, ns and ptr are all domain names
            case ns_t_a:
            case ns_t_aaaa:
                return new A_Record(m, pos, rl);
            case ns_t_srv:
                return new SRV_Record(m, pos, rl);
            case ns_t_naptr:
                return new NAPTR_Record(m, pos, rl);
            case ns_t_soa:
                return new SOA_Record(m, pos, rl);
            default:
                PalLog.getInstance().err("DNS ResourceRecord unknown: "+rr.rtype);
                break;
        }
        return rr;
    }

    /**
     * Keeps only the low eight bits of b and returns 1 so callers can add the result to their
     * offset.
     */
    public static int encode8(byte[] m, int pos, int b) {
        m[pos] = (byte) (b & 0xff);
        return 1;
    }

    /**
     * 0x8180 is written as 81 80 and 2 is returned; bits above 16 are dropped.
     */
    public static int encode16(byte[] m, int pos, int b) {
        encode8(m, pos, ((b >> 8) & 0xff));
        encode8(m, pos+1, (b & 0xff));
        return 2;
    }

    /**
     * Big-endian 32-bit write returning 4.
     */
    public static int encode32(byte[] m, int pos, int b) {
        encode8(m, pos, ((b >> 24) & 0xff));
        encode8(m, pos+1, ((b >> 16) & 0xff));
        encode8(m, pos+2, ((b >> 8) & 0xff));
        encode8(m, pos+3, (b & 0xff));
        return 4;
    }

    /**
     * Writes a length byte then the UTF-8 bytes of s and returns 1 plus the byte count, so "abc"
     * takes 4 bytes. The length byte holds only the low eight bits, so strings must stay within
     * 255 bytes; on an exception the bytes written so far are returned.
     */
    public static int encode_string(byte[] m, int pos, String s) {
        int l = 0;
        byte[] sb;
        try {
            sb = s.getBytes("UTF-8");
            l += DNSMessage.encode8(m, pos, sb.length);
            for (int i = 0; i < sb.length; i++) {
                m[pos + l++] = sb[i];
            }
        } catch(Exception ex) {
            PalLog.getInstance().err("encode_string: ", ex);
        }
        return l;
    }

    /**
     * Writes s as labels, each a length byte and its text, ending with a zero byte, and returns
     * the bytes written; no compression pointers are produced. Example: "sip.example.com" becomes
     * 3 sip 7 example 3 com 0, which is 17 bytes, and an empty string becomes the single zero
     * byte.
     */
    public static int encode_domname(byte[] m, int pos, String s) {
        int l = 0;
        int s1 = 0;
        int s2 = 0;
        byte[] sb;
        try {
            while (s1 < s.length()) {
                s2 = s.indexOf('.', s1);
                // No further dot: the last label runs to the end of the string.
                if (s2 < s1)
                    s2 = s.length();
                sb = s.substring(s1, s2).getBytes("UTF-8");
                // The length byte is the label's character count.
                l += encode8(m, pos + l, s2 - s1);
                for (int i = 0; i < sb.length; i++) {
                    m[pos + l++] = sb[i];
                }
                // Stepping past the dot means a trailing dot ends the loop without adding an empty
                // label, so "a." encodes like "a".
                s1 = s2 + 1;
            }
            l += encode8(m, pos + l, 0);    // terminate string
        } catch (Exception ex) {
            PalLog.getInstance().err("encode_domname: ", ex);
        }
        return l;
    }

    /**
     * Writes the whole message into m and returns the bytes written. Counts come from the list
     * sizes, not the count fields, so callers only fill the lists. Each question and record gets
     * rl - pos as its space limit, and an exception is logged and returns the offset after the
     * last completed entry.
     */
    public int encode(byte[] m, int rl) {
        int pos = 0;
        try {
            // Opcode 5 shifted left 11 gives 0x2800, masked to the four opcode bits.
            int tf = (opcode << 11) & 0x7800; // bits 11-14
            flags = tf;
            // A response is marked either by qr or by a non-zero rcode; a query never carries an
            // rcode.
            if (qr || rcode > 0) {
                tf |= 0x8000; // bit =15
                tf = (tf | rcode); // bits 0-3
            }

            if (aa)
                tf = (tf | 0x0400); // bit 10
            if (tc)
                tf = (tf | 0x0200); // bit 9
            if (rd)
                tf = (tf | 0x0100); // bit 8
            if (ra)
                tf = (tf | 0x0080); // bit 7
            if (ad)
                tf = (tf | 0x0020); // bit 5
            if (cd)
                tf = (tf | 0x0010); // bit 4

            flags = tf;

            if (queries != null)
                qdcount = queries.size();
            else
                qdcount = 0;

            if (answers != null)
                ancount = answers.size();
            else
                ancount = 0;

            if (authorities != null)
                nscount = authorities.size();
            else
                nscount = 0;

            if (additional != null)
                arcount = additional.size();
            else
                arcount = 0;

            // Header words go out in the fixed order decode reads them.
            encode16(m, 0, id);
            encode16(m, 2, flags);
            encode16(m, 4, qdcount);
            encode16(m, 6, ancount);
            encode16(m, 8, nscount);
            encode16(m, 10, arcount);

            pos = 12; // DNS header length

            if (qdcount > 0) {
                for (Question rr : queries) {
                    pos += rr.encode(m, pos, rl - pos);
                }
            }
            if (ancount > 0) {
                for (ResourceRecord rr : answers) {
                    pos += rr.encode(m, pos, rl - pos);
                }
            }
            if (nscount > 0) {
                for (ResourceRecord rr : authorities) {
                    pos += rr.encode(m, pos, rl - pos);
                }
            }
            if (arcount > 0) {
                for (ResourceRecord rr : additional) {
                    pos += rr.encode(m, pos, rl - pos);
                }
            }
        } catch (Exception ex) {
            PalLog.getInstance().err("DNS Message encode exception", ex);
        }
        return pos;
    }

    /**
     * Short type name for logging; only A, AAAA, NAPTR, SRV and NS are named, anything else prints
     * as its decimal number, so SOA prints as "6".
     */
    public static String typeString(int qtype) {
        switch (qtype)
        {
            case ns_t_a:
                return "A";
            case ns_t_aaaa:
                return "AAAA";
            case ns_t_naptr:
                return "NAPTR";
            case ns_t_srv:
                return "SRV";
            case ns_t_ns:
                return "NS";
        }
        return ""+qtype;
    }

    @Override
    public String toString() {
        // One-line summary: Query or Response by the same rule encode uses for the QR bit, then
        // the set flag names and the questions on that line, then each answer, authority and
        // additional record on its own CRLF-separated line.
        StringBuffer sb = new StringBuffer();
        try {
            if (!qr && rcode <= 0)
                sb.append("Query ");
            else
                sb.append("Response ");
            if (aa)
                sb.append("aa ");
            if (tc)
                sb.append("tc ");
            if (rd)
                sb.append("rd ");
            if (ra)
                sb.append("ra ");
            if (ad)
                sb.append("ad ");
            if (cd)
                sb.append("cd ");

            if (queries != null)
                for (Question rr : queries) {
                    sb.append(" "); sb.append(rr.toString());
                }

            if (answers != null)
                for (ResourceRecord rr : answers) {
                    sb.append("\r\n"); sb.append(rr.toString());
                }

            if (authorities != null)
                for (ResourceRecord rr : authorities) {
                    sb.append("\r\n"); sb.append(rr.toString());
                }

            if (additional != null)
                for (ResourceRecord rr : additional) {
                    sb.append("\r\n"); sb.append(rr.toString());
                }
        } catch (Exception ex) {
            PalLog.getInstance().err("DNS Message encode exception", ex);
        }
        return sb.toString();
    }
}
