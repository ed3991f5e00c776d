/*
 * Bridges the app's VoipInterface calls to one process-wide VoipEngine, and to the VoipPalEng and
 * CSTAEngine obtained from it, all held in static fields that every instance shares. Most call,
 * monitor and notification methods create the engine on demand through getVoipEng and then
 * delegate to it; stopCallModule drops all three references, so the next access builds fresh ones.
 * Starting and stopping the VoIP monitor are ordered through two static flags, so a start
 * requested while a stop is still running is carried out only when voipMonitorStopped reports the
 * stop. Audio and handover settings are built into XML parameter strings and sent as PAL
 * transactions with this object as the result listener. Handover messages are shown as a reused
 * toast or as a blinked LED pattern on a background task, and a GSM-to-VoIP handover runs as a GSM
 * call query whose listener either places the handover call or offers it to the user.
 */
package quatezo.android.voip;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalCmd;
import SelbeBex.api.PalResult;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import quatezo.android.app.AppInterface;
import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.DialerInterface;
import quatezo.android.app.Home;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.MobileClientService;
import quatezo.android.app.ModuleManager;
import quatezo.android.app.UserInfo;
import quatezo.android.app.VoipInterface;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.CallMode;
import quatezo.android.datamodel.Codec;
import quatezo.android.datamodel.Conference;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.Data;
import quatezo.android.dialer.DialerUtility;
import quatezo.android.notifications.LocalNotificationManager;
import quatezo.android.service.PalServiceListener;
import quatezo.android.service.ResponseDataList;
import quatezo.android.settings.HandoverSettings;
import quatezo.android.settings.SettingsView;
import quatezo.android.util.GenericListener;

/**
 * 
 * This class acts as a bridge between the ModuleManager class and the actual implementations of the
 * voip module, which are given in this VoipUtility.
 * 
 *
 */
public class VoipUtility implements VoipInterface, PalResult {
	
	
	
	private static final String LOG_TAG = "VoipUtility";

	/**
	 * Taken from mVoipEng.getVoipPalEng() the first time the call module or the VoIP monitor
	 * starts, and set back to null by stopCallModule.
	 */
	public static VoipPalEng mVoipPalEng;

	/**
	 * The shared engine that nearly every method here delegates to; created lazily by getVoipEng
	 * and set back to null by stopCallModule.
	 */
	public static VoipEngine mVoipEng;

	/**
	 * Filled only by startCSTAMonitor; the CSTA stop, status and network methods do nothing when
	 * it is null.
	 */
	public static CSTAEngine mCSTAEng;
	/*Implementation of VoipInterface will be present in this class */
	public static VoipUtility mVoipUtility;
	/**
	 * Created with the looper of the thread that first loads this class; it holds at most one
	 * pending background check, because every post is preceded by
	 * removeCallbacksAndMessages(null).
	 */
	private static Handler mUnregisterHandler = new Handler();

	/**
	 * Set by handleHOICSLEDMessage and read by the LEDNotification task, so a new LED message
	 * replaces the notification that a running task is still blinking.
	 */
	private Notification notification;
	private NotificationManager notificationManager;
	public static String HOCIS_EVENT_CALL_HANDOVER_GSM_DONE="CALL_HANDOVER_GSM_DONE";
	public static String HOCIS_EVENT_MANUAL_HO = "MANUAL_HO";
	public static String HOCIS_EVENT_CALL_HANDOVER_GSM_FAILED="CALL_HANDOVER_GSM_FAILED";
	/**
	 * Created once on the UI thread and reused with setText, so a new handover message replaces
	 * the one on screen; it stays null if no main activity existed at construction, and text
	 * messages are then dropped.
	 */
	Toast HOCISToast = null;
	/**
	 * On-time of one LED blink in milliseconds; the 'L' symbol sets it to 2000 and 'S' to 1000
	 * just before each blink.
	 */
	private int msInterval = 1000;
	/**
	 * Off-time waited before each blink, so one 'S' takes 1000 ms off plus 1000 ms on.
	 */
	private int msLEDOffInterval = 1000;
	/**
	 * Static, so it is shared by all instances; uninitialize resets it, and while it is true
	 * QueryGSMCallListener offers the handover to the user instead of placing it automatically.
	 */
	private static boolean isManualHOPerformed;

