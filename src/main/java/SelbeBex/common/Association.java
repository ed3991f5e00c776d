/*
 * Runs one thread per connected user and keeps that user's login XML, a Lua environment and the
 * open transactions together. The constructor registers the object in a static list shared by all
 * associations, which is guarded by synchronizing on the list. run() builds the Lua environment
 * and runs the script, then loops: it takes TransportBuffers from the queue, checks their
 * transaction, processes them, drops finished transactions and waits until the next transaction
 * timer is due. When the loop ends, the association is unlinked, its transport is closed and its
 * Lua table is cleared. The transaction list is guarded by the instance monitor, because Lua
 * callbacks and the queue thread both use it.
 */
package SelbeBex.common;

import SelbeBex.logging.PalLog;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * 
 * Collect all properties of a connected user in one association
 *
 */
public class Association extends Thread {
	
	/**
	 * Key in the association Lua table under which a userdata wrapping this Java object is stored,
	 * so Lua code and Java libraries can get back to the association.
	 */
	public static final String ASSOCIATION_PTR = "_ASSOCIATION_DATA_";
	/**
	 * Association list shared by the whole process, created lazily by addAssociation; lookups and
	 * removals synchronize on it.
	 */
	private static LinkedList<Association> association_list = null;
	
	private PalTransport mTransport = null;		// transport (socket) used to send/receive data to/from client
	private LinkedList<Transaction> mTransactionlist = null;
	private LinkedBlockingQueue<TransportBuffer> queue = null;

	/**
	 * Set by mark_detached; findAssociation skips detached entries, and serveAssociationQueue
	 * exits once this is set and no transactions remain.
	 */
	private boolean detached = false;
	private int userid;
	/**
	 * Login XML; updateUserInfo appends to it, makePersistent rewrites it, and setupLuaEnvironment
	 * decodes it into assoctable.
	 */
	private String xmldata;
	private String luascript;
	private Globals luaglobals;
	private LuaXmlTable assoctable;
	private Object voiplib = null;
	private int persistent_rest_error = 0;
	/**
	 * Native address value that this class only stores and returns.
	 */
	private long jnibufaddr = 0;
    public PalLog log = PalLog.getInstance();

    /**
	 * Create new association for a user
	 * @param uid	user id
	 * @param params	login session xml tags
	 * @param script	Lua script
	 */
	public Association(int uid, String params, String script) {
		this.userid = uid;
		// params must not be null, because new String(null) throws.
		xmldata = new String(params);
		luascript = script;
		mTransactionlist = new LinkedList<Transaction>();
		queue = new LinkedBlockingQueue<TransportBuffer>();
		// Runs only while no association has ever been registered; the temporary Globals and the
		// looked-up value are thrown away.
		if (association_list == null) {
			Globals tmpglobals = new Globals();
			tmpglobals.load(new JseBaseLib());
			tmpglobals.get("print");
		}
		// Registered before the thread starts, so findAssociation can return it as soon as
		// construction finishes.
		addAssociation(this);
		log.deb("newAssociation: " + toString());
	}
	
	private static boolean addAssociation(Association a) {
		if (association_list == null) {
			association_list = new LinkedList<Association>();
		}
		boolean found = false;
		if (association_list != null)
		synchronized(association_list) {
			association_list.add(a);
		}
		return found;
	}
	
