/*
 * Defines a Binder IPC contract for three one-way phone notifications: a hook event, a line state
 * change and a request to show the calling view. A caller gets an IPhone from asInterface, which
 * returns the local Stub object directly when the binder lives in the same process and otherwise
 * wraps it in a Proxy. The Proxy writes the interface token and arguments into a Parcel and sends
 * it with FLAG_ONEWAY, so no reply is read. Stub.onTransact checks the token, reads the arguments
 * in the same order and calls the abstract method the receiving side implements. Transaction codes
 * and argument order must match on both sides.
 */
package com.gs.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface for phone hook and line state events.
 */
public interface IPhone extends IInterface {

    /**
     * Delivers a hook event (one-way call).
     *
     * @param offHook  whether the event is an off-hook event
     * @param duration duration value passed with the event
     * @param curState current hook state
     */
    void hookEvent(boolean offHook, long duration, int curState)
            throws RemoteException;

    /**
     * Delivers a line state change (one-way call).
     */
    void lineStateChange(int newState, int oldState) throws RemoteException;

    /**
     * Requests that the calling view be shown (one-way call).
     */
    void showCallingView() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IPhone {
        /**
         * Interface token the proxy writes and enforceInterface checks; both processes must use
         * the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.gs.phone.IPhone";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object so queryLocalInterface with DESCRIPTOR returns it, which lets
            // in-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.gs.phone.IPhone interface,
         * generating a proxy if needed.
         */
        public static IPhone asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local binder returns the stub itself here; a remote binder returns null and falls
            // through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPhone))) {
                return ((IPhone) iin);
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
                // Answers descriptor queries from the framework; no interface token is checked for
                // this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_hookEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in exactly the order the proxy writes: an int flag where any nonzero
                    // value means true, then the long, then the int; changing one side alone
                    // shifts every field.
                    hookEvent(data.readInt() != 0, data.readLong(), data.readInt());
                    return true;
                }
                case TRANSACTION_lineStateChange: {
                    data.enforceInterface(DESCRIPTOR);
                    lineStateChange(data.readInt(), data.readInt());
                    return true;
                }
                case TRANSACTION_showCallingView: {
                    data.enforceInterface(DESCRIPTOR);
                    showCallingView();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPhone {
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

            public void hookEvent(boolean offHook, long duration, int curState)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean travels as 1 or 0 because the Stub decodes it with != 0.
                    _data.writeInt(offHook ? 1 : 0);
                    _data.writeLong(duration);
                    _data.writeInt(curState);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting for the
                    // remote method, so the caller never sees its outcome.
                    remote.transact(Stub.TRANSACTION_hookEvent, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void lineStateChange(int newState, int oldState)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(newState);
                    _data.writeInt(oldState);
                    remote.transact(Stub.TRANSACTION_lineStateChange, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void showCallingView() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_showCallingView, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes follow method order starting at FIRST_CALL_TRANSACTION; inserting a method
         * renumbers the ones after it, so both processes must be built from the same definition.
         */
        static final int TRANSACTION_hookEvent = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_lineStateChange = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_showCallingView = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
