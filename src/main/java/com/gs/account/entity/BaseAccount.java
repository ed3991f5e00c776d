/*
 * Base account value holding an id, an active flag, a register status, a name, a number and an
 * auto-answer flag, with parcel, copy, clone, compare and equality support. The Parcel constructor
 * and writeToParcel must use the same field order and widths, a byte for the active flag and an
 * int for auto-answer, and CREATOR rebuilds an object from that stream. Register status is one int
 * from AccountStatus, and the boolean helpers map it to and from REGISTERED and UNREGISTERED.
 * copyFrom, cloneBaseAccount, equals and hashCode each cover all six fields.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gs.account.context.AccountContext.AccountStatus;

/**
 * @function 账号的基类.
 **/
public class BaseAccount implements Parcelable, Cloneable, Comparable<BaseAccount> {
    /**
     * 账号id.
     */
    public int           mAccountId  = -1;
    /**
     * 账号是否在使用.
     */
    public boolean       mIsActivated = false;
    /**
     * 账号注册状态.
     */
    public int           mRegisterStatus = AccountStatus.UNREGISTERED;
    /**
     * 账号名.
     */
    public String        mAccountName = "";
    /**
     * 账号号码.
     */
    public String        mAccountNumber = "";
    /**
     * 是否自动接听.
     */
    public boolean       mAutoAnswer;

    public BaseAccount() {
    }

