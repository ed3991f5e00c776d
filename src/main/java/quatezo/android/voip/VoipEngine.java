/*
 * Central call controller of the client. It keeps at most two calls, a foreground slot fgCall and
 * a background slot bgCall, and sends every user action to VoipPalEng for VoIP calls or to
 * CSTAEngine for CTI calls, chosen by each call's CallType. Events coming back from those engines
 * (incoming call, ringback, connected, held, retrieved, hangup, transfer) update the slots'
 * states, swap or promote them, copy the shown call into the static activeCall and refresh the
 * in-call screen. The constructor wires up the call managers, the ringer, both engines, the
 * telephony listeners and a "BTCOM" broadcast receiver, and publishes the instance as the
 * singleton; stopCallModule hangs up, tears all of this down and clears the singleton again.
 * Mobile call state and data-connection changes arrive through telephony callbacks, and outgoing
 * placement leaves a result in mCallProgState that callprogress reads once and then resets.
 */
package quatezo.android.voip;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.Permissions;
import quatezo.android.app.ServerInfo;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.datamodel.Meeting;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseData;
import quatezo.android.settings.HandoverSettings;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;
import quatezo.android.util.Utilities;
import quatezo.android.voip.CallConnection.CallDir;
import quatezo.android.voip.CallConnection.CallType;
import quatezo.android.voip.CallConnection.State;

/**
 * Instances come from the protected constructor, which stores itself in mVoipEngine; other classes
 * reach it through getInstance, which returns null before construction and after stopCallModule.
 */
public class VoipEngine {
	private static final String LOG_TAG = "VoipEngine";
	//Map for caching the contact name and number
	public static HashMap<String, String> mContactPhoneNos = new HashMap<String, String>();;
	public enum callState{IDLE ,RINGING ,OFFHOOK}; 
	public enum phoneState {IDLE, OUTGOING, INCOMING};
	
	private Context mContext = null;
	private CallScreenActivity mInCallScreen = null;
	/**
	 * Singleton reference, set early in the constructor and nulled at the end of stopCallModule.
	 * btrev and several CSTA handlers call through it rather than through this, so they need it to
	 * be non-null.
	 */
	private static VoipEngine mVoipEngine = null;
	private VoipUtility mVoipUtility = null;
	private static PhoneUtility mPhoneUtility = null;
	private static CSTAEngine mCSTAEngine = null;
	private static VoipPalEng mVoipPalEng = null;

	private Ringer mRinger = null;
	/**
	 * Set to true once the engine reports progress for the current placement (ringback, connected
	 * or hangup); __placeCall and callprogress clear it. callprogress reads false together with a
	 * set outcome as the signal to close the screen of a call that is still dialing.
	 */
	private static boolean isCallProgress = false;
	public static boolean hasMultipleCalls = false;
	public static boolean isCallPresent = false;
	public static boolean mGsmActive = false;
	/**
	 * Scratch reference: handleIncomingCall builds the new call in it and clears it afterwards,
	 * and handleResume and handleRetrieved use it as the temporary when swapping fgCall and
	 * bgCall.
	 */
	private static CallConnection tCall = null;
	/**
	 * Public copy of the call the in-call screen should show. Nearly every handler points it back
	 * at fgCall after changing the slots, and hungupCall moves it off a call that has just ended.
	 */
	public static CallConnection activeCall = null;
	/**
	 * Cache for getConfCall; it keeps its last value until the next successful lookup.
	 */
	private static CallConnection confCall = null;
	public static boolean isGSMCallPresent = false;
	public static boolean isGSMCallRinging= false;
	/**
	 * One-shot hand-off from handleCSTAOutgoingCall to __placeCall. When set, the CSTA branch
	 * takes mOriginatedCID as the new call's CID instead of asking CSTAEngine to dial, then clears
	 * both fields.
	 */
	private static boolean bCSTAOriginatedEvt = false;
	private static String mOriginatedCID ="";
	
	private static GenericListener mOnVoIPStatusChange = null;
	
	/**
	 * The two call slots. fgCall is the call the user sees and acts on; bgCall is the second call,
	 * normally held. Most methods find a call by comparing the CID with fgCall first and bgCall
	 * second, so a CID that matches neither is ignored or rejected.
	 */
	private CallConnection fgCall = null;  // foreground call   
	private CallConnection bgCall = null; // back ground call
	
	/**
	 * Integer results returned by callprogress and passed to VoipUtility.notifyCallProgress; they
	 * match the non-idle values of callProgessState.
	 */
	private static final int CALL_NOT_ALLOWED = 1;
	private static final int CALL_SUCCESS = 2;
	private static final int CALL_FAILED = 3;
	
	private static callState mCallState = callState.IDLE;
	
	public enum callProgessState{
		CALL_IDLE,
		CALL_NOT_ALLOWED,
		CALL_SUCCESS,
		CALL_FAILED
	};
	
	/**
	 * Outcome of the latest placement attempt. __placeCall presets it to CALL_FAILED, or to
	 * CALL_NOT_ALLOWED on refusal; handleRingback, handleCallConnected and handleHangup overwrite
	 * it when an engine reports back, and callprogress reads it once and resets it to CALL_IDLE.
	 */
	private static callProgessState mCallProgState = callProgessState.CALL_IDLE;
	
	private GSMPhoneListener mPhoneStateListener = null;
	PhoneStateListener callStateListener = null;
	private DialerUtility.CallStateListener mCallStateListener;
	private DialerUtility.DataConnectionStateListener mDataConnectionStateListener;
	/**
	 * Both fields hold the same CallManagerStandalone unless the integrated manager is in use; in
	 * that case emergency numbers still go through the standalone one.
	 */
	private CallManager mCallManager, mEmergencyCallManager;

	/**
	 * Set by notifyDataConnchanged while the active connection is neither Wi-Fi nor mobile as
	 * MobileClientApp classifies it, so that the next switch to a mobile connection triggers
	 * sendNetworkChange(true).
	 */
	static boolean bPreConn2g = false;

