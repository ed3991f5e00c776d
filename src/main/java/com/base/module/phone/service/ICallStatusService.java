/*
 * Binder IPC interface for call status: twelve queries and commands, each declared to throw
 * RemoteException, plus a nested abstract Stub that extends Binder. Line data comes back as
 * LineObj, which implements Parcelable and so can be written to a Parcel. Every Stub body throws
 * RuntimeException("Stub!").
 */
package com.base.module.phone.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallStatusService extends IInterface {
    boolean isCallViewShow() throws RemoteException;

    boolean isBusy() throws RemoteException;

    /**
     * Returns LineObj values, which go through Parcel because LineObj implements Parcelable.
     */
    LineObj[] getAllLineObjs() throws RemoteException;

    LineObj getLineObj(int index) throws RemoteException;

    int getLineStatus(int lineId) throws RemoteException;

    /**
     * Forms a register/remove pair with removePhoneStatusListener, both taking an
     * IPhoneStatusListener.
     */
    void setOnPhoneStatusListener(IPhoneStatusListener listener) throws RemoteException;

    void removePhoneStatusListener(IPhoneStatusListener listener) throws RemoteException;

    void endCall(int lineId) throws RemoteException;

    void endAllCall() throws RemoteException;

    boolean startRecord() throws RemoteException;

    void stopRecord() throws RemoteException;

    boolean isHookOn() throws RemoteException;

    /**
     * Abstract, so a concrete service subclasses it and supplies all twelve methods; asInterface
     * is static and takes a raw IBinder.
     */
    abstract class Stub extends Binder implements ICallStatusService {
        public Stub() {
            throw new RuntimeException("Stub!");
        }

        public static ICallStatusService asInterface(IBinder binder) {
            throw new RuntimeException("Stub!");
        }

        public IBinder asBinder() {
            throw new RuntimeException("Stub!");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            throw new RuntimeException("Stub!");
        }
    }
}
