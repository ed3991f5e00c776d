/*
 * Holds the state of one IPVT conference line: conference identifiers and access strings, flags
 * for hand-up, recording, muting and camera, the local role, and a list of IPVTLineMember entries
 * for the remote parties. A new object starts empty through setIdle and is filled by setters that
 * return this, so calls can be chained. It crosses process boundaries as a Parcelable:
 * writeToParcel and the Parcel constructor walk the fields in one fixed order. The number and name
 * shown for the line come from the meeting number when one is set, and otherwise from the members
 * not marked as from a notify, joined with commas.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Each field has a getter and a setter. Most setters return this, but setIPVTRecordStartTime
 * returns void.
 */
public class IPVTLineInfo implements Parcelable {

	
	// IPVT line informations
	private String confName = "";
	private String meetingNum = "";
	private String password = "";
	private String serialNum = "";
	private String confUrl = "";
	private String pstn = "";
	private String confHost = "";
	private String hostCode = "";
	private String serverArea = "";
	private String creator = "";
	private String cameraName = "";
	private String cameraNumber = "";
	
	/**
	 * These flags, like the strings above, are reset to false by setIdle and carried through
	 * copyFrom, the Parcel and toString.
	 */
	private boolean handUp = false;
	private boolean notifyDetail = false;
	
	/**
	 * This field is public and is also reached through setIPVTRole and getIPVTRole. It holds one
	 * of the ROLE_ constants, but neither path checks the value.
	 */
	public int mIPVTRole = ROLE_NORMAL;
	
	private boolean active = false;
	private boolean recording = false;
	private boolean allowRecording= false;
	/**
	 * These are the role values for mIPVTRole. setIdle puts it back to ROLE_NORMAL.
	 */
	public static final int ROLE_NORMAL = 0;
	public static final int ROLE_GUEST = 1;
	public static final int ROLE_HOST = 2;
	
	private boolean muteByOther= false;
	private boolean cameraOff= false;
	private  boolean processingCamera = false;
	private boolean cameraInvite = false;

	// elapsed realtime at which recording started, 0 when not recording
	private long recordStartTime;

	// line members
	private List<IPVTLineMember> lineMembers = null;

	/**
	 * getIPVTRemoteNumber returns this when there is no meeting number and no usable member
	 * number.
	 */
	public static final String IPVT_CONF_SERVER_NUMBER = "80000";
	public static final String IPVT_NUMBER_HEADER = "entry";
	public static final String IPVT_CONF_ID_PREFIX = "Conf:";
	public static final String NEW_IPVT_CONF = "NewConf";

	/**
	 * setIdle leaves a non-null, empty member list, so getLineMembers on a new object returns an
	 * empty list, not null.
	 */
	public IPVTLineInfo() {

		setIdle();

	}

	/**
	 * setIdle runs first, but copyFrom then points lineMembers at info's list, so both objects end
	 * up using one member list.
	 */
	public IPVTLineInfo(IPVTLineInfo info) {

		setIdle();
		copyFrom(info);
	}

	/**
	 * Fields are read in the same order writeToParcel writes them, so adding or moving a field
	 * means changing both methods together. setIdle supplies the defaults, and the member list
	 * read at the end replaces the list it allocated.
	 */
	protected IPVTLineInfo(Parcel in) {

		setIdle();

		confName = in.readString();
		meetingNum = in.readString();
		password = in.readString();
		serialNum = in.readString();
		confUrl = in.readString();
		pstn = in.readString();
		confHost = in.readString();
		hostCode = in.readString();
		serverArea = in.readString();
		creator = in.readString();
		
		cameraName = in.readString();
		cameraNumber = in.readString();
		
		handUp = in.readByte() == 1;
		notifyDetail = in.readByte() == 1;
		
		mIPVTRole = in.readInt();
		active = in.readByte() == 1;
		recording = in.readByte() == 1;
		allowRecording = in.readByte() == 1;

		muteByOther = in.readByte() == 1;
		cameraOff = in.readByte() == 1;
		processingCamera = in.readByte() == 1;
		cameraInvite = in.readByte() == 1;

		recordStartTime = in.readLong();

		lineMembers = in.createTypedArrayList(IPVTLineMember.CREATOR);
	}

