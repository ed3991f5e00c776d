/*
 * Holds the media side of a call: audio and video codecs, a video status code, presentation mode
 * and status, per-stream detail strings, a picture type and address, and a nested VideoLayoutInfo.
 * Predicate methods turn the raw integer codes into yes/no answers, such as whether remote video
 * should be drawn. setIdle is the shared reset that every constructor runs first. writeToParcel
 * and the Parcel constructor share one field order, with the layout nested through writeParcelable
 * and readParcelable.
 */
package com.gs.phone.entity.module;

import android.os.Parcel;
import android.os.Parcelable;

import com.gs.phone.entity.VideoLayoutInfo;

import java.io.Serializable;

public class LineMediaInfo implements Parcelable, Serializable {
    private static final String TAG = LineMediaInfo.class.getSimpleName();

    private int audioCodec;
    private int videoCodec;
    /**
     * Codes used by the predicates below: -1 off, 0 outgoing, 1 incoming, 2 ringback, 3 preview, 4
     * connected, 5 holding.
     */
    private int videoStatus;
    private int picType;
    private int presentationMode;
    private int presentationStatus;
    private int presentationVideoDirection;
    private int presentationSource;
    private boolean isSupportBFCP;
    private boolean isDisplayPresentationStream;
    private boolean isSendPresentationOwn;
    private boolean isNeedShowLocalVideo;
    private boolean isVideoInviteNeedAck;
    private String audioSendDetail;
    private String audioRecvDetail;
    private String videoSendDetail;
    private String videoRecvDetail;
    private String presentationDetail;
    private String picAddr;
    /**
     * This is non-null after setIdle, but setLcdLayout and the Parcel constructor can replace it
     * with whatever value they are given.
     */
    private VideoLayoutInfo lcdLayout;

    public int getAudioCodec() { return audioCodec; }
    public void setAudioCodec(int audioCodec) { this.audioCodec = audioCodec; }
    public int getVideoCodec() { return videoCodec; }
    public void setVideoCodec(int videoCodec) { this.videoCodec = videoCodec; }
    public int getVideoStatus() { return videoStatus; }
    public void setVideoStatus(int videoStatus) { this.videoStatus = videoStatus; }
    /**
     * True for every status other than -1, including preview and holding.
     */
    public boolean isVideoOn() { return videoStatus != -1; }
    public boolean isVideoOutgoing() { return videoStatus == 0; }
    public boolean isVideoIncoming() { return videoStatus == 1; }
    public boolean isVideoRingback() { return videoStatus == 2; }
    public boolean isVideoConnected() { return videoStatus == 4; }
    public boolean isVideoHolding() { return videoStatus == 5; }
    public boolean isVideoPreview() { return videoStatus == 3; }
    /**
     * Remote video is drawn only in the preview (3), connected (4) and holding (5) states. For
     * example, ringback (2) gives false here even though isVideoOn is true.
     */
    public boolean isNeedShowRemoteVideo() {
        return (videoStatus == 4) || (videoStatus == 5) || (videoStatus == 3);
    }

    public boolean isNeedShowLocalVideo() { return this.isNeedShowLocalVideo; }
    public void setIsNeedShowLocalVideo(boolean isNeedShowLocalVideo) { this.isNeedShowLocalVideo = isNeedShowLocalVideo; }
    public boolean isVideoInviteNeedAck() { return isVideoInviteNeedAck; }
    public void setIsVideoInviteNeedAck(boolean isVideoInviteNeedAck) { this.isVideoInviteNeedAck = isVideoInviteNeedAck; }

    /**
     * presentationMode 0 reads as BFCP and 1 as PC; the idle value -1 matches neither.
     */
    public boolean isPresentationWithBFCP() { return presentationMode == 0; }
    public boolean isPresentationWithPC() { return presentationMode == 1; }
    public int getPresentationMode() { return presentationMode; }
    public void setPresentationMode(int presentationMode) { this.presentationMode = presentationMode; }
    /**
     * Receiving is status 2 only, while sending covers two codes, 3 and 7.
     */
    public boolean isRecvingPresentation() { return presentationStatus == 2; }
    public boolean isSendingPresentation() { return (presentationStatus == 3) || (presentationStatus == 7);}
    public int getPresentationStatus() { return presentationStatus;}
    public void setPresentationStatus(int presentationStatus) { this.presentationStatus = presentationStatus; }
    public int getPresentationVideoDirection() { return presentationVideoDirection;}
    public void setPresentationVideoDirection(int presentationVideoDirection) { this.presentationVideoDirection = presentationVideoDirection; }
    public int getPresentationSource() { return presentationSource;}
    public void setPresentationSource(int presentationSource) { this.presentationSource = presentationSource; }
    public boolean isSupportBFCP() { return this.isSupportBFCP; }
    public void setIsSupportBFCP(boolean isSupportBFCP) { this.isSupportBFCP = isSupportBFCP; }
    public boolean isDisplayPresentationStream() { return this.isDisplayPresentationStream; }
    public void setIsDisplayPresentationStream(boolean isDisplayPresentationStream) { this.isDisplayPresentationStream = isDisplayPresentationStream; }
    public boolean isSendPresentationOwn() { return this.isSendPresentationOwn; }
    public void setIsSendPresentationOwn(boolean isSendPresentationOwn) { this.isSendPresentationOwn = isSendPresentationOwn; }

