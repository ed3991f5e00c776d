package quatezo.android.app;

import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.GSMCalls;

/**
 * Common interface for implementing a Dialer.
 * <p>
 * This interface represents the minimum that is needed to implement a dialer. Of course, the
 * implementation is not limited to the methods present in this interface.
 */

public interface DialerInterface {

	/**
	 * Implemented by each dialer; these methods are the minimum callers rely on.
	 */
	void getCallFromOfficePhone();

	void getCallFromOfficePhoneUsingCurrentCallMode();

	void placeVideoCall(final String number);
	void placeGSMHandoverCall();

	void checkForGSMCalls();
	void uninitialize();

	void doGSMConnect(GSMCalls.Call activeCall, GSMCalls.Call heldCall);
	void doGSMTransfer(GSMCalls.Call activeCall, String address);

	void voipCallStatus(int callid);
	void registerCallStateListener();
	void initiateQueryServerForActiveGSMCalls(boolean enable);

	void setDefaultCallMode();
	void updateCallBackNumber(String callBackNumber,String callBackName);
	void cancelCall();

	void makeDirectCall(String action);

	void setPreviousCallStateToDefault();
	void resetCallStateLock();
	void setContactAddButtonAttr(int visibility, boolean status);

	/**
	 * The meaning of the boolean is left to the implementation.
	 */
	void placeCall(String s, boolean b);

	void placeConferenceCall(Conference actual_conf);
}
