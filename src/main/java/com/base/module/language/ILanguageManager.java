/*
 * Android Binder IPC interface with four remote methods, each declared to throw RemoteException,
 * and a nested abstract Stub that extends Binder. Stub provides asInterface, asBinder and an
 * onTransact override but leaves the four methods to a subclass. Every Stub body throws
 * RuntimeException("Stub!").
 */
package com.base.module.language;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ILanguageManager extends IInterface {
    /**
     * Callers on the other side of the Binder must handle RemoteException on each of these four
     * methods.
     */
    String getValue(int index) throws RemoteException;

    void updateLanguage() throws RemoteException;

    void updateLanguageCustomed(String lang, boolean reserved) throws RemoteException;

    List<String> getDataList(String tag) throws RemoteException;

    /**
     * Abstract, so a concrete service has to subclass it and implement the four interface methods.
     */
    abstract class Stub extends Binder implements ILanguageManager {
        public Stub() {
            throw new RuntimeException("Stub!");
        }

        public static ILanguageManager asInterface(IBinder binder) {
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
