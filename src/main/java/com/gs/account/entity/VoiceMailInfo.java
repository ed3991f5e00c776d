/*
 * Holds one account's voicemail counts, new and total for normal and urgent messages, and passes
 * them between processes as a Parcelable. The five ints are written and read in one fixed order,
 * and two helpers sum the normal and urgent counts.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class VoiceMailInfo implements Parcelable {

	/**
	 * An account id of -1 marks an object that has not been tied to an account yet.
	 */
	public VoiceMailInfo() {
		accountId = -1;
		newMailNum = 0;
		totalMailNum = 0;
		newUrgentNum = 0;
		totalUrgentNum = 0;
	}

	/**
	 * Reads the five ints in the same order writeToParcel writes them.
	 */
	protected VoiceMailInfo(Parcel in) {
		accountId = in.readInt();
		newMailNum = in.readInt();
		totalMailNum = in.readInt();
		newUrgentNum = in.readInt();
		totalUrgentNum = in.readInt();
	}

	/**
	 * Argument order is new mails, total mails, new urgent, total urgent, which differs from the
	 * field declaration order only in names.
	 */
	public VoiceMailInfo(int accountId, int mailNumNew, int mailNumTotal, int urgentNumNew, int urgentNumTotal) {
		this.accountId = accountId;
		newMailNum = mailNumNew;
		totalMailNum = mailNumTotal;
		newUrgentNum = urgentNumNew;
		totalUrgentNum = urgentNumTotal;
	}

	/**
	 * Sets the account id and all four counts to 0.
	 */
	public void resetInfo() {
		accountId = 0;
		newMailNum = 0;
		totalMailNum = 0;
		newUrgentNum = 0;
		totalUrgentNum = 0;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setNewMailNum(int urgentNumNew) {
		newMailNum = urgentNumNew;
	}

	public int getNewMailNum() {
		return newMailNum;
	}

	public void setTotalMailNum(int totalMailNum) {
		this.totalMailNum = totalMailNum;
	}

	public int getTotalMailNum() {
		return totalMailNum;
	}

	public void setNewUrgentNum(int newUrgentNum) {
		this.newUrgentNum = newUrgentNum;
	}

	public int getNewUrgentNum() {
		return newUrgentNum;
	}

	public void setTotalUrgentNum(int totalUrgentNum) {
		this.totalUrgentNum = totalUrgentNum;
	}

	public int getTotalUrgentNum() {
		return totalUrgentNum;
	}

	/**
	 * Total of both kinds, e.g. 5 normal and 2 urgent gives 7; int addition wraps on overflow.
	 */
	public int getAllMailNum() {
		return totalMailNum + totalUrgentNum;
	}

	/**
	 * New messages of both kinds, e.g. 3 new normal plus 1 new urgent gives 4.
	 */
	public int getAllNewMailNum() {
		return newMailNum + newUrgentNum;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly.
        dest.writeInt(accountId);
        dest.writeInt(newMailNum);
        dest.writeInt(totalMailNum);
        dest.writeInt(newUrgentNum);
        dest.writeInt(totalUrgentNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public String toString() {
		return "DialingInfo = [  mAccountId=" + accountId + ", mMailNumNew="
                + newMailNum + ", mMailNumTotal=" + totalMailNum
                + ", mUrgentNumNew=" + newUrgentNum + ", mUrgentNumTotal="
                + totalUrgentNum + " ]";
	}

	public static final Creator<VoiceMailInfo> CREATOR = new Creator<VoiceMailInfo>() {
        @Override
        public VoiceMailInfo createFromParcel(Parcel in) {
            return new VoiceMailInfo(in);
        }

        @Override
        public VoiceMailInfo[] newArray(int size) {
            return new VoiceMailInfo[size];
        }
    };

	/**
	 * These initializers run before every constructor body, which then sets the same values again
	 * or overwrites them.
	 */
	private int accountId = -1;
	private int newMailNum = 0;
	private int totalMailNum = 0;
	private int newUrgentNum = 0;
	private int totalUrgentNum = 0;
}
