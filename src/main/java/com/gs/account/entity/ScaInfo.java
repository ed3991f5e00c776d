/*
 * Carries five int values for an account line (account id, line id, state, flag and seize result)
 * and moves them between processes as a Parcelable. An instance starts empty, is copied field by
 * field from another ScaInfo, or is rebuilt from a Parcel.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ScaInfo implements Parcelable {
    /**
     * -1 is the unset value for all five fields, and a fresh instance prints it in toString.
     */
    private int accountId = -1;
    private int lineId = -1;
    private int state = -1;
    private int flag = -1;
    private int seizeResult = -1;

    public ScaInfo() {
    }

    /**
     * Must read in the same order writeToParcel writes: accountId, lineId, state, flag,
     * seizeResult. Because all five are ints, a mismatch swaps values without any error.
     */
    protected ScaInfo(Parcel in) {
        accountId = in.readInt();
        lineId = in.readInt();
        state = in.readInt();
        flag = in.readInt();
        seizeResult = in.readInt();
    }

    /**
     * Copies every field, so later setter calls on either object do not affect the other. A null
     * argument throws NullPointerException.
     */
    public ScaInfo(ScaInfo scaInfo) {
        accountId = scaInfo.accountId;
        lineId = scaInfo.lineId;
        state = scaInfo.state;
        flag = scaInfo.flag;
        seizeResult = scaInfo.seizeResult;
    }

    public static final Creator<ScaInfo> CREATOR = new Creator<ScaInfo>() {
        @Override
        public ScaInfo createFromParcel(Parcel in) {
            return new ScaInfo(in);
        }

        @Override
        public ScaInfo[] newArray(int size) {
            return new ScaInfo[size];
        }
    };

    public void setAccountId(int id) {
        this.accountId = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public int getLineId() {
        return lineId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return  state;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public void setSeizeResult(int seizeResult) {
        this.seizeResult = seizeResult;
    }

    public int getSeizeResult() {
        return  seizeResult;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accountId);
        dest.writeInt(lineId);
        dest.writeInt(state);
        dest.writeInt(flag);
        dest.writeInt(seizeResult);
    }

    @Override
    public String toString() {
        return "ScaInfo = [" + "  AccountId = " + accountId + ", LineId = " + lineId
                + ", State = " + state + ", Flag = " + flag + ", SeizeResult = " + seizeResult + " ]";
    }
}