    /**
     * Reads in the exact order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    protected BaseAccount(Parcel in) {
        mAccountId = in.readInt();
        mIsActivated = in.readByte() != 0;
        mRegisterStatus = in.readInt();
        mAccountName = in.readString();
        mAccountNumber = in.readString();
        mAutoAnswer = in.readInt() != 0;
    }

    /**
     * Always builds a plain BaseAccount; subclasses declare their own CREATOR for their own
     * layout.
     */
    public static final Creator<BaseAccount> CREATOR = new Creator<BaseAccount>() {
        @Override
        public BaseAccount createFromParcel(Parcel in) {
            return new BaseAccount(in);
        }

        @Override
        public BaseAccount[] newArray(int size) {
            return new BaseAccount[size];
        }
    };

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int mAccountId) {
        this.mAccountId = mAccountId;
    }

    public boolean isActivated() {
        return mIsActivated;
    }

    public void setActivated(boolean mIsActivated) {
        this.mIsActivated = mIsActivated;
    }

    /**
     * Only REGISTERED counts; REGISTERING and UNREGISTERED both give false.
     */
    public boolean isRegistered() {
        return mRegisterStatus == AccountStatus.REGISTERED;
    }

    public boolean isRegistering() {
        return mRegisterStatus == AccountStatus.REGISTERING;
    }

    public int getRegisterStatus() {
        return mRegisterStatus;
    }

    /**
     * Stores the raw AccountStatus code as given, with no range check.
     */
    public void setRegistered(int mRegisterStatus) {
        this.mRegisterStatus = mRegisterStatus;
    }

    /**
     * true maps to REGISTERED and false to UNREGISTERED, so this overload can never set
     * REGISTERING.
     */
    public void setRegistered(boolean mIsRegistered) {
        this.mRegisterStatus = mIsRegistered ? AccountStatus.REGISTERED : AccountStatus.UNREGISTERED;
    }

    /**
     * 设置账号名称.
     *
     * @param mAccountName .
     */
    public void setAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    /**
     * 获取账号名称.
     *
     * @return 名称.
     */
    public String getAccountName() {
        // Falls back to the number when the name is null or empty, e.g. name "" and number "1001"
        // gives "1001"; getRealAccountName returns the raw field instead.
        if (TextUtils.isEmpty(mAccountName)) {
            return mAccountNumber;
        }
        return mAccountName;
    }

    /**
     * 获取真正的账号名称.
     *
     * @return 名称.
     */
    public String getRealAccountName() {
        return mAccountName;
    }

    /**
     * 设置账号号码.
     *
     * @param mAccountNumber -
     */
    public void setAccountNumber(String mAccountNumber) {
        this.mAccountNumber = mAccountNumber;
    }

    /**
     * 获取账号号码.
     *
     * @return -
     */
    public String getAccountNumber() {
        return mAccountNumber;
    }

    /**
     * 账号是否可用.
     *
     * @return 可用或者不可用.
     */
    public boolean isAccountUsable() {
        // Usable means registered only; the active flag is not checked.
        return isRegistered();
    }

    public boolean isAutoAnswer() {
        return mAutoAnswer;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        this.mAutoAnswer = autoAnswer;
    }

    /**
     * Casts without a type check, so an argument of another type throws ClassCastException; the
     * name and number strings are shared with the source.
     */
    public void copyFrom(Object o) {
        BaseAccount account = (BaseAccount) o;
        mAccountName = account.mAccountName;
        mAccountId = account.mAccountId;
        mAccountNumber = account.mAccountNumber;
        mIsActivated = account.mIsActivated;
        mRegisterStatus = account.mRegisterStatus;
        mAutoAnswer = account.mAutoAnswer;
    }

    @Override
    public int compareTo(BaseAccount another) {
        // Orders by account id alone, ascending; a null argument or equal ids give 0, and ids 3
        // and 5 give 3 - 5 = -2.
        if (another != null && mAccountId != another.getAccountId()) {
            return mAccountId - another.getAccountId();
        }
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mAccountId);
        // The active flag goes out as a single byte to match readByte in the Parcel constructor;
        // the subclasses write it as an int instead.
        dest.writeByte(mIsActivated ? (byte) 1 : (byte) 0);
        dest.writeInt(mRegisterStatus);
        dest.writeString(mAccountName);
        dest.writeString(mAccountNumber);
        dest.writeInt(mAutoAnswer ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a BaseAccount is never equal to a subclass
        // instance through this method.
        if (o == null || getClass() != o.getClass()) return false;

        BaseAccount that = (BaseAccount) o;

        if (mAccountId != that.mAccountId) return false;
        if (mIsActivated != that.mIsActivated) return false;
        if (mRegisterStatus != that.mRegisterStatus) return false;
        if (mAutoAnswer != that.mAutoAnswer) return false;
        if (mAccountName != null ? !mAccountName.equals(that.mAccountName) : that.mAccountName != null)
            return false;
        return mAccountNumber != null ? mAccountNumber.equals(that.mAccountNumber) : that.mAccountNumber == null;
    }

    @Override
    public int hashCode() {
        // Folds in the same six fields that equals compares, multiplying by 31 at each step, so
        // two accounts that are equal here hash alike.
        int result = mAccountId;
        result = 31 * result + (mIsActivated ? 1 : 0);
        result = 31 * result + mRegisterStatus;
        result = 31 * result + (mAutoAnswer ? 1 : 0);
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        result = 31 * result + (mAccountNumber != null ? mAccountNumber.hashCode() : 0);
        return result;
    }

    @Override
    public BaseAccount clone() {
        return cloneBaseAccount();
    }

    /**
     * Builds a new BaseAccount instead of calling Object.clone, so the result is of type
     * BaseAccount even when called on a subclass.
     */
    public BaseAccount cloneBaseAccount() {
        BaseAccount itemClone = new BaseAccount();
        itemClone.mAccountId = mAccountId;
        itemClone.mIsActivated = mIsActivated;
        itemClone.mRegisterStatus = mRegisterStatus;
        itemClone.mAutoAnswer = mAutoAnswer;
        itemClone.mAccountName = mAccountName;
        itemClone.mAccountNumber = mAccountNumber;
        return itemClone;
    }

    @Override
    public String toString() {
        return "BaseAccount{" +
                "mAccountId=" + mAccountId +
                ", mIsActivated=" + mIsActivated +
                ", mRegisterStatus=" + mRegisterStatus +
                ", mAccountName='" + mAccountName + '\'' +
                ", mAccountNumber='" + mAccountNumber + '\'' +
                '}';
    }
}
