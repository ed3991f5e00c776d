package SelbeBex.dns;

/** DNS generic resource record. */
public class ResourceRecord {

   /** The domain name of the RR. */
   public String name;

   /** The class type of the RR. */
   public int rclass;

   /** The record type of the RR. */
   public int rtype;

   /** TTL of the record in seconds. */
   public int ttl;

   /** The length of the resource data (RDATA). */
   public int rdlength;


    public ResourceRecord() {
    }


    /** Construct a resource record structure decoding its wholly contents from an
        array. The array will hold an incoming datagram. The parameters 
        <tt>len</tt> and <tt>off</tt> indicate where the section starts. 
        To completely construct the fields will hold the appropriate values according
        to the type of this resource record.*/
    public ResourceRecord(byte[] data, int off, int len) {
        decode(data, off, len);
    }


    /** The same as the ResourceRecord(byte[], int, int) constructor explained above.
        This method is public so you can reuse this structure. */
    public int decode(byte[] data, int offset, int lenXXX){
        int off = offset;
        StringBuffer dname = new StringBuffer();

        // Layout: name, type(2), class(2), ttl(4), rdlength(2), then RDATA.
        off += DNSMessage.decode_domname(dname, data, off);
        this.name = dname.toString();
        this.rtype = DNSMessage.decode16(data, off);
        off += 2;
        this.rclass = DNSMessage.decode16(data, off);
        off += 2;
        this.ttl = DNSMessage.decode32(data, off);
        off += 4;

        this.rdlength = DNSMessage.decode16(data, off);
        off += 2;
        // decode_rdata's return is ignored; the offset always moves by the declared rdlength, so a
        // subclass that misreads RDATA cannot misalign the next record.
        if (this.rdlength > 0)
            decode_rdata(data, off, this.rdlength);
        off += this.rdlength;
        return off - offset;
    }

    /** This method will write the ResourceRecord contents into the destination array. 
        The parameters <tt>len</tt> and <tt>off</tt> tell where and how long is the 
        destination buffer.
        @return The number of bytes written.
    */
    public int encode(byte[] data, int offset, int lenXXX) {
        int off = offset;

        off += DNSMessage.encode_domname(data, off, this.name);
        off += DNSMessage.encode16(data, off, this.rtype);
        off += DNSMessage.encode16(data, off, this.rclass);
        off += DNSMessage.encode32(data, off, this.ttl);


        /* encode RR data */
        int save_off = off;
        // Two bytes are reserved for RDLENGTH, RDATA is written after them, and then the real
        // length is written back into the reserved slot.
        int rlen = 0;
        off += 2;
        rlen = encode_rdata(data, off);
        DNSMessage.encode16(data, save_off, rlen);
        off += rlen;

        return off - offset;
    }


    /** A DNS resource record decoder should override this method to retrieve the 
        meaningful contents of the resource data in the array (put in the shared
        attributes). 
        @param data   where the datagram lies.
        @param off    offset of where the resource data goes.
        @param rdlen  length of the resource data.
        @return it always returns rdlen. */
    public int decode_rdata(byte[] data, int off, int rdlen) {
        return rdlen;
    }


    /** A DNS resource record should override this method in order to write its 
        resource data (the attributes) in the array.
        @param data   where the datagram lies.
        @param off    offset of where the resource data goes.
        @return it always returns 0 (nothing written). */
    public int encode_rdata(byte[] data, int off) {
        // Override to write the resource data.
        return 0;
    }
}