	/**
	 * Every string goes back to empty, every flag to false, the role to ROLE_NORMAL and the start
	 * time to 0. The member list is cleared in place, not replaced, so an object sharing it
	 * through copyFrom also loses its members.
	 */
	public void setIdle() {

		confName = "";
		meetingNum = "";
		password = "";
		serialNum = "";
		confUrl = "";
		pstn = "";
		confHost = "";
		hostCode = "";
		serverArea = "";
		creator = "";
		cameraName = "";
		cameraNumber = "";
		
		handUp = false;
		notifyDetail = false;
		
		mIPVTRole = ROLE_NORMAL;
		
		active = false;
		recording = false;
		allowRecording= false;
		
		muteByOther= false;
		cameraOff= false;
		processingCamera = false;
		cameraInvite = false;
		
		recordStartTime = 0;
		if (lineMembers == null) {

			lineMembers = new ArrayList<IPVTLineMember>();
		}
		lineMembers.clear();
	}

	/**
	 * Scalar fields and strings are taken by value, and since strings are immutable they stay
	 * independent.
	 */
	protected void copyFrom(IPVTLineInfo info) {

		confName = info.confName;
		meetingNum = info.meetingNum;
		password = info.password;
		serialNum = info.serialNum;
		confUrl = info.confUrl;
		pstn = info.pstn;
		confHost = info.confHost;
		hostCode = info.hostCode;
		serverArea = info.serverArea;
		creator = info.creator;
		cameraName = info.cameraName;
		cameraNumber = info.cameraNumber;
		
		handUp = info.handUp;
		notifyDetail = info.notifyDetail;
		
		mIPVTRole = info.mIPVTRole;
		active = info.active;
		recording = info.recording;
		allowRecording = info.allowRecording;

		muteByOther = info.muteByOther;
		cameraOff = info.cameraOff;
		processingCamera = info.processingCamera;
		cameraInvite = info.cameraInvite;
		
		recordStartTime = info.recordStartTime;
		// The list itself is shared, not copied, so adding or removing members through either
		// object changes both.
		lineMembers = info.lineMembers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This field order is the wire format. The Parcel constructor must read the same sequence,
	 * ending with the recording start time and then the typed member list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(confName);
		dest.writeString(meetingNum);
		dest.writeString(password);
		dest.writeString(serialNum);
		dest.writeString(confUrl);
		dest.writeString(pstn);
		dest.writeString(confHost);
		dest.writeString(hostCode);
		dest.writeString(serverArea);
		dest.writeString(creator);
		dest.writeString(cameraName);
		dest.writeString(cameraNumber);
		
		dest.writeInt(handUp ? 1 : 0);
		dest.writeInt(notifyDetail ? 1 : 0);
		
		dest.writeInt(mIPVTRole);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(recording ? 1 : 0);
		dest.writeInt(allowRecording ? 1 : 0);

		dest.writeInt(muteByOther ? 1 : 0);
		dest.writeInt(cameraOff ? 1 : 0);
		dest.writeInt(processingCamera ? 1 : 0);
		dest.writeInt(cameraInvite ? 1 : 0);
		
		dest.writeLong(recordStartTime);
		dest.writeTypedList(lineMembers);
	}

	/**
	 * The tag is built from the meeting number; for example, meetingNum "123" gives "Conf:123".
	 */
	public String getIPVTConfTag() {

		return IPVT_CONF_ID_PREFIX + meetingNum;
	}

	/**
	 * Setters return this so calls can be chained, as in new
	 * IPVTLineInfo().setIPVTMeetingNum(n).setIPVTPassword(p).
	 */
	public IPVTLineInfo setIPVTConfName(String name) {

		confName = name;
		return this;
	}

	public String getIPVTConfName() {

		return confName;
	}

	public IPVTLineInfo setIPVTMeetingNum(String number) {

		meetingNum = number;
		return this;
	}

	public String getIPVTMeetingNum() {

		return meetingNum;
	}

	public IPVTLineInfo setIPVTPassword(String pwd) {

		password = pwd;
		return this;
	}

	public String getIPVTPassword() {

		return password;
	}
	public IPVTLineInfo setIPVTServerArea(String serverArea) {

		this.serverArea = serverArea;
		return this;
	}
	
	public String getIPVTServerArea() {

		return serverArea;
	}

	public IPVTLineInfo setIPVTSerialNum(String number) {

		serialNum = number;
		return this;
	}

	public String getIPVTSerialNum() {

		return serialNum;
	}

	public IPVTLineInfo setIPVTConfURL(String url) {

		confUrl = url;
		return this;
	}

	public String getIPVTConfURL() {

		return confUrl;
	}

	public IPVTLineInfo setIPVTPSTN(String number) {

		pstn = number;
		return this;
	}

	public String getIPVTPSTN() {

		return pstn;
	}

	public IPVTLineInfo setIPVTConfHost(String host) {

		confHost = host;
		return this;
	}

	public String getIPVTConfHost() {

		return confHost;
	}

	public IPVTLineInfo setIPVTHostCode(String code) {

		hostCode = code;
		return this;
	}

