package SelbeBex.dns;

import SelbeBex.logging.PalLog;

/** DNS SOA resource record. */
public class SOA_Record extends ResourceRecord {

    /** The domain-name of the name server that was the original or primary source 
        of data for this zone. */
    public String mname;

    /** A domain-name which specifies the mailbox of the person responsible for this zone. */
    public String rname;

    /** The unsigned 32 bit version number of the original copy of the zone. Zone transfers preserve this value.
        This value wraps and should be compared using sequence space arithmetic. */
    public long serial;

    /** A 32 bit time interval before the zone should be refreshed. */
    public int refresh;

    /** A 32 bit time interval that should elapse before a failed refresh should be retried. */
    public int retry;

    /** A 32 bit time value that specifies the upper limit on the time interval that can 
        elapse before the zone is no longer authoritative. */
    public int expire;

    /** The unsigned 32 bit minimum TTL field that should be exported with any RR
        from this zone. */
    public int minimum;

    
    public SOA_Record() {
    }


    public SOA_Record(byte[] data, int off, int len){
        try {
            super.decode(data, off, len);
        } catch (Exception e) {
            PalLog.getInstance().err("DNS SOA_Record decoding exception", e);
        }
    }


    /** RFC 1035 */
    public int decode_rdata(byte[] data, int off, int rdlen) {
        try {
            StringBuffer s1 = new StringBuffer();
            off += DNSMessage.decode_domname(s1, data, off);
            this.mname = s1.toString();
           
            StringBuffer s2 = new StringBuffer();
            off += DNSMessage.decode_domname(s2, data, off);
            this.rname = s2.toString();
           
            // The mask keeps the serial unsigned: a raw int of -1 becomes 4294967295.
            this.serial = ((long)DNSMessage.decode32(data, off)) & 0xFFFFFFFFL;
            off += 4;
            // Refresh, retry, expire and minimum stay signed ints, so values of 2^31 or more read
            // as negative.
            this.refresh = DNSMessage.decode32(data, off);
            off += 4;
            this.retry = DNSMessage.decode32(data, off);
            off += 4;
            this.expire = DNSMessage.decode32(data, off);
            off += 4;           
            // The offset is not advanced after the last field because nothing follows it.
            this.minimum = DNSMessage.decode32(data, off);
            
            PalLog.getInstance().info("DNS SOA_Record: " + this.toString());

        } catch (Exception e) {
            PalLog.getInstance().err("DNS SOA_Record decoding exception", e);
        }

        // rdlen is returned even if decoding failed, so the caller's offset stays right.
        return rdlen;
    }


    /** RFC 1035. */
    public int encode_rdata(byte[] data, int offset) {
        int olen = 0;
        
        try {
            int off = offset;

            olen += DNSMessage.encode_domname(data, off, this.mname);
            olen += DNSMessage.encode_domname(data, off+olen, this.rname);

            // The cast writes back the low 32 bits, the inverse of the mask in decode.
            olen += DNSMessage.encode32(data, off+olen, (int)this.serial);
            olen += DNSMessage.encode32(data, off+olen, this.refresh);
            olen += DNSMessage.encode32(data, off+olen, this.retry);
            olen += DNSMessage.encode32(data, off+olen, this.expire);
            olen += DNSMessage.encode32(data, off+olen, this.minimum);

        } catch (Exception e) {
            PalLog.getInstance().err("DNS SOA_Record encoding exception", e);
        }

        return olen;
    }


    public String toString() {
        return name + " soa " + this.ttl 
                    + " " + this.mname 
                    + " " + this.rname 
                    + " " + this.serial 
                    + " " + this.refresh 
                    + " " + this.retry
                    + " " + this.expire
                    + " " + this.minimum;
    }
}
