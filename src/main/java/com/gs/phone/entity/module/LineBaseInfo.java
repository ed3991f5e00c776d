/*
 * Describes one call line: numeric IDs and mode codes, local and remote identities, ring tones,
 * diversion details, a DTMF string and an optional contact photo. setIdle is the reset point, and
 * every constructor runs it first, so any field a constructor does not set keeps its idle value.
 * Display values come from fallback chains (display name, ring tone, diversion label) rather than
 * being stored. The object crosses processes as a Parcelable, where writeToParcel and the Parcel
 * constructor must keep the same field order. It is also Serializable, but that path skips the
 * photo because the field is transient.
 */
package com.gs.phone.entity.module;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class LineBaseInfo implements Parcelable, Serializable {
    private static final String TAG = LineBaseInfo.class.getSimpleName();

    /**
     * setIdle sets this to -1, as it does the other integer IDs and modes, except lineType and
     * dialSource, which idle at 0.
     */
    private int lineId;
    /**
     * Read only through the is...Line predicates: 0 is SIP, 1 Bluetooth, 2 multicast and 4 FXO. No
     * predicate here matches 3 or any other value.
     */
    private int lineType;
    private int accountId;
    private int callMode;
    private int callDirection;
    private int mpkMode;
    private int mpkIndex;
    private int confSeatId;
    /**
     * Set only through setDiversionInfo. A value of 0 reads as diverted, 1 as transferred, and the
     * idle value -1 as neither.
     */
    private int diversionType;
    private int dialSource;
    private String localName;
    private String localNumber;
    private String remoteOriginNumber;
    private String remoteRealNumber;
    private String remoteRealNumberBackup;
    private String remoteSecondOriginNumber;
    private String remoteContactName;
    private String remoteServerName;
    private String remoteLdapName;
    private String serverRingTone;
    private String contactRingTone;
    private String diversionName;
    private String diversionNumber;
    private String diversionReason;
    private String dialId;
    private boolean hasIcon;
    /**
     * Because it is transient, Java serialization drops the bitmap while hasIcon keeps its value;
     * parcelling, by contrast, carries the pixels.
     */
    private transient Bitmap remoteContactPhoto;
    /**
     * Its idle value is true, unlike the other booleans.
     */
    private boolean isAuthentic;
    private String remoteDtmf;

    public void setLineId(int lineId) { this.lineId = lineId; }
    public int getLineId() { return this.lineId; }
    public void setLineType(int lineType) { this.lineType = lineType; }
    public boolean isSipLine() { return this.lineType == 0; }
    public boolean isMulticastLine() { return this.lineType == 2; }
    public boolean isBluetoothLine() { return this.lineType == 1; }
    public boolean isFXOLine() { return this.lineType == 4; }
    public int getAccountId() { return this.accountId; }
    public void setAccountId(int accountId) { this.accountId = accountId; }
    public int getCallMode() { return this.callMode; }
    public void setCallMode(int callMode) { this.callMode = callMode; }
    public int getCallDirection() { return this.callDirection; }
    public void setCallDirection(int callDirection) { this.callDirection = callDirection; }
    public int getMpkMode() { return this.mpkMode; }
    public void setMpkMode(int mpkMode) { this.mpkMode = mpkMode; }
    public int getMpkIndex() { return this.mpkIndex; }
    public void setMpkIndex(int mpkIndex) { this.mpkIndex = mpkIndex; }
    public int getConfSeatId() { return this.confSeatId; }
    public void setConfSeatId(int confSeatId) { this.confSeatId = confSeatId; }
    public void setDialSource(int dialSource) { this.dialSource = dialSource; }
    public int getDialSource() { return this.dialSource; }

    public String getLocalName() { return localName; }
    public void setLocalName(String localName) {
        this.localName = localName;
    }
    public String getLocalNumber() { return localNumber; }
    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }
    public String getRemoteOriginNumber() { return remoteOriginNumber; }
    public void setRemoteOriginNumber(String remoteOriginNumber) {
        this.remoteOriginNumber = remoteOriginNumber;
    }
    public String getRemoteRealNumber() { return remoteRealNumber; }
    public void setRemoteRealNumber(String remoteRealNumber) {
        this.remoteRealNumber = remoteRealNumber;
    }
    public String getRemoteRealNumberBackup() { return remoteRealNumberBackup; }
    public void setRemoteRealNumberBackup(String remoteRealNumberBackup) {
        this.remoteRealNumberBackup = remoteRealNumberBackup;
    }
    public String getRemoteSecondOriginNumber() { return remoteSecondOriginNumber; }
    public void setRemoteSecondOriginNumber(String remoteSecondOriginNumber) {
        this.remoteSecondOriginNumber = remoteSecondOriginNumber;
    }
    /**
     * Returns the first non-empty value among contact name, server name and LDAP name, and
     * otherwise falls back to the real number, which may itself be empty. For example, contact "",
     * server "Reception" and LDAP "Desk" return "Reception". TextUtils.isEmpty treats null like
     * empty, so a null name is skipped as well.
     */
    public String getRemoteDisplayName() {
        if (!TextUtils.isEmpty(remoteContactName)) {
            return remoteContactName;
        } else if (!TextUtils.isEmpty(remoteServerName)) {
            return remoteServerName;
        } else if (!TextUtils.isEmpty(remoteLdapName)) {
            return remoteLdapName;
        } else {
            return remoteRealNumber;
        }
    }
    public String getRemoteContactName() { return remoteContactName; }
    public void setRemoteContactName(String remoteContactName) { this.remoteContactName = remoteContactName; }
    public String getRemoteServerName() { return remoteServerName; }
    public void setRemoteServerName(String remoteServerName) { this.remoteServerName = remoteServerName; }
    public String getRemoteLdapName() { return remoteLdapName; }
    public void setRemoteLdapName(String remoteLdapName) { this.remoteLdapName = remoteLdapName; }
    /**
     * A server-supplied tone wins over the contact's tone. With neither set, the result is ""
     * rather than null.
     */
    public String getRingTone() {
        if (!TextUtils.isEmpty(serverRingTone)) {
            return serverRingTone;
        } else if (!TextUtils.isEmpty(contactRingTone)) {
            return contactRingTone;
        } else {
            return "";
        }
    }
    public void setServerRingTone(String serverRingTone) { this.serverRingTone = serverRingTone; }
    public String getServerRingTone() { return serverRingTone; }
    public void setContactRingTone(String contactRingTone) { this.contactRingTone = contactRingTone; }
    public String getContactRingTone() { return contactRingTone; }

    /**
     * Sets all four diversion fields together, so a later call overwrites the name and number from
     * an earlier call even when it passes empty values.
     */
    public void setDiversionInfo(int diversionType, String diversionName, String diversionNumber, String diversionReason) {
        this.diversionType = diversionType;
        this.diversionName = diversionName;
        this.diversionNumber = diversionNumber;
        this.diversionReason = diversionReason;
    }
    public String getDiversionReason() { return this.diversionReason; }
    public boolean isDiverted() { return diversionType == 0; }
    public boolean isTransferred() { return diversionType == 1; }
    /**
     * The result always starts with a space so it can be appended directly after other text. The
     * name is preferred; otherwise the number is used as it is. For example, name "" and number
     * "1001" give " 1001".
     */
    public String getDiversionNameOrNumber() {
        if (!TextUtils.isEmpty(diversionName)) {
            return " " + diversionName;
        } else {
            return " " + diversionNumber;
        }
    }

    public String getDialId() { return this.dialId; }
    public void setDialId(String dialId) { this.dialId = dialId; }

    /**
     * Callers maintain this flag, and writeToParcel also sets it whenever a photo is present.
     */
    public boolean hasIcon() { return this.hasIcon; }
    public void setHasIcon(boolean hasIcon) { this.hasIcon = hasIcon; }

    public Bitmap getRemoteContactPhoto() { return this.remoteContactPhoto; }
    public void setRemoteContactPhoto(Bitmap photo) { this.remoteContactPhoto = photo; }

    public boolean isAuthentic() { return this.isAuthentic; }
    public void setIsAuthentic(boolean isAuthentic) { this.isAuthentic = isAuthentic; }

    public String getRemoteDtmf() { return this.remoteDtmf; }
    public void setRemoteDtmf(String remoteDtmf) { this.remoteDtmf = remoteDtmf; }

    /**
     * A fresh line is idle: no line ID, lineType 0 (so isSipLine is true), and empty strings.
     */
    public LineBaseInfo() {
        setIdle();
    }
    /**
     * src must be non-null. copyFrom assigns every field, so the copy matches src, but both
     * objects hold the same Bitmap reference.
     */
    public LineBaseInfo(LineBaseInfo src) {
        setIdle();
        copyFrom(src);
    }

    /**
     * Resets every field to its idle value, including dropping the photo reference. A new field
     * belongs here as well as in copyFrom and both parcel methods.
     */
    public void setIdle() {
        lineId = -1;
        lineType = 0;
        accountId = -1;
        callMode = -1;
        callDirection = -1;
        mpkMode = -1;
        mpkIndex = -1;
        confSeatId = -1;
        diversionType = -1;
        dialSource = 0;
        localName = "";
        localNumber = "";
        remoteOriginNumber = "";
        remoteRealNumber = "";
        remoteRealNumberBackup = "";
        remoteSecondOriginNumber = "";
        remoteContactName = "";
        remoteServerName = "";
        remoteLdapName = "";
        serverRingTone = "";
        contactRingTone = "";
        diversionName = "";
        diversionNumber = "";
        diversionReason = "";
        dialId = "";
        hasIcon = false;
        remoteContactPhoto = null;
        isAuthentic = true;
        remoteDtmf = "";
    }

    /**
     * Copies field by field with plain assignment. Strings are immutable, so sharing them has no
     * effect, but the photo Bitmap ends up as the same object in both instances.
     */
    protected void copyFrom(LineBaseInfo src) {
        this.lineId = src.lineId;
        this.lineType = src.lineType;
        this.accountId = src.accountId;
        this.callMode = src.callMode;
        this.callDirection = src.callDirection;
        this.mpkMode = src.mpkMode;
        this.mpkIndex = src.mpkIndex;
        this.confSeatId = src.confSeatId;
        this.diversionType = src.diversionType;
        this.dialSource = src.dialSource;
        this.localName = src.localName;
        this.localNumber = src.localNumber;
        this.remoteOriginNumber = src.remoteOriginNumber;
        this.remoteRealNumber = src.remoteRealNumber;
        this.remoteRealNumberBackup = src.remoteRealNumberBackup;
        this.remoteSecondOriginNumber = src.remoteSecondOriginNumber;
        this.remoteContactName = src.remoteContactName;
        this.remoteServerName = src.remoteServerName;
        this.remoteLdapName = src.remoteLdapName;
        this.serverRingTone = src.serverRingTone;
        this.contactRingTone = src.contactRingTone;
        this.diversionName = src.diversionName;
        this.diversionNumber = src.diversionNumber;
        this.diversionReason = src.diversionReason;
        this.dialId = src.dialId;
        this.hasIcon = src.hasIcon;
        this.remoteContactPhoto = src.remoteContactPhoto;
        this.isAuthentic = src.isAuthentic;
        this.remoteDtmf = src.remoteDtmf;
    }

    /**
     * Running setIdle first means the photo stays null when no bitmap follows in the stream. The
     * reads mirror writeToParcel one to one; a reordered or missing read shifts every later value.
     */
    public LineBaseInfo(Parcel in) {
        setIdle();

        this.lineId = in.readInt();
        this.lineType = in.readInt();
        this.accountId = in.readInt();
        this.callMode = in.readInt();
        this.callDirection = in.readInt();
        this.mpkMode = in.readInt();
        this.mpkIndex = in.readInt();
        this.confSeatId = in.readInt();
        this.diversionType = in.readInt();
        this.dialSource = in.readInt();
        this.localName = in.readString();
        this.localNumber = in.readString();
        this.remoteOriginNumber = in.readString();
        this.remoteRealNumber = in.readString();
        this.remoteRealNumberBackup = in.readString();
        this.remoteSecondOriginNumber = in.readString();
        this.remoteContactName = in.readString();
        this.remoteServerName = in.readString();
        this.remoteLdapName = in.readString();
        this.serverRingTone = in.readString();
        this.contactRingTone = in.readString();
        this.diversionName = in.readString();
        this.diversionNumber = in.readString();
        this.diversionReason = in.readString();
        this.dialId = in.readString();
        // This flag byte decides whether a Bitmap follows in the stream. The writer derives it
        // from whether a photo is present, so both sides agree on whether the bitmap is there.
        this.hasIcon = in.readByte() == 1;
        if (hasIcon) {
            this.remoteContactPhoto = Bitmap.CREATOR.createFromParcel(in);
        }
        // Read after the optional bitmap, matching the writer's order.
        this.isAuthentic = in.readByte() == 1;
        this.remoteDtmf = in.readString();
    }

    /**
     * The framework looks up this static field by name to rebuild instances.
     */
    public static final Creator<LineBaseInfo> CREATOR = new Creator<LineBaseInfo>() {
        @Override
        public LineBaseInfo createFromParcel(Parcel in) {
            return new LineBaseInfo(in);
        }

        @Override
        public LineBaseInfo[] newArray(int size) {
            return new LineBaseInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order below is the format the Parcel constructor expects: ten ints, fifteen strings,
        // the photo flag, an optional bitmap, the authenticity flag, then the DTMF string.
        dest.writeInt(lineId);
        dest.writeInt(lineType);
        dest.writeInt(accountId);
        dest.writeInt(callMode);
        dest.writeInt(callDirection);
        dest.writeInt(mpkMode);
        dest.writeInt(mpkIndex);
        dest.writeInt(confSeatId);
        dest.writeInt(diversionType);
        dest.writeInt(dialSource);
        dest.writeString(localName);
        dest.writeString(localNumber);
        dest.writeString(remoteOriginNumber);
        dest.writeString(remoteRealNumber);
        dest.writeString(remoteRealNumberBackup);
        dest.writeString(remoteSecondOriginNumber);
        dest.writeString(remoteContactName);
        dest.writeString(remoteServerName);
        dest.writeString(remoteLdapName);
        dest.writeString(serverRingTone);
        dest.writeString(contactRingTone);
        dest.writeString(diversionName);
        dest.writeString(diversionNumber);
        dest.writeString(diversionReason);
        dest.writeString(dialId);
        // Writing has a side effect: a present photo sets hasIcon to true on this object. The byte
        // written next depends on the photo itself, not the stored flag, so a hasIcon of true with
        // no photo still writes 0.
        if (remoteContactPhoto != null) {
            hasIcon = true;
        }
        dest.writeByte((byte)(remoteContactPhoto != null?1:0));
        if (remoteContactPhoto != null) {
            // Uses Bitmap's own Parcelable form, which the Parcel constructor reads back through
            // Bitmap.CREATOR.
            remoteContactPhoto.writeToParcel(dest, 0);
        }
        dest.writeByte((byte)(isAuthentic?1:0));
        dest.writeString(remoteDtmf);
    }

    @Override
    public String toString() {
        // This text is for logging; dialId and the photo are left out.
        return "LineBaseInfo [LineId="+lineId+", LineType="+lineType
                    +", AccountId="+accountId+", localName="+localName
                    +", localNumber="+localNumber+", CallMode="+callMode
                    +", CallDirection="+callDirection
                    +", remoteOriginNumber="+remoteOriginNumber
                    +", remoteRealNumber="+remoteRealNumber
                    +", remoteRealNumberBackup="+remoteRealNumberBackup
                    +", remoteSecondOriginNumber="+remoteSecondOriginNumber
                    +", remoteContactName="+remoteContactName
                    +", remoteServerName="+remoteServerName
                    +", remoteLdapName="+remoteLdapName
                    +", ServerRingTone="+serverRingTone
                    +", ContactRingTone="+contactRingTone
                    +", DiversionType="+diversionType
                    +", DiversionName="+diversionName
                    +", DiversionNumber="+diversionNumber
                    +", DiversionReason="+diversionReason
                    +", MpkMode="+mpkMode+", MpkIndex="+mpkIndex
                    +", ConfSeatId="+confSeatId+", DialSource="+dialSource
                    +", hasIcon="+hasIcon+", isAuthentic="+isAuthentic
                    +", remoteDtmf="+remoteDtmf
                    +"]";
    }
}
