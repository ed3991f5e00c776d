/*
 * Wraps the ResolveInfo of a resolved service and identifies it by the short flattened form of its
 * component name. The id is fixed once, either from the ResolveInfo or from a Parcel, and it alone
 * drives equals, hashCode and toString. The other accessors read through to the held ResolveInfo's
 * serviceInfo.
 */
package com.gs.phone.entity;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Printer;

public class PhoneInfo implements Parcelable {
    /**
     * Package and class name joined by ComponentName.flattenToShortString, which shortens the
     * class part when it begins with the package name.
     */
    final String id;

    final ResolveInfo resolveInfo;

    /**
     * info must describe a service: its serviceInfo is dereferenced here and again by every
     * accessor below.
     */
    public PhoneInfo(Context context, ResolveInfo info) {
        resolveInfo = info;
        ServiceInfo si = info.serviceInfo;
        ComponentName cn = new ComponentName(si.packageName, si.name);
        id = cn.flattenToShortString();
    }

    /**
     * Reads the id first and then the ResolveInfo, the same order that writeToParcel writes them.
     */
    protected PhoneInfo(Parcel in) {
        id = in.readString();
        resolveInfo = ResolveInfo.CREATOR.createFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        resolveInfo.writeToParcel(dest, flags);
    }

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return resolveInfo.serviceInfo.packageName;
    }

    public String getServiceName() {
        return resolveInfo.serviceInfo.name;
    }

    public ServiceInfo getServiceInfo() {
        return resolveInfo.serviceInfo;
    }

    /**
     * Builds a new ComponentName on each call; its short flattened form equals id.
     */
    public ComponentName getComponent() {
        return new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
    }

    public CharSequence loadLabel(PackageManager pm) {
        return resolveInfo.loadLabel(pm);
    }

    public Drawable loadIcon(PackageManager pm) {
        return resolveInfo.loadIcon(pm);
    }

    /**
     * Prints the id line, then a Service: header, then the ResolveInfo's own dump indented by two
     * more spaces.
     */
    public void dump(Printer printer, String prefix) {
        printer.println(prefix + "mId=" + id);
        printer.println(prefix + "Service:");
        resolveInfo.dump(printer, prefix + "  ");
    }

    @Override
    public String toString() {
        return "PhoneInfo{" +
                id +
                '}';
    }

    /**
     * Instances with the same id match even when their ResolveInfo contents differ, so hashed
     * collections keep one entry per component.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PhoneInfo)) {
            return false;
        }
        PhoneInfo that = (PhoneInfo) obj;
        return this.id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public static final Parcelable.Creator<PhoneInfo> CREATOR = new Parcelable.Creator<PhoneInfo>() {

        public PhoneInfo createFromParcel(Parcel in) {
            return new PhoneInfo(in);
        }

        public PhoneInfo[] newArray(int size) {
            return new PhoneInfo[size];
        }
    };
}
