/*
 * Holds the mode, type, display name, call id and content of an external service tied to a call,
 * with predicates that test mode and type together, and carries them across Android IPC as a
 * Parcelable. A new instance has mode and type -1, so every predicate returns false until setMode
 * is called.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ExternalServiceMode implements Parcelable {
    /**
     * MODE_* values go in mode and TYPE_* values in type; the door-system types and the display
     * types reuse 0 to 2, so a type value alone is ambiguous and the predicates also check mode.
     */
    public static final int MODE_DOOR_SYSTEM = 0;
    public static final int MODE_DIAL_DTMF = 1;
    public static final int TYPE_GDS_DOOR_SYSTEM = 0;
    public static final int TYPE_OTHER_DOOR_SYSTEM = 1;
    public static final int TYPE_BAUDISCH_DOOR_SYSTEM = 2;
    public static final int TYPE_DISPLAY_ALL = 0;
    public static final int TYPE_DISPLAY_INCOMING = 1;
    public static final int TYPE_DISPLAY_OUTGOING = 2;
    public static final int TYPE_MATCH_INCOMING_NUMBER = 3;

    private int mode = -1;
    private int type = -1;

    private String displayName = "";
    private String callId = "";
    private String content = "";

    public boolean isDoorSystemMode() {
        return mode == MODE_DOOR_SYSTEM;
    }

    public boolean isDtmfMode() {
        return mode == MODE_DIAL_DTMF;
    }

    public boolean isGrandstreamDoorSystem() {
        // Type 0 also equals TYPE_DISPLAY_ALL, so only the mode check separates a door system from
        // a display setting.
        return mode == MODE_DOOR_SYSTEM && type == TYPE_GDS_DOOR_SYSTEM;
    }

    public boolean isBaudischDoorSystem() {
        return mode == MODE_DOOR_SYSTEM && type == TYPE_BAUDISCH_DOOR_SYSTEM;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ExternalServiceMode() {
    }

    protected ExternalServiceMode(Parcel in) {
        // Reads mode, type, displayName, callId and content in the order writeToParcel writes
        // them.
        mode = in.readInt();
        type = in.readInt();
        displayName = in.readString();
        callId = in.readString();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeInt(type);
        dest.writeString(displayName);
        dest.writeString(callId);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExternalServiceMode> CREATOR = new Creator<ExternalServiceMode>() {
        @Override
        public ExternalServiceMode createFromParcel(Parcel in) {
            return new ExternalServiceMode(in);
        }

        @Override
        public ExternalServiceMode[] newArray(int size) {
            return new ExternalServiceMode[size];
        }
    };

    @Override
    public String toString() {
        // content is left out of this text.
        return "ExternalServiceMode [ mode=" + mode + ", type=" + type + ", displayName=" + displayName +
                ", call Id=" + callId + " ]";
    }
}
