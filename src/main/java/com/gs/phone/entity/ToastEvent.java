/*
 * Carries a notification event between components. It holds an event code, the position at which a
 * resource string is inserted among extra strings, and older account, number and content fields
 * behind deprecated accessors. makeToastStr builds the final text from a resource string and the
 * stored strings. The Parcel constructor and writeToParcel move all six fields in one fixed order.
 */
package com.gs.phone.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ToastEvent implements Parcelable {
    /**
     * Event codes for eventId; -1 means no event, as set by the field default and by resetInfo.
     */
    public static final int RECORDING_UNAVAILABLE_PATH = 1;
    public static final int RECORDING_FINISHED = 2;
    public final static int RECORDING_ENCODE_FAIL = 3;
    public final static int SAVE_RECORDING_FILE_FAIL = 4;
    public final static int SAVE_RECORDING_PATH_INVAILD = 5;
    public final static int RECORDING_FAILED = 6;
    public final static int NO_SPACE_STOP_RECORDING = 7;
    public final static int AOC_MSG = 8;

    private int eventId = -1;
    /**
     * Index in otherStrings before which the resource string is inserted; -1 keeps it out whenever
     * extra strings exist.
     */
    private int resPosition = -1;
    private String[] otherStrings = null;

    private int accountId;
    private String number;
    private String ipvtContent;

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getEventId() {
        return eventId;
    }

    //****ToastEvent's other property *************/
    @Deprecated
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    @Deprecated
    public int getAccountId() {
        return accountId;
    }

    @Deprecated
    public void setNumber(String number) {
        this.number = number;
    }

    @Deprecated
    public String getNumber() {
        return this.number;
    }

    @Deprecated
    public void setIPVTContent(String cpContent) {
        this.ipvtContent = cpContent;
    }

    @Deprecated
    public String getIPVTContent() {
        return this.ipvtContent;
    }

    public String[] getMsg() {
        return otherStrings;
    }

    /**
     * A varargs call with an existing array stores that same array, so later changes to it show
     * through getMsg.
     */
    public void setMsg(String... msg) {
        this.otherStrings = msg;
    }

    public ToastEvent() {
    }

    public ToastEvent(int eventId) {
        this.eventId = eventId;
    }

    public ToastEvent(int eventId, int resPosition, String... otherStrs) {
        this.eventId = eventId;
        this.resPosition = resPosition;
        this.otherStrings = otherStrs;
    }

    @Deprecated
    public ToastEvent(int eventId, int accountId) {
        setEventId(eventId);
        setAccountId(accountId);
    }

    @Deprecated
    public ToastEvent(int eventId, int accountId, String number) {
        setEventId(eventId);
        setAccountId(accountId);
        setNumber(number);
    }

    @Deprecated
    public ToastEvent(int eventId, String ipvtContent) {
        setEventId(eventId);
        setIPVTContent(ipvtContent);
    }

    protected ToastEvent(Parcel in) {
        eventId = in.readInt();
        resPosition = in.readInt();
        // createStringArray returns null when null was written, so an event without extra strings
        // still has none after the round trip.
        otherStrings = in.createStringArray();
        accountId = in.readInt();
        number = in.readString();
        ipvtContent = in.readString();
    }

    @Override
    public String toString() {
        return "ToastEvent{" +
                "mEventId=" + eventId +
                ", mResPosition=" + resPosition +
                ", mOtherStr=" + Arrays.toString(otherStrings) +
                ", mAccountId=" + accountId +
                ", mNumber='" + number + '\'' +
                ", mIPVTContent='" + ipvtContent + '\'' +
                '}';
    }


    /**
     * This method is to add other string on res string.The position is relative to Index;
     */
    public String makeToastStr(String resStr) {
        if (otherStrings == null)
            return resStr;
        // Example: otherStrings {"A","B"}, resPosition 1 and resStr "X" give "AXB"; with
        // resPosition 2 or -1 the result is "AB", because the resource string is only appended
        // before an existing index. An empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < otherStrings.length; i++) {
            if (resPosition == i) {
                sb.append(resStr);
            }
            sb.append(otherStrings[i]);
        }
        return sb.toString();
    }

    /**
     * Looks up the text for resId through the context, then merges it as described above.
     */
    public String makeToastStr(Context context, int resId) {
        return makeToastStr(context.getString(resId));
    }

    /**
     * Clears eventId and the deprecated fields but keeps resPosition and otherStrings, so a later
     * makeToastStr still uses the old extra strings.
     */
    public void resetInfo() {
        eventId = -1;
        accountId = -1;
        number = "";
        ipvtContent = "";
    }

    public static final Creator<ToastEvent> CREATOR = new Creator<ToastEvent>() {
        public ToastEvent createFromParcel(Parcel in) {
            return new ToastEvent(in);
        }

        public ToastEvent[] newArray(int size) {
            return new ToastEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: eventId, resPosition, string array, accountId,
        // number, ipvtContent.
        dest.writeInt(eventId);
        dest.writeInt(resPosition);
        dest.writeStringArray(otherStrings);
        dest.writeInt(accountId);
        dest.writeString(number);
        dest.writeString(ipvtContent);
    }
}
