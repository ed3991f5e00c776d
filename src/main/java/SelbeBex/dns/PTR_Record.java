/*
 * Holds one domain name as record data: construction runs the generic header decode, which hands
 * the record data to decode_rdata here, and encode_rdata writes the name back for
 * ResourceRecord.encode to size. Failures are logged rather than thrown.
 */
package SelbeBex.dns;

import SelbeBex.logging.PalLog;

/** DNS PTR resource record. */
public class PTR_Record extends ResourceRecord {

    /** The pointer target. */
    String target = "";


    public PTR_Record() {
    }


    /**
     * A decode failure is only logged, so the caller may get a partly filled record.
     */
    public PTR_Record(byte[] data, int off, int len){
        try {
            super.decode(data, off, len);

        } catch (Exception e) {
            PalLog.getInstance().err("DNS PTR_Record decoding exception", e);
        }
    }


    /** RFC 1035 */
    public int decode_rdata(byte[] data, int off, int rdlen){
        try {
            target = DNSMessage.decode_domname(data, off);
            PalLog.getInstance().info("DNS PTR_Record: " + this.toString());

        } catch (Exception e) {
            PalLog.getInstance().err("DNS PTR_Record decoding exception", e);
        }

        // Returns the declared length, not the bytes the name used, so parsing advances by rdlen.
        return rdlen;
    }


    /** RFC 1035. */
    public int encode_rdata(byte[] data, int offset) {
        int olen = 0;
        
        try {
            olen += DNSMessage.encode_domname(data, offset, target);
        } catch (Exception e) {
            PalLog.getInstance().err("DNS PTR_Record encoding exception", e);
        }

        // Stays 0 if encoding throws, so the enclosing encode writes an rdlength of 0.
        return olen;
    }


    public String toString() {
        String type = "ptr";
        // The label follows rtype: 2 prints ns, 5 prints cname, and any other value prints ptr.
        if (this.rtype == 2)
            type = "ns";
        else if (this.rtype == 5)
            type = "cname";

        return name + " " + type + " " + ttl + " " + target;
    }
}
