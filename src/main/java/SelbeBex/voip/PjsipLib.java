package SelbeBex.voip;

import SelbeBex.api.PalKeepAwakeListener;
import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.PalLog;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pjsip manages the JNI link to the Pjsip library that handles SIP
 * The libinit() function must be called first and the libcleanup() function
 * should be called as the application exits.
 */
public class PjsipLib {
	private PalLog log = PalLog.getInstance();

	/**
	 * These numbers are function identifiers shared with native code; changing one changes which
	 * native function runs.
	 */
	public static final int PJSIP = 10;
	public static final int INIT = 11;
	public static final int MAKECALL = 12;
	public static final int ANSWERCALL = 13;
	public static final int HOLD = 14;
	public static final int HANGUP = 15;
	public static final int XFER = 16;
	public static final int XFERREPLACE = 17;
	public static final int MUTE = 18;
	public static final int GETAUDIO = 19;
	public static final int SETAUDIO = 20;
	public static final int REGISTER = 21;
	public static final int REINVITE = 22;
	/**
	 * ACTIVE deliberately shares value 10 with PJSIP.
	 */
	public static final int ACTIVE = PJSIP;
	public static final int UPDATE = 23;
	public static final int NEWACCOUNT = 24;
	public static final int TONE = 25;
	public static final int DIALDTMF = 26;
	public static final int RELEASE = 27;
	public static final int SUBSCRIBE = 28;
	public static final int UNSUBSCRIBE = 29;
	public static final int SUBSCRIBE_PRESENCE = 30;
	public static final int FEEDBACKCALLSTATE = 31;
	public static final int STRINGERROR = 32;
	public static final int GETLISTENMASK = 33;
	public static final int CHECK_NETWORK = 34;
	public static final int PREPARE_BACKGROUND = 35;
	public static final int INTEND = 36;
	public static final int MODIFY_ACCOUNT = 37;
	public static final int GETVIDEO = 38;
	public static final int SETVIDEO = 39;
	public static final int SET_ZRTP = 40;
	public static final int SIPREQUEST = 41;

	/**
	 * Event pass bits; an event reaches a listener only when its mask and the listener's template
	 * mask share a bit.
	 */
	public static int PASS_RESPONSE = 0x01;
	public static int PASS_REG_RESP = 0x02;
	public static int PASS_CALL_STATE = 0x04;
	public static int PASS_TRANSFER_STATUS = 0x08;
	public static int PASS_BUDDY_STATUS = 0x10;
	public static int PASS_SIP_INFO = 0x100;
	public static int PASS_SIP_INVITE = 0x400;
	public static int PASS_SIP_BYE = 0x800;
	public static int PASS_ALL = 0x7FFFFFFF;

	/**
	 * DNS function identifiers; these overlap numerically with nothing in the 10–41 SIP range.
	 */
	public static final int DNS_ADD_SERVER = 2;
	public static final int DNS_SUBMIT = 4;

	/**
	 * Singleton instance for native Pjsip library
	 */
	private static PjsipLib nativelib = null;
	/**
	 * Temporary log configuration string storage
	 */
	private static String logconfigpath = null;

	protected PjsipLib() {}
	/**
	 * Constructor that must be passed a non-null string
	 */
	public PjsipLib(String jparam) {
		// The queue exists only while libinit runs; invoke adds calls to it instead of entering
		// native code before init ends.
		delayed = new ConcurrentLinkedQueue<DelayedTransaction>();
		// Published before libinit so concurrent getInstance callers and native callbacks already
		// see the object.
		nativelib = this;
		// make sure we configure the logging first before starting library it must not change
		if (logconfigpath != null) this.configureLoggingWithPath(logconfigpath);
		libinit(jparam, nativelib); // initialize the native library
		// Setting delayed to null first sends new calls straight to native code, then queued calls
		// replay in arrival order; a call offered during this handover may remain unreplayed.
		Queue<DelayedTransaction> storedelays = delayed;
		delayed = null;
		while (!storedelays.isEmpty()) storedelays.poll().runOn(this);
	}

	/**
	 * Get the singleton native PjsipLib
	 */
	public static PjsipLib getInstance() { return nativelib; }
	/**
	 * Get the singleton native PjsipLib, attaching association data if missing
	 */
	public static PjsipLib getInstance(Association assoc) {
		// Attaches per-association data on first use so listen and distribute find a PjsipLibData.
		if (nativelib == null) return null;
		if (assoc.getVoipLib() == null)
			assoc.setVoipLib(new PjsipLibData());
		return nativelib;
	}

	/**
	 * Terminate for a given call of this object
	 */
	public void cleanupInstance(Association assoc) {
		// Detaches the association data before native cleanup, so later listen or distribute calls
		// on it return -1.
		assoc.setVoipLib(null);
		libcleanup("");
	}

	/**
	 * Invoke the method specified by id with the arguments in jparam which are in XML format
	 */
	public int invoke(Association assoc, Transaction trans, int id, String jparam) {
		// Reads the field once so the queue cannot become null between the check and the offer.
		Queue<DelayedTransaction> th = this.delayed;
		if (th != null) {
			th.offer(new DelayedTransaction(assoc, trans, id, jparam));
			// A queued call reports 0; its real native result is discarded when it is replayed.
			return 0;
		}
		return libinvoke(assoc, trans, id, jparam);
	}

