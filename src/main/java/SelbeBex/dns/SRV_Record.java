package SelbeBex.dns;

import SelbeBex.logging.PalLog;

/** DNS SRV resource record. */
public class SRV_Record extends ResourceRecord {

    /** The priority field contains a 16-bit unsigned integer priority of this target host. 
    A client MUST attempt to contact the target host with the lowest-numbered priority 
    it can reach; target hosts with the same priority SHOULD be tried in an order defined 
    by the weight field. */
    public int prio;

    /** The weight field contains a 16-bit unsigned integer weight for this target host. 
    In order to select one of the target hosts, an entry's chance of being selected should 
    be proportional to its weight relative to the sum of the weights of all targets at 
    the same priority level. Some target hosts may be assigned 
    a weight of 0, which will make selection less likely, but not impossible. */
    public int weight;

    /** This field identifies the port on this target host of this service. */
    public int port;

    /** The target field contains a fully qualified domain name (FQDN). This is the final 
    hostname used after SRV lookup. */
    public String host;

    /** Internet IPv4 address of the host. This is resolved automatically if
        it was not present in the 'additional' section. */
    public String ipv4address = null;

    /** Internet IPv6 address of the host. This is resolved automatically if
        it was not present in the 'additional' section. */
    public String ipv6address = null;

    public SRV_Record() {
    }

    /**
     * Errors in the superclass decode are logged and swallowed, leaving default fields.
     */
    public SRV_Record(byte[] data, int off, int len){
        try {
            super.decode(data, off, len);
        } catch (Exception e) {
            PalLog.getInstance().err("DNS SRV_Record decoding exception", e);
        }
    }

    /** Decodes priority, weight, port and target. */
    public int decode_rdata(byte[] data, int off, int rdlen) {
        try {
            // RDATA layout: priority, weight and port as 16-bit values at offsets 0, 2 and 4, then
            // the target name at 6.
            this.prio = DNSMessage.decode16(data, off);
            this.weight = DNSMessage.decode16(data, off+2);
            this.port = DNSMessage.decode16(data, off+4);
            this.host = DNSMessage.decode_domname(data, off+6);
            PalLog.getInstance().info("DNS SRV_Record: " + this.toString());

        } catch (Exception e) {
            PalLog.getInstance().err("DNS SRV_Record decoding exception", e);
        }

        // rdlen is returned even on failure so the record boundary holds.
        return rdlen;
    }


    /** Encodes priority, weight, port and target. */
    public int encode_rdata(byte[] data, int offset) {
        int olen = 0;
        try {
            int off = offset;

            DNSMessage.encode16(data, off, this.prio);
            off += 2;
            DNSMessage.encode16(data, off, this.weight);
            off += 2;
            DNSMessage.encode16(data, off, this.port);
            off += 2;

            // The 6 accounts for the three 16-bit fields written above. If encoding the name
            // throws, olen stays 0 even though 6 bytes were written.
            olen += DNSMessage.encode_domname(data, off, this.host) + 6;

        } catch (Exception e) {
            PalLog.getInstance().err("DNS SRV_Record encoding exception", e);
        }

        return olen;
    }


    public String toString() {
        return name + " srv " + this.ttl 
                    + " " + this.prio 
                    + " " + this.weight 
                    + " " + this.port
                    + " " + this.host;
    }
}
