/*
 * Queued by pollTimer when the deadline passes. Processing runs pal.on_timer without reporting, so
 * a missing or failing handler is only logged.
 */
package SelbeBex.common;

//============================================================================
public class TransactionTimerBuffer extends TransportBuffer {
	public TransactionTimerBuffer(Association as, Transaction tr) {
		super(as, tr, null, null);
	}
	
	public void processBuffer(Association as, Transaction tr) {
		tr.on_timer(false);
	}
}

//============================================================================
