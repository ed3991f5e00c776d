/*
 * Declares a second Parcelable account type, separate from Account, with accessors for name,
 * number, ringtone Uri, active and registered state, and id. Only name, number and active have
 * setters. Every constructor and method throws RuntimeException with the message "Stub!".
 */
package com.base.module.account;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothAccount implements Parcelable {

	/**
	 * Equals 6, one above AccountManager.AccountID.ACCOUNT_6, so it does not collide with the six
	 * regular account ids 0 to 5.
	 */
	public static final int BLUETOOTH_ACCOUND_ID = 6;
	public static final Parcelable.Creator<BluetoothAccount> CREATOR = null;

	public BluetoothAccount() {
		throw new RuntimeException("Stub!");
	}

	public BluetoothAccount(Parcel in) {
		throw new RuntimeException("Stub!");
	}


	public String getAccountName() {
		throw new RuntimeException("Stub!");
	}


	public void setAccountName(String accountName) {
		throw new RuntimeException("Stub!");
	}


	public String getAccountNumber() {
		throw new RuntimeException("Stub!");
	}

	public void setAccountNumber(String accountNumber) {
		throw new RuntimeException("Stub!");
	}


	public Uri getRingtone() {
		throw new RuntimeException("Stub!");
	}


	
	public boolean getActive() {
		throw new RuntimeException("Stub!");
	}
	public void setActive(boolean active) {
		throw new RuntimeException("Stub!");
	}
	
	
	public boolean getRegistered() {
		throw new RuntimeException("Stub!");
	}


	@Override
	public int describeContents() {
		throw new RuntimeException("Stub!");
	}


	@Override
	public void writeToParcel(Parcel out, int flags) {
		throw new RuntimeException("Stub!");
	}


	public int getAccountID() {
		throw new RuntimeException("Stub!");
	}
}
