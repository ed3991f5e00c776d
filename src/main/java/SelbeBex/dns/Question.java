package SelbeBex.dns;

/** DNS Question (query) section entry. */
public class Question {

   /** The domain name of the query. */
   public String qname;

   /** The record type of the query. */
   public int qtype;

   /** The class type of the query. */
   public int qclass;


    public Question() {
    }


    /** Shortcut constructor. QCLASS will be set to its default value:
        <ul>
        <li> QCLASS set to IN (1)
        </ul>
    */
    public Question(String domain, int type) {
        this.qname = domain;
        this.qtype = type;
        // Class 1 is IN, the only class toString reports.
        this.qclass = 1;        
    }


    /** Construct a question structure decoding its wholly contents from an
        array. The array will hold an incoming datagram. The parameters 
        <tt>len</tt> and <tt>off</tt> indicate where the section starts. 
        To completely construct the fields will hold the  
        domain name, the QTYPE and QCLASS values. */
    public Question(byte[] data, int off, int len) {
        this.decode(data, off, len);
    }


    /** The same as the Question(byte[], int, int) constructor explained above.
        This method is public so you can reuse this structure. */
    public int decode(byte[] data, int offset, int lenXXX) {
        // The length argument is not used; reading is bounded only by the data itself.
        int off = offset;
        StringBuffer dname = new StringBuffer();

        // decode_domname returns the bytes consumed, so qtype starts right after the name. The
        // total is name length plus 4.
        off += DNSMessage.decode_domname(dname, data, off);
        this.qname = dname.toString();
        this.qtype = DNSMessage.decode16(data, off);
        off += 2;
        this.qclass = DNSMessage.decode16(data, off);
        off += 2;

        return off - offset;
    }


    /** This method will write the Question contents into the destination array. 
        The parameters <tt>len</tt> and <tt>off</tt> tell where and how long is the 
        destination buffer.
        @return The number of bytes written.
    */
    public int encode(byte[] data, int offset, int lenXXX) {
        int off = offset;

        off += DNSMessage.encode_domname(data, off, this.qname);
        // encode16 returns the bytes written, 2, unlike NAPTR_Record, which adds the 4 itself.
        off += DNSMessage.encode16(data, off, this.qtype);
        off += DNSMessage.encode16(data, off, this.qclass);

        // The destination length is not checked; the caller must size the buffer.
        return off - offset;
    }

   
    public String toString() {
        return this.qname + " " + DNSMessage.typeString(this.qtype) + " IN";
    }

}
