/*
 * Models a multicast account on top of GsAccount's inherited fields and adds only a language id
 * for the display name. Instances come from the Builder, from a Parcel written by writeToParcel,
 * or from copyFrom through the copy constructor and clone, and each of these fills the same six
 * fields. getAccountName picks a display name from the raw name first, then the language id
 * through LanguageManager, then the account number.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gs.core.language.LanguageManager;
import com.gs.utils.CommonUtil;

public class MulticastAccount extends GsAccount {
    /**
     * Holds values until build. accountId and accountNameLanId start at -1 and both flags start at
     * false, so any value left unset reaches the account as that default.
     */
    public static class Builder{
        protected int accountId = -1;
        protected boolean isActivated;
        protected boolean isRegistered;
        protected String accountName;
        protected String accountNumber;
        protected int accountNameLanId = -1;

        public Builder () {}

        public Builder setAccountId(int accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setActivated(boolean activated) {
            this.isActivated = activated;
            return this;
        }

        public Builder setRegistered(boolean registered) {
            this.isRegistered = registered;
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

        public MulticastAccount build() {
            return new MulticastAccount(this);
        }
    }

    /**
     * Language id for the display name. getAccountName uses it only when the raw name is empty,
     * and -1 means there is none.
     */
    public int mAccountNameLanId = -1;

    /**
     * Leaves every field at its default, including mAccountNameLanId at -1. clone relies on this
     * before it calls copyFrom.
     */
    public MulticastAccount() {

    }

    public static final Parcelable.Creator<MulticastAccount> CREATOR = new Parcelable.Creator<MulticastAccount>() {
        @Override
        public MulticastAccount createFromParcel(Parcel parcel) {
            return new MulticastAccount(parcel);
        }

        @Override
        public MulticastAccount[] newArray(int i) {
            return new MulticastAccount[i];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, activated flag as 0 or
     * 1, register status, name, number, language id. Reordering either side shifts every later
     * value.
     */
    public MulticastAccount (Parcel parcel) {
        mAccountId = parcel.readInt();
        mIsActivated = parcel.readInt() != 0;
        mRegisterStatus = parcel.readInt();
        mAccountName = parcel.readString();
        mAccountNumber = parcel.readString();
        mAccountNameLanId = parcel.readInt();
    }

    public MulticastAccount(Builder builder) {
        mAccountId = builder.accountId;
        mIsActivated = builder.isActivated;
        // Turns the boolean into a register status: true gives 2, which toString reports as
        // registered, and false gives 3.
        mRegisterStatus = builder.isRegistered ? 2 : 3;
        mAccountName = builder.accountName;
        mAccountNumber = builder.accountNumber;
        mAccountNameLanId = builder.accountNameLanId;
    }

    /**
     * Delegates to copyFrom, so a null argument throws NullPointerException on the first field
     * read.
     */
    public MulticastAccount(MulticastAccount account) {
        copyFrom(account);
    }

    @Override
    public String getAccountName() {
        // Example: with an empty name, language id 5 and number "100", this returns
        // LanguageManager's value for 5. With id -1 it returns "100".
        if (!TextUtils.isEmpty(mAccountName)) {
            return mAccountName;
        }
        // -1 means no language id; the no-arg constructor and the Builder both default
        // accountNameLanId to -1, so this branch is taken only when it is set.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mAccountId);
        parcel.writeInt(mIsActivated ? 1 : 0);
        parcel.writeInt(mRegisterStatus);
        parcel.writeString(mAccountName);
        parcel.writeString(mAccountNumber);
        parcel.writeInt(mAccountNameLanId);
    }

    @Override
    public void copyFrom(Object object) {
        // The cast throws ClassCastException for any other type, and a null argument fails on the
        // first field read. String fields are assigned by reference.
        MulticastAccount account = (MulticastAccount) object;
        mAccountId = account.mAccountId;
        mIsActivated = account.mIsActivated;
        mRegisterStatus = account.mRegisterStatus;
        mAccountName = account.mAccountName;
        mAccountNumber = account.mAccountNumber;
        mAccountNameLanId = account.mAccountNameLanId;
    }

    @Override
    public String toString() {
        // Registration is printed as mRegisterStatus == 2, so any other status, including 3 from
        // the Builder, prints false.
        return "Account [mAccountId=" + mAccountId + ", mIsActivated=" + mIsActivated  +", mIsRegistered=" + (mRegisterStatus == 2)
                + ", mAccountName=" + mAccountName + ", mAccountNumber=" + mAccountNumber + ", mAccountNameLanId=" + mAccountNameLanId + "]";
    }

    @Override
    public String realToString() {
        return toString();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MulticastAccount)) {
            return false;
        }

        // mRegisterStatus and mAccountNameLanId are not compared.
        MulticastAccount account = (MulticastAccount) object;
        // Both sides compare the raw name field, not the getAccountName fallback.
        return (mAccountId == account.getAccountId() && (mIsActivated == account.isActivated())
                && CommonUtil.isSameString(mAccountName, account.mAccountName)
                && CommonUtil.isSameString(mAccountNumber, account.getAccountNumber())
        );
    }

    @Override
    public MulticastAccount clone() {
        // Builds a blank instance and fills it through copyFrom, so the clone holds the same six
        // field values as this account.
        MulticastAccount multicastAccount = new MulticastAccount();
        multicastAccount.copyFrom(this);
        return multicastAccount;
    }
}