	/**
	 * Registers the newest instance as mVoipUtility, which is what getVoipUtility and the static
	 * lifecycle methods use. The toast is built inside runOnUiThread because toasts have to be
	 * created on a thread with a looper.
	 */
	public VoipUtility() {
		mVoipUtility = this;
		if (MobileClientApp.sMainActivity != null) {
			MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HOCISToast = Toast.makeText(MobileClientApp.getInstance(),""
							, Toast.LENGTH_SHORT);
					
				}
			});
		}
	}

	public static VoipUtility getVoipUtility() {
		return mVoipUtility;
	}


	@Override
	public void setOnVoIPStatusListener(GenericListener listener){
		
		// Only sets the listener when an engine already exists; unlike most methods here it does
		// not create one.
		if (mVoipEng == null) {
			ClientLog.w(LOG_TAG, "setOnVoIPStatusListener: no mVoipEng");
			return;
		}
		VoipEngine.setVoIPStatusListener(listener);
	}
	/**
	 *  Start the Call Module .
	 **/
	@Override
	public void startCallModule() {
		// Creates the engine and its PAL engine but starts no monitor; startVoipMonitor and
		// startCSTAMonitor do that.
		ClientLog.v(LOG_TAG, "startCallModule... "+mVoipEng);
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		if (mVoipPalEng == null) {
			mVoipPalEng = mVoipEng.getVoipPalEng();
		}
	}

	/**
	 * Stop the call module.
	 */
	@Override
	public void stopCallModule() {
		// Stops the engine first and then drops the CSTA, PAL and VoIP references, so any later
		// call through getVoipEng creates a new VoipEngine.
		ClientLog.v(LOG_TAG, "stopCallModule... "+mVoipEng);
		if (mVoipEng != null) {
			mVoipEng.stopCallModule();
		}
		if (mCSTAEng != null) {
			mCSTAEng = null;
		}

		if (mVoipPalEng != null) {
			mVoipPalEng = null;
		};

		if (mVoipEng != null) {
			mVoipEng = null;
		};


	}

	/**
	 * Uninitialize all global variables and related.
	 */

	@Override
	public void uninitialize() {

		// Resets the shared call and handover flags and clears the engine's contact numbers.
		VoipEngine.isCallPresent = false;
		this.clearContactPhoneNumbers();
		setManualHOPerformed(false);
		// Passing null removes every pending runnable, which includes the 10 second background
		// check posted by onMainActivityInBackground.
		mUnregisterHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * API to Start the VoIP Monitor.
	 * The start is delayed while a stop of the monitor is still pending.
	 */
	private static boolean  isStopMonitorVoipPending = false;
	/**
	 * True while a start request arrived during a pending stop; voipMonitorStopped reads it to run
	 * that start later.
	 */
	private static boolean isStartMonitorVoipWaiting = false;

	/**
	 * Example: stopVoipMonitor gets true from stopMonitorCalls, so the stop is pending;
	 * startVoipMonitor then only sets the waiting flag and returns; voipMonitorStopped clears both
	 * flags and calls this method again, which now reaches startMonitorCalls.
	 */
	@Override
	public void  startVoipMonitor() {
		ClientLog.d(LOG_TAG, "startVoipMonitor ");
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		if (mVoipEng != null) {
			// Starting while the PAL side is still stopping would overlap the two operations, so
			// the start is deferred instead.
			if (isStopMonitorVoipPending) {
				isStartMonitorVoipWaiting = true;
				ClientLog.d(LOG_TAG, "startVoipMonitor: delayed due to stopMonitor pending");
				return;
			}
			if (mVoipPalEng == null) {
				mVoipPalEng = mVoipEng.getVoipPalEng();
			}
			if (mVoipPalEng != null) {
				mVoipPalEng.startMonitorCalls();
			}
			else {
				ClientLog.e(LOG_TAG, "In startVoipMonitor: mVoipPalEng is null");
			}
		}
		else {
			ClientLog.e(LOG_TAG, "In startVoipMonitor: mVoipEng is null");
		}
	}

	/**
	 * API to Stop VoIP Monitor.
	 */

	@Override
	public void stopVoipMonitor() {
		ClientLog.v(LOG_TAG, "stopVoipMonitor");
		// The status icon is switched off before the stop is requested, and only when the service
		// is ready.
		if (MobileClientService.isReady()) {
			MobileClientApp.isVoIPRegistrationStatusTempSet = true;
			MobileClientService.getInstance().updateVoIPStatusIcon(false);
		}
		// A stop cancels any deferred start, so the monitor does not come back up when this stop
		// completes.
		isStartMonitorVoipWaiting = false;
		if (mVoipPalEng != null) {
			// The pending flag comes from stopMonitorCalls; without a PAL engine it keeps its
			// previous value.
			isStopMonitorVoipPending= mVoipPalEng.stopMonitorCalls();
		}
		ClientLog.d(LOG_TAG, "stopVoipMonitor: isStopMonitorVoipPending = "+ isStopMonitorVoipPending);
	}

	@Override
	public void  voipMonitorStopped() {
		// Called when the PAL side reports that the monitor has stopped; this is the only place
		// that clears the pending flag.
		ClientLog.d(LOG_TAG, "voipMonitorStpped: monitor stopped, not pending anymore");
		isStopMonitorVoipPending = false;
		if (isStartMonitorVoipWaiting) {
			ClientLog.d(LOG_TAG, "voipMonitorStopped: startMonitor was pending, do it now!");
			isStartMonitorVoipWaiting = false;
			startVoipMonitor();
		}
	}
	/**
	 * API to check whether the VoIP Monitor is started.
	 * @return boolean for the status of the VoIP Monitor.
	 */

	@Override
	public boolean isVOIPMonitorStarted() {
		// Reports false when no PAL engine exists rather than creating one.
		boolean started = false;

		if (mVoipPalEng != null) {
			started = mVoipPalEng.isMonitorStarted();
		}
		return started;
	}


	/**
	 * Method to fetch the Status for Voip Registration. 
	 * @return On success it will return the respective status msg else will return empty string.
	 * */

	@Override
	public String getVoIPRegistrationStatusString() {
		// Maps the static registration code to a localized string, and any unknown code gives "".
		// For "status1" a non-empty error code is appended, so code E1 gives the status1 text
		// followed by "(E1)".
		String status = "";
		ClientLog.v(LOG_TAG, "getVoIPRegistrationStatusString: statusCode=" + VoipPalEng.voipRegStatusCode +
				" resultCode=" + VoipPalEng.resultErrorCode);
		if (VoipPalEng.voipRegStatusCode.equals("status1")) {
			if (!VoipPalEng.resultErrorCode.equals("")) {
				status = MobileClientApp.getInstance().getString(R.string.voip_account_reg_status1) + 
						"(" + VoipPalEng.resultErrorCode + ")";
			}
			else {
				status = MobileClientApp.getInstance().getString(R.string.voip_account_reg_status1);
			}
		} 
		else if (VoipPalEng.voipRegStatusCode.equals("status2")) {
			status = MobileClientApp.getInstance().getString(R.string.voip_account_reg_status2);
		} 
		else if (VoipPalEng.voipRegStatusCode.equals("status3")) {
			status = MobileClientApp.getInstance().getString(R.string.voip_account_reg_status3);
		} 
		ClientLog.v(LOG_TAG, "getVoIPRegistrationStatusString(): " + status);
		return status;
	}

	/**
	 * API to Start CSTA Monitor.
	 */

	@Override
	public void  startCSTAMonitor() {
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		// The CSTA engine is fetched only once; if getCSTAEngine returns null, nothing starts and
		// the next call tries again.
		if (mCSTAEng == null) {
			mCSTAEng = mVoipEng.getCSTAEngine();
		}
		if (mCSTAEng != null) {
			mCSTAEng.startMonitorCalls();
		}
	}

	/**
	 * API to Stop CSTA Monitor.
	 */

	@Override
	public void  stopCSTAMonitor() {
		// Works like stopVoipMonitor for the CTI icon, but it keeps no pending state because the
		// CSTA stop result is not used.
		if (MobileClientService.isReady()) {
			MobileClientApp.isCTIRegistrationStatusTempSet = true;
			MobileClientService.getInstance().updateCTIStatusIcon(false);
		}
		if (mCSTAEng != null) {
			mCSTAEng.stopMonitorCalls();
		}
	}

	/**
	 * API to check whether the CSTA Monitor is started.
	 * @return boolean for status of CSTA Monitor.
	 */
	@Override
	public boolean  isCSTAMonitorStarted() {
		boolean started = false;

		if (mCSTAEng != null) {
			started = mCSTAEng.isMonitorStarted();
		}
		return started;
	}
	/**
	 * Method to fetch the Status for CTI Registration. 
	 * @return On success it will return the respective status msg else will return empty string.
	 * */


	@Override
	public String getCTIRegistrationStatusString() {
		// Same mapping as the VoIP status, without an appended error code.
		String status = "";
		if (CSTAEngine.ctiRegStatusCode.equals("status1")) {
			status = MobileClientApp.getInstance().getString(R.string.cti_reg_status1);
		} 
		else if (CSTAEngine.ctiRegStatusCode.equals("status2")) {
			status = MobileClientApp.getInstance().getString(R.string.cti_reg_status2);
		} 
		else if (CSTAEngine.ctiRegStatusCode.equals("status3")) {
			status = MobileClientApp.getInstance().getString(R.string.cti_reg_status3);
		} 

		ClientLog.v(LOG_TAG, "getCTIRegistrationStatusString(): " + status);		
		return status;
	}
	/**
	 * Method for returning the Active call.
	 * @return CallConnection
	 */

	@Override
	public CallConnection getActiveCall() {
		CallConnection callConn;
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		if (mVoipEng != null) {
			callConn = mVoipEng.getActiveCall();
			// if exist - return if not disconnected
			if (callConn != null) {
				// A call that is disconnecting or disconnected counts as no call, so callers only
				// ever get a live connection or null.
				if (callConn.mcallState != CallConnection.State.DISCONNECTED 
						&& callConn.mcallState != CallConnection.State.DISCONNECTING) {
					return callConn;
				}
			}
		}
		return null;
	}
	/** 
	 * API to fetch the current status of any call.
	 * @return On : Boolean status of the call
	 * true - In Call
	 * false - Not in Call.
	 * */

	@Override
	public boolean isCallActive()
	{
		// Does not create the engine; any of the present, progressing, dialing or ringing states
		// counts as an active call.
		if (mVoipEng == null) {
			return false;
		}    		
		if (mVoipEng.isCallPresent() || (mVoipEng.isCallProgressing()) || (mVoipEng.isCallDialing()) || (mVoipEng.iscallRinging())) {
			return true;
		} 
		else {
			return false;
		}
	}

	public static boolean isGsmCallPresent(){
		return VoipEngine.isGSMCallPresent;
	}

	/**
	 * Api to place call to the user specified number.
	 */
	@Override
	public void  placeCall(final String terminatingNumber,
			final String terminatingContactName,boolean isVoipCall) {

		// Unlike most methods here, the call is passed to the engine without a second null check,
		// relying on getVoipEng always returning an engine.
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}

		mVoipEng.placeCall(terminatingNumber,terminatingContactName,isVoipCall);
	}

	/**
	 * API to place Video Call 
	 */
	@Override
	public void placeVideoCall(final String terminatingNumber, final String terminatingContactName){
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}

		mVoipEng.placeVideoCall(terminatingNumber, terminatingContactName);
	}


	/**
	 * API to place a Conference Call.
	 * @param : Conference
	 */


	@Override
	public void placeConferenceCall(final Conference conference) {
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}

		mVoipEng.placeConferenceCall(conference);
	}

	@Override
	public void placeTransferCall(final String terminatingNumber) {
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		// Reads the engine's raw active call, not the filtered getActiveCall, and uses its CID
		// directly, so a call must exist before this is invoked.
		CallConnection activeCall = mVoipEng.getActiveCall();
		mVoipEng.TransferCall( activeCall.CID, terminatingNumber);
	}

	/**
	 * API to place Local Conference Call After adding a Call to Conference
	 * @param : terminatingNumber
	 */
	@Override
	public void placeLocalConferenceCall(String terminatingNumber)
	{
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		CallConnection activeCall = mVoipEng.getActiveCall();
		// Same precondition as the transfer: the engine must hold an active call whose CID
		// identifies the call to conference with.
		mVoipEng.conferenceReq(activeCall.CID, terminatingNumber);
	}

	/**
	 * API to start the callscreen activity.
	 * @param : mContext, callmode, number
	 */ 
	public static void startCallScreenActivity(Context mContext,
			CallMode.Type callmode, String number) {
		ClientLog.i(LOG_TAG, "createInCallScreenActivity : Enter");
		Intent inCallScreen = new Intent(mContext,CallScreenActivity.class);
		// The speaker, mute and hold extras are added only for VoIP or CTI modes, so the call
		// screen opens with the engine's current audio state; other modes send only the mode and
		// number.
		if (callmode.isVoip() || callmode.isCti()) {
			if (mVoipEng == null) {
				mVoipEng = getVoipEng();
			}
			VoipEngine voipEngine = mVoipEng;
			inCallScreen.putExtra("isSpeakerOn", voipEngine.isSpeakerOn());
			inCallScreen.putExtra("isMuteOn", voipEngine.isMute());
			inCallScreen.putExtra("isHoldOn", voipEngine.isCallHold());
		}
		inCallScreen.putExtra("callmode", callmode.toString());
		inCallScreen.putExtra("number", number);
		
		inCallScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is needed because the context may not be an activity, and CLEAR_TOP reuses an
		// existing call screen instead of stacking another.
		inCallScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		inCallScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		mContext.startActivity(inCallScreen);
	}

	/** 
	 * API to notify any changes in the network status. 
	 * @param : Status of the Network
	 */
	@Override
	public void setNetworkStatus(boolean nwStatus) {
		ClientLog.v(LOG_TAG, "setNetworkStatus()..." + nwStatus);
		// The engine hears about network changes only while a CSTA or VoIP call mode is active,
		// but the CSTA engine, when present, is always told.
		if ((DialerUtility.isCSTACallModeActive()) || (DialerUtility.isVoIPCallModeActive())) {
			// network state changed
			if (mVoipEng != null) {
				mVoipEng.sendNetworkChange(nwStatus);
			}
		}
		if (mCSTAEng != null) {
			mCSTAEng.setNetworkState(nwStatus);
		}
	}

	/** 
	 * API to set Bluetooth status. 
	 * @param : boolean status
	 */
	@Override
	public void setBtStatus(boolean status) {
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		mVoipEng.setBtStatus(status);
	}

	/**
	 * This method reinitializes the Audio Codec and resends the details to Pal Engine.
	 */
	@Override
	public void setAudioCodec() {
		// The stored microphone level is truncated to an int before it goes into the audio
		// parameters.
		int inputAudioVolume = (int)UserInfo.getMicrophoneLevel();
		setAudioCodec(inputAudioVolume);
	}

	/**
	 * This method reinitializes the Audio Codec and resends the details to Pal Engine.
	 * @param : inputAudioVolume
	 */
	public void setAudioCodec(int inputAudioVolume) {
		
		// set codecs, enabled ones first
		String sParameters = "";
		// Enabled codecs are listed before disabled ones, and each group keeps its list order; for
		// example, enabled A and disabled B give
		// "<enableCodec>A</enableCodec><disableCodec>B</disableCodec><disableCodec>G726</disableCodec>".
		String enabledCodecs = "";
		String disabledCodecs = "";
		// The codec list is chosen by the current network, so the audio setup has to be sent again
		// when the device moves between WiFi and mobile.
		Codec.NetworkType currentNetworkType = MobileClientApp.isWiFiNetwork() ? Codec.NetworkType.WIFI : Codec.NetworkType.MOBILE;
		for (Codec codec : Data.getCodecs().getAsList(currentNetworkType)) {
			if (codec.isEnabled()) {
				enabledCodecs += "<enableCodec>" + codec.getPalName() + "</enableCodec>";
			} else{
				disabledCodecs += "<disableCodec>" + codec.getPalName() + "</disableCodec>";
			}
		}
		// G726 is always disabled
		String codecParameters = enabledCodecs + disabledCodecs + "<disableCodec>G726</disableCodec>";
		
		// The device input and output entries are added only when this AppUtility device check is
		// true; otherwise the echo, noise, volume, codec and stack entries are sent alone.
		if(AppUtility.isGrandstream()){
		// Device Audio Parameters
			sParameters += "<outputAudioDevice>Android JNI</outputAudioDevice>" +
					"<outputAudioTo>DEFAULT</outputAudioTo>"+
					"<inputAudioDevice>Android JNI</inputAudioDevice>"+
					"<inputAudioFrom>DEFAULT</inputAudioFrom>";
		}	
		sParameters += "<inputAudioECTail>100</inputAudioECTail>";
		sParameters += "<inputAudioNoiseSuppression>true</inputAudioNoiseSuppression>";
		sParameters += "<inputAudioVolume>" + inputAudioVolume + "</inputAudioVolume>";
		sParameters += "<codecs>" + codecParameters + "</codecs>";
		sParameters += "<stack>VOIP</stack>";

		ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n"
				+ "Sending setDeviceAudio\n"
				+ "------------------------------------------------------------------");
		ClientLog.v(LOG_TAG, "sParameters : " + sParameters);

		// Without a PalApi nothing is sent and no error is logged; when it is sent, the reply
		// reaches palResultCallback, which ignores it.
		PalApi api = MobileClientApp.getPalApi();
		if (api != null) {
			api.invokeCommand(Home.PAL_USER_ID, Home.getTransactionId(),
					PalCmd.transaction("setDeviceAudio", sParameters), VoipUtility.this);
		}
	}


	/** Shows the call notification in the notification bar.
	 */

	@Override
	public void startNotification() {
		// Creates the engine if needed, so showing the call notification never depends on the call
		// module having been started.
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		if (mVoipEng != null) {
			mVoipEng.startNotification();
		}
	}

	/** Removes the call notification from the notification bar.
	 */
	@Override
	public void stopNotification() {
		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		if (mVoipEng != null) {
			mVoipEng.stopNotification();
		}
	}

	@Override
	public void clearContactPhoneNumbers()
	{
		// Clears the static list owned by VoipEngine, so the change is seen by every user of the
		// engine.
		VoipEngine.mContactPhoneNos.clear();
	}

	/**
	 * The single creation point for the shared engine; once it exists, later calls return the same
	 * instance until stopCallModule clears it.
	 */
	public  static VoipEngine getVoipEng() {
		ClientLog.v(LOG_TAG, "getVoipEng.s.. "+mVoipEng);
		if (mVoipEng == null) {
			mVoipEng = new VoipEngine();
		}			
		return mVoipEng;
	}


	/** 
	 * Forwards the call status to the dialer.
	 * @param callStatus : status of the call
	 */
	public void notifyCallProgress(int callStatus)
	{
		// Dropped when no dialer module is registered with ModuleManager.
		if (ModuleManager.mIDialer != null)
			ModuleManager.mIDialer.voipCallStatus(callStatus);

	}

	/**
	 * Without run-in-background, an initialized service with an active call leaves everything
	 * running; with no call the service is uninitialized, and an uninitialized service or a
	 * missing instance also terminates. With run-in-background, termination is skipped only when
	 * the service is initialized and a call is active, and the service is not uninitialized.
	 */
	public static void onDestroyMainActivity() {
		boolean doTerminate = false;
		if (!UserInfo.getRunInBackground()) {
			if (MobileClientService.isInitialized()
					&& mVoipUtility != null){
				if (mVoipUtility.isCallActive()){
					ClientLog.i(LOG_TAG, "There is an active call. " +
							"Application will be closed after the call");
				}
				else {
					ClientLog.i(LOG_TAG, "here 7");

					if (MobileClientService.getInstance() != null) {
						ClientLog.i(LOG_TAG, "here 8");
						MobileClientService.getInstance().unInitialize();
					}
					doTerminate = true;
				}
			}
			else {
				doTerminate = true;
			}
		}
		else {
			//When Keep in background mode is enabled .
			if (MobileClientService.isInitialized()) {
				if (mVoipUtility != null && mVoipUtility.isCallActive()) {
					ClientLog.i(LOG_TAG, "There is an active call. " +
							"Application will stopPropagate() after the call");
				} else {
					doTerminate = true;
				}
			} else {
				doTerminate = true;
			}
		}

		// Termination only stops network propagation, and only when an instance exists and no GSM
		// call is present.
		if (doTerminate && mVoipUtility != null) {
			if (!isGsmCallPresent()){
				NetworkAvailability.stopPropagate();
				ClientLog.v(LOG_TAG, "HOME TEST: onDestroy stopPropagate()");
			}
		}


	}

	/**
	 * Method called immediately when the main Activity goes to background. After a delay of 10 seconds
	 * the VoIP monitor is stopped if no call is active.
	 */
	public static void onMainActivityInBackground() {
		ClientLog.d(LOG_TAG, "onMainActivityInBackground");
		// Removing earlier posts means that repeated background events restart the 10 second wait
		// instead of stacking checks.
		mUnregisterHandler.removeCallbacksAndMessages(null); 
		mUnregisterHandler.postDelayed(new Runnable() { 
			@Override
			public void run() { 

				// The conditions are checked again when the delay ends. Only an initialized,
				// attached service in VoIP call mode with no active call gets its monitor stopped,
				// its registration marked false, propagation stopped and the service
				// uninitialized.
				if (MobileClientService.isInitialized() && 
						MobileClientApp.getAppStateMachine().isAttached()) {
					if (DialerUtility.isVoIPCallModeActive() && !VoipUtility.getVoipUtility().isCallActive()) {
						ClientLog.i(LOG_TAG, "stop voip monitor on stop (delayed by 10 seconds");
						ModuleManager.getModuleManager().getVoipInterface().stopVoipMonitor();
						MobileClientApp.setVoIPRegistrationStatus(false);
						NetworkAvailability.stopPropagate();
						MobileClientService.getInstance().unInitialize();
					}
				}

			} 
		}, 10000 );
	}

	public static void onMainActivityInForeground() {
		ClientLog.d(LOG_TAG, "onMainActivityInForeground");
		// Returning to the foreground within the 10 seconds cancels the pending check, so
		// registration is kept.
		mUnregisterHandler.removeCallbacksAndMessages(null); 
		if (MobileClientService.isInitialized() && 
				MobileClientApp.getAppStateMachine().isAttached()) {
			if (DialerUtility.isVoIPCallModeActive()) {
				ClientLog.i(LOG_TAG, "start voip monitor on resume");
				getVoipUtility().startVoipMonitor();
			}
		}
	}

	/**
	 * Hands an ongoing GSM call over to VoIP when the WiFi connection is OK.
	 */
	@Override
	public void handoverGSMToWiFi(){
		DialerInterface dialerInterface = ModuleManager.getModuleManager().getDialerInterface();
		ModuleManager.getModuleManager().getAppInterface();
		// A handover needs a GSM call, an active VoIP call mode and a WiFi status of OK; the
		// handover notification is disabled once the call is placed.
		if (isGsmCallPresent() && DialerUtility.isVoIPCallModeActive() && NetworkAvailability.getWifiConnectionStatus().equals(NetworkAvailability.CONNECTION_STATUS_OK)) {
			dialerInterface.placeGSMHandoverCall();
			LocalNotificationManager.getInstance().disableGSMHandover();
		}
	}

	public String getContactNameAndNumbersHelper(String activityName, String phoneNumber) {
		ArrayList<String> contactNameAndNumbers = getContactNameAndNumbers(activityName, phoneNumber);
		// Gives the contact's full name, or the number itself when no contact matches, and returns
		// the given number unchanged when it is null or empty.
		return contactNameAndNumbers != null && contactNameAndNumbers.size() > 0 ? contactNameAndNumbers.get(0)
				: phoneNumber;
	}

	/**
	 * Returns at most one entry. For "InCallScreen" the engine's contact numbers are cleared
	 * first; for "Dialer" a matched contact switches the add button to the edit icon. The activity
	 * name is compared only when the number is non-empty.
	 */
	private ArrayList<String> getContactNameAndNumbers(String activityName, String contactNumber) {
		ArrayList<String> list = new ArrayList<String>();
		VoipInterface voipInterface = ModuleManager.getModuleManager().getVoipInterface();
		DialerInterface dialerInterface = ModuleManager.getModuleManager().getDialerInterface();
		if (contactNumber != null && contactNumber.length() != 0) {
			if (activityName.equals("InCallScreen")) {
				voipInterface.clearContactPhoneNumbers();
			}
			Contact contactByNumber = Data.getAddressBook().getContactByNumber(contactNumber);
			if (contactByNumber != null) {
				list.add(contactByNumber.getFullName());
				if (activityName.equals("Dialer")) {
					dialerInterface.setContactAddButtonAttr(R.drawable.edit_contact, true);
				}
			} else {
				list.add(contactNumber);
			}
			return list;
		}
		ClientLog.d(LOG_TAG, " Contact number is null");
		return list;
	}

	@Override
	public void palAttachCallback(int vrsid, int result, String text) {
		// The attach callback is not expected for this listener, so it is only logged as an error.
		ClientLog.e(LOG_TAG, "palAttachCallback should never been called");
	}


	/**
	 * Replies to setDeviceAudio, updateConfigurationParameters and putHocisEvent are ignored.
	 */
	@Override
	public void palResultCallback(int cmdUserId, long transId, String result) {
	}

	@Override
	public void propagateNetworkAvailability() {
	}



	@Override
	public void initHOCIS(boolean status) {
		// Enabling reads per-account preferences keyed by SIP URI plus suffix, defaulting
		// automatic to false and voice, sound and LED to true; disabling sends false for all five
		// flags. The sounds path and the 3G flag are sent in both cases.
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", Context.MODE_PRIVATE);

		try{

			PalApi api = MobileClientApp.getPalApi();
			AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();
			if (api != null) {
				ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n"
						+ "Sending updateConfigurationParameters\n"
						+ "------------------------------------------------------------------");


				long transId = Home.getTransactionId();
				// The transaction id is registered with AppInterface before the command is invoked
				// with that same id.
				appInterface.addTransIds(transId);

				HashMap<String, String> transData = new HashMap<String, String>();
				if(status){//enable
					transData.put("ho_enable", String.valueOf(prefs.getBoolean(UserInfo.getSipUri()+"hocisAutomatic", false)));
					transData.put("ho_msg_enable",  String.valueOf(HandoverSettings.getConvenienceMessageStatus()));
					transData.put("ho_msg_enable_voice", String.valueOf(prefs.getBoolean(UserInfo.getSipUri()+"hocisVoice", true)));
					transData.put("ho_msg_enable_sound", String.valueOf(prefs.getBoolean(UserInfo.getSipUri()+"hocisSound", true)));
					transData.put("ho_msg_enable_led", String.valueOf(prefs.getBoolean(UserInfo.getSipUri()+"hocisLED", true)));

				}
				else{//disable
					transData.put("ho_enable", String.valueOf("false"));
					transData.put("ho_msg_enable", String.valueOf("false"));
					transData.put("ho_msg_enable_voice", String.valueOf("false"));
					transData.put("ho_msg_enable_sound", String.valueOf("false"));
					transData.put("ho_msg_enable_led", String.valueOf("false"));
				}
				transData.put("ho_msg_sounds_path", MobileClientApp.getInstance().getHOCISAudioDirectoryPath());
				transData.put("ho_voip_3g", SettingsView.isVoipfor3gActive()?"true":"false");
				// Holds the language code: "de" and "zh" are sent, and any other language, such as
				// "fr", leaves the key out.
				String country = Locale.getDefault().getLanguage();
				if (country != null && country.length() >= 2) {
					if (country.substring(0,2).equals("de")){
						transData.put("ho_msg_language","de");
					} else 
						if (country.substring(0,2).equals("zh")){
							transData.put("ho_msg_language","zh");
						}
				}
				String sParameters = "<hocis>" + appInterface.getTransactionParams(transData) + "</hocis>";
				ClientLog.v(LOG_TAG, "sParameters : " + sParameters);

				//send the request
				api.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("updateConfigurationParameters", sParameters), VoipUtility.this);
			}
		}
		catch (Exception e)
		{
			if (e.getMessage() != null) {
				ClientLog.e(LOG_TAG, "updateConfigurationParameters() exception :" + e.getMessage());
			} else {
				ClientLog.e(LOG_TAG, "updateConfigurationParameters() Exception ");
			}
		}
		// Runs after the try block, so propagation starts or stops even when building or sending
		// the configuration failed.
		if(status){
			NetworkAvailability.startPropagate();
		}
		else{
			NetworkAvailability.stopPropagate();
		}
	}





	@Override
	public void putHocisEvent(String event) {
		try{

			PalApi api = MobileClientApp.getPalApi();


			AppInterface appInterface = ModuleManager.getModuleManager().getAppInterface();
			if (api != null) {
				ClientLog.i(LOG_TAG, "------------------------------------------------------------------\n"
						+ "Sending putHocisEvent\n"
						+ "------------------------------------------------------------------");


				long transId = Home.getTransactionId();
				appInterface.addTransIds(transId);

				HashMap<String, String> transData = new HashMap<String, String>();
				// The callID is the CID of the engine's current call, or empty when there is none.
				transData.put("callID", (mVoipEng.getActiveCall() == null ? "" : mVoipEng.getActiveCall().CID));
				transData.put("event", event);

				String sParameters = appInterface.getTransactionParams(transData);
				ClientLog.v(LOG_TAG, "sParameters : " + sParameters);

				//send the request
				api.invokeCommand(Home.PAL_USER_ID, transId, PalCmd.transaction("putHocisEvent", sParameters), VoipUtility.this);
			}
		}
		catch (Exception e)
		{
			if (e.getMessage() != null) {
				ClientLog.e(LOG_TAG, "putHocisEvent() exception :" + e.getMessage());
			} else {
				ClientLog.e(LOG_TAG, "putHocisEvent() Exception ");
			}
		}

	}

	@Override
	public void enableManualHandover(boolean status) {
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Stored per account under the SIP URI followed by "hocisManual"; apply writes
		// asynchronously, so a read right after this sees the value in memory.
		editor.putBoolean(UserInfo.getSipUri()+"hocisManual", status);
		ClientLog.v(LOG_TAG, "Setting hocis manual to :"+status);
		editor.apply();
	}


	@Override
	public void enableAutomaticHandover(boolean status) {
		SharedPreferences prefs = MobileClientApp.getInstance().getSharedPreferences("MCVoIPSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// initHOCIS reads this same key, so the value reaches the PAL side only the next time
		// initHOCIS runs with status true.
		editor.putBoolean(UserInfo.getSipUri()+"hocisAutomatic", status);
		ClientLog.v(LOG_TAG, "Setting hocis automatic to :"+status);
		editor.apply();
	}


	@Override
	public void audioOnhandoverToVoip() {

		if (mVoipEng == null) {
			mVoipEng = getVoipEng();
		}
		if(mVoipEng!=null){
			Ringer.getRinger().getAudioControl().handoverToVoip();
		}
	}

	// notification pop up
	@Override
	public void handleHOICSTextMessage(String msg) {
		// Null, empty or unknown codes produce no toast; the seven known codes each map to one
		// localized message.
		if (msg != null && !msg.equals("")){
			String HOCISmesg = "";
			if (msg.equals("TXT_IN_PROGRESS")){
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_handover_to_gsm_in_progress);
			} else if (msg.equals("TXT_ABORT")) {
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_connection_lost);
			} else if (msg.equals("TXT_LOW_Q")) {
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_reduced_voice_quality);
			} else if (msg.equals("TXT_POOR_Q")) {
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_voice_quality_poor);
			} else if (msg.equals("TXT_NET_CHANGE")) {
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_network_change_completed);
			} else if (msg.equals("TXT_SUCCESS")) {
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_handover_to_gsm_completed);
			} else if (msg.equals("TXT_FAIL")) {
				HOCISmesg = MobileClientApp.getInstance().getString(R.string.cm_handover_to_gsm_failed);
			} else {
				HOCISmesg = "";
			}
			// The reference comparison matches the "" literal assigned in the unknown-code branch.
			// The toast is updated on the UI thread because this method may be called from another
			// thread.
			if (HOCISmesg != "" && HOCISToast!=null && MobileClientApp.sMainActivity!=null){
				final String msg1 = HOCISmesg;
				MobileClientApp.sMainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						HOCISToast.setText(msg1);
						HOCISToast.show();
					}
				});
			}
		}
	}

	// blinks the notification LED according to the given pattern
	@Override
	public void handleHOICSLEDMessage(String pattern) {
		ClientLog.v(LOG_TAG, "Pattern  :::"+pattern);
		if (pattern != null && !pattern.equals("")){
			// The manager and a fresh notification with FLAG_SHOW_LIGHTS are set up on the
			// caller's thread before the background task starts reading them.
			notificationManager = (NotificationManager) 
					MobileClientApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE); 
			notification = new Notification();
			notification.flags = Notification.FLAG_SHOW_LIGHTS; 
			LEDNotification asyncTask = new LEDNotification();
			asyncTask.execute(pattern);
		}
	}

	private class LEDNotification extends AsyncTask<String, Void, Void>{
		private int counter = 1;
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected Void doInBackground(String... params) {
			ClientLog.v(LOG_TAG, "Pattern  :doInBackground ::"+params[0]);
			String patternSymbol = params[0].substring(4);
			ClientLog.v(LOG_TAG, "Pattern  :doInBackground 1::"+patternSymbol);
			try {
				// wait needs this object's monitor, so it is held here and wait serves as a timed
				// pause between LED states.
				synchronized (this) {
					// a leading 'I' plays the pattern one more time
					if (patternSymbol.charAt(0) == 'I'){
						// 'I' has no case in the switch, so it only changes the repeat count;
						// every other unknown symbol is ignored as well.
						counter++;
					}
					while(counter>0){
						for(int i=0;i<patternSymbol.length();i++) {
							char symbol  = patternSymbol.charAt(i);
							switch (symbol) {
							case 'G' :
								notification.ledARGB = Color.GREEN;
								break;
							case 'L' :
								msInterval = 2000;
								wait(msLEDOffInterval);
								// Posting notification 0 lights the LED in the current colour, and
								// cancelling id 0 turns it off again.
								notificationManager.notify(0, notification);
								wait(msInterval);
								notificationManager.cancel(0);
								break;
							case 'Y' :
								notification.ledARGB = Color.YELLOW;
								break;
							case 'R' :
								notification.ledARGB = Color.RED;
								break;
							case 'S' :
								msInterval = 1000;
								wait(msLEDOffInterval);
								notificationManager.notify(0, notification);
								wait(msInterval);
								notificationManager.cancel(0);
								break;
							}
						}
						counter--;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}




			return null;
		}

	}

	@Override
	public void processGSMToVoIPHandover() {
		// Stays true unless a GSM call query is started; the query's listener then decides whether
		// the handover notification is enabled or disabled.
		boolean triggerIndicator = true;
		ClientLog.v(LOG_TAG, "========================================");
		ClientLog.v(LOG_TAG, "VoipEngine.isGSMCallPresent : "+VoipEngine.isGSMCallPresent);
		ClientLog.v(LOG_TAG, "NetworkAvailability.getWifiConnectionStatus() : "+NetworkAvailability.getWifiConnectionStatus());
		ClientLog.v(LOG_TAG, "ModuleManager.getModuleManager().getDialerInterface().isVoIPCallModeActive() " +DialerUtility.isVoIPCallModeActive());
		ClientLog.v(LOG_TAG, "========================================");
		if (VoipEngine.isGSMCallPresent && 
				NetworkAvailability.getWifiConnectionStatus().equals(NetworkAvailability.CONNECTION_STATUS_OK)
				&& DialerUtility.isVoIPCallModeActive()){

			ConnectivityManager manager = (ConnectivityManager) MobileClientApp.getInstance().
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null){
				ClientLog.v(LOG_TAG, "info.getTypeName() " +info.getTypeName() );
				ClientLog.v(LOG_TAG, "========================================");
				// The active network type must also be WiFi by name, in addition to the handover
				// WiFi status check.
				if (info.getTypeName().equalsIgnoreCase("WIFI")){
					// fetching the gsm call - id

					QueryGSMCallListener listener = new QueryGSMCallListener();
					// The query runs asynchronously and its response arrives in
					// QueryGSMCallListener.
					MobileClientApp.sPalService.palQueryGSMCall(listener);
					triggerIndicator = false;
				}
			}
			else {
				ClientLog.v(LOG_TAG, "info.getTypeName() = null");
				ClientLog.v(LOG_TAG, "========================================");
			}
		}
		if (triggerIndicator)
			LocalNotificationManager.getInstance().disableGSMHandover();
	}


	@Override
	public void setManualHOPerformed(boolean value) {
		// Static storage, so the value is shared across instances and read by the query listener.
		isManualHOPerformed = value;
	}


	@Override
	public boolean isManualHOPerformed() {
		return isManualHOPerformed;
	}




	/**
	 * Data.isSuccess is only logged. A possible transfer with network, GSM call, VoIP mode and
	 * WiFi OK places the handover automatically when automatic handover is on and no manual one
	 * was performed, and otherwise enables the notification. If any condition fails, the
	 * notification is disabled.
	 */
	private class QueryGSMCallListener extends PalServiceListener {

		@Override
		public void onQueryGSMCallResponse(ResponseDataList data) {
			ClientLog.i(LOG_TAG, "onQueryGSMCallResponse: success=" + data.isSuccess());
			boolean trigger = true;
			boolean canhandOff = Data.getGSMCalls().isTransferPossible();
			if(canhandOff  && UserInfo.isNetworkAvailable(MobileClientApp.getInstance()) && 
					VoipEngine.isGSMCallPresent && DialerUtility.isVoIPCallModeActive()
					&& NetworkAvailability.getWifiConnectionStatus().equals(NetworkAvailability.CONNECTION_STATUS_OK)){
				if (SettingsView.isAutomaticHocisActive() && !isManualHOPerformed()){
					ModuleManager.getModuleManager().getDialerInterface().placeGSMHandoverCall();
				} else {
					// for manual intimate user
					trigger = false;
					LocalNotificationManager.getInstance().enableGSMHandover();
				}
			}
			if(trigger)
				LocalNotificationManager.getInstance().disableGSMHandover();
		}
	}
}
