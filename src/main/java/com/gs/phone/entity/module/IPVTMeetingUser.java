/*
 * Holds one meeting participant's details as strings, plus a flag for refreshing the name, and
 * moves them between processes through Android's Parcel mechanism. Every string field starts as an
 * empty string rather than null, so a default-constructed user returns no nulls until a setter or
 * unparcelling stores one. writeToParcel and the Parcel constructor must visit the fields in the
 * same order, because a Parcel carries no field names. CREATOR is the entry point the framework
 * uses to reach that constructor.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;

public class IPVTMeetingUser implements Parcelable {
    /**
     * All string defaults are empty strings, and the setters below store any value they are given,
     * including null, without checks.
     */
    private String number="";
    private String state="";
    private String displayName="";
    private String region="";
    private String reasonCode="";
    private String reasonText="";
    private String actionType="";
    private String userAgent="";
    private String sMsg="";
    private String sXMsg="";
    private String fromDisplay="";
    private String fromUser="";
    private String role="";
    /**
     * This is a plain flag for callers; nothing in this class reads or acts on it.
     */
    private boolean needUpdateName = false;

    public String getNumber() {
        return number;
    }
    public String getState() {
        return state;
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getRegion() {
        return region;
    }

    public  void setNumber(String number) {
        this.number = number;
    }
    public void setState(String state) {
        this.state = state;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setRegion(String region) {
        this.region = region;
    }
    public String getReasonCode() {
        return reasonCode;
    }
    public String getReasonText() {
        return reasonText;
    }
    public String getActionType() {
        return actionType;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }
    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getUserAgent() { return userAgent;}
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getsMsg() {
        return sMsg;
    }
    public void setsMsg(String sMsg) {
        this.sMsg = sMsg;
    }
    public String getsXMsg() {
        return sXMsg;
    }
    public void setsXMsg(String sXMsg) {
        this.sXMsg = sXMsg;
    }

    public boolean isNeedUpdateName() {
        return needUpdateName;
    }
    public void setNeedUpdateName(boolean updateName) { needUpdateName = updateName; }

    public void setFromDisplay(String fromDisplay) { this.fromDisplay = fromDisplay; }
    public String getFromDisplay() { return fromDisplay; }

    public void setFromUser(String fromUser) { this.fromUser = fromUser; }
    public String getFromUser() { return fromUser; }

    /**
     * The role is stored here but read back through getUserRole; there is no getRole.
     */
    public void setRole(String role) {
        this.role = role;
    }
    public String getUserRole() {
        return this.role;
    }

    /**
     * Leaves every field at its declared default: empty strings, and needUpdateName false.
     */
    public IPVTMeetingUser() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field means
     * changing both methods together, or every later field is read from the wrong slot. readString
     * can return null, which then replaces the empty-string default.
     */
    public IPVTMeetingUser(Parcel in) {
        this.number = in.readString();
        this.state = in.readString();
        this.displayName = in.readString();
        this.region = in.readString();
        this.reasonCode = in.readString();
        this.reasonText = in.readString();
        this.actionType = in.readString();
        this.userAgent = in.readString();
        this.sMsg = in.readString();
        this.sXMsg = in.readString();
        this.fromDisplay = in.readString();
        this.fromUser = in.readString();
        this.role = in.readString();
        this.needUpdateName = in.readByte() == 1;
    }

    /**
     * The framework finds this static field by its exact name to rebuild instances. newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<IPVTMeetingUser> CREATOR = new Creator<IPVTMeetingUser>() {
        @Override
        public IPVTMeetingUser createFromParcel(Parcel in) {
            return new IPVTMeetingUser(in);
        }

        @Override
        public IPVTMeetingUser[] newArray(int size) {
            return new IPVTMeetingUser[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that the Parcel constructor reads back.
        dest.writeString(number);
        dest.writeString(state);
        dest.writeString(displayName);
        dest.writeString(region);
        dest.writeString(reasonCode);
        dest.writeString(reasonText);
        dest.writeString(actionType);
        dest.writeString(userAgent);
        dest.writeString(sMsg);
        dest.writeString(sXMsg);
        dest.writeString(fromDisplay);
        dest.writeString(fromUser);
        dest.writeString(role);
        dest.writeInt(needUpdateName ? 1 : 0);
    }

    @Override
    public String toString() {
        // This text is for logging; reasonCode, reasonText, actionType and needUpdateName are left
        // out.
        return "Number = "+number+" ,State = "+state+" ,DisplayName = "+displayName
                +" ,UserAgent = "+userAgent+" ,mRegion = "+region+",sMsg = "+sMsg
                +" ,sXMsg = "+sXMsg+",fromDisplay = "+fromDisplay
                +",fromUser = "+fromUser+",role = "+role;
    }
}
