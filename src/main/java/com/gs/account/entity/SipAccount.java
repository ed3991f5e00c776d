/*
 * Models a SIP account on top of BaseAccount's inherited fields. It adds server and credential
 * strings, display and voicemail settings, SCA and barge-in flags, a ringtone, an outbound proxy,
 * autoanswer, and nested VoiceMailInfo, ScaInfo and SipCodec objects. A Builder, a Parcel or
 * copyFrom from another SipAccount fills the fields, and writeToParcel and the Parcel constructor
 * must list them in the same order. getAccountName and isAccountUsable each combine several fields
 * into one result, and equals compares through getters rather than raw fields.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gs.utils.CommonUtil;

public class SipAccount extends BaseAccount {

    /**
     * Holds values until build. accountId and groupId default to -1, registered to 0, and the
     * flags to false. It has no setter for the server account name, so an account built here
     * starts with accountServerName null.
     */
    public static class Builder {
        private int accountId = -1;
        private int groupId = -1;
        private int registered;
        private boolean activated;
        private String accountName;
        private String accountNumber;
        private boolean showNameOnly;

        private String sipServer;
        private String sipUserId;
        private String sipAuthId;
        private String sipAuthPassword;
        private String sipDisplayName;
        private String voiceMailUserId;
        private boolean scaEnable;
        private boolean bargeInEnable;

        protected String ringtone;

        private VoiceMailInfo voiceMailInfo;
        private ScaInfo scaInfo;

        private String outBoundProxy;
        private boolean autoAnswer;
        private boolean enableCallForward;
        private SipCodec sipCodec;

        public Builder() {
        }

        public Builder setAccountId(int id) {
            accountId = id;
            return this;
        }

        public Builder setActivated(boolean act) {
            activated = act;
            return this;
        }

        /**
         * The account constructor stores this value unchanged in mRegisterStatus, and isRegistered
         * on the built account decides what counts as registered.
         */
        public Builder setRegistered(int registered) {
            this.registered = registered;
            return this;
        }

        public Builder setAccountName(String name) {
            accountName = name;
            return this;
        }

        public Builder setAccountNumber(String number) {
            accountNumber = number;
            return this;
        }

        public Builder setShowNameOnly(boolean showNameOnly) {
            this.showNameOnly = showNameOnly;
            return this;
        }

        public Builder setEnableCallForward(boolean enableCallForward) {
            this.enableCallForward = enableCallForward;
            return this;
        }

        public Builder setOutBoundProxy(String rootUri) {
            outBoundProxy = rootUri;
            return this;
        }

        public Builder setRingtone(String rt) {
            ringtone = rt;
            return this;
        }

        public Builder setGroupId(int groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder setSipServer(String sipServer) {
            this.sipServer = sipServer;
            return this;
        }

        public Builder setSipUserId(String sipUserId) {
            this.sipUserId = sipUserId;
            return this;
        }

        public Builder setSipAuthId(String sipAuthId) {
            this.sipAuthId = sipAuthId;
            return this;
        }

        public Builder setSipAuthPwd(String sipAuthPwd) {
            this.sipAuthPassword = sipAuthPwd;
            return this;
        }

        public Builder setSipDisplayName(String sipDisplayName) {
            this.sipDisplayName = sipDisplayName;
            return this;
        }

        public Builder setVoiceMailUserId(String voiceMailUserId) {
            this.voiceMailUserId = voiceMailUserId;
            return this;
        }

        public Builder setScaEnable(boolean scaEnable) {
            this.scaEnable = scaEnable;
            return this;
        }

        public Builder setBargeInEnable(boolean bargeInEnable) {
            this.bargeInEnable = bargeInEnable;
            return this;
        }

        /**
         * The Builder keeps the reference it is given and passes it to the account, so later
         * changes to this VoiceMailInfo appear in the built account.
         */
        public Builder setVoiceMailInfo(VoiceMailInfo voiceMailInfo) {
            this.voiceMailInfo = voiceMailInfo;
            return this;
        }

        public Builder setScaInfo(ScaInfo scaInfo) {
            this.scaInfo = scaInfo;
            return this;
        }

        public Builder setAutoAnswer(boolean autoAnswer) {
            this.autoAnswer = autoAnswer;
            return this;
        }

        public Builder setSipCodec(SipCodec sipCodec) {
            this.sipCodec = sipCodec;
            return this;
        }

        public SipAccount build() {
            return new SipAccount(this);
        }
    }

    /**
     * These defaults match the Builder's: group -1 and flags false until a builder, a parcel or a
     * copy sets them.
     */
    private int groupId = -1;
    private boolean showNameOnly = false;
    private String sipServer;
    private String sipUserId;
    private String sipAuthId;
    private String sipAuthPassword;
    private String sipDisplayName;
    /**
     * Set only through setAccountServerName, a parcel or copyFrom. When it is non-empty,
     * getAccountName returns it ahead of mAccountName.
     */
    private String accountServerName;
    private String voiceMailUserId;
    private boolean scaEnable = false;
    private boolean bargeInEnable = false;
    protected String mRingtone;
    private String outboundProxy;
    private VoiceMailInfo voiceMailInfo;
    private ScaInfo scaInfo;
    private SipCodec sipCodec;

    /**
     * Used only by clone, which fills the instance through copyFrom straight away.
     */
    private SipAccount() {}

    /**
     * Reads 22 values in the exact order writeToParcel writes them, so adding or moving a field
     * needs the same change in both methods or every later value is misread. Each nested object is
     * read with its own class's loader, and a null written by writeParcelable comes back as null.
     */
    public SipAccount(Parcel parcel) {
        mAccountId = parcel.readInt();
        groupId = parcel.readInt();
        mIsActivated = parcel.readInt() != 0;
        mRegisterStatus = parcel.readInt();
        showNameOnly = parcel.readInt() != 0;
        mAccountName = parcel.readString();
        mAccountNumber = parcel.readString();
        sipServer = parcel.readString();
        sipUserId = parcel.readString();
        sipAuthId = parcel.readString();
        sipAuthPassword = parcel.readString();
        sipDisplayName = parcel.readString();
        voiceMailUserId = parcel.readString();
        accountServerName = parcel.readString();
        scaEnable = parcel.readInt() != 0;
        bargeInEnable = parcel.readInt() != 0;
        mRingtone = parcel.readString();
        outboundProxy = parcel.readString();
        voiceMailInfo = parcel.readParcelable(VoiceMailInfo.class.getClassLoader());
        scaInfo = parcel.readParcelable(ScaInfo.class.getClassLoader());
        mAutoAnswer = parcel.readInt() != 0;
        sipCodec = parcel.readParcelable(SipCodec.class.getClassLoader());
    }

    /**
     * Copies every builder value. accountServerName has no builder value and stays null, and the
     * nested objects are kept by reference.
     */
    private SipAccount(Builder builder) {
        mAccountId = builder.accountId;
        mIsActivated = builder.activated;
        mRegisterStatus = builder.registered;
        mAccountName = builder.accountName;
        mAccountNumber = builder.accountNumber;
        showNameOnly = builder.showNameOnly;
        groupId = builder.groupId;
        sipServer = builder.sipServer;
        sipUserId = builder.sipUserId;
        sipAuthId = builder.sipAuthId;
        sipAuthPassword = builder.sipAuthPassword;
        sipDisplayName = builder.sipDisplayName;
        voiceMailUserId = builder.voiceMailUserId;
        scaEnable = builder.scaEnable;
        bargeInEnable = builder.bargeInEnable;
        mRingtone = builder.ringtone;
        outboundProxy = builder.outBoundProxy;
        voiceMailInfo = builder.voiceMailInfo;
        scaInfo = builder.scaInfo;
        mAutoAnswer = builder.autoAnswer;
        sipCodec = builder.sipCodec;
    }

    /**
     * Delegates to copyFrom, so the new account shares its nested objects with the source account.
     */
    public SipAccount(SipAccount account) {
        copyFrom(account);
    }

    /**
     * The Android framework uses this to rebuild accounts written with writeToParcel. newArray
     * only allocates an empty array of the given size.
     */
    public static final Parcelable.Creator<SipAccount> CREATOR = new Parcelable.Creator<SipAccount>() {
        @Override
        public SipAccount createFromParcel(Parcel parcel) {
            return new SipAccount(parcel);
        }

        @Override
        public SipAccount[] newArray(int i) {
            return new SipAccount[i];
        }
    };

    @Override
    public boolean isAccountUsable() {
        // An account is usable only when it is activated and is either registered or has both a
        // server and a number. Example: activated, not registered, server "s" and number "" gives
        // false, and setting the number to "100" makes it true.
        boolean validRegistered = isRegistered() || (!TextUtils.isEmpty(sipServer) && !TextUtils.isEmpty(mAccountNumber));
        return (mIsActivated && validRegistered);
    }

    @Override
    public String getAccountName() {
        // Returns accountServerName, then mAccountName, then mAccountNumber, skipping any that is
        // null or empty. Example: server name "", name null and number "100" return "100".
        if (!TextUtils.isEmpty(accountServerName)) {
            return accountServerName;
        }

        if (TextUtils.isEmpty(mAccountName)) {
            return mAccountNumber;
        }
        return mAccountName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getSipServer() {
        return sipServer;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    /**
     * Reads mAccountNumber rather than the sipUserId field, and setSipUserId also writes
     * mAccountNumber, so the user id and the account number share one value through these
     * accessors.
     */
    public String getSipUserId() {
        return mAccountNumber;
    }

    public void setSipUserId(String sipUserId) {
        this.mAccountNumber = sipUserId;
    }

    public String getSipAuthId() {
        return sipAuthId;
    }

    public void setSipAuthId(String sipAuthId) {
        this.sipAuthId = sipAuthId;
    }

    public String getSipAuthPassword() {
        return sipAuthPassword;
    }

    public void setSipAuthPassword(String sipAuthPassword) {
        this.sipAuthPassword = sipAuthPassword;
    }

    public String getSipDisplayName() {
        return sipDisplayName;
    }

    public void setSipDisplayName(String sipDisplayName) {
        this.sipDisplayName = sipDisplayName;
    }

    public String getVoiceMailUserId() {
        return voiceMailUserId;
    }

    public void setVoiceMailUserId(String voiceMailUserId) {
        this.voiceMailUserId = voiceMailUserId;
    }

    public String getAccountServerName() {
        return accountServerName;
    }

    /**
     * A non-empty value overrides the name that getAccountName returns. Setting null or "" brings
     * back the fallback from name to number.
     */
    public void setAccountServerName(String accountServerName) {
        this.accountServerName = accountServerName;
    }

    public boolean isShowNameOnly() {
        return showNameOnly;
    }

    public void setShowNameOnly(boolean showNameOnly) {
        this.showNameOnly = showNameOnly;
    }

    public void setRingtone(String ringtone) {
        mRingtone = ringtone;
    }

    public String getRingtone() {
        return mRingtone;
    }

    public String getOutboundProxy() {
        return outboundProxy;
    }

    public void setOutboundProxy(String outboundProxy) {
        this.outboundProxy = outboundProxy;
    }

    public boolean isScaEnable() {
        return scaEnable;
    }

    public void setScaEnable(boolean scaEnable) {
        this.scaEnable = scaEnable;
    }

    public boolean isBargeInEnable() {
        return bargeInEnable;
    }

    public void setBargeInEnable(boolean barginEnable) {
        bargeInEnable = barginEnable;
    }

    public void setVoiceMailInfo(VoiceMailInfo voicemailinfo) {
        voiceMailInfo = voicemailinfo;
    }

    public VoiceMailInfo getVoiceMailInfo() {
        return voiceMailInfo;
    }

    /**
     * Stores the reference, so the caller's later setter calls on this ScaInfo change this account
     * too. A copy made with the ScaInfo copy constructor shares no state.
     */
    public void setScaInfo(ScaInfo info) {
        scaInfo = info;
    }

    public ScaInfo getScaInfo() {
        return scaInfo;
    }

    public SipCodec getSipCodec() {
        return sipCodec;
    }

    public void setSipCodec(SipCodec sipCodec) { this.sipCodec = sipCodec; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order here defines the parcel layout that the Parcel constructor reads back.
        // Booleans are written as 1 or 0, and the flags value i is passed on to each nested
        // Parcelable.
        parcel.writeInt(mAccountId);
        parcel.writeInt(groupId);
        parcel.writeInt(mIsActivated ? 1 : 0);
        parcel.writeInt(mRegisterStatus);
        parcel.writeInt(showNameOnly ? 1 : 0);
        parcel.writeString(mAccountName);
        parcel.writeString(mAccountNumber);
        parcel.writeString(sipServer);
        parcel.writeString(sipUserId);
        parcel.writeString(sipAuthId);
        parcel.writeString(sipAuthPassword);
        parcel.writeString(sipDisplayName);
        parcel.writeString(voiceMailUserId);
        parcel.writeString(accountServerName);
        parcel.writeInt(scaEnable ? 1 : 0);
        parcel.writeInt(bargeInEnable ? 1 : 0);
        parcel.writeString(mRingtone);
        parcel.writeString(outboundProxy);
        parcel.writeParcelable(voiceMailInfo, i);
        parcel.writeParcelable(scaInfo, i);
        parcel.writeInt(mAutoAnswer ? 1 : 0);
        parcel.writeParcelable(sipCodec, i);
    }

    @Override
    public void copyFrom(Object object) {
        // The cast throws ClassCastException for a non-SipAccount, and null fails on the first
        // field read. Strings and the nested VoiceMailInfo, ScaInfo and SipCodec are assigned by
        // reference, so changing a shared ScaInfo through its setters affects both accounts.
        SipAccount account = (SipAccount) object;
        mAccountId = account.mAccountId;
        groupId = account.groupId;
        mIsActivated = account.mIsActivated;
        mRegisterStatus = account.mRegisterStatus;
        showNameOnly = account.showNameOnly;
        mAccountName = account.mAccountName;
        mAccountNumber = account.mAccountNumber;
        sipServer = account.sipServer;
        sipUserId = account.sipUserId;
        sipAuthId = account.sipAuthId;
        sipAuthPassword = account.sipAuthPassword;
        sipDisplayName = account.sipDisplayName;
        voiceMailUserId = account.voiceMailUserId;
        accountServerName = account.accountServerName;
        scaEnable = account.scaEnable;
        bargeInEnable = account.bargeInEnable;
        mRingtone = account.mRingtone;
        outboundProxy = account.outboundProxy;
        voiceMailInfo = account.voiceMailInfo;
        scaInfo = account.scaInfo;
        mAutoAnswer = account.mAutoAnswer;
        sipCodec = account.sipCodec;
    }

    @Override
    public String toString() {
        // Prints most fields for logging but leaves out sipAuthPassword and sipCodec.
        return "Account [mAccountId=" + mAccountId + ", mGroupId=" + groupId
                + ", mRegisterStatus=" + mRegisterStatus + ", mIsActivated=" + mIsActivated
                + ", mAccountName=" + mAccountName + ", mAccountServerName=" + accountServerName + ", mAccountNumber=" + mAccountNumber
                + ", mSipServer=" + sipServer + ", mSipUserId=" + sipUserId
                + ", mSipAuthId=" + sipAuthId + ", mSipDisplayName=" + sipDisplayName + ", mVoiceMailUserId=" + voiceMailUserId
                + ", mIsShowNameOnly" + showNameOnly + ", mRingtone=" + mRingtone + ", mOutBoundProxy=" + outboundProxy
                + ", mIsScaEnable=" + scaEnable + ", mIsBargeInEnable=" + bargeInEnable + ", mVoiceMailInfo=" + voiceMailInfo
                + ", mScaInfo=" + scaInfo + ", mAutoAnswer=" + mAutoAnswer + "]";
    }

    protected String realToString() {
        return toString();
    }

    @Override
    public boolean equals(Object object) {
        // Also returns false for null, because instanceof is false for a null reference.
        if (!(object instanceof SipAccount)) {
            return false;
        }

        // The isRegistered check, not the raw mRegisterStatus, is compared, and voicemail and SCA
        // info are left out.
        SipAccount account = (SipAccount) object;
        // Compares through getAccountName, so two accounts whose resolved names match are equal
        // even when their raw name and server name fields differ. Example: one with server name
        // "A" and another with name "A" and no server name pass this term. getSipUserId compares
        // the account numbers a second time.
        return (getAccountId() == account.getAccountId()
                && getGroupId() == account.getGroupId()
                && isActivated() == account.isActivated()
                && isRegistered() == account.isRegistered()
                && isShowNameOnly() == account.isShowNameOnly()
                && isScaEnable() == account.isScaEnable()
                && isBargeInEnable() == account.isBargeInEnable()
                && CommonUtil.isSameString(getAccountName(), account.getAccountName())
                && CommonUtil.isSameString(getAccountNumber(), account.getAccountNumber())
                && CommonUtil.isSameString(getSipServer(), account.getSipServer())
                && CommonUtil.isSameString(getSipUserId(), account.getSipUserId())
                && CommonUtil.isSameString(getSipAuthId(), account.getSipAuthId())
                && CommonUtil.isSameString(getSipAuthPassword(), account.getSipAuthPassword())
                && CommonUtil.isSameString(getSipDisplayName(), account.getSipDisplayName())
                && CommonUtil.isSameString(getVoiceMailUserId(), account.getVoiceMailUserId())
                && CommonUtil.isSameString(getRingtone(), account.getRingtone())
                && CommonUtil.isSameString(getOutboundProxy(), account.getOutboundProxy())
                && isAutoAnswer() == account.isAutoAnswer()
                && sameSipCodec(account.getSipCodec())
        );
    }

    private boolean sameSipCodec(SipCodec newSipCodec) {
        // Both null gives true, and a null own codec against a non-null one gives false. Otherwise
        // SipCodec.equals decides, including when the argument is null.
        return (getSipCodec() == null && newSipCodec == null)
                || (getSipCodec() != null && getSipCodec().equals(newSipCodec));
    }

    @Override
    public SipAccount clone() {
        // Starts from the private empty instance and copies every field with copyFrom, so the
        // clone shares its nested objects with this account.
        SipAccount sipAccount = new SipAccount();
        sipAccount.copyFrom(this);
        return sipAccount;
    }
}