	/**
	 * Receives the "BTCOM" broadcast that getbtcon sends, so a Bluetooth request from setBtStatus
	 * reaches startbtconn through the broadcast round trip. It does nothing once stopCallModule
	 * has released the ringer.
	 */
	private BroadcastReceiver btrev = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ClientLog.d(LOG_TAG, "btrev : OnReceive: Action : " + intent.getAction());
			if (mRinger != null) {
				mVoipEngine.startbtconn();
			}
		}
	};
	
	/**
	 * Common sink for both the legacy PhoneStateListener and the TelephonyCallback used on newer
	 * Android; the second path passes "" as the number. When the call manager reports itself
	 * GSM-aware and the current call mode is VoIP, only mGsmActive is updated (true while ringing
	 * or off-hook) and GSMPhoneListener is not told. Otherwise the raw TelephonyManager state is
	 * forwarded to GSMPhoneListener.
	 */
	private  void myCallStateChanged(int state, String incomingNumber) {
		ClientLog.d(LOG_TAG,"onCallStateChanged, state=" + state + ", 0 = CALL_STATE_IDLE; 1 = CALL_STATE_RINGING; 2 = CALL_STATE_OFFHOOK");
		ClientLog.d(LOG_TAG,"incomingNumber=" + incomingNumber);
		if(mCallManager != null && mCallManager.isGsmAware()
				&& Data.getDevices().getCallModeCurrent() == CallMode.Type.VOIP) {
			ClientLog.i(LOG_TAG, "ignore GSM call state since call manager is handling it for us");
			mGsmActive = (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK);
			return;
		}

		if (mPhoneStateListener != null)
		{
			mPhoneStateListener.onCallStateChanged(state);
		}
		ClientLog.d(LOG_TAG,"PhoneStateListener::onCallStateChanged: Exit");

	}

	Ringer getRinger() { return mRinger; };	
	
	protected CSTAEngine getCSTAEngine(){
		return mCSTAEngine;
	}
	
	public static VoipEngine getInstance(){
		return mVoipEngine;
	}

	public CallManager getCallManager() {
		return mCallManager;
	}

	protected VoipPalEng getVoipPalEng(){
		return mVoipPalEng;
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	/**
	 * Order matters here. mVoipEngine is assigned before GSMPhoneListener receives it and before
	 * the engines are created with this, and the call managers exist before any telephony callback
	 * can reach myCallStateChanged, which reads mCallManager.
	 */
	protected VoipEngine() {
		ClientLog.i(LOG_TAG, "VoipEngine constructor " + this);
		ClientLog.i(LOG_TAG, "battery optimization is " + (Utilities.isBatteryOptimizationOn() ? "on" : "off"));
		mContext = MobileClientApp.getInstance();
		mVoipEngine = this;
		mVoipUtility = VoipUtility.getVoipUtility();

		// The system-integrated manager needs Android O or later and the user setting, and is not
		// used on deskphones or tablets. With it, a separate standalone manager is kept for
		// emergency numbers; otherwise one standalone instance serves both fields.
		if (UserInfo.useCallManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppUtility.isDeskphone() && !AppUtility.isTablet()) {
			mCallManager = new CallManagerAndroidIntegrated(mContext);
			mEmergencyCallManager = new CallManagerStandalone(mContext);
		} else {
			mCallManager = mEmergencyCallManager = new CallManagerStandalone(mContext);
		}
		ClientLog.i(LOG_TAG, "call manager initialized");

		mRinger = Ringer.getRinger(mContext);
		ClientLog.i(LOG_TAG, "ringer initialized");
		
		mCSTAEngine = CSTAEngine.getCSTAEngine(this);
		 
		mPhoneStateListener = new GSMPhoneListener(mVoipEngine);
		
		mVoipPalEng = VoipPalEng.getVoipPalEng(this);
							
		callStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				myCallStateChanged(state, incomingNumber);
			}
			public void onDataConnectionStateChanged(int state) {
				notifyDataConnchanged(state);
			}
		};
		ClientLog.i(LOG_TAG, "listeners initialized");

		TelephonyManager telephonyManager = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// From Android S on, call state is received through TelephonyCallback, registered only
		// after the READ_PHONE_STATE request succeeds and a second permission check passes. If the
		// permission is denied, no call-state or data-connection updates arrive at all. The legacy
		// callStateListener is still created, but it is registered only on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mCallStateListener == null) {
			Permissions.requestPhoneState(MobileClientApp.sMainActivity, new Permissions.ResultListener() {
				@Override
				public void onPermissionGranted(String[] permissions) {
					ClientLog.i(LOG_TAG, "permission granted");

					if (ContextCompat.checkSelfPermission(MobileClientApp.sMainActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
						mCallStateListener = new DialerUtility.CallStateListener() {
							@Override
							public void onCallStateChanged(int state) {
								myCallStateChanged(state, "");
							}
						};
						// Callbacks registered here run on the application's main executor.
						telephonyManager.registerTelephonyCallback(MobileClientApp.getInstance().getMainExecutor(), mCallStateListener);

						mDataConnectionStateListener = new DialerUtility.DataConnectionStateListener() {
							@Override
							public void onDataConnectionStateChanged(int state, int networkType) {
								notifyDataConnchanged(state);
							}
						};
						telephonyManager.registerTelephonyCallback(MobileClientApp.getInstance().getMainExecutor(), mDataConnectionStateListener);
					}
				}

				@Override
				public void onPermissionDenied(String[] permissions) {
					ClientLog.e(LOG_TAG, "denied");
				}
			});
		} else {
			// One listener is registered for several event kinds, but it overrides only call-state
			// and data-connection changes; the other flags reach PhoneStateListener's empty
			// default methods.
			telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH
					| PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY);
		}

		// Must stay paired with the unregisterReceiver in stopCallModule; the receiver lives on
		// the application context for the whole lifetime of this engine.
		IntentFilter btrevfil = new IntentFilter();
		btrevfil.addAction("BTCOM");
		mContext.registerReceiver(btrev, btrevfil);
		ClientLog.i(LOG_TAG, "bluetooth handler initialized");

		// Handover is first configured from the user setting. Both handover modes are then forced
		// off when there is no handover number, when no SIM slot is available, or when the device
		// check from AppUtility at the end of the condition is true.
		mVoipUtility.initHOCIS(SettingsView.getHandoverSettingsStatus());
		// handover cannot work without a handover number
		if (ServerInfo.getHandoverNumber().length() == 0 ||
				!ModuleManager.getModuleManager().getAppInterface().getSimSlotAvailability() ||
				AppUtility.isGrandstream()) {
			mVoipUtility.enableManualHandover(false);
			mVoipUtility.enableAutomaticHandover(false);
		}

		ClientLog.d(LOG_TAG, "Voip Engine Initialized");
	}
	protected void setIncallScreenInstance(CallScreenActivity mIncallObj) {
		mInCallScreen = mIncallObj; 
	}

	/**
	 * Uses the part of the SIP URI before its last '@': for example "x@y" gives "x" and "a@b@c"
	 * gives "a@b". An empty URI falls back to UserInfo.getSipUserFromSipUri. A URI that is not
	 * empty is expected to contain '@'.
	 */
	public String getUserId(){
		String userId="";
		String sipuri = UserInfo.getSipUri();
		if(!sipuri.equals("")) {
			userId = sipuri.subSequence(0, sipuri.lastIndexOf("@")).toString();
		}
		else
		{
			userId = UserInfo.getSipUserFromSipUri();
		}
		return userId;
	}
	
	/**
	 * Returns false rather than failing when the VoIP engine is absent, as it is after
	 * stopCallModule.
	 */
	public boolean isVoipMonitorPending() {
		if(mVoipPalEng==null) {
			return false;
		}
		return mVoipPalEng.isVoipMonitorPending();
	}
				
	/**
	 * A single listener slot: a new listener replaces any previous one, and the replacement is
	 * only logged. Both registration-status handlers invoke it with true whenever the VoIP or CTI
	 * registration changes.
	 */
	protected static void setVoIPStatusListener(GenericListener onVoIPStatusChange) {
		if (mOnVoIPStatusChange != null) {
			ClientLog.d(LOG_TAG, "setVoIPStatusListener is not null: "+mOnVoIPStatusChange);
		}

		mOnVoIPStatusChange = onVoIPStatusChange;
	}
	
	
	/**
	 * Last ConnectivityManager network type seen while connected. -1 means unknown; it is set on
	 * loss of connectivity and in stopCallModule, so the first connection afterwards is not
	 * treated as a switch.
	 */
	private int netType = -1;
	/**
	 * Reacts to loss of connectivity (false) or gain (true). Any exception, including one caused
	 * by a missing active network, is caught and only logged, so callers never see a failure.
	 */
	protected void sendNetworkChange(boolean _status) {
		try {
			ClientLog.d(LOG_TAG, "sendNetworkChange Status: " + _status);
			// On loss, CTI calls are ended. A CSTA background call is hung up, and a foreground
			// call that is CSTA or still dialing or ringing is ended through the in-call screen
			// unless it is already disconnecting. When the alarm wake lock exists, VoipPalEng is
			// told about the change (in VoIP mode only) before the lock is released.
			if (!_status) {
				netType = -1;
				if( bgCall != null) {										
					if(bgCall.mCallType == CallType.CSTA) {
						this.hungupCall(bgCall.CID);						
					}
				}
				if( fgCall != null) {
					if((fgCall.mCallType == CallType.CSTA) || 
						(fgCall.mcallState == State.DIALING) || (fgCall.mcallState  == State.RINGING)){
						if(fgCall.mcallState !=  State.DISCONNECTED && fgCall.mcallState  != State.DISCONNECTING) {
						if (mInCallScreen != null)
							mInCallScreen.internalHangup();						
					}
				}
				}
				if(MobileClientService.getAlarmWakeLock() != null)
				{
					ClientLog.d(LOG_TAG,"Calling WL release()");
					if(DialerUtility.isVoIPCallModeActive()) {
						if(mVoipPalEng!=null) {
							mVoipPalEng.checkNetworkChange(_status);
						}
					}
					MobileClientService.getAlarmWakeLock().release();
					
				}					
			} else if (true == _status) {					
				// getActiveNetworkInfo can return null during a change; getType then throws, and
				// the catch below logs it while netType stays unchanged.
				ConnectivityManager cm =	(ConnectivityManager)MobileClientApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();

				ClientLog.d(LOG_TAG, "previous netType " + netType);
				// A switch only counts when the previous type is known. For example, netType
				// TYPE_WIFI followed by TYPE_MOBILE ends the CSTA calls, while the first
				// connection after -1 does not.
				if (netType != networkInfo.getType() && netType != -1) {
					ClientLog.d(LOG_TAG, "Closing call screen if present");
					if( bgCall != null) {										
						if(bgCall.mCallType == CallType.CSTA) {
							this.hungupCall(bgCall.CID);						
						}
					}
					if( fgCall != null) {
						if((fgCall.mCallType == CallType.CSTA)){
							if(fgCall.mcallState !=  State.DISCONNECTED && fgCall.mcallState  != State.DISCONNECTING) {
							if (mInCallScreen != null)
								mInCallScreen.internalHangup();
						}
					}
					}
				}
				// Stored after the comparison, so the next change is compared against this
				// connection's type.
				netType = networkInfo.getType();
				
				if (DialerUtility.isVoIPCallModeActive()) {
					if (!MobileClientApp
							.isNetworkStateValidForVoIP()) {
						// No established call means each slot is empty or only dialing or ringing;
						// in that case the VoIP monitor is stopped on the unusable network.
						// Otherwise VoipPalEng is told about the change while calls are running.
						if (((fgCall == null)	|| (fgCall.mcallState == State.RINGING)	|| (fgCall.mcallState == State.DIALING))
								&& ((bgCall == null)||(bgCall.mcallState == State.RINGING)||(bgCall.mcallState == State.DIALING))) {
							if (mVoipPalEng != null && mVoipPalEng.isMonitorStarted()) {
								mVoipUtility.stopVoipMonitor();
							}
						} else {
							if (mVoipPalEng != null && mVoipPalEng.isMonitorStarted()) {
								mVoipPalEng.checkNetworkChange(_status);
							}
						}
						// && binds tighter than ||, so this reads as (foreground dialing or
						// ringing) or (background dialing or ringing); such unanswered calls are
						// closed through the in-call screen.
						if ((fgCall != null) && 
								(fgCall.mcallState == State.RINGING || fgCall.mcallState == State.DIALING) || 
								((bgCall != null) && 
										(bgCall.mcallState == State.RINGING || bgCall.mcallState == State.DIALING))) {
							// close incallscreen 
							if (mInCallScreen != null)
								mInCallScreen.internalHangup();
						}
					} else {
						// On a usable network, a monitor that is not running, or a missing
						// VoipPalEng, leads to startVoipMonitor; a running monitor is only told
						// about the change.
						if ((mVoipPalEng == null) || (mVoipPalEng != null && !mVoipPalEng.isMonitorStarted())) {
							mVoipUtility.startVoipMonitor();
						}
						else {
							if (mVoipPalEng != null) {
								mVoipPalEng.checkNetworkChange(_status);
							}
						}						
					}
				} else if (DialerUtility.isCSTACallModeActive()) {
					// In CTI mode the whole reaction is left to CSTAEngine.
					if (mCSTAEngine != null) {
						mCSTAEngine.checkNetworkChange(_status);
					}
				}
			}
		}
		catch(Exception eSRC) {
			// An exception without a message is logged with fixed text, so toString is never
			// called on null.
			if(eSRC.getMessage() == null)
			{
				ClientLog.d(LOG_TAG,"Error in sendNetworkChange!!");
			}else
			ClientLog.d(LOG_TAG,"Error in sendNetworkChange "+eSRC.getMessage().toString());
		}
	}
	
	//  When batteryoptimisation is ON we will miss CONNECTIVITY_ACTION.
	// So when the device moves out of idle we will 
	// call this method when the screen is turned ON
	//
	protected void handleNWChange(){	
		// Applies in VoIP mode only. On an unusable network with no established call it returns at
		// once; otherwise the foreground call, plus its local-conference partner in bgCall, is put
		// on hold unless automatic handover is active. On a usable network, a held foreground call
		// whose hold is not marked as the user's is resumed. The hold branch expects fgCall to be
		// non-null.
		if (DialerUtility.isVoIPCallModeActive()) {
			if (!MobileClientApp
					.isNetworkStateValidForVoIP()) {
				if ((fgCall == null)	|| (fgCall.mcallState == State.RINGING)	|| (fgCall.mcallState == State.DIALING)) {
					if ((bgCall == null)||(bgCall.mcallState == State.RINGING)||(bgCall.mcallState == State.DIALING)) {
						return;
					}
				}
				if (mVoipPalEng != null && mVoipPalEng.isMonitorStarted()) {
					// Reads as: hold unless handover is enabled with automatic handover active.
					// When handover is disabled, the call is always held.
					if ((SettingsView.getHandoverSettingsStatus() 
							&& !SettingsView.isAutomaticHocisActive())
							||	(!SettingsView.getHandoverSettingsStatus())){
						if (fgCall.mcallState != State.HOLDING) {
							mVoipPalEng.holdCall(fgCall.CID);
							if(fgCall.isInLocalConference) {
								if( bgCall != null && bgCall.mcallState != State.DISCONNECTED)
									mVoipPalEng.holdCall(bgCall.CID);
							}
						}
							
					}
				}					
			}				
			else {						
				if (mVoipPalEng != null && mVoipPalEng.isMonitorStarted()) {					
					if (fgCall != null && fgCall.mcallState == State.HOLDING) {

						// isHoldbyUser keeps a hold the user chose in place; only a hold that is
						// not marked as the user's is released here.
						if (!fgCall.isHoldbyUser) {
							mVoipPalEng.unHoldCall(fgCall.CID);
						}
						if(fgCall.isInLocalConference) {
							if( bgCall != null && bgCall.mcallState == State.HOLDING)
								mVoipPalEng.unHoldCall(bgCall.CID);
						}
					}
				}				
			}
		}
	}
	
	/**
	 * Full teardown, in this order: end both calls, clear the slots, stop the monitors and shut
	 * down both engines, unregister the telephony listeners and the BTCOM receiver, release the
	 * ringer and the wake lock, finish the in-call screen, destroy the call manager and clear the
	 * singleton. Call it at most once per instance, because it nulls mCallManager and unregisters
	 * btrev; getInstance returns null afterwards until a new VoipEngine is built.
	 */
	protected void stopCallModule() {
		ClientLog.d(LOG_TAG, "stopCallModule()...");
		
		// hang up background call if present
		if (bgCall != null)
		{
			hungupCall(bgCall.CID);
		}
		
		// hang up forground call if present
		if(fgCall != null)
		{
			// A live foreground call is ended through the screen when there is one, so the UI
			// closes as well; without a screen the engine is asked directly.
			if (fgCall.mcallState !=  State.DISCONNECTED && fgCall.mcallState  != State.DISCONNECTING) {
				if(fgCall != null) {
					if (mInCallScreen != null)
					{
						mInCallScreen.internalHangup();
					}
					else
					{
						this.hungupCall(fgCall.CID);
	}
				}
			}
		}
		// The slots are cleared whether or not the hangups above have completed, so later engine
		// events for these CIDs find no call.
		fgCall = null;
		bgCall = null;
		activeCall = null;
		netType = -1;
		if(mVoipPalEng!=null)
		{
			if(mVoipPalEng.isMonitorStarted())
			{
				mVoipUtility.stopVoipMonitor();	
			}
			mVoipPalEng.shutdown();
		}
		
		if(mCSTAEngine != null) {
			if(mCSTAEngine.isMonitorStarted()) {
				
				mVoipUtility.stopCSTAMonitor();
			}			
			mCSTAEngine.shutdown();
		}
		
		// Both listener styles are removed: the legacy one with LISTEN_NONE and, on Android S and
		// later, each TelephonyCallback that was registered after the permission was granted.
		TelephonyManager tm;		
		tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		if(callStateListener != null) {
			 ((TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		 }
		 callStateListener = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (mCallStateListener != null) {
				 tm.unregisterTelephonyCallback(mCallStateListener);
				 mCallStateListener = null;
			}
			if (mDataConnectionStateListener != null) {
				tm.unregisterTelephonyCallback(mDataConnectionStateListener);
				mDataConnectionStateListener = null;
			}
		}

		ClientLog.d(LOG_TAG,"calling unRegisterMediaReceiver from stopCallModule()...");
		
		if(btrev != null){
			mContext.unregisterReceiver(btrev);
		}

		
		if(mCSTAEngine!=null) {
			mCSTAEngine = null;
		}
		if(mVoipPalEng!=null) {
			mVoipPalEng = null;
		}
		if(mPhoneUtility!=null) {
			mPhoneUtility = null;
		}
		if(mRinger!=null) {
			mRinger.uninitialize();
			mRinger = null;
		}
		// The wake lock is released whenever it exists, as on loss of connectivity in
		// sendNetworkChange.
		if(MobileClientService.getAlarmWakeLock() != null)
		{
			ClientLog.d(LOG_TAG,"Calling WL release()");
			MobileClientService.getAlarmWakeLock().release();
		}
		if(mInCallScreen != null)
		{
			ClientLog.d(LOG_TAG,"Finishing incallscreen here1");
			mInCallScreen.finish();
		}

		mCallManager.destroy();
		mCallManager = null;
		mInCallScreen = null;
		// Cleared near the end, so code that goes through getInstance or mVoipEngine stops
		// reaching this engine only after its resources are gone.
		mVoipEngine = null;
		mPhoneStateListener = null;

	}
	
	/**
	 * Passes network availability on only for the foreground call, and only when handover is
	 * enabled and either automatic handover or the convenience message is active.
	 */
	protected void propagateNetworkAvailability(String cid){
		if((fgCall != null && fgCall.CID.equals(cid)) &&
			(SettingsView.getHandoverSettingsStatus())&&
				(SettingsView.isAutomaticHocisActive() || HandoverSettings.getConvenienceMessageStatus() ))
		{
			mVoipUtility.propagateNetworkAvailability();
		}
		
	}

	/**
	 * Acts only while a VoIP call occupies a slot. When Bluetooth becomes available, the headset
	 * is connected and a BTCOM broadcast is sent, which reaches btrev and then startbtconn. When
	 * it goes away, the headset is disconnected and the same handler message that startbtconn
	 * sends is posted at once.
	 */
	protected void setBtStatus(boolean bbtAvailable)
	{
		ClientLog.d(LOG_TAG,"setBtStatus...: "+ bbtAvailable);

		if( (fgCall != null && fgCall.mCallType == CallType.VOIP ) ||
			(bgCall != null && bgCall.mCallType == CallType.VOIP) )
		{
			if(bbtAvailable) {
				if(mRinger != null)
					mRinger.connectBtHeadset(true);
				getbtcon();
			}
			else{
				if(mRinger != null)
					mRinger.connectBtHeadset(false);
				CallConnection.mCallHandler.sendEmptyMessage(11);
			}
		}
	}	

	protected void startbtconn() {
		if (activeCall != null && CallConnection.mCallHandler != null) {
			CallConnection.mCallHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Sent on the application context; within this class, btrev, registered in the constructor, is
	 * the receiver for this action.
	 */
	protected void getbtcon() {
		ClientLog.d(LOG_TAG, "getbtcon: Send intent ");
		Intent intent = new Intent();
		intent.setAction("BTCOM");
		mContext.sendBroadcast(intent);
	}
	
	public CallConnection getActiveCall(){
		return activeCall;
	}
	
	/**
	 * Returns bgCall and caches it when cid is the foreground call and a background call exists.
	 * Otherwise it returns whatever the last successful lookup cached, or null if none has
	 * succeeded yet.
	 */
	protected CallConnection getConfCall(String cid){
		
		
		if(fgCall != null){
			if(fgCall.CID.equals(cid)){
				if(bgCall != null){
					confCall = bgCall;
				}		
			}
		}
		return confCall;
	}

	/**
	 * A call counts as established when it is connected, holding or answering in either slot; a
	 * call that is only dialing or ringing does not count. This method has the same name as the
	 * static field isCallPresent, which __placeCall, handleIncomingCall and hungupCall maintain
	 * separately.
	 */
	protected boolean isCallPresent(){
		if( (fgCall != null && (fgCall.mcallState == State.CONNECTED || fgCall.mcallState == State.HOLDING || fgCall.mcallState == State.ANSWERING)) || 
			(bgCall != null && (bgCall.mcallState == State.CONNECTED || bgCall.mcallState == State.HOLDING || bgCall.mcallState == State.ANSWERING)))
			return true;
		else 
			return false;
	}

	/**
	 * Complements isCallPresent: true while either slot is dialing or ringing, or while
	 * isGSMCallRinging is set.
	 */
	protected boolean isCallProgressing(){
		if( (fgCall != null && (fgCall.mcallState == State.DIALING || fgCall.mcallState == State.RINGING)) || 
			(bgCall != null && (bgCall.mcallState == State.DIALING || bgCall.mcallState == State.RINGING)) ||
			(isGSMCallRinging == true))
			return true;
		else 
			return false;		 		
	}	
	protected boolean isInConference(){
		return (fgCall != null) ? fgCall.isInLocalConference :false;		
	 }
	
	protected boolean isSpeakerOn(){
		return (fgCall != null) ? fgCall.getspeakerMode() :false;		
	 }

	public boolean isMute(){
		return (fgCall != null) ? fgCall.isMute() :false;		
	}

	protected boolean isCallHold(){
		return (fgCall != null) ? fgCall.isCallHold() :false;		
	 }

	protected void startNotification(){
		if(CallScreenActivity.mCallScreen != null){
			CallScreenActivity.mCallScreen.startNotification();
		}			
	}
	protected void stopNotification(){
		if(CallScreenActivity.mCallScreen != null){
			CallScreenActivity.mCallScreen.stopNotification();
		}
	}

	/**
	 * A conference is dialed as a VoIP call to the meeting's internal number, named after the
	 * meeting and carrying the Conference object.
	 */
	public void placeConferenceCall(final Conference conference) {
		final Meeting meeting = conference.getMeeting();
		_placeCall(meeting.getInternalNumber(), meeting.getName(), true, false, conference);
	}

	public void placeVideoCall(String terminatingNumber, String terminatingContactName) {
		_placeCall(terminatingNumber, terminatingContactName, true, true, null);
	}

	public void placeCall(String terminatingNumber, String terminatingContactName, boolean isVoipCall) {
		_placeCall(terminatingNumber, terminatingContactName, isVoipCall, false, null);
	}

	/* Public API for making outgoing calls*/
	// isVoipCall = true; place call on VoIP  
	// isVoipCall = false; use Personal Line for Standalone VoIP/CTI Link
	private void _placeCall(String terminatingNumber, String terminatingContactName, boolean isVoipCall, boolean isVideo, Conference conference) {
		// VoIP calls are handed to a call manager with only the number, the video flag and the
		// meeting ID; numbers in ServerInfo's emergency list use mEmergencyCallManager. All other
		// calls go straight to __placeCall, where they become CSTA calls.
		if (isVoipCall) {
			String meetingId = "";
			if (conference != null) {
				meetingId = conference.getMeeting().getMeetingId();
			}

			if (ServerInfo.getEmergencyNumbers().contains(terminatingNumber)) {
				mEmergencyCallManager.newOutgoingCall(terminatingNumber, isVideo, meetingId);
			}
			else {
				mCallManager.newOutgoingCall(terminatingNumber, isVideo, meetingId);
			}
		}
		else {
			__placeCall(terminatingNumber, terminatingContactName, isVoipCall, isVideo, conference);
		}
	}

	/**
	 * Creates the DIALING connection, fits it into the slots and asks the matching engine to dial.
	 * On any engine refusal the dialing call is removed again, CALL_FAILED is reported through
	 * VoipUtility and isCallPresent is cleared. On success the ringer switches to call mode and
	 * the in-call screen is started. The method assumes that the engine for the chosen type
	 * exists.
	 */
	public void __placeCall(String terminatingNumber, String terminatingContactName, boolean isVoipCall, boolean isVideo, Conference conference) {
		ClientLog.d(LOG_TAG,"placeCall()...");
		isCallProgress= false;
		// Preset to failure, so callprogress reports CALL_FAILED unless an engine event (ringback,
		// connect or hangup) replaces the value before it is read.
		mCallProgState = callProgessState.CALL_FAILED;
		// An empty or null number is refused with a toast and CALL_NOT_ALLOWED before any slot
		// changes.
		if (((terminatingNumber == null) || terminatingNumber.length() == 0)) {
			mCallProgState = callProgessState.CALL_NOT_ALLOWED;
			Utilities.showToast(R.string.target_number_not_available);
			return;
		}

		// While a foreground call exists, a second outgoing call is refused when the background
		// slot is taken, when it is a VoIP call during a mobile call, or while a mobile call
		// rings.
		if( (fgCall != null && (bgCall != null || (isVoipCall && isGSMCallPresent) || isGSMCallRinging)) ){
			ClientLog.d(LOG_TAG,"fgCall-NULL = " + (fgCall != null)+"  bgCall-NULL = " +(bgCall != null));
			ClientLog.d(LOG_TAG,"isGSMCallPresent = " + isGSMCallPresent +" isGSMCallRinging =" + isGSMCallRinging + " fgCall-State = " +fgCall.mcallState);
			mCallProgState = callProgessState.CALL_NOT_ALLOWED;
			return;
		}
		isCallPresent = true; 
		CallConnection CCon = new CallConnection(mVoipEngine);
		CCon.setCallState(State.DIALING);
		CCon.setCallDir(CallDir.OUTGOING);
		CCon.setConference(conference);

		if (isVoipCall) {
			CCon.mCallType = CallType.VOIP;
			CCon.calledWithVideo = isVideo;
		} else {
			CCon.mCallType = CallType.CSTA;
		}

		// The name shown falls back to the dialed number, and a conference call always shows the
		// meeting name.
		if ((terminatingContactName!=null) && !(terminatingContactName.equals(""))) {
			CCon.mContactName = terminatingContactName;		
		} else {
			CCon.mContactName = terminatingNumber;
		}

		if (CCon.isConference()) {
			CCon.mContactName = CCon.getConference().getMeeting().getName();
		}

		CCon.mContactNumber = terminatingNumber;

		ClientLog.i(LOG_TAG,"fgCall : " + fgCall);
		// Choosing the slot: an empty or already disconnected foreground slot takes the new call;
		// a taken background slot means there is no room; a connected or held foreground call
		// moves to the background to make way; a foreground call that is still dialing, ringing or
		// answering blocks the new one. For example, fgCall CONNECTED and bgCall null gives bgCall
		// = the old call, fgCall = the new call and hasMultipleCalls true.
		if( (((fgCall == null)||(fgCall != null &&(fgCall.mcallState == State.DISCONNECTED))))) {
			fgCall = CCon;
			hasMultipleCalls = false;
		} else if( bgCall != null  ) {
			ClientLog.i(LOG_TAG,"CallConnections are not available");
			return;
		} else if((fgCall != null) && (fgCall.mcallState  == State.CONNECTED || fgCall.mcallState  == State.HOLDING)){
			ClientLog.d(LOG_TAG,"Put hold already present call( CID: " + fgCall.CID + ") to place the new call");
			bgCall = fgCall;
			fgCall = CCon;
			hasMultipleCalls = true;
		} else {
			ClientLog.i(LOG_TAG,"Another call is under progress");
			return;
		}
		//update Call State			
		ClientLog.i(LOG_TAG,"Change Call STATE to: DIALING  CallDir: OUTGOING...");

		ClientLog.i(LOG_TAG,"Targetnumber = "+terminatingNumber+"  ContactName =  " + terminatingContactName);
		boolean bConsultationCall = false;

		// For VoIP, a new call placed while another call sits in the background first stops that
		// call's recording. It is then placed as a consultation call on the background CID, unless
		// the user put that call on hold, in which case it is placed as a plain call.
		if(CallType.VOIP == CCon.mCallType)
		{
			if (bgCall != null)	{
				if (fgCall.mcallState == State.DIALING) {
					if(bgCall.isRecording()) {
						bgCall.setRecording(false);
						mVoipPalEng.stopRecord(bgCall.CID);
					}
					if( !bgCall.isHoldbyUser )
						bConsultationCall = true;
				}
			}
			if(bConsultationCall) {
				if(!mVoipPalEng.consultationCall(terminatingNumber, bgCall.CID)) {
					//call could not be placed, drop the dialing call.
					if( fgCall != null && fgCall.mcallState == State.DIALING)
						fgCall = null;
					if( bgCall != null && bgCall.mcallState == State.DIALING)
						bgCall = null;

					mCallProgState = callProgessState.CALL_FAILED;
					mVoipUtility.notifyCallProgress(CALL_FAILED);
					isCallPresent = false;
					return;
				}
			}
			else {
				if(!mVoipPalEng.placeCall(terminatingNumber, terminatingContactName, isVideo, conference)) {
					//call could not be placed, drop the dialing call.
					if( fgCall != null && fgCall.mcallState == State.DIALING)
						fgCall = null;
					if( bgCall != null && bgCall.mcallState == State.DIALING)
						bgCall = null;

					mCallProgState = callProgessState.CALL_FAILED;
					mVoipUtility.notifyCallProgress(CALL_FAILED);
					isCallPresent = false;
					return;
				}
			}

		} else if( CallType.CSTA == CCon.mCallType) {
		// A call that was originated on the CTI side already exists there, so the CID from
		// handleCSTAOutgoingCall is adopted, nothing is dialed and the one-shot flag is cleared.
		if(bCSTAOriginatedEvt) {
			 fgCall.CID = mOriginatedCID;
			mOriginatedCID = "";
			bCSTAOriginatedEvt = false;
			
		} 		
		else {
				// Without that flag, a second CTI call is placed as a consultation on the
				// background call, and any other call as a plain CTI call; a refusal shows the
				// same toast in both cases.
				boolean bConsultCall = false;
				if (bgCall != null)	{
					if (fgCall.mcallState == State.DIALING) {
						bConsultCall = true;
					}
				}
				
				if(bConsultCall){					
					if(!mCSTAEngine.consultationCall(terminatingNumber, bgCall.CID)) {
									//call is not supported at this moment on CTI port
									Utilities.showToast(R.string.csta_monitor_not_available);
									if( fgCall != null && fgCall.mcallState == State.DIALING)
										fgCall = null;
									if( bgCall != null && bgCall.mcallState == State.DIALING)
										bgCall = null;
									mCallProgState = callProgessState.CALL_FAILED;
									mVoipUtility.notifyCallProgress(CALL_FAILED);
									isCallPresent = false;
									return;
								}							
					}
				else
					if(!mCSTAEngine.placeCall(terminatingNumber, terminatingContactName)) {
								 //call is not supported at this moment on CTI port
								 Utilities.showToast(R.string.csta_monitor_not_available);
								 if( fgCall != null && fgCall.mcallState == State.DIALING)
									fgCall = null;
								if( bgCall != null && bgCall.mcallState == State.DIALING)
									bgCall = null;
								mCallProgState = callProgessState.CALL_FAILED;
								mVoipUtility.notifyCallProgress(CALL_FAILED);
								isCallPresent = false;
								 return;
				 	 }					
			 }
		}
		// Reached only when the engine accepted the request, so the screen opens for the dialing
		// call now, before any ringback.
		if(mRinger!=null) {
			mRinger.setCallMode();
		}
		this.creatIncallScreen(terminatingNumber);
	}
	


	/**
	 * Reads and consumes the placement outcome. If the engine has not reported progress yet, an
	 * outcome is set and the foreground call is still dialing, the in-call screen is closed. The
	 * result maps CALL_NOT_ALLOWED to 1, CALL_SUCCESS to 2, CALL_FAILED to 3 and CALL_IDLE to 1:
	 * right after an empty number it returns 1, after an engine refusal 3. Both fields are then
	 * reset, so an immediate second call returns 1.
	 */
	public int callprogress() {
		if(  (!this.isCallProgress) && (this.mCallProgState != callProgessState.CALL_IDLE) && (this.fgCall != null)  ){
					if (  this.fgCall != null &&
										( fgCall != null && ((fgCall.mcallState != State.DISCONNECTING) || (fgCall.mcallState != State.DISCONNECTED))) && 
											(fgCall != null && fgCall.mcallState == State.DIALING ) ) {
							VoipEngine.activeCall = fgCall;
							if(mInCallScreen != null) {
										mInCallScreen.internalHangup();
								}	
							}
					ClientLog.d(LOG_TAG,"Closing InCall-UI as Call could not be placed");
				}
		int retval = CALL_NOT_ALLOWED;

		if (mCallProgState == callProgessState.CALL_NOT_ALLOWED) {
			retval = CALL_NOT_ALLOWED;
		}
		else if (mCallProgState == callProgessState.CALL_SUCCESS) {
			retval = CALL_SUCCESS;
		}
		else if (mCallProgState == callProgessState.CALL_FAILED) {
			retval = CALL_FAILED;
		}

		this.mCallProgState = callProgessState.CALL_IDLE;
		this.isCallProgress = false;
		ClientLog.d(LOG_TAG,"callprogress()...Status = " + this.isCallProgress);
		return retval;
	}
	
	
	/**
	 * Answers only the foreground call that matches cid; without a foreground call the screen is
	 * closed. A call that is already answering, connected or dialing is left alone, so repeated
	 * answer requests do nothing. The state becomes ANSWERING here, and CONNECTED follows later in
	 * handleCallConnected.
	 */
	protected void answerCall(String cid) {
		ClientLog.d(LOG_TAG,"answerCall.........INCOMING ANSWER");

		
		if( fgCall == null) {
			ClientLog.d(LOG_TAG,"answerCall-No Active call. Close IncallScreen");
			if(mInCallScreen != null)
			{
				ClientLog.d(LOG_TAG,"Finishing incallscreen here3");
				mInCallScreen.finish();
			}
			return;
		}

		if(cid.equals( fgCall.CID)) {
			ClientLog.d(LOG_TAG,"answerCall: mCallState="+fgCall.mcallState);
			if (fgCall.mcallState == State.ANSWERING || fgCall.mcallState == State.CONNECTED ||
				fgCall.mcallState == State.DIALING) {
				ClientLog.d(LOG_TAG,"answerCall: Call Already connected. State: "+fgCall.mcallState);
				return;
			}

			if(bgCall != null && bgCall.mcallState == State.CONNECTED) {
				ClientLog.d(LOG_TAG,"Put hold already present call( CID: " + bgCall.CID + ") to answer the new call(CID: " +fgCall.CID+ ")");
			}

			fgCall.stopRinging();
			fgCall.setCallMode();
			// For VoIP, the background call's CID goes along with the answer, after its recording
			// has been stopped; CTI calls are answered through CSTAEngine.
			if (CallType.VOIP == fgCall.mCallType) {
				if (bgCall != null) {
					if(bgCall.isRecording()) {
						bgCall.setRecording(false);
						mVoipPalEng.stopRecord(bgCall.CID);
					}
					mVoipPalEng.AnswerCall(cid, bgCall.CID, fgCall.answeredWithVideo);
				}
				else {
					mVoipPalEng.AnswerCall(cid, null, fgCall.answeredWithVideo);
				}

			} else if (CallType.CSTA == fgCall.mCallType) {
				mCSTAEngine.AnswerCall(cid);
			}

			// prevState keeps the state before answering, as the other state changes in this class
			// do.
			fgCall.prevState = fgCall.mcallState;
			fgCall.mcallState = State.ANSWERING;
			ClientLog.i(LOG_TAG,"Change Call(cid: " + fgCall.CID + ") STATE to: ANSWERING.....");
			}
		}

	
	
	
	
	
	/**
	 * Local request to hang up cid. For the foreground call it either cleans up a call the remote
	 * side has already ended (DISCONNECTED), or asks the engine to end the call with a reason that
	 * fits its state and then promotes or ends the background call. For the background call it
	 * marks the call DISCONNECTING and asks the engine to end it. Afterwards activeCall is
	 * re-pointed and, if no call remains on a network unusable for VoIP, the VoIP monitor stops.
	 */
	protected void hungupCall(String cid) {		
		ClientLog.i(LOG_TAG,"hungupCall()... ");

		if( fgCall != null && cid.equals( fgCall.CID) ) {
			
			ClientLog.i(LOG_TAG,"CID: " + fgCall.CID + ", : " + fgCall.mContactName);
			// handleHangup sets DISCONNECTED when the remote side ends a call, so only local state
			// is cleaned here: recording is stopped, the slot is cleared, and either the audio is
			// released or the background call is promoted.
			if (fgCall.mcallState ==  State.DISCONNECTED) {
				if (fgCall.prevState == State.DIALING) {
					isCallProgress = false;
				}
				if(fgCall.isRecording()) {
					fgCall.setRecording(false);
					stopRecord(fgCall.CID);
				}

				fgCall = null;
				if(bgCall == null)
				{
					isCallPresent = false;
					if (mRinger != null) {
						mRinger.audioControl.hangupVoip(true);
					}
					if (DialerUtility.isVoIPCallModeActive()) {
						if (!MobileClientApp.isNetworkStateValidForVoIP()) {
							if (mVoipPalEng != null	&& mVoipPalEng	.isMonitorStarted()) {
								mVoipUtility.stopVoipMonitor();
							}
						}
					}

				}
				else if(!(bgCall.mcallState == State.DISCONNECTED || bgCall.mcallState == State.DISCONNECTING))
					{
					// A mobile call still counts as a second call, so hasMultipleCalls stays set
					// while one is present or ringing.
					if(!(isGSMCallPresent || isGSMCallRinging)) {
						hasMultipleCalls = false;
					}
					
					if(bgCall.isInLocalConference) {
						bgCall.setLocalConference(false);
					}
					ClientLog.i(LOG_TAG,"UNHOLD back ground call(cid: " + bgCall.CID + ")");
					// The promoted call is resumed automatically only when its hold is not the
					// user's own.
					fgCall = bgCall;
					if (CallType.VOIP == fgCall.mCallType) {
						if(fgCall != null && fgCall.mcallState == State.HOLDING) {
							if(!fgCall.isHoldbyUser)
								unHoldCall(fgCall.CID);
						}
					}
					VoipEngine.activeCall = fgCall;
					if(mInCallScreen != null) {
						mInCallScreen.UpdateIncallUI();
					}
					
					bgCall = null;
			}
				return;
			}
			
			
			// Hanging up while dialing counts as a completed placement attempt for callprogress,
			// so the outcome becomes success rather than failure.
			if (fgCall.mcallState == State.DIALING) {					
					isCallProgress= false;
					mCallProgState = callProgessState.CALL_SUCCESS;
				}
			

			// The reason depends on the state: a call in local conference ends NORMAL, a dialing
			// call is cancelled, a ringing call is DECLINED, and anything else ends NORMAL after
			// its recording is stopped. When a dialing or established call ends, a held background
			// call is resumed at the engine.
			if (CallType.VOIP == fgCall.mCallType) {							
				if(fgCall!= null) {
					if (fgCall.isInLocalConference) {
						mVoipPalEng.hungupCall(cid,Reason.NORMAL);
					} else {
						if (fgCall.mcallState == State.DIALING) {
							mVoipPalEng.cancelCall(cid);
							if (bgCall != null && bgCall.mcallState == State.HOLDING) {
								mVoipPalEng.unHoldCall(bgCall.CID);
							}
					} else if (fgCall.mcallState == State.RINGING) {
						mVoipPalEng.hungupCall(cid,Reason.DECLINED);
					} else {
							if(fgCall.isRecording()) {
								fgCall.setRecording(false);
								stopRecord(fgCall.CID);
							}
						mVoipPalEng.hungupCall(cid,Reason.NORMAL);
						if (bgCall != null && bgCall.mcallState == State.HOLDING) {
							mVoipPalEng.unHoldCall(bgCall.CID);
						}
					}
					}
				}
			} else if (CallType.CSTA == fgCall.mCallType) {
				// For CTI with a held background call, a dialing or ringing call is cancelled,
				// while an established call is passed to reconnectCall together with the
				// background CID. Without a held background call, the call is cancelled or hung
				// up.
				if (bgCall != null && bgCall.mcallState == State.HOLDING) {
					if (fgCall!= null && (fgCall.mcallState == State.DIALING || fgCall.mcallState == State.RINGING)) {
						mCSTAEngine.cancelCall(fgCall.CID);
					} else if(fgCall != null){
						mCSTAEngine.reconnectCall(fgCall.CID, bgCall.CID);
					}
				} else {
					if (fgCall != null && (fgCall.mcallState == State.DIALING || fgCall.mcallState == State.RINGING)) {
						mCSTAEngine.cancelCall(cid);
					} else {
						mCSTAEngine.hungupCall(cid);
					}
				}
			}
			// Only a ringing call is marked DISCONNECTING here and has its ringing stopped.
			if(fgCall.mcallState == State.RINGING) {
				fgCall.prevState = fgCall.mcallState;
				fgCall.mcallState = State.DISCONNECTING;
				fgCall.stopRinging();
			}
			fgCall.stopTimer();
			// Read before fgCall can be replaced below, so the audio reset at the end is skipped
			// while a handover to the mobile network is pending.
			boolean bHandoverPendig = fgCall.isHandoverPending;
			ClientLog.i(LOG_TAG,"Change Call STATE to: DISCONNECTED.....");
						
			if(bgCall != null && (bgCall.mcallState != State.DISCONNECTED || bgCall.mcallState != State.DISCONNECTING)) {				
				
				if(!isGSMCallPresent || !isGSMCallRinging) {
					hasMultipleCalls = false;
				}

				if(bgCall.isInLocalConference) {
				mVoipPalEng.hungupCall(bgCall.CID,Reason.NORMAL);
				bgCall.prevState = bgCall.mcallState;
				bgCall.mcallState = State.DISCONNECTING;
				bgCall.stopTimer();
			}
				else
				{
				ClientLog.i(LOG_TAG,"UNHOLD back ground call(cid: " + bgCall.CID + ")");
				fgCall = bgCall;
				VoipEngine.activeCall = fgCall;
				if(mInCallScreen != null) {
					mInCallScreen.UpdateIncallUI();
				}
			}
				bgCall = null;
			}							
			// isCallPresent and the audio reset apply only when no foreground call is left after
			// the promotion above.
			if(fgCall == null) {
				isCallPresent = false;
				if (!bHandoverPendig) {
					if (mRinger != null) {
						this.mRinger.audioControl.hangupVoip(false);
					}
				}
			}

		} else if( bgCall != null && cid.equals( bgCall.CID))	{
			
			// Background call path: recording is stopped, and a call that is still live is marked
			// DISCONNECTING and ended through its engine. If the foreground call was in local
			// conference with it, the foreground call is ended too and its slot cleared.
			ClientLog.i(LOG_TAG,"CID: " + bgCall.CID + ", : " + bgCall.mContactName);
			if(bgCall.isRecording()) {
				bgCall.setRecording(false);
				stopRecord(bgCall.CID);
						}
			if(!(bgCall.mcallState == State.DISCONNECTED || bgCall.mcallState == State.DISCONNECTING)) {
				bgCall.prevState = bgCall.mcallState;
				bgCall.mcallState = State.DISCONNECTING;
				if (CallType.VOIP == bgCall.mCallType) {

					if (bgCall.mcallState == State.DIALING) {
						mVoipPalEng.cancelCall(cid);
					} else if (bgCall.mcallState == State.RINGING) {
						mVoipPalEng.hungupCall(cid,Reason.TEMP_UNAVAILABLE);
					} else {
					mVoipPalEng.hungupCall(cid,Reason.NORMAL);
					}
					if ((fgCall != null) && fgCall.isInLocalConference){
						fgCall.prevState = fgCall.mcallState;
						fgCall.mcallState = State.DISCONNECTING;
						mVoipPalEng.hungupCall(fgCall.CID,Reason.NORMAL);
						fgCall.setLocalConference(false);
						fgCall.stopTimer();
						fgCall = null;
					}
				} else if (CallType.CSTA == bgCall.mCallType) {
					if (bgCall.mcallState == State.DIALING || bgCall.mcallState == State.RINGING){
						mCSTAEngine.cancelCall(cid);
					}else{
						mCSTAEngine.hungupCall(cid);
					}
				}
				
				
				ClientLog.i(LOG_TAG,"Change Call STATE to: DISCONNECTED.....");
		     }
			if(!isGSMCallPresent || !isGSMCallRinging) {
				hasMultipleCalls = false;
			}
			bgCall.stopTimer();
			bgCall = null;			
		}

		// activeCall must not keep pointing at the ended call, so it follows the foreground slot.
		if( VoipEngine.activeCall != null && VoipEngine.activeCall.CID.equals(cid)) {
			VoipEngine.activeCall = fgCall;
		}
		// With both slots empty on a network that cannot carry VoIP, the monitor is no longer
		// needed.
		if( fgCall == null && bgCall == null ) {
			if (DialerUtility.isVoIPCallModeActive()) {
				if (!MobileClientApp.isNetworkStateValidForVoIP()) {
					if (mVoipPalEng != null	&& mVoipPalEng.isMonitorStarted()) {
						mVoipUtility.stopVoipMonitor();
					}
				}
			}
		}
	}
	
	/**
	 * Handles the Accept/End button of a wired or bluetooth headset:
	 * answers a RINGING foreground call or hangs up the foreground call.
	 * Ignored while a GSM call is present or ringing.
	 * @return true if the event was handled
	 */
	protected boolean handleHeadsetHook( ) {

		if (true == isGSMCallPresent || true == isGSMCallRinging) {
			ClientLog.d(LOG_TAG, "handleHeadsetHook: Ignore headset event- GSM call present");	
			return false;			
		}
		else {
			if (null != fgCall) {
				boolean retVal = true;
				if (fgCall.mcallState == State.RINGING){
					ClientLog.d(LOG_TAG, "handleHeadsetHook: Ringing Call is Answer");
					if (null != mInCallScreen)
						mInCallScreen.internalAnswerCall(false);
				}
				else {
					// A call already disconnecting or disconnected gives false, so the key event
					// is reported as not handled; answering and hanging up both report true even
					// when no screen exists to act.
					if ((fgCall.mcallState == State.DISCONNECTED) || (fgCall.mcallState == State.DISCONNECTING)) {
						retVal = false;
					}
					else {
						ClientLog.d(LOG_TAG, "handleHeadsetHook: Handup Call");
						if (null != mInCallScreen)
							mInCallScreen.internalHangup ( );
					}
				}
				return retVal;
			}
		}
		return false;
	}
		
	/**
	 * Like the other in-call actions below, a missing foreground call leaves nothing to act on, so
	 * the screen is closed. Digits always go to the foreground call, through the engine for its
	 * type.
	 */
	protected void sendDTMF(String DTMF_VALUE)
	{		
		if(null == fgCall) {
			ClientLog.d(LOG_TAG,"sendDTMF-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				ClientLog.d(LOG_TAG,"Finishing incallscreen here4");
				mInCallScreen.finish();
			}
			return;
		}

		ClientLog.d(LOG_TAG,"sendDTMF");

		if (CallType.VOIP == fgCall.mCallType) {
			mVoipPalEng.sendDTMF(fgCall.CID, DTMF_VALUE);
		} else if (CallType.CSTA == fgCall.mCallType) {
			this.mCSTAEngine.sendDTMF(fgCall.CID, DTMF_VALUE);
		}
		ClientLog.d(LOG_TAG,"SEND_DTMF sent");
	}
	
	/**
	 * The call manager is told first, even when there is no foreground call. The engine is then
	 * chosen by the foreground call's type, although cid can belong to the background call, as it
	 * does when gsmCallAnswered holds a conference partner.
	 */
	protected void holdCall(String cid){
		ClientLog.d(LOG_TAG,"holdCall()..CID: " + cid);
		mCallManager.holdCall(cid);

		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"holdCall-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				ClientLog.d(LOG_TAG,"Finishing incallscreen here5");
				mInCallScreen.finish();
			}
			return;
		}

		if (CallType.VOIP == fgCall.mCallType) {
			mVoipPalEng.holdCall(cid);
		} else if (CallType.CSTA == fgCall.mCallType) {
			mCSTAEngine.holdCall(cid);
		}
	}
	
	/**
	 * Counterpart of holdCall; for a VoIP call in local conference, a held background partner is
	 * resumed as well.
	 */
	protected void unHoldCall(String cid){
		ClientLog.d(LOG_TAG,"unHoldCall()..CID: " + cid);
		mCallManager.unholdCall(cid);
		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"unHoldCall-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				ClientLog.d(LOG_TAG,"Finishing incallscreen here6");
				mInCallScreen.finish();
			}
			return;
		}

		if (CallType.VOIP == fgCall.mCallType) {
			mVoipPalEng.unHoldCall(cid);
			if(fgCall.isInLocalConference) {
				if( bgCall != null && bgCall.mcallState == State.HOLDING)
					mVoipPalEng.unHoldCall(bgCall.CID);
			}
		}
		else if (CallType.CSTA == fgCall.mCallType) {
			mCSTAEngine.unHoldCall(cid);
		}
	}
	
	/**
	 * Applies only when cid is the foreground call; in local conference the background partner is
	 * muted or unmuted together with it. CTI calls are not muted here.
	 */
	protected void setMuteUnMute(String cid, boolean muteUnMute)
	{
		ClientLog.d(LOG_TAG,"setMuteUnMute()..CID: " + cid + " and Mute Status: " + muteUnMute);
		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"answerCall-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				ClientLog.d(LOG_TAG,"Finishing incallscreen here7");
				mInCallScreen.finish();
			}
			return;
		}

		if( cid.equals( fgCall.CID) ) {
			if (CallType.VOIP == fgCall.mCallType) {
				mVoipPalEng.muteCall(cid, muteUnMute);
				if (fgCall.isInLocalConference) {
					if( bgCall != null && bgCall.mcallState != State.DISCONNECTED)
						mVoipPalEng.muteCall(bgCall.CID, muteUnMute);
				}
			} else if (CallType.CSTA == fgCall.mCallType) {}
		}
	}
	
	/**
	 * Requires a non-null fgCall and acts only when cid is the foreground VoIP call; the recording
	 * flag is set later, in handleRecordingStarted.
	 */
	protected void startRecord(String cid)
	{
		if((cid.equals( fgCall.CID) ) && (fgCall.mCallType == CallType.VOIP)) {
			mVoipPalEng.startRecord(cid);
		}
	}
	
	/**
	 * Requires a non-null fgCall; for any other cid, including the background call's, it does
	 * nothing.
	 */
	protected void stopRecord(String cid)
		{
		if((cid.equals( fgCall.CID) ) && (fgCall.mCallType == CallType.VOIP)) {
			mVoipPalEng.stopRecord(cid);
			fgCall.setRecording(false);
		}
	}
	
	/**
	 * The speaker is switched through the ringer only for VoIP, but the same handler message that
	 * startbtconn sends is posted for both call types.
	 */
	protected void setSpeakerOn(String cid, boolean setSpeaker)
	{
		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"setSpeakerOn-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				ClientLog.d(LOG_TAG,"Finishing incallscreen here8");
				mInCallScreen.finish();
			}
			return;
		}

		if( cid.equals( fgCall.CID) ) {
			if (CallType.VOIP == fgCall.mCallType) {
				if (null!=mRinger)
					mRinger.setSpeakermode(setSpeaker);
			}
			if(CallConnection.mCallHandler!=null) {
				CallConnection.mCallHandler.sendEmptyMessage(11);
			}
		}
	}
	
	
	protected boolean isbtOn(){
		if (null != mRinger) {
			return this.mRinger.isBtOn();
		}
		return false;
	}
	
	protected void switchCall(CallConnection target) {
		CallType localVoIPcall = CallType.VOIP;
		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"switchCall-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				ClientLog.d(LOG_TAG,"Finishing incallscreen here9");
				mInCallScreen.finish();
			}
			return;
		}

		// The swap is requested only with two tracked calls; target's type picks the engine, and
		// target is otherwise only logged. The slots themselves are not swapped in this method.
		if(hasMultipleCalls && bgCall != null) {
			// Both calls are swapped on the engine of the target's type; a mobile call alone also
			// counts as multiple, and then there is no background call to swap with.
			if (localVoIPcall == target.mCallType) {
				mVoipPalEng.alternateCall(fgCall.CID, bgCall.CID);
			} else if (CallType.CSTA == target.mCallType) {
				mCSTAEngine.alternateCall(fgCall.CID, bgCall.CID);
			}
			ClientLog.d(LOG_TAG,"switchCall: Cid " +target.CID);	
		}
	}
	
	/**
	 * Transfers to the background call (last argument false) when one exists, otherwise to
	 * terminatingNumber (true). A null number also takes the first form, which then needs a
	 * background call. fgCall is marked as transferred at once, before any engine result.
	 */
	protected void TransferCall(String cid, String terminatingNumber)
	{
		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"TransferCall-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				mInCallScreen.finish();
			}
			return;
		}

		ClientLog.d(LOG_TAG,"TransferCall: Cid " +cid +",target number: " + terminatingNumber );

		if(fgCall!= null  && cid.equals( fgCall.CID) ) {
			if (CallType.VOIP == fgCall.mCallType) {
				ClientLog.d(LOG_TAG,"Normalized terminatingNumber:"+terminatingNumber);
				if ((hasMultipleCalls && bgCall != null) || terminatingNumber == null) {
					mVoipPalEng.transferCall(cid, bgCall.CID, false);
				} else {
					mVoipPalEng.transferCall(cid, terminatingNumber, true);
				}
			} else if (CallType.CSTA == fgCall.mCallType) {
				if ((hasMultipleCalls && bgCall != null) || terminatingNumber == null) {
					mCSTAEngine.transferCall(cid, bgCall.CID, false);
				} else {
					mCSTAEngine.transferCall(cid, terminatingNumber, true);
				}
			}
			fgCall.isTransffered = true;
		}
	}
	
	protected void conferenceReq(String cid, String terminatingNumber)
	{
		if(fgCall == null) {
			ClientLog.d(LOG_TAG,"conferenceReq-No Active call. Close IncallScreen");
			if(mInCallScreen != null) {
				mInCallScreen.finish();
			}
			return;
		}
		
		// A held foreground call cannot start a conference.
		if (fgCall.mcallState == State.HOLDING) {
			ClientLog.d(LOG_TAG,"conferenceReq- Not processed. Active call is on Hold");	
			return;
		}

		ClientLog.d(LOG_TAG,"conferenceReq...");

		if(cid.equals( fgCall.CID) ) {
			if (CallType.VOIP == fgCall.mCallType) { 
				if(bgCall != null && terminatingNumber == null)
				{
					// Only a VoIP merge with the background call is supported, requested with a
					// null number. The background call is marked as in conference now; both calls
					// are marked when handleVoipConferenceSuccess arrives.
					bgCall.isInLocalConference = true;
					mVoipPalEng.conferenceCall(cid, bgCall.CID, null);
				}
			}
		}
	}

	/**
	 * Two asynchronous steps: the session key of the user's ad hoc meeting is queried, then the
	 * call is migrated to that session. The callback checks the foreground call again because it
	 * may have changed meanwhile, but the migration request is sent even when it no longer
	 * matches. An empty key stops both steps.
	 */
	protected void adHocConference(final String callId) {
		ClientLog.i(LOG_TAG, "adHocConference callId=" + callId);

		// query the adhoc conference session key
		MobileClientApp.sPalService.palQueryConferenceSession(UserInfo.getAdhocMeetingId(), new PalServiceListener() {
			@Override
			public void onQueryConferenceSessionResponse(ResponseData data) {
				super.onQueryConferenceSessionResponse(data);
				String sessionKey = data.getValue("sessionKey");

				if (sessionKey.isEmpty()) {
					ClientLog.e(LOG_TAG, "adHocConference: no sessionKey for adhoc meeting");
					return;
				}

				// set conference session for the call
				if(fgCall != null && callId.equals( fgCall.CID) && (fgCall.mCallType == CallType.VOIP)) {
					// The call gets a Conference with this session key, owned by the user, which
					// handleCallConnected later uses to start conference monitoring.
					final Meeting meeting = new Meeting();
					meeting.setName("Adhoc Meeting");
					meeting.setMeetingId(UserInfo.getAdhocMeetingId());
					meeting.setMemberRole(Meeting.MemberRole.OWNER);
					final Conference conference = new Conference(meeting, sessionKey);
					fgCall.setConference(conference);
				}

				// migrate the call to adhoc conference
				ClientLog.i(LOG_TAG, "adHocConference migrateCall callId=" + callId);
				MobileClientApp.sPalService.palMigrateToConference(callId, sessionKey, new PalServiceListener());
			}
		});
	}
	
	/**
	 * Does nothing after stopCallModule, when mVoipPalEng is null.
	 */
	protected void sendToVoiceMail(String cid)
	{
		ClientLog.d(LOG_TAG,"sendToVoiceMail");
		if(mVoipPalEng!=null) {
			mVoipPalEng.sendVoiceMailReq(cid);
		}
	}

	/**
	 * Incoming calls are refused during a mobile call, when the existing foreground call is
	 * neither connected nor held, or when both slots are already taken. For example, fgCall
	 * CONNECTED with bgCall null passes, and handleIncomingCall then moves that call to the
	 * background.
	 */
	private boolean validateIncallRequest(CallType cType){
		if( (isGSMCallPresent || isGSMCallRinging) ){
			ClientLog.d(LOG_TAG,"GSM-CALL Present,INCOMING Call REJECTED .....");			
			return false;		
		} 
		else if( (fgCall != null) && ((fgCall.mcallState != State.HOLDING && fgCall.mcallState != State.CONNECTED ) || (bgCall != null)))	{
			ClientLog.d(LOG_TAG,"fgCall-NULL = " + (fgCall != null)
					+"  FgCall-HOLDING = " + (fgCall.mcallState != State.HOLDING)
					+"  FgCall-CONNECTED = " + (fgCall.mcallState != State.CONNECTED)
					+"  bgCall-NULL = " +(bgCall != null)
					+"  isGSMCallPresent = " + isGSMCallPresent
					+"  isGSMCallRinging =" + isGSMCallRinging);
			ClientLog.i(LOG_TAG,"INCOMING Call  is not allowed: REJECTED .....");
			return false;
		} else if ((fgCall != null) && (cType == CallType.VOIP) && (isGSMCallPresent || isGSMCallRinging)) {
			return false;			
		}			
		return true;		
	}
	
	private void IncallCSTANotAllowed(String cid)
	{
	}
	
	/**
	 * A refused VoIP call is rejected at the engine with CALL_LIMIT_REACHED.
	 */
	private void InCallVoipNotAllowed(String cid)
	{		
		mVoipPalEng.hungupCall(cid,Reason.CALL_LIMIT_REACHED);		
	}
	
	/**
	 * Matches only the two slot CIDs, never a replacedCall.
	 */
	boolean callExists(String cid) {
		if (fgCall!=null && fgCall.CID.equals(cid)) {
			return true;
		}
		if (bgCall!=null && bgCall.CID.equals(cid)) {
			return true;
		}
		ClientLog.i(LOG_TAG,"callExists: no. cid="+cid);
		return false;
	}
	
	
	/**
	 * Entry point for every incoming call, VoIP or CTI. A repeated VoIP event for the foreground
	 * CID is dropped and a refused call is rejected. Otherwise a RINGING connection is built and
	 * slotted, the call manager is told and, for a conference, the meeting is looked up
	 * asynchronously so the call can be renamed.
	 */
	protected void handleIncomingCall(String cid, String contactNumber, String displayName, CallType cType, boolean hasVideo, final String sessionKey) {		
		ClientLog.d(LOG_TAG,"handleIncomingCall: number="+contactNumber+" display="+displayName+" this="+this);

		if (cType == CallType.VOIP && fgCall != null && fgCall.CID.equals(cid)) {
			ClientLog.d(LOG_TAG,"Duplicate incoming call event...");
			return;
		}

		if( false == validateIncallRequest(cType)) {
			if (cType == CallType.CSTA) {
				IncallCSTANotAllowed(cid);
			} else if (cType == CallType.VOIP) {
				InCallVoipNotAllowed(cid);
			}
			return;
		}
		
		String localContactName = contactNumber;
		if((contactNumber).equals(contactNumber) || (contactNumber).equals("")){
			localContactName = mVoipUtility.getContactNameAndNumbersHelper("InCallScreen",contactNumber);	
		}
		
		ClientLog.d(LOG_TAG,"contactNumber :"+contactNumber);	
		ClientLog.d(LOG_TAG,"contactName :"+localContactName);
		isCallPresent = true; 

		tCall = new CallConnection(mVoipEngine);
		tCall.CID = cid;
		tCall.mCallType = cType;
		tCall.setCallDir(CallDir.INCOMING);
		tCall.setCallState(State.RINGING);
		tCall.setHasVideo(hasVideo);
		tCall.setPhoneNumbers(mContactPhoneNos);

		// The looked-up name can be null, and then the number is shown instead.
		if(localContactName != null) {
			tCall.mContactName = localContactName;
		}
		else {
			tCall.mContactName = contactNumber;
		}

		tCall.mContactNumber 	= contactNumber;
		
		// displayName must not be null; an empty one leaves the looked-up name in place.
		if(displayName.length() > 0)
			tCall.setDisplayName(displayName);

		
		
		// A first call takes the foreground and starts VoIP ringing audio; a second call takes the
		// foreground while the existing call moves to the background. validateIncallRequest has
		// already ensured that one of these two cases applies.
		if(fgCall == null) {
			fgCall = tCall;
			// A mobile call already in progress counts as the other call.
			hasMultipleCalls = isGSMCallPresent;
			ClientLog.d(LOG_TAG,"hasMultipleCalls : " +hasMultipleCalls);	
			if (mRinger != null) {
				this.mRinger.audioControl.ringVoip();
			}
		} else if( bgCall == null ) {
			bgCall = fgCall;
			fgCall = tCall;
			hasMultipleCalls = true;
		}
		activeCall = fgCall;
		mCallManager.newIncomingCall(cid, localContactName, contactNumber);

		// No ringtone is started here when the call manager is GSM-aware. Otherwise playRingtone
		// gets true only when this is the sole call, and false when a mobile call or a background
		// call also exists.
		if (!mCallManager.isGsmAware()) {
			// if this is the only incoming call we will play the ringtone
			// hasMultipleCalls can be true if the first call is a GSM call
			if (null != activeCall) {
				if (true == isGSMCallPresent || true == isGSMCallRinging || bgCall != null)
					activeCall.playRingtone(false);
				else
					activeCall.playRingtone(true);
			}
		}

		// Cleared once the call sits in a slot.
		tCall = null;

		// The callback runs later, so it re-checks that cid is still the foreground VoIP call
		// before attaching the conference.
		if (sessionKey!=null && !sessionKey.isEmpty()) {
			// query the meeting if it is conference call
			MobileClientApp.sPalService.palQueryConference(sessionKey, new PalServiceListener() {
				@Override
				public void onQueryConference(ResponseData data) {
					super.onQueryConference(data);

					String sessionKey = data.getValue("sessionKey");

					if (sessionKey.isEmpty()) {
						ClientLog.e(LOG_TAG, "incoming conference: no sessionKey");
						return;
					}

					if(fgCall != null && cid.equals( fgCall.CID) && (fgCall.mCallType == CallType.VOIP)) {
						final Meeting meeting;
						// An owned meeting is looked up by ID first; if none is found, a USER-role
						// Meeting is built from the response and named "Conference call" when the
						// response has no name.
						String meetingId = data.getValue("meetingData.meetingId");
						if (!meetingId.isEmpty()) {
							// find owned meeting first
							meeting = Data.getMeetings().getMeetingById(meetingId);
						}
						else {
							meeting = null;
						}

						final Conference conference;
						if (meeting != null) {
							// owned meeting
							conference = new Conference(meeting, sessionKey);
						}
						else {
							// other meeting
							Meeting otherMeeting = new Meeting();
							otherMeeting.setName(data.getValueOrDefault("meetingData.name", "Conference call"));
							otherMeeting.setMeetingId(meetingId);
							otherMeeting.setOwnToken(data.getValue("meetingData.meetingToken"));
							otherMeeting.setMemberRole("USER");
							conference = new Conference(otherMeeting, sessionKey);
						}

						fgCall.setConference(conference);

						// update incall screen
						String name = meeting != null ? meeting.getName() : data.getValueOrDefault("meetingData.name", "Conference call");
						fgCall.setDisplayName(name);
						fgCall.mContactName = name;

						if(mInCallScreen != null) {
							mInCallScreen.UpdateIncallUI();
						}
					}

					ClientLog.i(LOG_TAG, "incoming conf call callId=" + cid);
				}
			});
		}
	}
	
	/**
	 * The remote side is ringing, so the placement is recorded as a success. A dialing call
	 * switches to outgoing ringing, and for an outgoing call the call manager is told it is
	 * dialing. A repeated ringback for a call that is already ringing returns early; all other
	 * cases, including an unknown cid, still update activeCall and refresh the screen.
	 */
	protected void handleRingback(String cid){
				
		ClientLog.d(LOG_TAG,"In handleRingback");	
		mCallProgState = callProgessState.CALL_SUCCESS;
		isCallProgress= true;
		
		if (fgCall != null && fgCall.CID.equals(cid)) {
			if (fgCall.mcallState == State.DIALING)
			{
				fgCall.outCallRinging();
				if (fgCall.mcallDir == CallDir.OUTGOING) {
					mCallManager.setCallDialing(cid);
				}
			} else if (fgCall.mcallState == State.RINGING) {
				return;
			}
		} else if (bgCall != null && bgCall.CID.equals(cid)) {
			if (bgCall.mcallState == State.DIALING) {
				bgCall.outCallRinging();
				if (bgCall.mcallDir == CallDir.OUTGOING) {
					mCallManager.setCallDialing(cid);
				}
			} else if (bgCall.mcallState == State.RINGING) {
				return;
			}
		}
		VoipEngine.activeCall = fgCall;		
		if(mInCallScreen != null)
		{
			mInCallScreen.UpdateIncallUI();
		}
	}
	
	/**
	 * Marks a handover as pending on the foreground call and switches audio toward the mobile
	 * call. gsmCallAnswered and gsmCallDisconnected act on the flag, and hungupCall skips its
	 * audio reset while it is set.
	 */
	protected void handleHandover(){
		
		ClientLog.d(LOG_TAG,"handleHandover()...");
		if (null != this.fgCall) {
			this.fgCall.isHandoverPending = true;			
			if(mRinger != null) {
				this.mRinger.audioControl.handoverToGsm();			
			}
		}
	}
	
	/**
	 * Third-party call info always attaches to the foreground call; with no foreground call it is
	 * only logged.
	 */
	protected void handleCallInfo3rdParty(VoipPalEng.CallInfo3rdParty callInfo1, VoipPalEng.CallInfo3rdParty callInfo2){
		if (this.fgCall != null) {
			this.fgCall.callInfo1 = callInfo1;
			this.fgCall.callInfo2 = callInfo2;
			if(mInCallScreen != null) {
				mInCallScreen.UpdateIncallUI();
			}
		} else {
			ClientLog.e(LOG_TAG, "handleCallInfo3rdParty: no call for info");
		}
	}

	/**
	 * Received digits are appended, so they add up across events for as long as the same
	 * foreground call object stays in the slot.
	 */
	protected void handleDigitsReceived(String digits) {
		if (this.fgCall != null) {
			this.fgCall.dtmfDigitsReceived += digits;
			if(mInCallScreen != null) {
				mInCallScreen.UpdateIncallUI();
		}
		} else {
			ClientLog.e(LOG_TAG, "handleDigitsReceived: no call");
		}
	}

	// update payload information recieved from VoIP Engine
	protected void updatePayloadInfo(String cid, int rxPl, int txPl)
	{		
		// -1 for either payload leaves the stored value unchanged; only the call that matches cid
		// is updated.
		if( fgCall !=null && cid.equals( fgCall.CID)){
			if (rxPl != -1)
				fgCall.mAudioRxPayload = rxPl;
			if (txPl != -1)
				fgCall.mAudioTxPayload = txPl;
		}
		else if (bgCall !=null && cid.equals( bgCall.CID)) {
			if (rxPl != -1)
				bgCall.mAudioRxPayload = rxPl;
			if (txPl != -1)
				bgCall.mAudioTxPayload = txPl;
		}
	}	

	/**
	 * Same CID matching as updatePayloadInfo; a CID matching neither slot is ignored.
	 */
	protected void updateVideoPayloadInfo(String cid, int videoRxPayload, int videoTxPayload, int videoRxFps, int[] videoRxSize, int[] videoTxSize)
	{
		if( fgCall !=null && cid.equals( fgCall.CID)){
			fgCall.setVideoPayload(videoRxPayload, videoTxPayload, videoRxFps, videoRxSize, videoTxSize);
		}
		else if (bgCall !=null && cid.equals( bgCall.CID)) {
			bgCall.setVideoPayload(videoRxPayload, videoTxPayload, videoRxFps, videoRxSize, videoTxSize);
		}
	}


	/**
	 * The call identified by cid is now connected. The method records placement success, starts
	 * conference monitoring once, moves a pending call to CONNECTED with its timer, treats a
	 * report for a held VoIP call as a retrieve, and hangs up an unknown cid with BUSY_HERE.
	 * sessionKey and videoState must be non-null; CTI callers pass "".
	 */
	protected void handleCallConnected(String cid, boolean hasVideo, String videoState, final String sessionKey) {
		ClientLog.d(LOG_TAG,"handleCallConnected()... cid="+cid+" hasVideo="+hasVideo+" videoState="+videoState+" sessionKey="+sessionKey);
		ClientLog.i(LOG_TAG,"fgCall: " + fgCall +", bgCall: " + bgCall + ", Cid: " +cid);
		
		mCallProgState = callProgessState.CALL_SUCCESS;
		isCallProgress = true;

		if( fgCall !=null && cid.equals( fgCall.CID)) {

			// make sure the conference session is set and monitored
			if (this.fgCall.isConference() && (!sessionKey.isEmpty() || !this.fgCall.getConference().getSessionKey().isEmpty())) {
				// Monitoring runs once per Conference: the flag is set before both queries are
				// sent, so a second connect event does not start them again.
				final Conference conference = this.fgCall.getConference();

				if (!sessionKey.isEmpty()) {
					conference.setSessionKey(sessionKey);
				}

				// start conference monitoring
				if (!conference.isMonitorRunning()) {
					conference.setMonitorRunning(true);
					MobileClientApp.sPalService.palQueryConferenceParticipants(this.fgCall.getConference(), new PalServiceListener());
					MobileClientApp.sPalService.palMonitorConference(conference, new PalServiceListener());
				}
			}

			// The foreground call counts as receiving video only for the state "LIVE", compared
			// without regard to case.
			this.fgCall.isReceivingVideo = videoState.equalsIgnoreCase("LIVE");
			if(hasVideo && !this.fgCall.hasVideo()) {
				this.fgCall.setHasVideo(hasVideo);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {						
					}
				}, 1000);
			}

			// Any state before connection becomes CONNECTED. The timer starts at zero only for a
			// fresh call; a call that replaced another through transfer already has its timer
			// started from the previous call's elapsed time in handleVoipinComingTransfer.
			if( fgCall.mcallState == State.RINGING || fgCall.mcallState == State.WAITING || fgCall.mcallState == State.ANSWERING || fgCall.mcallState == State.DIALING) 
			{
				fgCall.prevState = fgCall.mcallState;
				fgCall.mcallState = State.CONNECTED;
				if(fgCall.prevState == State.RINGING) {
					fgCall.stopRinging();
				}
				if(fgCall.replacedCall == null) {
					fgCall.startTimer(0);
				}
				// Video sending starts when the call was answered with video, and a call placed
				// with video shows the video fragment at once.
				if (fgCall.answeredWithVideo)
				{
					VideoControl.getInstance().startSendingVideo();
				}

				// auto show video if it was initially placed with video
				if (fgCall.calledWithVideo) {
					CallScreenActivity screen = CallScreenActivity.getCallScreenInstance();
					if (screen != null) {
						screen.showVideoFragment(fgCall, 0);
					}
				}

				ClientLog.i(LOG_TAG,"fgCall Change Call STATE to: CONNECTED.....");
			}
			else if (fgCall.mcallState == State.HOLDING && fgCall.mCallType == CallType.VOIP) {
				// A connect report for a held VoIP call is treated as the call coming back from
				// hold.
				handleRetrieved(fgCall.CID, true,CallType.VOIP);
			} 
			else {
				// A repeated connect for a call that is already connected only refreshes the
				// screen and skips the call-manager update and the picture download.
				if( fgCall.mcallState == State.CONNECTED)	{
					if(mInCallScreen != null)
					{
						mInCallScreen.UpdateIncallUI();
					}
				}
				return;
			}
		} else if(bgCall !=null && cid.equals( bgCall.CID)) {
			// The background path mirrors the foreground one without conference or video-start
			// handling, and copies hasVideo directly.
			ClientLog.i(LOG_TAG,"bgCall CID: " + bgCall.CID + ", : " + bgCall.mContactName);
			if( bgCall.mcallState == State.RINGING || bgCall.mcallState == State.WAITING || bgCall.mcallState == State.ANSWERING || bgCall.mcallState == State.DIALING) 
			{
				bgCall.prevState = bgCall.mcallState;
				bgCall.mcallState = State.CONNECTED; 
				if( bgCall.mcallState == State.RINGING)	{
						bgCall.stopRinging();
					}
				if(bgCall.replacedCall == null) {
					bgCall.startTimer(0);
				}
				bgCall.setHasVideo(hasVideo);
				ClientLog.i(LOG_TAG,"bgCall Change Call STATE to: CONNECTED.....");
			}
			else if (bgCall.mcallState == State.HOLDING && bgCall.mCallType == CallType.VOIP) {
				handleRetrieved(bgCall.CID, true,CallType.VOIP);
			} 
			else {
				return;
			}
} else {
			// A connect report for a CID that is in neither slot is refused at the VoIP engine
			// with BUSY_HERE.
			ClientLog.i(LOG_TAG,"Call does not exist: ");		
			mVoipPalEng.hungupCall(cid,Reason.BUSY_HERE);		
			return;
		}
		// Shared tail: the call manager marks the call active and, for a contact that is not
		// local, has a picture and whose picture is out of date, an image request is queued while
		// the network is available.
		mCallManager.setCallActive(cid);
		VoipEngine.activeCall = fgCall;

		//download the image for the caller
		final Contact contact = Data.getAddressBook().getContactByNumber(activeCall.mContactNumber);
		if(contact != null && !contact.isLocal() && contact.hasPicture()) {
			if (!contact.isPictureUpToDate()) {
				if (UserInfo.isNetworkAvailable(MobileClientApp.sMainActivity)) {
					Data.getContactImageStore().queueImageRequest(contact.bookId);
				}
			}
		}

		if(mInCallScreen != null && fgCall != null)
		{
			mInCallScreen.UpdateIncallUI();
		}		
	}
	
	/**
	 * Reports a disconnect for the CID constant
	 * CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER when the integrated manager may
	 * be in use.
	 */
	public void cleanupCallInCallManager() {
		if (UserInfo.useCallManager() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String cid = CallManagerAndroidIntegrated.OUTGOING_CALL_CID_PLACEHOLDER;
			mCallManager.setCallDisconnected(cid, true);
		}
	}

	/**
	 * The remote side ended a call. The call manager is told first; the placement outcome becomes
	 * CALL_FAILED for CALL_DOES_NOT_EXIST and CALL_SUCCESS otherwise. cid is matched against the
	 * foreground call, then the background call, then each slot's replacedCall.
	 */
	public void handleHangup(String cid, int responseCode) {
		ClientLog.i(LOG_TAG,"handleHangup:.....cid: " + cid);
		mCallManager.setCallDisconnected(cid, true);

		if (responseCode == SipResponse.CALL_DOES_NOT_EXIST) {
			mCallProgState = callProgessState.CALL_FAILED;
		}
		else {
			mCallProgState = callProgessState.CALL_SUCCESS;
		}

		isCallProgress= true;
				
		if( fgCall != null && cid.equals( fgCall.CID)) {
			// When the foreground call of a transfer ends while it still holds a replacedCall, the
			// original call is put back into the slot and nothing else happens.
			if( fgCall.replacedCall != null) {
				CallConnection callToKeep = fgCall.replacedCall;
				fgCall.replacedCall = null;
				fgCall.stopTimer();				
				fgCall = callToKeep;
				VoipEngine.activeCall = fgCall;
                if(mInCallScreen != null) {
                    mInCallScreen.UpdateIncallUI();
                }
				ClientLog.i(LOG_TAG,  " Incoming transfer call failed and retained the original call.");
				return;
			}
			// The state is set to DISCONNECTED before the screen or hungupCall see the call, which
			// makes hungupCall take its local cleanup path instead of signalling the engine again.
			if (fgCall.mcallState !=  State.DISCONNECTED) {
			fgCall.prevState = fgCall.mcallState;
			fgCall.mcallState = State.DISCONNECTED;

				if (responseCode == SipResponse.CALL_ANSWERED_ELSEWHERE) {
					fgCall.isAnsElsewhere = true;
				}

			if(fgCall.prevState == State.RINGING) 
				{					
				fgCall.stopRinging();					
			}
			fgCall.stopTimer();
			if(bgCall == null){
				if (mRinger != null) {
					this.mRinger.audioControl.hangupVoip(true);
				}
				}
			ClientLog.i(LOG_TAG,"Change Call STATE to: DISCONNECTED.....");
			activeCall = fgCall;
			// With a screen, the reason text from SipResponse is shown and the screen ends the
			// call. Without one, hungupCall cleans up directly and, if no call is left, the call
			// notification is cancelled and the service is uninitialized when running in the
			// background is off, the service is initialized and Home is not active.
			if(mInCallScreen != null) {

				ClientLog.i(LOG_TAG,"reason:"+responseCode);
				mInCallScreen.updateCallScreenOnHangup(SipResponse.responseMessage(responseCode));
				mInCallScreen.internalHangup();
			} else {
				this.hungupCall(fgCall.CID);							
				if(bgCall == null && fgCall == null) {
					NotificationManager notificationManager =(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(MobileClientService.INCALLSCREEN_NOTIFICATION_ID);
					CallScreenActivity.bNotificationOn = false;

					if (UserInfo.getRunInBackground() == false &&
						MobileClientService.isInitialized() == true &&
						MobileClientService.getInstance() != null) {
						if (Home.isHomeActive == false) {
							MobileClientService.getInstance().unInitialize();
						}
					}
				}
			}

			// end conference server session
			if (fgCall != null) {
				// Conference monitoring ends when the call now in the foreground slot has a
				// conference session.
				if (fgCall.isConference() && !fgCall.getConference().getSessionKey().isEmpty()) {
					// end conference monitoring
					MobileClientApp.sPalService.palStopMonitorConference(fgCall.getConference(), new PalServiceListener());
						}
					}
				}		
		} else if(bgCall != null && cid.equals( bgCall.CID))	{
			if( bgCall.isMute() ){
				this.bgCall.setMuteUnMute();
			}
			// The same rollback for a transfer as in the foreground case, without a screen
			// refresh.
			if(bgCall.replacedCall != null) {
				CallConnection callToKeep = bgCall.replacedCall;
				bgCall.replacedCall = null;
				bgCall.stopTimer();				
				bgCall = callToKeep;
				ClientLog.i(LOG_TAG,  " Incoming transfer call failed and retained the original call.");
				return;
			}

			// The ended background call is dropped, the foreground call leaves local conference,
			// and hasMultipleCalls clears unless a mobile call remains.
			if(!(bgCall.mcallState == State.DISCONNECTED)) {				
				bgCall.prevState = bgCall.mcallState;			
				bgCall.mcallState = State.DISCONNECTED;				
				if(bgCall.prevState == State.RINGING) 					
					bgCall.stopRinging();
				bgCall.stopTimer();
				bgCall = null;

				if(fgCall != null && fgCall.isInLocalConference) {
					fgCall.setLocalConference(false);
				}

				if(!(isGSMCallPresent || isGSMCallRinging)) {
					hasMultipleCalls = false;
				}

				if (mInCallScreen!=null) {
					mInCallScreen.UpdateIncallUI();
				}

				ClientLog.i(LOG_TAG,"handleHangup...Change Call STATE to: DISCONNECTED.....");	
				
			}

		} 
		else if(fgCall != null && fgCall.replacedCall != null && fgCall.replacedCall.CID.equals(cid)) {
			// The call replaced through transfer has ended: its timer stops, it is unmuted and the
			// reference is dropped, leaving the new call in its slot.
			fgCall.replacedCall.stopTimer();
			if(fgCall.replacedCall.isMute() ){
				this.fgCall.replacedCall.setMuteUnMute();
			}
			fgCall.replacedCall = null;	
		}
		else if(bgCall != null && bgCall.replacedCall != null && bgCall.replacedCall.CID.equals(cid)) {
			bgCall.replacedCall.stopTimer();
			if(bgCall.replacedCall.isMute() ){
				this.bgCall.replacedCall.setMuteUnMute();
			}
			bgCall.replacedCall = null;
		}
		else {
			ClientLog.i(LOG_TAG,"handleHangup: unknown cid or call doesnot exist: cid="+cid);
		}
		ClientLog.i(LOG_TAG,"call finished");
	}
	
	/**
	 * Only sets the state; the hold flag and the UI refresh are handled by handleCallHeld.
	 */
	protected void handleHold(String cid)
	{
		if( fgCall != null && cid.equals( fgCall.CID))	{
			fgCall.mcallState = State.HOLDING;
		} 
		else if( bgCall != null && cid.equals( bgCall.CID))	{
			bgCall.mcallState = State.HOLDING;
		}			
		VoipEngine.activeCall = fgCall;
	}

	/**
	 * Resume reported by an engine. A VoIP call resumed during a mobile call is put back on hold
	 * at once. With two calls, a resumed foreground call becomes CONNECTED, and a resumed
	 * background call becomes CONNECTED and swaps into the foreground; a call that was not HOLDING
	 * is ignored. hasMultipleCalls clears when the other slot is empty or ending.
	 */
	protected void handleResume(String cid, CallType cType)
	{
		if( (cType == CallType.VOIP) && (isGSMCallPresent || isGSMCallRinging) ) {
			ClientLog.d(LOG_TAG,"handleResume()..GSM call present Hold call cid: " + cid);
			mVoipEngine.holdCall(cid);
		} else if(hasMultipleCalls)
		{
			ClientLog.d(LOG_TAG,"handleResume()..Multiple calls present Resume CID: " + cid);
			if( fgCall != null && cid.equals( fgCall.CID))	{
				if( fgCall.mcallState != State.HOLDING ) {
					ClientLog.i(LOG_TAG,"Call is not Held");
					return;
				}
				fgCall.mcallState = State.CONNECTED;
				activeCall = fgCall;
				if (bgCall == null || (bgCall.mcallState == State.DISCONNECTED ||	bgCall.mcallState == State.DISCONNECTING)) {
					hasMultipleCalls = false;
				}
			} 
			else if( bgCall != null && cid.equals( bgCall.CID)) {

				if( bgCall.mcallState != State.HOLDING )	{
					ClientLog.i(LOG_TAG,"Call is not Held");
					return;
				}
				bgCall.mcallState = State.CONNECTED;
				if (fgCall == null || (fgCall.mcallState == State.DISCONNECTED || fgCall.mcallState == State.DISCONNECTING)) {
					hasMultipleCalls = false;
				}				
				tCall = fgCall;
				fgCall = bgCall;
				bgCall = tCall;
				activeCall = fgCall;
			}
			if(mInCallScreen != null)
			{
				mInCallScreen.UpdateIncallUI();
			}
		} else if(!hasMultipleCalls) {
			// With a single call, only the foreground call is resumed; a background cid is
			// ignored.
			if( fgCall != null && cid.equals( fgCall.CID)) {
				ClientLog.d(LOG_TAG,"handleResume()..NO Multiple calls - Resume CID: " + cid);
				fgCall.mcallState = State.CONNECTED;
				activeCall = fgCall;
				if(mInCallScreen != null)
				{
					mInCallScreen.UpdateIncallUI();
				}
			}
		}
	}

	public void handleTransferSucceeded(int cid) {
		if (null != mInCallScreen)
			mInCallScreen.UpdateIncallUI();
	}

	public void handleMute(int cid) {
		ClientLog.d(LOG_TAG,"handleMute()...");
	}

	public callState getCallState() { return mCallState; }

	/**
	 * The active network decides the outcome. A connection that is neither Wi-Fi nor mobile sets
	 * bPreConn2g; a later mobile connection then calls sendNetworkChange(true) and clears it,
	 * while Wi-Fi just clears it. Nothing happens while disconnected.
	 */
	protected void notifyDataConnchanged(int state) {
		ClientLog.d(LOG_TAG, "PhoneStateListener: notifyDataConnchanged: Enter : isPrevConn2G = " + bPreConn2g);

		ConnectivityManager cm =(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 								
		NetworkInfo networkInfo = cm.getActiveNetworkInfo(); 
		if( (networkInfo != null) && networkInfo.isConnected())
		{
			if (MobileClientApp.isWiFiNetwork()) {
				bPreConn2g = false;
			} else if (MobileClientApp.isMobileNetwork()) {
				if(bPreConn2g)
				sendNetworkChange(true);
				bPreConn2g = false;
			} else {
				bPreConn2g = true;
			}
		}				
	}
	
	protected void gsmCallRinging() {
		ClientLog.d(LOG_TAG,"PhoneStateListener:: GSM call RINGING.... ");
		isGSMCallPresent= true;		
		
		if (null != mRinger) {
			mRinger.audioControl.ringGsm();
		}
	}
		
	
	/**
	 * A mobile call was answered. During a pending handover the VoIP call keeps running for the 20
	 * s described below. Otherwise an active VoIP foreground call that is not held is put on hold,
	 * together with its local-conference partner, so the VoIP call does not stay active next to
	 * the mobile one.
	 */
	protected void gsmCallAnswered(){
		ClientLog.d(LOG_TAG,"PhoneStateListener::GSM call Answered...");	
		isGSMCallPresent= true;

		if (null != mRinger) {
			mRinger.audioControl.offhookGsm();
		}

	    if(fgCall != null)
		{
	    	// check if this is handover to gsm 
	    	if (fgCall.isHandoverPending == true)
	    	{
	    		// Handover to GSM: if the VoIP call has not ended 20 s after the GSM call is
	    		// answered, it is hung up so that only the GSM leg remains. The timer runs on the
	    		// main thread.
	    		final Handler time = new Handler(Looper.getMainLooper());

	    		time.postDelayed(new Runnable() {
	    			@Override
	    			public void run() {
	    				ClientLog.d(LOG_TAG,"handover pending: timer elapsed");
	    				// The timer checks the flag again, so a handover already finished by
	    				// gsmCallDisconnected, or a foreground slot that has been emptied
	    				// meanwhile, makes it do nothing.
	    				if ((fgCall != null) && (fgCall.isHandoverPending) == true && (mInCallScreen != null)) {
	    					fgCall.isHandoverPending = false;
	    					CallScreenActivity screen = CallScreenActivity.getCallScreenInstance();
	    					if (null!=screen) {
	    						ClientLog.d(LOG_TAG,"gsmCallAnswered on pending handover: hangup VoIP call");
	    						screen.internalHangup ();
	    					}
	    				}
	    			}
	    		}, 20000);
	    	}
	    	else if(fgCall.mCallType == CallType.VOIP) {
					if ((!((fgCall.mcallState == State.DISCONNECTED ) || (fgCall.mcallState == State.DISCONNECTED))) &&
						(fgCall.mcallState != State.HOLDING)) {
						
						if(fgCall.isHandoverPending)
							return;

	    			ClientLog.d(LOG_TAG,"PhoneStateListener::Hold call CID: " + fgCall.CID);
						holdCall(fgCall.CID);
						if(fgCall.isInLocalConference) {
							if( bgCall != null && bgCall.mcallState != State.DISCONNECTED) {
								ClientLog.d(LOG_TAG,"PhoneStateListener::Hold call CID: " + bgCall.CID);
								holdCall(bgCall.CID);
							}
						}
	    			}
				}
			}
	}
	
	/**
	 * A mobile call ended. With a pending handover and a screen, the VoIP call is hung up through
	 * the screen and nothing else happens. Otherwise a foreground call that is not disconnected
	 * gets VoIP audio back, and a held VoIP call is resumed with its conference partner, returning
	 * before the mobile audio teardown; in all other cases hangupGsm runs last.
	 */
	protected void gsmCallDisconnected(){
		ClientLog.d(LOG_TAG,"PhoneStateListener:: GSM call Disconnected.... ");
	    isGSMCallPresent= false;

	    if(fgCall != null)
				{
			if (fgCall.isHandoverPending) {
				fgCall.isHandoverPending = false;
				if (mInCallScreen!=null) {
    				ClientLog.d(LOG_TAG,"gsmCallDisconnected on pending handover: hangup VoIP call");
					mInCallScreen.internalHangup();
					return;
				}
			}
			if (fgCall.mcallState != State.DISCONNECTED) {

				if (mRinger != null) {
					this.mRinger.audioControl.offhookVoip();
				}

					if(fgCall.mCallType == CallType.VOIP && fgCall.mcallState == State.HOLDING) {
		    			ClientLog.d(LOG_TAG,"PhoneStateListener::UnHold call CID: " + fgCall.CID);
						unHoldCall(fgCall.CID);
						if(fgCall.isInLocalConference) {
							if( bgCall != null && bgCall.mcallState != State.DISCONNECTED) {
								ClientLog.d(LOG_TAG,"PhoneStateListener::UnHold call CID: " + bgCall.CID);
								unHoldCall(bgCall.CID);
			}
							}
						return;
					}
	    			}
	    		}

		if (null != mRinger) {
			mRinger.audioControl.hangupGsm();
		}
	    }	
	             
	
	/**
	 * A CTI call-initiated event is handled exactly like the VoIP one.
	 */
	protected void handleCSTAcallInitiated(String callID){
		ClientLog.d(LOG_TAG,"handleCSTAcallInitiated: CID: " + callID);
		this.handleCallInitiated(callID);
	}

	
	/**
	 * The CTI side reports an outgoing call. A known CID is ignored, and so is a report while both
	 * slots are taken and neither is dialing. Otherwise the CID is stored for __placeCall and the
	 * call is placed as a non-VoIP call, so it gets a slot and a screen without being dialed
	 * again.
	 */
	protected void handleCSTAOutgoingCall(String callID, String contactNum) {
		
		ClientLog.d(LOG_TAG,"handleCSTAOutgoingCall: CID: " + callID +", ContactNumber: " +contactNum);
		if( ((fgCall != null) && fgCall.CID.equals(callID)) || ((bgCall != null)&& callID.equals(bgCall.CID))){
			return;
		}
		
		if( ((fgCall != null) && (fgCall.mcallState != State.DIALING)) &&
				((bgCall != null) && (bgCall.mcallState != State.DIALING)) ){
			//This is for already new call situation
			return;		
		}

		bCSTAOriginatedEvt = true;
		mOriginatedCID = callID;
		
		String localContactName =  mVoipUtility.getContactNameAndNumbersHelper("InCallScreen", contactNum);		
		this.placeCall(contactNum, localContactName, false);
	}

	/**
	 * A CTI call connected. A known CID goes straight to handleCallConnected. An unknown one gets
	 * a new CSTA connection in DIALING state, is fitted into the slots, and is then connected
	 * through the same path after the in-call screen has been started.
	 */
	protected void handleCSTACallConnected(String callID, String contactNum){
		ClientLog.i(LOG_TAG,"handleCSTACallConnected CId: " + callID );

		if (fgCall != null)
		ClientLog.i(LOG_TAG,"fgCAll  CId: " + fgCall.CID);
		
		if (bgCall != null)
			ClientLog.i(LOG_TAG,"bgCAll  CId: " + bgCall.CID);
		
		boolean	bCallHandled = false;
		if( (fgCall != null) && (fgCall.CID.equals(callID)) ){
			this.handleCallConnected(callID, false, "","");
			bCallHandled = true;
		}else if( (bgCall != null) && (callID.equals(bgCall.CID)) ){
			this.handleCallConnected(callID, false, "","");
			bCallHandled = true;
		}
		ClientLog.i(LOG_TAG,"is Connected call handled: " +bCallHandled);	
			
		if(!bCallHandled){
			ClientLog.i(LOG_TAG,"set New Connected Call CId: " + callID);			
			CallConnection newCall = this.getCallConnObj(contactNum, callID, State.DIALING, false);
			if(newCall == null){
				ClientLog.i(LOG_TAG,"Cannot creat new Call obj: " + callID);
				return;
					}

			// With no foreground call, the new call takes the foreground, unless the background
			// call is still dialing or ringing; in that case that call moves to the foreground and
			// the new one takes the background.
			if(fgCall == null){
				if(bgCall == null){
					if (mRinger != null) {
						this.mRinger.audioControl.offhookVoip();
					}
					hasMultipleCalls = false;
					fgCall = newCall;					
					ClientLog.i(LOG_TAG,"fgCall null created, CID: " + fgCall.CID +", : " + fgCall.mContactName);
				}else if((bgCall.mcallState == State.DIALING) || (bgCall.mcallState == State.RINGING)){
					hasMultipleCalls = true;
					fgCall = bgCall;
					bgCall = newCall;
					ClientLog.i(LOG_TAG,"fgCall=null, Exchange fgCall: " + fgCall.mContactName +", BgCall: " + bgCall.mContactName);
				}else{
					fgCall = newCall;
					ClientLog.i(LOG_TAG,"fgCall-null, fgCall: " + fgCall.mContactName +", BgCall: " + bgCall.mContactName);
				}
			}else if((fgCall.mcallState == State.DIALING) || (fgCall.mcallState == State.RINGING)){
				// When the foreground call is still dialing or ringing, the new call always goes
				// to the background, replacing any background call.
				if( (bgCall == null) || ((bgCall != null)  && ((bgCall.mcallState == State.DIALING) || (bgCall.mcallState == State.RINGING))) ){
					if((bgCall == null)){
						hasMultipleCalls = true;						
					}
					bgCall = newCall;						
				}else {
					bgCall = newCall;
				}
			} else if((fgCall.mcallState != State.DISCONNECTED) && (fgCall.mcallState  != State.DISCONNECTING)) {
				// An established foreground call moves to the background for the new call if that
				// slot is free. If the background call is dialing or ringing, it moves to the
				// foreground and the new call takes the background; otherwise the new call
				// replaces the foreground call.
				if(bgCall == null) {
					hasMultipleCalls = true;
					bgCall = fgCall;
					fgCall = newCall;
					ClientLog.i(LOG_TAG,"fgCall, bgCall-null exchange f-g: " + bgCall.mContactName +", fgCall: " + fgCall.mContactName);
				}else if( (bgCall.mcallState == State.DIALING) || (bgCall.mcallState == State.RINGING)){
						fgCall = bgCall;							
						bgCall = newCall;
					
					ClientLog.i(LOG_TAG,"fgCall bg-D|R Exchange f-g-new : " + bgCall.mContactName +", bgCall: " + fgCall.mContactName);
				}else {
					hasMultipleCalls = true;
					fgCall = newCall;
					ClientLog.i(LOG_TAG,"fg-new, : " + fgCall.mContactName +", bgCall: " + bgCall.mContactName);
				}
			}

			// When the foreground call is disconnecting or disconnected, the new call is left
			// without a slot and nothing is connected.
			if((fgCall != null  && fgCall.CID.equals(callID)) || (bgCall != null  && callID.equals(bgCall.CID))){
				this.creatIncallScreen(fgCall.mContactNumber);
				this.handleCallConnected(callID, false, "","");
			}
		}
	}
	
	
	/**
	 * Starts CallScreenActivity from the application context, hence FLAG_ACTIVITY_NEW_TASK, with
	 * the number in EXTRA_PHONE_NUMBER; activeCall is updated to the foreground call first.
	 */
	public void creatIncallScreen(String TargetNumber){
		ClientLog.i(LOG_TAG,"creatIncallScreen ..");
		
		activeCall = fgCall;

		Intent intent = new Intent(mContext, CallScreenActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, TargetNumber);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		mContext.startActivity(intent);
			
	}
	
	/**
	 * A cleared CTI connection is handled like a remote hangup, and CALL_DOES_NOT_EXIST
	 * additionally reports a failed placement.
	 */
	protected void clearCSTAConnection(String cid, int reason){
		ClientLog.i(LOG_TAG,"clearConnection CId: " + cid +", Reason: " +reason);	
		if(fgCall != null && cid.equals(fgCall.CID))		
		{			
			this.handleHangup(cid,reason);		
			if (reason ==SipResponse.CALL_DOES_NOT_EXIST) {
				mVoipUtility.notifyCallProgress(CALL_FAILED);
			}
		}else	if((bgCall != null) && (cid.equals(bgCall.CID)))
		{
			this.handleHangup(cid,reason);			
			if (reason ==SipResponse.CALL_DOES_NOT_EXIST) {
				mVoipUtility.notifyCallProgress(CALL_FAILED);
			}
		}
	}
	
	/**
	 * Only CTI calls are ended, and VoIP calls stay; the foreground call is ended only through the
	 * screen.
	 */
	protected void removeExistingCalls(){
		ClientLog.i(LOG_TAG,"removeExistingCalls ");
		if((bgCall != null) && (bgCall.mCallType  == CallType.CSTA) && !(bgCall.mcallState == State.DISCONNECTED || bgCall.mcallState == State.DISCONNECTING)){
			this.hungupCall(bgCall.CID);					
		}
		if((fgCall != null) && (fgCall.mCallType  == CallType.CSTA) && !(fgCall.mcallState == State.DISCONNECTED || fgCall.mcallState == State.DISCONNECTING)){
			if(mInCallScreen != null) {
		mInCallScreen.internalHangup();
	}
		}
	}
	
	/**
	 * A single-step transfer ends only the transferred call; any other transfer ends both calls,
	 * all with SipResponse.OK.
	 */
	protected void handlCSTATransferred(String cid, boolean bSingleStepTxfer){
		ClientLog.i(LOG_TAG,"handlCSTATransferred CId: " + cid +", isSingleStepTransfer: " +bSingleStepTxfer);
		if(fgCall != null && cid.equals(fgCall.CID))		
		{
			VoipEngine.mVoipEngine.handleHangup(fgCall.CID, SipResponse.OK);
			if(!bSingleStepTxfer && (bgCall != null)){
				VoipEngine.mVoipEngine.handleHangup(bgCall.CID, SipResponse.OK);
			}
		}else	if((bgCall != null) && (cid.equals(bgCall.CID)))
		{
			VoipEngine.mVoipEngine.handleHangup(bgCall.CID, SipResponse.OK);	
			if(!bSingleStepTxfer && (fgCall != null)){
				VoipEngine.mVoipEngine.handleHangup(fgCall.CID, SipResponse.OK);
			}
		}
	}
	
	/**
	 * Creates the call when at least one slot is free. true only means handleIncomingCall was
	 * invoked, which can still reject the call.
	 */
	protected boolean handleCSTAIncomingCall(String callID, String contactNum, CallType cType)
	{
		ClientLog.i(LOG_TAG,"handleCSTAIncomingCall CId: " +callID);		
		boolean	isCSTACObjectCreated = false;
		if((fgCall == null) || (bgCall == null)) {
			VoipEngine.mVoipEngine.handleIncomingCall(callID, contactNum, "",  cType,false, "");
			isCSTACObjectCreated = true;
		}
		ClientLog.i(LOG_TAG,"Is CSTA Object Created: " + isCSTACObjectCreated );
		return isCSTACObjectCreated;
	}
	
	protected void handleCSTAHold(String cid, boolean bSelfHold)
	{
		ClientLog.i(LOG_TAG,"handleCSTAHeld CID : " + cid);
		this.handleCallHeld( cid, bSelfHold);
	}
	
	protected void handleCSTAResume(String cid, boolean bSelfResume, CallType cType)
	{
		ClientLog.i(LOG_TAG,"handleCSTAResume CID : " + cid);
		this.handleRetrieved( cid, bSelfResume, cType);
	}
	
	/**
	 * Updates the CTI status icon when the service is ready, stores the status and notifies the
	 * VoIP status listener.
	 */
	protected void handleCSTARegistrationStatus(boolean bStatus, String bStatusStr)
	{
		ClientLog.d(LOG_TAG,"handleCSTARegistrationStatus:" + bStatusStr);

		if (MobileClientService.isReady()) {
			MobileClientService.getInstance().updateCTIStatusIcon(bStatus);
		}
		MobileClientApp.setCTIRegistrationStatus(bStatus);
		if (mOnVoIPStatusChange != null) {
			mOnVoIPStatusChange.invoke(true);
	}
	}
	
	protected boolean isCallDialing(){
		boolean bIsCallDialing = false;
		
		if((fgCall != null) && fgCall.CID.equals("-1")){
			bIsCallDialing = true;
		}else if((bgCall != null) && bgCall.CID.equals("-1")){
			bIsCallDialing = true;
		}
		ClientLog.i(LOG_TAG,"isCallDialing : " +bIsCallDialing);
		return bIsCallDialing;
	}
	
	/**
	 * Despite the name, true only when the foreground call is ANSWERING; a RINGING call gives
	 * false.
	 */
	protected boolean iscallRinging(){
		boolean bIscallRinging = false;
		
		if((fgCall != null) && (fgCall.mcallState == State.ANSWERING)){
			bIscallRinging = true;
		}else {
			bIscallRinging = false;
		}		
		return bIscallRinging;
	}

	/**
	 * CID of a foreground call that is ringing or being answered, or "" when there is none.
	 */
	public String getRingingCall(){
		String cid = "";
		if((fgCall != null) && (fgCall.mcallState == State.ANSWERING || fgCall.mcallState == State.RINGING)){
			cid = fgCall.CID;
		}		
		return cid;
	}
	
	/**
	 * Always builds a CSTA connection. It returns null for a null or empty number, which
	 * handleCSTACallConnected treats as failure.
	 */
	public CallConnection getCallConnObj(String asContactNum, String asCid, State aState, boolean bInCall)
    {		
		ClientLog.i(LOG_TAG,"getCallConnObj CId: " +asCid);		
		CallConnection newCall = null;		
		if(asContactNum == null || asContactNum.equals("")){
			return newCall;
		}
		newCall = new CallConnection(VoipEngine.mVoipEngine);
		newCall.setCallState(aState);
		
		if(bInCall) {
			newCall.setCallDir(CallDir.INCOMING);
		}else{
			newCall.setCallDir(CallDir.OUTGOING);
		}
		newCall.mCallType = CallType.CSTA;
		newCall.CID = asCid;
		newCall.mContactNumber = asContactNum;	
		newCall.mContactName = mVoipUtility.getContactNameAndNumbersHelper("InCallScreen", asContactNum);		
		return newCall;
	}
		
	
	
	/**
	 * Updates the VoIP status icon when the service is ready, stores the status and notifies the
	 * VoIP status listener.
	 */
	public void handleVoipRegistrationStatus(boolean regiStatus,String error)
	{
		ClientLog.d(LOG_TAG,"handleVoipRegistrationStatus: "+regiStatus+" error="+error);

		if (MobileClientService.isReady()) {
			MobileClientService.getInstance().updateVoIPStatusIcon(regiStatus);
		}
		MobileClientApp.setVoIPRegistrationStatus(regiStatus);

		if (mOnVoIPStatusChange != null) {
			mOnVoIPStatusChange.invoke(true);
		}
	}
	/**
	 * The engine has assigned a CID to a new outgoing call. The first dialing call, foreground
	 * before background, receives it and the call manager is told; without a dialing call the
	 * event is only logged.
	 */
	public void handleCallInitiated(String cid)
	{
		ClientLog.d(LOG_TAG,"handleCallInitiated: CID: " + cid );	
		if ((fgCall != null) && (fgCall.mcallState == State.DIALING)) {
			ClientLog.d(LOG_TAG,"Save fgCall CallID " + cid+ ", :" +fgCall.mContactName);
			fgCall.CID = cid;
			mCallManager.updateCid(cid);
		} else if ((bgCall != null) && (bgCall.mcallState == State.DIALING)){
			ClientLog.d(LOG_TAG,"Save bgCall CallID " + cid+ ", :" +bgCall.mContactName);
			bgCall.CID = cid;
			mCallManager.updateCid(cid);
		}
		else {
			ClientLog.e(LOG_TAG, "handleCallInitiated: no call found fgCall=" + fgCall + " bgCall=" + bgCall);
			if (fgCall != null) {
				ClientLog.e(LOG_TAG, "fgCall: cid=" + fgCall.CID + " state=" + fgCall.mcallState);
			}
			if (bgCall != null) {
				ClientLog.e(LOG_TAG, "bgCall: cid=" + bgCall.CID + " state=" + bgCall.mcallState);
			}
		}
	}
	/**
	 * Remote-initiated transfer: the call oldTargetCid is replaced in the same slot by a new call
	 * newCid, and the old call stays reachable as replacedCall. handleHangup uses that link to
	 * restore the old call if the new one ends, or to drop the old one if it ends first. The
	 * transfer is accepted at once, and the new call's timer continues from the old call's elapsed
	 * time. An unknown oldTargetCid gets the new call hung up.
	 */
	public void handleVoipinComingTransfer(final String newCid, String oldTargetCid, String targetContactNumber, final String sessionKey){
		ClientLog.d(LOG_TAG,"handle Voip Incoming Transfer: CID: " + newCid +", Replacing cid: " + oldTargetCid+" sessionKey="+sessionKey);
		CallConnection replacedCall = null;
		
		if( (fgCall != null) && fgCall.CID.equals(oldTargetCid)){
			replacedCall = fgCall;

			//Create a new call on transfer request.
			fgCall = new CallConnection(this);
			fgCall.CID = newCid;
			fgCall.setCallState(State.DIALING);
			fgCall.setCallDir(CallDir.OUTGOING);
			fgCall.setConference(replacedCall.getConference());
			fgCall.mContactNumber =  targetContactNumber;
			// The name comes from the contact lookup and falls back to the number when the lookup
			// returns nothing.
			fgCall.mContactName = mVoipUtility.getContactNameAndNumbersHelper("InCallScreen", targetContactNumber);
			fgCall.mContact = Data.getAddressBook().getContactByNumber(targetContactNumber);

			if((fgCall.mContactName == null) || fgCall.mContactName.equals("")){
				fgCall.mContactName = targetContactNumber;			
			}
			fgCall.replacedCall = replacedCall;
			mCallManager.transferCall(oldTargetCid, newCid);
			mVoipPalEng.acceptTransfer(newCid);

			// For the foreground call only, a conference session key triggers the same meeting
			// lookup as for incoming calls, and also starts conference monitoring once.
			if (sessionKey!=null && !sessionKey.isEmpty()) {
				MobileClientApp.sPalService.palQueryConference(sessionKey, new PalServiceListener() {
					@Override
					public void onQueryConference(ResponseData data) {
						super.onQueryConference(data);

						String sessionKey = data.getValue("sessionKey");

						if (sessionKey.isEmpty()) {
							ClientLog.e(LOG_TAG, "incoming conference: no sessionKey");
							return;
						}

						final Meeting meeting;
						String meetingId = data.getValue("meetingData.meetingId");
						if (!meetingId.isEmpty()) {
							// find owned meeting first
							meeting = Data.getMeetings().getMeetingById(meetingId);
						}
						else {
							meeting = null;
						}

						final Conference conference;
						if (meeting != null) {
							// owned meeting
							conference = new Conference(meeting, sessionKey);
						}
						else {
							// other meeting
							Meeting otherMeeting = new Meeting();
							otherMeeting.setName(data.getValueOrDefault("meetingData.name", "Conference call"));
							otherMeeting.setMemberRole(Meeting.MemberRole.USER);
							otherMeeting.setMeetingId(meetingId);
							otherMeeting.setOwnToken(data.getValue("meetingData.meetingToken"));
							conference = new Conference(otherMeeting, sessionKey);
						}

						fgCall.setConference(conference);

						// update incall screen
						String name = meeting != null ? meeting.getName() : data.getValueOrDefault("meetingData.name", "Conference call");
						fgCall.setDisplayName(name);
						fgCall.mContactName = name;

						// start conference monitoring
						conference.setSessionKey(sessionKey);
						if (!conference.isMonitorRunning()) {
							conference.setMonitorRunning(true);
							MobileClientApp.sPalService.palQueryConferenceParticipants(fgCall.getConference(), new PalServiceListener());
							MobileClientApp.sPalService.palMonitorConference(conference, new PalServiceListener());
						}

						// update incall screen
						if(mInCallScreen != null) {
							mInCallScreen.UpdateIncallUI();
				}

						ClientLog.i(LOG_TAG, "merged to conf call callId=" + fgCall.CID);
			}
				});
			}
		} else if((bgCall != null) && oldTargetCid.equals(bgCall.CID)){
			replacedCall = bgCall;

			//Create a new call on transfer request.
			bgCall = new CallConnection(this);
			bgCall.CID = newCid;
			bgCall.setCallState(State.DIALING);
			bgCall.setCallDir(CallDir.OUTGOING);
			bgCall.setConference(replacedCall.getConference());
			bgCall.mContactNumber =  targetContactNumber;
			bgCall.mContactName = mVoipUtility.getContactNameAndNumbersHelper("InCallScreen", targetContactNumber);

			if((bgCall.mContactName == null) || bgCall.mContactName.equals("")){
			bgCall.mContactName = targetContactNumber;					
			}
			bgCall.replacedCall = replacedCall;		
			mCallManager.transferCall(oldTargetCid, newCid);
			mVoipPalEng.acceptTransfer(newCid);
		}else{
			ClientLog.d(LOG_TAG,"Transfered call does not exist. clear new call.");
			mVoipPalEng.hungupCall(newCid, Reason.NORMAL);
			return;
		}
		
		VoipEngine.activeCall = fgCall;		
		if(mInCallScreen != null) {
			mInCallScreen.UpdateIncallUI();
		}

		if( (fgCall != null) && (fgCall.replacedCall != null)) {
			long timeOfPrevious = fgCall.replacedCall.getElapsedTime();
			fgCall.startTimer(timeOfPrevious);

		}else if( (bgCall != null) && (bgCall.replacedCall != null)) {
			long timeOfPrevious = bgCall.replacedCall.getElapsedTime();
			bgCall.startTimer(timeOfPrevious);
		}
	}
	/**
	 * Ends everything after a transfer: the background call is hung up, and the foreground call is
	 * ended through the screen, which then shows the reason text for trigger.
	 */
	public void handleCallTransferred(int trigger)
	{
		ClientLog.i(LOG_TAG,"handleCallTransferred...");	
		if( bgCall != null && 
				( bgCall.mcallState != State.DISCONNECTING || 
						bgCall.mcallState != State.DISCONNECTED) ) {
			this.hungupCall(bgCall.CID);
		}
		if( fgCall != null && 
				( fgCall.mcallState != State.DISCONNECTING || 
						fgCall.mcallState != State.DISCONNECTED) ){
			if(mInCallScreen != null) {
	        	ClientLog.i(LOG_TAG,"reason:"+trigger);
				mInCallScreen.internalHangup();
				mInCallScreen.updateCallScreenOnHangup(SipResponse.responseMessage(trigger));
		}
	}
	}
	/**
	 * Unlike handleVoipinComingTransfer, this reuses the existing slot: its CID, number and name
	 * are rewritten and no replacedCall is kept. An unknown oldTargetCid gets the new call hung
	 * up.
	 */
	public void inCallAnsweredForInTransfer(String newCid, String contactnumber, String oldTargetCid)
	{
		ClientLog.i(LOG_TAG,"inCallAnsweredForInTransfer CID : " + newCid);
		if( fgCall != null && fgCall.CID.equals(oldTargetCid))	{
				fgCall.CID = newCid;
				fgCall.mContactNumber = contactnumber;
				fgCall.mContactName = mVoipUtility.getContactNameAndNumbersHelper("InCallScreen",contactnumber);
				if((fgCall.mContactName == null) || fgCall.mContactName.equals("")){
			fgCall.mContactName = contactnumber;							
				}
				mVoipPalEng.acceptTransfer(newCid);
			}
		else if( bgCall != null && bgCall.CID.equals(oldTargetCid))	{
				bgCall.CID = newCid;
				bgCall.mContactNumber= contactnumber;

			bgCall.mContactName = mVoipUtility.getContactNameAndNumbersHelper("InCallScreen",contactnumber);						
			if((bgCall.mContactName == null) || bgCall.mContactName.equals("")){
			bgCall.mContactName = contactnumber;
			}			
			mVoipPalEng.acceptTransfer(newCid);
			}
		else
			{
            			ClientLog.i(LOG_TAG,"Terminate the new incoming transfered call. previous call does not exist");
            			mVoipPalEng.hungupCall(newCid, Reason.NORMAL);
            			return;
		}

		if( mInCallScreen != null) {
		mInCallScreen.UpdateIncallUI();
	}
	}
	/**
	 * Hold reported by an engine. With byUser true the call is marked HOLDING and its hold flag is
	 * set. With byUser false, a foreground VoIP call is handled as a retrieve and a background
	 * call as a resume.
	 */
	public void handleCallHeld(String cid, boolean byUser) {
		ClientLog.i(LOG_TAG,"handleHeld CID : " + cid);

		if( fgCall != null && fgCall.CID.equals(cid))	{
			if (byUser) {
				this.handleHold(cid);
				fgCall.setCallHold(true);
				if(mInCallScreen != null)
				{
					mInCallScreen.UpdateIncallUI();
				}
			}
			else if(fgCall.mCallType == CallType.VOIP) {
				handleRetrieved(cid, true, fgCall.mCallType);
			}
		}
		else if( bgCall != null && cid.equals( bgCall.CID))	{

			if (byUser) {
				if(bgCall.mcallState != State.HOLDING) {
					this.handleHold(cid);
					bgCall.setCallHold(true);
			}
			}
			else {
				this.handleResume(cid, CallType.VOIP);
			}
		}
	}

	/**
	 * Affects only calls in HOLDING and only when byUser is true. If the hold is not marked as the
	 * user's, or the call is CTI, the hold flag is cleared and handleResume runs; a VoIP call the
	 * user did hold is held again at the engine, so the engine matches the user's choice.
	 */
	public void handleRetrieved(String cid, boolean byUser, CallType cType) {
		ClientLog.i(LOG_TAG,"handleRetrieved CID : " + cid);

		if( fgCall != null && fgCall.CID.equals(cid)	
				&& fgCall.mcallState == State.HOLDING)
		{
			if(byUser)
			{
				if((!fgCall.isHoldbyUser && (cType == CallType.VOIP)) ||
						(cType == CallType.CSTA)) {					
					fgCall.setCallHold(false);
					this.handleResume(cid, cType);		
				}
				else if(fgCall.isHoldbyUser && (cType == CallType.VOIP)) {
					//If the call is hold by user, but the ui doesn't have the call in hold,
					//then we should place call to hold state.
					mVoipPalEng.holdCall(cid);
				}
			}		
		}
		else if(bgCall != null && cid.equals(bgCall.CID)
				&& bgCall.mcallState == State.HOLDING &&  byUser)
		{			
			// The background call follows the same rule, but a user-held VoIP call is held again
			// only outside local conference, and the two slots are swapped so that it becomes the
			// foreground call.
			if((!bgCall.isHoldbyUser && (cType == CallType.VOIP)) ||
					(cType == CallType.CSTA)) {
				//Resume a call that is hold otherwise.
				bgCall.setCallHold(false);
					this.handleResume(cid, cType);			
				}
			else if(bgCall.isHoldbyUser && (cType == CallType.VOIP)) {				
				//If the call is hold by user, but the ui doesn't have the call in hold,
				//then we should place call to hold state.
				if( !bgCall.isInLocalConference)
					mVoipPalEng.holdCall(cid);		

					tCall = fgCall;
					fgCall = bgCall;
					bgCall = tCall;
					VoipEngine.activeCall = fgCall;
				if(mInCallScreen != null)
				{
					mInCallScreen.UpdateIncallUI();
				}
			}
		}
	}
	
	/**
	 * Marks both live calls as in local conference; conferenceReq had already flagged the
	 * background call.
	 */
	public void handleVoipConferenceSuccess() {
		ClientLog.i(LOG_TAG,"handleVoipConferenceSuccess: ");

		if( fgCall != null && fgCall.mcallState != State.DISCONNECTED && fgCall.mcallState  != State.DISCONNECTING) {
			fgCall.setLocalConference(true);
			if( bgCall != null && bgCall.mcallState != State.DISCONNECTED && bgCall.mcallState  != State.DISCONNECTING)
				bgCall.setLocalConference(true);
		}

        if(mInCallScreen != null) {
                mInCallScreen.UpdateIncallUI();
	}
	}
	
	/**
	 * The recording flag is set only for the live foreground call; the screen refreshes even when
	 * the cid does not match.
	 */
	public void handleRecordingStarted(String cid) {
		ClientLog.i(LOG_TAG,"handleRecordingStarted: ");

		if( fgCall != null && fgCall.CID.equals(cid) && 
				fgCall.mcallState != State.DISCONNECTED && fgCall.mcallState  != State.DISCONNECTING) {
			fgCall.setRecording(true);		
		}
        if(mInCallScreen != null)
        {
                mInCallScreen.UpdateIncallUI();
        }
	}
	/**
	 * Also tells the engine to stop recording, and refreshes the screen in every case.
	 */
	public void handleRecordingCleared(String cid) {
		ClientLog.i(LOG_TAG,"handleRecordingStarted: ");

		if( fgCall != null && fgCall.CID.equals(cid) && 
				fgCall.mcallState != State.DISCONNECTED && fgCall.mcallState  != State.DISCONNECTING) {
			fgCall.setRecording(false);		
			mVoipPalEng.stopRecord(cid);
		}
		if(mInCallScreen != null) {
			mInCallScreen.UpdateIncallUI();
	}
	}

	/**
	 * Also serves as the pending flag for delayedQueryCallLogs: non-null while a query is
	 * scheduled, and cleared inside the task before the query is sent.
	 */
	private Handler mDelayedHandler = null;

	// queries the call logs after a delay; repeated requests while one is pending are ignored
	public void delayedQueryCallLogs() {
		ClientLog.d(LOG_TAG, "delayedQueryCallLogs");
		if (mDelayedHandler != null) {
			ClientLog.d(LOG_TAG, "delayedQueryCallLogs: pending");
			return;
		}

		final long TIMEOUT = 3000; // in ms

		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one. Example: requests at 0 s and 1 s produce one query at 3 s, and a request
		// at 4 s schedules a new one for 7 s.
		mDelayedHandler = new Handler();
		Runnable task =  new Runnable() {

			@Override
			public void run() {
				ClientLog.d(LOG_TAG, "delayedQueryCallLogs: run query now");
				mDelayedHandler = null;
				long newestCallLog = ServerInfo.getNewestCallLog();
				MobileClientApp.sPalService.palQueryCallLogs(newestCallLog, new PalServiceListener());
			}

		};
		mDelayedHandler.postDelayed(task, TIMEOUT);
	}

	/**
	 * Response codes used when a call ends, named after SIP status codes, plus
	 * CALL_ANSWERED_ELSEWHERE. responseMessage turns a code into the localized text the in-call
	 * screen shows, and any code not listed falls back to the OK text.
	 */
	public static class SipResponse
	{
		static final int OK = 200;
		static final int CALL_ANSWERED_ELSEWHERE = 700;
		static final int BAD_REQUEST = 400;
		static final int UNSUPPORTED_MEDIA_TYPE = 415;
		static final int UNSUPPORTED_URI_SCHEME = 416;
		static final int UNAUTHORIZED = 401;
		static final int PAYMENT_REQUIRED = 402;
		static final int FORBIDDEN = 403;
		static final int USER_NOT_FOUND = 404;
		static final int METHOD_NOT_ALLOWED = 405;
		static final int NOT_ACCEPTABLE = 406;
		static final int PROXY_AUTHENTICATION_REQUIRED = 407;
		static final int REQUEST_TIMEOUT = 408;
		static final int AMBIGUOUS = 485;
		static final int BUSY = 486;
		static final int REQUEST_TERMINATED = 487;
		static final int NOT_ACCEPTABLE_HERE = 488;
		static final int BAD_EVENT = 489;
		static final int CALL_DOES_NOT_EXIST = 481;
		static final int TEMPORARILY_UNAVAILABLE = 480;

		private static String responseMessage(int response) {
			switch (response) {
				case BAD_REQUEST:
				return MobileClientApp.getInstance().getString(R.string.call_end_status_bad_event);
				case UNSUPPORTED_MEDIA_TYPE:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_unsupported_media_type);
				case UNSUPPORTED_URI_SCHEME:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_unsupported_uri_scheme);
				case UNAUTHORIZED:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_unauthorized);
				case PAYMENT_REQUIRED:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_payment_required);
				case FORBIDDEN:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_forbidden);
				case USER_NOT_FOUND:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_user_not_found);
				case NOT_ACCEPTABLE:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_not_acceptable);
				case PROXY_AUTHENTICATION_REQUIRED:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_proxy_authentication_required);
				case REQUEST_TIMEOUT:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_request_timeout);
				case AMBIGUOUS:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_ambiguous);
				case BUSY:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_busy);
				case REQUEST_TERMINATED:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_request_terminated);
				case NOT_ACCEPTABLE_HERE:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_not_acceptable);
				case BAD_EVENT:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_bad_event);
				case CALL_DOES_NOT_EXIST:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_call_does_not_exist);
				case TEMPORARILY_UNAVAILABLE:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_temporarily_unavailable);
				case CALL_ANSWERED_ELSEWHERE:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_answered_elsewhere);
				case OK:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_ok);
				default:
					return MobileClientApp.getInstance().getString(R.string.call_end_status_ok);
			}
		}
	}

	/**
	 * Why a call is ended, as passed to VoipPalEng.hungupCall: DECLINED for a ringing foreground
	 * call, TEMP_UNAVAILABLE or NORMAL when ending the background call, BUSY_HERE for a connect
	 * report on an unknown call, CALL_LIMIT_REACHED for a refused incoming call, and NORMAL in the
	 * other hangup paths.
	 */
	public enum Reason {
		NORMAL,
		BUSY_HERE,
		REQ_TERMINATED,
		DECLINED,
		CALL_LIMIT_REACHED,
		TEMP_UNAVAILABLE,

	}
}