	/**
	 * Start the transaction listening for specific events
	 * passed to PJSIP through the mask. These events will be
	 * then get passed asynchronously by the distribute() method below.
	 */
	public int listen(Association assoc, Transaction trans, int mask) {
		PjsipLibData datarec = (PjsipLibData) assoc.getVoipLib();
		if (datarec == null) {
			log.err("PjsipLib.listen: no association data");
			return -1; // should throw some kind of exception
		}
		datarec.addListeningTransaction(trans);
		return 0;
	}

	/**
	 * Stop the transaction from listening to events which have been
	 * identified by invoking listen() above. These events will be
	 * then get passed asynchronously by the distribute() method below.
	 * In other words: undo listen().
	 */
	public int stoplisten(Association assoc, Transaction trans) {
		PjsipLibData datarec = (PjsipLibData) assoc.getVoipLib();
		if (datarec == null) {
			log.err("PjsipLib.stoplisten: no association data");
			return -1; // should throw some kind of exception
		}
		datarec.removeListeningTransaction(trans);
		return 0;
	}

	/**
	 * Replace a simple callback with this distribute method which is used to
	 * route events from the jni into the transaction queue. It is truly asynchronous.
	 * Only a transaction that was started with a corresponding listen() earlier will get these.
	 */
	public int distribute(Association assoc, int mask, String bufstring) {
		PjsipLibData datarec = (PjsipLibData) assoc.getVoipLib();
		if (datarec == null) {
			log.err("PjsipLib.stoplisten: no association data");
			return -1; // should throw some kind of exception
		}
		Transaction[] trans_array = datarec.getListeningTransactions();
		for (int trans_pos = 0; trans_pos < trans_array.length; trans_pos++) {
			Transaction trans_temp = trans_array[trans_pos];
			/* first wake up the keep CPU awake engine here so the incoming
			 * call event is processed with minimal latency.
			 */
			if (trans_temp == null) continue;
			// Only call-state events without the response bit that begin with IncomingCallEvent
			// wake the device.
			if ((mask & (PASS_CALL_STATE|PASS_RESPONSE)) == PASS_CALL_STATE
						&& bufstring.startsWith("<IncomingCallEvent>")) {
				PalKeepAwakeListener kal_temp = trans_temp.getKeepAwakeListener();
				if (kal_temp != null) {
					log.info("keeping awake, incoming call listener "+trans_pos);
					kal_temp.onKeepAwakeEvent();
				}
			}

			TransportBuffer emptybuf = trans_temp.getEventTemplate();
			if (emptybuf == null) {
				log.err("PjsipLib.distribute: No template");
				continue;
			}
			// Assumes every template is a PjsipInfoBuffer, as PjsipListen sets; another type
			// raises ClassCastException.
			int mask2 = ((PjsipInfoBuffer)emptybuf).getMask();
			/* here we make a replica of the listener transaction's event template,
			 * fill in the content and put it on the queue, returning ASAP so
			 * we don't block up PJSIP.
			 */
			if ((mask & mask2) == 0) {
				log.deb("mask miss "+mask+" & "+mask2+" trans "+trans_temp.getTransactionId());
				continue;
			}
			log.info("mask match "+mask+" & "+mask2+" trans "+trans_temp.getTransactionId());
			PjsipInfoBuffer tobj = new PjsipInfoBuffer(emptybuf, bufstring);
			tobj.enqueue();
		}
		return 0;
	}

	/**
	 * Replace a simple callback with this distribute method which is used to
	 * route events from the jni into the transaction queue. It is truly asynchronous.
	 * A transaction that has requested a response above will get one.
	 */
	public int distribute(Association assoc, Transaction trans, String bufstring) {
		PjsipInfoBuffer abuf = new PjsipInfoBuffer(assoc, trans, 0, bufstring);
		abuf.enqueue();
		return 0;
	}

	/**
	 * Get the string description of a given error code
	 */
	public String strerror(int errno) {
		// Accepts negative return codes by converting them to the positive errno native code
		// expects, e.g. -38 becomes 38.
		if (errno < 0) errno = -errno;
		return libstrerror(errno);
	}

	/**
	 * Set the log configuration file path. The path can be set
	 * before the library has been initialized, in which case it
	 * is applied at init; if the library is already running it
	 * is applied immediately.
	 */
	public static int configureLogging(String configfname) {
		// save the path so it is applied when the library starts
		logconfigpath = configfname;
		// if we are already up and running apply it now
		if (nativelib != null) return nativelib.configureLoggingWithPath(configfname);
		return 0;
	}

	/**
	 * Configure JNI library specific logging
	 *
	 * @param configfname is the valid file path string
	 */
	public native int configureLoggingWithPath(String configfname);

	/*
	 * Fallback distribute() overload that ignores the event.
	 */
	public int distribute(int mask, String bufstring) { return 0; }

	public native String libstrerror(int errno);

	public native int libinit(String jparam, Object lib);

	public native int libinvoke(Object assoc, Object trans, int id, String jparam);

	public native int libcleanup(String jparam);

	private Queue<DelayedTransaction> delayed = null;

	static class DelayedTransaction {
		Object assoc;
		Object trans;
		int id;
		String jparam;
		public DelayedTransaction(Object a, Object t, int i, String j) {
			assoc = a;
			trans = t;
			id = i;
			jparam = j;
		}
		public int runOn(PjsipLib obj) { // repeat of PjsipLib.invoke()
			return obj.libinvoke(assoc, trans, id, jparam);
		}
	}

	static {
		//Load native libraries.
		System.loadLibrary("PbxAbstractionSip");
	}
}
