/*
 * Holds a snapshot of one line's call state as plain values: start times, a status code, an error
 * type and code, independent boolean flags and a few strings. Apart from setActiveFeatureCode,
 * each setter writes one field and no getter derives anything, so callers own the meaning and
 * consistency of the values. setIdle gives each field its default and each constructor starts from
 * it. The copy constructor then overwrites all fields from another instance, and the Parcel
 * constructor reads them back in the order writeToParcel writes them, so the object can be
 * parcelled or serialized.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LineStatusInfo implements Parcelable, Serializable {
    @SuppressWarnings("unused")
    private static final String TAG = "LineStatusInfo";
    public static final Parcelable.Creator<LineStatusInfo> CREATOR = new Parcelable.Creator<LineStatusInfo>() {

        @Override
        public LineStatusInfo createFromParcel(Parcel source) {
            return new LineStatusInfo(source);
        }

        @Override
        public LineStatusInfo[] newArray(int size) {
            return new LineStatusInfo[size];
        }
    };

    /**
     * Both start times are only stored and returned; the class never reads a clock, so the caller
     * decides which clock fills each one, and both are 0 after setIdle.
     */
    private long systemStartTime;
    private long realStartTime;
    /**
     * An opaque status code that the class only stores; 0 after setIdle.
     */
    private int status;
    /**
     * The strings start as "" from these initializers and from setIdle, so the getters return
     * non-null values unless a setter or an incoming parcel stores null.
     */
    private String dtmfStr = "";
    private String recordFeatureCode = "";
    private String callParkFeatureCode = "";
    private String baudischUrl = "";
    private String message = "";

    /**
     * errMsgType and errMsgCode use -1 as their idle value, unlike status and the times, which
     * reset to 0.
     */
    private int errMsgType;
    private int errMsgCode;
    /**
     * Each flag below is independent and no setter touches another, so related flags such as
     * onHeld and onHoldByUser must be kept in step by the caller.
     */
    private boolean ringingMuted;
    private boolean localMuted;
    private boolean remoteMuted;
    private boolean remoteBlocked;
    private boolean onHeld;
    private boolean onHoldByUser;
    private boolean rejected;
    private boolean autoAnswered;
    private boolean orignalEnded;
    private boolean inConf;
    private boolean inUcmConf;
    private boolean srtpUsed;
    private boolean enableCallLog;
    private boolean callLogSaved;
    private boolean doorSystemMode;
    private boolean emergency;

    /**
     * These three flags travel last in the parcel, after the five strings, not with the other
     * flags.
     */
    private boolean suspend;
    private boolean processingSuspend;
    private boolean supportedFecc;

    public LineStatusInfo() {
        setIdle();
    }

    /**
     * Parcel layout, mirrored by writeToParcel: two longs, three ints, sixteen flag bytes, five
     * strings, then three more flag bytes. A mismatch in order or count shifts every later read. A
     * flag byte reads true only when it equals 1.
     */
    public LineStatusInfo(Parcel source) {
        setIdle();
        systemStartTime = source.readLong();
        realStartTime = source.readLong();
        status = source.readInt();
        errMsgType = source.readInt();
        errMsgCode = source.readInt();
        ringingMuted = source.readByte() == 1;
        localMuted = source.readByte() == 1;
        remoteMuted = source.readByte() == 1;
        remoteBlocked = source.readByte() == 1;
        onHeld = source.readByte() == 1;
        onHoldByUser = source.readByte() == 1;
        rejected = source.readByte() == 1;
        autoAnswered = source.readByte() == 1;
        orignalEnded = source.readByte() == 1;
        inConf = source.readByte() == 1;
        inUcmConf = source.readByte() == 1;
        srtpUsed = source.readByte() == 1;
        enableCallLog = source.readByte() == 1;
        callLogSaved = source.readByte() == 1;
        doorSystemMode = source.readByte() == 1;
        emergency = source.readByte() == 1;
        dtmfStr = source.readString();
        recordFeatureCode = source.readString();
        callParkFeatureCode = source.readString();
        baudischUrl = source.readString();
        message = source.readString();

        suspend = source.readByte() == 1;
        processingSuspend = source.readByte() == 1;
        supportedFecc = source.readByte() == 1;
    }

    /**
     * Every field is a primitive or a String, so the copy holds no shared mutable state: later
     * setter calls on either object leave the other unchanged.
     */
    public LineStatusInfo(LineStatusInfo origin) {
        setIdle();
        copyFrom(origin);
    }

    /**
     * Returns the stored value as is; nothing here keeps it in line with realStartTime.
     */
    public long getSystemStartTime() {
        return systemStartTime;
    }

    public void setSystemStartTime(long time) {
        systemStartTime = time;
    }

    public long getRealStartTime() {
        return realStartTime;
    }

    public void setRealStartTime(long time) {
        realStartTime = time;
    }

    /**
     * Status is read and written only through this pair, the constructors, setIdle and the parcel
     * methods; no method here branches on it.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrMsgType() {
        return errMsgType;
    }

    public void setErrMsgType(int type) {
        this.errMsgType = type;
    }

    public int getErrMsgCode() {
        return errMsgCode;
    }

    public void setErrMsgCode(int code) {
        this.errMsgCode = code;
    }

    public boolean isRingingMuted() {
        return ringingMuted;
    }

    public void setIsRingingMuted(boolean on) {
        this.ringingMuted = on;
    }

    public boolean isLocalMuted() {
        return localMuted;
    }

    public void setIsLocalMuted(boolean on) {
        this.localMuted = on;
    }

    public boolean isRemoteMuted() {
        return remoteMuted;
    }

    public void setIsRemoteMuted(boolean on) {
        this.remoteMuted = on;
    }

    public boolean isRemoteBlocked() {
        return remoteBlocked;
    }

    public void setIsRemoteBlocked(boolean on) {
        this.remoteBlocked = on;
    }

    public boolean isOnHeld() {
        return onHeld;
    }

    public void setIsOnHeld(boolean on) {
        this.onHeld = on;
    }

    public boolean isOnHoldByUser() {
        return onHoldByUser;
    }

    public void setIsOnHoldByUser(boolean on) {
        this.onHoldByUser = on;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setIsRejected(boolean on) {
        this.rejected = on;
    }

    public boolean isAutoAnswered() {
        return autoAnswered;
    }

    public void setIsAutoAnswered(boolean on) {
        this.autoAnswered = on;
    }

    public boolean isOrignalEnded() {
        return orignalEnded;
    }

    public void setIsOrignalEnded(boolean on) {
        this.orignalEnded = on;
    }

    public boolean isInConf() {
        return inConf;
    }

    public void setIsInConf(boolean on) {
        this.inConf = on;
    }

    public boolean isInUcmConf() {
        return inUcmConf;
    }

    public void setIsInUcmConf(boolean on) {
        this.inUcmConf = on;
    }

    public boolean isSrtpUsed() {
        return srtpUsed;
    }

    public void setIsSrtpUsed(boolean on) {
        this.srtpUsed = on;
    }

    public boolean isEnableCallLog() {
        return enableCallLog;
    }

    public void setIsEnableCallLog(boolean on) {
        enableCallLog = on;
    }

    public boolean isCallLogSaved() {
        return callLogSaved;
    }

    public void setIsCallLogSaved(boolean on) {
        callLogSaved = on;
    }

    public boolean isDoorSystemMode() {
        return doorSystemMode;
    }

    public void setIsDoorSystemMode(boolean on) {
        doorSystemMode = on;
    }

    public boolean isEmergency() {
        return emergency;
    }

    public void setIsEmergency(boolean on) {
        emergency = on;
    }

    /**
     * May be null if null was passed to setDtmfStr or came from a parcel.
     */
    public String getDtmfStr() {
        return dtmfStr;
    }

    public void setDtmfStr(String dtmfStr) {
        this.dtmfStr = dtmfStr;
    }

    /**
     * Picks the target by type: 0 stores code as the record feature code, 1 as the call park
     * feature code, and any other value is ignored without error. Example: setActiveFeatureCode(1,
     * code) changes only what getCallParkFeatureCode returns.
     */
    public void setActiveFeatureCode(int type, String code) {
        switch (type) {
            case 0:
                recordFeatureCode = code;
                break;
            case 1:
                callParkFeatureCode = code;
                break;
            default:
                break;
        }
    }

    /**
     * Stays "" after setIdle until setActiveFeatureCode(0, ...) runs.
     */
    public String getRecordFeatureCode() {
        return recordFeatureCode;
    }

    /**
     * Only setActiveFeatureCode(1, ...) changes this value.
     */
    public String getCallParkFeatureCode() {
        return callParkFeatureCode;
    }

    public String getBaudischUrl() {
        return baudischUrl;
    }

    public void setBaudischUrl(String url) {
        baudischUrl = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String str) {
        message = str;
    }

    public boolean isSuspend() {
        return suspend;
    }

    /**
     * Stored as given; it is not checked against processingSuspend.
     */
    public void setSuspend(final boolean set) {
        suspend = set;
    }

    public boolean isProcessingSuspend() {
        return processingSuspend;
    }

    public void setProcessingSuspend(final boolean set) {
        processingSuspend = set;
    }

    public boolean isSupportedFecc() {
        return supportedFecc;
    }

    public void setSupportedFecc(final boolean set) {
        supportedFecc = set;
    }

    /**
     * Restores each of the 29 fields to its default and can be called again to reuse an instance.
     * Each constructor calls it first, so every field has a defined value before any copy or
     * parcel read.
     */
    public void setIdle() {
        systemStartTime = 0;
        realStartTime = 0;
        status = 0;
        errMsgType = -1;
        errMsgCode = -1;
        ringingMuted = false;
        localMuted = false;
        remoteMuted = false;
        remoteBlocked = false;
        onHeld = false;
        onHoldByUser = false;
        rejected = false;
        autoAnswered = false;
        orignalEnded = false;
        inConf = false;
        inUcmConf = false;
        srtpUsed = false;
        enableCallLog = false;
        callLogSaved = false;
        doorSystemMode = false;
        emergency = false;
        dtmfStr = "";
        recordFeatureCode = "";
        callParkFeatureCode = "";
        baudischUrl = "";
        message = "";
        suspend = false;
        processingSuspend = false;
        supportedFecc = false;
    }

    /**
     * Copies all 29 fields one by one. A new field has to be added here, in setIdle and in both
     * parcel methods, or copies and parcels will drop it.
     */
    protected void copyFrom(LineStatusInfo origin) {
        systemStartTime = origin.systemStartTime;
        realStartTime = origin.realStartTime;
        status = origin.status;
        errMsgType = origin.errMsgType;
        errMsgCode = origin.errMsgCode;
        ringingMuted = origin.ringingMuted;
        localMuted = origin.localMuted;
        remoteMuted = origin.remoteMuted;
        remoteBlocked = origin.remoteBlocked;
        onHeld = origin.onHeld;
        onHoldByUser = origin.onHoldByUser;
        rejected = origin.rejected;
        autoAnswered = origin.autoAnswered;
        orignalEnded = origin.orignalEnded;
        inConf = origin.inConf;
        inUcmConf = origin.inUcmConf;
        srtpUsed = origin.srtpUsed;
        enableCallLog = origin.enableCallLog;
        callLogSaved = origin.callLogSaved;
        doorSystemMode = origin.doorSystemMode;
        emergency = origin.emergency;
        dtmfStr = origin.dtmfStr;
        recordFeatureCode = origin.recordFeatureCode;
        callParkFeatureCode = origin.callParkFeatureCode;
        baudischUrl = origin.baudischUrl;
        message = origin.message;

        suspend = origin.suspend;
        processingSuspend = origin.processingSuspend;
        supportedFecc = origin.supportedFecc;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads; the layout is described there.
        dest.writeLong(systemStartTime);
        dest.writeLong(realStartTime);
        dest.writeInt(status);
        dest.writeInt(errMsgType);
        dest.writeInt(errMsgCode);
        // Each boolean travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (ringingMuted ? 1 : 0));
        dest.writeByte((byte) (localMuted ? 1 : 0));
        dest.writeByte((byte) (remoteMuted ? 1 : 0));
        dest.writeByte((byte) (remoteBlocked ? 1 : 0));
        dest.writeByte((byte) (onHeld ? 1 : 0));
        dest.writeByte((byte) (onHoldByUser ? 1 : 0));
        dest.writeByte((byte) (rejected ? 1 : 0));
        dest.writeByte((byte) (autoAnswered ? 1 : 0));
        dest.writeByte((byte) (orignalEnded ? 1 : 0));
        dest.writeByte((byte) (inConf ? 1 : 0));
        dest.writeByte((byte) (inUcmConf ? 1 : 0));
        dest.writeByte((byte) (srtpUsed ? 1 : 0));
        dest.writeByte((byte) (enableCallLog ? 1 : 0));
        dest.writeByte((byte) (callLogSaved ? 1 : 0));
        dest.writeByte((byte) (doorSystemMode ? 1 : 0));
        dest.writeByte((byte) (emergency ? 1 : 0));
        // A null string is written and read back as null, so a null field survives the round trip.
        dest.writeString(dtmfStr);
        dest.writeString(recordFeatureCode);
        dest.writeString(callParkFeatureCode);
        dest.writeString(baudischUrl);
        dest.writeString(message);

        dest.writeByte((byte) (suspend ? 1 : 0));
        dest.writeByte((byte) (processingSuspend ? 1 : 0));
        dest.writeByte((byte) (supportedFecc ? 1 : 0));
    }

    /**
     * Produces one bracketed line of name=value pairs, handy in logs.
     */
    @Override
    public String toString() {
        return "LineStatusInfo [Status=" + status + ", SystemStartTime=" + systemStartTime + ", RealStartTime=" + realStartTime + ", DtmfStr=" + dtmfStr + ", ErrMsgType="
                + errMsgType + ", ErrMsgCode=" + errMsgCode + ", IsRingingMuted=" + ringingMuted + ", IsLocalMuted=" + localMuted + ", IsRemoteMuted=" + remoteMuted + ", IsOnHeld="
                + onHeld + ", IsOnHoldByUser=" + onHoldByUser + ", IsRejected=" + rejected + ", IsAutoAnswered=" + autoAnswered + ", IsOrignalEnded=" + orignalEnded + ", IsInConf="
                + inConf + ", IsInUcmConf=" + inUcmConf + ", IsSrtpUsed=" + srtpUsed + ", IsEnableCallLog=" + enableCallLog + ", IsCallLogSaved=" + callLogSaved + ", IsDoorSystemMode="
                + doorSystemMode + ", IsEmergency=" + emergency + ", BaudischUrl=" + baudischUrl + ", RecordFeatureCode=" + recordFeatureCode + ", CallParkFeatureCode=" + callParkFeatureCode
                + ", IsSuspend=" + suspend + ", ProcessingSuspend=" + processingSuspend + ", IsSupportedFecc=" + supportedFecc + "]";
    }

}
