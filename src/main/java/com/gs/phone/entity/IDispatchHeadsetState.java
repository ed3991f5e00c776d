/*
 * Binder interface that delivers a headset state and a flag to another process as a one-way call.
 * Stub is the receiving side: asInterface hands back the local object when caller and
 * implementation share a process and otherwise wraps the IBinder in Proxy, which marshals the two
 * ints behind the descriptor token; onTransact checks the token and unpacks the ints in the same
 * order.
 */
package com.gs.phone.entity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDispatchHeadsetState extends IInterface {
    void onDispatchHeadsetState(int headsetState, int flag) throws RemoteException;

    public abstract class Stub extends Binder implements IDispatchHeadsetState {

        /**
         * The only custom transaction code; Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_onDispatchHeadsetState = Binder.FIRST_CALL_TRANSACTION;

        private static final String DESCRIPTOR = "com.gs.phone.entity.IDispatchHeadsetState";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDispatchHeadsetState asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the same process, so calls skip the Binder
            // transaction altogether.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDispatchHeadsetState) {
                return (IDispatchHeadsetState) iin;
            }
            return new IDispatchHeadsetState.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onDispatchHeadsetState:
                    // Throws SecurityException if the token written by the caller is not this
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in write order, headsetState first and then flag; nothing
                    // goes into reply, since the call is one-way.
                    this.onDispatchHeadsetState(data.readInt(), data.readInt());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDispatchHeadsetState {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void onDispatchHeadsetState(int headsetState, int flag) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(headsetState);
                    data.writeInt(flag);
                    // FLAG_ONEWAY with a null reply: transact returns without waiting, and
                    // exceptions thrown by the receiver do not come back here.
                    binder.transact(TRANSACTION_onDispatchHeadsetState, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled Parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