    /**
     * Replaces all five detail strings at once; to keep one unchanged, pass its current value.
     */
    public void setCallDetail(String audioSendDetail,
                                 String audioRecvDetail,
                                 String videoSendDetail,
                                 String videoRecvDetail,
                                 String presentationDetail) {
        this.audioSendDetail = audioSendDetail;
        this.audioRecvDetail = audioRecvDetail;
        this.videoSendDetail = videoSendDetail;
        this.videoRecvDetail = videoRecvDetail;
        this.presentationDetail = presentationDetail;
    }
    public String getAudioSendDetail() { return audioSendDetail; }
    public String getAudioRecvDetail() { return audioRecvDetail; }
    public String getVideoSendDetail() { return videoSendDetail; }
    public String getVideoRecvDetail() { return videoRecvDetail; }
    public String getPresentationDetail() { return presentationDetail; }
    public int getPicType() { return picType; }
    public void setPicType(int picType) { this.picType = picType; }
    public String getPicAddr() { return picAddr; }
    public void setPicAddr(String picAddr) { this.picAddr = picAddr; }

    public VideoLayoutInfo getLcdLayout() { return this.lcdLayout; }
    public void setLcdLayout(VideoLayoutInfo lcdLayout) { this.lcdLayout = lcdLayout; }

    /**
     * Starts idle, which also allocates the layout object.
     */
    public LineMediaInfo() {
        setIdle();
    }
    /**
     * src must be non-null. Afterwards this instance holds its own layout object, either rebuilt
     * from src's or kept from setIdle, so the two never share a VideoLayoutInfo.
     */
    public LineMediaInfo(LineMediaInfo src) {
        setIdle();
        copyFrom(src);
    }

    /**
     * Integers go to -1 except presentationVideoDirection, which idles at 3; booleans go to false
     * and strings to empty. The existing layout object is reused and reset rather than replaced,
     * so anyone holding it through getLcdLayout sees the reset.
     */
    public void setIdle() {
        audioCodec = -1;
        videoCodec = -1;
        videoStatus = -1;
        picType = -1;
        presentationMode = -1;
        presentationStatus = -1;
        presentationVideoDirection = 3;
        presentationSource = -1;
        isSupportBFCP = false;
        isDisplayPresentationStream = false;
        isSendPresentationOwn = false;
        isNeedShowLocalVideo = false;
        isVideoInviteNeedAck = false;
        audioSendDetail = "";
        audioRecvDetail = "";
        videoSendDetail = "";
        videoRecvDetail = "";
        presentationDetail = "";
        picAddr = "";
        if (lcdLayout == null) {
            lcdLayout = new VideoLayoutInfo();
        }
        lcdLayout.setIdle();
    }

    /**
     * Scalars and strings are copied directly, while the layout is rebuilt through
     * VideoLayoutInfo's constructor. When src has no layout, this instance keeps the layout it
     * already had instead of clearing it.
     */
    protected void copyFrom(LineMediaInfo src) {
        audioCodec = src.audioCodec;
        videoCodec = src.videoCodec;
        videoStatus = src.videoStatus;
        picType = src.picType;
        presentationMode = src.presentationMode;
        presentationStatus = src.presentationStatus;
        presentationVideoDirection = src.presentationVideoDirection;
        presentationSource = src.presentationSource;
        isSupportBFCP = src.isSupportBFCP;
        isDisplayPresentationStream = src.isDisplayPresentationStream;
        isSendPresentationOwn = src.isSendPresentationOwn;
        isNeedShowLocalVideo = src.isNeedShowLocalVideo;
        isVideoInviteNeedAck = src.isVideoInviteNeedAck;
        audioSendDetail = src.audioSendDetail;
        audioRecvDetail = src.audioRecvDetail;
        videoSendDetail = src.videoSendDetail;
        videoRecvDetail = src.videoRecvDetail;
        presentationDetail = src.presentationDetail;
        picAddr = src.picAddr;
        if (src.lcdLayout != null) {
            lcdLayout = new VideoLayoutInfo(src.lcdLayout);
        }
    }

