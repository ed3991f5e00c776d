/*
 * Ordered list of LineMember values that addLineMember keeps free of duplicates; it can be
 * deep-copied and is sent over Android IPC as a typed list.
 */
package com.gs.phone.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LineMembersInfo implements Parcelable {
    private List<LineMember> lineMembers = new ArrayList<>();

    public LineMembersInfo() {
    }

    protected LineMembersInfo(Parcel in) {
        // Builds the list with LineMember.CREATOR from the entries that writeTypedList wrote.
        lineMembers = in.createTypedArrayList(LineMember.CREATOR);
    }

    /**
     * 拷贝构造器
     */
    public LineMembersInfo(LineMembersInfo infoBase) {
        // Clones each member, so the new list holds its own LineMember objects.
        for (LineMember member : infoBase.getLineMembers()) {
            lineMembers.add(member.clone());
        }
    }

    public List<LineMember> getLineMembers() {
        // Returns the live list, so changes made through it skip the duplicate check in
        // addLineMember.
        return lineMembers;
    }

    public void addLineMember(LineMember member) {
        // contains uses LineMember.equals, so a member with the same name and number is not added
        // twice.
        if (!lineMembers.contains(member)) {
            lineMembers.add(member);
        }
    }

    public void removeLineMember(LineMember member) {
        lineMembers.remove(member);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(lineMembers);
    }

    public static final Creator<LineMembersInfo> CREATOR = new Creator<LineMembersInfo>() {
        @Override
        public LineMembersInfo createFromParcel(Parcel in) {
            return new LineMembersInfo(in);
        }

        @Override
        public LineMembersInfo[] newArray(int size) {
            return new LineMembersInfo[size];
        }
    };

    @Override
    public String toString() {
        return "LineMembersInfo{" +
                "mLineMembers=" + lineMembers +
                '}';
    }
}
