package quatezo.android.dialer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MD5;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallLog;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.DataListener;
import quatezo.android.datamodel.Device;
import quatezo.android.datamodel.GSMCalls;
import quatezo.android.datamodel.GenericDataListener;
import quatezo.android.datamodel.PhoneNumber;
import quatezo.android.navigation.MainActivity;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.receivers.AndroidOutgoingCallReceiver;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseError;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallScreenActivity;
import quatezo.android.voip.NetworkAvailability;
import quatezo.android.voip.VoipEngine;
import quatezo.android.voip.VoipUtility;

/**
 * Reached by other code through getInstance, which returns the DialerInterface that ModuleManager
 * holds rather than creating a new one.
 */
public class DialerUtility implements DialerInterface {
	/**
	 * Result codes posted to handler. SUCCESS, USER_AUTHENTICATION_ERROR and WEB_ACCOUNT_LOCKED
	 * are also compared with ResponseError.value in handleMakeCallResponse, so their numbers
	 * double as server response codes; any response code not matched there goes to its default
	 * branch.
	 */
	private static final int CALLTHROUGH_REGISTERED = 12;
	private static final int UNKNOWN_ERROR = 10;
	private static final int VOIP_CALL_ERROR = 8;
	private static final int NOT_ATTACHED = 11;
	private static final int SUCCESS = 0;
	private static final int USER_AUTHENTICATION_ERROR = 1;
	private static final int WEB_ACCOUNT_LOCKED = 2;
	private static final int NETWORK_UNAVAILABLE = 3;
	private static final int MOBILENUMBER_UNAVAILABLE = 4;
	private static final int CONNECT_ERROR = 5;
	private static final int INVALID_DESTINATION_SIP_URI_FOR_MAKE_CALL = 6;
	private static final int INVALID_ORIGINATING_SIP_URI_FOR_MAKE_CALL = 7;
	private static final int VOIP_CALL_SUCCESS = 9;

	/**
	 * Values of mCallState, guarded by mCallStateLock: the constructor, uninitialize and
	 * resetCallStateLock set CALL_IDLE, _placeCall sets CALL_IN_PROGRESS and
	 * handleMakeCallResponse sets CALL_REQUEST_SENT; cancelCall chooses what to do from them.
	 */
	private static final int CALL_IDLE = 0;
	private static final int CALL_IN_PROGRESS = 1;
	private static final int CALL_REQUEST_SENT = 2;

	/**
	 * Set only on Android S and later, after READ_PHONE_STATE is granted; null means no
	 * TelephonyCallback is registered, which registerCallStateListener checks so it doesn't
	 * register a second one.
	 */
	private TelephonyCallback mCallStateListener;

	/**
	 * Mode of the call attempt in progress. autoFallback reads it to find the next mode and
	 * overwrites it with that mode; INVALID makes autoFallback start from the active device's own
	 * mode.
	 */
	private CallMode.Type mCurrentCallMode = CallMode.Type.INVALID;
	/**
	 * True while pickupCall's nested placeCall runs, until a branch of _placeCall or makeCallBack
	 * resets it; it keeps the dialed number out of the last-dialed number and routes modes through
	 * makePickupCall.
	 */
	private boolean bCallPickup = false;
	/**
	 * Set by placeGSMHandoverCall around its placeCall so the handover number isn't saved as the
	 * last dialed number.
	 */
	private boolean bGSMHandover = false;
	/**
	 * In VoIP mode, makes a pickup dial the user's own SIP user through mIVoIP.placeCall instead
	 * of going through makePickupCall.
	 */
	private boolean bCallPickupCurrentCallmode = false;
	/**
	 * Non-null while a GSM transfer timeout is pending; a transfer started in that time does not
	 * arm a second timeout.
	 */
	private Handler timeoutHandler = null;

	private PalCallResponseListener mCallResponseListener;
	/**
	 * Last call state seen by myCallStateChanged; -1 means none yet, so the first event can't
	 * match either of the two transition branches. It is static, so every instance shares it.
	 */
	private static int previousState = -1;
	/**
	 * Set after the client itself dials the call-through number; passed as the start flag to the
	 * GSM query timer when an incoming call is answered.
	 */
	private static boolean bGSMCallFromClient = false;

	private String mContactName;
	private String mTerminatingNumber;
	private String mOriginatingNumber;

