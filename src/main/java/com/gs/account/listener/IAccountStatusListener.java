/*
 * Defines a one-way binder interface with six account event methods and the code that moves calls
 * across processes. A sender gets a Proxy from asInterface and calls a method; the Proxy writes
 * the interface token and arguments into a Parcel and sends it with a transaction code without
 * waiting for a reply. On the receiving side Stub.onTransact checks the token, reads the arguments
 * back in the same order and calls the matching method on itself. Each nullable Parcelable
 * argument is preceded by an int marker, 1 if present and 0 if null.
 */
package com.gs.account.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.gs.account.entity.BaseAccount;
import com.gs.account.entity.GsAccount;
import com.gs.account.entity.ScaInfo;
import com.gs.account.entity.SipAccount;
import com.gs.account.entity.VoiceMailInfo;

import java.util.List;

public interface IAccountStatusListener extends IInterface {

	/**
	 * Receiver side: a subclass implements the six methods and this class turns incoming
	 * transactions into calls on them.
	 */
	public static abstract class Stub extends Binder implements IAccountStatusListener {

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface can find it in the
			// same process.
			this.attachInterface(this, DESCRIPTOR);
		}

        /**
         * Returns the object itself when the binder is local, skipping the Parcel round trip, and
         * otherwise wraps the remote binder in a Proxy; null gives null.
         */
        public static IAccountStatusListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.gs.account.listener.IAccountStatusListener))) {
                return (com.gs.account.listener.IAccountStatusListener) iin;
            }
            return new Proxy(obj);
        }

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {

				// Answers the standard descriptor query with this interface's name.
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}

				case TRANSACTION_onSipAccountStatusChanged: {
					// enforceInterface throws if the token the Proxy wrote does not match
					// DESCRIPTOR, so a mismatched caller never reaches the method.
					data.enforceInterface(DESCRIPTOR);
					List<SipAccount> _arg0;
					// A list the Proxy wrote as null comes back as null here.
					_arg0 = data.createTypedArrayList(SipAccount.CREATOR);
					SipAccount _arg1;
					// Reads the 1 or 0 marker the Proxy wrote before deciding whether an account
					// object follows.
					if (0 != data.readInt()) {
						_arg1 = SipAccount.CREATOR.createFromParcel(data);
					} else {
						_arg1 = null;
					}
					this.onSipAccountStatusChanged(_arg0, _arg1);
					return true;
				}

				case TRANSACTION_onGsAccountStatusChanged: {
					data.enforceInterface(DESCRIPTOR);
					List<GsAccount> _arg0;
					_arg0 = data.createTypedArrayList(GsAccount.CREATOR);
					GsAccount _arg1;
					if (0 != data.readInt()) {
						_arg1 = GsAccount.CREATOR.createFromParcel(data);
					} else {
						_arg1 = null;
					}
					this.onGsAccountStatusChanged(_arg0, _arg1);
					return true;
				}

				case TRANSACTION_onVoiceMailChanged: {
					data.enforceInterface(DESCRIPTOR);
					VoiceMailInfo _arg;
					if (0 != data.readInt()) {
						_arg = VoiceMailInfo.CREATOR.createFromParcel(data);
					} else {
						_arg = null;
					}
					this.onVoiceMailChanged(_arg);
					return true;
				}

				case TRANSACTION_onAccountStatusChanged: {
					data.enforceInterface(DESCRIPTOR);
					List<BaseAccount> _arg0;
					_arg0 = data.createTypedArrayList(BaseAccount.CREATOR);
					BaseAccount _arg1;
					if (0 != data.readInt()) {
						_arg1 = BaseAccount.CREATOR.createFromParcel(data);
					} else {
						_arg1 = null;
					}
					this.onAccountStatusChanged(_arg0, _arg1);
					return true;
				}

				case TRANSACTION_onDefaultAccountChanged: {
					data.enforceInterface(DESCRIPTOR);
					// The media type int is read before the marker, matching the Proxy's write
					// order.
					int _arg0 = data.readInt();
					BaseAccount _arg1;
					if (0 != data.readInt())
						_arg1 = BaseAccount.CREATOR.createFromParcel(data);
					else
						_arg1 = null;
					this.onDefaultAccountChanged(_arg0, _arg1);
					return true;
				}

				case TRANSACTION_onScaStateChanged: {
				    data.enforceInterface(DESCRIPTOR);
				    int _arg0 = data.readInt();
				    ScaInfo _arg1;
				    if (0 != data.readInt())
				        _arg1 = ScaInfo.CREATOR.createFromParcel(data);
				    else
				        _arg1 = null;
				    this.onScaStateChanged(_arg0, _arg1);
				    return true;
				}
				
				default:
					// Codes this interface does not define go to Binder's default handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Sender side: each method packs its arguments and sends them to the remote binder.
		 */
		private static class Proxy implements IAccountStatusListener {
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

			@Override
			public void onSipAccountStatusChanged(List<SipAccount> list, SipAccount account) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(list);
					if ((null != account)) {
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flag 1 is FLAG_ONEWAY: the call returns without waiting and there is no
					// reply Parcel, so receiver failures are not reported back.
					remote.transact(Stub.TRANSACTION_onSipAccountStatusChanged, _data, null, 1);
				} finally {
					// Recycling in finally returns the Parcel to the pool even if transact throws.
					_data.recycle();
				}
			}

			@Override
			public void onGsAccountStatusChanged(List<GsAccount> list, GsAccount account) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(list);
					if ((null != account)) {
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onGsAccountStatusChanged, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onVoiceMailChanged(VoiceMailInfo voiceMailInfo) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((null != voiceMailInfo)) {
						_data.writeInt(1);
						voiceMailInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onVoiceMailChanged, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onAccountStatusChanged(List<BaseAccount> list, BaseAccount account) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(list);
					if ((null != account)) {
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onAccountStatusChanged, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDefaultAccountChanged(int mediaType, BaseAccount account) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(mediaType);
					if ((null != account)) {
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onDefaultAccountChanged, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onScaStateChanged(int state, ScaInfo scaInfo) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(state);
					if ((null != scaInfo)) {
						_data.writeInt(1);
						scaInfo.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					remote.transact(Stub.TRANSACTION_onScaStateChanged, _data, null, 1);
				} finally {
					_data.recycle();
				}
			}
			
		}

		/**
		 * Both ends must use the same string, or enforceInterface rejects every call.
		 */
		private static final String DESCRIPTOR = "com.gs.account.listener.IAccountStatusListener";
		/**
		 * Codes count up from FIRST_CALL_TRANSACTION; sender and receiver must agree on each
		 * number, so reordering or inserting entries breaks calls between builds that differ.
		 */
		static final int TRANSACTION_onSipAccountStatusChanged = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_onGsAccountStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onVoiceMailChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onAccountStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onDefaultAccountChanged = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onScaStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 5);

	}

	/**
	 * Declared to throw RemoteException because a Proxy call can fail in transport.
	 */
	void onSipAccountStatusChanged(List<SipAccount> list, SipAccount account) throws RemoteException;

	void onGsAccountStatusChanged(List<GsAccount> list, GsAccount account) throws RemoteException;

	void onVoiceMailChanged(VoiceMailInfo obj) throws RemoteException;

	void onAccountStatusChanged(List<BaseAccount> list, BaseAccount account) throws RemoteException;

	void onDefaultAccountChanged(int mediaType, BaseAccount account) throws RemoteException;
	
	void onScaStateChanged(int state, ScaInfo scaInfo) throws RemoteException;
}
