/*
 * Map from String keys to Object values that implements Parcelable. It offers KEY_* name
 * constants, constructors for an empty object, a whole HashMap or a single pair, and get and put
 * accessors. Every constructor and method throws RuntimeException("Stub!").
 */
package com.base.module.phone.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class KeyValue implements Parcelable {
    /**
     * Six key strings for use with get, put and the single-pair constructor.
     */
    public static final String KEY_LINE = "line";
    public static final String KEY_CALL_MODE = "mode";
    public static final String KEY_ACCOUNT_ID = "accountId";
    public static final String KEY_NEW_CALL = "newCall";
    public static final String KEY_CURRENT_LINE = "currentLine";
    public static final String KEY_SWITCH_LINE = "switchLine";
    public static final Parcelable.Creator<KeyValue> CREATOR = null;

    public KeyValue() {
        throw new RuntimeException("Stub!");
    }

    /**
     * Takes a HashMap<String, Object>; setMap and getMap use the same type.
     */
    public KeyValue(HashMap<String, Object> map) {
        throw new RuntimeException("Stub!");
    }

    public KeyValue(String key, Object value) {
        throw new RuntimeException("Stub!");
    }

    public void setMap(HashMap<String, Object> map) {
        throw new RuntimeException("Stub!");
    }

    public HashMap<String, Object> getMap() {
        throw new RuntimeException("Stub!");
    }

    public Object get(String key) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Same lookup as get(key) but with a second argument, defaultValue.
     */
    public Object get(String key, Object defaultValue) {
        throw new RuntimeException("Stub!");
    }

    public void put(String key, Object value) {
        throw new RuntimeException("Stub!");
    }

    /**
     * describeContents and writeToParcel are the two methods the Parcelable interface requires.
     */
    public int describeContents() {
        throw new RuntimeException("Stub!");
    }

    public void writeToParcel(Parcel dest, int flags) {
        throw new RuntimeException("Stub!");
    }
}
