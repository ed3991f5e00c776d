/*
 * Declares a Binder IPC contract over the account data that AccountManager also handles. It has
 * thirteen methods, each declaring the checked RemoteException, plus the abstract nested Stub that
 * extends Binder. Stub leaves all thirteen methods to a subclass. Its constructor, onTransact,
 * asBinder and asInterface each throw RuntimeException with the message "Stub!".
 */
package com.base.module.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAccountManager extends IInterface {

    public Account[] getAccounts() throws RemoteException;

    public Account[] getAccountsByOrder() throws RemoteException;

    public Account[] getRegAccounts() throws RemoteException;

    public Account[] getRegAccountsByOrder() throws RemoteException;

    public Account[] getActiveAccounts() throws RemoteException;

    public Account[] getActiveAccountsByOrder() throws RemoteException;

    public Account getAccountByAccountID(int id) throws RemoteException;

    public Account getAccountByOrderID(int id) throws RemoteException;

    public void updateAccount(int id, Account a) throws RemoteException;

    public BluetoothAccount getBluetoothAccount() throws RemoteException;

    public void updateBluetoothAccount(BluetoothAccount a) throws RemoteException;

    public void updateBsCallCenter(int id, BsCallCenter a) throws RemoteException;

    public BsCallCenter getBsCallCenter(int id) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public abstract static class Stub extends Binder implements IAccountManager {

        public Stub() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Binder calls onTransact to dispatch an incoming transaction by code; this one throws
         * without reading data or writing reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            throw new RuntimeException("Stub!");
        }

        @Override
        public IBinder asBinder() {
            throw new RuntimeException("Stub!");
        }

        /**
         * Static conversion from an IBinder to this interface, the usual entry point for a client;
         * it throws for any obj, null included.
         */
        public static IAccountManager asInterface(IBinder obj) {
            throw new RuntimeException("Stub!");
        }

    }
}
