/*
 * Tracks the recording state of one line: separate local and server recording flags, a count of
 * finished local recordings, the start time of the current recording and a lazily built file name.
 * setIsRecording is the main state change. Stopping a local recording bumps the count and marks
 * the name stale, so the next getRecordName builds a fresh name through buildRecordName. setIdle
 * defines the starting values that every constructor begins from, and the Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LineRecordInfo implements Parcelable, Serializable {
    @SuppressWarnings("unused")
    private static final String TAG = "LineRecordInfo";
    public static final Parcelable.Creator<LineRecordInfo> CREATOR = new Parcelable.Creator<LineRecordInfo>() {

        @Override
        public LineRecordInfo createFromParcel(Parcel source) {
            return new LineRecordInfo(source);
        }

        @Override
        public LineRecordInfo[] newArray(int size) {
            return new LineRecordInfo[size];
        }
    };

    /**
     * Count of local recordings stopped since setIdle; it becomes the numeric suffix of the file
     * name and, while it is 0, lets buildRecordName refresh recordInitialTime.
     */
    private int recordNum;
    /**
     * When true, the next getRecordName throws away recordName and builds a new one.
     */
    private boolean resetName;
    private boolean videoRecord;
    /**
     * Wall-clock milliseconds taken when a name is built while recordNum is 0; later names in the
     * same run reuse it, so they share this part.
     */
    private long recordInitialTime;
    /**
     * elapsedRealtime at the last start and 0 after a stop; local and server recording share this
     * one value.
     */
    private long recordStartTime;
    private String recordName;
    private boolean localRecording;
    private boolean serverRecording;
    private boolean stopByHold;
    private boolean autoRecord;
    private int errCode;
    /**
     * Null until addRecordId or getRecordIds first needs it, and null again after setIdle.
     */
    private ArrayList<Integer> recordIds;

    public long getRecordStartTime() {
        return recordStartTime;
    }

    public void setRecordStartTime(long time) {
        recordStartTime = time;
    }

    /**
     * Builds the name lazily: on the first call after setIdle (empty name, resetName true) and
     * after each local stop; otherwise repeated calls return the same string.
     */
    public String getRecordName() {
        if (TextUtils.isEmpty(recordName) || resetName) {
            recordName = buildRecordName();
            resetName = false;
        }
        return recordName;
    }

    public boolean isRecording() {
        return localRecording || serverRecording;
    }

    public boolean isLocalRecording() {
        return localRecording;
    }

    public void setIsLocalRecording(boolean on) {
        localRecording = on;
    }

    public boolean isServerRecording() {
        return serverRecording;
    }

    public void setIsServerRecording(boolean on) {
        serverRecording = on;
    }

    /**
     * Only one of the two flags changes, chosen by isLocal. Example: after a local start,
     * setIsRecording(false, true) moves recordNum from 0 to 1 and sets resetName, so the next name
     * ends in "_1". A server stop leaves the count and the name alone.
     */
    public void setIsRecording(boolean on, boolean isLocal) {
        if (isLocal)
            localRecording = on;
        else
            serverRecording = on;
        if (!on && isLocal) {
            ++recordNum;
            resetName = true;
        }
        if (on)
            stopByHold = false;
        // Runs for both local and server changes, so a server stop also zeroes the start time
        // while a local recording is still on.
        setRecordStartTime(on ? SystemClock.elapsedRealtime() : 0);
    }

    public void setIsRecordStopByHold(boolean stopByHold) {
        this.stopByHold = stopByHold;
    }

    public boolean isRecordStopByHold() {
        return stopByHold;
    }

    public void setIsAutoRecord(boolean autoRecord) {
        this.autoRecord = autoRecord;
    }

    public boolean isAutoRecord() {
        return autoRecord;
    }

    public void setIsVideoRecord(boolean videoRecord) {
        this.videoRecord = videoRecord;
    }

    public boolean isVideoRecord() {
        return videoRecord;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public void addRecordId(int id) {
        if (recordIds == null) {
            recordIds = new ArrayList<Integer>();
        }
        recordIds.add(id);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this object's state.
     */
    public List<Integer> getRecordIds() {
        if (recordIds == null) {
            recordIds = new ArrayList<Integer>();
        }
        return recordIds;
    }

    /**
     * Worked shape: with recordNum 1 and videoRecord false the result is the formatted time and
     * date, then recordInitialTime, then "_1.ogg"; with videoRecord true the extension is ".mkv".
     * The kk pattern writes hours as 1 to 24. It also stores the result in recordName itself.
     */
    private String buildRecordName() {
        if (recordNum == 0)
            recordInitialTime = new Date().getTime();
        Date today = new Date();
        String info = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("kkmmss_yyyyMMdd_");
            info = formatter.format(today);
        } catch (IllegalArgumentException e) {
        }
        return recordName = info + String.valueOf(recordInitialTime) + "_" + recordNum + (videoRecord ? ".mkv" : ".ogg");
    }

    public LineRecordInfo() {
        setIdle();
    }

    public LineRecordInfo(LineRecordInfo origin) {
        setIdle();
        copyFrom(origin);
    }

    /**
     * resetName starts true and recordName empty, so the first getRecordName builds a name.
     * errCode uses -1 as its idle value.
     */
    public void setIdle() {
        recordNum = 0;
        resetName = true;
        videoRecord = false;
        recordInitialTime = 0;
        recordStartTime = 0;
        recordName = "";
        localRecording = false;
        serverRecording = false;
        stopByHold = false;
        autoRecord = false;
        errCode = -1;
        recordIds = null;
    }

    /**
     * Primitives and strings are copied by value, but recordIds is assigned by reference, so both
     * objects share one list and addRecordId on either shows in the other.
     */
    protected void copyFrom(LineRecordInfo origin) {
        recordNum = origin.recordNum;
        resetName = origin.resetName;
        videoRecord = origin.videoRecord;
        recordInitialTime = origin.recordInitialTime;
        recordStartTime = origin.recordStartTime;
        recordName = origin.recordName;
        localRecording = origin.localRecording;
        serverRecording = origin.serverRecording;
        stopByHold = origin.stopByHold;
        autoRecord = origin.autoRecord;
        errCode = origin.errCode;
        recordIds = origin.recordIds;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field needs
     * the same change in both. A flag byte reads true only when it equals 1.
     */
    public LineRecordInfo(Parcel source) {
        setIdle();
        recordNum = source.readInt();
        resetName = source.readByte() == 1;
        videoRecord = source.readByte() == 1;
        recordInitialTime = source.readLong();
        recordStartTime = source.readLong();
        recordName = source.readString();
        localRecording = source.readByte() == 1;
        serverRecording = source.readByte() == 1;
        stopByHold = source.readByte() == 1;
        autoRecord = source.readByte() == 1;
        errCode = source.readInt();
        recordIds = source.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordNum);
        dest.writeByte((byte) (resetName ? 1 : 0));
        dest.writeByte((byte) (videoRecord ? 1 : 0));
        dest.writeLong(recordInitialTime);
        dest.writeLong(recordStartTime);
        dest.writeString(recordName);
        dest.writeByte((byte) (localRecording ? 1 : 0));
        dest.writeByte((byte) (serverRecording ? 1 : 0));
        dest.writeByte((byte) (stopByHold ? 1 : 0));
        dest.writeByte((byte) (autoRecord ? 1 : 0));
        dest.writeInt(errCode);
        dest.writeList(recordIds);
    }

    @Override
    public String toString() {
        return "LineRecordInfo [RecordNum=" + recordNum + ", ResetName=" + resetName + ", IsVideoRecord=" + videoRecord + ", RecordName=" + recordName + ", RecordInitialTime="
                + recordInitialTime + ", RecordStartTime=" + recordStartTime + ", IsLocalRecording=" + localRecording + ", IsServerRecording=" + serverRecording
                + ", IsRecordStopByHold=" + stopByHold + ", IsAutoRecord=" + autoRecord + ", ErrCode=" + errCode + "]";
    }

}
