/*
 * Bluetooth account, a GsAccount subtype that keeps its own private language id for the display
 * name instead of the inherited mAccountNameLanId. getAccountName picks the stored name, then the
 * LanguageManager text for that id, then the number. The Parcel constructor and writeToParcel move
 * the same six values in the same order, and CREATOR uses that constructor; the Builder, the copy
 * constructor and clone fill the same fields. Auto-answer is carried by none of parceling,
 * copyFrom, the Builder or equals.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.text.TextUtils;

import com.gs.account.context.AccountContext.AccountStatus;
import com.gs.core.language.LanguageManager;
import com.gs.utils.CommonUtil;

public class BluetoothAccount extends GsAccount {

    /**
     * Every method here reads and writes this field, not the inherited mAccountNameLanId, which
     * stays at its -1 default unless written directly.
     */
    private int accountNameLanId = -1;

    public BluetoothAccount() {
    }

    /**
     * Reads the active flag as an int, matching writeToParcel here rather than the byte layout of
     * BaseAccount.
     */
    public BluetoothAccount(Parcel in) {
        mAccountId = in.readInt();
        mIsActivated = (in.readInt() != 0);
        mRegisterStatus = in.readInt();
        mAccountName = in.readString();
        mAccountNumber = in.readString();
        accountNameLanId = in.readInt();
    }

    /**
     * Register status comes from a boolean, so a built account is REGISTERED or UNREGISTERED,
     * never REGISTERING.
     */
    public BluetoothAccount(Builder builder) {
        mAccountId = builder.accountId;
        mIsActivated = builder.activated;
        mRegisterStatus = (builder.registered ? AccountStatus.REGISTERED : AccountStatus.UNREGISTERED);
        mAccountName = builder.accountName;
        mAccountNumber = builder.accountNumber;
        accountNameLanId = builder.accountNameLanId;
    }

    /**
     * Goes through copyFrom, so the argument must not be null, and auto-answer, which copyFrom
     * skips, keeps its default false.
     */
    public BluetoothAccount(BluetoothAccount account) {
        copyFrom(account);
    }

    public static final Creator<BluetoothAccount> CREATOR = new Creator<BluetoothAccount>() {
        @Override
        public BluetoothAccount createFromParcel(Parcel in) {
            return new BluetoothAccount(in);
        }

        @Override
        public BluetoothAccount[] newArray(int size) {
            return new BluetoothAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getAccountName() {
        // A non-empty stored name wins, then localized text when the id is not -1, then the
        // number; e.g. empty name, id -1 and number "1001" gives "1001".
        if (!TextUtils.isEmpty(mAccountName)) {
            return mAccountName;
        } else if (accountNameLanId != -1) {
            return LanguageManager.instance().getValue(accountNameLanId);
        } else {
            return mAccountNumber;
        }
    }

    @Override
    public int getAccountNameLanId() {
        return accountNameLanId;
    }

    @Override
    public void setAccountNameLanId(int accountNameLanId) {
        this.accountNameLanId = accountNameLanId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAccountId);
        dest.writeInt(mIsActivated ? 1 : 0);
        dest.writeInt(mRegisterStatus);
        dest.writeString(mAccountName);
        dest.writeString(mAccountNumber);
        dest.writeInt(accountNameLanId);
    }

    @Override
    public void copyFrom(Object account) {
        // Casts to BluetoothAccount, so passing a plain GsAccount throws ClassCastException.
        BluetoothAccount bluetoothAccount = (BluetoothAccount) account;
        mAccountId = bluetoothAccount.mAccountId;
        mIsActivated = bluetoothAccount.mIsActivated;
        mRegisterStatus = bluetoothAccount.mRegisterStatus;
        mAccountName = bluetoothAccount.mAccountName;
        mAccountNumber = bluetoothAccount.mAccountNumber;
        accountNameLanId = bluetoothAccount.accountNameLanId;
    }

    @Override
    public String toString() {
        return "Account [mAccountId=" + mAccountId + ", mIsActivated=" + mIsActivated + ", mIsRegistered="
                + (mRegisterStatus == AccountStatus.REGISTERED) + ", mAccountName=" + mAccountName + ", mAccountNumber="
                + mAccountNumber + ", mAccountNameLanId=" + accountNameLanId + "]";
    }

    @Override
    public String realToString() {
        return toString();
    }

    /**
     * Fills a fresh instance via copyFrom, so the clone keeps the private language id but not
     * auto-answer.
     */
    @Override
    public BluetoothAccount clone() {
        BluetoothAccount itemClone = new BluetoothAccount();
        itemClone.copyFrom(this);
        return itemClone;
    }

    @Override
    public boolean equals(Object o) {
        // Compares id, active flag, raw name and number only; register status and language id do
        // not affect equality.
        if (!(o instanceof BluetoothAccount)) {
            return false;
        }

        BluetoothAccount account = (BluetoothAccount) o;

        return mAccountId == account.getAccountId()
                && mIsActivated == account.isActivated()
                && CommonUtil.isSameString(mAccountName, account.mAccountName)
                && CommonUtil.isSameString(mAccountNumber, account.getAccountNumber());
    }

    public static class Builder {

        /**
         * Defaults are id -1, both flags false and null strings, which build() passes through
         * unchanged.
         */
        private int accountId = -1;
        private boolean activated;
        private boolean registered;
        private String accountName;
        private String accountNumber;
        /**
         * Defaults to -1, so a builder that never sets it yields no language id and getAccountName
         * falls back to the account number.
         */
        private int accountNameLanId = -1;

        public Builder setAccountId(int accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setActivated(boolean activated) {
            this.activated = activated;
            return this;
        }

        public Builder setRegistered(boolean registered) {
            this.registered = registered;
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

        public BluetoothAccount build() {
            return new BluetoothAccount(this);
        }
    }
}
