/*
 * Declares the operations the app calls on its VoIP layer: placing normal, video, transfer and
 * conference calls, starting and stopping the VoIP and CSTA monitors and the call module,
 * controlling GSM and WiFi handover, and reporting call and registration state. Callers see only
 * this contract. How state such as the manual-handover flag or the monitor started flags is kept,
 * and what order of start and stop calls an implementation needs, are left to the implementing
 * class.
 */
package quatezo.android.app;

import quatezo.android.datamodel.Conference;
import quatezo.android.util.GenericListener;
import quatezo.android.voip.CallConnection;

public interface VoipInterface {
    void setOnVoIPStatusListener(GenericListener listener);
    void stopNotification();
    void startNotification();
    boolean isCallActive();
    void handoverGSMToWiFi();
    void placeCall(String number, String name, boolean isClickToCall);
    void placeVideoCall(String number, String name);
    void placeTransferCall(String number);
    void placeConferenceCall(Conference conference);
    void placeLocalConferenceCall(String number);
    void initHOCIS(boolean isWlanReady);
    void uninitialize();
    void clearContactPhoneNumbers();
    void enableManualHandover(boolean isOuchAttached);
    void enableAutomaticHandover(boolean isWlanReady);
    void handleHOICSLEDMessage(String red);
    void handleHOICSTextMessage(String green);
    void processGSMToVoIPHandover();
    void setManualHOPerformed(boolean value);
    boolean isManualHOPerformed();
    void putHocisEvent(String event);
    void audioOnhandoverToVoip();
    void setBtStatus(boolean status);
    void setNetworkStatus(boolean status);
    void propagateNetworkAvailability();
    void setAudioCodec();
    boolean isVOIPMonitorStarted();
    void startVoipMonitor();
    void stopVoipMonitor();
    boolean isCSTAMonitorStarted();
    void startCSTAMonitor();
    void stopCSTAMonitor();
    void startCallModule();
    void stopCallModule();
    void voipMonitorStopped();
    CallConnection getActiveCall();
	String getVoIPRegistrationStatusString();
	String getCTIRegistrationStatusString();

}
