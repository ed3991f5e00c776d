package SelbeBex.dns;

import SelbeBex.logging.PalLog;

/** DNS NAPTR resource record. */
public class NAPTR_Record extends ResourceRecord {

    /** The order field contains a 16-bit unsigned integer that specifies the 
     *  order in which the NAPTR RRs MUST be processed in order to accurately represent 
     *  the ordered list of Rules. The ordering is from lowest to highest. 
     *  If two records have the same order value, they are unordered with respect
     *  to one another. */
    public int order;

    /** The preference field contains a 16-bit unsigned integer that specifies 
     *  the order in which NAPTR records with equal order values SHOULD be processed, 
     *  low numbers being processed before high numbers. */
    public int preference;

    /** The flags field contains a <character-string>. Flags control aspects of 
     *  the rewriting and interpretation of the fields in the record. The "S" flag
     *  means that the next lookup SHOULD be for SRV records. */
    public String flags = "";

    /** The next DDDS protocol to be used. */
    public String service = "";

    /** Contains a POSIX regular expression. */
    public String regex = "";

    /** The replacement field contains a domain-name. When the domain-name is specified
     *  in an NAPTR record, then it MUST be a fully qualified domain-name (FQDN), i.e. it
     *  MUST end in a ".". */
    public String replacement;

    
    public NAPTR_Record() {
    }


    /**
     * The superclass decode reads the common header and then calls this class's decode_rdata; any
     * exception is logged, not thrown, so a bad record still yields a partly filled object.
     */
    public NAPTR_Record(byte[] data, int off, int len){
        try {
            super.decode(data, off, len);

        } catch (Exception e) {
            PalLog.getInstance().err("DNS NAPTR_Record decoding exception", e);
        }
    }
    

    /** Decodes order, preference, flags, service, regex and replacement. */
    public int decode_rdata(byte[] data, int off, int rdlen) {
        try {
            // Order and preference are the first two 16-bit fields; each advances the offset by 2.
            order = DNSMessage.decode16(data, off);
            off += 2;

            preference = DNSMessage.decode16(data, off);
            off += 2;

            // The three character-strings follow in fixed order: flags, service, regex.
            // decode_string returns the bytes consumed, so each offset depends on the previous
            // string's length.
            StringBuffer flagsb = new StringBuffer();
            off += DNSMessage.decode_string(flagsb, data, off);
            flags = flagsb.toString();

            StringBuffer serviceb = new StringBuffer();
            off += DNSMessage.decode_string(serviceb, data, off);
            service = serviceb.toString();

            StringBuffer regexb = new StringBuffer();
            off += DNSMessage.decode_string(regexb, data, off);
            regex = regexb.toString();
            
            // The replacement domain name comes last and does not advance the offset, since
            // nothing follows it.
            replacement = DNSMessage.decode_domname(data, off);

            PalLog.getInstance().info("DNS NAPTR_Record: " + this.toString());

        } catch (Exception e) {
            PalLog.getInstance().err("DNS NAPTR_Record decoding exception", e);
        }

        // rdlen is returned even when decoding fails, so the caller always skips the declared
        // RDATA length.
        return rdlen;
    }


    /** Encodes order, preference, flags, service, regex and replacement. */
    public int encode_rdata(byte[] data, int offset) {
        int olen = 0;
        
        try {
            int off = offset;

            // Order and preference are written at fixed offsets, so olen is bumped by 4 by hand
            // below.
            DNSMessage.encode16(data, off, this.order);
            DNSMessage.encode16(data, off + 2, this.preference);

            olen += 4;

            olen += DNSMessage.encode_string(data, off+olen, this.flags);
            olen += DNSMessage.encode_string(data, off+olen, this.service);
            olen += DNSMessage.encode_string(data, off+olen, this.regex);
            // If any step throws, olen holds only the bytes written so far and the caller writes
            // that as RDLENGTH.
            olen += DNSMessage.encode_domname(data, off+olen, this.replacement);

        } catch (Exception e) {
            PalLog.getInstance().err("DNS NAPTR_Record encoding exception", e);
        }

        return olen;
    }


    public String toString() {
        return name + " naptr " + this.ttl 
               + " " + this.order
               + " " + this.preference
               + " " + this.flags
               + " " + this.service
               + " " + this.regex
               + " " + this.replacement;        
    }
}
