/*
 * Holds the settings and live state of one entry as a Parcelable value object, with an integer
 * mode that the is...Mode predicates and modeName classify. Instances start with -1 numbers and
 * empty strings and can be overwritten field by field with copyFrom. They travel between processes
 * through writeToParcel and the Parcel constructor, which must keep the same sixteen-field order.
 * equals and hashCode compare only the configuration fields, so two objects with different ids or
 * statuses still match.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gs.utils.CommonUtil;

public class MpkMode implements Parcelable {
    /**
     * Required by the Parcelable contract: createFromParcel hands the Parcel to the protected
     * constructor, and newArray returns an array of nulls for the caller to fill.
     */
    public static final Parcelable.Creator<MpkMode> CREATOR = new Parcelable.Creator<MpkMode>() {
        public MpkMode createFromParcel(Parcel in) {
            return new MpkMode(in);
        }

        public MpkMode[] newArray(int size) {
            return new MpkMode[size];
        }
    };
    private int id;
    /**
     * Selects the kind of entry; the is...Mode methods test it against fixed values, and -1, the
     * default, is what isUnknownMode checks.
     */
    private int mode;
    private int accountId;
    private String displayName;
    private String content;
    private int extentArg1;
    private String extentArg2;
    private int blfStatus;
    private String displayNameInServer;
    private String shortNumber;
    private String callParkNumber;
    private int callParkStatus;
    private String remoteName;
    private String remoteId;
    private int parkOrPickup;
    private String localId;

    /**
     * Every int starts at -1 except extentArg1, which starts at 0, and every string starts empty
     * rather than null, so getters give non-null strings until a setter or copyFrom stores null.
     */
    public MpkMode() {
        id = -1;
        mode = -1;
        accountId = -1;
        displayName = "";
        content = "";
        extentArg1 = 0;
        extentArg2 = "";
        blfStatus = -1;
        displayNameInServer = "";
        shortNumber = "";
        callParkNumber = "";
        callParkStatus = -1;
        remoteName = "";
        remoteId = "";
        parkOrPickup = -1;
        localId = "";
    }

    /**
     * Copies all sixteen fields, including the id and status fields that equals ignores; a null
     * source leaves this object unchanged.
     */
    public void copyFrom(MpkMode t) {
        if (t == null) {
            return;
        }

        id = t.id;
        mode = t.mode;
        accountId = t.accountId;
        displayName = t.displayName;
        content = t.content;
        extentArg1 = t.extentArg1;
        extentArg2 = t.extentArg2;
        blfStatus = t.blfStatus;
        displayNameInServer = t.displayNameInServer;
        shortNumber = t.shortNumber;
        callParkNumber = t.callParkNumber;
        callParkStatus = t.callParkStatus;
        remoteName = t.remoteName;
        remoteId = t.remoteId;
        parkOrPickup = t.parkOrPickup;
        localId = t.localId;
    }

    /**
     * readString returns null when null was written, so an object rebuilt from a Parcel can hold
     * nulls where the default constructor would have put empty strings.
     */
    protected MpkMode(Parcel in) {
        // read order must match writeToParcel
        id = in.readInt();
        mode = in.readInt();
        accountId = in.readInt();
        displayName = in.readString();
        content = in.readString();
        extentArg1 = in.readInt();
        extentArg2 = in.readString();
        blfStatus = in.readInt();
        displayNameInServer = in.readString();
        shortNumber = in.readString();
        callParkNumber = in.readString();
        callParkStatus = in.readInt();
        remoteName = in.readString();
        remoteId = in.readString();
        parkOrPickup = in.readInt();
        localId = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getExtentArg1() {
        return extentArg1;
    }

    public void setExtentArg1(int extentArg1) {
        this.extentArg1 = extentArg1;
    }

    public String getExtentArg2() {
        return extentArg2;
    }

    public void setExtentArg2(String extentArg2) {
        this.extentArg2 = extentArg2;
    }

    public int getBlfStatus() {
        return blfStatus;
    }

    public void setBlfStatus(int blfStatus) {
        this.blfStatus = blfStatus;
    }

    public String getDisplayNameInServer() {
        return displayNameInServer;
    }

    public void setDisplayNameInServer(String displayNameInServer) {
        this.displayNameInServer = displayNameInServer;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getCallParkNumber() {
        return callParkNumber;
    }

    public void setCallParkNumber(String callParkNumber) {
        this.callParkNumber = callParkNumber;
    }

    public int getCallParkStatus() {
        return callParkStatus;
    }

    public void setCallParkStatus(int callParkStatus) {
        this.callParkStatus = callParkStatus;
    }

    public void setLocalId(String name) {
        this.localId = name;
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Falls back to remoteId when remoteName is null or empty, so setRemoteName("") makes this
     * return remoteId.
     */
    public String getRemoteName() {
        if (!TextUtils.isEmpty(remoteName)) {
            return remoteName;
        }
        return remoteId;
    }

    public void setRemoteName(String name) {
        this.remoteName = name;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getParkOrPickup() {
        return parkOrPickup;
    }

    public void setParkOrPickup(int parkOrPickup) {
        this.parkOrPickup = parkOrPickup;
    }

    /**
     * Each predicate tests mode against one fixed value, and modeName uses the same values; a new
     * mode needs both a predicate and a case there to get its own label.
     */
    public boolean isDialDtmfMode() {
        return mode == 5;
    }

    public boolean isBlfMode() {
        return mode == 1;
    }

    public boolean isCallParkMode() {
        return mode == 9;
    }

    public boolean isIntercomMode() {
        return mode == 10;
    }

    public boolean isMultiPageMode() {
        return mode == 13;
    }

    public boolean isSpeedConfMode() {
        return mode == 15;
    }

    public boolean isSpeedDialMode() {
        return mode == 0;
    }

    public boolean isSpeedDialWithActiveAccountMode() {
        return mode == 4;
    }

    public boolean isTransferMode() {
        return mode == 8;
    }

    public boolean isAccountMode() {
        return mode == 17;
    }

    /**
     * True only for exactly -1; any other value with no predicate is not unknown here, although
     * modeName labels it Unknown.
     */
    public boolean isUnknownMode() {
        return mode == -1;
    }

    /**
     * Builds the label that toString prints; any value without a case, such as -1 or 2, falls to
     * the default.
     */
    private String modeName() {
        String name;
        switch (this.mode) {
            case 17:
                name = "Account";
                break;
            case 9:
                name = "Call park";
                break;
            case 0:
                name = "Speed dial";
                break;
            case 4:
                name = "Speed dial with account";
                break;
            case 15:
                name = "Speed conf";
                break;
            case 5:
                name = "Dial dtmf";
                break;
            case 13:
                name = "Muli-page";
                break;
            case 10:
                name = "Intercom";
                break;
            case 8:
                name = "Transfer";
                break;
            case 1:
                name = "Blf";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    @Override
    public String toString() {
        // Prints only id, mode, its label, accountId and displayName, leaving content and the
        // status fields out of the log text.
        return "MpkMode [ id=" + id + ", mode=" + mode + ", name=" + modeName() + ", accountId=" + accountId + ", displayName=" + displayName + " ]";
    }

    /**
     * Identity is mode, accountId, displayName, content, extentArg1 and extentArg2 only; id,
     * status, park and remote fields do not count. A non-MpkMode argument is never equal, and
     * hashCode uses only the int identity fields so it stays consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MpkMode)) {
            return false;
        }
        MpkMode entity = (MpkMode) obj;
        // Strings go through CommonUtil.isSameString, while the two int fields compare directly.
        return entity != null &&
                this.mode == entity.getMode() &&
                this.accountId == entity.getAccountId() &&
                CommonUtil.isSameString(this.displayName, entity.getDisplayName()) &&
                CommonUtil.isSameString(this.content, entity.getContent()) &&
                CommonUtil.isSameString(this.extentArg2, entity.getExtentArg2()) &&
                this.extentArg1 == entity.getExtentArg1();
    }

    @Override
    public int hashCode() {
        // Mixes only mode, accountId and extentArg1 with the multiplier 31; for example mode 1,
        // accountId 0, extentArg1 2 gives (1*31+0)*31+2 = 963. Objects that differ only in their
        // strings share a hash, and equal objects always hash alike because they have the same int
        // identity fields.
        int result = mode;
        result = 31 * result + accountId;
        result = 31 * result + extentArg1;
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // write order must match MpkMode(Parcel in)
        dest.writeInt(id);
        dest.writeInt(mode);
        dest.writeInt(accountId);
        dest.writeString(displayName);
        dest.writeString(content);
        dest.writeInt(extentArg1);
        dest.writeString(extentArg2);
        dest.writeInt(blfStatus);
        dest.writeString(displayNameInServer);
        dest.writeString(shortNumber);
        dest.writeString(callParkNumber);
        dest.writeInt(callParkStatus);
        dest.writeString(remoteName);
        dest.writeString(remoteId);
        dest.writeInt(parkOrPickup);
        dest.writeString(localId);
    }
}
