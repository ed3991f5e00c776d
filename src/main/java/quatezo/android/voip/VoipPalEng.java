/*
 * Connects the app's VoIP call handling to a PAL command interface. Outgoing actions such as
 * monitoring, making, answering, holding, transferring and recording calls are built as small XML
 * fragments and sent with invokeCommand, with this object registered as the PalResult callback.
 * Every reply and event comes back through palResultCallback, which parses it with ResponseData,
 * fills a PalMessage and posts a numbered Message to handlerVoip. The handler drops duplicate
 * events, turns causes into numeric codes and forwards the result to the shared static VoipEngine.
 * The instance is a singleton from getVoipPalEng, and startMonitorCalls must have succeeded before
 * placeCall or consultationCall will send anything.
 */
package quatezo.android.voip;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;
import SelbeBex.common.PalApiJava;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Codecs;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Data;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.settings.SettingsView;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class contains all the implementation of VoIP mode such as android specific events and
 * also deals with the states of call.
 * 
 */
public class VoipPalEng implements PalResult {

	public static final String LOG_TAG = "VoipPalEng";

	/**
	 * Static, so it is shared by every instance. A failed monitorCalls reply stores its result
	 * text here, and the stopped status then shows it in parentheses, for example the
	 * not-registered string followed by "(FAILED)". setflagsNull and a successful stopMonitor
	 * reply reset it to "".
	 */
	public static String resultErrorCode = "";

	// Event Constants
	private final static int INITIATED_EVT = 0;
	/**
	 * These codes and INITIATED_EVT (0) are used as Message.what for handlerVoip.
	 * palResultCallback picks one per PAL event and handleMessage switches on it, so each value
	 * must stay distinct.
	 */
	private final static int ORIGINATED_EVT = 1;
	private final static int DELIVERED_EVT = 2;
	private final static int ESTABLISHED_EVT = 3;
	private final static int CONNECTIONCLEARED_EVT = 4;
	private final static int INCOMINGCALL_EVT = 5;
	private final static int HELD_EVT = 6;
	private final static int RETRIEVED_EVT = 7;
	private final static int TRANSFERRED_EVT = 8;
	private final static int TRANSFER_CAUSE = 9;
	private final static int SINGLESTEPTRANSFER_CAUSE = 10;
	private final static int CONNECTIONERROR_EVT = 11;
	private final static int MAKECALLERROR_EVT = 12;
	/**
	 * This code is package-visible, unlike its neighbours. Like the others, it is only a
	 * Message.what value consumed by handlerVoip.
	 */
	final static int MONITOR_VOIP_STARTED = 13;

	private final static int MONITOR_VOIP_STOPPED = 14;
	private final static int REG_EXPIRES_EVT = 15;

	private final static int CHK_NW_CHANGE = 16;
	private final static int HANDOVER_EVT = 17;
	private final static int MONITOR_START_ERROR = 18;
	private final static int ANSWERCALLFAILED = 19;
	private final static int TRANSFER_RESULT = 20;
	private final static int STOP_MONITOR = 21;
	private final static int CONFERENCE_CALL = 22;
	private final static int HOCIS_MSG_LED_EVT = 23;
	private final static int HOCIS_MSG_TEXT_EVT = 24;
	private final static int RECORDCALL_STARTED = 25;
	private final static int RECORDCALL_STOPPED = 26;
	private final static int RECORDCALL_CLEARED = 27;
	private final static int CALLINFO3RDPARTY_EVT = 28;
	private final static int DIGITS_RECEIVED = 29;

	// Event Field constants
	private static final String STR_EVENT = "event";
	/**
	 * Keys looked up in a parsed ResponseData. Nested values are reached by joining keys with a
	 * dot, for example STR_REPLACES + "." + STR_REPLACING_CALLID gives "replaces.callID".
	 */
	private static final String STR_CALLID = "callID";
	private static final String STR_RESULT = "result";
	private static final String STR_DEST_URI = "destinationUri";
	private static final String STR_DEST_NUMBER = "destinationNumber";
	private static final String STR_ORIGIN_NUMBER = "originatingNumber";
	private static final String STR_ORIGIN_URI = "originatingUri";
	private static final String STR_ORIGINATED_DISPLAYNAME = "originatingDisplayName";
	/**
	 * The wake-up interval in milliseconds from the PAL is kept as a string in expires and parsed
	 * into regExpires. A positive value is passed to the alarm wake lock's release(regExpires).
	 */
	private static final String STR_EXPIRES = "msToWakeup";
	/**
	 * Kept in realexpires. In the REG_EXPIRES_EVT handler a value of "0" forces regExpires to 0,
	 * which reports the account as not registered.
	 */
	private static final String STR_REALEXPIRES = "expires";
	private static final String STR_HOLDING_NUMBER = "holdingNumber";
	private static final String STR_RETRIEVING_NUMBER = "retrievingNumber";
	private static final String STR_REPLACES = "replaces";
	private static final String STR_REPLACING_CALLID = "callID";
	private static final String STR_CAUSE = "cause";
	private static final String STR_TLS_STATUS = "tlsActive";
	private static final String STR_SIPSTATUS = "sipStatus";
	private static final String STR_METHOD = "method";
	private static final String STR_RELATED_TRANSACTION = "relatedTransaction";
	private static final String STR_AUDIO_TX_PAYLOAD = "audioTxPayload";
	private static final String STR_AUDIO_RX_PAYLOAD = "audioRxPayload";
	private static final String STR_WIFI = "wifi";
	private static final String STR_EVT_SERVICEINITIATED = "ServiceInitiated";
	private static final String STR_EVT_RECORDING_ACTIVE = "RecordingActive";
	private static final String STR_EVT_RECORDING_STOPPED = "RecordingStopped";

	private static final String STR_EVT_HOCIS_STATISTICS = "HOCIS_STATISTICS";

	/**
	 * Static flag written only by setCallWaitingStatus.
	 */
	private static boolean bcallWaitingStatus = false;

	// Event Values
	private static final String STR_EVT_INITIATED = "Initiated";
	/**
	 * Compared against ResponseData.event. The switch statements in palResultCallback use these
	 * constants directly as case labels, which works because they are compile-time constant
	 * strings.
	 */
	private static final String STR_EVT_DELIVERED = "Delivered";
	private static final String STR_EVT_ESTABLISHED = "Established";
	private static final String STR_EVT_CONNECTIONCLEARED = "ConnectionCleared";
	private static final String STR_EVT_ORIGINATED = "Originated";
	private static final String STR_EVT_INCOMINGCALL = "IncomingCall";
	private static final String STR_EVT_HELD = "Held";
	private static final String STR_EVT_RETRIEVED = "Retrieved";
	private static final String STR_EVT_TRANSFERRED = "Transferred";
	private static final String STR_EVT_FAILED = "Failed";
	private static final String STR_EVT_REGISTRATION = "RegistrationEvent";
	private static final String STR_EVT_HOCIS_ACTION_CALL_HANDOVER_GSM = "HO_ACTION_CALL_HANDOVER_GSM";
	private static final String STR_EVT_HOCIS_ACTION_MSG = "HO_ACTION_MSG";
	private static final String STR_HOCIS_CALL_STATE_TYPE = "type";
	private static final String STR_HOCIS_CALL_STATE_TEXT = "text";
	private static final String STR_HOCIS_CALL_STATE_TEXT_TYPE = "MSG_FLAG_TEXT";
	private static final String STR_HOCIS_CALL_STATE_LED_TYPE = "MSG_FLAG_LED";
	private static final String STR_EVT_CALLINFO3RDPARTY = "CallInfo3rdParty";
	private static final String STR_EVT_DIGITS_RECEIVED = "DigitsReceived";

	// Method Values
	private static final String STR_METHOD_STOPMONITOR = "stopMonitor";
	/**
	 * Each name is sent as the PalCmd.transaction method and is also matched against
	 * responseData.method when the reply arrives. The sender and the matching case must use the
	 * same constant.
	 */
	private static final String STR_METHOD_MAKECALL = "makeCall";
	private static final String STR_METHOD_CANCELCALL = "cancelCall";
	private static final String STR_METHOD_HOLDCALL = "holdCall";
	private static final String STR_METHOD_RETRIEVECALL = "retrieveCall";
	private static final String STR_METHOD_TRANSFERCALL = "transferCall";
	private static final String STR_METHOD_CLEARCALL = "clearCall";
	private static final String STR_METHOD_ANSWERCALL = "answerCall";
	private static final String STR_METHOD_RECONNECTCALL = "reconnectCall";
	private static final String STR_METHOD_GENERATE_DIGITS = "generateDigits";
	private static final String STR_METHOD_ALTERNATECALL = "alternateCall";
	private static final String STR_METHOD_MONITORCALLS = "monitorCalls";
	private static final String STR_METHOD_CHK_NETWORK_CHANGE = "checkNetworkChange";
	private static final String STR_METHOD_CONFERENCECALL = "conferenceCall";
	private static final String STR_METHOD_START_RECORDINGCALL = "startRecordingCall";
	private static final String STR_METHOD_STOP_RECORDINGCALL = "stopRecordingCall";
	private static final String STR_METHOD_ACCEPTTRANSFER = "acceptTransfer";
	private static final String STR_METHOD_CONSULTATIONCALL = "consultationCall";

	// Cause Values
	private static final String STR_CAUSE_SS_TRANSFER = "singleStepTransfer";
	/**
	 * Causes recognised by handleHangup, which maps each to a numeric code; "busy" becomes 486 and
	 * "Forbidden" becomes 403. Any other text maps to 200.
	 */
	private static final String STR_CAUSE_BUSY = "busy";
	private static final String STR_CAUSE_FORBIDDEN = "Forbidden";
	private static final String STR_CAUSE_NOTFOUND = "404";
	private static final String STR_CAUSE_REQ_TERMINATED = "Request Terminated";
	private static final String STR_CAUSE_PROXY_AUTH_REQUIRED = "Proxy Authentication Required";
	private static final String STR_CAUSE_ANSWER_ELSEWHERE = "Call completed elsewhere";
	private static final String STR_CAUSE_RECORD_CALL_CLEARED = "Recorded call cleared";

	// Result Values
	private static final String STR_RESULT_SUCCESS = "SUCCESS";
	private static final String STR_RESULT_FAILED = "FAILED";
	private static final String STR_RESULT_481 = "481";

	/**
	 * Set from UserInfo.getSipUri when monitoring starts, then reused as monitorUri,
	 * originatingUri and deviceID in later requests. It stays "" until startMonitorCalls gets past
	 * its checks.
	 */
	private String userUri = "";
	/**
	 * Own SIP user part. Holding and retrieving numbers are compared with it after
	 * getUnprefixedNumber to decide pcausedbyME. The B-party logic also compares it with "+" +
	 * myNumber to tell whether the destination is this device.
	 */
	private String myNumber = "";
	/**
	 * Transaction ID of the latest makeCall or consultationCall. Events carrying this ID can
	 * trigger a deferred cancel or a makeCall error, and cancelCall("-1") cancels by this ID.
	 */
	private long makeCallTransId = 0;
	/**
	 * Non-zero while an answer is outstanding, so AnswerCall ignores a second tap. It returns to 0
	 * when an answerCall or acceptTransfer reply with the same ID arrives, or in setflagsNull.
	 */
	private long ans_transId = 0;
	private long cancellingCallTransId = 0;
	private long reconnect_transId = 0;
	/**
	 * Guards alternateCall the same way. If no alternateCall reply with this ID arrives, further
	 * alternates stay blocked until setflagsNull resets it.
	 */
	private long alternate_transId = 0;
	/**
	 * Only a transferCall reply whose transaction ID matches this value is turned into a transfer
	 * result for the engine.
	 */
	private long transferCall_transId = 0;
	private long accpetTransfer_transId = 0;

	/**
	 * Last call ID seen for each event type. handleMessage ignores a repeat of the same event for
	 * the same call, and setflagsNull clears the IDs.
	 */
	private String initiatedID = "";
	private String originatedID = "";
	private String deliveredID = "";
	private String establishedID = "";
	private String connClearedID = "";
	private String heldID = "";
	private String retrievedID = "";
	private String transferredID = "";
	/**
	 * Call ID of the call being cancelled, or "-1" while the pending makeCall has no ID yet.
	 * Initiated, Originated and Delivered events for this ID are swallowed. It is cleared on
	 * ConnectionCleared for the ID, or used as the call ID of the cancelCall reply.
	 */
	private String mCancelCallId = "";
	/**
	 * For a consultative transfer this first holds the held call's ID, with callID_Active holding
	 * the active call.
	 */
	private String callID_Transfer = "";
	private String callID_Active = "";
	/**
	 * transferCall stores the request type here, and palResultCallback sets it back to false on
	 * every reply.
	 */
	private boolean bSingleStepTransfer = true;
	/**
	 * Static, written by checkNetworkChange. The CHK_NW_CHANGE handler reads it to choose between
	 * registered and not registered.
	 */
	private static boolean isNWAwailable = false;
	/**
	 * True only after a successful monitorCalls reply, or after a Registration event that leads to
	 * a stop. It is false again after a failure, a stopMonitor reply or setflagsNull.
	 * voipMonitorPending is true from sending monitorCalls until its reply arrives.
	 */
	private boolean isMonitorStarted = false;
	private boolean voipMonitorPending = false;
	/**
	 * Static. Set when the user cancels before the call has an ID. The first Initiated, Originated
	 * or Delivered event of that makeCall transaction then cancels the real call and clears this
	 * flag.
	 */
	private static boolean bEndInitCall = false;
	/**
	 * The codes below describe registration state, and voipRegStatusCode always holds one of them.
	 * The matching display text goes into voipRegStatusString.
	 */
	static final String VOIP_REG_STATUS_CODE_1 = "status1"; // Not Registered
	static final String VOIP_REG_STATUS_CODE_2 = "status2"; // Registering
	static final String VOIP_REG_STATUS_CODE_3 = "status3"; // Registered
	public static String voipRegStatusCode = VOIP_REG_STATUS_CODE_1; // default
																		// set
																		// to
																		// not
																		// registered
	private static String voipRegStatusString = "";

