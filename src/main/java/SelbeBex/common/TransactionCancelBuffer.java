/*
 * A queued cancel whose content is the letter code given to on_cancel with reporting on; the
 * forced form "FRc" clears both templates first.
 */
package SelbeBex.common;

public class TransactionCancelBuffer extends TransportBuffer {
	public TransactionCancelBuffer(Association as, Transaction tr) {
		super(as, tr, null, "c");
	}
	
	public TransactionCancelBuffer(Association as, Transaction tr, boolean fc) {
		super(as, tr, null, (fc) ? "FRc" : "c");
	}
		
	public void processBuffer(Association as, Transaction tr) {
		tr.on_cancel(true, getContent( ));
	}
}
