/*
 * Defines a Binder IPC contract for phone line management: listing lines, reading and setting the
 * selected line, showing the calling view and acknowledging a hook event by a long key. Unlike the
 * one-way IPhone calls, every call here is synchronous: the Proxy writes the token and arguments,
 * transact blocks until the reply arrives, and readException rethrows any exception the remote
 * side reported before the result is read. Stub.onTransact checks the token, calls the
 * implementation, then writes writeNoException ahead of any result so the two sides stay aligned.
 * PhoneInfo values cross the boundary through its Parcelable CREATOR, and a single nullable result
 * is preceded by an int marker.
 */
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.gs.phone.entity.PhoneInfo;

import java.util.List;

/**
 * Remote interface for phone line management.
 */
public interface IPhoneManager extends IInterface {

    /**
     * Returns the list of available phone lines.
     */
    public List<PhoneInfo> getPhoneList() throws RemoteException;

    /**
     * Returns the selected phone line, or null if none.
     */
    public PhoneInfo getSelectedPhone() throws RemoteException;

    /**
     * @param phoneId the phone line to select
     */
    public void setPhone(String phoneId) throws RemoteException;

    /**
     * Requests that the calling view be shown.
     */
    public void showCallingView() throws RemoteException;

    /**
     * Reports that handling of the hook event identified by the key is done.
     */
    public void onHookEventDone(long key) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IPhoneManager {
        /**
         * Distinct from the IPhone descriptor, so a binder for one interface is rejected by the
         * other's enforceInterface.
         */
        private static final String DESCRIPTOR = "com.gs.phone.IPhoneManager";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.gs.phone.IPhoneManager
         * interface, generating a proxy if needed.
         */
        public static IPhoneManager asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Same lookup as IPhone: the local stub is returned directly, otherwise a Proxy wraps
            // the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPhoneManager))) {
                return ((IPhoneManager) iin);
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPhoneList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<PhoneInfo> _result = this.getPhoneList();
                    // Must precede the result because the proxy calls readException before reading
                    // data; without it the proxy reads the list count as an exception header.
                    reply.writeNoException();
                    // Writes the element count, then each element, or -1 for a null list, which
                    // createTypedArrayList on the proxy side turns back into null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getSelectedPhone: {
                    data.enforceInterface(DESCRIPTOR);
                    PhoneInfo _result = this.getSelectedPhone();
                    reply.writeNoException();
                    // Null encoding: writes 1 followed by the object's fields, or 0 alone, and the
                    // proxy checks this int before calling CREATOR.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is being
                        // written as a return value.
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setPhone: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // readString yields null when the proxy wrote null, so setPhone can receive a
                    // null phoneId.
                    _arg0 = data.readString();
                    this.setPhone(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_showCallingView: {
                    data.enforceInterface(DESCRIPTOR);
                    this.showCallingView();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHookEventDone: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a long to match the proxy's writeLong; reading an int here would
                    // take only part of the key.
                    long key = data.readLong();
                    this.onHookEventDone(key);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPhoneManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public List<PhoneInfo> getPhoneList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                List<PhoneInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous: this thread waits until the remote
                    // onTransact has filled the reply.
                    remote.transact(Stub.TRANSACTION_getPhoneList, _data,
                            _reply, 0);
                    // Throws the remote exception, if one was written, before any result bytes are
                    // read.
                    _reply.readException();
                    // Builds a new ArrayList, reading each element with PhoneInfo.CREATOR in the
                    // layout PhoneInfo.writeToParcel produced.
                    _result = _reply.createTypedArrayList(PhoneInfo.CREATOR);
                } finally {
                    // Both parcels go back to the pool in finally, whether the call succeeded or
                    // threw.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public PhoneInfo getSelectedPhone() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                PhoneInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getSelectedPhone,
                            _data, _reply, 0);
                    _reply.readException();
                    // Example: a reply of 0 gives null; a reply of 1 followed by PhoneInfo fields
                    // gives a new PhoneInfo read from the rest of the parcel.
                    if ((0 != _reply.readInt())) {
                        _result = PhoneInfo.CREATOR
                                .createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void setPhone(String phoneId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // A reply parcel is still needed with no return value, because it carries any
                // remote exception to readException.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(phoneId);
                    remote.transact(Stub.TRANSACTION_setPhone, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void showCallingView() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_showCallingView,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /***
             * @see IPhoneManager#onHookEventDone(long)
             */
            public void onHookEventDone(long key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(key);
                    // Synchronous, so the caller waits until the remote side has run
                    // onHookEventDone and written its reply.
                    remote.transact(Stub.TRANSACTION_onHookEventDone,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Numbering is per interface: showCallingView is +3 here but +2 in IPhone, and the two
         * codes are never interchangeable.
         */
        static final int TRANSACTION_getPhoneList = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_getSelectedPhone = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setPhone = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_showCallingView = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onHookEventDone = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }
}