	/**
	 * While true, the call-state handlers drop every event. It is set by stopMonitorCalls and
	 * cleared by startMonitorCalls, by a stopMonitor reply or by a successful monitor reply in
	 * VoIP mode.
	 */
	private boolean bStopMonitor = false;
	/**
	 * -1 means no stop is outstanding. startMonitorCalls resets it so that a stopMonitor reply
	 * still in flight from an earlier session is ignored.
	 */
	private long stopMonitor_transId = -1;

	private int regExpires = 0;
	private String expires = "";
	private String realexpires = "";
	private String tlsStatus = "";
	/**
	 * Static target of all dispatched events. After shutdown it is null, and handleMessage then
	 * drops every event except MONITOR_VOIP_STOPPED.
	 */
	private static VoipEngine mVoipEngine;

	public static VoipPalEng me = null;

	/**
	 * Fetched again from MobileClientApp before each send, so a null result makes that one request
	 * a no-op.
	 */
	private PalApi sPbx = null;

	/**
	 * One object per callback. palResultCallback fills only the fields that the event needs and
	 * handleMessage reads them. The payload fields stay -1 when the reply carries no payload, and
	 * the two callInfo3rdParty slots are filled only by the CallInfo3rdParty event.
	 */
	private class PalMessage {
		public String pdisplayName = "";
		public String pincomingEvtcallID = "";
		public String preplacingCallID = "";
		public String dtmfDigits = "";
		public String pBPartyPhoneNumber = "";
		public String pincallPhoneNumber = "";
		public int audioTxPayload = -1;
		public int audioRxPayload = -1;
		public CallInfo3rdParty[] callInfo3rdParty = new CallInfo3rdParty[2];
		public String cause = "";
		public boolean pcausedbyME = false;
		public boolean hasVideo = false;
		public String sessionKey = "";
		public String videoPerceivedState = "";
		public long prcvdTransId;

		/**
		 * The ID is reassigned in palResultCallback. startMonitorCalls passes 1 only to carry an
		 * error message.
		 */
		public PalMessage(long recID) {
			prcvdTransId = recID;
		}

		@Override
		public String toString() {
			String prtString = "A=" + pincallPhoneNumber;
			prtString += " B=" + pBPartyPhoneNumber;
			prtString += " callId=" + pincomingEvtcallID;
			prtString += " repl-callId=" + preplacingCallID;
			prtString += " cause=" + cause;
			prtString += " transId=" + prcvdTransId;
			prtString += " video=" + hasVideo;
			return prtString;
		}

	}

	/**
	 * Styling for one of two text lines. The colours are ARGB ints from Color.parseColor and
	 * default to white. text_gravity holds a Gravity constant chosen from the alignment text.
	 */
	public class CallInfo3rdParty {
		public String text = "";
		public int text_color;
		public int text_bgcolor;
		public boolean text_bold;
		public boolean text_italic;
		public boolean text_underline;
		public int text_gravity;
	}

	/**
	 * Starts as not registered. If the PAL service exists, it asks for the device audio codecs,
	 * and the reply goes to LocalPalServiceListener, which stores the codec names.
	 */
	protected VoipPalEng() {
		ClientLog.d(LOG_TAG, "VoipPalEng: created");
		voipRegStatusString = MobileClientApp
				.getInstance()
				.getString(R.string.voip_account_reg_status1);
		voipRegStatusCode = VOIP_REG_STATUS_CODE_1;

		if (MobileClientApp.sPalService != null) {
			LocalPalServiceListener psl = new LocalPalServiceListener();
			MobileClientApp.sPalService.palGetDeviceAudio(psl);
		}
	}

	/**
	 * This method provides an interface for others module to access methods of this class
	 * 
	 * @return instance of this class
	 */
	protected static VoipPalEng getVoipPalEng(VoipEngine mVEngine) {
		// Creates the singleton on the first call only. The engine argument is stored only then,
		// so later calls keep the first engine until shutdown clears both.
		ClientLog.d(LOG_TAG, "getVoipPalEng: ");
		if (me == null) {
			me = new VoipPalEng();
			mVoipEngine = mVEngine;
		}

		return me;
	}

	/**
	 * This method will reset all the flags
	 */
	private void setflagsNull() {
		// Called by stopMonitorCalls after the stop request has been sent. bStopMonitor is not
		// touched, so call events stay blocked until the stop reply or a new start.
		// makeCallTransId, deliveredID and mCancelCallId also keep their values.
		voipMonitorPending = false;
		isMonitorStarted = false;
		regExpires = 0;
		expires = "";
		realexpires = "";

		callID_Transfer = "";
		callID_Active = "";

		initiatedID = "";
		originatedID = "";
		establishedID = "";
		connClearedID = "";
		heldID = "";
		retrievedID = "";
		transferredID = "";
		ans_transId = 0;
		reconnect_transId = 0;
		alternate_transId = 0;
		transferCall_transId = 0;
		accpetTransfer_transId = 0;
		resultErrorCode = "";
	}

