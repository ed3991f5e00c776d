/*
 * Defines a binder interface with two calls: fetch a named service binder, and ask whether the
 * service side is ready. It also holds the Stub and Proxy that marshal those calls.
 * Stub.asInterface turns a raw IBinder into this interface: in the same process it returns the
 * local object, otherwise a Proxy. The Proxy writes the interface token and arguments into a
 * Parcel, transacts, and reads the reply. On the serving side, Stub.onTransact checks the token,
 * calls the real method and writes the result back in the order the Proxy reads it.
 */
package com.gs.common.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service Manager that provides service interface access
 */
public interface IServiceManager extends IInterface {
    public IBinder getService(String name) throws RemoteException;

    public boolean isReady() throws RemoteException;

    abstract class Stub extends Binder implements IServiceManager {
        private static final String DESCRIPTOR = "com.gs.common.core.IServiceManager";
        /**
         * Codes must match on both sides; they are offsets from the first user transaction code, 0
         * for getService and 1 for isReady.
         */
        static final int TRANSACTION_getService = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isReady = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when the
            // binder lives in the caller's own process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IServiceManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local match skips marshaling entirely; any other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IServiceManager))) {
                return (IServiceManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query so the other side can identify which
                // interface this binder implements.
                case (IBinder.INTERFACE_TRANSACTION): {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case (TRANSACTION_getService): {
                    // Throws SecurityException if the caller wrote a different interface token.
                    data.enforceInterface(DESCRIPTOR);
                    String name = data.readString();
                    IBinder result = getService(name);
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case (TRANSACTION_isReady): {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isReady();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; the Proxy treats
                    // any non-zero value as true.
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder result = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(Stub.TRANSACTION_getService, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply, before any
                    // result is read.
                    reply.readException();
                    result = reply.readStrongBinder();
                } finally {
                    // Parcels come from a pool, so both are returned in finally even when transact
                    // or readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isReady, data, reply, 0);
                    reply.readException();
                    result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
