/*
 * Holds one H323Account: its id, whether it is activated, a registration status code, a stored
 * name, a number, a language id for a fallback name, an auto-answer flag, and two nested objects
 * for extra settings and codecs. An account is created from a Builder, read from a Parcel through
 * CREATOR, or copied through copyFrom, which both clone and the copy constructor use.
 * writeToParcel and the Parcel constructor must list the fields in the same order. getAccountName
 * chooses the name that is shown, and equals compares the stored fields plus both nested objects.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gs.core.language.LanguageManager;
import com.gs.utils.CommonUtil;

public class H323Account extends GsAccount {
    /**
     * -1 means no language id is set, so getAccountName goes straight from an empty stored name to
     * the number.
     */
    public int mAccountNameLanId = -1;
    private H323MoreConfig h323MoreConfig;
    private H323Codec h323Codec;

    /**
     * Reads fields in exactly the order writeToParcel writes them: six scalar fields, the
     * more-config object, the auto-answer flag as an int, then the codec. Moving a read or a write
     * on either side shifts every later read.
     */
    public H323Account(Parcel in) {
        mAccountId = in.readInt();
        mIsActivated = in.readInt() != 0;
        mRegisterStatus = in.readInt();
        mAccountName = in.readString();
        mAccountNumber = in.readString();
        mAccountNameLanId =in.readInt();
        h323MoreConfig = in.readParcelable(H323MoreConfig.class.getClassLoader());
        mAutoAnswer = in.readInt() != 0;
        h323Codec = in.readParcelable(H323Codec.class.getClassLoader());
    }

    /**
     * Takes the builder's values as they are, and stores the nested config and codec as the same
     * references rather than as copies.
     */
    public H323Account(Builder builder) {
        mAccountId = builder.accountId;
        mIsActivated = builder.isActivated;
        // 2 = registered, 3 = not registered
        mRegisterStatus = builder.isRegistered ? 2 : 3;
        mAccountName = builder.accountName;
        mAccountNumber = builder.accountNumber;
        mAccountNameLanId = builder.accountNameLanId;
        h323MoreConfig =builder.h323MoreConfig;
        h323Codec = builder.h323Codec;
    }

    /**
     * Delegates to copyFrom, so the nested config and codec become new copies and are not shared
     * with the source account.
     */
    public H323Account(H323Account account) {
        copyFrom(account);
    }

    /**
     * Setters return the builder so calls can be chained, and build passes the builder itself to
     * the account constructor.
     */
    public static class Builder  {
        /**
         * The account id stays -1 when setAccountId is never called.
         */
        protected int accountId = -1;
        protected boolean isActivated;
        protected boolean isRegistered;
        protected String accountName;
        protected String accountNumber;
        /**
         * Starts at -1 like the account field, so a built account with an empty name shows its
         * number unless this is set.
         */
        protected int accountNameLanId = -1;
        protected H323MoreConfig h323MoreConfig;
        protected H323Codec h323Codec;

        public Builder setAccountId(int accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setActivated(boolean activated) {
            isActivated = activated;
            return this;
        }

        public Builder setRegistered(boolean registered) {
            isRegistered = registered;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
            return this;
        }


        public Builder setAccountNameLanId(int accountNameLanId) {
            this.accountNameLanId = accountNameLanId;
            return this;
        }

        public H323Account build() {
            return new H323Account(this);
        }
    }

    public static final Creator<H323Account> CREATOR = new Creator<H323Account>() {
        @Override
        public H323Account createFromParcel(Parcel in) {
            return new H323Account(in);
        }

        @Override
        public H323Account[] newArray(int size) {
            return new H323Account[size];
        }
    };

    public H323Account() {

    }

    public static Parcelable.Creator<H323Account> getCREATOR() {
        return CREATOR;
    }

    /**
     * Picks the shown name in three steps. A non-empty stored name wins. Otherwise a language id
     * other than -1 gives LanguageManager's value for that id. Otherwise the number is returned.
     * Example: name "", id -1 and number "100" return "100".
     */
    @Override
    public String getAccountName() {
        if (!TextUtils.isEmpty(mAccountName)) {
            return mAccountName;
        }

        if (mAccountNameLanId != -1) {
            return LanguageManager.instance().getValue(mAccountNameLanId);
        }

        return mAccountNumber;
    }

    @Override
    public int getAccountNameLanId() {
        return mAccountNameLanId;
    }


    @Override
    public void setAccountNameLanId(int lanId) {
        mAccountNameLanId = lanId;
    }

    public H323MoreConfig getH323MoreConfig() {
        return h323MoreConfig;
    }

    public void setH323MoreConfig(H323MoreConfig h323MoreConfig) {
        this.h323MoreConfig = h323MoreConfig;
    }

    public H323Codec getH323Codec() {
        return h323Codec;
    }

    public void setH323Codec(H323Codec h323Codec) {
        this.h323Codec = h323Codec;
    }

    /**
     * Casts without a type check, so an argument that is not an H323Account throws
     * ClassCastException. Nested objects are copied through their copy constructors. When the
     * source holds null for one of them, this object's current value for it is left unchanged.
     */
    @Override
    public void copyFrom(Object account) {
        H323Account acc = (H323Account) account;
        mAccountId = acc.mAccountId;
        mIsActivated = acc.mIsActivated;
        mRegisterStatus = acc.mRegisterStatus;
        mAccountName = acc.mAccountName;
        mAccountNumber = acc.mAccountNumber;
        mAccountNameLanId = acc.mAccountNameLanId;
        if(null != acc.h323MoreConfig){
            h323MoreConfig = new H323MoreConfig(acc.h323MoreConfig);
        }
        if(null != acc.h323Codec){
            h323Codec = new H323Codec(acc.h323Codec);
        }
        mAutoAnswer = acc.mAutoAnswer;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAccountId);
        dest.writeInt(mIsActivated ? 1 : 0);
        dest.writeInt(mRegisterStatus);
        dest.writeString(mAccountName);
        dest.writeString(mAccountNumber);
        dest.writeInt(mAccountNameLanId);
        // writeParcelable records the class name so that readParcelable, given the matching class
        // loader, can rebuild the object. A null value is written, and read back, as null.
        dest.writeParcelable(h323MoreConfig, flags);
        dest.writeInt(mAutoAnswer ? 1 : 0);
        dest.writeParcelable(h323Codec, flags);
    }

    @Override
    public String toString() {
        // The registration status prints as a boolean that is true only for code 2. The nested
        // config and codec are left out.
        return "Account [mAccountId=" + mAccountId + ", mIsActivated=" + mIsActivated
                + ", mIsRegistered=" + (mRegisterStatus == 2)
                + ", mAccountName=" + mAccountName + ", mAccountNumber=" + mAccountNumber
                + ", mAccountNameLanId=" + mAccountNameLanId +"]";
    }

    @Override
    public String realToString() {
        return toString();
    }

    /**
     * Register status and language id are ignored. Names are compared as stored on both sides,
     * without fallback text.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof H323Account)) {
            return false;
        }
        H323Account acc = (H323Account) obj;
        return mAccountId == acc.getAccountId()
                && this.isActivated() == acc.isActivated()
                && CommonUtil.isSameString(mAccountName, acc.mAccountName)
                && CommonUtil.isSameString(mAccountNumber, acc.getAccountNumber())
                && this.isAutoAnswer() == acc.isAutoAnswer()
                &&isMoreConfigEqual(acc.getH323MoreConfig())
                && isCodecEqual(acc.getH323Codec());
    }

    /**
     * Counts null on both sides as equal. Otherwise this side must be non-null and its equals
     * decides, and that equals returns false for a null argument.
     */
    private boolean isMoreConfigEqual(H323MoreConfig moreConfig){
        if (this.getH323MoreConfig() == null && (moreConfig == null)){
            return true;
        }else if(this.getH323MoreConfig() != null && this.getH323MoreConfig().equals(moreConfig)){
            return true;
        }
        return false;
    }

    private boolean isCodecEqual(H323Codec h323Codec){
        if (this.getH323Codec() == null && (h323Codec == null)){
            return true;
        }else if(this.getH323Codec() != null && this.getH323Codec().equals(h323Codec)){
            return true;
        }
        return false;
    }

    /**
     * Starts from an empty account and copies into it, so the clone owns its own nested objects.
     */
    @Override
    public H323Account clone() {
        H323Account acc = new H323Account();
        acc.copyFrom(this);
        return acc;
    }
}