    /**
     * setIdle runs first, but every field is then overwritten from the stream, the layout
     * included. The read order mirrors writeToParcel: eight ints, five boolean bytes, six strings,
     * then the layout.
     */
    public LineMediaInfo(Parcel in) {
        setIdle();

        this.audioCodec = in.readInt();
        this.videoCodec = in.readInt();
        this.videoStatus = in.readInt();
        this.picType = in.readInt();
        this.presentationMode = in.readInt();
        this.presentationStatus = in.readInt();
        this.presentationVideoDirection = in.readInt();
        this.presentationSource = in.readInt();
        this.isSupportBFCP = in.readByte() == 1;
        this.isDisplayPresentationStream = in.readByte() == 1;
        this.isSendPresentationOwn = in.readByte() == 1;
        this.isNeedShowLocalVideo = in.readByte() == 1;
        this.isVideoInviteNeedAck = in.readByte() == 1;
        this.audioSendDetail = in.readString();
        this.audioRecvDetail = in.readString();
        this.videoSendDetail = in.readString();
        this.videoRecvDetail = in.readString();
        this.presentationDetail = in.readString();
        this.picAddr = in.readString();
        // Uses VideoLayoutInfo's class loader so the nested type can be resolved. If null was
        // written, the field ends up null instead of keeping the idle layout.
        this.lcdLayout = in.readParcelable(VideoLayoutInfo.class.getClassLoader());
    }

    /**
     * The framework looks up this static field by name to rebuild instances.
     */
    public static final Creator<LineMediaInfo> CREATOR = new Creator<LineMediaInfo>() {
        @Override
        public LineMediaInfo createFromParcel(Parcel in) {
            return new LineMediaInfo(in);
        }

        @Override
        public LineMediaInfo[] newArray(int size) {
            return new LineMediaInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly, so any new field goes into both at
        // the same position.
        dest.writeInt(audioCodec);
        dest.writeInt(videoCodec);
        dest.writeInt(videoStatus);
        dest.writeInt(picType);
        dest.writeInt(presentationMode);
        dest.writeInt(presentationStatus);
        dest.writeInt(presentationVideoDirection);
        dest.writeInt(presentationSource);
        // Booleans travel as single bytes, 1 for true, and are read back by comparing with 1.
        dest.writeByte((byte)(isSupportBFCP?1:0));
        dest.writeByte((byte)(isDisplayPresentationStream?1:0));
        dest.writeByte((byte)(isSendPresentationOwn?1:0));
        dest.writeByte((byte)(isNeedShowLocalVideo?1:0));
        dest.writeByte((byte)(isVideoInviteNeedAck?1:0));
        dest.writeString(audioSendDetail);
        dest.writeString(audioRecvDetail);
        dest.writeString(videoSendDetail);
        dest.writeString(videoRecvDetail);
        dest.writeString(presentationDetail);
        dest.writeString(picAddr);
        // Writes the layout's class name followed by its own fields, or a null marker when the
        // layout is null.
        dest.writeParcelable(lcdLayout, flags);
    }

    @Override
    public String toString() {
        // This text is for logging and includes the nested layout's own toString.
        return "LineMediaInfo [AudioCodec="+audioCodec
                + ", VideoCodec="+videoCodec
                + ", VideoStatus="+videoStatus
                + ", IsNeedShowLocalVideo="+isNeedShowLocalVideo
                + ", IsVideoInviteNeedAck="+isVideoInviteNeedAck
                + ", PresentationMode="+presentationMode
                + ", PresentationStatus="+presentationStatus
                + ", PresentationVideoDirection="+presentationVideoDirection
                + ", PresentationSource="+presentationSource
                + ", IsPresentationSupport="+isSupportBFCP
                + ", IsSendPresentationOwn="+isSendPresentationOwn
                + ", IsDisplayPresentationStream="+isDisplayPresentationStream
                + ", AudioSendDetail="+audioSendDetail
                + ", AudioRecvDetail="+audioRecvDetail
                + ", VideoSendDetail="+videoSendDetail
                + ", VideoRecvDetail="+videoRecvDetail
                + ", Presentation = "+presentationDetail
                + ", picType=" + picType
                + ", picAddr=" + picAddr
                + ", LcdLayout=" + lcdLayout + "]";
    }
}