	/**
	 * This method will start VOIP engine to monitor incoming VoIP calls
	 */
	public void startMonitorCalls() {
		// Returns quietly if monitoring is already running. The same check is repeated after the
		// network and attach checks.
		if (isMonitorStarted) {
			return;
		}
		ClientLog.d(LOG_TAG, "startMonitorCalls start");
		// Only the error paths post this message. It then carries MONITOR_START_ERROR, and its
		// handler reports not registered together with resultErrorCode.
		Message mst = new Message();
		PalMessage pMmonitorCalls = new PalMessage(1);
		if (!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
			ClientLog.d(LOG_TAG, "startMonitorCalls: No Network");
			mst.obj = pMmonitorCalls;
			mst.what = MONITOR_START_ERROR;
			handlerVoip.sendMessage(mst);
			return;
		}

		if (!MobileClientApp.getAppStateMachine().isAttached()) {
			ClientLog.d(LOG_TAG, "Application NOT attached");
			mst.obj = pMmonitorCalls;
			mst.what = MONITOR_START_ERROR;
			handlerVoip.sendMessage(mst);
			return;
		}

		// A new start makes any stopMonitor reply still outstanding look stale, so
		// palResultCallback ignores it.
		stopMonitor_transId = -1;
		// Blocks a second monitorCalls while the first is still waiting for its reply.
		if (voipMonitorPending) {
			ClientLog.d(LOG_TAG, "startMonitorCalls: Already Started");
			return;

		} else {
			if (isMonitorStarted) {
				ClientLog.d(LOG_TAG,
						"startMonitorCalls: Monitor Available");
				return;
			}
		}

		// Event delivery is re-enabled and the state moves to pending and "registering" before the
		// send, so isVoipMonitorPending reads true until the reply arrives.
		bStopMonitor = false;
		voipMonitorPending = true;
		voipRegStatusString = MobileClientApp
				.getInstance()
				.getString(R.string.voip_account_reg_status2);
		voipRegStatusCode = VOIP_REG_STATUS_CODE_2;

		sPbx = MobileClientApp.getPalApi();
		userUri = UserInfo.getSipUri();
		myNumber = UserInfo.getSipUserFromSipUri();

		// Turns encryption on before monitoring starts if it is enabled in the settings.
		sendEncryptionRequest();

		ClientLog.d(LOG_TAG, "SIP uri: " + userUri);
		// The payload is the monitored URI plus the VOIP stack element. palResultCallback
		// recognises the reply by the "monitorCalls" method and an empty event.
		String strXml = "<monitorUri>" + userUri
				+ "</monitorUri><stack>VOIP</stack>";

		// When the OEM name resource matches this value, the request also asks for third-party
		// call info, which later arrives as CallInfo3rdParty events.
		String oemName = MobileClientApp.getInstance().getString(R.string.oem_name);
		if (oemName.equals("exampleoem")) {
			strXml += "<queryCallInfo3rdParty>true</queryCallInfo3rdParty>";
		}

		// The reply to this request carries an empty event, and the "" case of the monitorCalls
		// branch handles it.
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_MONITORCALLS, strXml),
					VoipPalEng.this);
		}

		// set audio codecs
		ModuleManager moduleManager = ModuleManager.getModuleManager();
		if (moduleManager != null) {
			VoipInterface voipInterface = moduleManager.getVoipInterface();
			if (voipInterface != null)
				voipInterface.setAudioCodec();
		}

		// set default video size
		MobileClientApp.sPalService.palSetDeviceVideo(null, 0, 0, 0, new PalServiceListener());
	}

	/**
	 * This method stops VoIP Engine to monitor incoming VoIP calls and sends
	 * the request to stop monitoring.
	 * 
	 * @return returns true if the stop request was sent
	 */
	protected boolean stopMonitorCalls() {
		// The engine's existing calls are removed and the status is reset to not registered before
		// anything else. So even when monitoring never started and the method returns false, the
		// status and pending flag are cleared.
		ClientLog.d(LOG_TAG, "stopMonitorCalls: STOP");
		if (mVoipEngine != null) {
			mVoipEngine.removeExistingCalls();
		}
		boolean requestSent = false;
		voipMonitorPending = false;
		voipRegStatusString = MobileClientApp
				.getInstance()
				.getString(R.string.voip_account_reg_status1);
		voipRegStatusCode = VOIP_REG_STATUS_CODE_1;
		if (!isMonitorStarted) {
			ClientLog.d(LOG_TAG, "Monitor not Available");
			return false;
		}
		// Blocks call events from now on. The transaction ID is saved so that the matching
		// stopMonitor reply can be told apart from a stale one.
		bStopMonitor = true;
		String strXml = "<monitorUri>" + userUri
				+ "</monitorUri> <stack>VOIP</stack>";

		sPbx = MobileClientApp.getPalApi();
		stopMonitor_transId = Home.getTransactionId();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, stopMonitor_transId, PalCmd
					.transaction(STR_METHOD_STOPMONITOR, strXml),
					VoipPalEng.this);
			requestSent = true;
		}
		// Clears local state right away instead of waiting for the reply. The reply later resets
		// the flags again and posts MONITOR_VOIP_STOPPED.
		setflagsNull();
		return requestSent;
	}

	/**
	 * This Method returns true if VoIP monitor status is registering otherwise returns false
	 * 
	 * @return true if VoIP monitor status is registering
	 */
	public boolean isVoipMonitorPending() {
		return voipMonitorPending;
	}

	public void checkNetworkChange(boolean available) {
		// Called with false, it marks the network down, reports not registered and, if requests
		// are allowed, tells the server. A successful reply to that request posts CHK_NW_CHANGE,
		// which sees the flag false and reports not registered again.
		ClientLog.i(LOG_TAG, "checkNetworkChange nwAvailable="+available+" "+this);
		if (!available) {
			ClientLog.d(LOG_TAG, "Network Not Available ");
			isNWAwailable = false;
			voipRegStatusString = MobileClientApp
					.getInstance()
					.getString(R.string.voip_account_reg_status1);
			voipRegStatusCode = VOIP_REG_STATUS_CODE_1;
			mVoipEngine.handleVoipRegistrationStatus(false, "");

			// send network state change to server
			if (AppUtility.canSendPalRequests()) {
				sPbx = MobileClientApp.getPalApi();
				if (sPbx != null) {
					sPbx.invokeCommand(Home.PAL_USER_ID,
						Home.getTransactionId(),
						PalCmd.transaction(STR_METHOD_CHK_NETWORK_CHANGE),
						VoipPalEng.this);
				}
			}
			return;
		}

		// Called with true, it only marks the network up and asks the PAL service to check the
		// network. It then resets the audio codecs, and the registration status changes only when
		// later events arrive.
		isNWAwailable = true;
		ClientLog.d(LOG_TAG, "checkNetWorkChange: "+available+" engine="+this+" service="+MobileClientApp.sPalService);
		if (MobileClientApp.sPalService != null) {
			MobileClientApp.sPalService.palCheckNetworkChange(new PalServiceListener());
		}

		// set audio codecs
		ModuleManager moduleManager = ModuleManager.getModuleManager();
		if (moduleManager != null) {
			VoipInterface voipInterface = moduleManager.getVoipInterface();
			if (voipInterface != null)
				voipInterface.setAudioCodec();
		}
	}

	/**
	 * This Method return true if VoIP monitor is started otherwise returns
	 * false
	 * 
	 * @return true if VoIP monitor already started
	 */
	public boolean isMonitorStarted() {
		// The result is always the value of isMonitorStarted. A monitor that is only pending
		// returns false, so callers see false until the success reply arrives.
		if (isMonitorStarted || voipMonitorPending) {
			return isMonitorStarted;
		}
		return false;
	}

	/**
	 * This method shuts down VoIP Engine
	 */
	public void shutdown() {
		// Clears the singleton and the engine without sending stopMonitor. The handler then drops
		// every event except MONITOR_VOIP_STOPPED, and the next getVoipPalEng call builds a new
		// instance.
		ClientLog.d(LOG_TAG, " Shutdown ");
		voipRegStatusString = MobileClientApp
				.getInstance()
				.getString(R.string.voip_account_reg_status1);
		voipRegStatusCode = VOIP_REG_STATUS_CODE_1;
		me = null;
		mVoipEngine = null;
	}

	/**
	 * This method sets the call waiting status
	 * 
	 * @param bCallWaitingStatus
	 *            can be set true or false
	 */
	public void setCallWaitingStatus(boolean bCallWaitingStatus) {
		ClientLog.d(LOG_TAG, "setCallWaitingStatus..." + ": "
				+ bCallWaitingStatus);
		bcallWaitingStatus = bCallWaitingStatus;
	}

	/**
	 * This method places outgoing call in VoIP call mode
	 * 
	 * @param terminatingNumber
	 *            represents the terminating number of outgoing call
	 * @param terminatingContactName
	 *            represents the terminating contact name
	 */
	public boolean placeCall(String terminatingNumber,
							 String terminatingContactName, boolean hasVideo, Conference conference) {
		// Refuses unless monitoring has started. The payload adds announceVideo when a video call
		// is asked for, and acceptIncomingVideo when the server has the VIDEO feature. A meeting
		// token is added when a conference is given, and the destination is built as "sip:" +
		// number + "@" + the server domain.
		ClientLog.d(LOG_TAG, "placeCall: " + terminatingNumber + " video=" + hasVideo);
		if (!isMonitorStarted) {
			ClientLog.d(LOG_TAG, "placeCall: Monitor is not Available 1 ");
			return false;
		}

		String strVideoUri = "";
		if (hasVideo) {
			strVideoUri = "<announceVideo>true</announceVideo>";
		}

		String videoSupport = "";
		if (ServerInfo.isServerFeatureAvailable("VIDEO")) {
			videoSupport = "<acceptIncomingVideo>1</acceptIncomingVideo>";
		}

		String strMeeting = "";
		if (conference != null) {
			strMeeting = "<meetingToken>" + conference.getMeeting().getToken() + "</meetingToken>";
		}

		String strXml = "<destinationUri>sip:" + terminatingNumber + "@"
				+ ServerInfo.getDomainName() + "</destinationUri>"
				+ "<originatingUri>" + userUri + "</originatingUri>"
				+ "<restrictCallerID>true</restrictCallerID>"
				+ "<autoOriginate>prompt</autoOriginate>"
				+ strVideoUri
				+ videoSupport
				+ strMeeting
				+ "<stack>VOIP</stack>";
		// Recorded before the PalApi check, so later events and cancelCall("-1") match this
		// transaction even if the method then returns false.
		makeCallTransId = Home.getTransactionId();

		sPbx = MobileClientApp.getPalApi();
		if (sPbx == null) {
			ClientLog.d(LOG_TAG, "placeCall: PAL API not available");
			return false;
		}
		// Requests the device video settings before sending the call. The method returns true only
		// once makeCall has been invoked.
		MobileClientApp.sPalService.palGetDeviceVideo(new PalServiceListener());
		sPbx.invokeCommand(Home.PAL_USER_ID,
				makeCallTransId, PalCmd.transaction(
						STR_METHOD_MAKECALL, strXml), VoipPalEng.this);

		return true;
	}

	/**
	 * This method places a consultation call in VoIP call mode
	 * 
	 * @param terminatingNumber
	 *            represents the terminating number of outgoing call
	 */
	public boolean consultationCall(String terminatingNumber, String callID) {
		// Overwrites makeCallTransId, so a following cancelCall("-1") or makeCall error refers to
		// the consultation call. It returns true after the monitor check even if no PalApi was
		// available to send it.
		ClientLog.d(LOG_TAG, "consultation Call: Destination number: "
				+ terminatingNumber);
		if (!isMonitorStarted) {
			ClientLog.d(LOG_TAG,
					"consultationCall: Monitor is not Available 1 ");
			return false;
		}

		String strXml = "<callID>" + callID + "</callID>" + "<destinationUri>sip:"
				+ terminatingNumber + "@" + ServerInfo.getDomainName()
				+ "</destinationUri>" + "<stack>VOIP</stack>";
		makeCallTransId = Home.getTransactionId();

		sPbx = MobileClientApp.getPalApi();

		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, makeCallTransId, PalCmd
					.transaction(STR_METHOD_CONSULTATIONCALL, strXml),
					VoipPalEng.this);
		}
		return true;
	}

	/**
	 * This method answers a ringing call. The active call, if given, is held.
	 * 
	 * @param cID
	 *            represents the call ID
	 * @param activeCallId
	 *            represents the Call ID
	 * @param withVideo
	 */
	public void AnswerCall(String cID, String activeCallId, boolean withVideo) {
		// Ignored while an earlier answer is still waiting for its reply. If an active call ID is
		// given, callToBeHeld asks the server to hold that call as part of the answer.
		ClientLog.d(LOG_TAG, "answerCall: CID" + cID
				+ ", Activecall CID: " + activeCallId + " withVideo=" + withVideo);

		if (ans_transId != 0) {
			ClientLog.d(LOG_TAG, "answerCall:Already Answered");
			return;
		}

		String strXml = "<callID>" + cID + "</callID>";
		strXml += "<deviceID>" + userUri + "</deviceID>";
		if (activeCallId != null) {
			strXml += "<callToBeHeld>" + activeCallId + "</callToBeHeld>";
		}

		// If the server has VIDEO, announceVideo follows withVideo and acceptIncomingVideo is "1".
		// Without VIDEO, announceVideo is "false" and acceptIncomingVideo is also "false".
		String announceVideo = "false";
		String acceptIncomingVideo = "1";
		if (ServerInfo.isServerFeatureAvailable("VIDEO")) {
			if (withVideo) {
				announceVideo = "true";
			}
		} else {
			acceptIncomingVideo = "false";
		}
		strXml += "<announceVideo>" + announceVideo + "</announceVideo>";
		strXml += "<acceptIncomingVideo>" + acceptIncomingVideo + "</acceptIncomingVideo>";
		strXml += "<stack>VOIP</stack>";

		sPbx = MobileClientApp.getPalApi();
		// Set before sending. Only an answerCall or acceptTransfer reply with this ID resets it.
		ans_transId = Home.getTransactionId();

		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, ans_transId,
					PalCmd.transaction(STR_METHOD_ANSWERCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This function would hangup the call with the SIP status matching the reason.
	 * 
	 * @param callid
	 * @param reason
	 */
	public void hungupCall(String callid, VoipEngine.Reason reason) {
		ClientLog.d(LOG_TAG, "hungupCall: CID" + callid
				+ ", Reason: " + reason);
		String strXml = "";
		// Each reason adds a SIP status to the clearCall request. DECLINED sends "603 Decline",
		// BUSY_HERE sends "486 Busy Here", and NORMAL sends none. The call ends in the UI when the
		// ConnectionCleared event returns.
		if (reason == VoipEngine.Reason.NORMAL) {
			strXml = "<callID>" + callid + "</callID>"
					+ "<stack>VOIP</stack>";
		} else if (reason == VoipEngine.Reason.CALL_LIMIT_REACHED) {
			strXml = "<callID>" + callid + "</callID>"
					+ "<sipStatus>480 call limit reached</sipStatus><stack>VOIP</stack>";
		} else if (reason == VoipEngine.Reason.DECLINED) {
			strXml = "<callID>" + callid + "</callID>"
					+ "<sipStatus>603 Decline</sipStatus><stack>VOIP</stack>";
		} else if (reason == VoipEngine.Reason.TEMP_UNAVAILABLE) {
			strXml = "<callID>" + callid + "</callID>"
					+ "<sipStatus>480 Temporarily unavailable</sipStatus><stack>VOIP</stack>";
		} else if (reason == VoipEngine.Reason.BUSY_HERE) {
			strXml = "<callID>" + callid + "</callID>"
					+ "<sipStatus>486 Busy Here</sipStatus><stack>VOIP</stack>";
		} else {
			ClientLog.e(LOG_TAG, "hungupCall: unknown reason. cid="+callid+" reason="+reason.toString());
		}

		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_CLEARCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This function cancels a call. The call ID "-1" cancels the pending makeCall transaction.
	 * 
	 * @param callid
	 */
	public void cancelCall(String callid) {
		ClientLog.d(LOG_TAG, "cancelCall: CID" + callid);

		String strXml = null;

		// "-1" means the outgoing call has no call ID yet, so the CSTA cancel names the makeCall
		// transaction instead. bEndInitCall then makes the first Initiated, Originated or
		// Delivered event of that transaction cancel the real call. For example, cancelCall("-1")
		// followed by Originated for call X calls cancelCall(X) and sets mCancelCallId to X.
		if (callid.equals("-1")) {
			bEndInitCall = true;
			cancellingCallTransId = makeCallTransId;
			strXml = "<transactionID>" + makeCallTransId + "</transactionID>"
					+ "<deviceID>" + userUri + "</deviceID>"
					+ "<stack>CSTA</stack>";
		} else {
			strXml = "<callID>" + callid + "</callID>" + "<deviceID>"
					+ userUri + "</deviceID>" + "<stack>VOIP</stack>";
		}

		// Stored for both forms. Events for this ID are swallowed, and a cancelCall reply that
		// lacks a callID falls back to it.
		mCancelCallId = callid;

		sPbx = MobileClientApp.getPalApi();
		if (strXml != null && sPbx != null) {

			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_CANCELCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method sends the reconnect request for the active and the held call.
	 * 
	 * @param activeCCID
	 *            represents the active call CID
	 * @param heldCID
	 *            represents the held call CID
	 */
	public void reconnectCall(String activeCCID, String heldCID) {
		ClientLog.d(LOG_TAG, "Reconnect Call: active CID: " + activeCCID
				+ " ,held CId: " + heldCID);

		String strXml = "<callID>" + activeCCID + "</callID>"
				+ "<heldCall>" + heldCID + "</heldCall>"
				+ "<stack>VOIP</stack>";
		// Stored only so that the matching reply resets it. reconnectCall itself does not check
		// it.
		reconnect_transId = Home.getTransactionId();

		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, reconnect_transId,
					PalCmd.transaction(STR_METHOD_RECONNECTCALL, strXml),
					VoipPalEng.this);
		}

	}

	/**
	 * This method is used for putting both incoming and outgoing call in hold
	 * state. Any call in progress state can be put on hold.
	 * 
	 * @param activeCallId
	 *            represents the call ID
	 */
	public void holdCall(String activeCallId) {
		ClientLog.d(LOG_TAG, "holdCall: CID" + activeCallId);

		// The result comes back as a Held event, which becomes HELD_EVT and handleHold, with
		// pcausedbyME set when the holding number equals myNumber.
		String strXml = "<callID>" + activeCallId + "</callID>"
				+ "<stack>VOIP</stack>";

		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_HOLDCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method would retrieve a held Call.
	 * 
	 * @param heldCallId
	 *            represents the held call ID
	 */
	public void unHoldCall(String heldCallId) {
		ClientLog.d(LOG_TAG, "unHoldCall: CID" + heldCallId);

		// The result comes back as a Retrieved event, which handleResume forwards with the
		// retrieved-by-me flag.
		String strXml = "<callID>" + heldCallId + "</callID>"
				+ "<stack>VOIP</stack>";
		sPbx = MobileClientApp.getPalApi();

		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_RETRIEVECALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method would send the entered digits to the called party
	 * 
	 * @param cID
	 *            represents the call ID
	 * @param keyNum
	 *            represents the digits to send
	 */
	public void sendDTMF(String cID, String keyNum) {
		ClientLog.d(LOG_TAG, "sendDTMF: CID" + cID + ", Digit = "
				+ keyNum);

		// keyNum goes into the digits element as it is, so several digits can be sent in one
		// request.
		String strXml = "<callID>" + cID + "</callID>" + "<digits>" + keyNum
				+ "</digits>" + "<stack>VOIP</stack>";

		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_GENERATE_DIGITS, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method will make transfer for both call held and call not held
	 * 
	 * @param callId
	 *            represents active call ID
	 * @param number
	 *            represents the phone number, or the held call ID for a transfer that is not single step
	 */
	public void transferCall(String callId, String number, boolean isSingleStepTransfer) {
		ClientLog.d(LOG_TAG, "TransferCall CID: " + callId
				+ ", destination = " + number + ", Is Single step transfer: " + isSingleStepTransfer);
		// In a single-step transfer, number is a dialled number put into a SIP URI. Otherwise
		// number is the held call's ID, and the active call is remembered in callID_Active.
		callID_Transfer = callId;
		bSingleStepTransfer = isSingleStepTransfer;
		String strXml;
		if (isSingleStepTransfer) {
			strXml = "<callID>" + callId + "</callID>" + "<destinationUri>sip:" + number + "@"
					   + ServerInfo.getDomainName()	+ "</destinationUri>" + "<stack>VOIP</stack>";
		}
		else {
			callID_Transfer = number;
			callID_Active = callId;
			strXml = "<callID>" + callId + "</callID>"
				+ "<heldCall>" + number + "</heldCall>"
				+ "<stack>VOIP</stack>";
		}

		// Only the transferCall reply with this ID is passed on as TRANSFER_RESULT to
		// handleTransferred.
		transferCall_transId = Home.getTransactionId();
		sPbx = MobileClientApp.getPalApi();

		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, transferCall_transId,
					PalCmd.transaction(STR_METHOD_TRANSFERCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method will accept the received transfer
	 * 
	 * @param ccid
	 */
	public void acceptTransfer(String ccid) {

		ClientLog.d(LOG_TAG, "Accept Transfer cid :" + ccid);

		// The reply's events go through the acceptTransfer branch of palResultCallback, which
		// handles Established, cleared, held, retrieved, transferred and handover events.
		String strXml = "<callID>" + ccid + "</callID>" + "<stack>VOIP</stack>";

		sPbx = MobileClientApp.getPalApi();
		accpetTransfer_transId = Home.getTransactionId();

		if (sPbx != null) {

			sPbx.invokeCommand(Home.PAL_USER_ID, accpetTransfer_transId,
					PalCmd.transaction(STR_METHOD_ACCEPTTRANSFER, strXml),
					VoipPalEng.this);
		}

	}

	/**
	 * This method would make the action of alternate call. Alternate is swapping
	 * between the active call and the held call
	 * 
	 * @param activeCID
	 *            represents the active call CID
	 * @param heldCID
	 *            represents the held call CID
	 */
	public void alternateCall(String activeCID, String heldCID) {
		ClientLog.d(LOG_TAG, "Alternate Call: active CID: " + activeCID
				+ " ,held CId: " + heldCID);
		// Refuses a second alternate until the reply to the first clears alternate_transId.
		if (alternate_transId != 0) {
			ClientLog.d(LOG_TAG, "alternateCall: Request sent already");
			return;
		}

		String strXml = "<callID>" + activeCID + "</callID>"
				+ "<heldCall>" + heldCID + "</heldCall>"
				+ "<stack>VOIP</stack>";
		alternate_transId = Home.getTransactionId();

		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID,
					alternate_transId, PalCmd.transaction(
							STR_METHOD_ALTERNATECALL, strXml), VoipPalEng.this);
		}
	}

	/**
	 * This method mutes or un-mutes the call
	 * 
	 * @param cID
	 *            represents the call ID
	 * @param isMute
	 *            represents whether the call should be muted or un-muted
	 */
	public void muteCall(String cID, boolean isMute) {
		ClientLog.d(LOG_TAG, "muteCall:  " + isMute);

		// String concatenation writes the boolean as "true" or "false" in the mute element.
		String strXml = "<callID>" + cID + "</callID>" + "<mute>" + isMute
				+ "</mute>" + "<stack>VOIP</stack>";

		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction("muteCall", strXml),
					VoipPalEng.this);
			
		}
	}

	/**
	 * This method combines two different numbers. This adds a third party to a call.
	 * 
	 * @param activeCallId
	 *            represents the active call ID
	 * @param heldCallId
	 *            represents the held call ID
	 */

	public void conferenceCall(String activeCallId, String heldCallId, String destUri) {

		// Only the three-party form (destUri null) fills in the active and held call IDs. A
		// SUCCESS reply posts CONFERENCE_CALL, which calls the engine's conference-success
		// handler.
		String strXml="";
		ClientLog.d(LOG_TAG, "conferenceCall: Cid = " + activeCallId
				+ ", HeldCid = " + heldCallId + ", destinationURI " + destUri);
		// Three party
		if (destUri == null) {
			strXml = "<callID>" + activeCallId + "</callID>"
					+ "<heldCall>" + heldCallId + "</heldCall>";
		}
		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_CONFERENCECALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method will start the recording of the call
	 * @param cid represents the call ID
	 *
	 */
	public void startRecord(String cid) {

		ClientLog.d(LOG_TAG, "Start record:");
		// Recording state arrives as RecordingActive and RecordingStopped events on the
		// startRecordingCall method. Monitor events related to a startRecordingCall transaction
		// are ignored so they are not dispatched twice.
		String strXml = "<callID>" + cid + "</callID>" + "<stack>VOIP</stack>";
		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_START_RECORDINGCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method will stop the recording of the call
	 * @param cid represents the call ID
	 * 
	 */
	protected void stopRecord(String cid) {
		ClientLog.d(LOG_TAG, "Stop record:  ");
		// A SUCCESS reply posts RECORDCALL_STOPPED, which the handler only logs. The recording is
		// reported as ended through RecordingStopped on the start transaction.
		String strXml = "<callID>" + cid + "</callID>" + "<stack>VOIP</stack>";
		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction(STR_METHOD_STOP_RECORDINGCALL, strXml),
					VoipPalEng.this);
		}
	}

	/**
	 * This method deflects the call with the given CID to the voice mail
	 * 
	 */
	protected void sendVoiceMailReq(String cid) {
		ClientLog.d(LOG_TAG, "sendVoiceMailReq... ");
		// Deflects the call to the voicemail user at the server domain. The "deflectCall" method
		// has no case in palResultCallback, so its reply reaches the default branch and is only
		// logged.
		String strXml = "<callID>" + cid + "</callID>"
				+ "<destinationUri>sip:voicemail@" + ServerInfo.getDomainName()
				+ "</destinationUri><stack>VOIP</stack>";
		sPbx = MobileClientApp.getPalApi();
		if (sPbx != null) {
			sPbx.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction("deflectCall", strXml), VoipPalEng.this);
		}
	}

	/**
	 * fires out going call initiated Event
	 * 
	 * @param callId
	 *            represents the CID that is passed
	 */
	protected void outgoingCallInitated(String callId) {
		ClientLog.d(LOG_TAG, "outgoingCallInitated CID: " + callId);
		// Like the other call-state handlers, it drops the event while a stop is in progress and
		// does nothing when the engine is null.
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}
		if (mVoipEngine != null) {
			mVoipEngine.handleCallInitiated(callId);
		}
	}

	/**
	 * fires outgoing originated
	 * 
	 * @param callId
	 *            represents the CID that is passed
	 * @param replaceCallID
	 *            represents the CID that is being transferred
	 */
	protected void outgoingCallOriginated(String callId, String replaceCallID, String phoneNumber, String sessionKey) {
		ClientLog.d(LOG_TAG, "outgoingCallOriginated CID: " + callId + " sessionKey="+sessionKey);
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}
		// a replaced call ID marks an incoming transfer
		if (replaceCallID != null && !replaceCallID.equals("")) {
			if (mVoipEngine != null) {
				mVoipEngine.handleVoipinComingTransfer(callId, replaceCallID, phoneNumber, sessionKey);
			}
		} else {
			if (mVoipEngine != null) {
				mVoipEngine.handleCallInitiated(callId);
			}
		}
	}

	/**
	 * fires Event for out going call
	 * 
	 * @param callId
	 *            represents the CID is passed
	 */
	protected void outgoingCallDelivered(String callId) {
		ClientLog.d(LOG_TAG, "outgoingCallDelivered CID: " + callId);
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}
		// Delivered means the far end is ringing, so the engine starts ringback.
		if (mVoipEngine != null) {
			mVoipEngine.handleRingback(callId);
		}
	}

	/**
	 * fires incoming call Event
	 * 
	 * @param callId
	 *            represents the CID is passed
	 * @param phoneNumber
	 *            represents the phone number that is passed
	 * @param mdisplayName
	 *            represents the name that is passed
	 * @param replaceCallId
	 */
	protected void handleIncomingCall(String callId, String phoneNumber,
			String mdisplayName, String replaceCallId, boolean hasVideo, String sessionKey) {
		ClientLog.d(LOG_TAG, "handleIncomingCall CID: " + callId);
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}

		// A null display name becomes "". A non-empty replaced call ID sends the call to the
		// engine's in-transfer path instead of showing a normal incoming VOIP call.
		String displayName = "";
		if (mdisplayName != null) {
			displayName = mdisplayName;
		}
		if (replaceCallId != null && replaceCallId.length() > 0) {
			if (mVoipEngine != null) {
				mVoipEngine.inCallAnsweredForInTransfer(callId, phoneNumber,
						replaceCallId);
			}
		} else {
			if (mVoipEngine != null) {
				mVoipEngine.handleIncomingCall(callId, phoneNumber,
						displayName, CallConnection.CallType.VOIP, hasVideo, sessionKey);
			}
		}
	}

	/**
	 * fires call info 3rd party Event
	 *
	 * @param callInfo
	 */
	protected void handleCallInfo3rdParty(PalMessage callInfo) {
		if (mVoipEngine != null) {
			// Passes both slots; palResultCallback fills each of them for every CallInfo3rdParty
			// event.
			mVoipEngine.handleCallInfo3rdParty(callInfo.callInfo3rdParty[0], callInfo.callInfo3rdParty[1]);
		}
	}

	/**
	 * fires DigitsReceived Event
	 *
	 * @param callInfo
	 */
	protected void handleDigitsReceived(PalMessage callInfo) {
		if (mVoipEngine != null) {
			mVoipEngine.handleDigitsReceived(callInfo.dtmfDigits);
		}
	}

	/**
	 * fires outgoing/incoming call established Event
	 * 
	 * @param cID
	 *            represents the CID is passed
	 */
	protected void handleCallConnected(String cID, boolean hasVideo, String perceivedVideoState, String sessionKey) {
		ClientLog.d(LOG_TAG, "handleCallConnected cid=" + cID+" hasVideo="+hasVideo);
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}
		// Called for every Established event, including repeats for the same call, so later video
		// or session changes still reach the engine.
		if (mVoipEngine != null) {
			mVoipEngine.handleCallConnected(cID, hasVideo, perceivedVideoState, sessionKey);
		}
	}

	/**
	 * Handles HandOver action on established state of call
	 */
	protected void handleHandover() {
		ClientLog.d(LOG_TAG, "handleHandover...");
		// Returns during a conference without telling the dialer. With no engine at all, the
		// dialer is still asked to fetch the call from the office phone.
		if (mVoipEngine != null) {
			// Handover not supported when in conference
			if (mVoipEngine.isInConference()) {
				return;
			}
			mVoipEngine.handleHandover();
		}
		ModuleManager moduleManager = ModuleManager.getModuleManager();
		if (moduleManager != null) {
			DialerInterface dialerInterface = moduleManager.getDialerInterface();
			if (dialerInterface != null) {
				dialerInterface.getCallFromOfficePhone();
			}
		}
	}

	/**
	 * Handles call failure
	 * 
	 * @param cID
	 *            represents the CID that is failed
	 */
	protected void callFailed(String cID) {
		// Every makeCall error is reported with code 481, whatever the failure was.
		int reasonCode = 481;
		ClientLog.d(LOG_TAG, "callFailed CID: " + cID + ", Reason: "
				+ reasonCode);
		if (mVoipEngine != null) {
			mVoipEngine.handleHangup(cID, reasonCode);
		}

	}

	/**
	 * This method performs Hangup action on any call. Hanging of 
	 * incoming and outgoing calls are performed
	 * @param cID
	 *            represents the call ID
	 * @param reason
	 */
	protected void handleHangup(String cID, String reason) {
		ClientLog.d(LOG_TAG, "handleHangup CID: " + cID + ", cause: "
				+ reason);
		// Maps the cause text to a code: "busy" or "Busy Here" gives 486, "Forbidden" 403, "404"
		// 404, "Request Terminated" 487, "Proxy Authentication Required" 407 and "Call completed
		// elsewhere" 700. Any other text, including an empty cause, gives 200. reason must not be
		// null.
		int reasonCode = 200;
		if (reason.equals(STR_CAUSE_BUSY) || reason.equals("Busy Here")) {
			reasonCode = 486;
		} else if (reason.equals(STR_CAUSE_FORBIDDEN)) {
			reasonCode = 403;
		} else if (reason.equals(STR_CAUSE_NOTFOUND)) {
			reasonCode = 404;
		} else if (reason.equals(STR_CAUSE_REQ_TERMINATED)) {
			reasonCode = 487;
		} else if (reason.equals(STR_CAUSE_PROXY_AUTH_REQUIRED)) {
			reasonCode = 407;
		} else if (reason.equals(STR_CAUSE_ANSWER_ELSEWHERE)) {
			reasonCode = 700;
		} else {
			reasonCode = 200;
		}

		if (mVoipEngine != null) {
			mVoipEngine.handleHangup(cID, reasonCode);
		}
		// Commits the collected statistics on every hangup. The HOCIS_STATISTICS events fill them
		// through RssiStatistics.enter.
		RssiStatistics.commit();

	}

	/**
	 * This method handles the result of a transfer
	 * 
	 * @param reason
	 */
	protected void handleTransferred(String reason) {
		// An empty cause means success, 200. Otherwise the cause must be numeric, such as "486",
		// because it is parsed as an int. The transferCall reply only ever sets it to one of its
		// listed codes.
		int reasonCode = 200;
		if (reason != null && !reason.equals("")) {
			reasonCode = Integer.parseInt(reason.toString());
		}
		mVoipEngine.handleCallTransferred(reasonCode);
	}

	/**
	 * This method performs hold action on any call
	 * 
	 * @param cID
	 *            represents the CID that need to hold
	 * @param bHeldByMe
	 */
	protected void handleHold(String cID, boolean bHeldByMe) {
		// bHeldByMe comes from comparing the holding number with myNumber, so the engine can tell
		// a local hold from a remote one.
		ClientLog.d(LOG_TAG, "handleHold CID: " + cID + ", isHeldByME: "
				+ bHeldByMe);
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}
		if (mVoipEngine != null) {
			mVoipEngine.handleCallHeld(cID, bHeldByMe);
		}

	}

	/**
	 * This method perform Resume action on any held call
	 * 
	 * @param cID
	 *            represents the CID that need to held call
	 * @param bRetrivedByMe
	 */
	protected void handleResume(String cID, boolean bRetrivedByMe) {
		ClientLog.d(LOG_TAG, "handleResume CID: " + cID
				+ ", RetrievedBYMe: " + bRetrivedByMe);
		if (bStopMonitor) {
			ClientLog
					.d(LOG_TAG,
							"No events are allowed after Monitor Stopped");
			return;
		}
		if (mVoipEngine != null) {
			mVoipEngine.handleRetrieved(cID, bRetrivedByMe, CallConnection.CallType.VOIP);
		}
	}

	protected void handleConferenceSuccess() {
		ClientLog.d(LOG_TAG, "handleConferenceSuccess...");
		// The engine is used without a null check here. handleMessage has already returned when it
		// is null.
		mVoipEngine.handleVoipConferenceSuccess();
	}

	private void recordingCallStarted(String cId) {
		ClientLog.d(LOG_TAG, "recordingCallStarted...");
		mVoipEngine.handleRecordingStarted(cId);
	}

	private void recordingCallCleared(String cId) {
		ClientLog.d(LOG_TAG, "recordingCallCleared...");
		mVoipEngine.handleRecordingCleared(cId);
	}

	/*
	 * Handler to process all the messages received. Depending on the cause
	 * different UI changes will take place
	 */
	private Handler handlerVoip = new Handler() {
		// Runs on the Looper of the thread that created this instance. palResultCallback only
		// posts messages, so every call-state change reaches the engine here, one at a time.
		@Override
		public synchronized void handleMessage(Message msg) {
			int event = msg.what;
			PalMessage pm = (PalMessage) msg.obj;

			// After shutdown only the stop message is processed, so the registration status can
			// still go back to not registered.
			if (mVoipEngine == null && event != MONITOR_VOIP_STOPPED) {
				return;
			}

			ClientLog.i(LOG_TAG, "VoipPalEng::handleMessage: Event="+event);
			switch (event) {
			case INITIATED_EVT:
				// Repeats of Initiated for the same call are dropped. The same pattern guards
				// Originated and Delivered.
				if (!initiatedID.equals(pm.pincomingEvtcallID)) {
					initiatedID = pm.pincomingEvtcallID;

					// A cancel was requested before the call had an ID. If this event belongs to
					// that makeCall transaction, the real call is cancelled now and the event is
					// not forwarded.
					if (bEndInitCall
							&& makeCallTransId == pm.prcvdTransId) {
						cancelCall(pm.pincomingEvtcallID);
						mCancelCallId = pm.pincomingEvtcallID;
						bEndInitCall = false;
						break;
					}
					// Events for a call that is already being cancelled do not reach the engine.
					if (mCancelCallId.equals(pm.pincomingEvtcallID)) {
						break;
					}

					outgoingCallInitated(pm.pincomingEvtcallID);
				}
				break;

			case ORIGINATED_EVT:
				// ORIGINATED_EVT is also posted for Transferred events with a new call. Then
				// pincomingEvtcallID is the new call and preplacingCallID is the old one.
				ClientLog.d(LOG_TAG, "EndInitCall = " + bEndInitCall);
				if (!originatedID.equals(pm.pincomingEvtcallID)) {

					originatedID = pm.pincomingEvtcallID;

					if (bEndInitCall
							&& makeCallTransId == pm.prcvdTransId) {
						cancelCall(pm.pincomingEvtcallID);
						mCancelCallId = pm.pincomingEvtcallID;
						bEndInitCall = false;
						break;
					}
					if (mCancelCallId.equals(pm.pincomingEvtcallID)) {
						break;
					}

					outgoingCallOriginated(pm.pincomingEvtcallID, pm.preplacingCallID, pm.pBPartyPhoneNumber, pm.sessionKey);
				}
				break;

			case DELIVERED_EVT:
				if (!deliveredID.equals(pm.pincomingEvtcallID)) {

					deliveredID = pm.pincomingEvtcallID;

					if (bEndInitCall
							&& makeCallTransId == pm.prcvdTransId) {
						cancelCall(pm.pincomingEvtcallID);
						mCancelCallId = pm.pincomingEvtcallID;
						bEndInitCall = false;
						break;
					}
					if (mCancelCallId.equals(pm.pincomingEvtcallID)) {
						break;
					}

					outgoingCallDelivered(pm.pincomingEvtcallID);
				}
				break;

			// Only the remembered ID is updated. Unlike the events above, Established is forwarded
			// even when repeated.
			case ESTABLISHED_EVT:
				if (!establishedID.equals(pm.pincomingEvtcallID)) {
					establishedID = pm.pincomingEvtcallID;
				}
				handleCallConnected(establishedID, pm.hasVideo, pm.videoPerceivedState, pm.sessionKey);
				break;

			case CONNECTIONCLEARED_EVT:
				// Each call is hung up once. The cancel marker is cleared once its call has been
				// cleared, so it cannot swallow events of a later call.
				if (!connClearedID.equals(pm.pincomingEvtcallID)) {
					connClearedID = pm.pincomingEvtcallID;
					handleHangup(pm.pincomingEvtcallID, pm.cause);
					if (mCancelCallId.equals(pm.pincomingEvtcallID)) {
						mCancelCallId = "";
					}
				}
				break;

			// Incoming calls are not deduplicated. palResultCallback already drops IncomingCall
			// events that carry replaces.
			case INCOMINGCALL_EVT:
				handleIncomingCall(pm.pincomingEvtcallID,
						pm.pincallPhoneNumber, pm.pdisplayName,
						pm.preplacingCallID, pm.hasVideo, pm.sessionKey);
				break;

			case HELD_EVT:
				handleHold(pm.pincomingEvtcallID, pm.pcausedbyME);
				break;

			case RETRIEVED_EVT:
				handleResume(pm.pincomingEvtcallID, pm.pcausedbyME);
				break;

			// Only updates bookkeeping. The engine learns the transfer outcome through
			// TRANSFER_RESULT or through ORIGINATED_EVT for the new call.
			case TRANSFERRED_EVT:
				if (!transferredID.equals(pm.pincomingEvtcallID)) {
					transferredID = pm.pincomingEvtcallID;
					if (heldID.equals(pm.pincomingEvtcallID)) {
						heldID = "";
					}
				}
				break;

			case TRANSFER_CAUSE:
				ClientLog.d(LOG_TAG, "Hangup call CID: " + callID_Active);
				handleHangup(callID_Active, pm.cause);
				break;

			case SINGLESTEPTRANSFER_CAUSE:
				ClientLog
						.d(LOG_TAG, "Hangup call CID: "
								+ pm.pincomingEvtcallID);
				handleHangup(pm.pincomingEvtcallID, pm.cause);
				break;

			case CONNECTIONERROR_EVT:
				ClientLog.d(LOG_TAG,
						"Connection Error Hangup call CID: -1");
				if (makeCallTransId == pm.prcvdTransId && mVoipEngine != null) {
					if (mVoipEngine.isCallDialing()) {
						handleHangup("-1", pm.cause);
					}
				}
				break;

			// Acts only on the current makeCall transaction. While still dialing there is no call
			// ID, so "-1" is reported; otherwise the event's call ID is used. Both use code 481.
			case MAKECALLERROR_EVT:
				ClientLog.d(LOG_TAG, "MakeCall Error. CID: -1");
				if (makeCallTransId == pm.prcvdTransId) {
					if (mVoipEngine != null) {
						if (mVoipEngine.isCallDialing()) {
							callFailed("-1");
							break;
						}
					}
					callFailed(pm.pincomingEvtcallID);
				}
				break;

			// Marks the account registered and parses regExpires from the stored wake-up interval.
			// With a positive value the wake lock is released with that timeout, otherwise
			// plainly.
			case MONITOR_VOIP_STARTED:
				ClientLog.d(LOG_TAG, "Voip Monitor Started");
				voipRegStatusString = MobileClientApp
						.getInstance()
						.getString(R.string.voip_account_reg_status3);
				voipRegStatusCode = VOIP_REG_STATUS_CODE_3;

				if (expires != null && !expires.equals("")) {
					regExpires = Integer.parseInt(expires);
				} else {
					regExpires = 0;
				}
				ClientLog.d(LOG_TAG, "Voip Regitration expires: "
						+ regExpires);

				if (MobileClientService.getAlarmWakeLock() != null) {
					if (regExpires > 0) {
						ClientLog.d(LOG_TAG,
								"Calling WL release(regExpires)");
						MobileClientService.getAlarmWakeLock().release(
								regExpires);
					} else {
						ClientLog.d(LOG_TAG, "Calling WL release()");
						MobileClientService.getAlarmWakeLock().release();
					}
				}
				// Only "true" or "false" updates the TLS setting. An empty or missing tlsActive
				// leaves it as it was.
				if (tlsStatus.equals("true")) {
					SettingsView.setTLSStatus(true);
				} else if (tlsStatus.equals("false")) {
					SettingsView.setTLSStatus(false);
				}
				ClientLog.d(LOG_TAG, "Voip Regitration tlsActive: "
						+ tlsStatus);
				if (mVoipEngine != null) {
					mVoipEngine.handleVoipRegistrationStatus(true, "");
				}
				break;

			case MONITOR_VOIP_STOPPED:
				ClientLog.d(LOG_TAG, "Voip Monitor Stopped");

				// A non-empty error code is appended to the not-registered text, for example
				// "(FAILED)". The code is also passed on to the engine.
				if (!resultErrorCode.equals("")) {
					voipRegStatusString = MobileClientApp
							.getInstance()
							.getString(R.string.voip_account_reg_status1)
							+ "(" + resultErrorCode + ")";
				} else {
					voipRegStatusString = MobileClientApp
							.getInstance()
							.getString(R.string.voip_account_reg_status1);
				}

				voipRegStatusCode = VOIP_REG_STATUS_CODE_1;

				if (MobileClientService.getAlarmWakeLock() != null) {
					ClientLog.d(LOG_TAG, "Calling WL release()");
					MobileClientService.getAlarmWakeLock().release();
				}

				if (mVoipEngine != null) {
					mVoipEngine.handleVoipRegistrationStatus(false,
							resultErrorCode);
				}
				// Tells the VoIP interface that monitoring has ended, after the status and wake
				// lock have been updated.
				ModuleManager.getModuleManager().getVoipInterface().voipMonitorStopped();
				break;

			case REG_EXPIRES_EVT:
				// Starts from 0, and a non-numeric interval is logged and kept at 0. A real expiry
				// of "0" also forces 0. Registration is reported only when an alarm wake lock
				// exists and regExpires > 0; without a wake lock the status is not changed at all.
				regExpires = 0;
				if (expires != null && !expires.equals("")) {
					try {
						regExpires = Integer.parseInt(expires);
					} catch (NumberFormatException nfe) {
						ClientLog.e(LOG_TAG, "handleMessage REG_EXPIRES_EVT: invalid number " + expires);
					}
				}
				if (realexpires != null & realexpires.equals("0")) {
					regExpires = 0;
				}

				ClientLog.d(LOG_TAG, "Voip Regitration expires: "
						+ regExpires);

				if (tlsStatus.equals("true")) {
					SettingsView.setTLSStatus(true);
				} else if (tlsStatus.equals("false")) {
					SettingsView.setTLSStatus(false);
				}
				ClientLog.d(LOG_TAG, "Voip Regitration tlsActive: "
						+ tlsStatus);

				if (MobileClientService.getAlarmWakeLock() != null) {
					if (regExpires > 0) {
						ClientLog.d(LOG_TAG,
								"Calling WL release(regExpires)");
						MobileClientService.getAlarmWakeLock().release(
								regExpires);
						voipRegStatusString = MobileClientApp
								.getInstance()
								.getString(R.string.voip_account_reg_status3);
						voipRegStatusCode = VOIP_REG_STATUS_CODE_3;

						if (mVoipEngine != null) {
							mVoipEngine.handleVoipRegistrationStatus(true, "");
						}
					} else {
						ClientLog.d(LOG_TAG, "Calling WL release()");
						voipRegStatusString = MobileClientApp
								.getInstance()
								.getString(R.string.voip_account_reg_status1);
						voipRegStatusCode = VOIP_REG_STATUS_CODE_1;

						if (mVoipEngine != null) {
							mVoipEngine.handleVoipRegistrationStatus(false, "");
						}
						MobileClientService.getAlarmWakeLock().release();
					}
				}
				break;

			// Posted after a successful checkNetworkChange request. The result depends on the flag
			// that checkNetworkChange stored: registered plus a network-change notice, or not
			// registered.
			case CHK_NW_CHANGE:
				if (isNWAwailable) {
					voipRegStatusString = MobileClientApp
							.getInstance()
							.getString(R.string.voip_account_reg_status3);
					voipRegStatusCode = VOIP_REG_STATUS_CODE_3;
					if (mVoipEngine != null) {
						mVoipEngine.handleVoipRegistrationStatus(true, "");
						mVoipEngine.handleNWChange();
					}
				} else {
					voipRegStatusString = MobileClientApp
							.getInstance()
							.getString(R.string.voip_account_reg_status1);
					voipRegStatusCode = VOIP_REG_STATUS_CODE_1;
					mVoipEngine.handleVoipRegistrationStatus(false, "");
				}
				break;

			case HANDOVER_EVT:
				handleHandover();
				break;

			// Posted by startMonitorCalls when there is no network or the app is not attached.
			case MONITOR_START_ERROR:
				voipRegStatusString = MobileClientApp.getInstance()
						.getString(R.string.voip_account_reg_status1);
				voipRegStatusCode = VOIP_REG_STATUS_CODE_1;
				if (mVoipEngine != null) {
					mVoipEngine.handleVoipRegistrationStatus(false,
							resultErrorCode);
				}
				break;

			// Hangs up the ringing call, if any, with the cause from the failed answer reply.
			case ANSWERCALLFAILED:
				ClientLog.d(LOG_TAG, "answerCall Error.");
				if (mVoipEngine != null) {
					if (mVoipEngine.iscallRinging()) {
						handleHangup(mVoipEngine.getRingingCall(), pm.cause);
					}
				}
				break;

			// Ignores replies to earlier transfer requests. handleTransferred turns the cause into
			// a code.
			case TRANSFER_RESULT:
				ClientLog
						.d(LOG_TAG, "Hangup call CID: "
								+ pm.pincomingEvtcallID);
				if (transferCall_transId == pm.prcvdTransId)
					{handleTransferred(pm.cause);}
				break;

			// Posted when monitoring succeeded or re-registered while the call mode is not VoIP,
			// so monitoring is stopped again.
			case STOP_MONITOR:
				stopMonitorCalls();
				break;

			case CONFERENCE_CALL:
				ClientLog.d(LOG_TAG, "Conference call success");
				handleConferenceSuccess();
				break;

			// For HOCIS messages the text travels in the Message bundle, not in the PalMessage.
			case HOCIS_MSG_LED_EVT:
				ModuleManager hocisModuleManager = ModuleManager
						.getModuleManager();
				if (hocisModuleManager != null) {
					VoipInterface hocisVoipInterface = hocisModuleManager
							.getVoipInterface();
					if (hocisVoipInterface != null)
						hocisVoipInterface.handleHOICSLEDMessage(msg.getData()
								.getString(STR_HOCIS_CALL_STATE_TEXT));
				}
				break;

			case HOCIS_MSG_TEXT_EVT:
				ModuleManager hocisTextModuleManager = ModuleManager
						.getModuleManager();
				if (hocisTextModuleManager != null) {
					VoipInterface hocisTextVoipInterface = hocisTextModuleManager
							.getVoipInterface();
					if (hocisTextVoipInterface != null)
						hocisTextVoipInterface.handleHOICSTextMessage(msg
								.getData().getString(STR_HOCIS_CALL_STATE_TEXT));
				}
				break;

			case RECORDCALL_STARTED:
				recordingCallStarted(pm.pincomingEvtcallID);
				break;

			// Recording-stopped replies are only logged. The engine learns about the end through
			// RECORDCALL_CLEARED.
			case RECORDCALL_STOPPED:
				ClientLog.d(LOG_TAG, "Recording call stopped");
				break;

			case RECORDCALL_CLEARED:
				recordingCallCleared(pm.pincomingEvtcallID);
				break;

				// added callback for handle call info 3rd party
			case CALLINFO3RDPARTY_EVT:
				handleCallInfo3rdParty(pm);
				break;

			case DIGITS_RECEIVED:
				handleDigitsReceived(pm);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void palAttachCallback(int userId, int appTransaction,
			String userData) {
	}

	private String getUnprefixedNumber(String telNumber) {
		// Keeps the part after the last '-' or, if there is none, after the last '+'. For example
		// "+12-345" gives "345" and "+345" gives "345". A number with neither is logged and
		// returned unchanged, and "" is returned as it is.
		String Num = telNumber;
		if (Num.length() == 0) {
			return Num;
		}
		if (Num.contains("-")) {
			Num = Num.substring(Num.lastIndexOf('-') + 1);
		} else if (Num.contains("+")) {
			Num = Num.substring(Num.lastIndexOf('+') + 1);
		} else {
			ClientLog.e(LOG_TAG, "getUnprefixedNumber without prefix: number="+telNumber);
		}

		return Num;
	}

	/**
	 * Handles the responses and events of the PAL for the VoIP stack.
	 * @param userId - the user Id
	 * @param transactionId - Transaction Id of the command
	 * @param userData - the contents of the response
	 */
	@Override
	public void palResultCallback(int userId, long transactionId, String userData) {
		// Runs once per PAL reply or event. Shared fields are extracted first, then the method
		// selects a branch, which may post one message to handlerVoip. Any exception ends up in
		// the catch block at the end, so a bad reply is logged and dropped.
		ClientLog.i(LOG_TAG, "================================================================= ");
		ClientLog.i(LOG_TAG, "VOIP-palResultCallback Result TransId = "
				+ transactionId + ", Result: " + userData);
		ClientLog.i(LOG_TAG, "================================================================= ");

		Message msg = new Message();
		PalMessage pMessage = new PalMessage(transactionId);

		try {
			ResponseData responseData = new ResponseData(userData);
			final String method = responseData.method;
			final String event  = responseData.event;
			final String result = responseData.result;

			String dstNumber = "";
			String orgNumber = "";

			if (responseData.hasValue(STR_CALLID)) {
				pMessage.pincomingEvtcallID = responseData.getValue(STR_CALLID);
			}

			// dstNumber keeps the part after the last '-' of destinationNumber, or otherwise the
			// user part of destinationUri between the last ':' and the first '@'. For example
			// "sip:345@host" gives "345". A URI without '@' makes substring throw, and the catch
			// block then drops the reply.
			if (responseData.hasValue(STR_DEST_NUMBER)) {
				dstNumber = responseData.getValue(STR_DEST_NUMBER);
				if (dstNumber.contains("-"))
					dstNumber = dstNumber.substring(dstNumber.lastIndexOf('-') + 1);
			} else if (responseData.hasValue(STR_DEST_URI)) {
				String dst_uri = responseData.getValue(STR_DEST_URI);
				dstNumber = dst_uri.substring(dst_uri.lastIndexOf(':') + 1, dst_uri.indexOf('@', 0));
			}

			// The originating number is taken in this order of preference: originatingNumber
			// stripped as above, "anonymous" when the display name says so, and finally the user
			// part of destinationUri.
			if (responseData.hasValue(STR_ORIGIN_NUMBER)) {
				orgNumber = responseData.getValue(STR_ORIGIN_NUMBER);
				if (orgNumber.contains("-"))
					orgNumber = orgNumber.substring(orgNumber.lastIndexOf('-') + 1);
			} else if (responseData.getValueOrDefault(STR_ORIGINATED_DISPLAYNAME, "").equalsIgnoreCase("anonymous")) {
				orgNumber = "anonymous";
			} else if (responseData.hasValue(STR_DEST_URI)) {
				String dst_uri = responseData.getValue(STR_DEST_URI);
				orgNumber = dst_uri.substring(dst_uri.lastIndexOf(':') + 1, dst_uri.indexOf('@', 0));
			}

			pMessage.pincallPhoneNumber = orgNumber;

			// The engine's payload info is updated only when an Rx payload is present. A missing
			// Tx payload is then passed as -1.
			if (responseData.hasValue(STR_AUDIO_TX_PAYLOAD)) {
				pMessage.audioTxPayload = responseData.getIntValueOrDefault(STR_AUDIO_TX_PAYLOAD, 0);
			}
			if (responseData.hasValue(STR_AUDIO_RX_PAYLOAD)) {
				pMessage.audioRxPayload = responseData.getIntValueOrDefault(STR_AUDIO_RX_PAYLOAD, 0);
				if (mVoipEngine != null) {
					mVoipEngine.updatePayloadInfo(pMessage.pincomingEvtcallID, pMessage.audioRxPayload, pMessage.audioTxPayload);
				}
			}
			// handle video decoder info
			int videoFrameWidth = responseData.getIntValueOrDefault("videoDecoderFrameWidth", 0);
			int videoFrameHeight = responseData.getIntValueOrDefault("videoDecoderFrameHeight", 0);
			if (videoFrameWidth == 1280) {
				ClientLog.e(LOG_TAG, "DEVQ: width=1280");
			}
			int videoRxBandwidth[] = new int[0];
			int videoFrameRate = responseData.getIntValueOrDefault("videoDecoderFrameRate", 0);

			if (mVoipEngine != null) {
				mVoipEngine.updateVideoPayloadInfo(
										pMessage.pincomingEvtcallID,
										responseData.getIntValueOrDefault("videoRxPayload", -1),
										responseData.getIntValueOrDefault("videoTxPayload", -1),
										videoFrameRate,
										new int[] { videoFrameWidth, videoFrameHeight },
										videoRxBandwidth
										);
			}

			ClientLog.i(LOG_TAG, "PAL Event ---> " + method + " (" + result + "): " + event);
			ClientLog.d(LOG_TAG, "payload=" + pMessage.audioRxPayload+"/"+pMessage.audioTxPayload);
			// The method of the transaction this event relates to. The monitor branch uses it to
			// skip events that belong to makeCall or recording transactions.
			String relatedMethod = responseData.getValue(STR_RELATED_TRANSACTION + "." + STR_METHOD);

			bSingleStepTransfer = false;
			pMessage.prcvdTransId = transactionId;

			// Events handled only in the monitor branch clear this flag. After falling through
			// into the makeCall switch, the default case then does not log them as unknown.
			boolean eventUnknown = true;
			switch (method) {
			case STR_METHOD_MONITORCALLS:
			{
				// Events about a call this client placed or a recording it started also arrive on
				// their own transactions. Ignoring the monitor copy avoids handling them twice.
				if (relatedMethod.equalsIgnoreCase(STR_METHOD_MAKECALL) || 	relatedMethod
						.equalsIgnoreCase(STR_METHOD_START_RECORDINGCALL)) {
					ClientLog.d(LOG_TAG, "ignore monitor event for makeCall/recordCall related event");
					return;
				}

				switch (event) {
				// response to the monitorCalls request itself
				case "":
				{
					if (result.equals(STR_RESULT_SUCCESS)) {
						isMonitorStarted = true;
						if(DialerUtility.isVoIPCallModeActive() && MobileClientApp.isNetworkStateValidForVoIP()) {

							bStopMonitor = false;
							expires = responseData.getValue(STR_EXPIRES);
							realexpires = responseData.getValue(STR_REALEXPIRES);
							tlsStatus = "";
							if (responseData.hasValue(STR_TLS_STATUS)) {
								tlsStatus = responseData.getValue(STR_TLS_STATUS);
							}
							if (tlsStatus.equals("false")) {
								sendEncryptionRequest();
							}

							PalApi pal = MobileClientApp.getPalApi();
							// The keep-awake listener is attached only when a request has been
							// sent and the PalApi is the Java implementation.
							if (sPbx == null || !(pal instanceof PalApiJava)) {
								ClientLog.d(LOG_TAG, "sPbx is " + ((sPbx != null) ? "non-" : "") +"null, pal is "+((pal != null) ? "non-" : "")+"null");
							} else {
								((PalApiJava)pal).setKeepAwakeListener(userId, transactionId,
										MobileClientService.getCpuWakeLock().getKeepAwakeListener());
								ClientLog.d(LOG_TAG, "keep-awake listener set");
							}

							msg.obj = pMessage;
							msg.what = MONITOR_VOIP_STARTED;
							ClientLog
									.d(LOG_TAG,
											"Monitor Started update the notification!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						} else {
							ClientLog.d(LOG_TAG,
									"CallMode: NOT VOIP: mode=" + DialerUtility.isVoIPCallModeActive()+" valid="+ MobileClientApp.isNetworkStateValidForVoIP());
							ClientLog.d(LOG_TAG,
									"CallMode: current="+Data.getDevices().getCallModeCurrent());
							msg.obj = pMessage;
							msg.what = STOP_MONITOR;
						}
					} else {
						isMonitorStarted = false;
						resultErrorCode = result;
						expires = "";
						realexpires = "";
						msg.obj = pMessage;
						msg.what = MONITOR_VOIP_STOPPED;
					}

					// The reply settles the pending state on every path before the message is
					// posted.
					voipMonitorPending = false;
					handlerVoip.sendMessage(msg);

					eventUnknown = false;
					break;
				}

				// A registration refresh. It keeps the monitor if VoIP mode is valid or a call is
				// still present. Otherwise isMonitorStarted is set true so that stopMonitorCalls,
				// which returns early when it is false, really sends the stop.
				case STR_EVT_REGISTRATION:
				{
					expires = responseData.getValue(STR_EXPIRES);
					realexpires = responseData.getValue(STR_REALEXPIRES);
					tlsStatus = "";
					if (responseData.hasValue(STR_TLS_STATUS)) {
						tlsStatus = responseData.getValue(STR_TLS_STATUS);
					}
					if (tlsStatus.equals("false")) {
						sendEncryptionRequest();
					}

					if (DialerUtility.isVoIPCallModeActive() && MobileClientApp.isNetworkStateValidForVoIP() || mVoipEngine.isCallPresent()) {
						voipMonitorPending = false;
						msg.obj = pMessage;
						msg.what = REG_EXPIRES_EVT;
					} else {
						isMonitorStarted = true;
						voipMonitorPending = false;
						ClientLog.d(LOG_TAG, "CallMode: NOT VOIP");
						msg.obj = pMessage;
						msg.what = STOP_MONITOR;
					}

					handlerVoip.sendMessage(msg);
					eventUnknown = false;
					break;
				}

				// A failed monitor event is handled as a cleared connection with the reported
				// cause.
				case STR_EVT_FAILED:
				{
					voipMonitorPending = false;
					pMessage.cause = "" + responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = CONNECTIONCLEARED_EVT;
					handlerVoip.sendMessage(msg);
					eventUnknown = false;
					break;
				}

				case STR_EVT_INCOMINGCALL:
				{
					ClientLog.d(LOG_TAG,
							"Phone Number = " + pMessage.pincallPhoneNumber
									+ " , CID = "
									+ pMessage.pincomingEvtcallID);
					// An incoming call that replaces another is skipped here. Its Transferred
					// event later reports it through the in-transfer path.
					if (responseData.hasValue(STR_REPLACES + "." + STR_REPLACING_CALLID)) {
						ClientLog.d(LOG_TAG,
								"ignore IncomingCall event with replaces (wait for Transferred event instead)");
						return;
					}
					// videoRemote > 0 marks the call as a video call.
					if (responseData.getIntValueOrDefault("videoRemote", 0) > 0) {
						ClientLog.d(LOG_TAG, "incoming call with video");
						pMessage.hasVideo = true;
					}
					pMessage.pdisplayName = responseData.getValue(STR_ORIGINATED_DISPLAYNAME);
					pMessage.sessionKey = responseData.getValueOrDefault("collaboration.sessionKey", "");
					msg.obj = pMessage;
					msg.what = INCOMINGCALL_EVT;
					handlerVoip.sendMessage(msg);
					eventUnknown = false;
					break;
				}

				case STR_EVT_HOCIS_STATISTICS: {
					// The whole reply is parsed as XML with DOCTYPE declarations disallowed. If
					// the parser lacks that feature, entity expansion is turned off instead. The
					// wifi elements are handed to RssiStatistics and committed on the next hangup,
					// and parse errors are only logged.
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					try {
						// keep DOCTYPE declarations and external entities out of the parser
						try {
							dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException pce) {
							dbFactory.setExpandEntityReferences(false);
						}
						Document doc = dbFactory.newDocumentBuilder().parse(new InputSource(new StringReader(userData)));
						doc.getDocumentElement().normalize();
						RssiStatistics.enter(doc.getElementsByTagName(STR_WIFI));
					}
					catch (Exception e) {
						ClientLog.e(LOG_TAG, "handle HOCIS statistics event: exception "+e.getMessage());
					}
					eventUnknown = false;
					break;
				}

				case STR_EVT_CALLINFO3RDPARTY:
				{
					// Fills two slots from keys such as "text1.text", "text1.style.textColor" and
					// "text2.style.alignment". Colours default to white, and one that
					// Color.parseColor rejects also becomes white.
					for (int i = 1; i <= 2; i++) {
						CallInfo3rdParty info = this.new CallInfo3rdParty();
						info.text_color = Color.WHITE;
						info.text_bgcolor = Color.WHITE;
						String formatingString = "text" + i + ".";
						String styleFormatingString = formatingString + "style" + ".";

						info.text= responseData.getValue(formatingString+"text");
						String textColor = responseData.getValue(styleFormatingString+"textColor");
						if (textColor.length() > 0) {
							try {
								info.text_color = Color.parseColor(textColor);
							}catch (IllegalArgumentException e){
								info.text_color = Color.WHITE;
							}
						}
						String bgTextColor = responseData.getValue(styleFormatingString+"backgroundColor");
						if (bgTextColor.length() > 0) {
							try {
								info.text_bgcolor = Color.parseColor(bgTextColor);
							}catch (IllegalArgumentException e){
								info.text_bgcolor = Color.WHITE;
							}
						}
						info.text_bold = responseData.getBoolValueOrDefault(styleFormatingString+"bold", false);
						info.text_italic = responseData.getBoolValueOrDefault(styleFormatingString+"bold", false);
						info.text_underline = responseData.getBoolValueOrDefault(styleFormatingString+"bold", false);
						String alignment= responseData.getValue(styleFormatingString+"alignment");
						// "left" gives START, "right" gives END, and anything else, including "",
						// centres the text.
						if (alignment.equalsIgnoreCase("left")) {
							info.text_gravity = Gravity.START;
						} else if (alignment.equalsIgnoreCase("right")) {
							info.text_gravity = Gravity.END;
						} else {
							info.text_gravity = Gravity.CENTER_HORIZONTAL;
						}
						pMessage.callInfo3rdParty[i-1] = info;
					}
					msg.obj = pMessage;
					msg.what = CALLINFO3RDPARTY_EVT;
					handlerVoip.sendMessage(msg);
					eventUnknown = false;
					break;
				}

				default:
					break;
				}

				// A 481 result ends the pending state. Control then falls through to the makeCall
				// branch.
				if (result.equals(STR_RESULT_481)) {
					ClientLog.e(LOG_TAG, "DEVQ: handling of result 481 still required?");
					voipMonitorPending = false;
				}
			}
				// fall-through intended: monitor events are handled like makeCall events
			case STR_METHOD_MAKECALL:
			{
				switch (event) {
				case STR_EVT_INITIATED:
				case STR_EVT_SERVICEINITIATED:
					msg.obj = pMessage;
					msg.what = INITIATED_EVT;
					handlerVoip.sendMessage(msg);
					break;

				case STR_EVT_ORIGINATED:
					if (responseData.hasValue(STR_REPLACES + "." + STR_REPLACING_CALLID)) {
						ClientLog.d(LOG_TAG,
								"ignore Originated event with replaces (wait for Transferred event instead)");
						return;
					}
					msg.obj = pMessage;
					msg.what = ORIGINATED_EVT;
					handlerVoip.sendMessage(msg);
					break;

				case STR_EVT_DELIVERED:
					msg.obj = pMessage;
					msg.what = DELIVERED_EVT;
					handlerVoip.sendMessage(msg);
					break;

				case STR_EVT_ESTABLISHED:
				{
					// When dstNumber contains '+', it is compared with "+" + myNumber; when it
					// does not, it is compared with "". A match means this device is the
					// destination, so the far end is orgNumber. For example, myNumber "345" with
					// dstNumber "+345" picks orgNumber, while dstNumber "678" is used as it is.
					if (dstNumber.equals(dstNumber.contains("+") ? "+" + myNumber : "")) {
						pMessage.pBPartyPhoneNumber = orgNumber;
					} else {
						pMessage.pBPartyPhoneNumber = dstNumber;
					}

					if (responseData.getIntValueOrDefault("videoRemote", 0) > 0) {
						ClientLog.d(LOG_TAG, "incoming call with video");
						pMessage.hasVideo = true;
					}
					pMessage.sessionKey = responseData.getValueOrDefault("collaboration.sessionKey", "");
					pMessage.videoPerceivedState = responseData.getValue("videoWindows.videoWindow.perceivedState");
					msg.obj = pMessage;
					msg.what = ESTABLISHED_EVT;
					handlerVoip.sendMessage(msg);
					break;
				}

				case STR_EVT_CONNECTIONCLEARED:
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = CONNECTIONCLEARED_EVT;
					handlerVoip.sendMessage(msg);
					break;

				case STR_EVT_HELD:
				{
					String holdingNumber = getUnprefixedNumber(responseData.getValue(STR_HOLDING_NUMBER));
					ClientLog.d(LOG_TAG, "mynumber = " + myNumber
							+ " , holding number = " + holdingNumber);
					// pcausedbyME is true when the hold came from this user; handleHold passes it
					// to the engine.
					if (holdingNumber.equals(myNumber)) {
						pMessage.pcausedbyME = true;
					}
					msg.obj = pMessage;
					msg.what = HELD_EVT;
					handlerVoip.sendMessage(msg);
					break;
				}

				case STR_EVT_RETRIEVED:
					if (getUnprefixedNumber(responseData.getValue(STR_RETRIEVING_NUMBER)).equals(myNumber)) {
						pMessage.pcausedbyME = true;
					}
					msg.obj = pMessage;
					msg.what = RETRIEVED_EVT;
					handlerVoip.sendMessage(msg);
					break;

				case STR_EVT_TRANSFERRED:
				{
					String newCallId = responseData.getValue("newCall.callID");

					// A new call ID means the transfer created a call here. It is posted as
					// ORIGINATED_EVT with the old ID as the replaced call, and the far-end number
					// is read from newCall.originatingNumber for inbound calls and from
					// newCall.destinationNumber otherwise.
					if (newCallId.length() > 0) {
						pMessage.pincomingEvtcallID = newCallId;
						pMessage.preplacingCallID = responseData.getValue(STR_CALLID);
						String callDirection = responseData.getValue("newCall.callDirection");
						String existingParam = callDirection.equalsIgnoreCase("inbound") ? "originatingNumber" : "destinationNumber";
						pMessage.sessionKey = responseData.getValueOrDefault("newCall.collaboration.sessionKey", "");
						pMessage.pBPartyPhoneNumber = responseData.getValue("newCall." + existingParam);
						ClientLog.d(LOG_TAG, "transfer event for number=" + pMessage.pBPartyPhoneNumber + " callId=" + pMessage.preplacingCallID + " sessionKey="+pMessage.sessionKey+" newCall.callId=" + newCallId);
						msg.obj = pMessage;
						msg.what = ORIGINATED_EVT;
					} else {
						pMessage.cause = responseData.getValue(STR_CAUSE);
						ClientLog.d(LOG_TAG, "transfer with cause=" + pMessage.cause);
						msg.obj = pMessage;
						msg.what = TRANSFERRED_EVT;
					}

					handlerVoip.sendMessage(msg);
					break;
				}

				case STR_EVT_HOCIS_ACTION_MSG:
				{
					Bundle bundle = new Bundle();
					String text = responseData.getValue(STR_HOCIS_CALL_STATE_TEXT);
					String hocisType = responseData.getValue(STR_HOCIS_CALL_STATE_TYPE);
					// The message code depends on the type field: MSG_FLAG_TEXT or MSG_FLAG_LED.
					// The text goes into the bundle under "text".
					if (hocisType.equalsIgnoreCase(STR_HOCIS_CALL_STATE_TEXT_TYPE)) {
						msg.what = HOCIS_MSG_TEXT_EVT;
					} else if (hocisType.equalsIgnoreCase(STR_HOCIS_CALL_STATE_LED_TYPE)) {
						msg.what = HOCIS_MSG_LED_EVT;
					}
					msg.obj = pMessage;
					bundle.putString(STR_HOCIS_CALL_STATE_TEXT, text);
					msg.setData(bundle);
					handlerVoip.sendMessage(msg);
					break;
				}

				// Integrate HOCIS features
				case STR_EVT_HOCIS_ACTION_CALL_HANDOVER_GSM:
					ClientLog.d(LOG_TAG,
							"received hocis event: HO_ACTION_CALL_HANDOVER_GSM");
					// Handover is passed on only when manual or automatic HOCIS is switched on in
					// the settings.
					if (SettingsView.isManualHocisActive() || SettingsView.isAutomaticHocisActive()) {
						msg.obj = pMessage;
						msg.what = HANDOVER_EVT;
						handlerVoip.sendMessage(msg);
					}
					break;

				default:
					if (eventUnknown) {
						ClientLog.e(LOG_TAG, "makeCall/monitorCalls: unknown event " + event);
					}
					break;
				}

				// Result codes are checked only for genuine makeCall replies, not for monitor
				// events that fell through.
				if (method.equals(STR_METHOD_MAKECALL)) {
					switch (result) {
					case STR_RESULT_481:
						msg.obj = pMessage;
						msg.what = MAKECALLERROR_EVT;
						handlerVoip.sendMessage(msg);
						break;
					case STR_RESULT_FAILED:
						pMessage.cause = responseData.getValue(STR_CAUSE);
						msg.obj = pMessage;
						msg.what = CONNECTIONCLEARED_EVT;
						handlerVoip.sendMessage(msg);
						break;
					default:
						break;
					}
				}
				break;
			}

			case STR_METHOD_ANSWERCALL:
			{
				// Frees AnswerCall for the next answer. This branch works out orgNumber again from
				// originatingNumber or from the user part of originatingUri.
				if (ans_transId == transactionId) {
					ans_transId = 0;
				}

				if (responseData.hasValue(STR_ORIGIN_NUMBER)) {
					orgNumber = responseData.getValue(STR_ORIGIN_NUMBER);
					if (orgNumber.contains("-"))
						orgNumber = orgNumber.substring(orgNumber
								.lastIndexOf('-') + 1);
				} else if (responseData.hasValue(STR_ORIGIN_URI)) {
					orgNumber = responseData.getValue(STR_ORIGIN_URI);
					if (orgNumber.length() > 0)
						orgNumber = orgNumber.substring(
								orgNumber.lastIndexOf(':') + 1,
								orgNumber.indexOf('@', 0));
				}

				if (event.equals(STR_EVT_ESTABLISHED)) {
					if (dstNumber.equals(dstNumber.contains("+") ? "+"
									+ myNumber : "")) {
						pMessage.pBPartyPhoneNumber = orgNumber;
					} else {
						pMessage.pBPartyPhoneNumber = dstNumber;
					}
					if (responseData.getIntValueOrDefault("videoRemote", 0) > 0) {
						ClientLog.d(LOG_TAG, "incoming call with video");
						pMessage.hasVideo = true;
					}
					pMessage.videoPerceivedState = responseData.getValue("videoWindows.videoWindow.perceivedState");

					msg.obj = pMessage;
					msg.what = ESTABLISHED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_CONNECTIONCLEARED)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = CONNECTIONCLEARED_EVT;
					handlerVoip.sendMessage(msg);

				} else if (event.equals(STR_EVT_HOCIS_ACTION_CALL_HANDOVER_GSM)) {
					ClientLog.d(LOG_TAG, "received hocis event: HO_ACTION_CALL_HANDOVER_GSM");
					if (SettingsView.isManualHocisActive() || SettingsView.isAutomaticHocisActive()) {
						msg.obj = pMessage;
						msg.what = HANDOVER_EVT;
						handlerVoip.sendMessage(msg);
					}
				} else if (event.equals(STR_EVT_HELD)) {
					String holdingNumber = getUnprefixedNumber(responseData
							.getValue(STR_HOLDING_NUMBER));
					ClientLog.d(LOG_TAG, "mynumber = " + myNumber
							+ " , holding number = " + holdingNumber);
					if (holdingNumber.equals(myNumber)) {
						pMessage.pcausedbyME = true;
					}
					msg.obj = pMessage;
					msg.what = HELD_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_RETRIEVED)) {
					if (getUnprefixedNumber(
							responseData.getValue(STR_RETRIEVING_NUMBER))
							.equals(myNumber))
						pMessage.pcausedbyME = true;
					msg.obj = pMessage;
					msg.what = RETRIEVED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_TRANSFERRED)) {
					String newCallId = responseData.getValue("newCall.callID");
					if (newCallId.length() > 0) {
						pMessage.pincomingEvtcallID = newCallId;
						pMessage.preplacingCallID = responseData.getValue(STR_CALLID);
						String callDirection = responseData.getValue("newCall.callDirection");
						String existingParam = callDirection.equalsIgnoreCase("inbound") ? "originatingNumber" : "destinationNumber";
						pMessage.pBPartyPhoneNumber = responseData.getValue("newCall." + existingParam);
						pMessage.sessionKey = responseData.getValueOrDefault("newCall.collaboration.sessionKey", "");
						ClientLog.d(LOG_TAG, "transfer event for number=" + pMessage.pBPartyPhoneNumber + " callId=" + pMessage.preplacingCallID + " sessionKey="+pMessage.sessionKey+" newCall.callId=" + newCallId);
						msg.obj = pMessage;
						msg.what = ORIGINATED_EVT;
					} else {
						pMessage.cause = responseData.getValue(STR_CAUSE);
						ClientLog.d(LOG_TAG, "transfer with cause=" + pMessage.cause);
						msg.obj = pMessage;
						msg.what = TRANSFERRED_EVT;
					}
					handlerVoip.sendMessage(msg);
				} else if (event.equals("") && !result.equals(STR_RESULT_SUCCESS)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = ANSWERCALLFAILED;
					handlerVoip.sendMessage(msg);
				} else if (result.equals(STR_RESULT_FAILED)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = ANSWERCALLFAILED;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_HOCIS_ACTION_MSG)) {
					String hocisType = responseData
							.getValue(STR_HOCIS_CALL_STATE_TYPE);
					String text = responseData
							.getValue(STR_HOCIS_CALL_STATE_TEXT);
					Bundle bundle = new Bundle();
					if (hocisType.equalsIgnoreCase(STR_HOCIS_CALL_STATE_TEXT_TYPE)) {
						msg.what = HOCIS_MSG_TEXT_EVT;
					} else if (hocisType
							.equalsIgnoreCase(STR_HOCIS_CALL_STATE_LED_TYPE)) {
						msg.what = HOCIS_MSG_LED_EVT;
					}
					msg.obj = pMessage;
					bundle.putString(STR_HOCIS_CALL_STATE_TEXT, text);
					msg.setData(bundle);
					handlerVoip.sendMessage(msg);
				}
				break;
			}

			case STR_METHOD_CONSULTATIONCALL:
			{
				// The B-party number is worked out before the event is examined, using the same
				// own-number test as for Established.
				if (dstNumber.equals(dstNumber.contains("+") ? "+" + myNumber : "")) {
					pMessage.pBPartyPhoneNumber = orgNumber;
				} else {
					pMessage.pBPartyPhoneNumber = dstNumber;
				}

				if (event.equals(STR_EVT_INITIATED) || event.equals(STR_EVT_SERVICEINITIATED)) {
					msg.obj = pMessage;
					msg.what = INITIATED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_ORIGINATED)) {
					// An Originated event with replaces carries the replaced call ID.
					// ORIGINATED_EVT then takes the engine's incoming-transfer path, with the
					// destination number when one is known.
					if (responseData.hasValue(STR_REPLACES + "." + STR_REPLACING_CALLID)) {
						pMessage.preplacingCallID = responseData.getValue(STR_REPLACES + "." + STR_REPLACING_CALLID);
						ClientLog.d(LOG_TAG, "Replace callid: " + pMessage.preplacingCallID);
						if (dstNumber.length() > 0) {
							pMessage.pBPartyPhoneNumber = dstNumber;
						}
					}
					msg.obj = pMessage;
					msg.what = ORIGINATED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_DELIVERED)) {
					msg.obj = pMessage;
					msg.what = DELIVERED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_ESTABLISHED)) {
					msg.obj = pMessage;
					msg.what = ESTABLISHED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_CONNECTIONCLEARED)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = CONNECTIONCLEARED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_HOCIS_ACTION_CALL_HANDOVER_GSM)) {
					ClientLog.d(LOG_TAG, "received hocis event: HO_ACTION_CALL_HANDOVER_GSM");
					if (SettingsView.isManualHocisActive() || SettingsView.isAutomaticHocisActive()) {
						msg.obj = pMessage;
						msg.what = HANDOVER_EVT;
						handlerVoip.sendMessage(msg);
					}
				} else if (event.equals(STR_EVT_HELD)) {
					String holdingNumber = getUnprefixedNumber(responseData
							.getValue(STR_HOLDING_NUMBER));
					ClientLog.d(LOG_TAG, "mynumber = " + myNumber
							+ " , holding number = " + holdingNumber);
					if (holdingNumber.equals(myNumber)) {
						pMessage.pcausedbyME = true;
					}
					msg.obj = pMessage;
					msg.what = HELD_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_RETRIEVED)) {
					String retrievingNumber = getUnprefixedNumber(responseData
							.getValue(STR_RETRIEVING_NUMBER));
					if (retrievingNumber.equals(myNumber)) {
						pMessage.pcausedbyME = true;
					}
					ClientLog.d(LOG_TAG, "my number: " + myNumber + ", retrievingNumber:" + retrievingNumber
							+ " are same :" + pMessage.pcausedbyME);
					msg.obj = pMessage;
					msg.what = RETRIEVED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_TRANSFERRED)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = TRANSFERRED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_HOCIS_ACTION_MSG)) {
					String hocisType = responseData
							.getValue(STR_HOCIS_CALL_STATE_TYPE);
					String text = responseData
							.getValue(STR_HOCIS_CALL_STATE_TEXT);
					Bundle bundle = new Bundle();
					if (hocisType.equalsIgnoreCase(STR_HOCIS_CALL_STATE_TEXT_TYPE)) {
						msg.what = HOCIS_MSG_TEXT_EVT;
					} else if (hocisType
							.equalsIgnoreCase(STR_HOCIS_CALL_STATE_LED_TYPE)) {
						msg.what = HOCIS_MSG_LED_EVT;
					}
					msg.obj = pMessage;
					bundle.putString(STR_HOCIS_CALL_STATE_TEXT, text);
					msg.setData(bundle);
					handlerVoip.sendMessage(msg);
				}
				break;
			}

			// Handles the same events as the answerCall branch, but without video fields and
			// without a failure branch.
			case STR_METHOD_ACCEPTTRANSFER:
			{
				if (ans_transId == transactionId) {
					ans_transId = 0;
				}

				if (responseData.hasValue(STR_ORIGIN_NUMBER)) {
					orgNumber = responseData.getValue(STR_ORIGIN_NUMBER);
					if (orgNumber.contains("-"))
						orgNumber = orgNumber.substring(orgNumber
								.lastIndexOf('-') + 1);
				} else if (responseData.hasValue(STR_ORIGIN_URI)) {
					orgNumber = responseData.getValue(STR_ORIGIN_URI);
					if (orgNumber.length() > 0)
						orgNumber = orgNumber.substring(
								orgNumber.lastIndexOf(':') + 1,
								orgNumber.indexOf('@', 0));
				}

				if (event.equals(STR_EVT_ESTABLISHED)) {
					if (dstNumber.equals(dstNumber.contains("+") ? "+"
									+ myNumber : "")) {
						pMessage.pBPartyPhoneNumber = orgNumber;
					} else {
						pMessage.pBPartyPhoneNumber = dstNumber;
					}

					msg.obj = pMessage;
					msg.what = ESTABLISHED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_CONNECTIONCLEARED)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = CONNECTIONCLEARED_EVT;
					handlerVoip.sendMessage(msg);

				} else if (event.equals(STR_EVT_HELD)) {
					String holdingNumber = getUnprefixedNumber(responseData
							.getValue(STR_HOLDING_NUMBER));
					ClientLog.d(LOG_TAG, "mynumber = " + myNumber
							+ " , holding number = " + holdingNumber);
					if (holdingNumber.equals(myNumber)) {
						pMessage.pcausedbyME = true;
					}
					msg.obj = pMessage;
					msg.what = HELD_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_RETRIEVED)) {
					if (getUnprefixedNumber(
							responseData.getValue(STR_RETRIEVING_NUMBER))
							.equals(myNumber))
						pMessage.pcausedbyME = true;
					msg.obj = pMessage;
					msg.what = RETRIEVED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_TRANSFERRED)) {
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = TRANSFERRED_EVT;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_HOCIS_ACTION_CALL_HANDOVER_GSM)) {
					ClientLog.d(LOG_TAG, "received hocis event: HO_ACTION_CALL_HANDOVER_GSM");
					if (SettingsView.isManualHocisActive() || SettingsView.isAutomaticHocisActive()) {
						msg.obj = pMessage;
						msg.what = HANDOVER_EVT;
						handlerVoip.sendMessage(msg);
					}
				} else if (event.equals(STR_EVT_HOCIS_ACTION_MSG)) {
					String hocisType = responseData
							.getValue(STR_HOCIS_CALL_STATE_TYPE);
					String text = responseData
							.getValue(STR_HOCIS_CALL_STATE_TEXT);
					Bundle bundle = new Bundle();
					if (hocisType.equalsIgnoreCase(STR_HOCIS_CALL_STATE_TEXT_TYPE)) {
						msg.what = HOCIS_MSG_TEXT_EVT;
					} else if (hocisType
							.equalsIgnoreCase(STR_HOCIS_CALL_STATE_LED_TYPE)) {
						msg.what = HOCIS_MSG_LED_EVT;
					}
					msg.obj = pMessage;
					bundle.putString(STR_HOCIS_CALL_STATE_TEXT, text);
					msg.setData(bundle);
					handlerVoip.sendMessage(msg);
				}
				break;
			}

			case STR_METHOD_STOPMONITOR:
				// -1 means startMonitorCalls has run since the stop was sent, so this late reply
				// must not undo the new session.
				if(stopMonitor_transId == -1) {
					ClientLog.d(LOG_TAG, "Ignoring: event is arrived after another monitor started");
					return;
				}
				// A MANDATORY_PARAMETER_MISSING result leaves all state as it is. Any other result
				// ends the session, clears the stored interval and error code, and allows call
				// events again.
				if (!result.equals("MANDATORY_PARAMETER_MISSING")) {
					ClientLog.d(LOG_TAG, "Monitor Stopped update the notification!!!");
					stopMonitor_transId=-1;
					resultErrorCode = "";
					expires = "";
					realexpires = "";
					msg.obj = pMessage;
					msg.what = MONITOR_VOIP_STOPPED;
					handlerVoip.sendMessage(msg);
					isMonitorStarted = false;
					voipMonitorPending = false;
					bStopMonitor = false;
				}
				break;

			case STR_METHOD_CHK_NETWORK_CHANGE:
				// Only a successful reply posts CHK_NW_CHANGE. The handler then applies the
				// network flag stored by checkNetworkChange.
				if (result.equals(STR_RESULT_SUCCESS)) {
					msg.obj = pMessage;
					msg.what = CHK_NW_CHANGE;
					handlerVoip.sendMessage(msg);
				}
				break;

			case STR_METHOD_RECONNECTCALL:
				// Clears the stored ID when the matching reply arrives. reconnectCall does not use
				// it as a guard.
				if (reconnect_transId == transactionId) {
					reconnect_transId = 0;
				}
				break;

			case STR_METHOD_TRANSFERCALL:
			{
				// The first listed code found in sipStatus becomes the cause, so "486 Busy Here"
				// gives "486". A status containing "180" leaves the cause empty.
				String sipResponse = responseData.getValue(STR_SIPSTATUS);
				if (sipResponse.length() > 0) {
					if (!sipResponse.contains("180")) {
						if (sipResponse.contains("400")) {
							pMessage.cause = "400";
						} else if (sipResponse.contains("401")) {
							pMessage.cause = "401";
						} else if (sipResponse.contains("402")) {
							pMessage.cause = "402";
						} else if (sipResponse.contains("403")) {
							pMessage.cause = "403";
						} else if (sipResponse.contains("404")) {
							pMessage.cause = "404";
						} else if (sipResponse.contains("405")) {
							pMessage.cause = "405";
						} else if (sipResponse.contains("406")) {
							pMessage.cause = "406";
						} else if (sipResponse.contains("407")) {
							pMessage.cause = "407";
						} else if (sipResponse.contains("408")) {
							pMessage.cause = "408";
						} else if (sipResponse.contains("415")) {
							pMessage.cause = "415";
						} else if (sipResponse.contains("416")) {
							pMessage.cause = "416";
						} else if (sipResponse.contains("480")) {
							pMessage.cause = "480";
						} else if (sipResponse.contains("481")) {
							pMessage.cause = "481";
						} else if (sipResponse.contains("485")) {
							pMessage.cause = "485";
						} else if (sipResponse.contains("486")) {
							pMessage.cause = "486";
						} else if (sipResponse.contains("487")) {
							pMessage.cause = "487";
						} else if (sipResponse.contains("488")) {
							pMessage.cause = "488";
						} else if (sipResponse.contains("489")) {
							pMessage.cause = "489";
						}
					}
				}

				// Only statuses without "100" produce a transfer result. For example, "180
				// Ringing" is posted with an empty cause and handleTransferred reports it as 200.
				if (!sipResponse.contains("100")) {
					msg.obj = pMessage;
					msg.what = TRANSFER_RESULT;
					handlerVoip.sendMessage(msg);
				}
				break;
			}

			case STR_METHOD_ALTERNATECALL:
				// Frees alternateCall for the next request.
				if (alternate_transId == transactionId) {
					alternate_transId = 0;
				}
				break;

			case STR_METHOD_CONFERENCECALL:
				if (result.equals(STR_RESULT_SUCCESS)) {
					msg.obj = pMessage;
					msg.what = CONFERENCE_CALL;
					handlerVoip.sendMessage(msg);
				}
				break;

			case STR_METHOD_START_RECORDINGCALL:
				// A SUCCESS reply only acknowledges the request. RecordingActive reports the
				// start, and RecordingStopped reports the end together with its cause.
				if (result.equals(STR_RESULT_SUCCESS)) {
					ClientLog.d(LOG_TAG, "Start Recording Call SUCCESS...");
				} else if (event.equals(STR_EVT_RECORDING_ACTIVE)) {
					ClientLog.d(LOG_TAG, "Recording call stated...");
					msg.obj = pMessage;
					msg.what = RECORDCALL_STARTED;
					handlerVoip.sendMessage(msg);
				} else if (event.equals(STR_EVT_RECORDING_STOPPED)) {
					ClientLog.d(LOG_TAG, "Recording call Cleared...");
					pMessage.cause = responseData.getValue(STR_CAUSE);
					msg.obj = pMessage;
					msg.what = RECORDCALL_CLEARED;
					handlerVoip.sendMessage(msg);
				}
				break;

			case STR_METHOD_STOP_RECORDINGCALL:
				ClientLog.d(LOG_TAG, "Stop Recording Call SUCCESS...");
				if (result.equals(STR_RESULT_SUCCESS)) {
					msg.obj = pMessage;
					msg.what = RECORDCALL_STOPPED;
					handlerVoip.sendMessage(msg);
				}
				break;

			// These replies are ignored. The call state changes reach the engine through the
			// matching Held, Retrieved and ConnectionCleared events.
			case STR_METHOD_CLEARCALL:
			case STR_METHOD_HOLDCALL:
			case STR_METHOD_RETRIEVECALL:
			case STR_METHOD_GENERATE_DIGITS:
				break;

			case STR_METHOD_CANCELCALL:
				ClientLog.d(LOG_TAG, "handle event cancelCall");
				// fall back to the call ID of the pending cancel request
				if (pMessage.pincomingEvtcallID.isEmpty() && !mCancelCallId.isEmpty()) {
					pMessage.pincomingEvtcallID = mCancelCallId;
					mCancelCallId = "";
				}
				msg.obj = pMessage;
				msg.what = CONNECTIONCLEARED_EVT;
				handlerVoip.sendMessage(msg);
				break;

			default:
				ClientLog.e(LOG_TAG, "unknown method=" + method);
				break;
			}

			// Check for events and call the routines
			if (event.equals(STR_EVT_DIGITS_RECEIVED)) {
				ClientLog.d(LOG_TAG, "received DTMF digit");
				pMessage.dtmfDigits = responseData.getValue("digits");
				msg.obj = pMessage;
				msg.what = DIGITS_RECEIVED;
				handlerVoip.sendMessage(msg);
			}
		} catch (Exception e) {
			ClientLog.e(LOG_TAG, "palResultCallback Exception : " + e.getMessage() + Log.getStackTraceString(e));
		}
	}

	/**
	 * Enables encryption when it is switched on in the settings.
	 */
	private void sendEncryptionRequest() {
		// Only turns encryption on. It runs when monitoring starts and whenever the PAL reports
		// tlsActive "false".
		if (SettingsView.getEncryptionStatus()) {
			ModuleManager.getModuleManager().getAppInterface()
					.enableEncription(true);
		}
	}

	/**
	 * Handles the device-audio reply requested in the constructor. Each PAL codec name is turned
	 * into the app's codec name, and the list is saved as the available audio codecs.
	 */
	private class LocalPalServiceListener extends PalServiceListener {
		@Override
		public void onGetDeviceAudioResponse(ResponseData responseData) {
			ClientLog.i(LOG_TAG, "onGetDeviceAudioResponse");
			ArrayList<String> audioCodecArray = new ArrayList<String>();
			ArrayList<String> audioCodecs = responseData.getStringValueArray();
			for (String a : audioCodecs) {
				audioCodecArray.add(Codecs.getCodecNameFromPalName(a));
			}
			Data.getCodecs().setAvailableAudioCodecs(audioCodecArray);
			Data.writeCodecs();
		}
	}
}
