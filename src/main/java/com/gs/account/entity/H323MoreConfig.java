/*
 * Holds extra registration settings for an H323Account: three switches (GK, 460 and manual mode)
 * and five text fields for the GK address, site number, GK auth name, GK auth password and
 * register expiration. An instance comes from Builder, the copy constructor, a Parcel through
 * CREATOR, or serialization, and copyFrom overwrites every field of an existing instance.
 * writeToParcel and the Parcel constructor share one field order, with each switch written as a
 * single byte. equals and hashCode cover all eight fields, and toString masks the password.
 */
package com.gs.account.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class H323MoreConfig implements Parcelable, Serializable {

    private boolean enableGK;
    private boolean enable460;
    private boolean manualMode;
    private String gkAddress;
    private String siteNumber;
    private String gkAuthName;
    private String gkAuthPassword;
    /**
     * Kept as text; nothing here parses it or checks its range.
     */
    private String registerExpiration;

    public H323MoreConfig() {

    }
    /**
     * Copies the builder's values one to one, so any builder field left unset gives false or null
     * here.
     */
    public H323MoreConfig(Builder builder){
        enableGK = builder.mEnableGK;
        enable460 = builder.mEnable460;
        manualMode = builder.mIsManualMode;
        gkAddress = builder.mGKAddress;
        siteNumber = builder.mSiteNumber;
        gkAuthName = builder.mGKAuthName;
        gkAuthPassword = builder.mGKAuthPassword;
        registerExpiration = builder.mRegisterExpiration;
    }

    /**
     * copyFrom reads from the argument straight away, so passing null throws a
     * NullPointerException.
     */
    public H323MoreConfig(H323MoreConfig config){
        copyFrom(config);
    }

    public boolean isEnableGK() {
        return enableGK;
    }

    public void setEnableGK(boolean enableGK) {
        this.enableGK = enableGK;
    }

    public boolean isEnable460() {
        return enable460;
    }

    public void setEnable460(boolean enable460) {
        this.enable460 = enable460;
    }

    public boolean getManualMode() {
        return manualMode;
    }

    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }

    public String getGKAddress() {
        return gkAddress;
    }

    public void setGKAddress(String gkAddress) {
        this.gkAddress = gkAddress;
    }

    public String getSiteNumber() {
        return siteNumber;
    }

    public void setSiteNumber(String siteNumber) {
        this.siteNumber = siteNumber;
    }

    public String getGKAuthName() {
        return gkAuthName;
    }

    public void setGKAuthName(String gkAuthName) {
        this.gkAuthName = gkAuthName;
    }

    public String getGKAuthPassword() {
        return gkAuthPassword;
    }

    public void setGKAuthPassword(String gkAuthPassword) {
        this.gkAuthPassword = gkAuthPassword;
    }

    public String getRegisterExpiration() {
        return registerExpiration;
    }

    public void setRegisterExpiration(String registerExpiration) {
        this.registerExpiration = registerExpiration;
    }

    /**
     * Reads back in the order writeToParcel uses. Each switch is one byte, and any nonzero value
     * means true.
     */
    protected H323MoreConfig(Parcel in) {
        enableGK = in.readByte() != 0;
        enable460 = in.readByte() != 0;
        manualMode = in.readByte() != 0;
        gkAddress = in.readString();
        siteNumber = in.readString();
        gkAuthName = in.readString();
        gkAuthPassword = in.readString();
        registerExpiration = in.readString();
    }

    public static final Creator<H323MoreConfig> CREATOR = new Creator<H323MoreConfig>() {
        @Override
        public H323MoreConfig createFromParcel(Parcel in) {
            return new H323MoreConfig(in);
        }

        @Override
        public H323MoreConfig[] newArray(int size) {
            return new H323MoreConfig[size];
        }
    };

    /**
     * Overwrites every field. All of them are booleans or immutable strings, so afterwards the two
     * objects share no state that can be changed.
     */
    public void copyFrom(H323MoreConfig moreConfig){
        enableGK = moreConfig.enableGK;
        enable460 = moreConfig.enable460;
        manualMode = moreConfig.manualMode;
        gkAddress = moreConfig.gkAddress;
        siteNumber = moreConfig.siteNumber;
        gkAuthName = moreConfig.gkAuthName;
        gkAuthPassword = moreConfig.gkAuthPassword;
        registerExpiration = moreConfig.registerExpiration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the parcel format, so a new field must go in at the
        // same position here and in the Parcel constructor.
        dest.writeByte((byte) (enableGK ? 1 : 0));
        dest.writeByte((byte) (enable460 ? 1 : 0));
        dest.writeByte((byte) (manualMode ? 1 : 0));
        dest.writeString(gkAddress);
        dest.writeString(siteNumber);
        dest.writeString(gkAuthName);
        dest.writeString(gkAuthPassword);
        dest.writeString(registerExpiration);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Because this compares getClass, a subclass instance never equals this type.
        if (obj == null || getClass() != obj.getClass()) return false;

        H323MoreConfig config = (H323MoreConfig) obj;

        if (enableGK != config.enableGK) return false;
        if (enable460 != config.enable460) return false;
        if (manualMode != config.manualMode) return false;
        if (gkAddress != null ? !gkAddress.equals(config.gkAddress) : config.gkAddress != null) {
            return false;
        }
        if (siteNumber != null ? !siteNumber.equals(config.siteNumber) : config.siteNumber != null) {
            return false;
        }
        if (gkAuthName != null ? !gkAuthName.equals(config.gkAuthName) : config.gkAuthName != null) {
            return false;
        }
        if (gkAuthPassword != null ? !gkAuthPassword.equals(config.gkAuthPassword) : config.gkAuthPassword != null) {
            return false;
        }
        return registerExpiration != null ? registerExpiration.equals(config.registerExpiration) : config.registerExpiration == null;
    }

    @Override
    public int hashCode() {
        // Each switch adds 1 or 0 before the next multiply by 31. Example: true, false, true gives
        // 1, then 31, then 962 before the five string fields are folded in.
        int result = (enableGK ? 1 : 0);
        result = 31 * result + (enable460 ? 1 : 0);
        result = 31 * result + (manualMode ? 1 : 0);
        result = 31 * result + (gkAddress != null ? gkAddress.hashCode() : 0);
        result = 31 * result + (siteNumber != null ? siteNumber.hashCode() : 0);
        result = 31 * result + (gkAuthName != null ? gkAuthName.hashCode() : 0);
        result = 31 * result + (gkAuthPassword != null ? gkAuthPassword.hashCode() : 0);
        result = 31 * result + (registerExpiration != null ? registerExpiration.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password prints as *** when it is set and as null when it is absent, so a log shows
        // only whether one exists.
        return "H323MoreConfig{" +
                "mEnableGK=" + enableGK +
                ", mEnable460=" + enable460 +
                ", mIsManualMode=" + manualMode +
                ", mGKAddress='" + gkAddress + '\'' +
                ", mSiteNumber='" + siteNumber + '\'' +
                ", mGKAuthName='" + gkAuthName + '\'' +
                ", mGKAuthPassword='" + (gkAuthPassword != null ? "***" : null) + '\'' +
                ", mRegisterExpiration='" + registerExpiration + '\'' +
                '}';
    }



    /**
     * Fields start as false and null. Each setter returns the builder for chaining, and build
     * hands the builder to the H323MoreConfig(Builder) constructor.
     */
    public static class Builder {
        protected boolean mEnableGK;
        protected boolean mEnable460;
        protected boolean mIsManualMode;
        protected String mGKAddress;
        protected String mSiteNumber;
        protected String mGKAuthName;
        protected String mGKAuthPassword;
        protected String mRegisterExpiration;

        public Builder setEnableGK(boolean mEnableGK) {
            this.mEnableGK = mEnableGK;
            return this;
        }

        public Builder setEnable460(boolean mEnable460) {
            this.mEnable460 = mEnable460;
            return this;
        }

        public Builder setManualMode(boolean mIsManualMode) {
            this.mIsManualMode = mIsManualMode;
            return this;
        }

        public Builder setGKAddress(String mGKAddress) {
            this.mGKAddress = mGKAddress;
            return this;
        }

        public Builder setSiteNumber(String mSiteNumber) {
            this.mSiteNumber = mSiteNumber;
            return this;
        }

        public Builder setGKAuthName(String mGKAuthName) {
            this.mGKAuthName = mGKAuthName;
            return this;
        }

        public Builder setGKAuthPassword(String mGKAuthPassword) {
            this.mGKAuthPassword = mGKAuthPassword;
            return this;
        }

        public Builder setRegisterExpiration(String mRegisterExpiration) {
            this.mRegisterExpiration = mRegisterExpiration;
            return this;
        }

        public H323MoreConfig build(){
            return new H323MoreConfig(this);
        }
    }


}
