// Stand-in for the desk phone's AIDL interface com.gs.phone.ICallToneManager: its call tone service
// ("gs_service_tone"), a system service of the phone, not served by any registry. Only the methods
// that CallToneManager (under src/main/java/com/gs) calls. There is no marshalling here: a service
// registered in this process (e.g. with Robolectric's ShadowServiceManager) is used directly, another
// binder gives null.
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


public interface ICallToneManager extends IInterface {
    boolean isAnyToneInPlay() throws RemoteException;
    boolean isRingToneInPlay() throws RemoteException;
    boolean isDialToneInPlay() throws RemoteException;
    boolean isDtmfToneInPlay() throws RemoteException;
    void stopAllTone() throws RemoteException;
    void stopRingtone() throws RemoteException;
    void startDtmfTone(int digit) throws RemoteException;
    void stopDtmfTone(int digit) throws RemoteException;
    void startCallWaitingTone() throws RemoteException;
    void stopCallWaitingTone() throws RemoteException;
    void startRingbackTone() throws RemoteException;
    void stopRingbackTone() throws RemoteException;
    void startBusyTone() throws RemoteException;
    void stopBusyTone() throws RemoteException;
    void startDialTone() throws RemoteException;
    void stopDialTone() throws RemoteException;
    void startConfirmTone() throws RemoteException;
    void stopConfirmTone() throws RemoteException;
    void startReorderTone() throws RemoteException;
    void stopReorderTone() throws RemoteException;
    void startRingtone(int vol) throws RemoteException;
    void playSystemRingtone() throws RemoteException;
    void playDndTone() throws RemoteException;
    void startVMDialTone() throws RemoteException;
    void stopVMDialTone() throws RemoteException;
    void startAutoAnswerTone() throws RemoteException;
    void stopAutoAnswerTone() throws RemoteException;
    int getCurToneType() throws RemoteException;
    void controlRingbackToneToRemote(boolean flag) throws RemoteException;

    abstract class Stub extends Binder implements ICallToneManager {
        private static final String DESCRIPTOR = "com.gs.phone.ICallToneManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallToneManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // For a binder without a local interface, generated AIDL code returns a forwarding
            // Proxy, whereas this stub returns null; no onTransact exists here either, so remote
            // calls are never dispatched.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ICallToneManager ? (ICallToneManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
