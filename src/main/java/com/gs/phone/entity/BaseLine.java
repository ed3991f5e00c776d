package com.gs.phone.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.gs.phone.context.PhoneContext.LineStatus;
import com.gs.phone.entity.module.IPVTLineInfo;
import com.gs.phone.entity.module.LineBaseInfo;
import com.gs.phone.entity.module.LineMediaInfo;
import com.gs.phone.entity.module.LineRecordInfo;
import com.gs.phone.entity.module.LineStatusInfo;
import com.gs.phone.entity.module.MulticastInfo;

import java.io.Serializable;
import java.util.List;

/**
 * Line information
 */
public class BaseLine implements Parcelable,Serializable{
	private static final String TAG = "BaseLine";

	public static final Parcelable.Creator<BaseLine> CREATOR = new Parcelable.Creator<BaseLine>() {
		@Override
		public BaseLine createFromParcel(Parcel in) {
			return new BaseLine(in);
		}

		@Override
		public BaseLine[] newArray(int size) {
			return new BaseLine[size];
		}
	};

	/**
	 * account base info
	 */
	private LineBaseInfo baseInfo;

	/**
	 * account status, include call info, hang info and so on
	 */
	private LineStatusInfo statusInfo;

	/**
	 * account media, include speak codec, video codec info
	 */
	private LineMediaInfo mediaInfo;

	/**
	 * call record info
	 */
	private LineRecordInfo recordInfo;

	private IPVTLineInfo ipvtLineInfo;

	private MulticastInfo multicastInfo;

	private LineMembersInfo lineMembersInfo;

	/**
	 * Get account base info
	 * @return account base info
	 */
	public LineBaseInfo getBaseInfo() {
		return baseInfo;
	}

	/**
	 * Get account status，include call info, talk info and so on
	 * @return account status
	 */
	public LineStatusInfo getStatusInfo() {
		return statusInfo;
	}

	/**
	 * Get account media
	 * @return return media info
	 */
	public LineMediaInfo getMediaInfo() {
		return mediaInfo;
	}

	/**
	 * Get call record info
	 * @return return call record info
	 */
	public LineRecordInfo getRecordInfo() {
		return recordInfo;
	}

	public IPVTLineInfo getIPVTLineInfo() {
		return ipvtLineInfo;
	}

	public MulticastInfo getMulticastInfo() {
		return multicastInfo;
	}

	public LineMembersInfo getLineMembersInfo() {
		return lineMembersInfo;
	}

	/**
	 * These create methods run lazily and are idempotent. An existing instance and its state are
	 * kept.
	 */
	public void createIPVTLineInfo() {
		if (ipvtLineInfo == null) {
			ipvtLineInfo = new IPVTLineInfo();
		}
	}

	public void createMulticastLineInfo() {
		if (multicastInfo == null) {
			multicastInfo = new MulticastInfo();
		}
	}

	public void createLineMembersInfo() {
		if (lineMembersInfo == null) {
			lineMembersInfo = new LineMembersInfo();
		}
	}
	/*********************************  LineBaseInfo ***********************/
	/**
	 * Judge whether the account is in use
	 * @return if account is in use, return true, else return false
	 */
	public boolean isInUse() {
		// The line counts as in use whenever it has a line id other than -1. That -1 is also what
		// getLineId returns when there is no base info.
		return getLineId() != -1;
	}
	/**
	 * Get line ID
	 * @return return line ID, or -1 if there is no base info
	 */
	public int getLineId() {
		if (baseInfo != null) {
			return baseInfo.getLineId();
		} else {
			return -1;
		}
	}
	/**
	 * Judge if it is a SIP line
	 * @return if the type of line is SIP, return true, else return false
	 */
	public boolean isSipLine() {
		if (baseInfo != null) {
			return baseInfo.isSipLine();
		} else {
			return false;
		}
	}

