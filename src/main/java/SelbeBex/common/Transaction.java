/*
 * A Lua table that stands for one request (a method plus XML parameters) on an Association. It
 * stores itself under TRANSACTION_PTR so that Lua scripts can reach it, and it registers with its
 * association when built. start() queues an invoke buffer that later runs pal.<method> through
 * script(). Results reach the PalResult callback through propagateResult, which sends only the
 * first real result. Pending response or event templates and a protected timer keep isDone false;
 * pollTimer queues timer buffers, and cancels clear templates and run pal.on_cancel.
 */
package SelbeBex.common;

import SelbeBex.api.PalKeepAwakeListener;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class Transaction extends LuaXmlTable {
	
	// CSTA constants
	public static int CSTA_RESPONSE = 900;
	public static int CSTA_INFO = 1000;
	public static final String ATTACH_METHOD = "attach";
	/**
	 * The key under which the transaction stores itself in its own table, so a script that is
	 * handed the table can get back to this object.
	 */
	public static final String TRANSACTION_PTR = "_TRANSACTION_DATA_";
	public static final long ATTACH_TRANSID = 0;
	public static final long DETACH_TRANSID = 1;
	
	/**
	 * errno-style codes: script() returns them negated, and errmsg() reports them positive in the
	 * errorCode element.
	 */
	public static final int ENOSYS = 38;
	public static final int EFAULT = 14;
	
	private static final String CRLF = "\r\n";
	
	/**
	 * When this is set, isDone stays false while the deadline is between 0 and 25 minutes away.
	 */
	private boolean timer_protected;
	
	private TransportBuffer response_template = null;  // non-null if in progress
	private TransportBuffer event_template = null;     // non-null if want events
	public PalLog log;
	
	private Object jnibuf = null;
	private PalKeepAwakeListener keep_awake_listener = null;

	//==========================================================================
	private Association association;
	private long transid;
	private String method;
	private String params;
	private PalResult callback;
	/**
	 * Set by the first propagated string that counts as a result; later results are dropped with a
	 * warning.
	 */
	private boolean reported;
	/**
	 * An absolute deadline in epoch milliseconds, checked by pollTimer and isDone.
	 */
	private long timeout;

	//==========================================================================
	public Transaction(Association as, long ti, String me, String pa, PalResult cb) {
		association = as;
		log = as.log;
		transid = ti;
		// Copying the strings makes a null method or params throw NullPointerException here.
		method = new String(me);
		params = new String(pa);
		callback = cb;
		reported = false;
		
		// A deadline about ten years out (315,360,000,000 ms) keeps pollTimer from firing until
		// restartTimer sets a real one; the 1000L makes the product a long.
		timeout = System.currentTimeMillis( ) + (10 * 365 * 24 * 60 * 60 * 1000L);
		
		set(LuaValue.valueOf("ID"), LuaValue.valueOf(""+transid));		
		set(LuaValue.valueOf("method"), LuaValue.valueOf(method));
		set(LuaValue.valueOf(TRANSACTION_PTR), this);
		set(LuaValue.valueOf("_ASSOCIATION_DATA_"), LuaValue.userdataOf(as));
		
		// Registration comes last, after the table fields are set.
		as.addTransaction(this);
	}

	//==========================================================================
	public int getUserId( ) {
		return association.getUserId( );
	}
	
	public long getTransactionId( ) {
		return transid;
	}
	
	public String getMethod( ) {
		return method;
	}
	
	//==========================================================================
	public LuaTable getLuaGlobals( ) {
		return association.getLuaGlobals( );
	}
	
	//==========================================================================
	public Association getAssociation( ) {
		return association;
	}
	
	//==========================================================================
	public void setResponseTemplate(TransportBuffer buf) { 
		if (buf == null) {
			log.deb("Transaction:setResponseTemplate: (null)");
		}
		else {
			log.deb("Transaction:setResponseTemplate: " +  buf.toString( ));
		}
		response_template = buf;
	}
	
	public TransportBuffer getResponseTemplate() {
		TransportBuffer buf = response_template;
		
		if (buf == null) {
			log.deb("Transaction:getResponseTemplate: (null)");
		}
		else {
			log.deb("Transaction:getResponseTemplate: " +  buf.toString( ));
		}
		return buf;
	}	
	
	//========================================================================== 
	public void setEventTemplate(TransportBuffer buf) { 
		if (buf == null) {
			log.deb("Transaction:setEventTemplate: (null)");
		}
		else {
			log.deb("Transaction:setEventTemplate: " +  buf.toString( ));
		}
		event_template = buf;
	}
	
	public TransportBuffer getEventTemplate() {
		TransportBuffer buf = event_template;
		
		if (buf == null) {
			log.deb("Transaction:getEventTemplate: (null)");
		}
		else {			
			log.deb("Transaction:getEventTemplate: " +  buf.toString( ));
		}
		return buf;
	}	
	
	//==========================================================================
	public Object getJniBuf( ) {
		return jnibuf;
	}
	
	//==========================================================================
	public void setJniBuf(Object ob) {
		jnibuf = ob;
	}
	
	//==========================================================================
	public void restartTimer(long duration) {
		// This overload leaves timer_protected as it was.
		timeout = System.currentTimeMillis( ) + duration;
		log.deb("Transaction:restartTimer(trans "+transid+"): "+duration+"ms");
	}
	
	//==========================================================================
	public void restartTimer(long duration, boolean protect) {
		timeout = System.currentTimeMillis( ) + duration;
		timer_protected = protect;
		log.deb("Transaction:restartTimer(trans "+transid+"): "
				+ duration + "ms, protection " + protect);
	}
	
	//==========================================================================
	public int start( ) {
		// The invoke buffer is queued on a running association. On a stopped but not detached one
		// it is queued first and then the association is started. On a detached association the
		// buffer is discarded, yet the method still returns 0.
		Association as = association;
		TransportBuffer tx =
			new TransactionInvokeBuffer(as, this, method, params);
		
		if (as.isAlive( ))
			tx.enqueue( );
		else if (! as.isDetached( )) {
			tx.enqueue( );
			as.start( );
		}
		return 0;
	}
	
	//==========================================================================
	private String errmsg(int code, String msg) {
		// Builds a PALERROR result. Its 'R' at index 12 makes propagateResult treat it as the
		// final result.
		String tid = "" + transid;

		return "<transactionResult trans=\""
			+ tid
			+ "\" user=\""
			+ association.getUserId( )
			+ "\">\r\n\t<method>"
			+ method
			+ "</method>\r\n\t<result>PALERROR</result>\r\n\t<errorCode>"
			+ code
			+ "</errorCode>\r\n\t<diagnostics>"
			+ msg
			+ "</diagnostics>\r\n</transactionResult>\r\n"
		;
	}
	
	//==========================================================================
	public int script(String lib, String meth, LuaTable p, boolean rpt) {
		// Looks up global table lib, then function meth. Any failure along the way (missing, not a
		// table, not a function) gives -ENOSYS. The function is called with the association's
		// table, this transaction and the parameters; if it throws, the result is -EFAULT. With
		// rpt set, both failures are also reported as PALERROR results.
		LuaXmlTable ob = association.getLuaTable( );
		LuaValue f;
		
		try {
			f = getLuaGlobals( ).get(LuaValue.valueOf(lib));
			f = f.checktable().get(LuaValue.valueOf(meth));
			f = f.checkfunction( );
		}
		catch(Exception e) {
			String st = "no method " + lib + "." + meth;
			log.warn("script: " + st + ": " + e.toString( ));
			if (rpt) {
				propagateResult(errmsg(ENOSYS, st));
			}
			return -ENOSYS;
		}
		
		log.deb("invoking script:  " + lib + "." + meth);
		try {
			f.invoke(ob, this, p);
		}
		catch(Exception e) {
			log.err("Lua invoke exception", e);
			if (rpt) {
				propagateResult(errmsg(EFAULT, e.toString( )));
			}
			return -EFAULT;
		}
		
		return 0;
	}
		
	//==========================================================================
	public void on_cancel(boolean rpt) {
		// Both templates are cleared before the script runs, so isDone can turn true even if
		// on_cancel fails.
		response_template = null;
		event_template = null;
		LuaXmlTable x = new LuaXmlTable( );
		x.setName("parameters");
		script("pal", "on_cancel", x, rpt);
	}
	
	//==========================================================================
	public void on_cancel(boolean report, String code) {
		// Code letters are applied left to right: F clears the event template, R the response
		// template, c runs pal.on_cancel, and other characters are ignored. For example, "FRc"
		// clears both templates and then runs the script, which matches the one-argument overload.
		// A null code means "c".
		if (code == null) {
			code = "c";
		}
		
		for (int i = 0; i < code.length( ); ++i) {
			switch(code.charAt(i)) {
				case 'F': // forced
					event_template = null;
				break;
				
				case 'R':
					response_template = null;
				break;
				
				case 'c':
					LuaXmlTable x = new LuaXmlTable( );
					x.setName("parameters");
					script("pal", "on_cancel", x, report);
				break;
			}
		}
	}
	
	//==========================================================================
	public long pollTimer(long current) {
		// Returns the milliseconds left until the deadline.
		long delta = timeout - current;
		
		if (delta > 0) {
			return delta;
		}
		
		// On expiry the deadline is pushed 30 minutes ahead so the next poll does not fire again.
		// For example, timeout 1000 at current 1500 gives delta -500, a new timeout of 1,801,500
		// and a return of 1,800,000.
		timeout = current + (30 * 60 * 1000); // 30 minutes into the future
		(new TransactionTimerBuffer(association, this)).enqueue( );
		return 30 * 60 * 1000;
	}

	//==========================================================================
	public void on_timer(boolean report) {
		LuaXmlTable x = new LuaXmlTable( );
		x.setName("parameters");
		script("pal", "on_timer", x, report);
	}

	//==========================================================================
	public boolean isDone( ) {
		if (response_template != null) {
			log.deb("Transaction:isDone? "+transid+": waiting for RESPONSES.");
			return false;
		}
		
		if (event_template != null) {
			log.deb("Transaction:isDone? "+transid+": waiting for EVENTS.");
			return false;
		}
		
		// After pollTimer re-arms, delta is about 30 minutes, above the 25-minute bound, so
		// protection alone no longer holds the transaction open.
		if (timer_protected) {
			long delta = timeout - System.currentTimeMillis( );
			
			if (delta > 0 && delta < (25 * 60 * 1000)) {
				log.deb("Transaction:isDone? "+transid+": waiting for TIMER "+delta+"ms.");
				return false;
			}
		}
		
		return true;
	}
	
	//==========================================================================
	private int checkResult(String result) { // Heavy duty XML parsing not needed...
		// The 7 characters after the 8-character tag are compared with "SUCCESS". For example,
		// "<result>success</result>" gives 0, while "<result>FAIL</result>" yields "FAIL</r" and
		// gives 400.
		int i = result.indexOf("<result>");
		int n = 8;
		
		log.deb("checkResult: <result> at " + i);
		log.deb("checkResult: result = " + result.substring(i + 8, i + 7 + n));
		if (i > 0 && 0 == result.substring(i + 8, i + 7 + n).
				compareToIgnoreCase("SUCCESS")) {
			return 0; // OK
		}
		
		return 400; // BAD_REQUEST
	}
	
	//==========================================================================
	public void
	propagateResult(String result) {
		boolean isResult = true;
		
		// A string longer than 18 characters with 'R' at index 12 matches "<transactionResult" and
		// counts as a result. Any other string passes through without setting reported.
		if (
				result.length( ) > (12 + 6)
			&&
				result.charAt(12) == 'R'
		) {
			if (reported) {
				log.warn(
					"propagateResult("+transid+"): result already sent!"
				);
				return;
			}
			// Set even when there is no callback, so a later result is still suppressed.
			reported = true;
		}
		else {
			isResult = false;
		}
		if (callback != null) {
			// An attach gets its own callback with a status code, and a non-SUCCESS attach result
			// marks the association detached.
			if (method.equals(ATTACH_METHOD)) {
				int code = 0;
				
				if (isResult) {
					code = checkResult(result);
				}
				callback.palAttachCallback(getUserId( ), code, result);
				if (isResult && code != 0) {
					association.mark_detached( );
				}
			}
			else {
				callback.palResultCallback(getUserId( ), transid, result);
			}
		}
		log.deb("Transaction.propagateResult: " + method + " done.");
	}
	
	//==========================================================================
	public void setKeepAwakeListener(PalKeepAwakeListener lis) {
		keep_awake_listener = lis;
	}
	
	//==========================================================================
	public PalKeepAwakeListener getKeepAwakeListener( ) {
		return keep_awake_listener;
	}
	
	//==========================================================================
	private Transaction getConetxt() {
		return this;
	}
	
} // class Transaction
