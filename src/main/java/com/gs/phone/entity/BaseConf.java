/*
 * Holds a conference's state as two parts, a ConfStatusInfo and a ConfRecordInfo. Most getters
 * forward to one of these and return a fixed default when that part is null. `setIdle` creates
 * whichever part is missing and resets both, and every constructor runs it first. `copyFrom` gives
 * the copy its own new objects built from the source's parts. Parcel transfer writes the status
 * part and then the record part, and the Parcel constructor reads them back in that same order.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.gs.phone.entity.module.ConfRecordInfo;
import com.gs.phone.entity.module.ConfStatusInfo;

import java.io.Serializable;

/**
 * 会议定义
 * 
 *
 */
public class BaseConf implements Parcelable, Serializable {
    private static final String TAG = "BaseConf";


    
    /**
     * Non-null after the default and copy constructors; the Parcel constructor replaces both with
     * whatever `readParcelable` returns, which is why the getters still check for null.
     */
    private ConfStatusInfo statusInfo;
    private ConfRecordInfo recordInfo;
    
    /**
     * 会议状态信息
     * @return
     */
    public ConfStatusInfo getStatusInfo(){
    	return this.statusInfo;
    }
    /**
     * 获取会议录制信息
     * @return
     */
    public ConfRecordInfo getRecordInfo(){
    	return this.recordInfo;
    }

    /**
     * 获取系统会议开始时间
     * @return
     */
    public long getSystemStartTime() {
    	// With no status info this returns 0; the other status getters below likewise return
    	// false, "" or 0.
    	if(statusInfo != null){
    		return statusInfo.getSystemStartTime();
    	}else{
    		return 0;
    	}
    }
    /**
     * 获取真实会议开始时间
     * @return
     */
    public long getRealStartTime() {
    	if(statusInfo != null){
    		return statusInfo.getRealStartTime();
    	}else{
    		return 0;
    	}
    }
    /**
     * 会议是否开启
     * @return
     */
    public boolean isOpen() {
    	if(statusInfo != null){
    		return statusInfo.isOpen();
    	}else{
    		return false;
    	}
    }
    /**
     * 会议是否Hold住
     * @return
     */
    public boolean isOnHold() {
    	if(statusInfo != null){
    		return statusInfo.isOnHold();
    	}else{
    		return false;
    	}
    }
    /**
     * 会议是否被用户Hold住
     * @return
     */
    public boolean isOnHoldByUser() {
    	if(statusInfo != null){
    		return statusInfo.isOnHoldByUser();
    	}else{
    		return false;
    	}
    }
    
    /**
     * 主会场是否静音
     * @return
     */
    public boolean isHostOnMute() {
    	if(statusInfo != null){
    		return statusInfo.isHostOnMute();
    	}else{
    		return false;
    	}
    }
    /**
     * 所有成员是否静音
     * @return
     */
    public boolean isAllMemberOnMute() {
    	if(statusInfo != null){
    		return statusInfo.isAllMemberOnMute();
    	}else{
    		return false;
    	}
    }
    
    /**
     * camera是否不允许
     * @return
     */
    public boolean isBlockCamera() {
    	if(statusInfo != null){
    		return statusInfo.isBlockCamera();
    	}else{
    		return false;
    	}
    }
    
    /**
     * 是否有成员被静音
     * @return
     */
    public boolean hasMutedMember() {
    	if(statusInfo != null){
    		return statusInfo.hasMutedMember();
    	}else{
    		return false;
    	}
    }
    
    /**
     * 获取会议DTMF
     * @return
     */
    public String getDtmfStr(){
    	if(statusInfo != null){
    		return statusInfo.getDtmfStr();
    	}else{
    		return "";
    	}
    }
    
    /**
     *获取主会场的会场号
     * @return
     */
   public int getHostSeatId(){
	   if(statusInfo != null){
    		return statusInfo.getHostSeatId();
    	}else{
    		return 0;
    	}
   }
   /**
    * 获取请求活动图像导向
    * @return
    */
   public int getPresentationDirection(){
	   // Returns 3, not 0, when there is no status info.
	   if(statusInfo != null){
    		return statusInfo.getPresentationDirection();
    	}else{
    		return 3;
    	}
   }
   /**
    * 设置请求活动图像导向
    * @param direction
    */
   public void setPresentationDirection(int direction){
	   // Does nothing when there is no status info, so the direction set here is lost in that
	   // case.
	   if(statusInfo != null){
		   statusInfo.setPresentationDirection(direction);
    	}
   }   
   /**
    * 活动图像是否在本地端
    * @return
    */
   public boolean isSendPresentationOwn(){
	   if(statusInfo != null){
    		return statusInfo.isSendPresentationOwn();
    	}else{
    		return false;
    	}
   }
   /**
    * Lcd视频布局
    * @return
    */
   public VideoLayoutInfo getLcdVideoLayout(){
	   if(statusInfo != null){
    		return statusInfo.getLcdLayout();
    	}else{
    		// Returns a new empty layout on each call, so changes made to it are not stored
    		// anywhere.
    		return new VideoLayoutInfo();
    	}
   }
   