	/**
	 * Judge if it is a Multicast line
	 * @return if the type of line is Multicast, return true, else return false
	 */
	public boolean isMulticastLine() {
		if (baseInfo != null) {
			return baseInfo.isMulticastLine();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is a Bluetooth line
	 * @return if the type of line is Bluetooth, return true, else return false
	 */
	public boolean isBluetoothLine() {
		if (baseInfo != null) {
			return baseInfo.isBluetoothLine();
		} else {
			return false;
		}
	}

	/**
	 * Judge if it is a FXO line
	 * @return if the type of line is FXO, return true, else return false
	 */
	public boolean isFXOLine() {
		if (baseInfo != null) {
			return baseInfo.isFXOLine();
		} else {
			return false;
		}
	}
	/**
	 * Get dial ID
	 * @return return dial ID
	 */
	public String getDialId() {
		if (baseInfo != null) {
			return baseInfo.getDialId();
		} else {
			return "";
		}
	}
	/**
	 * Get account ID
	 * @return return account ID
	 */
	public int getAccountId() {
		if (baseInfo != null) {
			return baseInfo.getAccountId();
		} else {
			return -1;
		}
	}

	/**
	 * Get call mode
	 * @return return call mode, or -1 if there is no base info
	 */
	public int getCallMode() {
		if (baseInfo != null) {
			return baseInfo.getCallMode();
		} else {
			return -1;
		}
	}

	/**
	 * Get call direction
	 * @return Return call direction
	 */
	public int getCallDirection() {
		if (baseInfo != null) {
			return baseInfo.getCallDirection();
		} else {
			return -1;
		}
	}
	/**
	 * Get mpk mode
	 * @return return mpk mode
	 */
	public int getMpkMode() {
		if (baseInfo != null) {
			return baseInfo.getMpkMode();
		} else {
			return -1;
		}
	}

	/**
	 * Get mpk index
	 * @return return mpk index
	 */
	public int getMpkIndex() {
		if (baseInfo != null) {
			return baseInfo.getMpkIndex();
		} else {
			return -1;
		}
	}
	/**
	 * Get conference seat ID
	 * @return Return conference seat ID, or -1 if there is no base info
	 */
	public int getConfSeatId() {
		if (baseInfo != null) {
			return baseInfo.getConfSeatId();
		} else {
			return -1;
		}
	}

	/**
	 * Get account name
	 * @return Return account name
	 */
	public String getLocalName() {
		if (baseInfo != null) {
			return baseInfo.getLocalName();
		} else {
			return "";
		}
	}

	/**
	 * Get account number
	 * @return Return account number
	 */
	public String getLocalNumber() {
		if (baseInfo != null) {
			return baseInfo.getLocalNumber();
		} else {
			return "";
		}
	}
	/**
	 * Get account name AND account number
	 * @return If account name and account number isn't empty, and they are not the same, return name(number)
	 */
	public String getLocalNameAndNumber() {
		String result = getLocalNumber();
		// The name is shown beside the number only when it is non-empty and differs from the
		// number. For example, name "Desk" and number "1001" give "Desk(1001)", while name "1001"
		// gives just "1001".
		if (!TextUtils.isEmpty(getLocalName()) && !getLocalName().equals(result)) {
			result = getLocalName() + "(" + getLocalNumber() + ")";
		}
		return result;
	}
	/**
	 * Get account name OR account number
	 * @return If account name isn't empty, return account name, else, return account number
	 */
	public String getLocalNameOrNumber() {
		String result = getLocalNumber();
		// This uses the same test as getLocalNameAndNumber. An empty name, or one equal to the
		// number, falls back to the number.
		if (!TextUtils.isEmpty(getLocalName()) && !getLocalName().equals(result)) {
			result = getLocalName();
		}
		return result;
	}

	/**
	 * Get Remote Number
	 * @return return Remote Number
	 */
	public String getRemoteNumber() {
		if (baseInfo != null) {
			return baseInfo.getRemoteRealNumber();
		} else {
			return "";
		}
	}

	/**
	 * Get Remote display name
	 * @return return display name
	 */
	public String getRemoteName() {
		if (baseInfo != null) {
			return baseInfo.getRemoteDisplayName();
		} else {
			return "";
		}
	}

	/**
	 * Get Remote display name and remote number
	 * @return if display name isn't empty, and isn't equals remote number, return displayName(remoteNumber)
	 */
	public String getRemoteNameAndNumber() {
		String result = getRemoteNumber();
		// Remote name "Bob" with number "2002" gives "Bob(2002)". An empty or identical name gives
		// just the number.
		if (!TextUtils.isEmpty(getRemoteName()) && !getRemoteName().equals(result)) {
			result = getRemoteName() + "(" + getRemoteNumber() + ")";
		}
		return result;
	}

	/**
	 * Get Remote display name or remote number
	 * @return If display name isn't empty, return display name, else, return remote number
	 */
	public String getRemoteNameOrNumber() {
		String result = getRemoteNumber();
		if (!TextUtils.isEmpty(getRemoteName()) && !getRemoteName().equals(result)) {
			result = getRemoteName();
		}
		return result;
	}
	/**
	 * Get IPVT Remote number
	 * @return Return IPVT Remote number
	 */
    public String getIPVTRemoteNumber(){
		// Without IPVT info the fixed string "80000" is returned instead of an empty string.
		if (ipvtLineInfo != null) {
			return ipvtLineInfo.getIPVTRemoteNumber();
		} else {
			return "80000";
		}
    }
	/**
	 * Get IPVT Remote Name
	 * @return Return IPVT Remote Name
	 */
    public String getIPVTRemoteName(){
		if (ipvtLineInfo != null) {
			String remoteName = ipvtLineInfo.getIPVTRemoteName();
			// An empty IPVT remote name falls back to the IPVT remote number.
			if (TextUtils.isEmpty(remoteName)) {
				remoteName = getIPVTRemoteNumber();
			}
			return remoteName;
		} else {
			return "80000";
		}
    }
	/**
	 * Get remote contact photo
	 * @return remote photo, or null if there is no base info
	 */
	public Bitmap getRemotePhoto() {
		if (baseInfo != null) {
			return baseInfo.getRemoteContactPhoto();
		} else {
			return null;
		}
	}

	/**
	 * Get ring tone
	 *
	 * @return return ring tone
	 */
	public String getRingTone() {
		if (baseInfo != null) {
			return baseInfo.getRingTone();
		} else {
			return "";
		}
	}

	/**
	 * Judge if the line is diverted
	 * @return if the line is diverted, return true, else return false
	 */
	public boolean isDiverted() {
		if (baseInfo != null) {
			return baseInfo.isDiverted();
		} else {
			return false;
		}
	}

	/**
	 * Judge if the line is transferred
	 * @return if the line is transferred, return true, else return false
	 */
	public boolean isTransferred() {
		if (baseInfo != null) {
			return baseInfo.isTransferred();
		} else {
			return false;
		}
	}

	/**
	 * Get diversion display name or number.
	 * @return the diversion name or number, or empty string if there is no base info.
	 */
	public String getDiversionNameOrNumber() {
		if (baseInfo != null) {
			return baseInfo.getDiversionNameOrNumber();
		} else {
			return "";
		}
	}

	/**
	 * Get system time at which line is started
	 * @return system time of started line
	 */
	public long getSystemStartTime() {
		if (statusInfo != null) {
			return statusInfo.getSystemStartTime();
		} else {
			return 0;
		}
	}

	/**
	 * Get real start time of line
	 * @return return real start time
	 */
	public long getRealStartTime() {
		if (statusInfo != null) {
			return statusInfo.getRealStartTime();
		} else {
			return 0;
		}
	}

	/**
	 * Get account status，include Idle，Dialing,Ringing, Talking and so on
	 * @return Return account status
	 */
	public int getStatus() {
		if (statusInfo != null) {
			return statusInfo.getStatus();
		} else {
			return -1;
		}
	}
	/**
	 * Judge if it is in IDLE or not
	 * @return If it is in IDLE, return true, else return false
	 */
	public boolean isIdle() {
		// A missing status object, status 0 or status 7 all count as idle. This means a line in
		// the ENDING state, which isEnding also reports, is idle too.
		return (statusInfo == null || getStatus() == LineStatus.IDLE
				|| getStatus() == LineStatus.ENDING);
	}

	/**
	 * Judge if it is in DIALING or not
	 * @return If it is in DIALING, return true, else return false
	 */
	public boolean isDialing() {
		return getStatus() == LineStatus.DIALING;
	}

	/**
	 * Judge if it is in TALKING or not
	 * @return If it is in TALKING, return true, else return false
	 */
	public boolean isCalling() {
		return getStatus() == LineStatus.CALLING;
	}

	/**
	 * Judge if it is in RINGING or not
	 * @return If it is in RINGING, return true, else return false
	 */
	public boolean isRinging() {
		return getStatus() == LineStatus.RINGING;
	}

	/**
	 * Judge if it is in RINGBACK or not
	 * @return If it is in RINGBACK, return true, else return false
	 */
	public boolean isRingback() {
		return getStatus() == LineStatus.RINGBACK;
	}

	/**
	 * Judge if it is in CONNECTED or not
	 * @return If it is in CONNECTED, return true, else return false
	 */
	public boolean isConnected() {
		return getStatus() == LineStatus.CONNECTED;
	}

	/**
	 * Judge if it is in ENDING or not
	 * @return If it is in ENDING, return true, else return false
	 */
	public boolean isEnding() {
		return getStatus() == LineStatus.ENDING;
	}

	/**
	 * Judge if it is in FAILED or not
	 * @return If it is in FAILED, return true, else return false
	 */
	public boolean isFailed() {
		return getStatus() == LineStatus.FAILED;
	}
	/**
	 * Judge if it is in ONPREVIEW or not
	 * @return If it is in ONPREVIEW, return true, else return false
	 */
	public boolean isOnPreview(){
        return getStatus() == LineStatus.PREVIEW;
    }
	/**
	 * Judge if it is in VERIFING or not
	 * @return If it is in VERIFING, return true, else return false
	 */
	public boolean isVerifing() {
		return getStatus() == LineStatus.VERIFING;
	}
	/**
	 * Judge if it is in TIMEOUT or not
	 * @return If it is in TIMEOUT, return true, else return false
	 */
	public boolean isTimeout() {
		return getStatus() == LineStatus.TIMEOUT;
	}
	/**
	 * Judge if it is in ON HOLD status or not
	 * @return If it is on hold, return true, else return false
	 */
	public boolean isOnHold() {
		return getStatus() == LineStatus.ONHOLD;
	}

	/**
	 * Judge if it is held or not
	 * @return If it is held, return true, else return false
	 */
	public boolean isOnHeld() {
		if (statusInfo != null) {
			return statusInfo.isOnHeld();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is ringing muted or not
	 * @return If it is in muted, return true, else return false
	 */
	public boolean isRingingMuted() {
		if (statusInfo != null) {
			return statusInfo.isRingingMuted();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is muted or not
	 * @return If it is in muted, return true, else return false
	 */
	public boolean isLocalMuted() {
		if (statusInfo != null) {
			return statusInfo.isLocalMuted();
		} else {
			return false;
		}
	}

	/**
	 * Judge if it is remote muted or not
	 * @return If it is remote muted, return true, else return false
	 */
	public boolean isRemoteMuted() {
		if (statusInfo != null) {
			return statusInfo.isRemoteMuted();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is blocked by remote or not
	 * @return If it is blocked by remote, return true, else return false
	 */
	public boolean isRemoteBlocked() {
		if (statusInfo != null) {
			return statusInfo.isRemoteBlocked();
		} else {
			return false;
		}
	}
	/**
	 *Judge if it is hold by user or not
	 * @return If it is hold by user, return true, else return false
	 */
	public boolean isOnHoldByUser(){
		if (statusInfo != null) {
			return statusInfo.isOnHoldByUser();
		} else {
			return false;
		}
	}

	/**
	 * Get error massage type
	 * @return Return error massage type
	 */
	public int getErrMsgType() {
		if (statusInfo != null) {
			return statusInfo.getErrMsgType();
		} else {
			return -1;
		}
	}
	/**
	 * Get error code
	 * @return Return error code
	 */
	public int getErrCode() {
		if (statusInfo != null) {
			return statusInfo.getErrMsgCode();
		} else {
			return -1;
		}
	}
	/**
	 * Judge if the error code need try  invite again
	 * @return If it is neend tryto invite again, then return true ,otherwise return false
	 */
	public boolean isNeedTryReCall() {
		// Error code 4, or any code above 14, counts as retryable. When there is no status info
		// the code is -1, so this returns false.
		return (4 == getErrCode() || getErrCode() > 14);
	}

	/**
	 * Judge if it is in conference or not
	 * @return If it is in conference, return true, else return false
	 */
	public boolean isInConf() {
		if (statusInfo != null) {
			return statusInfo.isInConf();
		} else {
			return false;
		}
	}

	/**
	 * Judge if it is in UCM conference or not
	 * @return If it is in UCM conference, return true, else return false
	 */
	public boolean isInUcmConf() {
		if (statusInfo != null) {
			return statusInfo.isInUcmConf();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is rejected by remote side or not
	 * @return If it is rejected by remote side, return true, else return false
	 */
	public boolean isRejected() {
		if(statusInfo != null) {
			return statusInfo.isRejected();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is ended by orignal or not
	 * @return If it is ended by orignal, return true, else return false
	 */
	public boolean isOrignalEnded(){
		if(statusInfo != null) {
			return statusInfo.isOrignalEnded();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is using srtp or not
	 * @return If is in using srtp, it is true, else retrun false
	 */
	public boolean isUseSrtp() {
		if (statusInfo != null) {
			return statusInfo.isSrtpUsed();
		} else {
			return false;
		}
	}
	/**
	 * Judge if call log is enabled or not
	 * @return If call log is enabled, return true, else return false
	 */
	public boolean isEnableCallLog() {
		if (statusInfo != null) {
			return statusInfo.isEnableCallLog();
		} else {
			return false;
		}
	}
	/**
	 * Judge if call log is saved or not
	 * @return If call log is saved, return true, else return false
	 */
	public boolean isCallLogSaved() {
		if (statusInfo != null) {
			return statusInfo.isCallLogSaved();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is auto answered or not
	 * @return If it is auto answered, return true, else return false
	 */
	public boolean isAutoAnswered(){
		if (statusInfo != null) {
			return statusInfo.isAutoAnswered();
		} else {
			return false;
		}
	}
	/**
	 * Get DTM Fstring
	 * @return Return DTMFstring
	 */
	public String getDtmfStr() {
		if (statusInfo != null) {
			return statusInfo.getDtmfStr();
		} else {
			return "";
		}
	}
	/**
	 * Get record feature code
	 * @return Record feature code
	 */
	public String getRecordFeatureCode() {
		if (statusInfo != null) {
			return statusInfo.getRecordFeatureCode();
		} else {
			return "";
		}
	}
	/**
	 * Get calll park feature code
	 * @return Call park feature code
	 */
	public String getCallParkFeatureCode() {
		if (statusInfo != null) {
			return statusInfo.getCallParkFeatureCode();
		} else {
			return "";
		}
	}
	/************************************  MediaInfo ********************************/

	/**
	 * Get audio codec
	 * @return return audio codec, or -1 if there is no media info
	 */
	public int getAudioCodec() {
		if (mediaInfo != null) {
			return mediaInfo.getAudioCodec();
		} else {
			return -1;
		}
	}

	/**
	 * Get video codec
	 * @return return video codec, or -1 if there is no media info
	 */
	public int getVideoCodec() {
		if (mediaInfo != null) {
			return mediaInfo.getVideoCodec();
		} else {
			return -1;
		}
	}

	/**
	 * Get video status
	 * @return return video status, or -1 if there is no media info
	 */
	public int getVideoStatus() {
		if (mediaInfo != null) {
			return mediaInfo.getVideoStatus();
		} else {
			return -1;
		}
	}

	/**
	 * Judge if video is on or not
	 * @return If video is on, return true, else return false
	 */
	public boolean isVideoOn() {
		if (mediaInfo != null) {
			return mediaInfo.isVideoOn();
		} else {
			return false;
		}
	}

	/**
	 * Judge if video is connected or not
	 * @return If video is connected, return true, else return false
	 */
	public boolean isVideoConnected() {
		if (mediaInfo != null) {
			return mediaInfo.isVideoConnected();
		} else {
			return false;
		}
	}

	/**
	 * Judge if video is holding or not
	 * @return If video is holding, return true, else return false
	 */
	public boolean isVideoHolding() {
		if (mediaInfo != null) {
			return mediaInfo.isVideoHolding();
		} else {
			return false;
		}
	}

	/**
	 * Judge if need show remote video or not
	 * @return If need show remote video, return true, else return false
	 */
	public boolean isNeedShowRemoteVideo() {
		if (mediaInfo != null) {
			// mediaInfo is checked but statusInfo is not. When statusInfo is null and the media
			// flag is false, this line throws.
			return mediaInfo.isNeedShowRemoteVideo() || !TextUtils.isEmpty(statusInfo.getBaudischUrl());
		} else {
			return false;
		}
    }

	/**
	 * Judge if need show local video or not
	 * @return If local video is need show, return true, else return false
	 */
	public boolean isNeedShowLocalVideo(){
		if (mediaInfo != null) {
			return mediaInfo.isNeedShowLocalVideo();
		} else {
			return false;
		}
	}
	/**
	 * Judge if video invite need ack or not
	 * @return If video invite need ack, return true, else return flase
	 */
	public boolean isVideoInviteNeedAck(){
		if (mediaInfo != null) {
			return mediaInfo.isVideoInviteNeedAck();
		} else {
			return false;
		}
	}
	/**
	 * Judge it display presentation stream or not
	 * @return If it display presentation stream, return true, else return false
	 */
	public boolean isDisplayPresentationStream(){
		if (mediaInfo != null) {
			return mediaInfo.isDisplayPresentationStream();
		} else {
			return false;
		}
	}
	/**
	 * Get presentation mode
	 * @return return presentation mode, or -1 if there is no media info
	 */
	public int getPresentationMode(){
		if (mediaInfo != null) {
			return mediaInfo.getPresentationMode();
		} else {
			return -1;
		}
	}
	/**
	 * Get presentation source
	 * @return return presentation source, or -1 if there is no media info
	 */
	public int getPresentationSource(){
		if (mediaInfo != null) {
			return mediaInfo.getPresentationSource();
		} else {
			return -1;
		}
	}
	/**
	 * Judge if presentation is with BFCP or not
	 * @return If presentation is with BFCP, return true, else return false
	 */
	public boolean isPresentationWithBFCP() {
		if (mediaInfo != null) {
			return mediaInfo.isPresentationWithBFCP();
		} else {
			return false;
		}
	}
	/**
	 * Judge if presentation is with PC or not
	 * @return If presentation is with PC, return true, else return false
	 */
	public boolean isPresentationWithPC() {
		if (mediaInfo != null) {
			return mediaInfo.isPresentationWithPC();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is supporting BFCP or not
	 * @return If it is support BFCP, return true, else return false
	 */
	public boolean isSupportBFCP() {
		if (mediaInfo != null) {
			return mediaInfo.isSupportBFCP();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is receiving presentation
	 * @return If it is receiving presentation, return true, else return false
	 */
	public boolean isRecvingPresentation() {
		if (mediaInfo != null) {
			return mediaInfo.isRecvingPresentation();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is sending presentation
	 * @return If it is sending presentation, return true, else return false
	 */
	public boolean isSendingPresentation() {
		if (mediaInfo != null) {
			return mediaInfo.isSendingPresentation();
		} else {
			return false;
		}
	}
	/**
	 * Judge if it is sending own presentation stream or not
	 * @return If it is sending own resentation stream, return true, else return false
	 */
	public boolean isSendPresentationOwn() {
		if (mediaInfo != null) {
			return mediaInfo.isSendPresentationOwn();
		} else {
			return false;
		}
	}
	/**
	 * Get presentation status
	 * @return Return presentation status
	 */
	public int getPresentationStatus() {
		if (mediaInfo != null) {
			return mediaInfo.getPresentationStatus();
		} else {
			return -1;
		}
	}
	/**
	 * Get audio send detail
	 * @return Return audio send detail
	 */
	public String getAudioSendDetail() {
		if (mediaInfo != null) {
			return mediaInfo.getAudioSendDetail();
		} else {
			return "";
		}
	}
	/**
	 * Get audio receive detail
	 * @return Return audio receive detail
	 */
	public String getAudioRecvDetail() {
		if (mediaInfo != null) {
			return mediaInfo.getAudioRecvDetail();
		} else {
			return "";
		}
	}

	/**
	 * Get video send detail
	 * @return Return video send detail
	 */
	public String getVideoSendDetail() {
		if (mediaInfo != null) {
			return mediaInfo.getVideoSendDetail();
		} else {
			return "";
		}
	}
	/**
	 * Get video receive detail
	 * @return Return video receive detail
	 */
	public String getVideoRecvDetail() {
		if (mediaInfo != null) {
			return mediaInfo.getVideoRecvDetail();
		} else {
			return "";
		}
	}
	/**
	 * Get presentation detail
	 * @return Return presentation detail
	 */
	public String getPresentationDetail() {
		if (mediaInfo != null) {
			return mediaInfo.getPresentationDetail();
		} else {
			return "";
		}
	}

	public int getPicType() {
		if (mediaInfo != null) {
			return mediaInfo.getPicType();
		} else {
			return -1;
		}
	}

	public String getPicAddr() {
		if (mediaInfo != null) {
			return mediaInfo.getPicAddr();
		} else {
			return "";
		}
	}
	public VideoLayoutInfo getLcdVideoLayout(){
		if (mediaInfo != null){
			return mediaInfo.getLcdLayout();
		} else {
			// This returns a new empty layout rather than null, so callers may use the result
			// without a null check.
			return new VideoLayoutInfo();
		}
	}
	/************************************  RecordInfo ********************************/
	/**
	 * Get record name
	 * @return Record name
	 */
	public String getRecordName() {
		if (recordInfo != null) {
			return recordInfo.getRecordName();
		} else {
			return "";
		}
	}

	/**
	 * Get call recording start time
	 * @return Return start time
	 */
	public long getRecordStartTime(){
		if (recordInfo != null) {
			return recordInfo.getRecordStartTime();
		} else {
			return 0;
		}
	}
	/**
	 * Judge if call recording is in recording state or not
	 * @return Return true if call recording is in recording state, else return false
	 */
	public boolean isRecording(){
		if (recordInfo != null) {
			return recordInfo.isRecording();
		} else {
			return false;
		}
	}
	/**
	 * Judge if current call is in local recording or not
	 * @return if it is in local recording, return true, else return false
	 */
	public boolean isLocalRecording(){
		if (recordInfo != null) {
			return recordInfo.isLocalRecording();
		} else {
			return false;
		}
	}
	/**
	 * Judge if current call is in server recording or not
	 * @return if it is in server recording, return true, else return false
	 */
	public boolean isServerRecording(){
		if (recordInfo != null) {
			return recordInfo.isServerRecording();
		} else {
			return false;
		}
	}

	/**
	 * Get call recording error code
	 */
	public int getRecordErrCode() {
		if (recordInfo != null) {
			return recordInfo.getErrCode();
		} else {
			return -1;
		}
	}

	/********************************  MulticastLineInfo ********************/
	/**
	 * Judge if is in multicast paging speaking
	 * @return if is speaking status
	 */
	public boolean isPagingSpeaking() {
		if (multicastInfo != null) {
			return multicastInfo.isPagingSpeaking();
		} else {
			return false;
		}
	}

	/**
	 * Judge if is in multicast paging listening
	 * @return if is listening status
	 */
	public boolean isPagingListening() {
		if (multicastInfo != null) {
			return multicastInfo.isPagingListening();
		} else {
			return false;
		}
	}

	/**
	 * Judge if multicast paging is ended
	 * @return if is multicast paging end status
	 */
	public boolean isPagingEnd() {
		if (multicastInfo != null) {
			return multicastInfo.isPagingEnd();
		} else {
			return false;
		}
	}

	/**
	 * Judge if multicast paging is stopped
	 * @return if is multicast paging stop status
	 */
	public boolean isPagingStop() {
		if (multicastInfo != null) {
			return multicastInfo.isPagingStop();
		} else {
			return false;
		}
	}

	/**
	 * Judge if multicast paging is speak interrupted
	 * @return if is paging speak interrupted
	 */
	public boolean isPagingSpeakInterrupt() {
		// This is only true when paging has ended and the status before the end was 2.
		if (multicastInfo != null) {
			return multicastInfo.isPagingEnd()
					&& multicastInfo.getLastStatus() == 2;
		} else {
			return false;
		}
	}

	/**
	 * Judge if multicast paging is listen interrupted
	 * @return if is paging listen interrupted
	 */
	public boolean isPagingListenInterrupt() {
		// This is only true when paging has ended and the status before the end was 0.
		if (multicastInfo != null) {
			return multicastInfo.isPagingEnd()
					&& multicastInfo.getLastStatus() == 0;
		} else {
			return false;
		}
	}

	/**
	 * Get paging end past time in second
	 * @return past time in second, int time should bigger than 0, otherwise return -1
	 */
	public int getPagingEndPastTime() {
		// The end time is on the SystemClock.elapsedRealtime clock in milliseconds, and a value of
		// 0 or less means paging never ended. For example, an end at 10000 with the clock at 25500
		// gives 15 seconds.
		if (multicastInfo != null && multicastInfo.getLastEndTime() > 0) {
			// Integer division truncates, so anything under a full second past the end gives 0.
			return (int) ((SystemClock.elapsedRealtime() - multicastInfo.getLastEndTime()) / 1000);
		} else {
			return -1;
		}
	}

	/********************************  LineMembersInfo ********************/

	/**
	 * get line members
	 * @return line members
	 */
	public List<LineMember> getLineMembers() {
		if (lineMembersInfo != null) {
			return lineMembersInfo.getLineMembers();
		} else {
			// This can return null, unlike the string getters, so callers must null-check the
			// result.
			return null;
		}
	}

	
	/**********************************   others interface*****************************************/
	/**
	 * Judge if the BaseLine is support FECC or not
	 * @return Return true if it is support FECC
	 */
	public boolean isSupportedFecc(){
		// There is no null guard here, unlike the other status getters. A line read from a parcel
		// without status info throws here.
		return statusInfo.isSupportedFecc();
	}

	/****************************  construct and operation  ************************/
	public BaseLine() {
		// All four core parts are non-null right after construction.
		setIdle();
	}

	/**
	 * setIdle runs first, so the four core parts exist even when the source lacks them. Optional
	 * parts that the source holds are copied on top.
	 */
	public BaseLine(BaseLine elementInfo) {
		setIdle();

		copyFrom(elementInfo);
	}

	/**
	 * Resets the line to the idle state. The four core parts are created if absent and then reset
	 * in place. The IPVT, multicast and member parts are dropped entirely and come back only
	 * through their create methods.
	 */
	public void setIdle() {
		if (baseInfo == null) {
			baseInfo = new LineBaseInfo();
		}

		if (statusInfo == null) {
			statusInfo = new LineStatusInfo();
		}

		if (mediaInfo == null) {
			mediaInfo = new LineMediaInfo();
		}

		if (recordInfo == null) {
			recordInfo = new LineRecordInfo();
		}

		// The optional parts are reset before being released, so whatever setIdle does inside them
		// still runs first. The next create call then starts from a fresh instance.
		if (ipvtLineInfo != null) {
			ipvtLineInfo.setIdle();
			ipvtLineInfo = null;
		}

		if (multicastInfo != null) {
			multicastInfo.setIdle();
			multicastInfo = null;
		}

		if (lineMembersInfo != null) {
			lineMembersInfo = null;
		}

		// The idle reset runs last, so a freshly created part and an existing one both end in the
		// same idle state.
		baseInfo.setIdle();
		statusInfo.setIdle();
		mediaInfo.setIdle();
		recordInfo.setIdle();
	}

	/**
	 * Deep-copies each non-null part through its copy constructor, so later changes to the source
	 * line do not reach this one. A null part in the source leaves this line's current part
	 * unchanged and does not clear it.
	 */
	protected void copyFrom(BaseLine elementInfo) {
		if (elementInfo.baseInfo != null) {
			baseInfo = new LineBaseInfo(elementInfo.baseInfo);
		}

		if (elementInfo.statusInfo != null) {
			statusInfo = new LineStatusInfo(elementInfo.statusInfo);
		}

		if (elementInfo.mediaInfo != null) {
			mediaInfo = new LineMediaInfo(elementInfo.mediaInfo);
		}

		if (elementInfo.recordInfo != null) {
			recordInfo = new LineRecordInfo(elementInfo.recordInfo);
		}

		if (elementInfo.ipvtLineInfo != null) {
			ipvtLineInfo = new IPVTLineInfo(elementInfo.ipvtLineInfo);
		}

		if (elementInfo.multicastInfo != null) {
			multicastInfo = new MulticastInfo(elementInfo.multicastInfo);
		}

		if (elementInfo.lineMembersInfo != null) {
			lineMembersInfo = new LineMembersInfo(elementInfo.lineMembersInfo);
		}
	}

	@Override
	public String toString() {
		// This assumes the four core parts are non-null. The optional parts print as empty between
		// the separators.
		return "BaseLine [\n------>" + baseInfo.toString()
				+ "\n------>" + statusInfo.toString() + "\n------>"
			    + mediaInfo.toString() + "\n------>" + recordInfo.toString() + "\n------>"
			    + (ipvtLineInfo != null ? ipvtLineInfo.toString() : "") + "\n------>"
			    + (multicastInfo != null ? multicastInfo.toString() : "") + "\n------>"
			    + (lineMembersInfo != null ? lineMembersInfo.toString() : "") + "]";
	}

	@Override
	public int describeContents() {
		// The parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the wire format that the Parcel constructor reads back. The
		// three optional parts may be written as null, and readParcelable returns null for them.
		dest.writeParcelable(baseInfo, flags);
		dest.writeParcelable(statusInfo, flags);
		dest.writeParcelable(mediaInfo, flags);
		dest.writeParcelable(recordInfo, flags);
		dest.writeParcelable(ipvtLineInfo, flags);
		dest.writeParcelable(multicastInfo, flags);
		dest.writeParcelable(lineMembersInfo, flags);
	}

	/**
	 * Fields are read back in the exact order writeToParcel writes them. Adding, removing or
	 * reordering a field on one side only shifts every later read onto the wrong type.
	 */
	protected BaseLine(Parcel in) {
		// This constructor does not call setIdle, so any part written as null stays null. Getters
		// with a null guard return their defaults, but isSupportedFecc and toString will throw.
		baseInfo = in.readParcelable(LineBaseInfo.class.getClassLoader());
		statusInfo = in.readParcelable(LineStatusInfo.class.getClassLoader());
		mediaInfo = in.readParcelable(LineMediaInfo.class.getClassLoader());
		recordInfo = in.readParcelable(LineRecordInfo.class.getClassLoader());
		ipvtLineInfo = in.readParcelable(IPVTLineInfo.class.getClassLoader());
		multicastInfo = in.readParcelable(MulticastInfo.class.getClassLoader());
		lineMembersInfo = in.readParcelable(LineMembersInfo.class.getClassLoader());
	}
	
}