	public String getIPVTHostCode() {

		return hostCode;
	}

	public IPVTLineInfo setIPVTCreator(String new_creator) {

		creator = new_creator;
		return this;
	}

	public String getIPVTCreator() {

		return creator;
	}
	
	public IPVTLineInfo setIPVTCameraName(String cameraName) {

		this.cameraName = cameraName;
		return this;
	}
	
	public String getIPVTCameraName() {

		return cameraName;
	}
	
	public IPVTLineInfo setIPVTCameraNumber(String cameraNumber) {

		this.cameraNumber = cameraNumber;
		return this;
	}
	
	public String getIPVTCameraNumber() {

		return cameraNumber;
	}
	
	public IPVTLineInfo setIPVTHandUp(boolean handUp){
		 this.handUp = handUp;
		 return this;
	}
	
	public boolean isIPVTHandUp(){
		return handUp;
	}

	public IPVTLineInfo setIsActive(boolean isActive) {

		active = isActive;
		return this;
	}

	public boolean isActive() {

		return active;
	}

	/**
	 * Starting a recording stamps recordStartTime with SystemClock.elapsedRealtime(), and stopping
	 * resets it to 0. Calling this with true again restarts the timestamp. The recording length in
	 * milliseconds is elapsedRealtime() minus getIPVTRecordStartTime().
	 */
	public IPVTLineInfo setIPVTRecording(boolean isRecording) {

		recording = isRecording;
		setIPVTRecordStartTime(isRecording ? SystemClock.elapsedRealtime() : 0);
		return this;
	}

	public boolean isIPVTRecording() {

		return recording;
	}
	public IPVTLineInfo setAllowIPVTRecording(boolean isAllowRecording) {

		allowRecording = isAllowRecording;
		return this;
	}
	
	public boolean isAllowIPVTRecording() {

		return allowRecording;
	}
	
	
	public IPVTLineInfo setHasNotifyDetail(boolean hasNotifyDetail) {
		notifyDetail = hasNotifyDetail;
		return this;
	}
	
	public boolean hasNotifyDetail() {
		return notifyDetail;
	}
	
	public IPVTLineInfo setIPVTRole(int role) {

		mIPVTRole = role;
		return this;
	}

	public int getIPVTRole() {

		return mIPVTRole;
	}

	public boolean isMuteByOther() {
		return muteByOther;
	}

	public IPVTLineInfo setMuteByOther(boolean muteByOther) {
		this.muteByOther = muteByOther;
		return this;
	}

	public boolean isCameraOff() {
		return cameraOff;
	}

	public boolean isCameraInvite() {
		return cameraInvite;
	}

	public boolean isProcessingCamera() {
		return processingCamera;
	}

	public IPVTLineInfo setCameraOff(boolean cameraOff) {
		this.cameraOff = cameraOff;
		return this;
	}

	public IPVTLineInfo setCameraInvite(boolean cameraInvite) {
		this.cameraInvite = cameraInvite;
		return this;
	}

	public IPVTLineInfo setProcessingCamera(boolean processingCamera) {
		this.processingCamera = processingCamera;
		return this;
	}


	public long getIPVTRecordStartTime() {

		return recordStartTime;
	}

