/*
 * Declares the Parcelable account record that the rest of this package passes around.
 * AccountManager and IAccountManager return it in arrays or look it up by id, AccountGroupStatus
 * takes it in and hands it back, and it links to a BsCallCenter through a getter/setter pair.
 * Every constructor and method body throws RuntimeException with the message "Stub!", so no
 * instance can be built and any call fails at runtime. Only the signatures and the two constants
 * carry usable information.
 */
package com.base.module.account;

import android.os.Parcel;
import android.os.Parcelable;

public class Account implements Parcelable {

	/**
	 * Parcelable's contract expects a public static CREATOR field; this one is declared final and
	 * holds null.
	 */
	public static final Parcelable.Creator<Account> CREATOR = null;
	/**
	 * A compile-time int constant, so code that reads it gets 301 inlined and does not need a
	 * working instance.
	 */
	public static final int ACCOUNT_INDEX = 301;

	public Account() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Parcel-based constructor, the reading side to writeToParcel in the Parcelable pattern; like
	 * the other constructors it throws before reading anything from in.
	 */
	public Account(Parcel in) {
		throw new RuntimeException("Stub!");
	}

	public Account(int accountId, String accountName) {

		throw new RuntimeException("Stub!");

	}
	

	@Override
	public int describeContents() {
		throw new RuntimeException("Stub!");
	}



	public int getAccountID() {
		throw new RuntimeException("Stub!");
	}

	public void setAccountID(int accountID) {
		throw new RuntimeException("Stub!");
	}

	public String getAccountName() {
		throw new RuntimeException("Stub!");
	}

	
	public String getRealAccountName() {
		throw new RuntimeException("Stub!");
	}	
	
	public void setAccountName(String accountName) {
		throw new RuntimeException("Stub!");
	}

	public String getSipServer() {
		throw new RuntimeException("Stub!");
	}

	public void setSipServer(String sipServer) {
		throw new RuntimeException("Stub!");
	}

	public String getOutboundProxy() {
		throw new RuntimeException("Stub!");
	}

	public void setOutboundProxy(String outboundProxy) {
		throw new RuntimeException("Stub!");
	}

	public String getSipUserID() {
		throw new RuntimeException("Stub!");
	}

	public void setSipUserID(String sipUserID) {
		throw new RuntimeException("Stub!");
	}

	public String getSipAuthID() {
		throw new RuntimeException("Stub!");
	}

	public void setSipAuthID(String sipAuthID) {
		throw new RuntimeException("Stub!");
	}

	public String getSipAuthPassword() {
		throw new RuntimeException("Stub!");
	}

	public void setSipAuthPassword(String sipAuthPassword) {
		throw new RuntimeException("Stub!");
	}

	public String getVoiceMailUserID() {
		throw new RuntimeException("Stub!");
	}

	public void setVoiceMailUserID(String voiceMailUserID) {
		throw new RuntimeException("Stub!");
	}

	public String getDisplayName() {
		throw new RuntimeException("Stub!");
	}

	public void setDisplayName(String displayName) {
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

	public void setRegistered(boolean registered) {
		throw new RuntimeException("Stub!");
	}

	public boolean getScaEnable() {
		throw new RuntimeException("Stub!");
	}

	public void setScaEnable(boolean scaEnable) {
		throw new RuntimeException("Stub!");
	}

	public boolean getBargeInEnable() {
		throw new RuntimeException("Stub!");
	}

	public void setBargeInEnable(boolean bargeInEnable) {
		throw new RuntimeException("Stub!");
	}

	public String toString() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Throws without writing to out, so flags is never consulted.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Takes the same BsCallCenter type that AccountManager.updateBsCallCenter and getBsCallCenter
	 * exchange by int id.
	 */
	public void setBsCallCenter(BsCallCenter callCenter) {
		throw new RuntimeException("Stub!");
	}

	public BsCallCenter getBsCallCenter() {
		throw new RuntimeException("Stub!");
	}

    public int getGroupID() {
        throw new RuntimeException("Stub!");
    }

    public void setGroupID(int mGroupID) {
        throw new RuntimeException("Stub!");
    }

}
