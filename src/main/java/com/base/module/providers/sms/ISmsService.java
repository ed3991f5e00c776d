/*
 * Declares a Binder interface for SMS work on an account: sending, a synchronous send, saving a
 * draft and removal, plus resending or sending a saved draft that is identified by a long draftId.
 * Stub is the abstract Binder base that a service extends to implement it, and asInterface turns
 * an IBinder into an ISmsService for callers.
 */
package com.base.module.providers.sms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISmsService extends IInterface {

	public boolean sendSms(int accountId, String phoneNumber, String smsContent, String signature) throws RemoteException;

	/**
	 * Returns a long where sendSms returns a boolean; saveSmsAsDraft also returns a long, the type
	 * that resendFailedSms and sendDraftSms take as draftId.
	 */
	public long sendSmsSync(int accountId, String phoneNumber, String smsContent, String signature) throws RemoteException;

	public long saveSmsAsDraft(int accountId, String phoneNumber, String smsContent, String signature) throws RemoteException;

	public boolean resendFailedSms(long draftId) throws RemoteException;

	public int removeSms(int accountId, int phoneNumberId) throws RemoteException;

	public int sendDraftSms(long draftId) throws RemoteException;

	abstract class Stub extends Binder implements ISmsService {

		public Stub() {
			throw new RuntimeException("Stub!");
		}

		public static ISmsService asInterface(IBinder obj) {
			throw new RuntimeException("Stub!");
		}

		@Override
		public IBinder asBinder() {
			throw new RuntimeException("Stub!");
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			throw new RuntimeException("Stub!");
		}
	}
}
