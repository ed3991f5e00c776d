/*
 * Describes one remote party on an IPVT line: its number, several candidate display names, a call
 * direction and two flags. getShowName chooses the name to display by a fixed priority. equals and
 * hashCode cover all eight fields, so members compare by value. Like IPVTLineInfo, it has chained
 * setters, a copy constructor and Parcelable support, with writeToParcel and the Parcel
 * constructor using the same field order.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

public class IPVTLineMember implements Parcelable {

	private String localContactName = "";
	private String ipvtContactName = "";
	private String serverName = "";
	private String notifyName = "";
	private String number = "";

	/**
	 * Both the initializer and setIdle set this to -1. setCallDirection accepts any int.
	 */
	private int callDirection = -1;

	/**
	 * When true, IPVTLineInfo leaves this member out of its joined remote number and name.
	 */
	private boolean fromNotify = false;
	private boolean addMemberInConf = false;
	/**
	 * Reads in the order writeToParcel writes: three names, the number, the notify name, the
	 * direction, then the two flags. The defaults from setIdle are all overwritten by the reads.
	 */
	protected IPVTLineMember(Parcel in) {

		setIdle();

		localContactName = in.readString();
		ipvtContactName = in.readString();
		serverName = in.readString();
		number = in.readString();
		notifyName = in.readString();
		callDirection = in.readInt();
		fromNotify = in.readByte() == 1;
		addMemberInConf = in.readByte() == 1;
	}

	public IPVTLineMember() {

		setIdle();
	}

	public IPVTLineMember(IPVTLineMember member) {

		setIdle();
		copyFrom(member);
	}

	/**
	 * Restores the same defaults as the field initializers. The copy constructor calls this before
	 * copyFrom overwrites every field.
	 */
	public void setIdle() {
		localContactName = "";
		ipvtContactName = "";
		serverName = "";
		number = "";
		notifyName = "";

		callDirection = -1;
		fromNotify = false;
		addMemberInConf = false;
	}

	/**
	 * Copies all eight fields. Strings are immutable, so the copy does not change when member is
	 * changed later.
	 */
	protected void copyFrom(IPVTLineMember member) {

		localContactName = member.localContactName;
		ipvtContactName = member.ipvtContactName;
		serverName = member.serverName;
		number = member.number;
		notifyName = member.notifyName;
		callDirection = member.callDirection;

		fromNotify = member.fromNotify;
		addMemberInConf = member.addMemberInConf;
	}

	public String getLocalContactName() {
		return localContactName;
	}

	public IPVTLineMember setLocalContactName(String contactsName) {
		this.localContactName = contactsName;
		return this;
	}

	public String getIPVTContactName() {
		return ipvtContactName;
	}

	public IPVTLineMember setIPVTContactName(String ipvtContactName) {
		this.ipvtContactName = ipvtContactName;
		return this;
	}

	public String getServerName() {
		return serverName;
	}

	public IPVTLineMember setServerName(String serverName) {
		this.serverName = serverName;
		return this;
	}

	public String getNumber() {
		return number;
	}

	public IPVTLineMember setNumber(String number) {
		this.number = number;
		return this;
	}

	public int getCallDirection() {
		return callDirection;
	}

	public IPVTLineMember setCallDirection(int callDirection) {
		this.callDirection = callDirection;
		return this;
	}

	public IPVTLineMember setNotifyName(String notifyName) {
		this.notifyName = notifyName;
		return this;
	}

	public String getNotifyName() {

		return notifyName;
	}

	/**
	 * Returns the first non-empty value among the IPVT contact name, local contact name, server
	 * name and notify name, and the number otherwise. For example, with only serverName "Lobby"
	 * and number "205" set, it returns "Lobby"; with every name empty, it returns "205".
	 */
	public String getShowName() {
		if (!TextUtils.isEmpty(ipvtContactName)) {
			return ipvtContactName;
		}

		if (!TextUtils.isEmpty(localContactName)) {
			return localContactName;
		}

		if (!TextUtils.isEmpty(serverName)) {
			return serverName;
		}

		if (!TextUtils.isEmpty(notifyName)) {
			return notifyName;
		}

		return number;
	}

	public IPVTLineMember setFromNotify(boolean fromNotify) {
		this.fromNotify = fromNotify;
		return this;
	}

	public boolean isFromNotify() {
		return fromNotify;
	}

	public IPVTLineMember setIsAddMemberInConf(boolean isAddMemberInConf) {
		this.addMemberInConf = isAddMemberInConf;
		return this;
	}

	public boolean isAddMemberInConf() {
		return addMemberInConf;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(localContactName);
		dest.writeString(ipvtContactName);
		dest.writeString(serverName);
		dest.writeString(number);
		dest.writeString(notifyName);
		dest.writeInt(callDirection);
		dest.writeInt(fromNotify ? 1 : 0);
		dest.writeInt(addMemberInConf ? 1 : 0);
	}

	public static final Parcelable.Creator<IPVTLineMember> CREATOR = new Parcelable.Creator<IPVTLineMember>() {
		public IPVTLineMember createFromParcel(Parcel in) {
			return new IPVTLineMember(in);
		}

		public IPVTLineMember[] newArray(int size) {
			return new IPVTLineMember[size];
		}
	};

	/**
	 * All eight fields must match, so two members with the same number but different names or
	 * flags are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof IPVTLineMember) {
			final IPVTLineMember other = (IPVTLineMember) obj;
			if (localContactName.equals(other.localContactName) && ipvtContactName.equals(other.ipvtContactName)
					&& serverName.equals(other.serverName) && number.equals(other.number)
					&& notifyName.equals(other.notifyName) && callDirection == other.callDirection
					&& fromNotify == other.fromNotify && addMemberInConf == other.addMemberInConf) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Hashes exactly the fields that equals compares, so equal members always get the same hash.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { localContactName, ipvtContactName, serverName, number, notifyName,
				callDirection, fromNotify, addMemberInConf });
	}

	@Override
	public String toString() {
		return "LineMember [mContactsName=" + localContactName + ", mIPVTContactName=" + ipvtContactName
				+ ", mServerName=" + serverName + ", mNumber=" + number + ", mNotifyName=" + notifyName
				+ ", mCallDirection=" + callDirection + ", mFromNotify=" + fromNotify + ", mIsAddMemberInConf="
				+ addMemberInConf + "]";
	}
}
