/*
 * Drives the user's own phone through the PAL's CSTA stack and turns the replies into calls on the
 * VoipEngine. Each request goes out through send with this engine as the PAL callback, so every
 * answer and event comes back through palResultCallback. That method sorts them by the request
 * method they belong to. Call events are posted to the main-looper Handler, where handleCallEvent
 * maps them onto VoipEngine methods. getCSTAEngine must be called first, and startMonitorCalls
 * must have got a SUCCESS answer before placeCall or consultationCall will send anything. The
 * flags below are shared between the callback and the main thread.
 */
package quatezo.android.voip;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import android.os.Handler;
import android.os.Looper;

import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.service.ResponseData;

/**
 * The engine of the CSTA (CTI) call mode: it controls the calls of the user's phone through the
 * PAL's CSTA stack (the same transactions as the VoIP engine, sent with &lt;stack&gt;CSTA&lt;/stack&gt;,
 * naming the user's SIP URI as the device) and hands the call events of the monitor and of its
 * own requests to the VoipEngine on the main thread.
 */
public class CSTAEngine implements PalResult {
	public static final String LOG_TAG = "CSTAEngine";

	/**
	 * Status 1 means not registered, 2 registering and 3 registered (the monitor runs).
	 */
	static final String CTI_REG_STATUS_CODE_1 = "status1"; // Not Registered
	static final String CTI_REG_STATUS_CODE_2 = "status2"; // Registering
	static final String CTI_REG_STATUS_CODE_3 = "status3"; // Registered
	/**
	 * Static and public, so it is shared across engine instances. It is reset to status1 by the
	 * constructor, by shutdown and by stopMonitorCalls, and it is passed to the VoipEngine with
	 * each registration report.
	 */
	public static String ctiRegStatusCode = CTI_REG_STATUS_CODE_1;

	/**
	 * Appended to every parameter list, so each transaction goes to the CSTA stack rather than the
	 * VoIP one.
	 */
	private static final String STR_STACK = "<stack>CSTA</stack>";

	private static final String STR_CALLID = "callID";
	private static final String STR_CAUSE = "cause";
	private static final String STR_DEST_NUMBER = "destinationNumber";
	private static final String STR_DEST_URI = "destinationUri";
	private static final String STR_ORIGIN_NUMBER = "originatingNumber";
	private static final String STR_ORIGIN_URI = "originatingUri";
	private static final String STR_HOLDING_NUMBER = "holdingNumber";
	private static final String STR_RETRIEVING_NUMBER = "retrievingNumber";
	/**
	 * Read by isOwnCallEvent to tell monitor copies of the engine's own makeCall or
	 * consultationCall events apart from calls started on the phone.
	 */
	private static final String STR_RELATED_METHOD = "relatedTransaction.method";

	private static final String STR_EVT_INITIATED = "Initiated";
	private static final String STR_EVT_SERVICEINITIATED = "ServiceInitiated";
	private static final String STR_EVT_ORIGINATED = "Originated";
	private static final String STR_EVT_DELIVERED = "Delivered";
	private static final String STR_EVT_INCOMINGCALL = "IncomingCall";
	private static final String STR_EVT_ESTABLISHED = "Established";
	private static final String STR_EVT_CONNECTIONCLEARED = "ConnectionCleared";
	private static final String STR_EVT_HELD = "Held";
	private static final String STR_EVT_RETRIEVED = "Retrieved";
	private static final String STR_EVT_TRANSFERRED = "Transferred";
	private static final String STR_EVT_MONITOR_LOST = "MonitorLost";
	private static final String STR_EVT_FAILED = "Failed";

