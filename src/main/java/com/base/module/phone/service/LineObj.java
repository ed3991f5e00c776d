/*
 * Per-line call record that implements Parcelable. It has about forty public fields holding ids,
 * timestamps, caller and log strings, an icon Bitmap and many boolean flags. Getters and setters
 * cover many of these fields, and a few action methods sit alongside them. Because every field is
 * public and non-final, code can read or write it directly without using the accessors. Every
 * constructor and method body throws RuntimeException("Stub!").
 */
package com.base.module.phone.service;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LineObj implements Parcelable {
    public static final Parcelable.Creator<LineObj> CREATOR = null;
    /**
     * These ints are public and non-final, so any holder of the object can change them without
     * calling setLineId or other setters.
     */
    public int mAccount;
    public int mState;
    /**
     * The two timestamps are long; getStartTimestamp also returns long, but getConnectingTimeCount
     * returns int.
     */
    public long mConnectingTimestamp;
    public long mStartTimestamp;
    public int mLineId;
    public int mCallStartType;
    public int mContentModeVisiable;
    /**
     * Plain String fields for number, name, diversion and log details; getDiversion and
     * getDiversionNum are separate getters.
     */
    public String mCallerNumber;
    public String mdiversionNum;
    public String mdiversionName;
    public String mdiversionReason;
    public String mCallerName;
    public String mCallLogNumber;
    public String mCallLogName;
    public String mPicShowUrl;
    public String mUseRingtone;
    /**
     * Bitmap field; getCallerIcon and setCallerIcon take and return the same Bitmap type.
     */
    public Bitmap mCallerIcon;
    public boolean mHasWriteIcon;
    public boolean mIsMute;
    public boolean mIsRemoteMute;
    /**
     * Declared as int, unlike the boolean mIs* fields around it.
     */
    public int mIsCallingCount;
    public boolean mIsReject;
    public boolean mIsMulticast;
    public boolean mIsMulticastCallIn;
    public boolean mIsBluetooth;
    public boolean mIsInConference;
    /**
     * Int seat id, exposed through getConferenceSeatID and setConferenceSeatID alongside the
     * boolean mIsInConference.
     */
    public int mConferenceSeatID;
    public boolean mIsILBCLine;
    public boolean mIsOpusLine;
    public boolean mIsRingingBefore;
    public boolean mIsNeedShowIPCBoard;
    public boolean mIsVideo;
    public boolean mIsVideoRingback;
    public boolean mIsVideoComming;
    /**
     * Exposed through getUcmNotifyMsg and setUcmNotifyMsg as well as directly.
     */
    public String mUcmNotifyMsg;
    /**
     * mLightIndex is an int, and so is the argument to startLight.
     */
    public int mLightIndex;
    public String mMsgContain;
    public int mMsg;
    public boolean mIsSrtp;
    public boolean mIsSrtpError;
    /**
     * The DTMF text has getDtmfStr and setDtmfStr, while the auto-send flag has setIsAutoSendDTMF
     * and isAutoSendDTMF.
     */
    public String mDtmfStr;
    public boolean mIsG729Line;
    public boolean mIsAutoSendDTMF;
    public boolean mIsVideoBefore;
    public boolean mIsRingingMute;

    /**
     * No-argument constructor; the Parcel constructor below is the other way to build one.
     */
    public LineObj() {
        throw new RuntimeException("Stub!");
    }

    /**
     * By Parcelable convention, this constructor must read values in the same order writeToParcel
     * writes them, so the two have to change together.
     */
    public LineObj(Parcel parcel) {
        throw new RuntimeException("Stub!");
    }

    public String getUcmNotifyMsg() {
        throw new RuntimeException("Stub!");
    }

    public void setUcmNotifyMsg(String notifyMsg) {
        throw new RuntimeException("Stub!");
    }

    public int getState() {
        throw new RuntimeException("Stub!");
    }

    public boolean isSrtp() {
        throw new RuntimeException("Stub!");
    }

    public int getAccountNumber() {
        throw new RuntimeException("Stub!");
    }

    public int getMessageType() {
        throw new RuntimeException("Stub!");
    }

    public int getConnectingTimeCount() {
        throw new RuntimeException("Stub!");
    }

    public long getStartTimestamp() {
        throw new RuntimeException("Stub!");
    }

    public String getCallLogNumber() {
        throw new RuntimeException("Stub!");
    }

    public String getCallLogName() {
        throw new RuntimeException("Stub!");
    }

    /**
     * These setters use a "Lock" prefix but take the same values that getCallLogNumber and
     * getCallLogName return.
     */
    public void setLockCallLogNumber(String number) {
        throw new RuntimeException("Stub!");
    }

    public void setLockCallLogName(String name) {
        throw new RuntimeException("Stub!");
    }

    public String getCallerNumber() {
        throw new RuntimeException("Stub!");
    }

    public String getDiversion() {
        throw new RuntimeException("Stub!");
    }

    public String getDiversionNum() {
        throw new RuntimeException("Stub!");
    }

    public String getCallerName() {
        throw new RuntimeException("Stub!");
    }

    public String getPicShowUrl() {
        throw new RuntimeException("Stub!");
    }

    public void setCallerName(String callerName) {
        throw new RuntimeException("Stub!");
    }

    public void setCallerNumber(String callerNumber) {
        throw new RuntimeException("Stub!");
    }

    public void setMsgContain(String msgContain) {
        throw new RuntimeException("Stub!");
    }

    public void setPicShowUrl(String picShowUrl) {
        throw new RuntimeException("Stub!");
    }

    public Bitmap getCallerIcon() {
        throw new RuntimeException("Stub!");
    }

    public void setCallerIcon(Bitmap icon) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Name kept as declared; it pairs with getCallStartType.
     */
    public void restetCallStartType() {
        throw new RuntimeException("Stub!");
    }

    public int getCallStartType() {
        throw new RuntimeException("Stub!");
    }

    public void setLineId(int lineId) {
        throw new RuntimeException("Stub!");
    }

    public int getLineId() {
        throw new RuntimeException("Stub!");
    }

    public boolean isInConference() {
        throw new RuntimeException("Stub!");
    }

    public void setInConference(boolean inConference) {
        throw new RuntimeException("Stub!");
    }

    public int getConferenceSeatID() {
        throw new RuntimeException("Stub!");
    }

    public void setConferenceSeatID(int seatID) {
        throw new RuntimeException("Stub!");
    }

    public String getDtmfStr() {
        throw new RuntimeException("Stub!");
    }

    public void setDtmfStr(String dtmfStr) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The mute accessors use the names isOnMute and setOnMute rather than following the field name
     * mIsMute.
     */
    public boolean isOnMute() {
        throw new RuntimeException("Stub!");
    }

    public void setOnMute(boolean mute) {
        throw new RuntimeException("Stub!");
    }

    public boolean isOnRingingMute() {
        throw new RuntimeException("Stub!");
    }

    public void setOnRingingMute(boolean ringingMute) {
        throw new RuntimeException("Stub!");
    }

    public boolean isRemoteOnMute() {
        throw new RuntimeException("Stub!");
    }

    public void setRemoteOnMute(boolean remoteMute) {
        throw new RuntimeException("Stub!");
    }

    public boolean isReject() {
        throw new RuntimeException("Stub!");
    }

    public void setReject(boolean reject) {
        throw new RuntimeException("Stub!");
    }

    public void setBluetooth(boolean bluetooth) {
        throw new RuntimeException("Stub!");
    }

    public void setIsG729Line(boolean isG729Line) {
        throw new RuntimeException("Stub!");
    }

    public void setIsSrtpError(boolean isSrtpError) {
        throw new RuntimeException("Stub!");
    }

    public void setIsILBCLine(boolean isILBCLine) {
        throw new RuntimeException("Stub!");
    }

    public void setIsOpusLine(boolean isOpusLine) {
        throw new RuntimeException("Stub!");
    }

    public void setIsMulticast(boolean isMulticast) {
        throw new RuntimeException("Stub!");
    }

    public void setIsAutoSendDTMF(boolean isAutoSendDTMF) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Takes and returns an int, matching the int field mContentModeVisiable.
     */
    public void setContentModeVisiability(int modeVisiability) {
        throw new RuntimeException("Stub!");
    }

    public void setIsMulticastCallIn(boolean isMulticastCallIn) {
        throw new RuntimeException("Stub!");
    }

    public boolean isVideoRingback() {
        throw new RuntimeException("Stub!");
    }

    public boolean isRingingBefore() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Unlike its neighbours, this boolean query has no field with a matching name.
     */
    public boolean isCanStartRingback() {
        throw new RuntimeException("Stub!");
    }

    public boolean isVideo() {
        throw new RuntimeException("Stub!");
    }

    public boolean isVideoBefore() {
        throw new RuntimeException("Stub!");
    }

    public boolean isVideoComming() {
        throw new RuntimeException("Stub!");
    }

    public boolean isNeedShowIPCBoard() {
        throw new RuntimeException("Stub!");
    }

    public boolean isBluetooth() {
        throw new RuntimeException("Stub!");
    }

    public boolean isG729Line() {
        throw new RuntimeException("Stub!");
    }

    public boolean isSrtpError() {
        throw new RuntimeException("Stub!");
    }

    public boolean isOpusLine() {
        throw new RuntimeException("Stub!");
    }

    public boolean isILBCLine() {
        throw new RuntimeException("Stub!");
    }

    public boolean isMulticast() {
        throw new RuntimeException("Stub!");
    }

    public boolean isMulticastCallIn() {
        throw new RuntimeException("Stub!");
    }

    public boolean isAutoSendDTMF() {
        throw new RuntimeException("Stub!");
    }

    public int getContentModeVisiability() {
        throw new RuntimeException("Stub!");
    }

    public String getUseRingtone() {
        throw new RuntimeException("Stub!");
    }

    public String getMsgContain() {
        throw new RuntimeException("Stub!");
    }

    /**
     * startCallingTimeCheck, startLight and closeLight are actions rather than accessors.
     */
    public void startCallingTimeCheck() {
        throw new RuntimeException("Stub!");
    }

    public void startLight(int index) {
        throw new RuntimeException("Stub!");
    }

    public void closeLight() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Parcelable contract; writeToParcel takes the target Parcel and a flags int.
     */
    public int describeContents() {
        throw new RuntimeException("Stub!");
    }

    public void writeToParcel(Parcel parcel, int i) {
        throw new RuntimeException("Stub!");
    }
}
