/*
 * Declares a Parcelable type that Account exposes through getBsCallCenter and setBsCallCenter, and
 * that AccountManager and IAccountManager read and write by int id. It pairs a getter with a
 * setter for fourteen values of mixed types: ints, Strings and two String arrays. Every
 * constructor and method throws RuntimeException with the message "Stub!", so none is usable at
 * runtime.
 */
package com.base.module.account;

import android.os.Parcel;
import android.os.Parcelable;

public class BsCallCenter implements Parcelable {

	public static final Parcelable.Creator<BsCallCenter> CREATOR = null;

	public BsCallCenter() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Parcel constructor, the reading side to writeToParcel in the Parcelable pattern; it throws
	 * before touching in.
	 */
	public BsCallCenter(Parcel in) {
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

	@Deprecated
	public void setAgentStatus(int agentStatus) {
		throw new RuntimeException("Stub!");
	}

	public int getAgentStatus() {
		throw new RuntimeException("Stub!");
	}

	public void setAgentCode(String agentCode) {
		throw new RuntimeException("Stub!");
	}

	public String getAgentCode() {
		throw new RuntimeException("Stub!");
	}

	public void setHotelGuestAddr(String hotelGuestAddr) {
		throw new RuntimeException("Stub!");
	}

	public String getHotelGuestAddr() {
		throw new RuntimeException("Stub!");
	}

	public void setHotelNonce(String hotelNonce) {
		throw new RuntimeException("Stub!");
	}

	public String getHotelNonce() {
		throw new RuntimeException("Stub!");
	}

	public void setHotelResult(String hotelResult) {
		throw new RuntimeException("Stub!");
	}

	public String getHotelResult() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * hotelTime and the call-center number are ints, while the call-info values, wait and max time
	 * included, are Strings.
	 */
	public void setHotelTime(int hotelTime) {
		throw new RuntimeException("Stub!");
	}

	public int getHotelTime() {
		throw new RuntimeException("Stub!");
	}

	public void setCCenterNumber(int ccNumber) {
		throw new RuntimeException("Stub!");
	}

	public int getCCenterNumber() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Name and status travel as String arrays next to the int from getCCenterNumber; the status
	 * getter is getCCtenterStatus, paired with setCCenterStatus.
	 */
	public void setCCenterName(String[] ccName) {
		throw new RuntimeException("Stub!");
	}

	public String[] getCCenterName() {
		throw new RuntimeException("Stub!");
	}

	public void setCCenterStatus(String[] ccStatus) {
		throw new RuntimeException("Stub!");
	}

	public String[] getCCtenterStatus() {
		throw new RuntimeException("Stub!");
	}

	public void setCInfoWaitTime(String ciWaitTime) {
		throw new RuntimeException("Stub!");
	}

	public String getCInfoWaitTime() {
		throw new RuntimeException("Stub!");
	}

	public void setCInfoUsrName(String ciUsrName) {
		throw new RuntimeException("Stub!");
	}

	public String getCInfoUsrName() {
		throw new RuntimeException("Stub!");
	}

	public void setCInfoCenterName(String ciCeName) {
		throw new RuntimeException("Stub!");
	}

	public String getCInfoCenterName() {
		throw new RuntimeException("Stub!");
	}

	public void setCInfoSessionNumber(String ciSesNum) {
		throw new RuntimeException("Stub!");
	}

	public String getCInfoSessionNumber() {
		throw new RuntimeException("Stub!");
	}

	public void setCInfoMaxTime(String ciMaxTime) {
		throw new RuntimeException("Stub!");
	}

	public String getCInfoMaxTime() {
		throw new RuntimeException("Stub!");
	}

}
