/*
 * Holds one multi-user chat room in memory: its jabber id, name, creation time, a server-room flag
 * and a map from member jabber id to Role. Members are added, removed and re-roled through that
 * map. getMembersJabberIdList filters the map down to active participants, and the counts and the
 * localized role text read from the same map. write and delete mirror the room and every map
 * entry, including outcast and left members, into the chat database as one room entity plus a
 * batch of member entities.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatRoomEntity;
import quatezo.android.datamodel.dao.chat.ChatRoomMemberEntity;

public class ChatRoom {

    private String mJabberId;
    private String mName;
    private boolean mServerRoom;
    private Date mCreated;
    /**
     * Keyed by member jabber id, so a later addMember with the same id replaces the stored role
     * instead of adding a second entry.
     */
    private HashMap<String, Role> mMembers;

    public enum Role {
        OWNER,      // owner of room
        ADMIN,
        MEMBER,     // subscribed to room
        OUTCAST,    // ban
        LEFT,       // active leave room
        NONE;       // unknown or undefined

        /**
         * Matching ignores case, so "owner" and "OWNER" both give OWNER. Text that matches no
         * constant yields NONE instead of throwing.
         */
        public static Role fromString(String str) {
            for (Role loop : Role.values()) {
                if (str.equalsIgnoreCase(loop.toString())) {
                    return loop;
                }
            }
            return NONE;
        }
    }

    /**
     * create new ChatRoom with time now() as create time
     * @param roomJabberId jabber id of new room
     * @param roomName room name
     */
    public ChatRoom(String roomJabberId, String roomName) {
        init(roomJabberId, roomName, new Date());
    }

    /**
     * create new ChatRoom with time created as create time
     * @param roomJabberId jabber id of new room
     * @param roomName name room name
     * @param created time when room has been created
     */
    public ChatRoom(String roomJabberId, String roomName, Date created) {
        init(roomJabberId, roomName, created);
    }

    /**
     * common initializer
     * @param roomJabberId jabber id of new room
     * @param roomName room name
     * @param created time when room has been created
     */
    private void init(String roomJabberId, String roomName, Date created) {
        mJabberId = roomJabberId;
        mName = roomName;
        mCreated = created;
        // Every room starts as not a server room. Only setServerRoom turns the flag on, and
        // nothing here turns it off again.
        mServerRoom = false;
        mMembers = new HashMap<>();
    }

    public void addMember(String memberJabberId, Role role) {
        mMembers.put(memberJabberId, role);
    }

    public void removeMember(String memberJabberId)
    {
        // Removing an id that is not in the map leaves the map unchanged.
        if (mMembers.containsKey(memberJabberId)) {
            mMembers.remove(memberJabberId);
        }
    }

    public void removeMembers(List<String> memberJabberIds)
    {
        for (String jabberId: memberJabberIds) {
            removeMember(jabberId);
        }
    }

    public String getJabberId() {
        return mJabberId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setServerRoom() {
        mServerRoom = true;
    }

    public boolean isServerRoom()
    {
        return mServerRoom;
    }

    public Date getCreated() {
        return mCreated;
    }

    /**
     * Builds a new list on each call, keeping only members whose role is OWNER, ADMIN or MEMBER.
     * The order follows HashMap iteration and is not stable. Example: {a:OWNER, b:LEFT, c:MEMBER}
     * gives a and c in some order.
     */
    public ArrayList<String> getMembersJabberIdList() {
        ArrayList<String> jabberIds = new ArrayList<>();
        for(String jabberId : mMembers.keySet()) {
            Role role = mMembers.get(jabberId);
            if (role != Role.OUTCAST && role != Role.LEFT && role != Role.NONE) {
                jabberIds.add(jabberId);
            }
        }
        return jabberIds;
    }

    /**
     * Counts every map entry, including OUTCAST, LEFT and NONE roles, so it can exceed the size of
     * getMembersJabberIdList().
     */
    public int getMembersCount() {
        return mMembers.size();
    }

    /**
     * Walks only the active member list, so an entry stored with another role is never counted.
     * Each remaining id is then checked for OWNER through getRole.
     */
    public int getOwnersCount() {
        int ownerCount = 0;
        for(String jabberId : getMembersJabberIdList()) {
            if (getRole(jabberId) == Role.OWNER)
                ownerCount++;
        }
        return ownerCount;
    }

    public Role getRole(String jabberId) {
        if (mMembers.containsKey(jabberId)) {
            return mMembers.get(jabberId);
        }
        // An id that is not in the map reports NONE, the same as an entry stored with NONE.
        return Role.NONE;
    }

    public String getLocalizedRole(String jabberId)
    {
        // Starts from the no-member text, so ids absent from the map resolve to it. Entries
        // holding NONE also reach it through the default branch.
        int value = R.string.chat_role_own_no_member;
        if (mMembers.containsKey(jabberId)) {
            switch (mMembers.get(jabberId)) {
                case OWNER: value = R.string.chat_role_own_owner; break;
                case ADMIN: value = R.string.chat_role_own_admin; break;
                case MEMBER: value = R.string.chat_role_own_member; break;
                case OUTCAST: value = R.string.chat_role_own_outcast; break;
                case LEFT: value = R.string.chat_role_own_left; break;
                default: value = R.string.chat_role_own_no_member; break;
            }
        }
        // The resource id is resolved through the application instance, so the app must already
        // exist when this is called.
        return MobileClientApp.getInstance().getString(value);
    }

    public void setMyRole(Role role) {
        // Only updates an existing entry for the current user. If the user is not in the map, the
        // call does nothing and does not add them.
        if (mMembers.containsKey(UserInfo.getJabberId()))
            mMembers.put(UserInfo.getJabberId(), role);
    }

    /**
     * write to database
     */
    public void write() {
        // Inserts the room entity first, then all member entities in one batch. Members with
        // OUTCAST, LEFT or NONE roles are written as well.
        ChatDatabase db = Data.getChatDatabase();
        db.chatRoomDao().insert(new ChatRoomEntity(mJabberId, mName, mCreated));

        List<ChatRoomMemberEntity> members = new ArrayList<>();
        for (String jabberId : mMembers.keySet()) {
           members.add(new ChatRoomMemberEntity(mJabberId, jabberId, getRole(jabberId)));
        }
        db.chatRoomMemberDao().insertAll(members);
    }

    /**
     * delete from database
     */
    public void delete() {
        // Builds the same room and member entities as write and passes them to the DAO delete
        // calls. Members removed from the map since the last write are not in this list.
        ChatDatabase db = Data.getChatDatabase();
        db.chatRoomDao().delete(new ChatRoomEntity(mJabberId, mName, mCreated));

        List<ChatRoomMemberEntity> members = new ArrayList<>();
        for (String jabberId : mMembers.keySet()) {
            members.add(new ChatRoomMemberEntity(mJabberId, jabberId, getRole(jabberId)));
        }
        db.chatRoomMemberDao().deleteList(members);
    }
}
