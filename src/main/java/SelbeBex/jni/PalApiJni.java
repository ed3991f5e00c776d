/*
 * Implements PalApi by forwarding each call to a native method from the "SelbeBex" library.
 * invokeCommand first encodes the transaction text as UTF-8 bytes and calls the byte-array
 * variant. The other wrappers pass their strings through unchanged.
 */
package SelbeBex.jni;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalResult;

public class PalApiJni implements PalApi
{

	// Load the library when the class is loaded by the JVM
	static {
		// Runs once, when the class is initialised. If the library cannot be found, that
		// initialisation fails, and so does any use of the class.
		System.loadLibrary("SelbeBex");
	}
	

	public PalApiJni ()
	{        


	}

	public native void attachCall(int userid, String params, Object callback);

	public void attachUser(int userid, String params, PalResult callback) {

		attachCall(userid, params, callback);	

	}

	public native void detachCall(int userid, String params);
	public void detachUser(int userid, String params) {
		detachCall(userid, params);
	}
	public native void invokeCall(int userid, long transid, String transaction, Object callback);

	public native void invokeCallB(int userid, long transid, byte transaction[], Object callback);

	public void invokeCommand(int userid, long transid, String transaction, PalResult callback) {
		try {
			// Any exception is discarded, including the NullPointerException from a null
			// transaction. In that case the native call is not made and the caller gets no sign of
			// it.
			invokeCallB(userid, transid, transaction.getBytes ("UTF-8"), callback);
		}
		catch (Exception e) {
		}
	}

	public native void probeCall(int userid, long transid, String transaction, Object callback);

	public void probeCommand(int userid, long transid, String transaction, PalResult callback) {

		probeCall(userid, transid, transaction, callback);	
	}
	
	native public void configureLoggingWithPath(String path);

}
