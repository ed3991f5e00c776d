/*
 * Holds one set of IPVT meeting data as strings: number, state, display name and agent, reason and
 * prompt codes with their texts, action and operate values, and conference details such as PSTN,
 * host code, URL and conference id. It also holds a list of IPVTMeetingUser entries. Fields start
 * as empty strings and an empty user list and are set one at a time through void setters. It moves
 * between processes as a Parcelable; the Parcel constructor reads the same sequence writeToParcel
 * writes, ending with the user list, so both must change together when a field is added.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class IPVTMeetingInfo implements Parcelable{

	private String number = "";
	private String state = "";
	private String displayName = "";
	private String userAgent = "";
	private String region = "";
	private String reasonCode = "";
	private String reasonText = "";
	private String actionType = "";
	private String serialNumber = "";
	private String creator = "";
	private String operate = "";

	private String pstn = "";
	private String hostCode = "";
	private String theme = ""; 
	private String hostNumber = "";
	private String url = "";
	private String passWord = "";
	private String confId = "";
	private String hostCallId = "";
	private String promptText = "";
	private String promptCode = "";

	/**
	 * The list starts empty, so getUserList on a default-constructed object returns a list, not
	 * null. setUserList replaces it with whatever list it is given.
	 */
	private ArrayList<IPVTMeetingUser> userList = new ArrayList<IPVTMeetingUser>();

	/**
	 * Unlike the setters in IPVTLineInfo and IPVTLineMember, these return void and cannot be
	 * chained.
	 */
	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setUserAgent(String agent) {
		this.userAgent = agent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getReasonText() {
		return reasonText;
	}

	public void setReasonText(String reasonText) {
		this.reasonText = reasonText;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	
	public String getPSTN() {
		return pstn;
	}

	public String getHostCode() {
		return hostCode;
	}

	public String getTheme() {
		return theme;
	}

	public String getHostNumber() {
		return hostNumber;
	}

	public String getUrl() {
		return url;
	}

	public String getPassWord() {
		return passWord;
	}

	public String getConfId() {
		return confId;
	}

	public String getHostCallId() {
		return hostCallId;
	}

	public void setPSTN(String pstn) {
		this.pstn = pstn;
	}

	public void setHostCode(String hostCode) {
		this.hostCode = hostCode;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setHostNumber(String number) {
		this.hostNumber = number;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public void setConfId(String confId) {
		this.confId = confId;
	}

	public void setHostCallId(String hostCallId) {
		this.hostCallId = hostCallId;
	}

	/**
	 * Returns the stored list itself, so a caller that adds users changes this object directly.
	 */
	public ArrayList<IPVTMeetingUser> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<IPVTMeetingUser> userList) {
		this.userList = userList;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}
	
	public String getPromptText() {
		return promptText;
	}

	public String getPromptCode() {
		return promptCode;
	}

	public void setPromptText(String promptText) {
		this.promptText = promptText;
	}

	public void setPromptCode(String promptCode) {
		this.promptCode = promptCode;
	}

	public void setSOperate(String operate) {
		this.operate = operate;
	}

	public String getSOperate() {
		return operate;
	}

	/**
	 * Prints the number, state, display name, agent, region, reason, action, serial, creator,
	 * prompt and operate fields. The conference fields, such as PSTN, URL, password and conference
	 * id, and the user list are not printed.
	 */
	@Override
	public String toString() {
		return "Number = " + number + " ,State = " + state + " ,DisplayName = " + displayName
				+ " ,UserAgent = " + userAgent + " ,mRegion = " + region
				+ " ,mReasonCode = " + reasonCode + " ,mReasonText = " + reasonText
				+ " ,mActionType = " + actionType + ",mSerialNumber = " + serialNumber
				+ " ,mCreator = " + creator
				+ " ,mPromptCode =  " + promptCode
				+ " ,mPromptText = " + promptText
				+ " ,mSOperate = " + operate;
	}

	/**
	 * Every field keeps its initializer: empty strings and an empty user list.
	 */
	public IPVTMeetingInfo() {
	}

	/**
	 * The field initializers run before this body, so each read replaces an empty default. The
	 * order must match writeToParcel exactly, with the typed user list last.
	 */
	public IPVTMeetingInfo(Parcel in) {

		number = in.readString();
		state = in.readString();
		displayName = in.readString();
		userAgent = in.readString();
		region = in.readString();
		reasonCode = in.readString();
		reasonText = in.readString();
		actionType = in.readString();

		serialNumber = in.readString();
		creator = in.readString();

		pstn = in.readString();
		hostCode = in.readString();
		theme = in.readString();
		hostNumber = in.readString();
		url = in.readString();
		passWord = in.readString();
		confId = in.readString();
		hostCallId = in.readString();

		promptText = in.readString();
		promptCode = in.readString();
		operate = in.readString();
		// createTypedArrayList builds a new list, which replaces the empty one from the
		// initializer.
		userList = in.createTypedArrayList(IPVTMeetingUser.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the 21 string fields in the same groups as the reads, then the user list. The Parcel
	 * constructor depends on this exact order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(number);
		dest.writeString(state);
		dest.writeString(displayName);
		dest.writeString(userAgent);
		dest.writeString(region);
		dest.writeString(reasonCode);
		dest.writeString(reasonText);
		dest.writeString(actionType);

		dest.writeString(serialNumber);
		dest.writeString(creator);

		dest.writeString(pstn);
		dest.writeString(hostCode);
		dest.writeString(theme);
		dest.writeString(hostNumber);
		dest.writeString(url);
		dest.writeString(passWord);
		dest.writeString(confId);
		dest.writeString(hostCallId);

		dest.writeString(promptText);
		dest.writeString(promptCode);
		dest.writeString(operate);
		dest.writeTypedList(userList);
	}

	/**
	 * Parcel readers rebuild instances through the Parcel constructor, and newArray gives them
	 * typed arrays.
	 */
	public static final Creator<IPVTMeetingInfo> CREATOR = new Creator<IPVTMeetingInfo>() {
		@Override
		public IPVTMeetingInfo createFromParcel(Parcel in) {
			return new IPVTMeetingInfo(in);
		}

		@Override
		public IPVTMeetingInfo[] newArray(int size) {
			return new IPVTMeetingInfo[size];
		}
	};

}
