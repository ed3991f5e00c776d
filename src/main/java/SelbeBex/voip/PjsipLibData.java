package SelbeBex.voip;

import SelbeBex.common.Transaction;

import java.util.LinkedList;

/**
 * Per-association data for the Pjsip library: the Transactions
 * that listen for events distributed by PjsipLib.
 */
public class PjsipLibData {

	/**
	 * A per-association place to put Transactions that ask to see events
	 */
	private LinkedList<Transaction> listeningTransactionList;

	public PjsipLibData() {
		listeningTransactionList = new LinkedList<Transaction>();
	}

	public void addListeningTransaction(Transaction trans) {
		synchronized(listeningTransactionList) {
			listeningTransactionList.add(trans);
		}
	}
	public void removeListeningTransaction(Transaction trans) {
		synchronized(listeningTransactionList) {
			listeningTransactionList.remove(trans);
		}
	}
	/**
	 * Returns a copy so distribute can iterate without holding the lock while transactions are
	 * added or removed.
	 */
	public Transaction[] getListeningTransactions() {
		synchronized(listeningTransactionList) {
			Transaction[] result = new Transaction[listeningTransactionList.size()];
			return listeningTransactionList.toArray(result);
		}
	}

}
