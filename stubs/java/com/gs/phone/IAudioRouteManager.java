// Stand-in for the desk phone's AIDL interface com.gs.phone.IAudioRouteManager: its audio route
// service ("gs_service_audio"), a system service of the phone, not served by any registry. Only the
// methods that AudioRouteManager (under src/main/java/com/gs) calls. There is no marshalling here: a
// service registered in this process (e.g. with Robolectric's ShadowServiceManager) is used directly,
// another binder gives null.
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.gs.phone.entity.AudioRoute;
import com.gs.phone.entity.IDispatchHeadsetState;
import java.util.List;

public interface IAudioRouteManager extends IInterface {
    boolean setPhoneMode(int mode) throws RemoteException;
    void requestAudioFocus() throws RemoteException;
    void releaseAudioFocus() throws RemoteException;
    void adjustStreamVolume(int type, boolean raiseVolum) throws RemoteException;
    void setStreamVolume(int type, int index) throws RemoteException;
    int getStreamMaxVolume(int streamType) throws RemoteException;
    int getStreamCurrentVolume(int streamType) throws RemoteException;
    List<AudioRoute> getAllUsableAudioRoutes() throws RemoteException;
    AudioRoute getInUseAudioRoute() throws RemoteException;
    AudioRoute getAudioRouteByType(int audioRoutetype) throws RemoteException;
    AudioRoute getUsableHeadset() throws RemoteException;
    void switchVoiceAfterHookEvent() throws RemoteException;
    void switchVoiceToAuto() throws RemoteException;
    void switchVoiceToIdle() throws RemoteException;
    void switchVoiceToSpeaker() throws RemoteException;
    void switchVoiceToHandset() throws RemoteException;
    void switchVoiceToUsbHeadset() throws RemoteException;
    void switchVoiceToRJ9Headset() throws RemoteException;
    void switchVoiceToEarphone() throws RemoteException;
    void switchVoiceToBlueToothHeadset() throws RemoteException;
    void switchVoiceToHdmi() throws RemoteException;
    void switchCurrentVoiceWithSpeaker() throws RemoteException;
    void setLastSelectHeadset(int devicesName) throws RemoteException;
    void setIsEnableHeadsetSoftKey(boolean IsEnableHeadsetSoftKey) throws RemoteException;
    void setIsUseHeadsetAlways(boolean IsUseHeadsetAlways, AudioRoute audioRoute) throws RemoteException;
    boolean isModeInNormal() throws RemoteException;
    boolean isModeInCall() throws RemoteException;
    boolean isModeInRing() throws RemoteException;
    boolean isVoiceOnSpeaker() throws RemoteException;
    boolean isVoiceOnHandset() throws RemoteException;
    boolean isVoiceOnUsbHeadset() throws RemoteException;
    boolean isVoiceOnRJ9Headset() throws RemoteException;
    boolean isVoiceOnEarphone() throws RemoteException;
    boolean isVoiceOnBlueToothHeadset() throws RemoteException;
    boolean isVoiceOnHdmi() throws RemoteException;
    boolean isVoiceUnknown() throws RemoteException;
    boolean isOnHook() throws RemoteException;
    boolean isOffHook() throws RemoteException;
    boolean isEnableHeadsetSoftKey() throws RemoteException;
    boolean isAnyHeadsetConnected() throws RemoteException;
    void handleHeadsetState(int state, int audioType) throws RemoteException;
    void registerCallback(IDispatchHeadsetState cb) throws RemoteException;
    void unregisterCallback(IDispatchHeadsetState cb) throws RemoteException;

    /**
     * Binder's default onTransact is kept, so calls arriving from another process reach none of
     * these methods, whereas a Stub generated by AIDL unmarshals them and dispatches each to its
     * method.
     */
    abstract class Stub extends Binder implements IAudioRouteManager {
        private static final String DESCRIPTOR = "com.gs.phone.IAudioRouteManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioRouteManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IAudioRouteManager ? (IAudioRouteManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