	private static final String STR_METHOD_MONITORCALLS = "monitorCalls";
	private static final String STR_METHOD_STOPMONITOR = "stopMonitor";
	private static final String STR_METHOD_MAKECALL = "makeCall";
	private static final String STR_METHOD_CONSULTATIONCALL = "consultationCall";
	private static final String STR_METHOD_ANSWERCALL = "answerCall";
	private static final String STR_METHOD_CANCELCALL = "cancelCall";
	private static final String STR_METHOD_CLEARCALL = "clearCall";
	private static final String STR_METHOD_RECONNECTCALL = "reconnectCall";
	private static final String STR_METHOD_HOLDCALL = "holdCall";
	private static final String STR_METHOD_RETRIEVECALL = "retrieveCall";
	private static final String STR_METHOD_GENERATE_DIGITS = "generateDigits";
	private static final String STR_METHOD_ALTERNATECALL = "alternateCall";
	private static final String STR_METHOD_TRANSFERCALL = "transferCall";
	private static final String STR_METHOD_CHK_NETWORK_CHANGE = "checkNetworkChange";

	private static final String STR_RESULT_SUCCESS = "SUCCESS";
	private static final String STR_CAUSE_SS_TRANSFER = "singleStepTransfer";

	/**
	 * me and mVoipEngine are static, so every caller shares one engine until shutdown clears both.
	 */
	private static CSTAEngine me = null;
	private static VoipEngine mVoipEngine;

	/**
	 * Bound to the main looper, so every VoipEngine callback, and the monitor restart after a
	 * network check, runs on the main thread whatever thread delivered the PAL answer.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private String userUri = "";
	/**
	 * The user part of the SIP URI. It is compared against unprefixed numbers to decide call
	 * direction and who held or retrieved a call.
	 */
	private String myNumber = "";
	/**
	 * isMonitorStarted becomes true only on a SUCCESS answer to monitorCalls. monitorPending
	 * covers the time between sending that request and its answer, so a second start is refused.
	 */
	private boolean isMonitorStarted = false;
	private boolean monitorPending = false;
	private boolean isNetworkAvailable = true;
	// after a stop has been asked for, call events are dropped until its answer
	private boolean bStopMonitor = false;
	/**
	 * -1 means no stop is outstanding. Only the answer carrying this id clears bStopMonitor, so an
	 * answer to an older stop cannot reopen event handling.
	 */
	private long stopMonitorTransId = -1;
	/**
	 * Holds the id of the latest makeCall or consultationCall only. cancelCall uses it to name an
	 * unnamed call, and handleCallEvent uses it to match that call's first named event.
	 */
	private long makeCallTransId = 0;
	// a call cancelled before the server named it ("-1") is cancelled again once it is named
	private boolean bEndInitCall = false;
	private String mCancelCallId = "";

	private CSTAEngine() {
		ClientLog.d(LOG_TAG, "CSTAEngine: created");
		ctiRegStatusCode = CTI_REG_STATUS_CODE_1;
	}

	/**
	 * The one engine of the process; the VoipEngine given when it is first made receives the
	 * events.
	 */
	protected static CSTAEngine getCSTAEngine(VoipEngine voipEngine) {
		// The VoipEngine is recorded only when the engine is created; later arguments are ignored
		// until shutdown sets me back to null.
		if (me == null) {
			me = new CSTAEngine();
			mVoipEngine = voipEngine;
		}
		return me;
	}

	private void send(String method, String parameters, long transactionId) {
		PalApi pal = MobileClientApp.getPalApi();
		// Without a PAL the request is only logged and dropped, so no answer or event will ever
		// arrive for it.
		if (pal == null) {
			ClientLog.e(LOG_TAG, method + ": no PAL");
			return;
		}
		pal.invokeCommand(Home.PAL_USER_ID, transactionId, PalCmd.transaction(method, parameters), this);
	}

	private void send(String method, String parameters) {
		// Takes a fresh transaction id each time. The three-argument form is used where the id
		// must be kept to match the later answer or events.
		send(method, parameters, Home.getTransactionId());
	}

	private String device() {
		// userUri stays empty until startMonitorCalls fills it, so requests sent before then name
		// an empty device.
		return "<deviceID>" + userUri + "</deviceID>";
	}

	private static String destination(String number) {
		// For example, the number 1234 with domain d gives
		// <destinationUri>sip:1234@d</destinationUri>.
		return "<destinationUri>sip:" + number + "@" + ServerInfo.getDomainName() + "</destinationUri>";
	}

