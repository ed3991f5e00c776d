/*
 * Holds the live state of a conference: start times, host seat, presentation direction and sender,
 * hold and mute flags, video mode, a DTMF string and the LCD video layout. Unlike the other
 * holders here, it owns a nested VideoLayoutInfo. setIdle keeps that layout non-null and resets it
 * in place, copyFrom replaces it with a new instance built from the source, and the Parcel path
 * carries it as a nested Parcelable after all the scalar fields. writeToParcel and the Parcel
 * constructor must agree on field order, and any new field also belongs in setIdle and copyFrom.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.gs.phone.entity.VideoLayoutInfo;

import java.io.Serializable;

public class ConfStatusInfo implements Parcelable, Serializable {

	/** Default constructor. */
	public ConfStatusInfo() {
		setIdle();
	}
    
	/**
	 * setIdle runs first, so a layout object exists, but readParcelable then replaces it with
	 * whatever was parcelled. The VideoLayoutInfo class loader is passed so that the nested object
	 * can be recreated. A layout that was set to null through setLcdLayout comes back as null.
	 */
	public ConfStatusInfo(Parcel in) {
		setIdle();
		systemStartTime = in.readLong();
		realStartTime = in.readLong();
		hostSeatId = in.readInt();
		presentationDirection = in.readInt();
		open = in.readByte() == 1;
		onHold = in.readByte() == 1;
		onHoldByUser = in.readByte() == 1;
		hostOnMute = in.readByte() == 1;
		blockCamera = in.readByte() == 1;
		allMemberOnMute = in.readByte() == 1;
		hasMutedMember = in.readByte() == 1;
		inVideoMode = in.readByte() == 1;		
		sendPresentationOwn = in.readByte() == 1;
		dtmfStr = in.readString();
		lcdLayout = (VideoLayoutInfo)in.readParcelable(VideoLayoutInfo.class.getClassLoader());
    }

	/**
	 * Calling setIdle before copyFrom matters here. When the source has no layout, copyFrom keeps
	 * the idle layout that setIdle created instead of leaving the field null.
	 */
	public ConfStatusInfo(ConfStatusInfo info) {
		setIdle();
		copyFrom(info);
    }
	
	public long getSystemStartTime() {
		return systemStartTime;
	}

	public void setSystemStartTime(long systemStartTime) {
		this.systemStartTime = systemStartTime;
	}

	public long getRealStartTime() {
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime) {
		this.realStartTime = realStartTime;
	}

	public int getHostSeatId() {
		return hostSeatId;
	}
	
	public void setHostSeatId(int hostSeatId) {
		this.hostSeatId = hostSeatId;
	}
	
	public int getPresentationDirection() {
		return presentationDirection;
	}

	public void setPresentationDirection(int presentationDirection) {
		this.presentationDirection = presentationDirection;
	}
	
	public boolean isSendPresentationOwn() {
		return sendPresentationOwn;
	}

	public void setIsSendPresentationOwn(boolean sendPresentationOwn) {
		this.sendPresentationOwn = sendPresentationOwn;
	}
	
	public boolean isOpen() {
		return open;
	}

	public void setIsOpen(boolean open) {
		this.open = open;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void setIsOnHold(boolean onHold) {
		this.onHold = onHold;
	}
	
	public boolean isOnHoldByUser() {
		return onHoldByUser;
	}

	public void setIsOnHoldByUser(boolean onHoldByUser) {
		this.onHoldByUser = onHoldByUser;
	}
	
	public boolean isHostOnMute() {
		return hostOnMute;
	}

	public void setIsHostOnMute(boolean hostOnMute) {
		this.hostOnMute = hostOnMute;
	}
	
	public boolean isBlockCamera() {
		return blockCamera;
	}

	public void setBlockCamera(boolean blockCamera) {
		this.blockCamera = blockCamera;
	}
	
	public boolean isAllMemberOnMute() {
		return allMemberOnMute;
	}

	public void setIsAllMemberOnMute(boolean allMemberOnMute) {
		this.allMemberOnMute = allMemberOnMute;
	}
	
	public boolean hasMutedMember() {
		return hasMutedMember;
	}

	public void setHasMutedMember(boolean hasMutedMember) {
		this.hasMutedMember = hasMutedMember;
	}
	
	public boolean isInVideoMode() {
		return inVideoMode;
	}

	public void setIsInVideoMode(boolean inVideoMode) {
		this.inVideoMode = inVideoMode;
	}
	
	public String getDtmfStr() {
		return dtmfStr;
	}

	public void setDtmfStr(String dtmfStr) {
		this.dtmfStr = dtmfStr;
	}
	
	/**
	 * Returns the held instance itself, so changes made to it change this status as well.
	 */
	public VideoLayoutInfo getLcdLayout() {
		return lcdLayout;
	}

	/**
	 * Stores the reference as given, without the copy that copyFrom makes.
	 */
	public void setLcdLayout(VideoLayoutInfo lcdLayout) {
		this.lcdLayout = lcdLayout;
	}
	
	/**
	 * Resets every scalar to its idle value; presentationDirection becomes 3, not 0. The layout is
	 * created only if it is absent, and otherwise is reset through its own setIdle. A caller that
	 * obtained the layout earlier from getLcdLayout therefore sees it reset too.
	 */
	public void setIdle(){
		systemStartTime = 0;
		realStartTime = 0;
		hostSeatId = 0;
		presentationDirection = 3;
		open = false;
		onHold = false;
		onHoldByUser = false;
		hostOnMute = false;
		blockCamera = false;
		allMemberOnMute = false;
		hasMutedMember = false;
		inVideoMode = false;
		sendPresentationOwn = false;
		dtmfStr = "";
		if(null == lcdLayout) {
			lcdLayout = new VideoLayoutInfo();
		}
		lcdLayout.setIdle();
	}
	
	/**
	 * Scalars and the DTMF string are assigned directly. The layout is rebuilt through the
	 * VideoLayoutInfo copy constructor, so the two status objects never hold the same layout
	 * instance. A null source layout leaves this object's current layout untouched rather than
	 * clearing it.
	 */
	protected void copyFrom(ConfStatusInfo src) {
		systemStartTime = src.systemStartTime;
		realStartTime = src.realStartTime;
		hostSeatId = src.hostSeatId;
		presentationDirection = src.presentationDirection;
		open = src.open;
		onHold = src.onHold;
		onHoldByUser = src.onHoldByUser;
		hostOnMute = src.hostOnMute;
		blockCamera = src.blockCamera;
		allMemberOnMute = src.allMemberOnMute;
		hasMutedMember = src.hasMutedMember;
		inVideoMode = src.inVideoMode;
		sendPresentationOwn = src.sendPresentationOwn;
		dtmfStr = src.dtmfStr;
		if(null != src.lcdLayout) {
			lcdLayout = new VideoLayoutInfo(src.lcdLayout);
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<ConfStatusInfo> CREATOR = new Parcelable.Creator<ConfStatusInfo>() {
		public ConfStatusInfo createFromParcel(Parcel in) {
			return new ConfStatusInfo(in);
		}

		public ConfStatusInfo[] newArray(int size) {
			return new ConfStatusInfo[size];
		}
	};
	
	/**
	 * Order must mirror the Parcel constructor: two longs, two ints, nine flag bytes, the DTMF
	 * string, and finally the layout, with flags passed on to it.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(systemStartTime);
		dest.writeLong(realStartTime);
		dest.writeInt(hostSeatId);
		dest.writeInt(presentationDirection);
		dest.writeByte((byte)(open ? 1 : 0));
		dest.writeByte((byte)(onHold ? 1 : 0));
		dest.writeByte((byte)(onHoldByUser ? 1 : 0));
		dest.writeByte((byte)(hostOnMute ? 1 : 0));
		dest.writeByte((byte)(blockCamera ? 1 : 0));
		dest.writeByte((byte)(allMemberOnMute ? 1 : 0));
		dest.writeByte((byte)(hasMutedMember ? 1 : 0));
		dest.writeByte((byte)(inVideoMode ? 1 : 0));
		dest.writeByte((byte)(sendPresentationOwn ? 1 : 0));
		dest.writeString(dtmfStr);
		dest.writeParcelable(lcdLayout, flags);
	}
	
	/**
	 * The layout is printed through its own toString, or as "null" when the field is null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ConfBaseInfo [");
		sb.append("systemStartTime="); sb.append(systemStartTime);
		sb.append(",realStartTime="); sb.append(realStartTime);
		sb.append(",hostSeatId="); sb.append(hostSeatId);
		sb.append(",presentationDirection="); sb.append(presentationDirection);
		sb.append(",isSendPresentationOwn="); sb.append(sendPresentationOwn);
		sb.append(",isOpen="); sb.append(open);
		sb.append(",isOnHold="); sb.append(onHold);
		sb.append(",isOnHoldByUser="); sb.append(onHoldByUser);
		sb.append(",isHostOnMute="); sb.append(hostOnMute);
		sb.append(",isBlockCamera="); sb.append(blockCamera);
		sb.append(",isAllMemberOnMute="); sb.append(allMemberOnMute);
		sb.append(",isVideoConf="); sb.append(inVideoMode);
		sb.append(",hasMutedMember="); sb.append(hasMutedMember);
		sb.append(",dtmfStr="); sb.append(dtmfStr);
		sb.append(",LcdLayout="); sb.append(lcdLayout);
		sb.append("]");
		return sb.toString();
	}

	/** conference start time (system). */
	private long systemStartTime;	
	/** conference start time (real). */
	private long realStartTime;
	/** current host seat id. */
	private int hostSeatId;
	/** presentation direction. */
	private int presentationDirection;
	/** current is doing conference. */
	private boolean open;
	/** flags when the call is put on hold. */
	private boolean onHold;
	/** flags when the call is put on hold by the user. */
	private boolean onHoldByUser;
	/** control host on mute */
	private boolean hostOnMute;
	/** block camera */
	private boolean blockCamera;
	/** all mute */
	private boolean allMemberOnMute;
	/** has muted member */
	private boolean hasMutedMember;
	/** this is video conference */
	private boolean inVideoMode;
	/** dtmf string */
	private String dtmfStr;
	/** presentation is sent by this device */
	private boolean sendPresentationOwn;
	/** LCD video layout */
	private VideoLayoutInfo lcdLayout;

	/**
	 * Static, so it is neither parcelled nor serialized with an instance.
	 */
	private static final String TAG = ConfStatusInfo.class.getSimpleName();

}
