/*
 * Holds the state of one multicast channel: dial type, current and previous status codes, channel
 * id, local and remote caller ids and multicast addresses, and lastEndTime. The isPaging
 * predicates read only the status field. setIdle sets every int to -1, which isPagingStop reports,
 * and stamps lastEndTime from elapsedRealtime. The Parcel constructor and writeToParcel share one
 * field order. Unlike the two line classes it is Parcelable only, not Serializable.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

public class MulticastInfo implements Parcelable {
    private final String TAG = "MulticastInfo";

    private int dialType;
    /**
     * lastStatus is only stored; nothing here copies status into it, so callers must set it
     * themselves before changing status if they need the earlier value.
     */
    private int lastStatus;
    private int status;
    private int channelId;
    private String localCallerId;
    private String localMulticastAddr;
    private String remoteCallerId;
    private String remoteMulticastAddr;
    /**
     * Milliseconds on the elapsedRealtime clock, which counts from boot, taken when setIdle last
     * ran, unless a setter, copy or parcel has replaced it.
     */
    private long lastEndTime;

    public static final Parcelable.Creator<MulticastInfo> CREATOR = new Parcelable.Creator<MulticastInfo>() {

        public MulticastInfo createFromParcel(Parcel in) {
            return new MulticastInfo(in);
        }

        public MulticastInfo[] newArray(int size) {
            return new MulticastInfo[size];
        }
    };

    public MulticastInfo() {
        setIdle();
    }

    /**
     * setIdle runs first and stamps the current time, but the value read from the parcel then
     * replaces lastEndTime, so the sender's timestamp is kept. The read order must match
     * writeToParcel.
     */
    protected MulticastInfo(Parcel in) {
        setIdle();
        dialType = in.readInt();
        lastStatus = in.readInt();
        status = in.readInt();
        channelId = in.readInt();
        localCallerId = in.readString();
        localMulticastAddr = in.readString();
        remoteCallerId = in.readString();
        remoteMulticastAddr = in.readString();
        lastEndTime = in.readLong();
    }

    /**
     * Also starts from setIdle, then copyFrom overwrites every field, including the fresh
     * timestamp.
     */
    public MulticastInfo(MulticastInfo origin) {
        setIdle();
        copyFrom(origin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order: four ints, four strings, one long; the Parcel constructor must read them the same
        // way.
        dest.writeInt(dialType);
        dest.writeInt(lastStatus);
        dest.writeInt(status);
        dest.writeInt(channelId);
        dest.writeString(localCallerId);
        dest.writeString(localMulticastAddr);
        dest.writeString(remoteCallerId);
        dest.writeString(remoteMulticastAddr);
        dest.writeLong(lastEndTime);
    }

    public void setDialType(int type) {
        dialType = type;
    }

    public int getDialType() {
        return dialType;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setLocalCallerId(String localCallerId) {
        this.localCallerId = localCallerId;
    }

    public String getLocalCallerId() {
        return localCallerId;
    }

    public void setLocalMulticastAddr(String localMulticastAddr) {
        this.localMulticastAddr = localMulticastAddr;
    }

    public String getLocalMulticastAddr() {
        return localMulticastAddr;
    }

    public void setRemoteCallerId(String remoteCallerId) {
        this.remoteCallerId = remoteCallerId;
    }

    public String getRemoteCallerId() {
        return remoteCallerId;
    }

    public void setRemoteMulticastAddr(String remoteMulticastAddr) {
        this.remoteMulticastAddr = remoteMulticastAddr;
    }

    public String getRemoteMulticastAddr() {
        return remoteMulticastAddr;
    }

    public void setLastEndTime(long lastEndTime) {
        this.lastEndTime = lastEndTime;
    }

    public long getLastEndTime() {
        return lastEndTime;
    }

    /**
     * The four predicates each test one status value: 2 for speaking, 0 for listening, 1 for end,
     * -1 for stop. Any other value makes all four false.
     */
    public boolean isPagingSpeaking() {
        return this.status == 2;
    }

    public boolean isPagingListening() {
        return this.status == 0;
    }

    public boolean isPagingEnd() {
        return this.status == 1;
    }

    public boolean isPagingStop() {
        return this.status == -1;
    }

    /**
     * -1 is the idle value for all four ints, so a new object reports isPagingStop as true.
     * lastEndTime reads the clock on every call, so calling setIdle again moves it forward.
     */
    public void setIdle() {
        dialType = -1;
        lastStatus = -1;
        status = -1;
        channelId = -1;
        localCallerId = "";
        localMulticastAddr = "";
        remoteCallerId = "";
        remoteMulticastAddr = "";
        lastEndTime = SystemClock.elapsedRealtime();
    }

    /**
     * All fields are primitives or Strings, so the copy holds no shared mutable state with origin.
     */
    protected void copyFrom(MulticastInfo origin) {
        dialType = origin.dialType;
        lastStatus = origin.lastStatus;
        status = origin.status;
        channelId = origin.channelId;
        localCallerId = origin.localCallerId;
        localMulticastAddr = origin.localMulticastAddr;
        remoteCallerId = origin.remoteCallerId;
        remoteMulticastAddr = origin.remoteMulticastAddr;
        lastEndTime = origin.lastEndTime;
    }

    @Override
    public String toString() {
        return "MulticastInfo [" +
                "dialtype = " + dialType +
                ", last status = " + lastStatus +
                ", status = " + status +
                ", channelId = " + channelId +
                ", local callerId = " + localCallerId +
                ", local multicastAddr = " + localMulticastAddr +
                ", remote callerId = " + remoteCallerId +
                ", remote multicastAddr = " + remoteMulticastAddr +
                ", last end time = " + lastEndTime +
                "]";
    }

}