	private void setRegistered(final boolean registered) {
		// The status field changes at once on the calling thread, while the VoipEngine hears of it
		// later on the main thread. The null check covers a shutdown that happens between the post
		// and the run.
		ctiRegStatusCode = registered ? CTI_REG_STATUS_CODE_3 : CTI_REG_STATUS_CODE_1;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mVoipEngine != null) {
					mVoipEngine.handleCSTARegistrationStatus(registered, ctiRegStatusCode);
				}
			}
		});
	}

	//region monitor

	/** Starts the monitor of the user's calls; without network or attach the status stays "not registered". */
	public void startMonitorCalls() {
		if (isMonitorStarted || monitorPending) {
			ClientLog.d(LOG_TAG, "startMonitorCalls: already started");
			return;
		}
		// Both the engine's own flag from checkNetworkChange/setNetworkState and the live
		// connectivity check must pass, and the app must be attached. Otherwise the VoipEngine is
		// told "not registered" and nothing is sent.
		if (!isNetworkAvailable || !UserInfo.isNetworkAvailable(MobileClientApp.getInstance())
				|| !MobileClientApp.getAppStateMachine().isAttached()) {
			ClientLog.d(LOG_TAG, "startMonitorCalls: no network or not attached");
			setRegistered(false);
			return;
		}
		// Clears any leftover stop state, so events from the new monitor are no longer dropped by
		// handleCallEvent.
		stopMonitorTransId = -1;
		bStopMonitor = false;
		monitorPending = true;
		// The registering status is not reported to the VoipEngine; only the monitorCalls answer
		// is, through setRegistered.
		ctiRegStatusCode = CTI_REG_STATUS_CODE_2;
		// userUri and myNumber are captured once here and used by every later request and by the
		// direction checks.
		userUri = UserInfo.getSipUri();
		myNumber = UserInfo.getSipUserFromSipUri();
		ClientLog.d(LOG_TAG, "startMonitorCalls: " + userUri);
		send(STR_METHOD_MONITORCALLS, "<monitorUri>" + userUri + "</monitorUri>" + STR_STACK);
	}

	/** Stops the monitor; returns true if the stop was sent. Existing CSTA calls are ended first. */
	protected boolean stopMonitorCalls() {
		ClientLog.d(LOG_TAG, "stopMonitorCalls");
		if (mVoipEngine != null) {
			// Existing calls are removed even when no monitor is running and the method returns
			// false.
			mVoipEngine.removeExistingCalls();
		}
		monitorPending = false;
		ctiRegStatusCode = CTI_REG_STATUS_CODE_1;
		if (!isMonitorStarted) {
			return false;
		}
		isMonitorStarted = false;
		// bStopMonitor is set before sending, so call events that arrive before the stop is
		// confirmed are dropped.
		bStopMonitor = true;
		stopMonitorTransId = Home.getTransactionId();
		send(STR_METHOD_STOPMONITOR, "<monitorUri>" + userUri + "</monitorUri>" + STR_STACK, stopMonitorTransId);
		return true;
	}

	public boolean isMonitorStarted() {
		return isMonitorStarted;
	}

	/**
	 * Losing the network marks CTI as not registered; regaining it asks the PAL to check its CSTA
	 * connection, and the monitor is started again if it isn't running.
	 */
	public void checkNetworkChange(boolean available) {
		ClientLog.i(LOG_TAG, "checkNetworkChange available=" + available);
		isNetworkAvailable = available;
		if (!available) {
			setRegistered(false);
			return;
		}
		// The answer is handled in palResultCallback: on SUCCESS, and only while the monitor is
		// not running, startMonitorCalls is posted to the main thread.
		send(STR_METHOD_CHK_NETWORK_CHANGE, STR_STACK);
	}

	public void setNetworkState(boolean available) {
		ClientLog.d(LOG_TAG, "setNetworkState " + available);
		isNetworkAvailable = available;
		// Unlike checkNetworkChange, this sends nothing and leaves isMonitorStarted as it is. It
		// only reports "not registered" when the monitor had been running.
		if (!available && isMonitorStarted) {
			setRegistered(false);
		}
	}

	public void shutdown() {
		ClientLog.d(LOG_TAG, "shutdown");
		ctiRegStatusCode = CTI_REG_STATUS_CODE_1;
		// Clearing me makes the next getCSTAEngine build a new engine with the VoipEngine it is
		// given. Runnables already posted see mVoipEngine as null and do nothing.
		me = null;
		mVoipEngine = null;
	}

	//endregion

	//region call control

	/** Calls the number from the user's phone; false if the monitor doesn't run. */
	public boolean placeCall(String terminatingNumber, String terminatingContactName) {
		ClientLog.d(LOG_TAG, "placeCall: " + terminatingNumber + " (" + terminatingContactName + ")");
		if (!isMonitorStarted) {
			return false;
		}
		// Overwrites the id of any earlier call, so only the newest own call can be cancelled by
		// "-1" or matched in handleCallEvent.
		makeCallTransId = Home.getTransactionId();
		send(STR_METHOD_MAKECALL, destination(terminatingNumber)
				+ "<originatingUri>" + userUri + "</originatingUri>"
				+ "<autoOriginate>prompt</autoOriginate>"
				+ STR_STACK, makeCallTransId);
		return true;
	}

	/** Calls the number while the call heldCallId is put on hold; false if the monitor doesn't run. */
	public boolean consultationCall(String terminatingNumber, String heldCallId) {
		ClientLog.d(LOG_TAG, "consultationCall: " + terminatingNumber + " held=" + heldCallId);
		if (!isMonitorStarted) {
			return false;
		}
		makeCallTransId = Home.getTransactionId();
		// The held call's id goes in callID and the new party in destinationUri; the device is the
		// user's SIP URI.
		send(STR_METHOD_CONSULTATIONCALL, "<callID>" + heldCallId + "</callID>" + destination(terminatingNumber)
				+ device() + STR_STACK, makeCallTransId);
		return true;
	}

	public void AnswerCall(String cid) {
		ClientLog.d(LOG_TAG, "AnswerCall: " + cid);
		send(STR_METHOD_ANSWERCALL, "<callID>" + cid + "</callID>" + device() + STR_STACK);
	}

	/**
	 * Cancels a call being set up; "-1" (or no id) is the call of the last makeCall that the
	 * server hasn't named yet.
	 */
	public void cancelCall(String cid) {
		ClientLog.d(LOG_TAG, "cancelCall: " + cid);
		String parameters;
		// cid must not be null, because isEmpty would throw. An empty id and "-1" both mean the
		// call of the latest makeCall/consultationCall.
		if (cid.isEmpty() || cid.equals("-1")) {
			// bEndInitCall makes handleCallEvent send a second cancel by callID as soon as an own
			// event reports the real id.
			bEndInitCall = true;
			parameters = "<transactionID>" + makeCallTransId + "</transactionID>";
		} else {
			parameters = "<callID>" + cid + "</callID>";
		}
		// Kept even when it is "-1" or empty. Events for this id, other than ConnectionCleared,
		// are then ignored in handleCallEvent.
		mCancelCallId = cid;
		send(STR_METHOD_CANCELCALL, parameters + device() + STR_STACK);
	}

	public void hungupCall(String cid) {
		ClientLog.d(LOG_TAG, "hungupCall: " + cid);
		send(STR_METHOD_CLEARCALL, "<callID>" + cid + "</callID>" + device() + STR_STACK);
	}

	/** Ends the active call and takes back the held one. */
	public void reconnectCall(String activeCallId, String heldCallId) {
		ClientLog.d(LOG_TAG, "reconnectCall: " + activeCallId + " held=" + heldCallId);
		send(STR_METHOD_RECONNECTCALL, "<callID>" + activeCallId + "</callID><heldCall>" + heldCallId + "</heldCall>"
				+ device() + STR_STACK);
	}

	public void holdCall(String cid) {
		ClientLog.d(LOG_TAG, "holdCall: " + cid);
		send(STR_METHOD_HOLDCALL, "<callID>" + cid + "</callID>" + device() + STR_STACK);
	}

	public void unHoldCall(String cid) {
		ClientLog.d(LOG_TAG, "unHoldCall: " + cid);
		send(STR_METHOD_RETRIEVECALL, "<callID>" + cid + "</callID>" + device() + STR_STACK);
	}

	public void sendDTMF(String cid, String digits) {
		ClientLog.d(LOG_TAG, "sendDTMF: " + cid + " digits=" + digits);
		send(STR_METHOD_GENERATE_DIGITS, "<callID>" + cid + "</callID><digits>" + digits + "</digits>"
				+ device() + STR_STACK);
	}

	/** Swaps the active and the held call. */
	public void alternateCall(String activeCallId, String heldCallId) {
		ClientLog.d(LOG_TAG, "alternateCall: " + activeCallId + " held=" + heldCallId);
		send(STR_METHOD_ALTERNATECALL, "<callID>" + activeCallId + "</callID><heldCall>" + heldCallId + "</heldCall>"
				+ device() + STR_STACK);
	}

	/**
	 * A single step transfer sends the call to the number; otherwise the call is joined with the
	 * held call whose id is given as the number.
	 */
	public void transferCall(String cid, String number, boolean isSingleStepTransfer) {
		ClientLog.d(LOG_TAG, "transferCall: " + cid + " to " + number + " singleStep=" + isSingleStepTransfer);
		// In the joining case, number is sent unchanged as the heldCall id and is not made into a
		// SIP URI.
		String target = isSingleStepTransfer ? destination(number) : "<heldCall>" + number + "</heldCall>";
		send(STR_METHOD_TRANSFERCALL, "<callID>" + cid + "</callID>" + target + device() + STR_STACK);
	}

	//endregion

	//region PAL answers and events

	@Override
	public void palAttachCallback(int userId, int resultCode, String payload) {
	}

	@Override
	public void palResultCallback(int userId, final long transactionId, String userData) {
		ClientLog.i(LOG_TAG, "palResultCallback transId=" + transactionId + " data=" + userData);
		final ResponseData responseData;
		try {
			// Answers that ResponseData cannot parse are logged and dropped with no effect on
			// state.
			responseData = new ResponseData(userData);
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "palResultCallback: unreadable answer: " + e.getMessage());
			return;
		}
		final String method = responseData.method;
		final String event = responseData.event;
		final String result = responseData.result;

		switch (method) {
			case STR_METHOD_MONITORCALLS:
				// An empty event marks the direct answer to the request; anything else is an event
				// reported under that request.
				if (event.isEmpty()) {
					monitorPending = false;
					// Any result other than SUCCESS leaves the monitor off and reports "not
					// registered" to the VoipEngine.
					isMonitorStarted = result.equals(STR_RESULT_SUCCESS);
					ClientLog.i(LOG_TAG, "monitor started=" + isMonitorStarted + " result=" + result);
					setRegistered(isMonitorStarted);
				} else if (event.equals(STR_EVT_MONITOR_LOST) || event.equals(STR_EVT_FAILED)) {
					isMonitorStarted = false;
					monitorPending = false;
					setRegistered(false);
				} else if (isOwnCallEvent(responseData)) {
					// the same event also arrives under the engine's own request
					ClientLog.d(LOG_TAG, "monitor event of an own request skipped");
				} else {
					postCallEvent(event, responseData, transactionId, false);
				}
				break;

			case STR_METHOD_MAKECALL:
			case STR_METHOD_CONSULTATIONCALL:
				if (event.isEmpty()) {
					// A failed request has no call id yet, so the dialing call is cleared under
					// "-1", and only if the VoipEngine still reports one dialing.
					if (!result.equals(STR_RESULT_SUCCESS)) {
						ClientLog.e(LOG_TAG, method + " failed: " + result);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mVoipEngine != null && mVoipEngine.isCallDialing()) {
									mVoipEngine.clearCSTAConnection("-1", VoipEngine.SipResponse.CALL_DOES_NOT_EXIST);
								}
							}
						});
					}
				} else {
					// Events under the engine's own request are passed with ownCall true, which
					// fixes their direction as outgoing.
					postCallEvent(event, responseData, transactionId, true);
				}
				break;

			case STR_METHOD_STOPMONITOR:
				// Only the answer to the latest stop re-enables event handling; answers to older
				// stops are ignored.
				if (transactionId == stopMonitorTransId) {
					bStopMonitor = false;
					stopMonitorTransId = -1;
				}
				break;

			case STR_METHOD_CHK_NETWORK_CHANGE:
				if (result.equals(STR_RESULT_SUCCESS) && !isMonitorStarted) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startMonitorCalls();
						}
					});
				}
				break;

			default:
				// Covers answers to answerCall, clearCall, holdCall and the other simple requests:
				// failures are only logged, and any events are handled as monitor events.
				if (!event.isEmpty()) {
					postCallEvent(event, responseData, transactionId, false);
				} else if (!result.equals(STR_RESULT_SUCCESS)) {
					ClientLog.e(LOG_TAG, method + " failed: " + result);
				}
				break;
		}
	}

	private static boolean isOwnCallEvent(ResponseData responseData) {
		String relatedMethod = responseData.getValue(STR_RELATED_METHOD);
		// Matches in any letter case. This lets monitor events be skipped when the same event also
		// comes under the engine's own makeCall or consultationCall.
		return relatedMethod.equalsIgnoreCase(STR_METHOD_MAKECALL) || relatedMethod.equalsIgnoreCase(STR_METHOD_CONSULTATIONCALL);
	}

	private void postCallEvent(final String event, final ResponseData responseData, final long transactionId,
							   final boolean ownCall) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleCallEvent(event, responseData, transactionId, ownCall);
			}
		});
	}

	/** The number of a field, or of the user part of a sip uri field, without its prefix. */
	private static String getNumber(ResponseData responseData, String numberKey, String uriKey) {
		String number = "";
		if (responseData.hasValue(numberKey)) {
			number = responseData.getValue(numberKey);
		} else if (responseData.hasValue(uriKey)) {
			String uri = responseData.getValue(uriKey);
			int at = uri.indexOf('@');
			// For example, "sip:+1234@host" gives "+1234", which becomes "1234". With no '@' the
			// rest of the uri is taken. With no ':' the cut starts at index 0.
			number = uri.substring(uri.indexOf(':') + 1, at >= 0 ? at : uri.length());
		}
		return getUnprefixedNumber(number);
	}

	private static String getUnprefixedNumber(String number) {
		// Only the part after the last separator is kept, with '-' checked first. For example,
		// "9-0-1234" gives "1234" and "+1234" gives "1234".
		if (number.contains("-")) {
			return number.substring(number.lastIndexOf('-') + 1);
		}
		if (number.contains("+")) {
			return number.substring(number.lastIndexOf('+') + 1);
		}
		return number;
	}

	/** The end cause as the SIP code the VoipEngine shows. */
	private static int getReasonCode(String cause) {
		// Unknown causes, including an empty or missing cause, fall to OK.
		switch (cause) {
			case "busy":
			case "Busy Here":
				return VoipEngine.SipResponse.BUSY;
			case "Forbidden":
				return VoipEngine.SipResponse.FORBIDDEN;
			case "404":
				return VoipEngine.SipResponse.USER_NOT_FOUND;
			case "Request Terminated":
				return VoipEngine.SipResponse.REQUEST_TERMINATED;
			case "Proxy Authentication Required":
				return VoipEngine.SipResponse.PROXY_AUTHENTICATION_REQUIRED;
			case "Call completed elsewhere":
				return VoipEngine.SipResponse.CALL_ANSWERED_ELSEWHERE;
			case "481":
				return VoipEngine.SipResponse.CALL_DOES_NOT_EXIST;
			default:
				return VoipEngine.SipResponse.OK;
		}
	}

	/**
	 * One call event on the main thread. ownCall: the event belongs to this engine's own
	 * makeCall or consultationCall; otherwise it comes from the monitor (a call of the phone).
	 */
	private void handleCallEvent(String event, ResponseData responseData, long transactionId, boolean ownCall) {
		// Events are dropped while a stop is outstanding or after shutdown has cleared the
		// VoipEngine.
		if (bStopMonitor || mVoipEngine == null) {
			ClientLog.d(LOG_TAG, "call event " + event + " dropped");
			return;
		}
		String cid = responseData.getValue(STR_CALLID);
		String origNumber = getNumber(responseData, STR_ORIGIN_NUMBER, STR_ORIGIN_URI);
		String destNumber = getNumber(responseData, STR_DEST_NUMBER, STR_DEST_URI);
		// a call is outgoing if the user's phone is its calling party
		boolean outgoing = ownCall || origNumber.isEmpty() || origNumber.equals(myNumber);
		String peerNumber = outgoing ? destNumber : origNumber;
		ClientLog.i(LOG_TAG, "call event " + event + " cid=" + cid + " from=" + origNumber + " to=" + destNumber);

		// a call cancelled before it had an id is cancelled as soon as it has one
		if (bEndInitCall && ownCall && transactionId == makeCallTransId && !cid.isEmpty()
				&& !event.equals(STR_EVT_CONNECTIONCLEARED)) {
			bEndInitCall = false;
			cancelCall(cid);
			return;
		}
		// Events of a call being cancelled are ignored until its ConnectionCleared, so the
		// VoipEngine does not ring or connect a call the user already ended.
		if (!cid.isEmpty() && cid.equals(mCancelCallId) && !event.equals(STR_EVT_CONNECTIONCLEARED)) {
			return;
		}

		switch (event) {
			case STR_EVT_INITIATED:
			case STR_EVT_SERVICEINITIATED:
				// Monitor copies of these events are ignored, because only own calls are waiting
				// for their id.
				if (ownCall) {
					mVoipEngine.handleCSTAcallInitiated(cid);
				}
				break;

			case STR_EVT_ORIGINATED:
				if (ownCall) {
					mVoipEngine.handleCSTAcallInitiated(cid);
				} else {
					// a call placed on the phone itself
					mVoipEngine.handleCSTAOutgoingCall(cid, destNumber);
				}
				break;

			case STR_EVT_INCOMINGCALL:
				mVoipEngine.handleCSTAIncomingCall(cid, origNumber, CallConnection.CallType.CSTA);
				break;

			case STR_EVT_DELIVERED:
				// Delivered stands for ringback on an outgoing call, and for the incoming call
				// itself when the phone is the called party.
				if (outgoing) {
					mVoipEngine.handleRingback(cid);
				} else {
					mVoipEngine.handleCSTAIncomingCall(cid, origNumber, CallConnection.CallType.CSTA);
				}
				break;

			case STR_EVT_ESTABLISHED:
				mVoipEngine.handleCSTACallConnected(cid, peerNumber);
				break;

			case STR_EVT_CONNECTIONCLEARED:
				// The cancel id is forgotten only after the clear is passed on, so later calls
				// that reuse an empty id are not blocked.
				mVoipEngine.clearCSTAConnection(cid, getReasonCode(responseData.getValueOrDefault(STR_CAUSE, "")));
				if (cid.equals(mCancelCallId)) {
					mCancelCallId = "";
				}
				break;

			case STR_EVT_HELD:
				// True when the user's number holds the call. A missing holdingNumber also counts
				// as the user.
				mVoipEngine.handleCSTAHold(cid, getUnprefixedNumber(responseData.getValueOrDefault(STR_HOLDING_NUMBER, myNumber)).equals(myNumber));
				break;

			case STR_EVT_RETRIEVED:
				// The same rule applies as for Held: a missing retrievingNumber counts as the
				// user.
				mVoipEngine.handleCSTAResume(cid, getUnprefixedNumber(responseData.getValueOrDefault(STR_RETRIEVING_NUMBER, myNumber)).equals(myNumber),
						CallConnection.CallType.CSTA);
				break;

			case STR_EVT_TRANSFERRED:
				// True only when the cause is exactly singleStepTransfer.
				mVoipEngine.handlCSTATransferred(cid, STR_CAUSE_SS_TRANSFER.equals(responseData.getValueOrDefault(STR_CAUSE, "")));
				break;

			default:
				ClientLog.d(LOG_TAG, "call event " + event + " not handled");
				break;
		}
	}

	//endregion
}