	private TelephonyManager mTelephonyManager = (TelephonyManager) MobileClientApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * Pre-S call-state path; unlike the TelephonyCallback path it also forwards the number the
	 * platform supplies.
	 */
	private PhoneStateListener mPhonelistener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String arg1) {
			myCallStateChanged(state, arg1);
		}
	};

	/**
	 * Guards mCallState between the main thread and PAL callbacks; handleMakeCallResponse also
	 * calls notify on it after setting CALL_REQUEST_SENT.
	 */
	private final Object mCallStateLock = new Object();
	private int mCallState;

	private AppInterface mIApp;
	private VoipInterface mIVoIP;
	private CountDownTimer queryActiveGSMCountDownTimer;
	/**
	 * Non-null while GSM polling runs; initiateQueryServerForActiveGSMCalls creates it at most
	 * once and nulls it on stop.
	 */
	private Timer queryActiveGSMTimer = null;


	/**
	 * Created without a Looper, so it handles messages on the looper of the thread that constructs
	 * DialerUtility. Messages come from voipCallStatus, handleMakeCallResponse, the call-through
	 * response and _placeCall; exceptions in any case are caught and logged so they don't leave
	 * handleMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				int what = msg.what;
				Home home = Home.getInstance();
				switch(what) {
				// VOIP_CALL_SUCCESS, SUCCESS and UNKNOWN_ERROR need no work here; for
				// UNKNOWN_ERROR, handleMakeCallResponse has already run autoFallback before
				// posting it.
				case VOIP_CALL_SUCCESS:
					break;
				case SUCCESS:
					break;
				case UNKNOWN_ERROR:
					break;
				// Posted by _placeCall when the app state machine is not attached; the fallback
				// may pick a DTMF mode that dials over the phone network instead.
				case NOT_ATTACHED:
					autoFallback();
					break;
				// Authentication failure and a locked web account both end the session through
				// Home.logout, and only when a Home instance exists.
				case USER_AUTHENTICATION_ERROR:
					ClientLog.v(LOG_TAG, "Calling logout from Dialer : USER_AUTHENTICATION_ERROR " + 1);
					if(home != null) home.logout("USER_AUTHENTICATION_ERROR");
					break;
				case MOBILENUMBER_UNAVAILABLE:
					Utilities.showToast(MobileClientApp.getInstance().getString(R.string.mobilenumber_unavailable));
					autoFallback();
					break;
				case WEB_ACCOUNT_LOCKED:
					ClientLog.v(LOG_TAG, "Calling logout from Dialer : WEB_ACCOUNT_LOCKED " + 1);
					if(home != null) home.logout("WEB_ACCOUNT_LOCKED");
					break;
				case NETWORK_UNAVAILABLE:
					Utilities.showToast(R.string.network_unavailable);
					autoFallback();
					break;

				// The next mode is looked up before autoFallback runs here, because autoFallback
				// moves mCurrentCallMode on, so the INVALID check below is made against the
				// mode before that step.
				case VOIP_CALL_ERROR:
					ClientLog.d(LOG_TAG, "mCurrentCallMode: " + mCurrentCallMode.toString());
					CallMode.Type nextFallbackMode = Data.getDevices().getActive().getNextAvailableFallBackCallMode(mCurrentCallMode);
					ClientLog.d(LOG_TAG, "nextFallbackMode: " + nextFallbackMode);
					if (nextFallbackMode ==  CallMode.Type.INVALID) {
						ClientLog.i(LOG_TAG, "No FallBack Mode Available!! : show incallscreen with error text");
						// The call screen is opened with mode INVALID so it shows an error;
						// autoFallback still runs below and only logs that no mode is left.
						VoipUtility.startCallScreenActivity(MobileClientApp.sMainActivity, CallMode.Type.INVALID, mTerminatingNumber);
					}
					autoFallback();
					break;

				// A successful call-through request is followed by dialing the server's
				// call-through number over the phone network; the flag set next makes an answered
				// incoming call start GSM polling.
				case CALLTHROUGH_REGISTERED:
					makeDirectCall(ServerInfo.getCallthroughNumber());
					bGSMCallFromClient = true;
					break;

				// Any other code, such as CONNECT_ERROR, steps to the next fallback mode.
				default:
					autoFallback();
				}
			} catch(Exception e) {
				if(e.getMessage() !=null)
					ClientLog.e(LOG_TAG, "Handler exception : "+ e.getMessage());
				else
					ClientLog.e(LOG_TAG, "Handler exception");
			}
		}
	};
	
	/**
	 * Also used as the key for the Data listener added in the constructor and removed in
	 * uninitialize.
	 */
	private static final String LOG_TAG = DialerUtility.class.getSimpleName();
	
	/**
	 * Classifies each event by the pair (previousState, state). OFFHOOK then IDLE is an ended
	 * call; RINGING then OFFHOOK is an answered incoming call; the plain OFFHOOK and IDLE branches
	 * take only what those two don't match, such as an outgoing call going offhook or IDLE after
	 * an unanswered ring. RINGING alone matches no branch but is still stored at the end.
	 */
	private void myCallStateChanged(int state, String  arg1) {
		
		String number = arg1;
		ClientLog.i(LOG_TAG, "onCallStateChanged: state=" + state + " prevstate=" + previousState + " incomingNumber=" + number);

		// Returning here skips the update of previousState, so the next event is compared with the
		// state seen before this one.
		if (ModuleManager.getModuleManager() == null) return;

		// Fetched again on each event because the idle branches call mIVoIP.setManualHOPerformed.
		mIApp = ModuleManager.getModuleManager().getAppInterface();
		mIVoIP = ModuleManager.getModuleManager().getVoipInterface();

		// Example: states OFFHOOK (2) then IDLE (0) land here; with the default constants IDLE is
		// 0, RINGING 1 and OFFHOOK 2.
		if(state == TelephonyManager.CALL_STATE_IDLE && previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
			ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_IDLE : call disconnected");

			if(Permissions.canReadCallLogs()) {
				// With an empty call-through number the pattern would be just "%", which LIKE
				// matches against every row, so deleting is skipped.
				if(ServerInfo.getCallthroughNumber().length() == 0) {
					ClientLog.w(LOG_TAG, "Server number empty.");
				}
				else {
					try {
						// The pattern "<call-through number>%" matches any call-log entry whose
						// number begins with the call-through number, whatever digits follow it.
						String where = android.provider.CallLog.Calls.NUMBER + " LIKE ?";
						String[] whereArgs = new String[] { ServerInfo.getCallthroughNumber() + "%" };
						MobileClientApp.getInstance().getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, where, whereArgs);
					} catch (Exception e) {
						ClientLog.e(LOG_TAG, "onCallStateChanged() Exception: " + e.getMessage());
					}
				}
			}
			// After the call ends, checkForGSMCalls compares the phone's call state with whether a
			// transfer is still possible and may query the server.
			checkForGSMCalls();
			// Propagation is stopped only when no main activity exists; with the activity present
			// it keeps running.
			if (MobileClientApp.sMainActivity == null) {
				NetworkAvailability.stopPropagate();
				ClientLog.d(LOG_TAG, "onCallStateChanged stopPropagate()");
			}
			
			LocalNotificationManager.getInstance().disableGSMHandover();
			
			mIVoIP.setManualHOPerformed(false);
		}
		else if(previousState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK) {
			ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_IDLE : incoming connected");
			if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL") && UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
				initiateQueryServerForActiveGSMCalls(bGSMCallFromClient);
			}
			
			NetworkAvailability.startPropagate();
			ClientLog.d(LOG_TAG, "HOME TEST: onCallStateChanged startPropagate()");

		}
		else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
			ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_* :: call offhook");
			if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")) {
				initiateQueryServerForActiveGSMCalls(true);
			}
			
			NetworkAvailability.startPropagate();
			ClientLog.d(LOG_TAG, "HOME TEST: onCallStateChanged startPropagate()");

		}
		else if(state == TelephonyManager.CALL_STATE_IDLE) {
			ClientLog.d(LOG_TAG, "TelephonyManager.CALL_STATE_* : IDLE" );
			if (ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")) {
				initiateQueryServerForActiveGSMCalls(false);
			}
			
			if (MobileClientApp.sMainActivity == null) {
				NetworkAvailability.stopPropagate();
				ClientLog.d(LOG_TAG, "HOME TEST: onCallStateChanged stopPropagate()");
			}
			else {
				ClientLog.v(LOG_TAG, "HOME TEST: onCallStateChanged stopPropagate() not called since app in forground");
			}
			
			LocalNotificationManager.getInstance().disableGSMHandover();
			
			mIVoIP.setManualHOPerformed(false);

		}
		// Stored after every branch so the next event is compared with this one.
		previousState = state;

	}

	/**
	 * Keeps the transfer notification and the polling timer in step with
	 * Data.getGSMCalls().isTransferPossible() whenever the GSM call list changes.
	 */
	private class DialerUtilityDataListener extends GenericDataListener implements DataListener {
		
		@Override
		public void onGSMCallsChange() {
			ClientLog.d(LOG_TAG, "onGSMCallsChange");
			boolean transferGsmAvailable = Data.getGSMCalls().isTransferPossible();
			if (transferGsmAvailable) {
				LocalNotificationManager.getInstance().enableGSMTransfer();
			}
			else {
				LocalNotificationManager.getInstance().disableGSMTransfer();
			}

			initiateQueryServerForActiveGSMCalls(transferGsmAvailable);
		}

	}

	/**
	 * On Android S and later the TelephonyCallback is registered only after the asynchronous
	 * permission request succeeds; older versions register the PhoneStateListener at once.
	 */
	public DialerUtility()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			registerCallStateListener();
		}
		else {
			mTelephonyManager.listen (mPhonelistener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		synchronized (mCallStateLock) {
			mCallState = CALL_IDLE;
		}
		
		mCallResponseListener = new PalCallResponseListener();

		Data.addListener(LOG_TAG, new DialerUtilityDataListener());
	}
	
	public static DialerInterface getInstance() {
		return ModuleManager.getModuleManager().getDialerInterface();
	}

	@Override
	public void registerCallStateListener() {
		// The null check keeps a second TelephonyCallback from being registered; permission is
		// checked again inside onPermissionGranted before registering, and callbacks run on the
		// app's main executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mCallStateListener == null) {
			Permissions.requestPhoneState(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
				@Override
				public void onPermissionGranted(String[] permissions) {
					ClientLog.i(LOG_TAG, "call state permission granted");
					if (ContextCompat.checkSelfPermission(MobileClientApp.sMainActivity, Manifest.permission.READ_PHONE_STATE)
							== PackageManager.PERMISSION_GRANTED) {
						mCallStateListener = new DialerUtility.CallStateListener() {
							@Override
							public void onCallStateChanged(int state) {
								myCallStateChanged(state, "");
							}
						};
						mTelephonyManager.registerTelephonyCallback(MobileClientApp.getInstance().getMainExecutor(), mCallStateListener);
					}
				}
				@Override
				public void onPermissionDenied(String[] permissions) {
					ClientLog.e(LOG_TAG, "call state permission denied");
				}
			});
		}
	}

	@Override
	public void checkForGSMCalls() {
		if (!ServerInfo.isServerFeatureAvailable("TRANSFER_GSM_CALL")) {
			ClientLog.d(LOG_TAG, "checkForGSMCalls: no transfer gsm provisioned on server");
			return;
		}

		Permissions.requestPhoneState(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				ClientLog.d(LOG_TAG, "phone permission granted");
				if (ContextCompat.checkSelfPermission(MobileClientApp.sMainActivity, Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED) {
					// oldCalls means the server still lists transferable calls while the phone is
					// idle; newCalls means the phone is busy while nothing is transferable (by De
					// Morgan, not possible and not idle). Example: OFFHOOK with no transferable
					// call gives newCalls true and a query; IDLE with none gives neither.
					int callState = mTelephonyManager.getCallState();
					boolean oldCalls = (Data.getGSMCalls().isTransferPossible() && (callState == TelephonyManager.CALL_STATE_IDLE));
					boolean newCalls = !(Data.getGSMCalls().isTransferPossible() || (callState == TelephonyManager.CALL_STATE_IDLE));
					ClientLog.d(LOG_TAG, "checkForGSMCalls: oldCalls=" + oldCalls + " newCalls=" + newCalls);
					if (oldCalls || newCalls) {
						if (AppUtility.canSendPalRequests())
							MobileClientApp.sPalService.palQueryGSMCall(mCallResponseListener);
					}
				}
			}
			@Override
			public void onPermissionDenied(String[] permissions) {
				ClientLog.e(LOG_TAG, "phone state permission denied");
				Utilities.showToast(R.string.error_no_permission);
			}
		});
	}

	@Override
	public void voipCallStatus(int result) {

		ClientLog.v(LOG_TAG, "voipCallStatus:  " + result + ";  " + "1=CALL_NOT_ALLOWED, 2=CALL_SUCCESS, 3=CALL_FAILED");
		// Only result 3 counts as a failure: the engine's call-manager entry is cleaned up, then
		// VOIP_CALL_ERROR starts the fallback; every other value, 1 included, is posted as
		// VOIP_CALL_SUCCESS, which the handler ignores.
		if(result == 3) {
			VoipEngine voipEngine = VoipEngine.getInstance();
			if( voipEngine !=null ) {
				voipEngine.cleanupCallInCallManager();
			}
			handler.sendEmptyMessage(VOIP_CALL_ERROR);
		}
		else
		{
			handler.sendEmptyMessage(VOIP_CALL_SUCCESS);
		}
	}

	public Dialer getDialer() {
		// Static field, so this returns null whenever no Dialer has set it; clearDialerText checks
		// for that.
		return Dialer.mDialer;
	}

	@Override
	public void setDefaultCallMode() {
		boolean simStatus = ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability();
		ClientLog.d(LOG_TAG, "in setDefaultCallMode");
		if (ServerInfo.isServerFeatureAvailable("VOIP")) {
			UserInfo.setCallMode(UserInfo.CALLMODE_VOIP);
		}
		else if (ServerInfo.isServerFeatureAvailable("CALL_THROUGH")) {
			UserInfo.setCallMode(UserInfo.CALLMODE_CALLTHROUGH);
		}
		else if (ServerInfo.isServerFeatureAvailable("CALL_BACK")) {
			UserInfo.setCallMode(UserInfo.CALLMODE_CALLBACK);
			UserInfo.setCallbackType(UserInfo.CALLBACK_OFFICEPHONE);
		}
		else if(simStatus){
			UserInfo.setCallMode(UserInfo.CALLMODE_DIRECTCALL);
		}	
		UserInfo.makePersistant();
	}

	@Override
	public void getCallFromOfficePhoneUsingCurrentCallMode() {
		// pickupCall runs synchronously, so the flag is set only for the duration of that one
		// placement.
		bCallPickupCurrentCallmode = true;
		pickupCall();
		bCallPickupCurrentCallmode = false;
	}
	@Override
	public void getCallFromOfficePhone() {
		pickupCall();
	}
	/**
	 * Each of these three checks compares the devices' current call mode with one type.
	 */
	public static boolean isVoIPCallModeActive() {
		return Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP;
	}

	public static boolean isCSTACallModeActive() {
		return Data.getDevices().getCallModeCurrent() == CallMode.Type.CTI;
	}

	public static boolean isDirectCallModeActive() {
		return Data.getDevices().getCallModeCurrent() == CallMode.Type.DIRECTCALL;
	}

	@Override
	public void uninitialize() {
		ClientLog.i(LOG_TAG, "uninitialize start");
		try {
			Data.removeListener(LOG_TAG);
			bGSMCallFromClient = false; 
			previousState = -1;
			synchronized (mCallStateLock) {
				mCallState = CALL_IDLE;
			}
			if(mTelephonyManager!=null && mPhonelistener!=null) {
				if (!MobileClientService.isInitialized())
					mTelephonyManager.listen(mPhonelistener, PhoneStateListener.LISTEN_NONE);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (mCallStateListener != null) {
					mTelephonyManager.unregisterTelephonyCallback(mCallStateListener);
					mCallStateListener = null;
				}
			}
		}catch(Exception ex) {
			if(ex.getMessage() == null) {
				ClientLog.e(LOG_TAG, "Error in uninitialize");
			}
			else {
				ClientLog.e(LOG_TAG, "Error in uninitialize: " + ex.getMessage().toString());
			}
		}
		ClientLog.i(LOG_TAG, "uninitialize end");
	}
	
	@Override
	public void setPreviousCallStateToDefault()
	{
		// The next call-state event is then treated as the first one, so it can't complete a
		// transition.
		previousState = -1;
	}
	
	@Override
	public void placeGSMHandoverCall() {
		// The handover number is cleaned like a typed number (false below); bGSMHandover keeps it
		// out of the last-dialed number, and _placeCall also resets the flag itself.
		bGSMHandover = true;
		if(mIVoIP == null) {
			mIVoIP = ModuleManager.getModuleManager().getVoipInterface();
		}
		if(mIVoIP != null) {
			mIVoIP.audioOnhandoverToVoip();
		}
		placeCall(ServerInfo.getHandoverNumber(), false);

		bGSMHandover = false;
	}

	@Override
	public void placeConferenceCall(final Conference conference) {

		// The internal number is used only in VoIP mode and when non-empty; otherwise the external
		// number, and in direct-call mode the PIN is appended after a pause comma, so external
		// "123" and PIN "45" give "123,45#".
		String terminatingNumber = conference.getMeeting().getInternalNumber();
		if (!isVoIPCallModeActive() || terminatingNumber.isEmpty()) {
			terminatingNumber = conference.getMeeting().getExternalNumber();
			if (isDirectCallModeActive() && !terminatingNumber.isEmpty())
				terminatingNumber = terminatingNumber + "," + conference.getMeeting().getUserPIN() + "#";
		}

		if (terminatingNumber.isEmpty()) {
			// no conference numbers
			Utilities.showToast(R.string.error_no_conference_number);
			return;
		}
		// dial the conference number without modification
		_placeCall(terminatingNumber, true,false, conference);
	}

	@Override
	public void placeVideoCall(String terminatingNumber) {
		// The number is cleaned like a typed number and the video flag makes the VoIP branches
		// call placeVideoCall.
		_placeCall(terminatingNumber, false, true, null);
	}

	@Override
	public void placeCall(String terminatingNumber, boolean dialNumberWithoutModification) {
		_placeCall(terminatingNumber, dialNumberWithoutModification, false, null);
	}

	/**
	 * The dialing action from the main activity selects the path: "transferCall", "conference" and
	 * "addCall" act on an existing call through the VoIP interface, while an empty or other action
	 * starts a new call in the current mode. Exceptions are caught and logged, so callers see no
	 * failure.
	 */
	private void _placeCall(String terminatingNumber, boolean dialNumberWithoutModification, boolean makeVideoCall, Conference conference) {
		try {
			// The contact is looked up with the number as passed, before cleaning.
			Contact contact = Data.getAddressBook().getContactByNumber(terminatingNumber);
			
			mIVoIP = ModuleManager.getModuleManager().getVoipInterface();
			mIApp = ModuleManager.getModuleManager().getAppInterface();
			// Without a main activity the action is empty, which leads to the new-call path.
			String action = MobileClientApp.sMainActivity == null ? "" : MobileClientApp.sMainActivity.getDialingAction();
			CallMode.Type callMode = Data.getDevices().getCallModeCurrent();

			ClientLog.i(LOG_TAG, "placeCall to " + terminatingNumber + ", action=" + action);
			ClientLog.d(LOG_TAG, "terminatingNumber before removing special characters:"+terminatingNumber);
			if(dialNumberWithoutModification) {
				// pass the number as it is, with a leading '-'
				terminatingNumber = '-' + terminatingNumber;
			} else {
				// Keeps only digits, '+', '*' and '#'; for example "*12 (34)-5#" becomes
				// "*12345#".
				terminatingNumber = terminatingNumber.replaceAll("[^\\d+\\*#]", "");
			}
			ClientLog.d(LOG_TAG, "terminatingNumber after removing special characters:"+terminatingNumber);
			// A number with no dialable characters, such as "abc", ends empty here; the
			// '-'-prefixed form can't be empty.
			if( terminatingNumber.length() == 0 ) {
				Utilities.showToast(R.string.target_number_not_available);
				return;
			}
			mTerminatingNumber = terminatingNumber;

			// Without a matching contact the cleaned number doubles as the display name.
			mContactName = contact != null ? contact.getFullName() : terminatingNumber;
			
			// write a temporary call log for calls that are neither VoIP nor CTI calls
			if(!callMode.isVoip()) {
				if(!callMode.isCti()){
					// The id "_TMP_" plus the current milliseconds marks a local entry; it is
					// written and announced before the call starts, so it exists even if dialing
					// then fails.
					CallLog callLog = new CallLog();
					callLog.callLogId = "_TMP_" + System.currentTimeMillis();
					callLog.type = CallLog.CallType.VOICE;
					callLog.status = 0;
					callLog.direction = CallLog.CallDirection.OUTGOING;
					callLog.callStart = System.currentTimeMillis();
					callLog.callPartyNumber = mTerminatingNumber;
					callLog.callPartyName = mContactName;

					Data.getCallLogs().add(callLog);
					Data.writeCallLogs();
					Data.onCallLogsChanged();
				}
			}

			if( !bCallPickup && !bGSMHandover ) {
				//don't store "get call from desk" numbers
				UserInfo.setLastDialedNumber(mTerminatingNumber);
				UserInfo.makePersistant();
			}
			// Cleared here as well as in placeGSMHandoverCall.
			bGSMHandover = false;

			// Transfer hands the number to the VoIP interface and opens the call screen in the
			// current mode.
			if(action.equals("transferCall")) {
				if(mIVoIP!=null)
					mIVoIP.placeTransferCall(mTerminatingNumber);

				if(mIVoIP!=null)
					VoipUtility.startCallScreenActivity(MobileClientApp.sMainActivity, callMode, mTerminatingNumber);

			}
			else if(action.equals("conference")) {
				if(mIVoIP!=null)
					mIVoIP.placeLocalConferenceCall(mTerminatingNumber);
			}
			else if(action.equals("addCall")) {
				// In CTI mode the added call goes through mIVoIP.placeCall with the last argument
				// false; other modes use the VoIP calls with it true.
				if(callMode.isCti()){
					ClientLog.d(LOG_TAG, "Call added from CSTA call");
					mIVoIP.placeCall(mTerminatingNumber, mContactName, false);
				}else {
					ClientLog.d(LOG_TAG, "Call added from VoIP call. video="+makeVideoCall);
					if (conference != null) {
						mIVoIP.placeConferenceCall(conference);
					}
					if (makeVideoCall) {
						mIVoIP.placeVideoCall(mTerminatingNumber, mContactName);
					} else {
						mIVoIP.placeCall(mTerminatingNumber, mContactName, true);
					}

					// A picture refresh is queued only for a remote contact with an outdated
					// picture while the network is available.
					if (contact != null && !contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate() && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity))
						Data.getContactImageStore().queueImageRequest(contact.bookId);
				}
			}
			else {
				// State and mode are recorded first so cancelCall and autoFallback act on this
				// attempt.
				mCallState = CALL_IN_PROGRESS;
				mCurrentCallMode = callMode;
				// A direct call needs neither network nor attachment.
				if(callMode.isDirectCall()) {
					ClientLog.d(LOG_TAG, "call mode is MODE_DIRECTCALL");
					clearDialerText();
					makeDirectCall(mTerminatingNumber);
				}
				else if((UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) || bCallPickup) && MobileClientApp.getAppStateMachine().isAttached()) {
					ClientLog.v(LOG_TAG, "Check point. 1");
					String domain = ServerInfo.getDomainName();
					if(callMode.isVoip()) {
						ClientLog.d(LOG_TAG, "call mode is MODE_VOIP, bCallPickup=" + bCallPickup);
						clearDialerText();
						if(bCallPickup) {
							// With bCallPickupCurrentCallmode the user's own SIP user is dialed
							// over VoIP; otherwise the handover number is called. Returning skips
							// the normal placement below.
							if( bCallPickupCurrentCallmode )
							{
								mIVoIP.placeCall(mTerminatingNumber, mContactName,true);
							}
							else
							{
								makePickupCall();
							}
							bCallPickup = false;
							return;
						}
						ClientLog.d(LOG_TAG, "calling mIVoIP.placeCall()");
						if (conference != null) {
							mIVoIP.placeConferenceCall(conference);
						}
						else if (makeVideoCall) {
							mIVoIP.placeVideoCall(mTerminatingNumber, mContactName);
						} else {
							mIVoIP.placeCall(mTerminatingNumber, mContactName, true);

						}

						ClientLog.d(LOG_TAG, "Back from mIVoIP.placeCall()");

						if (contact != null && !contact.isLocal() && contact.hasPicture() && !contact.isPictureUpToDate() && UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity))
							Data.getContactImageStore().queueImageRequest(contact.bookId);
					}
					else if(callMode.isCallthrough()) {
						clearDialerText();
						if(bCallPickup) {
							makePickupCall();
							bCallPickup = false;
							return;
						}
						String address = mTerminatingNumber + "@" + domain;
						makeCallThrough(address);
					}
					
					else if (callMode.isCti()){
					    clearDialerText();
					    if(bCallPickup) {
					        makePickupCall();
					        bCallPickup = false;
					        return;
					    }
					    mIVoIP.placeCall(mTerminatingNumber, mContactName, false);

					}
					else {
						clearDialerText();
						if(bCallPickup) {
							makePickupCall();
							bCallPickup = false;
							return;
						}

						// Callback re-checks the network and offers a direct call if it is gone;
						// mOriginatingNumber is refreshed from the active device on each attempt.
						// A mode matching none of the branches only clears the dialer text.
						if(callMode.isCallback())	 {
						    if(!UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
						        ClientLog.e(LOG_TAG, "Callback failed!");
						        Utilities.showToast(R.string.network_unavailable);
						        alertCallBackFailure(mTerminatingNumber);
						        return;
						    }
							mOriginatingNumber =  getCurrentCallBackNumber();
							String address = mTerminatingNumber + "@" + ServerInfo.getDomainName();
							makeCallBack(address);
						}
					}
				}
				else {
					// Both codes reach autoFallback through handler, so the fallback runs later on
					// the handler's thread rather than inside this call.
					if(!MobileClientApp.getAppStateMachine().isAttached())
						handler.sendEmptyMessage(NOT_ATTACHED);
					else
						handler.sendEmptyMessage(NETWORK_UNAVAILABLE);
				}
			}

		}

		catch (Exception e) {
			ClientLog.e(LOG_TAG, "Error in placeCall()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
		}
	}

	public static void call(String terminatingNumber)
	{
		// Emergency numbers and the two fixed numbers are dialed over the phone network, bypassing
		// call modes; all other numbers go through placeCall with cleaning.
		if (ServerInfo.getEmergencyNumbers().contains(terminatingNumber) || terminatingNumber.equals("5550100001") || terminatingNumber.equals("5550100002"))
			ModuleManager.getModuleManager().getDialerInterface().makeDirectCall(terminatingNumber);

		else
			ModuleManager.getModuleManager().getDialerInterface().placeCall(terminatingNumber,false);
	}

	@Override
	public void makeDirectCall(String terminatingNumberIn) {

		final String terminatingNumber = terminatingNumberIn;
		// Uri.encode keeps characters such as '#' and ',' from being read as URI syntax in the
		// tel: URI; '#' becomes "%23".
		String phoneNumber = "tel:" + Uri.encode(findNumberForDirectCall(terminatingNumber));


		// Only the granted case is handled here; if startActivity throws SecurityException, a
		// toast is shown.
		Permissions.ResultListener listener = new Permissions.ResultListener() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				AndroidOutgoingCallReceiver.pass = true;
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					MobileClientApp.getInstance().startActivity(intent);
				} catch (SecurityException e) {
					ClientLog.e(LOG_TAG, "makeDirectCall: no permission for ACTION_CALL");
					Utilities.showToast(R.string.error_no_permission);
				}
			}
		};
		Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
	}

	private void makePickupCall() {

		clearDialerText();

		// A server setting decides whether the handover number is reached by call-through or by a
		// direct call.
		if(ServerInfo.getCallThroughHandover()) {
			ClientLog.d(LOG_TAG, "Make Callthrough call to <handoverNumber> for get call from office phone");
			makeCallThrough(ServerInfo.getHandoverNumber());
		}
		else {
			ClientLog.d(LOG_TAG, "Make direct call to <handoverNumber> for get call from office phone");
			makeDirectCall(ServerInfo.getHandoverNumber());
		}
	}


	private void makeCallThrough(final String numberIn) {
		try {
			ClientLog.d(LOG_TAG, "makeCallThrough()");
			String number = numberIn;

			if(UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {

				// Defaults to business phone @ domain only when null, so a value set earlier, for
				// example by a callback attempt, is reused.
				if(mOriginatingNumber == null)
					mOriginatingNumber = UserInfo.getBusinessPhone() + "@" + ServerInfo.getDomainName();

				ClientLog.d(LOG_TAG, "makeCallThrough()- terminatingNumber : " + number);

				if( MobileClientApp.sPalService !=null )
					MobileClientApp.sPalService.palMakeCallthrough("sip:" + number, "sip:" + mOriginatingNumber, mCallResponseListener);

				number.replaceFirst("sip:", "");
				number.replaceFirst("sips:", "");
				int index = number.indexOf("@");
				if (index > 0)
					number = number.substring(0,index);
				VoipUtility.startCallScreenActivity(MobileClientApp.getInstance().getApplicationContext(), CallMode.Type.CALLTHROUGH, number);
			}
			else{
				ClientLog.i(LOG_TAG, "makeCallThrough(), " + "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.call_through) + "via DTMF");
				mCurrentCallMode = CallMode.Type.CALLTHROUGH_DTMF ;
				makeCallThroughDTMF();
			}
		}
		catch(Exception e) {
			ClientLog.e(LOG_TAG, "Error in makeCallThrough()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
		}
	}
	/**
	 * Builds "tel:<call-through number>,0<target><checksum>#" from mTerminatingNumber. A leading
	 * '+' becomes the international prefix, so "+4912" with prefix "00" becomes "004912" and then
	 * "0004912" plus the checksum. Numbers containing '*' or '#' aren't encoded; the user is
	 * offered a direct call instead.
	 */
	void makeCallThroughDTMF() {
		try {
			ClientLog.d(LOG_TAG, "makeCallThroughDTMF() : " + mTerminatingNumber);
			String targetNumber = mTerminatingNumber.trim();
			if (targetNumber.startsWith("+")) {
				targetNumber = targetNumber.substring(1);
				targetNumber = ServerInfo.getInternationalPrefix().trim() + targetNumber;
				ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() TargetNumber special char + replaced with :" + ServerInfo.getInternationalPrefix().trim());
			}
			if (!targetNumber.contains("*") && !targetNumber.contains("#")) {
				// If no hash is stored, one is made with MD5.encrypt from the SIP URI with '@'
				// turned into ':' plus the password; "user@host" and "pw" give "user:host:pw".
				String hashText = UserInfo.getHash();
				if (hashText.length() <= 0) {
					String sipUri = UserInfo.getSipUri();
					String password = UserInfo.getPassword();
					sipUri = sipUri.replace("@", ":");
					hashText = sipUri + ":" + password;
					hashText = MD5.encrypt(hashText);
				}

				targetNumber = "0" + targetNumber + ServerInfo.calculateChecksum(targetNumber, hashText);
				final String callthroughTel = "tel:" + ServerInfo.getCallthroughNumber();
				final Uri data = Uri.parse(callthroughTel + "," + targetNumber + "#");
				Permissions.ResultListener listener = new Permissions.ResultListener() {
					@Override
					public void onPermissionGranted(String[] permissions) {
						AndroidOutgoingCallReceiver.pass = true;
						Intent intent = new Intent(Intent.ACTION_CALL, data);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MobileClientApp.getInstance().startActivity(intent);
						ClientLog.v(LOG_TAG, "OFFLINE  callthroughNumber:" + ServerInfo.getCallthroughNumber());
						ClientLog.v(LOG_TAG, "OFFLINE  dial-in number:" + data.toString());
						// Set only once the intent has started, so a denied permission leaves it
						// unchanged.
						bGSMCallFromClient = true;
					}
				};
				Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
			} else {
				ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() TargetNumber contains special chars :" + targetNumber);
				ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() fall back to direct call :");
				alertCallBackFailure(targetNumber);
			}
		} catch (NumberFormatException e) {
			ClientLog.e(LOG_TAG, "OFFLINE makeCallThroughDTMF() : NumberFormatException");
		} catch (Exception ex) {
			if (ex.getMessage() != null)
				ClientLog.e(LOG_TAG, "OFFLINE makeCallThroughDTMF()  Exception :" + ex.getMessage());
			else
				ClientLog.e(LOG_TAG, "OFFLINE makeCallThroughDTMF()  Exception");
		}
	}

	/**
	 * Builds the same "0"-prefixed dial string for the number passed in, but does not set
	 * bGSMCallFromClient.
	 */
	void makeDirectCallWithDTMF(String terminatingNumber) {
		try {
			String targetNumber = terminatingNumber.trim();
			if (targetNumber.startsWith("+")) {
				targetNumber = targetNumber.substring(1);
				targetNumber = ServerInfo.getInternationalPrefix().trim() + targetNumber;
				ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() TargetNumber special char + replaced with :" + ServerInfo.getInternationalPrefix().trim());
			}
			if (!targetNumber.contains("*") && !targetNumber.contains("#")) {
				String hashText = UserInfo.getHash();
				if (hashText.length() <= 0) {
					String sipUri = UserInfo.getSipUri();
					String password = UserInfo.getPassword();
					sipUri = sipUri.replace("@", ":");
					hashText = sipUri + ":" + password;
					hashText = MD5.encrypt(hashText);
				}

				targetNumber = "0" + targetNumber + ServerInfo.calculateChecksum(targetNumber, hashText);
				final String callthroughTel = "tel:" + ServerInfo.getCallthroughNumber();
				final Uri data = Uri.parse(callthroughTel + "," + targetNumber + "#");

				Permissions.ResultListener listener = new Permissions.ResultListener() {
					@Override
					public void onPermissionGranted(String[] permissions) {
						AndroidOutgoingCallReceiver.pass = true;
						Intent intent = new Intent(Intent.ACTION_CALL, data);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MobileClientApp.getInstance().startActivity(intent);
						ClientLog.v(LOG_TAG, "OFFLINE  getMobileOfficeCallThroughNumber:" + ServerInfo.getCallthroughNumber());
						ClientLog.v(LOG_TAG, "OFFLINE  dial-in number:" + data.toString());
					}
				};
				Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
			} else {
				ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() TargetNumber contains special chars :" + targetNumber);
				ClientLog.v(LOG_TAG, "OFFLINE makeCallThroughDTMF() fall back to direct call :");
				alertCallBackFailure(targetNumber);
			}
		} catch (Exception ex) {
			ClientLog.e(LOG_TAG, "" + ex.getMessage());
		}
	}

	/**
	 * Same encoding as makeCallThroughDTMF but with "2" in front of the target instead of "0", so
	 * "123" becomes "2123" plus the checksum.
	 */
	void makeCallBackDTMF() {
		try {
			ClientLog.d(LOG_TAG, "makeCallBackDTMF() : " + mTerminatingNumber);

			String targetNumber = mTerminatingNumber.trim();
			if (targetNumber.startsWith("+")) {
				targetNumber = targetNumber.substring(1);
				targetNumber = ServerInfo.getInternationalPrefix().trim() + targetNumber;
				ClientLog.v(LOG_TAG, "OFFLINE makeCallBackDTMF() TargetNumber special char + replaced with :" + ServerInfo.getInternationalPrefix().trim());
			}
			if (!targetNumber.contains("*") && !targetNumber.contains("#")) {
				String hashText = UserInfo.getHash();
				if (hashText.length() <= 0) {
					String sipUri = UserInfo.getSipUri();
					String password = UserInfo.getPassword();
					sipUri = sipUri.replace("@", ":");
					hashText = sipUri + ":" + password;
					hashText = MD5.encrypt(hashText);
				}

				targetNumber = "2" + targetNumber + ServerInfo.calculateChecksum(targetNumber, hashText);
				final String callthroughTel = "tel:" + ServerInfo.getCallthroughNumber();
				final Uri data = Uri.parse(callthroughTel + "," + targetNumber + "#");

				Permissions.ResultListener listener = new Permissions.ResultListener() {
					@Override
					public void onPermissionGranted(String[] permissions) {
						AndroidOutgoingCallReceiver.pass = true;
						Intent intent = new Intent(Intent.ACTION_CALL, data);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MobileClientApp.getInstance().startActivity(intent);
						ClientLog.v(LOG_TAG, "OFFLINE  getMobileOfficeCallThroughNumber:" + ServerInfo.getCallthroughNumber());
						ClientLog.v(LOG_TAG, "OFFLINE  dial-in number:" + data.toString());
						bGSMCallFromClient = true;
					}
				};
				Permissions.requestPhone(MobileClientApp.sMainActivity, listener);
			} else {
				ClientLog.v(LOG_TAG, "OFFLINE makeCallBackDTMF() TargetNumber contains special chars :" + targetNumber);
			    ClientLog.v(LOG_TAG, "OFFLINE makeCallBackDTMF() fall back to direct call :");
				alertCallBackFailure(targetNumber);
			}
		} catch (NumberFormatException e) {
			ClientLog.e(LOG_TAG, "OFFLINE makeCallBackDTMF() : NumberFormatException");
		}catch (Exception ex) {
			if(ex.getMessage()!=null)
				ClientLog.e(LOG_TAG, "OFFLINE makeCallBackDTMF()  Exception :"+ex.getMessage());
			else
				ClientLog.e(LOG_TAG, "OFFLINE makeCallBackDTMF()  Exception");
		}
	}
	protected void makeCallBack(String numberIn) {
		try {
			ClientLog.d(LOG_TAG, "makeCallBack");
			String number = numberIn;

			if(mOriginatingNumber == null)
				mOriginatingNumber = UserInfo.getBusinessPhone() + "@" + ServerInfo.getDomainName();

			ClientLog.d(LOG_TAG, "makeCallBack- mOriginatingNumber : " + mOriginatingNumber);
			ClientLog.d(LOG_TAG, "makeCallBack- mTerminatingNumber : " + number);
			ClientLog.d(LOG_TAG, "makeCallBack- mContactName : " + mContactName);

			String mobileNumber = UserInfo.getMobileNumber();
			if(bCallPickup && !"".equals(mobileNumber)) {
				ClientLog.d(LOG_TAG, " Call Pickup");
				mOriginatingNumber  = mobileNumber+ "@" + ServerInfo.getDomainName();
				bCallPickup = false;
			}

			if(UserInfo.isNetworkAvailable(MobileClientApp.getInstance())) {
				number.replaceFirst("sip:", "");
				number.replaceFirst("sips:", "");
				int index = number.indexOf("@");
				if (index > 0)
					number = number.substring(0,index);
				VoipUtility.startCallScreenActivity(MobileClientApp.getInstance().getApplicationContext(), CallMode.Type.CALLBACK, number);

                if (MobileClientApp.sPalService !=null)
                    MobileClientApp.sPalService.palMakeCallback(number, mOriginatingNumber,  mCallResponseListener);
            }
			else {

				autoFallback();
			}
		}

		catch(Exception e) {
			ClientLog.e(LOG_TAG, "Error in makeCallBack()");
			ClientLog.e(LOG_TAG, "" + e.getMessage());
		}
	}

	@SuppressWarnings("incomplete-switch")
	void autoFallback() {

		// if no call mode is set yet, start from the call mode of the active device
		Device active = Data.getDevices().getActive();
		CallMode.Type nexCallMode = CallMode.Type.INVALID;
		if(mCurrentCallMode == CallMode.Type.INVALID ) {
			mCurrentCallMode = active.getCallMode();
		}

		ClientLog.d(LOG_TAG, "mCurrentCallMode: " + mCurrentCallMode);
		// Each case stores the new mode before dialing so a further failure continues from there;
		// INVALID leaves the mode unchanged. DIRECTCALL doesn't dial but asks the user first.
		nexCallMode = active.getNextAvailableFallBackCallMode(mCurrentCallMode);
		ClientLog.d(LOG_TAG, "nextFallbackMode: " + nexCallMode);

		switch (nexCallMode){

		case INVALID:
			ClientLog.i(LOG_TAG, "No FallBack Mode Available!!");
			break;
		case CALLTHROUGH_DTMF:
			ClientLog.i(LOG_TAG, "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.call_through) + "via DTMF");
			mCurrentCallMode = nexCallMode;
			makeCallThroughDTMF();
			break;

		case CALLBACK_DTMF:
			ClientLog.i(LOG_TAG, "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.callback) + "via DTMF");		    
			mCurrentCallMode = nexCallMode;
			makeCallBackDTMF();
			break;
		case CALLTHROUGH:
			ClientLog.i(LOG_TAG, "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.call_through));
			mCurrentCallMode = nexCallMode;
			String address = mTerminatingNumber + "@" + ServerInfo.getDomainName();
			makeCallThrough(address);
			break;
		case DIRECTCALL:
			ClientLog.i(LOG_TAG, "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.direct_call));
			mCurrentCallMode = nexCallMode;
			alertCallBackFailure(mTerminatingNumber);
			break;
		case CALLBACK:
			ClientLog.i(LOG_TAG, "FallBack to " + MobileClientApp.getInstance().getResources().getString(R.string.callback));
			mCurrentCallMode = nexCallMode;
			mOriginatingNumber =  getCurrentCallBackNumber();
			address = mTerminatingNumber + "@" + ServerInfo.getDomainName();
			makeCallBack(address);
			break;
		default:
			ClientLog.e(LOG_TAG, "autoFallback with unknown nextCallMode=" + nexCallMode);
		}

	}

	private String getCurrentCallBackNumber()
	{
		String callbackNumber="";
		String sipUri=Data.getDevices().getActive().getSipUri();

		if(sipUri.isEmpty())
		{
			String deviceNumber=Data.getDevices().getActive().getNumber();
			if (deviceNumber.isEmpty())
			{
				ClientLog.e(LOG_TAG, "getCurrentCallbackNumber: no number -> fallback to office phone");
				deviceNumber = UserInfo.getBusinessPhone();
			}
			callbackNumber = deviceNumber + "@" + ServerInfo.getDomainName();
		}

		else
		{
			callbackNumber="-"+sipUri;
		}

		return callbackNumber;

	}

	/**
	 * Numbers starting with '+' pass unchanged. Shorter numbers, for example "1234" when
	 * getNormalizeGreater is 6, are replaced by the first number of the matching contact under the
	 * type filter given to getPhoneNumbers; in every other case the callee is returned as is.
	 */
	private String findNumberForDirectCall(String callee)
	{
		if (callee.startsWith("+"))
			return callee;

		if (callee.length() < ServerInfo.getNormalizeGreater())
		{
			Contact contact = Data.getAddressBook().getContactByNumber(callee);
			if (contact != null)
			{
				List<PhoneNumber> phoneNumbers = contact.getPhoneNumbers(new int[]{100});
				if (phoneNumbers.size() > 0)
					return phoneNumbers.get(0).number;
			}
		}
		ClientLog.w(LOG_TAG, "No extension found in enterprise phonebook for " + callee);
		return callee;
	}

	/**
	 * Wraps each entry as "<key>value</key>" in HashMap iteration order; {"a":"1"} gives
	 * "<a>1</a>" and an empty map gives "".
	 */
	public static String getTransactionParams(HashMap<String, String> params) {
		String transactionParams = "";

		for (Map.Entry<String, String> entry : (params).entrySet())
			transactionParams += ("<" + entry.getKey() + ">") + (entry.getValue()) + ("</" + entry.getKey() + ">");

		return transactionParams;
	}

	private boolean isMyCall() {
		// True only when every condition holds, including an active call in VoipEngine.
		return isVoIPCallModeActive() &&
				UserInfo.useCallManager() &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppUtility.isDeskphone() && !AppUtility.isTablet() &&
				VoipEngine.getInstance() != null && VoipEngine.getInstance().getActiveCall() != null;
	}

	@Override
	public void doGSMConnect(GSMCalls.Call callInProgress, GSMCalls.Call callOnHold) {
		ClientLog.i(LOG_TAG, "doGSMConnect callId1=" + callInProgress.getCallId() + " callId2=" + callOnHold.getCallId());
		initiateGSMTransfer(callInProgress, callOnHold, null);
	}

	@Override
	public void doGSMTransfer(GSMCalls.Call call, String targetNumber) {
		ClientLog.i(LOG_TAG, "doGSMTransfer callId=" + call.getCallId() + " target=" + targetNumber);
		initiateGSMTransfer(call, null, targetNumber);
	}

	/**
	 * Marks the call TRANSFER_SENT and hides the transfer notification. A 20-second timeout marks
	 * the call FAILED unless a response arrives first; any response, success or not, cancels the
	 * timeout.
	 */
	private void initiateGSMTransfer(GSMCalls.Call call, GSMCalls.Call call2, String targetNumber) {
		ClientLog.i(LOG_TAG, "initiateGSMTransfer");
		call.setStatus(GSMCalls.Call.Status.TRANSFER_SENT);
		LocalNotificationManager.getInstance().disableGSMTransfer();
		if (timeoutHandler == null) {
			timeoutHandler = new Handler();
			timeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ClientLog.e(LOG_TAG, "initiateGSMTransfer: timeout after 20 seconds");
					call.setStatus(GSMCalls.Call.Status.FAILED);
					timeoutHandler = null;
				}
			}, 20000);
		}
		MobileClientApp.sPalService.palTransferGSMCall(call.getCallId(), (call2 != null) ? call2.getCallId() : null, targetNumber, new PalServiceListener() {
			@Override
			public void onTransferGSMCallResponse(boolean success) {
				super.onTransferGSMCallResponse(success);
				ClientLog.i(LOG_TAG, "onTransferGSMCallResponse: success=" + success);
				if (timeoutHandler != null) {
					timeoutHandler.removeCallbacksAndMessages(null);
					timeoutHandler = null;
				}
			}
		});
	}

	@Override
	public void initiateQueryServerForActiveGSMCalls(boolean start) {
		ClientLog.d(LOG_TAG, "initiateQueryServerForActiveGSMCalls: start=" + start);
		ClientLog.d(LOG_TAG, "initiateQueryServerForActiveGSMCalls: monitor available? " + ServerInfo.hasGSMCallMonitor());
		// With start and no server-side monitor, a Timer polls on its background thread 1 s after
		// start and then every 8 s; a start while it runs is ignored. Each tick queries the
		// server, or clears the GSM calls and the notification when PAL requests can't be sent.
		if (start) {
			if (!ServerInfo.hasGSMCallMonitor()) {
				if (queryActiveGSMTimer == null) {
					queryActiveGSMTimer = new Timer();
					queryActiveGSMTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							ClientLog.i(LOG_TAG, "queryActiveGSMTimer tick");
							if (AppUtility.canSendPalRequests()){
								MobileClientApp.sPalService.palQueryGSMCall(mCallResponseListener);
							}
							else {
								LocalNotificationManager.getInstance().disableGSMTransfer();
								Data.getGSMCalls().clear();
							}
						}
					}, 1000, 8000);
				}
			}
		}
		else {
			// Stopping cancels and purges the timer and nulls it so a later start creates a new
			// one.
			if (queryActiveGSMTimer != null) {
				queryActiveGSMTimer.cancel();
				queryActiveGSMTimer.purge();
				queryActiveGSMTimer = null;
			}
			if(queryActiveGSMCountDownTimer != null) {
				ClientLog.d(LOG_TAG, "initiateQueryServerForActiveGSMCalls: queryActiveGSMCountDownTimer cancelled.");
				queryActiveGSMCountDownTimer.cancel();
			}
		}
	}

	/**
	 * The Yes button calls makeDirectCall with the number; the dialog needs sMainActivity as
	 * context, and failures to build or show it are only logged.
	 */
	void alertCallBackFailure(final String targetNumberParam) {
		try {
			String message = "";
			if(!UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && targetNumberParam.contains("*") || targetNumberParam.contains("#"))
				message = MobileClientApp.getInstance().getString(R.string.callback_failed_directcall_request_offlinemode);
			else
				message = MobileClientApp.getInstance().getString(R.string.callback_failed_directcall_request);

			// add Yes and No Button
			MainActivity context = MobileClientApp.sMainActivity;
			AlertDialog.Builder builder = new AlertDialog.Builder(context, AppUtility.getDialogTheme());


			builder.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(MobileClientApp.getInstance().getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					makeDirectCall(targetNumberParam);
				}
			})
			.setNegativeButton(MobileClientApp.getInstance().getResources().getString(R.string.alert_no),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception ex) {
			ClientLog.e(LOG_TAG, "Error in alertCallBackFailure()");
			ClientLog.e(LOG_TAG, "" + ex.getMessage());
		}
	}

	@Override
	public void updateCallBackNumber(String title, String CallBackNumber) {
		// Stores the title value as the custom callback number and persists it.
		UserInfo.setCallbackCustomNumber(title);
		UserInfo.makePersistant();
	}


	void clearDialerText() {
		if(Dialer.mDialer!=null){
			Dialer.mDialer.clearDialerText();
		}
	}

	@Override
	public void cancelCall() {
		ClientLog.d(LOG_TAG, "inside cancelCall mCallState:" + mCallState);

		if (MobileClientApp.sPalService == null) {
			ClientLog.e(LOG_TAG, "cancelCall: no PAL service");
			return;
		}

		synchronized (mCallStateLock) {
			if(mCallState == CALL_REQUEST_SENT ) {
				MobileClientApp.sPalService.palCancelCall(mCallResponseListener);

			}
			else if( mCallState == CALL_IN_PROGRESS ) {
				// wait 15 seconds before sending the cancel request
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ClientLog.d(LOG_TAG, "sending cancelCall after wait");
						MobileClientApp.sPalService.palCancelCall(mCallResponseListener);
					}
				}, 15000);
			}
		}
	}


	/**
	 * Mutes device audio for 8 s, then dials the user's own SIP user with bCallPickup set around
	 * the synchronous placeCall.
	 */
	private void pickupCall() {

		muteDisconnectToneTemporarily();

		String terminatingNumber = UserInfo.getSipUserFromSipUri();

		ClientLog.v(LOG_TAG, "pickupCall(), getSipUri: "+ UserInfo.getSipUri());
		ClientLog.v(LOG_TAG, "pickupCall(), getSipUser: "+ UserInfo.getSipUserFromSipUri());

		ClientLog.e(LOG_TAG, "pickupCall: terminatingNumber=" + terminatingNumber);

		bCallPickup = true;
		placeCall(terminatingNumber, false);
		bCallPickup = false;
	}


	private void muteDisconnectToneTemporarily() {

		// The audio flag is reset only if the PAL service still exists when the 8 s pass.
		if(MobileClientApp.sPalService != null) {
			MobileClientApp.sPalService.palSetDeviceAudio(true);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (MobileClientApp.sPalService != null)
						MobileClientApp.sPalService.palSetDeviceAudio(false);
				}
			}, 8000);
		}
	}

	@Override
	public void resetCallStateLock() {
		synchronized (mCallStateLock) {
			mCallState = CALL_IDLE;
		}
	}

	@Override
	public void setContactAddButtonAttr(int res, boolean clickable) {
		if (Dialer.mDialer != null) {
			Dialer.mDialer.setContactAddButtonAttr(res, clickable);
		}
	}

    /**
     * One instance is passed with every PAL request from this class; only the call-through and
     * callback responses are handled here, each moved to the main looper.
     */
    private class PalCallResponseListener extends PalServiceListener {

        @Override
        public void onMakeCallthroughResponse(final ResponseError value) {
            ClientLog.d(LOG_TAG, "onMakeCallthroughResponse: success=" + value.value);
            MobileClientApp.getInstance();	    
            // PAL callbacks may arrive off the main thread, and the handling touches the UI, so it
            // moves to the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleMakeCallResponse(value, CallMode.Type.CALLTHROUGH);
                    // handleMakeCallResponse runs first so the state and call screen are updated
                    // before the call-through number is dialed.
                    if(value.isSuccess())
                        handler.sendEmptyMessage(CALLTHROUGH_REGISTERED);                	
                }
            });
        }

        @Override
        public void onMakeCallbackResponse(final ResponseError value) {
            ClientLog.d(LOG_TAG, "onMakeCallbackResponse: success=" + value.value);
            MobileClientApp.getInstance();	    
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleMakeCallResponse(value, CallMode.Type.CALLBACK);
                }
            });
        }
    }

    /**
     * Used for callbacks so the call screen stays 4 s before closing.
     */
    private void closeCallScreenActivityWithDelay() {
        ClientLog.e(LOG_TAG, "closeCallScreenActivityWithDelay");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeCallScreenActivity();
            }
        }, 4000);
    }
    private void closeCallScreenActivity() {

        if (CallScreenActivity.mCallScreen!=null) {
            ClientLog.d(LOG_TAG, "finishing closeCallScreenActivity");
            CallScreenActivity.mCallScreen.closeActivity();
        }
    }

    /**
     * Any response counts as CALL_REQUEST_SENT and wakes a waiter on the lock. Success closes the
     * call screen (at once for call-through, after 4 s otherwise); authentication or lock errors
     * go to handler; any other value, such as 5, runs autoFallback here and then posts
     * UNKNOWN_ERROR.
     */
    private void handleMakeCallResponse(ResponseError value, CallMode.Type callMode) {
        ClientLog.d(LOG_TAG, "handleMakeCallResponse");
        synchronized (mCallStateLock) {
            mCallState = CALL_REQUEST_SENT;
            mCallStateLock.notify();
            ClientLog.d(LOG_TAG, "call state changed to CALL_REQUEST_SENT");
        }

        switch (value.value) {

        case SUCCESS:
            if (callMode.isCallthrough())
                closeCallScreenActivity();
            else
                closeCallScreenActivityWithDelay();


            handler.sendEmptyMessage(SUCCESS);
            break;

        case USER_AUTHENTICATION_ERROR:
            handler.sendEmptyMessage(USER_AUTHENTICATION_ERROR);
            break;

        case WEB_ACCOUNT_LOCKED:
            handler.sendEmptyMessage(WEB_ACCOUNT_LOCKED);
            break;

        default:
            autoFallback();
            handler.sendEmptyMessage(UNKNOWN_ERROR);

            break;   

        }        
    }

    /**
     * Combines TelephonyCallback with its listener interface so an anonymous subclass can be
     * passed to registerTelephonyCallback.
     */
    public abstract static class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener{
        @Override
        public abstract void onCallStateChanged(int state);
    }
    /**
     * The same combination for data connection state changes.
     */
    public abstract static class DataConnectionStateListener extends TelephonyCallback implements TelephonyCallback.DataConnectionStateListener {
        @Override
        public abstract void onDataConnectionStateChanged(int state, int networkType);
    }



}