   /**
    * 是否视频会议模式
    * @return
    */
   public boolean isInVideoMode(){
	   if(statusInfo != null){
    		return statusInfo.isInVideoMode();
    	}else{
    		return false;
    	}
   }
   
    
    /**
     * 获取录制名称
     * @return
     */
   public String getRecordName(){
	   if(this.recordInfo != null){
		   return this.recordInfo.getRecordName();
	   }else{
		   return "";
	   }
   }
   /**
    * 获取录制开始时间
    * @return
    */
   public long getRecordStartTime(){
	   if(this.recordInfo != null){
		   return this.recordInfo.getRecordStartTime();
	   }else{
		   return 0;
	   }
   }
   
   /**
    * 是否录制状态
    * @return
    */
   public boolean isRecording(){
	   if(this.recordInfo != null){
		   return this.recordInfo.isRecording();
	   }else{
		   return false;
	   }
   }
   
   /**
    * 是否本地录制
    * @return
    */
   public boolean isLocalRecording(){
	   if(this.recordInfo != null){
		   return this.recordInfo.isLocalRecording();
	   }else{
		   return false;
	   }
   }
   
   /**
    * 是否服务器录制
    * @return
    */
   public boolean isServerRecording(){
	   if(this.recordInfo != null){
		   return this.recordInfo.isServerRecording();
	   }else{
		   return false;
	   }
   }
   
   /**
    * Returns -1 rather than 0 when there is no record info.
    */
   public int getRecordErrCode(){
	   if(this.recordInfo != null){
		   return this.recordInfo.getErrCode();
	   }else{
		   return -1;
	   }
   }
   
    /**
     * Construct a BaseConf object with the default values.
     */
    public BaseConf() {
    	this.setIdle();
    }

    public BaseConf(BaseConf c) {
        setIdle();
        copyFrom(c);
    }
    /**
     * 重置数据
     */
    public void setIdle() {
    	// Creates a part only if it is missing and then resets it in place, so calling `setIdle`
    	// again keeps the same objects.
    	if(this.statusInfo == null){
    		this.statusInfo = new ConfStatusInfo();
    	}
    	if(this.recordInfo == null){
    		this.recordInfo = new ConfRecordInfo();
    	}
    	this.statusInfo.setIdle();
    	this.recordInfo.setIdle();
    }

    /**
     * 深拷贝 
     * @param sourceConf
     */
    protected void copyFrom(BaseConf sourceConf) {
    	// Builds new objects through the copy constructors so the copy and the source share no
    	// state. A null part in the source leaves this object's existing part in place; from the
    	// copy constructor that is the reset object made by `setIdle`.
    	if(sourceConf.statusInfo != null){
    		this.statusInfo = new ConfStatusInfo(sourceConf.statusInfo);
    	}
    	if(sourceConf.recordInfo != null){
    		this.recordInfo = new ConfRecordInfo(sourceConf.recordInfo);
    	}
    }
    
    // implements Parcelable
    public int describeContents() {
        return 0;
    }
    /**
     * 由Parcel重组对象
     * @param in
     */
    public BaseConf(Parcel in) {
        setIdle();
        
        // Overwrites the objects created by `setIdle` just above. The class loaders let the nested
        // Parcelable types be found when the data is read back.
        this.statusInfo = (ConfStatusInfo) in.readParcelable(ConfStatusInfo.class.getClassLoader());
        this.recordInfo = (ConfRecordInfo) in.readParcelable(ConfRecordInfo.class.getClassLoader());
    }
    
    /**
     * 拆分成Parcel
     */
    // implements Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the two reads in the Parcel constructor.
        dest.writeParcelable(this.statusInfo, flags);
        dest.writeParcelable(this.recordInfo, flags);
    }


	// implements Parcelable
    public static final Parcelable.Creator<BaseConf> CREATOR =
            new Parcelable.Creator<BaseConf>() {
        public BaseConf createFromParcel(Parcel in) {
            return new BaseConf(in);
        }

        public BaseConf[] newArray(int size) {
            return new BaseConf[size];
        }
    };
    /**
     * 转换为字符串
     */
    @Override
    public String toString() {
    	// Calls `toString` on both parts directly, so a null part (possible after Parcel reading)
    	// throws a NullPointerException here.
    	return "BaseLine [,"+this.statusInfo.toString()+"," + this.recordInfo.toString()+ "]"; 
    }
 
}
