/*
 * Holds one set of audio and video codec settings as plain fields and carries them across
 * processes or streams. An instance starts empty, is copied from another through copyFrom, or is
 * filled from a Builder that collects values and passes itself to the constructor. writeToParcel
 * and the Parcel constructor handle the twelve fields in one fixed order, and CREATOR joins the
 * two for Android's Parcelable machinery. equals and hashCode compare every field by value, so two
 * instances with the same settings match as set members or map keys.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class SipCodec implements Parcelable,Serializable {

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
     * this object, its equals result and its hashCode.
     */
    public ArrayList<String> getPreferredVocoder() {
        return preferredVocoder;
    }

    /**
     * Keeps the caller's list reference; null is allowed and is written to a Parcel as a null
     * list.
     */
    public void setPreferredVocoder(ArrayList<String> preferredVocoder) {
        this.preferredVocoder = preferredVocoder;
    }

    public boolean isUsefvCode() {
        return usefvCode;
    }

    public void setUsefvCode(boolean usefvCode) {
        this.usefvCode = usefvCode;
    }

    /**
     * The size is kept as a free-form String; nothing in this class parses or checks it.
     */
    public String getH264ImageSize() {
        return h264ImageSize;
    }

    public void setH264ImageSize(String h264ImageSize) {
        this.h264ImageSize = h264ImageSize;
    }

    public String getVideoBitRate() {
        return videoBitRate;
    }

    public void setVideoBitRate(String videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public String getVideoFrameRate() {
        return videoFrameRate;
    }

    public void setVideoFrameRate(String videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public boolean isEnableFEC() {
        return enableFEC;
    }

    public void setEnableFEC(boolean enableFEC) {
        this.enableFEC = enableFEC;
    }

    public boolean isDisablePresentation() {
        return disablePresentation;
    }

    public void setDisablePresentation(boolean disablePresentation) {
        this.disablePresentation = disablePresentation;
    }

    public String getPresentationH264ImageSize() {
        return presentationH264ImageSize;
    }

    public void setPresentationH264ImageSize(String presentationH264ImageSize) {
        this.presentationH264ImageSize = presentationH264ImageSize;
    }

    public String getPresentationVideoBitRate() {
        return presentationVideoBitRate;
    }

    public void setPresentationVideoBitRate(String presentationVideoBitRate) {
        this.presentationVideoBitRate = presentationVideoBitRate;
    }

    public String getPresentationVideoFrameRate() {
        return presentationVideoFrameRate;
    }

    public void setPresentationVideoFrameRate(String presentationVideoFrameRate) {
        this.presentationVideoFrameRate = presentationVideoFrameRate;
    }

    public boolean isEnableFECC() {
        return enableFECC;
    }

    public void setEnableFECC(boolean enableFECC) {
        this.enableFECC = enableFECC;
    }

    /**
     * Unlike the other enable flags this one is a String, so equals compares it by text and
     * writeToParcel writes it with writeString.
     */
    public String getEnableSTRP() {
        return enableSTRP;
    }

    public void setEnableSTRP(String enableSTRP) {
        this.enableSTRP = enableSTRP;
    }

    /**
     * May be null; every use in equals, hashCode and toString tolerates null.
     */
    private ArrayList<String> preferredVocoder;
    private boolean usefvCode;
    private String h264ImageSize;
    private String videoBitRate;
    private String videoFrameRate;
    private boolean enableFEC;
    private boolean disablePresentation;
    private String presentationH264ImageSize;
    private String presentationVideoBitRate;
    private String presentationVideoFrameRate;
    private boolean enableFECC;
    private String enableSTRP;

    /**
     * Returns the same static CREATOR every time.
     */
    public static Creator<SipCodec> getCREATOR() {
        return CREATOR;
    }

    /**
     * Leaves the list and every String null and every boolean false.
     */
    public SipCodec() {
    }

    /**
     * A null codec throws NullPointerException inside copyFrom when its fields are read. The new
     * object shares the source's preferredVocoder list.
     */
    public SipCodec(SipCodec codec) {
        this.copyFrom(codec);
    }


    /**
     * Copies the builder's current values; the list is shared, so later Builder setter calls do
     * not affect this object, but changing the list's contents does.
     */
    public SipCodec(Builder builder) {
        this.preferredVocoder = builder.preferredVocoder;
        this.usefvCode = builder.usefvCode;
        this.h264ImageSize = builder.h264ImageSize;
        this.videoBitRate = builder.videoBitRate;
        this.videoFrameRate = builder.videoFrameRate;
        this.enableFEC = builder.enableFEC;
        this.disablePresentation = builder.disablePresentation;
        this.presentationH264ImageSize = builder.presentationH264ImageSize;
        this.presentationVideoBitRate = builder.presentationVideoBitRate;
        this.presentationVideoFrameRate = builder.presentationVideoFrameRate;
        this.enableFECC = builder.enableFECC;
        this.enableSTRP = builder.enableSTRP;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; reading one out of place
     * shifts every later read onto the wrong bytes.
     */
    protected SipCodec(Parcel in) {
        // A list written as null comes back as null rather than as an empty list.
        preferredVocoder = in.createStringArrayList();
        // Booleans travel as ints; any nonzero value reads as true, and writeToParcel only ever
        // writes 1 or 0.
        usefvCode = in.readInt() != 0;
        h264ImageSize = in.readString();
        videoBitRate = in.readString();
        videoFrameRate = in.readString();
        enableFEC = in.readInt() != 0;
        disablePresentation = in.readInt() != 0;
        presentationH264ImageSize = in.readString();
        presentationVideoBitRate = in.readString();
        presentationVideoFrameRate = in.readString();
        enableFECC = in.readInt() != 0;
        enableSTRP = in.readString();
    }

    /**
     * Field-by-field assignment, so the list reference is shared with the source rather than
     * duplicated.
     */
    private void copyFrom(SipCodec codec){
        this.preferredVocoder = codec.preferredVocoder;
        this.usefvCode = codec.usefvCode;
        this.h264ImageSize = codec.h264ImageSize;
        this.videoBitRate = codec.videoBitRate;
        this.videoFrameRate = codec.videoFrameRate;
        this.enableFEC = codec.enableFEC;
        this.disablePresentation = codec.disablePresentation;
        this.presentationH264ImageSize = codec.presentationH264ImageSize;
        this.presentationVideoBitRate = codec.presentationVideoBitRate;
        this.presentationVideoFrameRate = codec.presentationVideoFrameRate;
        this.enableFECC = codec.enableFECC;
        this.enableSTRP = codec.enableSTRP;

    }

    /**
     * Collects values through chained setters, each returning this; fields not set stay null or
     * false in the built object.
     */
    public static class Builder {
        private ArrayList<String> preferredVocoder;
        private boolean usefvCode;
        private String h264ImageSize;
        private String videoBitRate;
        private String videoFrameRate;
        private boolean enableFEC;
        private boolean disablePresentation;
        private String presentationH264ImageSize;
        private String presentationVideoBitRate;
        private String presentationVideoFrameRate;
        private boolean enableFECC;
        private String enableSTRP;

        public Builder setPreferredVocoder(ArrayList<String> preferredVocoder) {
            this.preferredVocoder = preferredVocoder;
            return this;
        }

        public Builder setUsefvCode(boolean usefvCode) {
            this.usefvCode = usefvCode;
            return this;
        }

        public Builder setH264ImageSize(String h264ImageSize) {
            this.h264ImageSize = h264ImageSize;
            return this;
        }

        public Builder setVideoBitRate(String videoBitRate) {
            this.videoBitRate = videoBitRate;
            return this;
        }

        public Builder setVideoFrameRate(String videoFrameRate) {
            this.videoFrameRate = videoFrameRate;
            return this;
        }

        public Builder setEnableFEC(boolean enableFEC) {
            this.enableFEC = enableFEC;
            return this;
        }

        public Builder setDisablePresentation(boolean disablePresentation) {
            this.disablePresentation = disablePresentation;
            return this;
        }

        public Builder setPresentationH264ImageSize(String presentationH264ImageSize) {
            this.presentationH264ImageSize = presentationH264ImageSize;
            return this;
        }

        public Builder setPresentationVideoBitRate(String presentationVideoBitRate) {
            this.presentationVideoBitRate = presentationVideoBitRate;
            return this;
        }

        public Builder setPresentationVideoFrameRate(String presentationVideoFrameRate) {
            this.presentationVideoFrameRate = presentationVideoFrameRate;
            return this;
        }

        public Builder setEnableFECC(boolean enableFECC) {
            this.enableFECC = enableFECC;
            return this;
        }

        public Builder setEnableSTRP(String enableSTRP) {
            this.enableSTRP = enableSTRP;
            return this;
        }

        /**
         * Each call makes a new SipCodec, so one builder can produce several objects, all sharing
         * the same list reference.
         */
        public SipCodec build() {
            return new SipCodec(this);
        }
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them.
     */
    public static final Creator<SipCodec> CREATOR = new Creator<SipCodec>() {
        @Override
        public SipCodec createFromParcel(Parcel in) {
            return new SipCodec(in);
        }

        @Override
        public SipCodec[] newArray(int size) {
            return new SipCodec[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; adding a field means adding it at the same
        // position here and in the Parcel constructor.
        dest.writeStringList(preferredVocoder);
        dest.writeInt(usefvCode ? 1 : 0);
        dest.writeString(h264ImageSize);
        dest.writeString(videoBitRate);
        dest.writeString(videoFrameRate);
        dest.writeInt(enableFEC ? 1 : 0);
        dest.writeInt(disablePresentation ? 1 : 0);
        dest.writeString(presentationH264ImageSize);
        dest.writeString(presentationVideoBitRate);
        dest.writeString(presentationVideoFrameRate);
        dest.writeInt(enableFECC ? 1 : 0);
        dest.writeString(enableSTRP);
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a plain SipCodec.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SipCodec sipCodec = (SipCodec) o;

        // The booleans are compared first because they are cheap; the first difference returns
        // false.
        if (usefvCode != sipCodec.usefvCode) {
            return false;
        }

        if (enableFEC != sipCodec.enableFEC) {
            return false;
        }

        if (disablePresentation != sipCodec.disablePresentation) {
            return false;
        }

        if (enableFECC != sipCodec.enableFECC) {
            return false;
        }

        // Null-safe check used for each object field: two nulls match, and null against non-null
        // does not.
        if (preferredVocoder != null ? !preferredVocoder.equals(sipCodec.preferredVocoder) : sipCodec.preferredVocoder != null) {
            return false;
        }

        if (h264ImageSize != null ? !h264ImageSize.equals(sipCodec.h264ImageSize) : sipCodec.h264ImageSize != null) {
            return false;
        }

        if (videoBitRate != null ? !videoBitRate.equals(sipCodec.videoBitRate) : sipCodec.videoBitRate != null) {
            return false;
        }

        if (videoFrameRate != null ? !videoFrameRate.equals(sipCodec.videoFrameRate) : sipCodec.videoFrameRate != null) {
            return false;
        }

        if (presentationH264ImageSize != null ? !presentationH264ImageSize.equals(sipCodec.presentationH264ImageSize) : sipCodec.presentationH264ImageSize != null) {
            return false;
        }

        if (presentationVideoBitRate != null ? !presentationVideoBitRate.equals(sipCodec.presentationVideoBitRate) : sipCodec.presentationVideoBitRate != null) {
            return false;
        }

        if (presentationVideoFrameRate != null ? !presentationVideoFrameRate.equals(sipCodec.presentationVideoFrameRate) : sipCodec.presentationVideoFrameRate != null) {
            return false;
        }

        // Last field decides the result directly once every earlier field has matched.
        return enableSTRP != null ? enableSTRP.equals(sipCodec.enableSTRP) : sipCodec.enableSTRP == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the same fields equals uses, so equal objects give
        // equal hashes. Example: with every field null or false except enableSTRP, each step
        // before the last leaves 0, so the result is just enableSTRP.hashCode(). Large values
        // overflow and wrap, which is expected.
        int result = preferredVocoder != null ? preferredVocoder.hashCode() : 0;
        result = 31 * result + (usefvCode ? 1 : 0);
        result = 31 * result + (h264ImageSize != null ? h264ImageSize.hashCode() : 0);
        result = 31 * result + (videoBitRate != null ? videoBitRate.hashCode() : 0);
        result = 31 * result + (videoFrameRate != null ? videoFrameRate.hashCode() : 0);
        result = 31 * result + (enableFEC ? 1 : 0);
        result = 31 * result + (disablePresentation ? 1 : 0);
        result = 31 * result + (presentationH264ImageSize != null ? presentationH264ImageSize.hashCode() : 0);
        result = 31 * result + (presentationVideoBitRate != null ? presentationVideoBitRate.hashCode() : 0);
        result = 31 * result + (presentationVideoFrameRate != null ? presentationVideoFrameRate.hashCode() : 0);
        result = 31 * result + (enableFECC ? 1 : 0);
        result = 31 * result + (enableSTRP != null ? enableSTRP.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Labels carry an m prefix that the field names do not; String values are single-quoted
        // and the list prints with ArrayList's own format.
        return "SipCodec{" +
                "mPreferredVocoder=" + preferredVocoder +
                ", mUsefvCode=" + usefvCode +
                ", mH264ImageSize='" + h264ImageSize + '\'' +
                ", mVideoBitRate='" + videoBitRate + '\'' +
                ", mVideoFrameRate='" + videoFrameRate + '\'' +
                ", mEnableFEC=" + enableFEC +
                ", mDisablePresentation=" + disablePresentation +
                ", mPresentationH264ImageSize='" + presentationH264ImageSize + '\'' +
                ", mPresentationVideoBitRate='" + presentationVideoBitRate + '\'' +
                ", mPresentationVideoFrameRate='" + presentationVideoFrameRate + '\'' +
                ", mEnableFECC=" + enableFECC +
                ", mEnableSTRP='" + enableSTRP + '\'' +
                '}';
    }
}
