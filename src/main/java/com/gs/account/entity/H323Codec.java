/*
 * Holds codec settings as text: a DTMF value, an ordered list of preferred vocoders, an H.264
 * image size, a video bit rate and a frame rate. An instance is made through Builder, copied with
 * the copy constructor, sent through a Parcel by CREATOR, or serialized. equals and hashCode both
 * cover all five fields, so equal codecs hash alike, and H323Account relies on equals to compare
 * accounts.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class H323Codec implements Parcelable, Serializable {

    private String dtmf;
    /**
     * Order matters, because equals compares lists element by element in sequence.
     */
    private ArrayList<String> preferredVocoder;
    private String h264ImageSize;
    private String videoBitRate;
    private String videoFrameRate;

    public H323Codec() {}

    /**
     * Stores the builder's list itself, so later changes made through the builder's reference show
     * in this codec.
     */
    public H323Codec(Builder builder) {
        dtmf = builder.dtmf;
        preferredVocoder = builder.preferredVocoder;
        h264ImageSize = builder.h264ImageSize;
        videoBitRate = builder.videoBitRate;
        videoFrameRate = builder.videoFrameRate;
    }

    public static class Builder  {

        private String dtmf;
        private ArrayList<String> preferredVocoder;
        private String h264ImageSize;
        private String videoBitRate;
        private String videoFrameRate;

        public Builder setDtmf(String dtmf) {
            this.dtmf = dtmf;
            return this;
        }

        /**
         * Keeps the caller's list rather than a copy of it.
         */
        public Builder setPreferredVocoder(ArrayList<String> preferredVocoder) {
            this.preferredVocoder = preferredVocoder;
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

        public H323Codec build() {
            return new H323Codec(this);
        }
    }

    public String getDtmf() {
        return dtmf;
    }

    public void setDtmf(String dtmf) {
        this.dtmf = dtmf;
    }

    public ArrayList<String> getPreferredVocoder() {
        return preferredVocoder;
    }

    public void setPreferredVocoder(ArrayList<String> preferredVocoder) {
        this.preferredVocoder = preferredVocoder;
    }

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

    public static Parcelable.Creator<H323Codec> getCREATOR() {
        return CREATOR;
    }

    public static final Parcelable.Creator<H323Codec> CREATOR = new Parcelable.Creator<H323Codec>() {
        @Override
        public H323Codec createFromParcel(Parcel in) {
            return new H323Codec(in);
        }

        @Override
        public H323Codec[] newArray(int size) {
            return new H323Codec[size];
        }
    };

    /**
     * Copy. The strings are immutable, and the preferred vocoder list is copied into a new
     * instance, so changing its contents shows only in one object.
     */
    public H323Codec(H323Codec codec){
        copyFields(codec);
    }

    private void copyFields(H323Codec codec){
        dtmf = codec.dtmf;
        // A null list stays null and does not become empty, so equals can still tell the two
        // apart.
        preferredVocoder = codec.preferredVocoder != null ? new ArrayList<>(codec.preferredVocoder) : null;
        h264ImageSize = codec.h264ImageSize;
        videoBitRate = codec.videoBitRate;
        videoFrameRate = codec.videoFrameRate;
    }

    /**
     * Reads in the order writeToParcel writes: dtmf, the list, the image size, the bit rate, then
     * the frame rate. A list written as null comes back as null.
     */
    protected H323Codec(Parcel in) {
        dtmf = in.readString();
        preferredVocoder = in.createStringArrayList();
        h264ImageSize = in.readString();
        videoBitRate = in.readString();
        videoFrameRate = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dtmf);
        dest.writeStringList(preferredVocoder);
        dest.writeString(h264ImageSize);
        dest.writeString(videoBitRate);
        dest.writeString(videoFrameRate);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // H323Codec.
        if (obj == null || getClass() != obj.getClass()) return false;

        H323Codec codec = (H323Codec) obj;

        if (dtmf != null ? !dtmf.equals(codec.dtmf) : codec.dtmf != null) return false;
        if (preferredVocoder != null ? !preferredVocoder.equals(codec.preferredVocoder) : codec.preferredVocoder != null) {
            return false;
        }

        if (h264ImageSize != null ? !h264ImageSize.equals(codec.h264ImageSize) : codec.h264ImageSize != null) {
            return false;
        }

        if (videoBitRate != null ? !videoBitRate.equals(codec.videoBitRate) : codec.videoBitRate != null) {
            return false;
        }
        return videoFrameRate != null ? videoFrameRate.equals(codec.videoFrameRate) : codec.videoFrameRate == null;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals checks, multiplying by 31 at each step and
        // using 0 for null, so equal codecs have equal hashes.
        int result = dtmf != null ? dtmf.hashCode() : 0;
        result = 31 * result + (preferredVocoder != null ? preferredVocoder.hashCode() : 0);
        result = 31 * result + (h264ImageSize != null ? h264ImageSize.hashCode() : 0);
        result = 31 * result + (videoBitRate != null ? videoBitRate.hashCode() : 0);
        result = 31 * result + (videoFrameRate != null ? videoFrameRate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The list prints through ArrayList.toString, for example [a, b], and prints null when it
        // is absent.
        return "H323Codec{" +
                "mDtmf='" + dtmf + '\'' +
                ", mPreferredVocoder=" + preferredVocoder +
                ", mH264ImageSize='" + h264ImageSize + '\'' +
                ", mVideoBitRate='" + videoBitRate + '\'' +
                ", mVideoFrameRate='" + videoFrameRate + '\'' +
                '}';
    }
}
