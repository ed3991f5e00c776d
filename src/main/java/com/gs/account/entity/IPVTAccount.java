/*
 * Holds one IPVTAccount: its id, whether it is activated, a registration status code, a stored
 * name, a number, and a language id for a fallback name. It follows the same pattern as
 * H323Account but has no nested config or codec. An account is created from a Builder, read from a
 * Parcel through CREATOR, or copied through copyFrom, which clone and the copy constructor both
 * use. writeToParcel and the Parcel constructor share one six-field order.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gs.core.language.LanguageManager;
import com.gs.utils.CommonUtil;

public class IPVTAccount extends GsAccount {
    /**
     * -1 means the language id is unset, so getAccountName goes straight from an empty name to the
     * number.
     */
    public int mAccountNameLanId = -1;

    /**
     * Must read in writeToParcel's order: id, activated as an int, status, name, number, then the
     * language id.
     */
    public IPVTAccount(Parcel in) {
        mAccountId = in.readInt();
        mIsActivated = in.readInt() != 0;
        mRegisterStatus = in.readInt();
        mAccountName = in.readString();
        mAccountNumber = in.readString();
        mAccountNameLanId =in.readInt();
    }

    /**
     * An untouched builder gives id -1, status 3, a null name and number, and language id -1.
     */
    public IPVTAccount(Builder builder) {
        mAccountId = builder.accountId;
        mIsActivated = builder.isActivated;
        // 2 = registered, 3 = not registered
        mRegisterStatus = builder.isRegistered ? 2 : 3;
        mAccountName = builder.accountName;
        mAccountNumber = builder.accountNumber;
        mAccountNameLanId = builder.accountNameLanId;
    }

    public IPVTAccount(IPVTAccount account) {
        copyFrom(account);
    }

    public static class Builder  {
        protected int accountId = -1;
        protected boolean isActivated;
        protected boolean isRegistered;
        protected String accountName;
        protected String accountNumber;
        /**
         * Starts at -1 like the field, so an empty name shows the account number unless this is
         * set.
         */
        protected int accountNameLanId = -1;

        public IPVTAccount.Builder setAccountId(int accountId) {
            this.accountId = accountId;
            return this;
        }

        public IPVTAccount.Builder setActivated(boolean activated) {
            isActivated = activated;
            return this;
        }

        public IPVTAccount.Builder setRegistered(boolean registered) {
            isRegistered = registered;
            return this;
        }

        public IPVTAccount.Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public IPVTAccount.Builder setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
            return this;
        }

        public IPVTAccount.Builder setAccountNameLanId(int accountNameLanId) {
            this.accountNameLanId = accountNameLanId;
            return this;
        }

        public IPVTAccount build() {
            return new IPVTAccount(this);
        }
    }

    public static final Parcelable.Creator<IPVTAccount> CREATOR = new Parcelable.Creator<IPVTAccount>() {
        @Override
        public IPVTAccount createFromParcel(Parcel in) {
            return new IPVTAccount(in);
        }

        @Override
        public IPVTAccount[] newArray(int size) {
            return new IPVTAccount[size];
        }
    };

    public IPVTAccount() {

    }

    /**
     * Uses the same fallback as H323Account: the stored name if it is non-empty, else
     * LanguageManager's value for a language id other than -1, else the number. Example: name null
     * and id 7 return the value for 7, even when a number is set.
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

    /**
     * Casts without a check, so another account type throws ClassCastException. Every copied field
     * is a primitive or a string, so no changeable state is shared.
     */
    @Override
    public void copyFrom(Object account) {
        IPVTAccount acc = (IPVTAccount) account;
        mAccountId = acc.mAccountId;
        mIsActivated = acc.mIsActivated;
        mRegisterStatus = acc.mRegisterStatus;
        mAccountName = acc.mAccountName;
        mAccountNumber = acc.mAccountNumber;
        mAccountNameLanId = acc.mAccountNameLanId;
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
    }

    @Override
    public String toString() {
        // The registration status prints as true only when its code is 2.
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
     * Compares id, activated, name and number; status and language id are ignored. Both names are
     * compared as stored, without any fallback text.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IPVTAccount)) {
            return false;
        }
        IPVTAccount acc = (IPVTAccount) obj;
        return mAccountId == acc.getAccountId()
                && mIsActivated == acc.isActivated()
                && CommonUtil.isSameString(mAccountName, acc.mAccountName)
                && CommonUtil.isSameString(mAccountNumber, acc.getAccountNumber());
    }

    /**
     * Fills a new empty account through copyFrom, so the clone gets the same six fields.
     */
    @Override
    public IPVTAccount clone() {
        IPVTAccount acc = new IPVTAccount();
        acc.copyFrom(this);
        return acc;
    }
}
