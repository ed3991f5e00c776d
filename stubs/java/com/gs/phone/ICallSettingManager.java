// Stand-in for the desk phone's AIDL interface com.gs.phone.ICallSettingManager: its call settings
// service ("gs_service_call_settings"), a system service of the phone, not served by any registry.
// Only the methods that CallSettingManager (under src/main/java/com/gs) calls. There is no marshalling
// here: a service registered in this process (e.g. with Robolectric's ShadowServiceManager) is used
// directly, another binder gives null.
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.phone.entity.DialPlanResult;
import com.gs.phone.entity.ExternalServiceMode;
import com.gs.phone.entity.MpkMode;
import java.util.List;

public interface ICallSettingManager extends IInterface {
    boolean isDisableVideo() throws RemoteException;
    boolean isDisableIPCall() throws RemoteException;
    boolean isDisableDndRing() throws RemoteException;
    boolean isDisableRJ9Detect() throws RemoteException;
    boolean isDisableTransfer() throws RemoteException;
    boolean isDisableConference() throws RemoteException;
    boolean isDisableInCallDtmf() throws RemoteException;
    boolean isDisableCallWaitingTone() throws RemoteException;
    boolean isEnableTpgMode() throws RemoteException;
    boolean isEnableOemPhone() throws RemoteException;
    boolean isEnableAvayaMode() throws RemoteException;
    boolean isEnableEarphoneCtrl() throws RemoteException;
    boolean isEnableSoftKeyboard() throws RemoteException;
    boolean isEnableInCallPreview() throws RemoteException;
    boolean isEnableInCallForward() throws RemoteException;
    boolean isEnableShowVideoInfo() throws RemoteException;
    boolean isEnableAutoUnholdLine() throws RemoteException;
    boolean isEnableMultiPageWithVideo() throws RemoteException;
    boolean isEnableKeySound() throws RemoteException;
    boolean isAutoConference() throws RemoteException;
    boolean isQuickIPCallMode() throws RemoteException;
    boolean isServerRecordMode() throws RemoteException;
    boolean isAlwaysRingSpeaker() throws RemoteException;
    boolean isMenuOnHookDial() throws RemoteException;
    boolean isToggleHeadsetMode() throws RemoteException;
    boolean isEHSHeadsetConnect() throws RemoteException;
    boolean isMuteKeyFuncEnabled() throws RemoteException;
    boolean isConfigConferenceURI(int netId) throws RemoteException;
    boolean isAnyDoorSystemFeature() throws RemoteException;
    boolean isDefaultTransferBlind() throws RemoteException;
    boolean isTempTrnfForRingingOpen() throws RemoteException;
    boolean isDefaultTransferAttended() throws RemoteException;
    boolean isDefaultTransferAttendedOnly() throws RemoteException;
    boolean isAutoUseHeadsetAnswerAndCall() throws RemoteException;
    boolean isInviteMemberDirectly() throws RemoteException;
    boolean isRecordModeLocal(int netId) throws RemoteException;
    boolean isRecordModePortaone(int netId) throws RemoteException;
    boolean isRecordModeUcm(int netId) throws RemoteException;
    boolean isRecordModeRfc7866(int netId) throws RemoteException;
    boolean isRecordModeUnknown(int netId) throws RemoteException;
    int getHDMIMode() throws RemoteException;
    int getRecordMode() throws RemoteException;
    int getAutoMuteType() throws RemoteException;
    int getTpgIntervalTime() throws RemoteException;
    int getIdleMuteKeyMode() throws RemoteException;
    int getDialDtmfBtnStyle() throws RemoteException;
    int getOffHookExitTimeout() throws RemoteException;
    int getOffHookDialTimeout() throws RemoteException;
    String getOffHookAutoDialNumber() throws RemoteException;
    int[] getOperatorBarBtnIds() throws RemoteException;
    String getOemPhonePackage() throws RemoteException;
    String getOemPhoneActivity() throws RemoteException;
    char[] getFilterSet() throws RemoteException;
    boolean isEnablePoundDial(int netId) throws RemoteException;
    boolean isEnableCallFeature(int netId) throws RemoteException;
    boolean isEnableContactDialPlan(int netId) throws RemoteException;
    boolean isEnableDialViewDialPlan(int netId) throws RemoteException;
    boolean isEnableInCallHistoryDialPlan(int netId) throws RemoteException;
    boolean isEnableOutCallHistoryDialPlan(int netId) throws RemoteException;
    boolean isEnableMPKAndClick2DialDialPlan(int netId) throws RemoteException;
    boolean isDisablePresentation(int netId) throws RemoteException;
    boolean isPlayRingtoneWhenPreview(int netId) throws RemoteException;
    boolean isScaAccount(int netId) throws RemoteException;
    boolean isUseCallCenter(int netId) throws RemoteException;
    boolean isAutoStartVideo(int netId) throws RemoteException;
    boolean isBroadsoftFeature(int netId) throws RemoteException;
    boolean isDoorSystemFeature(int netId) throws RemoteException;
    boolean isEnableRejectAnonymous(int netId) throws RemoteException;
    boolean isFullScreen(int netId) throws RemoteException;
    boolean isFullScreenWithoutLocal(int netId) throws RemoteException;
    boolean isOnlyG729Channel(int netId) throws RemoteException;
    boolean isOnlyLargeLineChannel(int netId) throws RemoteException;
    int getNoKeyDialTimeout(int netId) throws RemoteException;
    int getCallLogType(int netId) throws RemoteException;
    int getRemoteVideoRequestType(int netId) throws RemoteException;
    String getDialPlanPrefix(int netId) throws RemoteException;
    DialPlanResult dialPlanCheck(int netId, String num, int maxCount, boolean enableDialPlan, int ctx) throws RemoteException;
    List<MpkMode> getMpkModeListAll() throws RemoteException;
    List<MpkMode> getMpkModeListForShow() throws RemoteException;
    MpkMode getMpkModeByAccountId(int netId) throws RemoteException;
    List<ExternalServiceMode> getMatchedDialDtmfMode(int netId) throws RemoteException;
    ExternalServiceMode getMatchedGdsMode(int netId) throws RemoteException;
    ExternalServiceMode getMatchedDoorSystemMode(int netId) throws RemoteException;
    List<String> getEmergencyNumber() throws RemoteException;

    /**
     * This Stub lacks the onTransact dispatch and the Proxy class that AIDL generates, so incoming
     * transactions get Binder's default reply instead of reaching the setting methods.
     */
    abstract class Stub extends Binder implements ICallSettingManager {
        private static final String DESCRIPTOR = "com.gs.phone.ICallSettingManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallSettingManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // An AIDL-generated asInterface would wrap a non-local binder in a Proxy; here it
            // yields null, which makes a service registered outside this process indistinguishable
            // from a missing one.
            return iin instanceof ICallSettingManager ? (ICallSettingManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
