/*
 * Stores one audio route as an integer type code plus an active flag, where type -1 marks an
 * unknown or idle route. Each `is*` predicate compares `type` against one fixed code, and
 * `getNameByType` turns a code into a label for `toString`. Parcel transfer writes `type` and then
 * `active` as 0 or 1; the Parcel constructor reads them back in that same order.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 音频路由
 * 
 *
 */
public class AudioRoute implements Parcelable, Serializable {
    private static final String TAG = "AudioRoute";


    /**
     * -1 is the idle value restored by `setIdle`; `isUnknown` tests for it, and `getNameByType`
     * has no label for it.
     */
    private int type = -1;
    private boolean active = false;
    
    /**
     * Construct a AudioRoute object with the default values.
     */
    public AudioRoute() {
        setIdle();
    }

    public AudioRoute(Parcel in) {
        setIdle();
        
    	// Reads in the same order that `writeToParcel` writes; `active` is true only when the
    	// stored int is exactly 1.
    	type = in.readInt();
    	active = (in.readInt() == 1? true:false);
    }

    public AudioRoute(AudioRoute c) {
        setIdle();
        // Copies both fields from `c`, so passing null throws a NullPointerException.
        copyFrom(c);
    }

    /**
     * 获取路由类型
     * @return
     */
    public int getType() {
        return type;
    }

    /**
     * 设置路由类型
     * @param type
     */
    public void setType(int type) {
    	this.type = type;
    }
    
    /**
     * 检查是否激活
     * @return
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 设置是否激活
     * @param active
     */
    public void setIsActive(boolean active) {
    	this.active = active;
    }

    /**
     * 是否未知
     * @return
     */
    public boolean isUnknown() {
        return type == -1;
    }
    /**
     *  是否扬声器路由
     * @return
     */
    public boolean isSpeaker() {
        return type == 2;
    }

    /**
     * 是否手柄路由
     * @return
     */
    public boolean isHandset() {
        return type == 0;
    }
    
    /**
     * 是否USB耳机
     * @return
     */
    public boolean isUsbHeadset() {
        return type == 6;
    }
    
    public boolean isRJ9Headset() {
        return type == 7;
    }
    /**
     * 是否蓝牙耳机
     * @return
     */
    public boolean isBluetoothHeadset() {
        return type == 3;
    }

    /**
     * 是否普通耳机
     * @return
     */
    public boolean isEarphone() {
        return type == 5;
    }

    /**
     *  是否HDMI
     * @return
     */
    public boolean isHdmi() {
        return type == 1;
    }
    /**
     * 是否蓝牙a2dp
     * @return
     */
    public boolean isBluetoothA2dp() {
        return type == 4;
    }
    
    /**
     * 重置路由
     */
    public void setIdle() {
    	type = -1;
    	active = false;
    }

    /**
     * 从指定的对象中拷贝音频路由设置
     * @param sourceRoute
     */
    protected void copyFrom(AudioRoute sourceRoute) {
    	this.type = sourceRoute.type;
    	this.active = sourceRoute.active;
    }
    
    // implements Parcelable
    public int describeContents() {
        return 0;
    }

    // implements Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        // The order of these two writes must match the reads in the Parcel constructor, or `type`
        // and `active` get swapped on the receiving side.
        dest.writeInt((active ? 1 : 0));
    }

    // implements Parcelable
    public static final Parcelable.Creator<AudioRoute> CREATOR =
            new Parcelable.Creator<AudioRoute>() {
        public AudioRoute createFromParcel(Parcel in) {
            return new AudioRoute(in);
        }

        public AudioRoute[] newArray(int size) {
            return new AudioRoute[size];
        }
    };
    
    @Override
    public String toString() {
    	return "AudioRoute [type=" + type + ",name=" + getNameByType(type) + ",isActive=" + active + "]"; 
    }
    
    /** 设备类型转换为字符串 */
	public String getNameByType(int deviceType) {
		// Codes 8 to 10 are combined routes that have labels here but no `is*` predicate. Any
		// other code returns null, so an idle route (-1) prints as "name=null" in `toString`.
		switch (deviceType) {
		case 0:
			return "handset";
		case 1:
			return "hdmi";
		case 2:
			return "speaker";
		case 3:
			return "bluetooth headset";
		case 4:
			return "bluetooth a2dp";
		case 5:
			return "3.5mm headset";
		case 6:
			return "usb headset";
		case 7:
			return "RJ9 headset";
		case 8:
			return "usb headset and speaker";
        case 9:
            return "RJ9 headset and speaker";
		case 10:
			return "3.5mm headset and speaker";
		default:
			return null;
		}
	}
}