	/**
	 * This sets the start time alone and leaves the recording flag as it is. setIPVTRecording is
	 * the path that keeps the two in step.
	 */
	public void setIPVTRecordStartTime(long time) {

		recordStartTime = time;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes alter this object's members
	 * and any object sharing the list.
	 */
	public List<IPVTLineMember> getLineMembers() {

		return lineMembers;
	}

	/**
	 * A linear search that returns the first member whose number equals the argument. It returns
	 * null when none matches or the list is null.
	 */
	public IPVTLineMember getLineMember(String number) {

		if (lineMembers != null) {
			for (IPVTLineMember member : lineMembers) {
				if (member.getNumber().equals(number)) {
					return member;
				}
			}
		}
		return null;
	}

	/**
	 * The loop walks from the end so a removal does not shift entries still to be checked. Every
	 * member with that number is removed, not only the first.
	 */
	public void removeLineMember(String number) {

		if (lineMembers != null) {
			for (int i = lineMembers.size() - 1; i >= 0; i--) {
				if (lineMembers.get(i).getNumber().equals(number)) {
					lineMembers.remove(i);
				}
			}
		}
	}
	

	/**
	 * Members with a null or empty number are ignored. With isNewAdd true, the member is appended
	 * even if an entry with the same number already exists. Otherwise each entry with a matching
	 * number is replaced, and nothing is added when none matches.
	 */
	public void addLineMember(IPVTLineMember newMember, boolean isNewAdd) {

		if (TextUtils.isEmpty(newMember.getNumber())) {
			return;
		}
		if (lineMembers == null) {
			lineMembers = new ArrayList<IPVTLineMember>();
		}

		if (isNewAdd) {
			lineMembers.add(newMember);
		} else {
			for (int i = 0; i < lineMembers.size(); i++) {

				if (newMember.getNumber().equals(lineMembers.get(i).getNumber())) {
					// A copy is stored so later changes to the caller's newMember do not reach the
					// list.
					IPVTLineMember changeMember = new IPVTLineMember(newMember);
					lineMembers.set(i, changeMember);
				}
			}
		}
	}

	/**
	 * A non-empty meeting number always wins. Otherwise the non-empty numbers of members not from
	 * a notify are joined with commas; for example, members 101, 102 (from notify) and 103 give
	 * "101,103". If no number qualifies, the server number "80000" is returned.
	 */
	public String getIPVTRemoteNumber() {

		if (!TextUtils.isEmpty(meetingNum)) {
			return meetingNum;
		}

		// join remote numbers
		if (lineMembers != null && lineMembers.size() > 0) {
			String remoteNumbers = "";
			for (int i = 0; i < lineMembers.size(); i++) {
				IPVTLineMember member = lineMembers.get(i);
				String memberNumber = member.getNumber();
				if (!TextUtils.isEmpty(memberNumber) && !member.isFromNotify()) {

					remoteNumbers += memberNumber + ",";
				}
			}
			if (!TextUtils.isEmpty(remoteNumbers) && remoteNumbers.length() > 0) {

				// Drops the trailing comma added after the last number.
				return remoteNumbers.substring(0, remoteNumbers.length() - 1);
			}
		}

		return IPVT_CONF_SERVER_NUMBER;
	}

	/**
	 * Members are chosen as in getIPVTRemoteNumber, but each one contributes its show name, or its
	 * number when the show name is empty. With no meeting number and no usable member, the result
	 * is an empty string, not the server number.
	 */
	public String getIPVTRemoteName() {

		if (!TextUtils.isEmpty(meetingNum)) {
			return meetingNum;
		}

		// get remote name
		if (lineMembers != null && lineMembers.size() > 0) {
			String remoteNames = "";
			for (int i = 0; i < lineMembers.size(); i++) {
				IPVTLineMember member = lineMembers.get(i);
				String memberNumber = member.getNumber();
				String memberName = member.getShowName();
				if (!member.isFromNotify()) {
					if (!TextUtils.isEmpty(memberName)) {
						remoteNames += memberName + ",";
					} else if (!TextUtils.isEmpty(memberNumber)) {
						remoteNames += memberNumber + ",";
					}
				}
			}
			if (!TextUtils.isEmpty(remoteNames) && remoteNames.length() > 0) {

				return remoteNames.substring(0, remoteNames.length() - 1);
			}
		}

		return "";
	}

	@Override
	public String toString() {
		return "IPVTLineInfo [mIPVTConfName=" + confName + ", mIPVTMeetingNum=" + meetingNum + ", mIPVTPassword="
				+ password + ", mIPVTSerialNum=" + serialNum + ", mIPVTConfURL=" + confUrl + ", mIPVTPSTN=" + pstn
				+ ", mIPVTConfHost=" + confHost + ", mIPVTHostcode=" + hostCode + ", mIPVTCreator=" + creator
				+ ", mIPVTCameraName=" + cameraName + ", mIPVTCameraNumber=" + cameraNumber
				+ ", mIPVTRole=" + mIPVTRole + ", mHasNotifyDetail=" + notifyDetail + ", mIsActive=" + active
				+ ", mIPVTRecording=" + recording + ", mAllowIPVTRecording=" + allowRecording
				+ ", mIsIPVTHandUp=" + handUp + ", mMuteByOther=" + muteByOther
				+ ", mIsCameraOff=" + cameraOff + ", mIsProcessingCamera=" + processingCamera
				+ ", mIsCameraInvite=" + cameraInvite
				+ ", mIPVTRecordStartTime=" + recordStartTime + ", mLineMembers=" + lineMembers
				+ "]";
	}

	/**
	 * Parcel readers rebuild instances through the protected Parcel constructor, and newArray
	 * gives them typed arrays.
	 */
	public static final Parcelable.Creator<IPVTLineInfo> CREATOR = new Parcelable.Creator<IPVTLineInfo>() {
		public IPVTLineInfo createFromParcel(Parcel in) {
			return new IPVTLineInfo(in);
		}

		public IPVTLineInfo[] newArray(int size) {
			return new IPVTLineInfo[size];
		}
	};
}
