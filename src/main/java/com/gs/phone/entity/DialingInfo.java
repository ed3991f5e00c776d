/*
 * Describes one dial request (account, numbers, line, call flags, audio and recording options) as
 * a mutable value that can be built, copied, reset, compared and sent over Android IPC. Instances
 * come from the no-arg constructor plus setters, from the Builder, from a Parcel or from clone,
 * and each of these paths sets the same nineteen fields. Equality and hashing cover every field,
 * which lets a DialingInfo act as a map key, as DialResults uses it, but means any setter call
 * changes its identity. The Parcel read and write methods share one fixed field order that differs
 * from the declaration order.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DialingInfo implements Parcelable, Cloneable {
    /**
     * These defaults match the Builder's defaults, so new DialingInfo() and new Builder().build()
     * give equal objects.
     */
    private int callMode = 0;
    private int accountId = 0;
    private int confSeatId = -1;

    private boolean video = false;
    private boolean inConf = false;

    /**
     * Strings start empty rather than null, but setters and the Parcel constructor can still store
     * null, which equals, hashCode and toString all tolerate.
     */
    private String originNumber = "";
    private String dialOutNumber = "";
    private String secondOriginNumber = "";
    private String dialId = "";

    private boolean emergencyCall = false;
    private boolean startRecord = false;
    private boolean muteRemote = false;

    private int mpkMode = -1;
    private int mpkIndex = -1;

    private int lineId = -1;

    /**
     * False here and in the Builder, but resetInfo sets it to true, so a reset object is not equal
     * to a freshly built one.
     */
    private boolean needDialPlan = false;
    private boolean needPlayTone = false;

    private int audioRoute = -1;
    private int dialSource = 0;

    public DialingInfo() {
    }

    protected DialingInfo(Parcel in) {
        // Reads in exactly the order writeToParcel writes: three ints, two flags, four strings,
        // the mpk and line ints, the dial-plan and tone flags, audio route and source, then the
        // emergency, record and mute flags; changing one side alone misassigns every later field.
        callMode = in.readInt();
        accountId = in.readInt();
        confSeatId = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        video = in.readByte() != 0;
        inConf = in.readByte() != 0;
        originNumber = in.readString();
        dialOutNumber = in.readString();
        secondOriginNumber = in.readString();
        dialId = in.readString();
        mpkMode = in.readInt();
        mpkIndex = in.readInt();
        lineId = in.readInt();
        needDialPlan = in.readByte() != 0;
        needPlayTone = in.readByte() != 0;
        audioRoute = in.readInt();
        dialSource = in.readInt();
        emergencyCall = in.readByte() != 0;
        startRecord = in.readByte() != 0;
        muteRemote = in.readByte() != 0;
    }

    private DialingInfo(Builder builder) {
        // Reachable only through Builder.build(); copies every Builder field.
        callMode = builder.callMode;
        accountId = builder.accountId;
        confSeatId = builder.confSeatId;
        video = builder.video;
        inConf = builder.inConf;
        originNumber = builder.originNumber;
        dialOutNumber = builder.dialOutNumber;
        secondOriginNumber = builder.secondOriginNumber;
        dialId = builder.dialId;
        emergencyCall = builder.emergencyCall;
        startRecord = builder.startRecord;
        muteRemote = builder.muteRemote;
        mpkMode = builder.mpkMode;
        mpkIndex = builder.mpkIndex;
        lineId = builder.lineId;
        needDialPlan = builder.needDialPlan;
        needPlayTone = builder.needPlayTone;
        audioRoute = builder.audioRoute;
        dialSource = builder.dialSource;
    }

    public void setCallMode(int mode) {
        callMode = mode;
    }

    public int getCallMode() {
        return callMode;
    }

    public void setAccountId(int id) {
        accountId = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setConfSeatId(int id) {
        confSeatId = id;
    }

    public int getConfSeatId() {
        return confSeatId;
    }

    public void setIsVideo(boolean on) {
        video = on;
    }

    public boolean isVideo() {
        return video;
    }

    /**
     * Named setIsConf here but setIsInConf on the Builder; both set inConf.
     */
    public void setIsConf(boolean on) {
        inConf = on;
    }

    public boolean isInConf() {
        return inConf;
    }

    public String getOriginNumber() {
        return originNumber;
    }

    public void setOriginNumber(String number) {
        originNumber = number;
    }

    public String getSecondOriginNumber() {
        return secondOriginNumber;
    }

    public void setSecondOriginNumber(String number) {
        secondOriginNumber = number;
    }

    public String getDialOutNumber() {
        return dialOutNumber;
    }

    public void setDialOutNumber(String number) {
        dialOutNumber = number;
    }

    public String getDialId() {
        return dialId;
    }

    public void setDialId(String id) {
        dialId = id;
    }

    public int getMpkMode() {
        return mpkMode;
    }

    public void setMpkMode(int mode) {
        mpkMode = mode;
    }

    public int getMpkIndex() {
        return mpkIndex;
    }

    public void setMpkIndex(int index) {
        mpkIndex = index;
    }

    public void setLineId(int id) {
        lineId = id;
    }

    public int getLineId() {
        return lineId;
    }

    public void setNeedDialPlan(boolean on) {
        needDialPlan = on;
    }

    public boolean isNeedDialPlan() {
        return needDialPlan;
    }

    public void setNeedPlayTone(boolean on) {
        needPlayTone = on;
    }

    public boolean isNeedPlayTone() {
        return needPlayTone;
    }

    public int getAudioRoute() {
        return audioRoute;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void setIsEmergencyCall(boolean on) {
        emergencyCall = on;
    }

    public boolean isEmergencyCall() {
        return emergencyCall;
    }

    public void setIsStartRecord(boolean on) {
        startRecord = on;
    }

    public boolean isStartRecord() {
        return startRecord;
    }

    public void setMuteRemote(boolean on) {
        muteRemote = on;
    }

    public boolean isMuteRemote() {
        return muteRemote;
    }

    @Override
    public String toString() {
        // Prints every field, the numbers included, under m-prefixed labels that differ from the
        // field names.
        return "DialingInfo{" +
                "mCallMode=" + callMode +
                ", mAccountId=" + accountId +
                ", mConfSeatId=" + confSeatId +
                ", mIsVideo=" + video +
                ", mIsInConf=" + inConf +
                ", mOriginNumber='" + originNumber + '\'' +
                ", mDialOutNumber='" + dialOutNumber + '\'' +
                ", mSecondOriginNumber='" + secondOriginNumber + '\'' +
                ", mDialId='" + dialId + '\'' +
                ", mMpkMode=" + mpkMode +
                ", mMpkIndex=" + mpkIndex +
                ", mLineId=" + lineId +
                ", mIsNeedDialPlan=" + needDialPlan +
                ", mIsNeedPlayTone=" + needPlayTone +
                ", mAudioRoute=" + audioRoute +
                ", mDialSource=" + dialSource +
                ", mIsEmergencyCall=" + emergencyCall +
                ", mIsStartRecord=" + startRecord +
                ", mMuteRemote=" + muteRemote +
                '}';
    }

    public int getDialSource() {
        return dialSource;
    }

    public void setDialSource(int dialSource) {
        this.dialSource = dialSource;
    }

    /**
     * Restores the declared defaults in place so the object can be reused, except needDialPlan,
     * which becomes true instead of false.
     */
    public void resetInfo() {
        callMode = 0;
        accountId = 0;
        confSeatId = -1;
        originNumber = "";
        dialOutNumber = "";
        secondOriginNumber = "";
        dialId = "";
        video = false;
        inConf = false;
        lineId = -1;
        needDialPlan = true;
        needPlayTone = false;
        audioRoute = -1;
        mpkMode = -1;
        mpkIndex = -1;
        dialSource = 0;
        emergencyCall = false;
        startRecord = false;
        muteRemote = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format read by the Parcel constructor; emergencyCall, startRecord
        // and muteRemote go last even though they are declared earlier.
        dest.writeInt(callMode);
        dest.writeInt(accountId);
        dest.writeInt(confSeatId);
        dest.writeByte((byte) (video ? 1 : 0));
        dest.writeByte((byte) (inConf ? 1 : 0));
        dest.writeString(originNumber);
        dest.writeString(dialOutNumber);
        dest.writeString(secondOriginNumber);
        dest.writeString(dialId);
        dest.writeInt(mpkMode);
        dest.writeInt(mpkIndex);
        dest.writeInt(lineId);
        dest.writeByte((byte) (needDialPlan ? 1 : 0));
        dest.writeByte((byte) (needPlayTone ? 1 : 0));
        dest.writeInt(audioRoute);
        dest.writeInt(dialSource);
        dest.writeByte((byte) (emergencyCall ? 1 : 0));
        dest.writeByte((byte) (startRecord ? 1 : 0));
        dest.writeByte((byte) (muteRemote ? 1 : 0));
    }

    /**
     * Rebuilds instances through the Parcel constructor; DialResults relies on it when it reads
     * its keys with readParcelable.
     */
    public static final Creator<DialingInfo> CREATOR = new Creator<DialingInfo>() {
        @Override
        public DialingInfo createFromParcel(Parcel in) {
            return new DialingInfo(in);
        }

        @Override
        public DialingInfo[] newArray(int size) {
            return new DialingInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() rather than instanceof, so an instance of a subclass never equals a
        // DialingInfo.
        if (o == null || getClass() != o.getClass()) return false;

        DialingInfo that = (DialingInfo) o;

        if (callMode != that.callMode) return false;
        if (accountId != that.accountId) return false;
        if (confSeatId != that.confSeatId) return false;
        if (video != that.video) return false;
        if (inConf != that.inConf) return false;
        if (mpkMode != that.mpkMode) return false;
        if (mpkIndex != that.mpkIndex) return false;
        if (lineId != that.lineId) return false;
        if (needDialPlan != that.needDialPlan) return false;
        if (needPlayTone != that.needPlayTone) return false;
        if (audioRoute != that.audioRoute) return false;
        if (dialSource != that.dialSource) return false;
        // Strings are compared null-safely: two nulls are equal, while null and "" are not.
        if (originNumber != null ? !originNumber.equals(that.originNumber) : that.originNumber != null)
            return false;
        if (dialOutNumber != null ? !dialOutNumber.equals(that.dialOutNumber) : that.dialOutNumber != null)
            return false;
        if (secondOriginNumber != null ? !secondOriginNumber.equals(that.secondOriginNumber) : that.secondOriginNumber != null)
            return false;
        if (emergencyCall != that.emergencyCall) return false;
        if (startRecord != that.startRecord) return false;
        if (muteRemote != that.muteRemote) return false;
        return dialId != null ? dialId.equals(that.dialId) : that.dialId == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same fields that equals compares, so equal objects
        // hash alike; two objects that differ only in muteRemote differ by exactly 1, since that
        // flag is the last term added.
        int result = callMode;
        result = 31 * result + accountId;
        result = 31 * result + confSeatId;
        result = 31 * result + (video ? 1 : 0);
        result = 31 * result + (inConf ? 1 : 0);
        result = 31 * result + (originNumber != null ? originNumber.hashCode() : 0);
        result = 31 * result + (dialOutNumber != null ? dialOutNumber.hashCode() : 0);
        result = 31 * result + (secondOriginNumber != null ? secondOriginNumber.hashCode() : 0);
        result = 31 * result + (dialId != null ? dialId.hashCode() : 0);
        result = 31 * result + mpkMode;
        result = 31 * result + mpkIndex;
        result = 31 * result + lineId;
        result = 31 * result + (needDialPlan ? 1 : 0);
        result = 31 * result + (needPlayTone ? 1 : 0);
        result = 31 * result + audioRoute;
        result = 31 * result + dialSource;
        result = 31 * result + (emergencyCall ? 1 : 0);
        result = 31 * result + (startRecord ? 1 : 0);
        result = 31 * result + (muteRemote ? 1 : 0);
        return result;
    }

    @Override
    public DialingInfo clone() {
        // Builds the copy with the no-arg constructor instead of super.clone(), so
        // CloneNotSupportedException never arises; the String fields are shared, and since Strings
        // are immutable this does not link the two objects.
        DialingInfo clone = new DialingInfo();
        clone.callMode = callMode;
        clone.accountId = accountId;
        clone.confSeatId = confSeatId;
        clone.video = video;
        clone.inConf = inConf;
        clone.originNumber = originNumber;
        clone.dialOutNumber = dialOutNumber;
        clone.secondOriginNumber = secondOriginNumber;
        clone.dialId = dialId;
        clone.mpkMode = mpkMode;
        clone.mpkIndex = mpkIndex;
        clone.lineId = lineId;
        clone.needDialPlan = needDialPlan;
        clone.needPlayTone = needPlayTone;
        clone.audioRoute = audioRoute;
        clone.dialSource = dialSource;
        clone.emergencyCall = emergencyCall;
        clone.startRecord = startRecord;
        clone.muteRemote = muteRemote;

        return clone;
    }

    /**
     * Each setter returns this so calls chain, and build() does not reset the builder, so one
     * builder can produce several instances.
     */
    public static final class Builder {
        private int callMode = 0;
        private int accountId = 0;
        private int confSeatId = -1;

        private boolean video = false;
        private boolean inConf = false;

        private String originNumber = "";
        private String dialOutNumber = "";
        private String secondOriginNumber = "";
        private String dialId = "";

        private boolean emergencyCall = false;
        private boolean startRecord = false;
        private boolean muteRemote = false;

        private int mpkMode = -1;
        private int mpkIndex = -1;

        private int lineId = -1;

        /**
         * Same default as the outer field, false, unlike the true that resetInfo sets.
         */
        private boolean needDialPlan = false;
        private boolean needPlayTone = false;
        private int audioRoute = -1;
        private int dialSource = 0;

        public Builder setCallMode(int mode) {
            callMode = mode;
            return this;
        }

        public Builder setAccountId(int id) {
            accountId = id;
            return this;
        }

        public Builder setConfSeatId(int id) {
            confSeatId = id;
            return this;
        }

        public Builder setIsVideo(boolean on) {
            video = on;
            return this;
        }

        public Builder setIsInConf(boolean on) {
            inConf = on;
            return this;
        }

        public Builder setOriginNumber(String number) {
            originNumber = number;
            return this;
        }

        public Builder setDialOutNumber(String number) {
            dialOutNumber = number;
            return this;
        }

        public Builder setSecondOriginNumber(String number) {
            secondOriginNumber = number;
            return this;
        }

        public Builder setDialId(String id) {
            dialId = id;
            return this;
        }

        public Builder setIsEmergencyCall(boolean on) {
            emergencyCall = on;
            return this;
        }

        public Builder setIsStartRecord(boolean on) {
            startRecord = on;
            return this;
        }

        public Builder setMpkMode(int mode) {
            mpkMode = mode;
            return this;
        }

        public Builder setMpkIndex(int index) {
            mpkIndex = index;
            return this;
        }

        public Builder setLineId(int id) {
            lineId = id;
            return this;
        }

        public Builder setIsNeedDialPlan(boolean on) {
            needDialPlan = on;
            return this;
        }

        public Builder setIsNeedPlayTone(boolean on) {
            needPlayTone = on;
            return this;
        }

        public Builder setAudioRoute(int route) {
            audioRoute = route;
            return this;
        }

        public Builder setDialSource(int dialSource) {
            this.dialSource = dialSource;
            return this;
        }

        public Builder setMuteRemote(boolean on) {
            muteRemote = on;
            return this;
        }

        public DialingInfo build() {
            // Each call returns a new object; later setter calls on the builder do not affect
            // objects already built.
            return new DialingInfo(this);
        }
    }
}
