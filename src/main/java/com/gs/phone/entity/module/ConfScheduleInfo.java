/*
 * Holds the settings of a scheduled conference as plain values: its name and password, lock state,
 * several automatic behaviours, whether it is scheduled, and its meeting id. setIdle resets the
 * state and copyFrom duplicates it. writeToParcel and the Parcel constructor carry the state
 * across process boundaries and must list the fields in the same order. Each setter stores its
 * argument as given, with no check against the other fields.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ConfScheduleInfo implements Parcelable, Serializable {

	/** Default constructor. */
	public ConfScheduleInfo() {
		setIdle();
	}
    
	/**
	 * copyFrom overwrites every field that setIdle set, so the copy matches info completely; a
	 * null info throws NullPointerException.
	 */
	public ConfScheduleInfo(ConfScheduleInfo info) {
		setIdle();
		copyFrom(info);
    }

	/**
	 * Idle means an empty name and password, every flag false, and a meeting id of -1.
	 */
	public void setIdle() {
		pwd = "";
		confName = "";
		hasPwd = false;
		hasLock = false;
		autoRecord = false;
		autoEnterMute = false;
		autoAnswerScheduledMember = false;
		scheduled = false;
		scheduleMeetingId = -1;
	}
	
	protected void copyFrom(ConfScheduleInfo src) {
		pwd = src.pwd;
		confName = src.confName;
		hasPwd = src.hasPwd;
		hasLock = src.hasLock;
		autoRecord = src.autoRecord;
		autoEnterMute = src.autoEnterMute;
		autoAnswerScheduledMember = src.autoAnswerScheduledMember;
		scheduled = src.scheduled;
		scheduleMeetingId = src.scheduleMeetingId;
	}
	
	/**
	 * Reads in writeToParcel's order: two strings, then six flag bytes where only 1 reads as true,
	 * then the long meeting id.
	 */
	public ConfScheduleInfo(Parcel in) {
		setIdle();
		pwd = in.readString();
		confName = in.readString();
		hasPwd = in.readByte() == 1;
		hasLock = in.readByte() == 1;
		autoRecord = in.readByte() == 1;
		autoEnterMute = in.readByte() == 1;
		autoAnswerScheduledMember = in.readByte() == 1;
		scheduled = in.readByte() == 1;
		scheduleMeetingId = in.readLong();
	}

	public String getPwd() {
		return pwd;
	}

	/**
	 * hasPwd is kept separately and is not changed here, so callers must set it themselves when
	 * the password is set or cleared.
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getConfName() {
		return confName;
	}

	public void setConfName(String confName) {
		this.confName = confName;
	}

	public boolean hasPwd() {
		return hasPwd;
	}

	public void setHasPwd(boolean hasPwd) {
		this.hasPwd = hasPwd;
	}

	public boolean hasLock() {
		return hasLock;
	}

	public void setHasLock(boolean hasLock) {
		this.hasLock = hasLock;
	}

	public boolean isAutoRecord() {
		return autoRecord;
	}

	public void setAutoRecord(boolean autoRecord) {
		this.autoRecord = autoRecord;
	}

	public boolean isAutoEnterMute() {
		return autoEnterMute;
	}

	public void setAutoEnterMute(boolean autoEnterMute) {
		this.autoEnterMute = autoEnterMute;
	}

	public boolean isAutoAnswerScheduledMember() {
		return autoAnswerScheduledMember;
	}

	public void setAutoAnswerScheduledMember(boolean autoAnswerScheduledMember) {
		this.autoAnswerScheduledMember = autoAnswerScheduledMember;
	}
	
	public boolean isIsScheduled() {
		return scheduled;
	}

	public void setIsScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public long getScheduleMeetingId() {
		return scheduleMeetingId;
	}

	public void setScheduleMeetingId(long scheduleMeetingId) {
		this.scheduleMeetingId = scheduleMeetingId;
	}

	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<ConfScheduleInfo> CREATOR = new Parcelable.Creator<ConfScheduleInfo>() {
		public ConfScheduleInfo createFromParcel(Parcel in) {
			return new ConfScheduleInfo(in);
		}

		public ConfScheduleInfo[] newArray(int size) {
			return new ConfScheduleInfo[size];
		}
	};
	
	/**
	 * Field order must mirror the Parcel constructor; a change in one requires the same change in
	 * the other.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pwd);
		dest.writeString(confName);
		dest.writeByte((byte)(hasPwd ? 1 : 0));
		dest.writeByte((byte)(hasLock ? 1 : 0));
		dest.writeByte((byte)(autoRecord ? 1 : 0));
		dest.writeByte((byte)(autoEnterMute ? 1 : 0));
		dest.writeByte((byte)(autoAnswerScheduledMember ? 1 : 0));
		dest.writeByte((byte)(scheduled ? 1 : 0));
		dest.writeLong(scheduleMeetingId);
	}
	
	/**
	 * Prints the name and flags only; pwd and scheduleMeetingId are not included in the output.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConfBaseInfo [");
		sb.append("confName="); sb.append(confName);
		sb.append(",hasPwd="); sb.append(hasPwd);
		sb.append(",hasLock="); sb.append(hasLock);
		sb.append(",isAutoRecord="); sb.append(autoRecord);
		sb.append(",isAutoEnterMute="); sb.append(autoEnterMute);
		sb.append(",isAutoAnswerScheduledMember="); sb.append(autoAnswerScheduledMember);
		sb.append(",isScheduled="); sb.append(scheduled);
		sb.append("]");
		return sb.toString();
	}

	/** conf password. */
	private String pwd;
	/** current conf name. */
	private String confName;
	/** Is conf password protected. */
	private boolean hasPwd;
	/** Is conf locked. */
	private boolean hasLock;
    /** Is conf auto record. */
	private boolean autoRecord;
    /** Is conf auto enter mute. */
	private boolean autoEnterMute;
    /** Is conf auto answer scheduled member. */
	private boolean autoAnswerScheduledMember;
	/** Is conf scheduled. */
	private boolean scheduled;
	/** scheduled meeting ID */
	private long scheduleMeetingId;

	/**
	 * Static, so it is neither parcelled nor serialized with an instance.
	 */
	private static final String TAG = ConfScheduleInfo.class.getSimpleName();

}
