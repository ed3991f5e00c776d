/*
 * External account type that extends BaseAccount with a language id, used to derive a display name
 * when no name is stored. Instances come from the Parcel constructor through CREATOR, from the
 * Builder, from the copy constructor or from clone. The Parcel read, writeToParcel, copyFrom and
 * the builder constructor all cover the same six fields. Auto-answer is left out of all of them
 * and out of equals, so it is false after a parcel round trip or a copy.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.text.TextUtils;

import com.gs.account.context.AccountContext.AccountStatus;
import com.gs.core.language.LanguageManager;
import com.gs.utils.CommonUtil;

/**
 * @ClassName GsAccount.
 * @function 外部账号实体对象.
 **/
public class GsAccount extends BaseAccount {
    /**
     * 账号显示的名字的语言id.
     */
    public int mAccountNameLanId = -1;

    public GsAccount() {
    }

    /**
     * Reads the active flag as an int, unlike the byte BaseAccount uses, so parcels from the two
     * types are not interchangeable; the order must match writeToParcel below.
     */
    public GsAccount(Parcel in) {
        mAccountId = in.readInt();
        mIsActivated = in.readInt() != 0;
        mRegisterStatus = in.readInt();
        mAccountName = in.readString();
        mAccountNumber = in.readString();
        mAccountNameLanId = in.readInt();
    }

    /**
     * Register status is derived from a boolean, so only REGISTERED or UNREGISTERED can result.
     */
    public GsAccount(Builder builder) {
        mAccountId = builder.accountId;
        mIsActivated = builder.isActivated;
        mRegisterStatus = builder.isRegistered ? AccountStatus.REGISTERED : AccountStatus.UNREGISTERED;
        mAccountName = builder.accountName;
        mAccountNumber = builder.accountNumber;
        mAccountNameLanId = builder.accountNameLanId;
    }

    public GsAccount(GsAccount account) {
        copyFrom(account);
    }

    public static final Creator<GsAccount> CREATOR = new Creator<GsAccount>() {
        @Override
        public GsAccount createFromParcel(Parcel in) {
            return new GsAccount(in);
        }

        @Override
        public GsAccount[] newArray(int size) {
            return new GsAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 获取账号名称.
     *
     * @return 名称.
     */
    @Override
    public String getAccountName() {
        // A non-empty stored name wins. Otherwise an id other than -1 is resolved through
        // LanguageManager, and the number is the last fallback; e.g. a null name, id -1 and number
        // "1001" gives "1001".
        if (!TextUtils.isEmpty(mAccountName)) {
            return mAccountName;
        } else if (mAccountNameLanId != -1) {
            return LanguageManager.instance().getValue(mAccountNameLanId);
        } else {
            return mAccountNumber;
        }
    }

    public int getAccountNameLanId() {
        return mAccountNameLanId;
    }

    public void setAccountNameLanId(int mAccountNameLanId) {
        this.mAccountNameLanId = mAccountNameLanId;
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
    public void copyFrom(Object account) {
        // Casts without a check, so passing a plain BaseAccount throws ClassCastException.
        GsAccount gsAccount = (GsAccount) account;
        mAccountId = gsAccount.mAccountId;
        mIsActivated = gsAccount.mIsActivated;
        mRegisterStatus = gsAccount.mRegisterStatus;
        mAccountName = gsAccount.mAccountName;
        mAccountNumber = gsAccount.mAccountNumber;
        mAccountNameLanId = gsAccount.mAccountNameLanId;
    }

    @Override
    public String toString() {
        return "Account [mAccountId=" + mAccountId + ", mIsActivated=" + mIsActivated + ", mIsRegistered="
                + (mRegisterStatus == AccountStatus.REGISTERED) + ", mAccountName=" + mAccountName + ", mAccountNumber="
                + mAccountNumber + ", mAccountNameLanId=" + mAccountNameLanId + "]";
    }

    public String realToString() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets subclass instances such as BluetoothAccount pass this check; only id,
        // active flag, raw name and number are compared, not register status or language id.
        if (!(o instanceof GsAccount)) {
            return false;
        }

        GsAccount account = (GsAccount) o;

        return mAccountId == account.getAccountId()
                && mIsActivated == account.isActivated()
                && CommonUtil.isSameString(mAccountName, account.mAccountName)
                && CommonUtil.isSameString(mAccountNumber, account.getAccountNumber());
    }

    @Override
    public GsAccount clone() {
        // A fresh GsAccount filled by copyFrom, so auto-answer stays false in the copy.
        GsAccount itemClone = new GsAccount();
        itemClone.copyFrom(this);
        return itemClone;
    }

    /**
     * Fields are protected, so subclasses can read them; defaults are id -1, both flags false and
     * null strings, passed through unchanged by build().
     */
    public static class Builder {
        protected int accountId = -1;
        protected boolean isActivated;
        protected boolean isRegistered;
        protected String accountName;
        protected String accountNumber;
        /**
         * Defaults to -1, so a builder that never sets it yields no language id and getAccountName
         * falls back to the account number.
         */
        protected int accountNameLanId = -1;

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

        public GsAccount build() {
            return new GsAccount(this);
        }
    }
}
