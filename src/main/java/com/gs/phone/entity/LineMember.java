/*
 * Immutable name and number pair with value equality, sent over IPC as two strings and cloned by
 * building a new pair.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class LineMember implements Parcelable, Cloneable {
    /**
     * No setters, so a member's equality and hash never change after construction, which keeps
     * lookups by equals in a list stable.
     */
    private String name;
    private String number;

    public LineMember(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(number);
    }

    protected LineMember(Parcel in) {
        // Reads name then number, the order writeToParcel uses.
        name = in.readString();
        number = in.readString();
    }

    public static final Creator<LineMember> CREATOR = new Creator<LineMember>() {
        @Override
        public LineMember createFromParcel(Parcel in) {
            return new LineMember(in);
        }

        @Override
        public LineMember[] newArray(int size) {
            return new LineMember[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LineMember that = (LineMember) o;

        // Null-safe on both fields: two null names count as equal.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return number != null ? number.equals(that.number) : that.number == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (number != null ? number.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LineMember{" +
                "mName='" + name + '\'' +
                ", mNumber='" + number + '\'' +
                '}';
    }

    @Override
    protected LineMember clone() {
        // Copies through the constructor without super.clone(); the strings are shared, and
        // protected access still lets LineMembersInfo in the same package call it.
        return new LineMember(name, number);
    }
}
