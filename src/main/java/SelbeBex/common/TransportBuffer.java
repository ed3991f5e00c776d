/*
 * The unit of work queued on an Association: header and content strings plus the association and
 * transaction they target. enqueue() hands the buffer to the association's queue. processBuffer()
 * dispatches to the two-argument overload, which subclasses override to act on the transaction;
 * the default only logs the content as an error. An optional expiry date can be converted to the
 * seconds remaining.
 */
package SelbeBex.common;

import SelbeBex.logging.PalLog;

import java.util.Date;

public class TransportBuffer {

	private Transaction transaction = null;
	private Association association = null;
	private String header = "";
	private String content = "";
    private Date transportExpiry = null;

    /**
     * Copies only the target; header and content keep their "" defaults.
     */
    public TransportBuffer(TransportBuffer template) {
        association = template.association;
        transaction = template.transaction;
    }

    public TransportBuffer(TransportBuffer template, String header, String content) {
        association = template.association;
        transaction = template.transaction;
        this.header = header;
        this.content = content;
    }
    
    public TransportBuffer(Association as, Transaction ta) {
        association = as;
        transaction = ta;
    }

    /**
     * Subclasses pass null here for an unused header or content, which replaces the "" defaults.
     */
    public TransportBuffer(Association as, Transaction ta, String hdr, String cont) {
        association = as;
        transaction = ta;
        header = hdr;
        content = cont;
    }
    
    public Association getAssociation( ) {
        return association;
    }
    
    public Transaction getTransaction( ) {
        return transaction;
    }
    
    public void setHeader(String hdr) {
        header = hdr;
    }

    public void setContent(String cont) {
        content = cont;
    }

    public String getContent() {
        return content;
    }
    
    public String getHeader() {
        return header;
    }
    
    public void setTransportExpiry(Date when) {
		transportExpiry = when;
	}
	
	public Date getTransportExpiry() {
		return transportExpiry;
	}

	/**
	 * Returns whole seconds left, rounded to the nearest second. For example, 2,600 ms left gives
	 * (2600+500)/1000 = 3. With no expiry it returns one year, 31,536,000 seconds, and a past
	 * expiry returns 0.
	 */
	public long getTransportExpires() {
		Date exp_date = getTransportExpiry();

		if (exp_date == null) {
			return 365 * 24 * 60 * 60L;
		}

		Date now = new Date();

		if (now.compareTo(exp_date) > 0) {
			return 0;
		}

		return (exp_date.getTime() - now.getTime() + 500) / 1000;
	}


	public void enqueue( ) {
		association.enqueue(this);
	}
	
    public void processBuffer( ) {
        processBuffer(association, transaction);
    }
    
    public void processBuffer(Association as, Transaction trans) {
    	PalLog log = PalLog.getInstance( );
    	log.err("default processBuffer received: " + content);
    }
}

//============================================================================
