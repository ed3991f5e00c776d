/*
 * Keeps one integer result code for each dialed DialingInfo and carries the whole set across
 * Android IPC as a Parcelable. Each code is wrapped in the private ResultValue so it can be
 * written with writeParcelable, and getDialResult and getDialResults unwrap it back to an int.
 * Keys are found through DialingInfo.equals and hashCode, which compare every field of the dialing
 * info, so a key that is changed after it is put can no longer be found.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Dial result of each dialed number of a call.
 */
public class DialResults implements Parcelable {

    /**
     * Keyed by the full DialingInfo value; values put through putDialResult are never null.
     */
    private Map<DialingInfo, ResultValue> dialResults = new HashMap<>();

    public DialResults() {
    }

    protected DialResults(Parcel in) {
        // Reads the entry count that writeToParcel writes first, then that many pairs, key before
        // value as they were written; the map is presized to the count.
        int size = in.readInt();
        dialResults = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            dialResults.put(in.readParcelable(DialingInfo.class.getClassLoader()),
                    in.readParcelable(ResultValue.class.getClassLoader()));
        }
    }

    /**
     * An equal DialingInfo already present has its result replaced, not duplicated.
     */
    public void putDialResult(DialingInfo dialingInfo, int ret) {
        dialResults.put(dialingInfo, new ResultValue(ret));
    }

    public int getDialResult(DialingInfo dialingInfo) {
        ResultValue value = dialResults.get(dialingInfo);
        // -1 is returned for an unknown key, so a caller cannot tell a stored -1 from a missing
        // entry.
        return (value != null ? value.getValue() : -1);
    }

    /**
     * Builds a new map, so changes to it do not reach this object; entries {A→0, B→5} yield {A=0,
     * B=5}.
     */
    public Map<DialingInfo, Integer> getDialResults() {
        Map<DialingInfo, Integer> results = new HashMap<>();
        for (DialingInfo info : dialResults.keySet()) {
            results.put(info, getDialResult(info));
        }
        return results;
    }

    public boolean isAllDialSuccessful() {
        // With no entries the loop never runs and the result is true; {A→0, B→5} returns false
        // because of B.
        for (ResultValue value : dialResults.values()) {
            // 0 means the dial succeeded; a missing value is not counted as a failure.
            if (value != null && value.getValue() != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "DialResults{" +
                "mDialResults=" + dialResults +
                '}';
    }

    public static final Creator<DialResults> CREATOR = new Creator<DialResults>() {
        @Override
        public DialResults createFromParcel(Parcel in) {
            return new DialResults(in);
        }

        @Override
        public DialResults[] newArray(int size) {
            return new DialResults[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The size goes first so the parcel constructor knows how many pairs to read.
        dest.writeInt(dialResults.size());
        for (Map.Entry<DialingInfo, ResultValue> entry : dialResults.entrySet()) {
            dest.writeParcelable(entry.getKey(), flags);
            dest.writeParcelable(entry.getValue(), flags);
        }
    }

    /**
     * Parcelable wrapper for one int, so map values can be written with writeParcelable next to
     * their keys.
     */
    private static class ResultValue implements Parcelable {
        private int value;

        public ResultValue(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(value);
        }

        protected ResultValue(Parcel in) {
            value = in.readInt();
        }

        @Override
        public String toString() {
            return "ResultValue{" +
                    "mValue=" + value +
                    '}';
        }

        public static final Creator<ResultValue> CREATOR = new Creator<ResultValue>() {
            @Override
            public ResultValue createFromParcel(Parcel in) {
                return new ResultValue(in);
            }

            @Override
            public ResultValue[] newArray(int size) {
                return new ResultValue[size];
            }
        };
    }
}
