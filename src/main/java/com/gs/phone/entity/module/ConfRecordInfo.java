/*
 * Holds the recording state of a conference: whether local or server recording is active, when it
 * started, the last error code and a generated file name for local recordings. Callers switch
 * recording through setIsRecording, which counts each finished local recording and marks the name
 * for regeneration. getRecordName then builds a new name on demand from the clock, the time of the
 * first name and that count. The fields are reset, copied, written to a Parcel and read back in
 * one fixed order, so a new field must be added to setIdle, copyFrom, the Parcel constructor and
 * writeToParcel together.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConfRecordInfo implements Parcelable, Serializable {
	private static final String TAG = ConfRecordInfo.class.getSimpleName();
	
	/** Default constructor. */
    public ConfRecordInfo() {
    	setIdle();
    }

	/**
	 * copyFrom then overwrites every field from record, so nothing from setIdle survives; a null
	 * record throws NullPointerException.
	 */
	public ConfRecordInfo(ConfRecordInfo record) {
		setIdle();
		copyFrom(record);
    }

	/**
	 * Idle means no recording, error code -1, count 0 and resetName true. The next getRecordName
	 * call therefore builds a fresh name and, because the count is 0, also takes a new initial
	 * time.
	 */
	public void setIdle(){
		recordNum = 0;
		resetName = true;
		videoRecord = false;
		recordInitialTime = 0;
		recordStartTime = 0;
		recordName = "";
		recordMembers = "";
		localRecording = false;
		serverRecording = false;
		recordStopByHold = false;
		errCode = -1;
	}
	
	protected void copyFrom(ConfRecordInfo src) {
		recordNum = src.recordNum;
		resetName = src.resetName;
		videoRecord = src.videoRecord;
		recordInitialTime = src.recordInitialTime;
		recordStartTime = src.recordStartTime;
		recordName = src.recordName;
		recordMembers = src.recordMembers;
		localRecording = src.localRecording;
		serverRecording = src.serverRecording;
		recordStopByHold = src.recordStopByHold;
		errCode = src.errCode;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Each boolean travels as one
	 * byte, and only the value 1 reads as true.
	 */
	public ConfRecordInfo(Parcel in) {
		setIdle();
		recordNum = in.readInt();
		resetName = in.readByte() == 1;
		videoRecord = in.readByte() == 1;
		recordInitialTime = in.readLong();
		recordStartTime = in.readLong();
		recordName = in.readString();
		recordMembers = in.readString();
		localRecording = in.readByte() == 1;
		serverRecording = in.readByte() == 1;
		recordStopByHold = in.readByte() == 1;
		errCode = in.readInt();
    }

	public long getRecordStartTime() {
		return recordStartTime;
	}

	public void setRecordStartTime(long recordStartTime) {
		this.recordStartTime = recordStartTime;
	}

	/**
	 * The name is regenerated only when it is empty or resetName is set, and resetName is then
	 * cleared, so later calls return the same string until the next local stop. Example: after
	 * setIdle the first call gives a name ending _T_0.ogg, with T the current epoch millis; after
	 * one local stop, the next call ends _T_1.ogg with the same T.
	 */
	public String getRecordName() {
		if(TextUtils.isEmpty(recordName) || resetName) {
			recordName = generateRecordName();
			resetName = false;
		}
		return recordName;
	}
	
	public String getRecordMembers() {
		return recordMembers;
	}

	public void setRecordMembers(String recordMembers) {
		this.recordMembers = recordMembers;
	}

	public boolean isRecording() {
		return serverRecording || localRecording;
	}
	
	public boolean isLocalRecording() {
		return localRecording;
	}
	
	public void setIsLocalRecording(boolean record) {
		localRecording = record;
	}

	public boolean isServerRecording() {
		return serverRecording;
	}
	
	public void setIsServerRecording(boolean record) {
		serverRecording = record;
	}
	
	/**
	 * local selects which flag record sets. Only stopping a local recording advances the count and
	 * forces a new name; a server stop leaves the name as it is. The start time is set for either
	 * kind, so stopping one kind resets it to 0 even while the other kind is still running.
	 */
	public void setIsRecording(boolean record, boolean local) {
		if(local){
			localRecording = record;
		}else {
			serverRecording = record;
		}
		
		if(!record && local) {
			recordNum++;
			resetName = true;
		}
		setRecordStartTime(record ? SystemClock.elapsedRealtime() : 0);
	}
	
	public void setIsRecordStopByHold(boolean isRecordStopByHold) {
		this.recordStopByHold = isRecordStopByHold;
	}

	public boolean isRecordStopByHold(){
		return recordStopByHold;
	}
	
	public void setIsVideoRecord(boolean isVideoRecord) {
		this.videoRecord = isVideoRecord;
	}
	
	public boolean isVideoRecord(){
		return videoRecord;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public int getErrCode() {
		return errCode;
	}
	
	/**
	 * recordInitialTime is refreshed only while the count is 0, so all names in a series share the
	 * millis of their first name and differ only in the trailing count. If the date pattern were
	 * rejected, format stays empty and the name begins with the millis.
	 */
	private String generateRecordName(){
		Date date = new Date();
		//filename like: kkmmss_yyyyMMdd_<initial time>_<record num>.ogg (.mp4 for video)
        SimpleDateFormat simpleDateFormat = null;
        String format = "";
        if(recordNum == 0) {
        	recordInitialTime = date.getTime();
        }
        try {
			simpleDateFormat = new SimpleDateFormat("kkmmss_yyyyMMdd_");
		} catch (IllegalArgumentException e) {
		}
        if(null != simpleDateFormat){
            format = simpleDateFormat.format(date);
        }
        recordName = format + String.valueOf(recordInitialTime) + "_" + recordNum + (videoRecord ? ".mp4" : ".ogg");
        return recordName;
	}

	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<ConfRecordInfo> CREATOR = new Parcelable.Creator<ConfRecordInfo>() {
		public ConfRecordInfo createFromParcel(Parcel in) {
			return new ConfRecordInfo(in);
		}

		public ConfRecordInfo[] newArray(int size) {
			return new ConfRecordInfo[size];
		}
	};
	
	/**
	 * Field order must match the Parcel constructor exactly.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(recordNum);
		dest.writeByte((byte)(resetName ? 1 : 0));
		dest.writeByte((byte)(videoRecord ? 1 : 0));
		dest.writeLong(recordInitialTime);
		dest.writeLong(recordStartTime);
		dest.writeString(recordName);
		dest.writeString(recordMembers);
		dest.writeByte((byte)(localRecording ? 1 : 0));
		dest.writeByte((byte)(serverRecording ? 1 : 0));
		dest.writeByte((byte)(recordStopByHold ? 1 : 0));
		dest.writeInt(errCode);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LineRecordInfo [");
		sb.append("RecordNum="); sb.append(recordNum);
		sb.append(", ResetName="); sb.append(resetName);
		sb.append(", IsVideoRecord="); sb.append(videoRecord);
		sb.append(", RecordName="); sb.append(recordName);
		sb.append(", RecordMembers="); sb.append(recordMembers);
		sb.append(", RecordInitialTime="); sb.append(recordInitialTime);
		sb.append(", RecordStartTime="); sb.append(recordStartTime);
		sb.append(", IsLocalRecording="); sb.append(localRecording);
		sb.append(", IsServerRecording="); sb.append(serverRecording);
		sb.append(", IsRecordStopByHold="); sb.append(recordStopByHold);
		sb.append(", ErrCode="); sb.append(errCode);
		sb.append("]");
		return sb.toString();
	}

	/** record num: counts finished local recordings */
	private int recordNum;
	/**
	 * Set when the next getRecordName call must generate a new name; that call clears it.
	 */
	private boolean resetName;
	/** recording video:本地录视频使用 */
	private boolean videoRecord;
	/** records name名称 */
	private String recordName;
	/** records members */
	private String recordMembers;
	/** time of the first record, in milliseconds since epoch */
	private long recordInitialTime;
	/** elapsed real time when recording started */
	private long recordStartTime;
	/** flags when Local Recording start. */
	private boolean localRecording;
	/** flags when Server Recording start. */
	private boolean serverRecording;
	/** flags when Local Recording stop by hold. */
	private boolean recordStopByHold;
	/** recording error code */
	private int errCode;
}