	/**
	 * Find the single association to a userid
	 * @param userid
	 * @return	Association
	 */
	public static Association findAssociation(int userid) {
		// Linear scan that returns the first non-detached entry with a matching user id. A
		// detached association for the same user is passed over while it drains its transactions.
		if (association_list == null) {
			return null;
		}
		synchronized(association_list) {
			Iterator<Association> it = association_list.iterator();
			while (it.hasNext()) {
				Association assoc = it.next();
				if (!assoc.detached) {
					if (assoc.userid == userid) {
						assoc.log.deb("findAssociation: " + assoc.toString());
						return assoc;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Guard against access using invalid association 'references'
	 * @param assoc	reference to association
	 * @return	true if assoc is currently linked in association_list, otherwise false
	 */
	public static boolean validateAssociation(Association assoc) {
		// Compares by identity, not equals. assoc must not be null, because the warning below
		// calls its toString().
		if (association_list != null)
		synchronized(association_list) {
			Iterator<Association> it = association_list.iterator();
			while (it.hasNext()) {
				Association entry = it.next();
				if (entry == assoc) {
					return true;	// only this fast path gives a 'true:-)' answer
				}
			} // while
		} // synchronized
		PalLog.getInstance().warn("validateAssciation: " + assoc.toString() + " user " + assoc.userid + " could not be validated");
		return false;
	}
	
	/**
	 * remove session from association list
	 */
	private void remove() {
		if (association_list != null) {
			synchronized(association_list) {
				association_list.remove(this);
			}
		}
	}
	
    /**
     * after pjsip is fully running, the pal can update some xml data (like username) that comes from pjsip
     *
     * @param userinfo actual xml data with user credentials
     */
    public void updateUserInfo(String userinfo) {
    	// Appends with no separator. The text reaches the Lua table only if setupLuaEnvironment
    	// runs afterwards.
    	xmldata += userinfo;
    }
	
    /**
     * set the communication of a client
     *
     * @param conn
     */	
	public int setTransport(PalTransport conn) {
		log.deb("Association:setTransport: " + ((conn == null) ? "(null)" : conn.toString()));
		// Always returns 0; a null conn clears the transport.
		mTransport = conn;
		return 0;
	}
    /**
     * get the communication of a client
     *
     * @return  conn
     */			
	public PalTransport getTransport() {
		// The field is read once, so the log line and the return value see the same transport even
		// if cleanupTransports clears it meanwhile.
		PalTransport tp = mTransport;
		log.deb("Association: " + toString());
		log.deb("Association:getTransport: " + ((tp == null) ? "(null)" : tp.toString()));
		return tp;
	}
	
	public void mark_detached() {
		this.detached = true;
		log.deb("mark_detached: " + toString());
	}

	public int getUserId() {
		return this.userid;
	}
	public String getData() {
		return this.xmldata;
	}
	public LuaTable getLuaGlobals() {
		return this.luaglobals;
	}
	public LuaXmlTable getLuaTable() {
		return this.assoctable;
	}
	public boolean isDetached() {
		return this.detached;
	}
	public long getJniBuf() {
		return jnibufaddr;
	}
	public void setJniBuf(long address) {
		jnibufaddr = address;
	}
	public Object getVoipLib() {
		return voiplib;
	}
	public void setVoipLib(Object voiplib) {
		this.voiplib = voiplib;
	}
	
	/**
	 * Enqueue 'already collected' requests from client to be interpreted by
	 * our dequeue thread.
	 * @param tb
	 */
	public void enqueue(TransportBuffer tb) {
		// The queue has no capacity limit, so offer never blocks.
		queue.offer(tb);
	}
	
	/**
	 * Temporarily remove a TransportBuffer from the association queue
	 * @param release_time_ms
	 * @return
	 */
	public TransportBuffer dequeue(long release_time_ms) {
		TransportBuffer tb = null;
		try {
			// Waits up to release_time_ms and returns null on timeout; an interrupt is logged and
			// also gives null.
			tb = queue.poll(release_time_ms, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			log.deb("dequeue TransportBuffer: " + e.toString());
		}
		return tb;
	}
	
		
	public void run() {
		// new user session running
		try { 
			setupLuaEnvironment();
			serveAssociationQueue();
		} finally {
			// Unlinking comes first, so validateAssociation rejects stale references before the
			// transport and Lua state are torn down.
			remove();
			cleanupTransports();
			cleanupLuaEnvironment();
			log.deb("association thread terminated.");
		}
	}
	
	public void setupLuaEnvironment() {
		luaglobals = JsePlatform.debugGlobals();
		assoctable = new LuaXmlTable();
		assoctable.setName("association");
		// Exposes this object to Lua code through the association table under ASSOCIATION_PTR.
		assoctable.set(LuaValue.valueOf(ASSOCIATION_PTR), LuaValue.userdataOf(this));
		luaglobals.set(LuaValue.valueOf("association"), assoctable);
		String xmlinput = getData();
		if (xmlinput != null && xmlinput.length() > 0) {
			assoctable.decodeXml(xmlinput);
		}
		// Makes sure an application_id child table exists; if it is missing or not a table, a
		// fixed default element replaces it.
		LuaValue chldval = assoctable.getChild("application_id");
		if (chldval == null || !chldval.istable()) {
			chldval = assoctable.newElement("application_id", "dd33f0f6-0239-102e-abb4-68a7105b95db");
			assoctable.replaceChild(chldval.checktable());
		}
		// Java callbacks are published to the script as fields of the global table pal, for
		// example pal.result or pal.cancel.
		LuaTable pal_table = new LuaTable();
		ResultFunction result = new ResultFunction();
		pal_table.set(LuaValue.valueOf("result"), result);
		NewAnswerFunction newAnswer = new NewAnswerFunction();
		pal_table.set(LuaValue.valueOf("newAnswer"), newAnswer);
		ProgressFunction progress = new ProgressFunction();
		pal_table.set(LuaValue.valueOf("progress"), progress);
		CancelFunction cancel = new CancelFunction();
		pal_table.set(LuaValue.valueOf("cancel"), cancel);
		ListTransactionsFunction listTransactions = new ListTransactionsFunction();
		pal_table.set(LuaValue.valueOf("listTransactions"), listTransactions);
		pal_table.set(LuaValue.valueOf("resolve"), new ResolveFunction());
		pal_table.set(LuaValue.valueOf("error"), new LogErrorFunction());
		pal_table.set(LuaValue.valueOf("warn"), new LogWarningFunction());
		pal_table.set(LuaValue.valueOf("info"), new LogInfoFunction());
		pal_table.set(LuaValue.valueOf("debug"), new LogDebugFunction());
		pal_table.set(LuaValue.valueOf("log_reload"), new ReloadLogConfig());
		luaglobals.set(LuaValue.valueOf("pal"), pal_table);
		// Each library is loaded by reflection. A missing class is only logged at debug level, so
		// the script runs without that global.
		instantiateLuaLib("teles_c5", "SelbeBex.TelesC5.TelesC5Lib");
		instantiateLuaLib("sipcsta", "SelbeBex.sipcsta.CstaLib");
		instantiateLuaLib("pjsip", "SelbeBex.voip.VoipLib");
		instantiateLuaLib("hocis", "SelbeBex.hocis.HocisLib");
		instantiateLuaLib("fmclic", "SelbeBex.fmclicense.FmcLib");
		instantiateLuaLib("dns_resolver", "SelbeBex.voip.DnsResolverLib");
		try {
			Varargs chnk = null;
			if (luascript != null && luascript.length() > 0) {
				// The script is read as UTF-8 text, in text-only mode "t", with luaglobals as its
				// environment.
				byte[] bytes = luascript.getBytes("UTF-8");
				ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
				chnk = luaglobals.load(stream, "lua", "t", luaglobals);
			} else {
				log.err("association thread: No script");
				// Fallback path, relative to the process working directory.
				chnk = luaglobals.loadfile("lua/teles_c5.lua");
			}
			// A nil first value means the load failed, with the message as the second value;
			// otherwise the first value is the chunk, called once. Exceptions, including Lua
			// runtime errors, are caught below, so the queue loop starts even after a failed
			// script.
			if (chnk.isnil(1)) {
				log.err("Lua load error: " + chnk.tojstring(2));
			} else {
				LuaValue luafun = chnk.arg1();
				luafun.invoke();
			}
			luascript = null;	// free memory
		} catch (Exception e) {
			log.err("Lua load exception", e);
		}
	}
	
	public void cleanupLuaEnvironment() {
		try { 
			if (assoctable != null) {
				// Keys are gathered first and deleted in a second pass, so next() walks an
				// unchanged table. At most 100 keys are deleted; any others stay in the table when
				// the field is dropped.
				LuaValue[] keylist = new LuaValue[100];
				int i = 0;
				LuaValue key = LuaValue.NIL;
				for (; i < keylist.length; i++) {
					key = assoctable.next(key).arg1();
					if (key.isnil()) {
						break;
					}
					keylist[i] = key;
				}
				for (int j = 0; j < i; j++) {
					assoctable.set(keylist[j], LuaValue.NIL);
					log.deb("cleanupLuaEnvironment: del " + keylist[j].toString());
				}
				assoctable = null;
			}
		} catch (Exception e) {
			log.err("cleanupLuaEnvironment", e);
		}
	}
	
	public void serveAssociationQueue() {
		// With no pending timer, dequeue waits release_time + 1 ms, that is 900001 ms.
		long release_time = 15 * 60 * 1000; // 15min
		for (;;) {
			// The loop ends only when the association is detached and empty, so transactions still
			// running after a detach can finish.
			if (detached && getTransactionListSize() == 0) {
				break;
			}
			TransportBuffer tb = dequeue(release_time + 1);
			Transaction t1 = null;
			if (tb != null) {
				log.deb("association thread: " + toString());
				Transaction t = tb.getTransaction();
				// The static overload checks that this association is still registered and that
				// the transaction is one of its own. Buffers for transactions that were removed
				// are logged and skipped.
				boolean valid = validateTransaction(this, t);
				if (valid) {
					log.deb("association thread: running transaction " + t.getTransactionId());
					tb.processBuffer(this, t);
					t1 = t;
				} else {
					log.deb("association thread: invalid transaction " + t.hashCode());
				}
			} // if
			// A transaction is removed only when it reports done after a buffer for it has been
			// processed here.
			if (t1 != null && t1.isDone()) {
				log.deb("association thread: " + toString());
				log.deb("association thread: transaction " + t1.getTransactionId() + " done.");
				removeTransaction(t1);
			}
			long now = System.currentTimeMillis();
			// Runs after every wake-up, whether from a buffer or a timeout; its result is the next
			// dequeue wait.
			release_time = pollTransactionTimers(now);
		}
		log.deb("association thread: association " + userid + " done.");
	}
	
	public void cleanupTransports() {
		try {
			if (mTransport != null) {
				// The field is cleared before close, so getTransport returns null while closing;
				// an exception is logged.
				PalTransport tp = mTransport;
				mTransport = null;
				tp.close();
			}
		} catch (Exception e) {
			log.err("cleanupTransports(mTransport)", e);
		}
		try {
			if (voiplib != null) {
				// The reference is only dropped here.
				voiplib = null;
				log.warn("cleanupTransports(voiplib): cannot close voip/pjsip lib");
			}
		} catch (Exception e) {
			log.err("cleanupTransports(voiplib)", e);
		}
	}
	
	
	
	
	

	// 1 = found and complete
	// 2 = found but incomplete (end tag not found, e.g. <a><b></a>)
	// 3 = found empty tag
	private static String make_persistent_collect(String source, String newtags, String[] tagpath) {
		// Returns a new XML string, or null. A found element (status 1) is replaced from its start
		// tag through its end tag. An empty element (3) is replaced as a whole. Otherwise newtags
		// are appended: at the end of source when the path has one element, or else inside the
		// parent found through the path without its last element. An empty source with a path
		// longer than one element gives null.
		XmlTag found_tag = new XmlTag();
		XmlTag end_tag = new XmlTag();
		PalLog log = PalLog.getInstance();
		if (source == null || source.length() == 0) {
			if (tagpath.length == 1) {
				log.deb("make_persistent_collect: immediate below empty assoc");
				return new String(newtags); 
			}
		} else {
			int status = found_tag.findTag(source, tagpath);
			if (status == 1) {
				int msb = found_tag.getTagOffset();
				int mse;
				// findEndTag gives 2 when it located the end tag; if it did not, only the opening
				// tag is replaced.
				status = end_tag.findEndTag(source, found_tag);
				if (status == 2) {
					mse = end_tag.getTagOffset() + end_tag.getTagLength();
				} else {
					log.err("make_persistent_collect: no end tag for " + found_tag.getTag());
					mse = found_tag.getTagOffset() + found_tag.getTagLength();
				}
				// Example: source "<r><u>1</u></r>" with "<u>" at offset 3 and "</u>" at offset 7,
				// length 4: msb 3, mse 11, result "<r>" + newtags + "</r>".
				String ret = source.substring(0, msb) + newtags + source.substring(mse);
				return new String(ret);
			} else if (status == 3) {
				// empty tag -- replace the tag in source string
				int msb = found_tag.getTagOffset();
				int mse = found_tag.getTagOffset() + found_tag.getTagLength();
				String ret = source.substring(0, msb) + newtags + source.substring(mse);
				return new String(ret);
			} else {
				// append this tag if parent is found
				log.deb("make_persistent_collect: tag " + tagpath[tagpath.length-1] + " not found");
				if (tagpath.length == 1) {
					log.deb("make_persistent_collect: appending immediate");
					String ret = source + newtags;
					return new String(ret);
				} else {
					String upper_path[] = new String[tagpath.length-1];
					for (int i = 0; i < upper_path.length; i++) {
						upper_path[i] = tagpath[i];
					}
					status = found_tag.findTag(source, upper_path);
					if (status == 1) {
						log.deb("make_persistent_collect: appending " + tagpath[tagpath.length-1] + " to " + upper_path[upper_path.length-1]);
						int ins_start_offset = found_tag.getTagOffset() + found_tag.getTagLength();
						int ins_end_offset;
						status = end_tag.findEndTag(source, found_tag);
						if (status == 2) {
							// skip whitespace before the end tag
							int offset;
							// Moves back over spaces and tabs, but not past the parent's start
							// tag. Example: "<p>ab  </p>": ins_start 3, end tag at 7, stop at 5,
							// so newtags go right after "ab".
							for (offset = end_tag.getTagOffset(); offset > ins_start_offset; offset--) {
								if (source.charAt(offset-1) != '\t' && source.charAt(offset-1) != ' ') {
									break;
								}
							}
							ins_end_offset = offset;
						} else {
							log.err("make_persistent_collect: no end tag for " + found_tag.getTag());
							ins_end_offset = ins_start_offset;
						}
						String ret = source.substring(0, ins_end_offset) + newtags + source.substring(ins_end_offset);
						return new String(ret);
					} else  if (status == 3) {
						log.deb("make_persistent_collect: parent tag " + found_tag.getTag() + " is EMPTY_TAG");
						int ins_end_offset = found_tag.getTagOffset() + found_tag.getTagLength();  // ins_start_offset
						// <parent/> -> <parent> ... new tags ... </parent>
						String ret = source.substring(0, ins_end_offset-2) + ">\r\n" + newtags + "</" + found_tag.getTagName() + ">" + source.substring(ins_end_offset);
						return new String(ret);
					} else {
						log.err("make_persistent_collect: parent tag " + tagpath[tagpath.length-1] + " not found");
					}
				} // if
			} // if
		} // if
		log.err("make_persistent_collect: no idea");
		return null;
	}
	
	public int makePersistent(String[] tagpath, String newtags) {
		int retval = -1;
		// Returns 0 on success, -1 without a path and -2 when no place was found; xmldata changes
		// only on success. tagpath needs at least one element.
		if (tagpath != null && tagpath[0] != null) {
			String foo = make_persistent_collect(xmldata, newtags, tagpath);
			if (foo == null) {
				log.err("makePersistent: make_persistent_collect returned null");
				retval = -2;
			} else {
				xmldata = foo;
				retval = 0;
				log.deb("makePersistent: \n" + foo);
			}
		} else {
			log.err("makePersistent: no path");
		}
		return retval;
	}
	
	// ================================================================================================================
	
	public synchronized int addTransaction(Transaction t) {
		// Transactions are kept in insertion order; the order matters for cancelAllTransactions.
		log.deb("addTransaction: " + t.hashCode() + " transid " + t.getTransactionId());
		mTransactionlist.add(t);
		return 0;
	}
	
	public synchronized int getTransactionListSize() {
		return mTransactionlist.size();
	}
	
	private synchronized int removeTransaction(Transaction t) {
		log.deb("removeTransaction: " + t.hashCode() + " transid " + t.getTransactionId());
		mTransactionlist.remove(t);
		return 0;
	}
	
	public synchronized long pollTransactionTimers(long now) {
		// Returns the smallest positive wait among all transactions, capped at 15 minutes; zero or
		// negative waits are ignored. Example: waits 5000, 0 and 120000 give 5000.
		long ret = 15 * 60 * 1000; // 15min
		
		Iterator<Transaction> it = mTransactionlist.iterator(); 
		while (it.hasNext()) {
			Transaction t = it.next();
			long mswait = t.pollTimer(now);
			if (mswait > 0 && mswait < ret) {
				ret = mswait;
			}
		}
		return ret;
	}
	
	public synchronized Transaction[] listTransactions() {
		Transaction[] dummy = new Transaction[0];
		// Returns a copy, so callers can walk it without holding the lock.
		Transaction[] ret = mTransactionlist.toArray(dummy);
		return ret;
	}
	
	public synchronized void cancelAllTransactions(Transaction tr_exclude) {
		Transaction[] dummy = new Transaction[0];
		Transaction[] trlist = mTransactionlist.toArray(dummy);
		// Walks newest to oldest and queues a TransactionCancelBuffer for each transaction except
		// tr_exclude, rather than cancelling it directly.
		for (int n = trlist.length - 1; n >= 0; n--) {
			Transaction t = trlist[n];
			if (t != tr_exclude) {
				TransactionCancelBuffer tbuf = new TransactionCancelBuffer(this, t);
				tbuf.enqueue();
			}
		}
	}
	
	public synchronized boolean validateTransaction(Transaction t) {
		// True only for the identical object still listed here whose getAssociation() is this
		// association.
		if (mTransactionlist == null) {
			return false;
		}
		Iterator<Transaction> it = mTransactionlist.iterator(); 
		while (it.hasNext()) {
			Transaction entry = it.next();
			if (entry == t) {
				if (entry.getAssociation() == this) {
					return true;
				} else {
					log.err("validateTransaction: " + entry.hashCode() + " transid " + entry.getTransactionId() + " assoc mismatch: ");
					return false;
				}
			}
		}
		return false;
	}
	
	public static boolean validateTransaction(Association assoc, Transaction t) {
		if (validateAssociation(assoc)) {
			if (assoc.validateTransaction(t)) {
				return true;
			}
		}
		// t must not be null, because the warning calls its methods.
		PalLog.getInstance().warn("validateTransaction: " + t.hashCode() + " transid " + t.getTransactionId() + " could not be validated");
		return false;
	}
	
	public synchronized Transaction getTransactionById(long t_id) {
		// Returns the first transaction with this id, or null.
		Iterator<Transaction> it = mTransactionlist.iterator(); 
		while (it.hasNext()) {
			Transaction tr = it.next();
			if (tr.getTransactionId() == t_id) {
				return tr;
			}
		}
		return null;
	}

	public int getPersistentRestError() {
		return persistent_rest_error;
	}
	
	public void setPersistentRestError(int error) {
		persistent_rest_error = error;
	}
	
	// ================================================================================================================
	// ================================================================================================================
	
	private void instantiateLuaLib(String name, String classname) {
		try {
			LuaTable lualib = null;
			// The class needs a public no-argument constructor and must be a LuaTable; otherwise
			// the error is logged under the general catch.
			Class<?> libclass = Class.forName(classname);
			lualib = (LuaTable) libclass.newInstance();
			luaglobals.set(LuaValue.valueOf(name), lualib);
			log.deb("instantiated lua lib " + name);
		} catch (ClassNotFoundException e) {
			log.deb("No lua lib " + name + " = " + classname);
		} catch (Exception e) {
			log.err("Lua lib " + name + " = " + classname, e);
		}
	}
	
} // class Association
