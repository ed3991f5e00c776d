// Stand-in for the desk phone's AIDL interface com.gs.phone.ICallManager: its call service
// ("gs_service_call"), a system service of the phone, not served by any registry. Only the methods
// that CallManager (under src/main/java/com/gs) calls. There is no marshalling here: a service
// registered in this process (e.g. with Robolectric's ShadowServiceManager) is used directly, another
// binder gives null.
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.phone.entity.DialResults;
import com.gs.phone.entity.DialingInfo;
import com.gs.phone.listener.ICallStatusListener;
import java.util.List;

public interface ICallManager extends IInterface {
    boolean addStatusListener(String key, ICallStatusListener listener, int lineId, boolean immediateCallback) throws RemoteException;
    boolean removeStatusListener(ICallStatusListener listener) throws RemoteException;
    boolean isCallStatusBusy() throws RemoteException;
    boolean startCall(DialingInfo info) throws RemoteException;
    DialResults makeCalls(List<DialingInfo> dialingInfos) throws RemoteException;
    int checkDialingInfo(DialingInfo info) throws RemoteException;
    int checkEnoughIdleRes(List<DialingInfo> dialingInfos) throws RemoteException;
    boolean acceptCall(int lineId, boolean withAMC, boolean checkIncomingType) throws RemoteException;
    boolean rejectCall(int lineId) throws RemoteException;
    boolean rejectCallWithSMS(int lineId, String msg) throws RemoteException;
    boolean endCall(int lineId) throws RemoteException;
    boolean endAllCall() throws RemoteException;
    boolean hangUpCall() throws RemoteException;
    boolean redialLine(int lineId) throws RemoteException;
    boolean redialLastCallLog() throws RemoteException;
    boolean holdUnholdLine(int lineId) throws RemoteException;
    boolean muteUnmuteLocal(int lineId) throws RemoteException;
    boolean muteUnmuteRemote(int lineId) throws RemoteException;
    boolean blockUnblockCamera() throws RemoteException;
    boolean transferBlind(int lineId, String dest) throws RemoteException;
    boolean transferAttended(int lineId, String dest) throws RemoteException;
    boolean transferAttendedCancel(int lineId) throws RemoteException;
    boolean transferToOtherLine(int fromLineid, int toLineId) throws RemoteException;
    boolean transferSplit() throws RemoteException;
    boolean transferConfUri() throws RemoteException;
    boolean openVideo(int lineId) throws RemoteException;
    boolean closeVideo(int lineId) throws RemoteException;
    boolean previewVideo(int lineId) throws RemoteException;
    boolean acceptVideoInvite(int lineId) throws RemoteException;
    boolean rejectVideoInvite(int lineId) throws RemoteException;
    List<String> updateVideoView(int lineId) throws RemoteException;
    boolean setVideoLayoutMode(int lineId, int panelMode, int viewMode) throws RemoteException;
    boolean hasConference() throws RemoteException;
    boolean autoConf() throws RemoteException;
    boolean endConf() throws RemoteException;
    boolean confAddLine(int lineId) throws RemoteException;
    boolean confAddLines(String lineId) throws RemoteException;
    boolean holdUnholdConf() throws RemoteException;
    boolean muteUnmuteConf() throws RemoteException;
    boolean muteUnmuteConfHost() throws RemoteException;
    boolean muteUnmuteConfMember(int memId) throws RemoteException;
    boolean startRecord(int lineId) throws RemoteException;
    boolean stopRecord() throws RemoteException;
    boolean startConfRecord() throws RemoteException;
    boolean stopConfRecord() throws RemoteException;
    int getRecordingLineId() throws RemoteException;
    boolean enableCallDetail(boolean enable) throws RemoteException;
    boolean sendDtmfManual(String digit, boolean sendSIPinfo) throws RemoteException;
    boolean sendDtmfAuto(String digit) throws RemoteException;
    boolean processCallFeature(DialingInfo info) throws RemoteException;
    boolean startMulticast(int lineId, String sipDomain, String address, int port) throws RemoteException;
    boolean startSpeech(int lineId) throws RemoteException;
    boolean endSpeech(int lineId) throws RemoteException;
    boolean enableDnd(boolean enable) throws RemoteException;
    boolean isEnableDnd() throws RemoteException;
    boolean isInTransferView() throws RemoteException;
    void setIsInTransferView(boolean is) throws RemoteException;
    boolean isInDialingView() throws RemoteException;
    void setIsInDialingView(boolean is) throws RemoteException;
    int getSelectedAccountId() throws RemoteException;
    void setSelectedAccountId(int id) throws RemoteException;
    boolean ucmControl(int who, int what, String sipUrl, String extra) throws RemoteException;
    boolean externalServiceControl(int who, int what, String data) throws RemoteException;
    boolean openPresentation(int lineId) throws RemoteException;
    boolean closePresentation(int lineId) throws RemoteException;
    boolean openConfPresentation(int lineId) throws RemoteException;
    boolean closeConfPresentation() throws RemoteException;
    boolean requestBluetoothLine(int lineId) throws RemoteException;
    boolean releaseBluetoothLine(int lineId) throws RemoteException;
    boolean updateBluetoothLine(int lineId, int waitForMs, String address, String type) throws RemoteException;
    boolean isHdmiInConnect() throws RemoteException;
    boolean isWifiDisplayConnect() throws RemoteException;
    boolean isHdmiOutConnect() throws RemoteException;
    void setSkipHookEvent(boolean skip) throws RemoteException;
    void seizeLine(int lineId) throws RemoteException;
    void unseizeLine(int lineId) throws RemoteException;
    void privateHold(int lineId) throws RemoteException;
    void sendBaudischUrl(String url) throws RemoteException;
    String getIPVTErrorReasonByCode(String code) throws RemoteException;
    boolean handUpOrDown(int lineId) throws RemoteException;
    int getIPVTRole() throws RemoteException;
    boolean isIPVTHandUp() throws RemoteException;
    boolean startOrStopIPVTRecording(boolean start) throws RemoteException;
    boolean suspendVideo(int lineId, boolean suspend) throws RemoteException;
    boolean closeOrOpenCamera(int lineId, boolean close) throws RemoteException;
    boolean endIPVTMixingConf(boolean isHost) throws RemoteException;
    boolean endIPVTCall(int lineId, boolean endMeeting) throws RemoteException;
    boolean isIPVTRecording() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact and no Proxy, so a transaction
     * that arrives through transact is answered by Binder's default handling and never reaches
     * these methods.
     */
    abstract class Stub extends Binder implements ICallManager {
        private static final String DESCRIPTOR = "com.gs.phone.ICallManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Where queryLocalInterface finds no local object, AIDL-generated code returns a Proxy
            // that forwards each call through transact; this stub returns null, so a service in
            // another process looks the same as no service at all.
            return iin instanceof ICallManager ? (ICallManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
