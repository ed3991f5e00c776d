/*
 * Describes one meeting participant: a fixed user id, name parts and other strings that default to
 * empty, a role, and a chip flag that callers set and clear. Names are built from the parts on
 * demand, and getSortName prefixes the role so plain string ordering groups participants by role.
 */
package quatezo.android.datamodel;

import quatezo.android.app.UserInfo;

public class Participant
{
    private String mFirstName = "";
    private String mLastName = "";
    private String mToken = "";
    private String mUserUrl = "";
    private final String mUserId;
    private boolean mChipSet = false;
    private Meeting.MemberRole mRole;

    public Participant(String userId)
    {
        mUserId = userId;
        // Defaults to the USER role.
        mRole   = Meeting.MemberRole.USER;
    }

    public Participant(String userId, Meeting.MemberRole role)
    {
        mUserId = userId;
        mRole   = role;
    }

    public void setFirstName(String firstName) { mFirstName = firstName; }
    public void setLastName (String lastName ) { mLastName = lastName; }
    public void setToken    (String token   ) { mToken = token; }
    public void setUserUrl  (String userUrl ) { mUserUrl = userUrl; }

    public String getUserId() { return mUserId; }

    public void setChip  () { mChipSet = true; }
    public void unsetChip() { mChipSet = false; }

    public boolean isChipSet() { return mChipSet; }

    public Meeting.MemberRole getMemberRole() { return mRole; }
    public boolean            isMe          () { return UserInfo.getUserId().equals(mUserId); }

    public void toggleMemberRole()
    {
        // Any role other than USER, OWNER included, becomes USER; USER becomes ADMIN.
        if(getMemberRole() != Meeting.MemberRole.USER)
        {
            mRole = Meeting.MemberRole.USER;
        }
        else
        {
            mRole = Meeting.MemberRole.ADMIN;
        }
    }

    public String getName()
    {
        String name = mFirstName;

        // The space is added only when both parts are non-empty, so "Ann" with an empty last name
        // gives "Ann".
        if(!name.isEmpty() && !mLastName.isEmpty())
        {
            name += " ";
        }

        name += mLastName;

        return name;
    }

    public String getSortName()
    {
        String name = mFirstName;

        if(!name.isEmpty() && !mLastName.isEmpty())
        {
            name += " ";
        }

        name += mLastName;

        // The prefixes make string sorting place owners, then admins, then users, so "1O_Ann"
        // sorts before "2A_Bob"; other roles get no prefix.
        if(getMemberRole() == Meeting.MemberRole.OWNER)
        {
            name = "1O_" + name;
        }

        if(getMemberRole() == Meeting.MemberRole.ADMIN)
        {
            name = "2A_" + name;
        }

        if(getMemberRole() == Meeting.MemberRole.USER)
        {
            name = "3U_" + name;
        }

        return name;
    }
}
