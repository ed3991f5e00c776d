/*
 * Represents a group chat backed by a ChatRoom. Membership, roles and creation date come from the
 * room, and display names come from the address book through Data. It also keeps, for each member
 * jabber id, the timestamp of that member's latest read confirmation. After each update it folds
 * those values into one chat-wide value through the inherited single-timestamp setter. write()
 * stores the per-member values in the chat database after the base class has written its own
 * state, and changes to the room or to a member's read time are announced through
 * Data.onChatChanged.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import quatezo.android.app.MobileClientApp;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;
import quatezo.android.util.Utilities;

public class MucChat extends Chat
{
    private static final String LOG_TAG = "MucChat";

    private ChatRoom mChatRoom;
    private boolean mIsServerGroup;

    /**
     * Latest read-confirmation timestamp per member jabber id. It starts empty for each instance,
     * and its keys are not pruned when members leave the room.
     */
    private HashMap<String, Long> mLastReadConfirmationReceivedMap;

    public MucChat(Contact converationPartnerContact, ChatRoom chatRoom)
    {
        super(converationPartnerContact);

        mChatRoom = chatRoom;
        mIsServerGroup = false;

        mLastReadConfirmationReceivedMap = new HashMap<>();
    }

    public void setChatRoom(ChatRoom chatRoom)
    {
        mChatRoom = chatRoom;

        // Listeners are told because the member list, roles and counts all come from the room.
        Data.onChatChanged(this);
    }

    public ChatRoom getChatRoom()
    {
        return mChatRoom;
    }

    public String getMembersListOrNumber()
    {
        int membersCount = mChatRoom.getMembersCount();
        // More than four members shows a count, so seven members yields "7 " followed by the
        // localized members label; four or fewer lists the names.
        if(membersCount > 4)
        {
            return membersCount + " " + MobileClientApp.getInstance().getString(R.string.chat_group_members);
        }
        else
        {
            return getMemberListString();
        }
    }

    public boolean isServerGroup()
    {
        return mChatRoom.getOwnersCount() == 0;
    }

    public String getMemberListString()
    {
        // Full names are joined with a comma and two spaces, and jabber ids with no address-book
        // contact are skipped, so the result can be empty even when the room has members.
        String memberList = "";
        List<String> jabberIdList = mChatRoom.getMembersJabberIdList();

        for(String jabberId : jabberIdList)
        {
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            if(contact != null)
            {
                if (memberList.length() > 0)
                {
                    memberList += ",  ";
                }
                memberList += contact.getFullName();
            }
        }

        return  memberList;
    }

    public ArrayList<Contact> getContactsList()
    {
        ArrayList<Contact> contactsList = new ArrayList<>();

        List<String> jabberIdList = mChatRoom.getMembersJabberIdList();

        for(String jabberId : jabberIdList)
        {
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            if(contact != null)
            {
                contactsList.add(contact);
            }
        }

        // The list is sorted with the address book's name comparator, so its order does not follow
        // the room's member order.
        Collections.sort(contactsList, new AddressBook.NameComparator());

        return contactsList;
    }

    public Date getCreated()
    {
        return mChatRoom.getCreated();
    }

    public void setLastReadConfirmationReceived(String jabberId)
    {
        // Marks the member as having read up to the last message sent. When no message has been
        // sent nothing is stored, and listeners are not notified on either path.
        ChatMessage lastMessage = getLastMessageSent();
        if(lastMessage != null)
        {
            mLastReadConfirmationReceivedMap.put(jabberId, lastMessage.getTimestamp());
            setLastReadConfirmationReceived(getLastReadConfirmationReceivedAll());
        }
    }

    public void setLastReadConfirmationReceived(String jabberId, long timestamp)
    {
        // A member with no entry counts as 0, so a first confirmation of 0 is treated as unchanged
        // and ignored.
        long lastReadTimeStamp = (mLastReadConfirmationReceivedMap.containsKey(jabberId)) ? mLastReadConfirmationReceivedMap.get(jabberId) : 0;

        if(lastReadTimeStamp == timestamp)
        {
            // Returning early skips both the recompute and the change notification for a repeated
            // confirmation.
            return;
        }

        mLastReadConfirmationReceivedMap.put(jabberId, timestamp);
        setLastReadConfirmationReceived(getLastReadConfirmationReceivedAll());

        Data.onChatChanged(this);
    }

    public String getMyLocalizedRole()
    {
        return mChatRoom.getLocalizedRole(UserInfo.getJabberId());
    }

    public boolean isMeOwner()
    {
        return mChatRoom.getRole(UserInfo.getJabberId()) == ChatRoom.Role.OWNER;
    }
    public boolean isMeMember() { return  mChatRoom.getRole(UserInfo.getJabberId()) == ChatRoom.Role.MEMBER; }

    public boolean canILeave()
    {
        // Leaving requires not being owner, a room with at least one owner, and the member role.
        return !isMeOwner() && !isServerGroup() && isMeMember();
    }

    @Override
    public boolean canISend()
    {
        ChatRoom.Role myRole = mChatRoom.getRole(UserInfo.getJabberId());
        // Only these three roles block sending; any other role allows it.
        if(myRole == ChatRoom.Role.OUTCAST || myRole == ChatRoom.Role.LEFT || myRole == ChatRoom.Role.NONE)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the latest timestamp among current members, but only when every member has an entry.
     * For example, members a=100 and b=200 give 200, while adding a member c with no entry gives
     * 0. An empty member list also gives 0.
     */
    private long getLastReadConfirmationReceivedAll()
    {
        long lastReadConfirmationReceivedAll = 0;
        List<String> jabberIdList = mChatRoom.getMembersJabberIdList();

        for(String jabberId : jabberIdList)
        {
            if(mLastReadConfirmationReceivedMap.containsKey(jabberId))
            {
                long lastReadTimeStamp = mLastReadConfirmationReceivedMap.get(jabberId);
                if (lastReadTimeStamp > lastReadConfirmationReceivedAll)
                {
                    lastReadConfirmationReceivedAll = lastReadTimeStamp;
                }
            }
            else
            {
                return 0; //at least one member missing
            }
        }

        return lastReadConfirmationReceivedAll;
    }

    public String getDebug()
    {
        // Builds one line: the chat-wide value under "all", then each member's name (or jabber id
        // when unknown) with its time, in HashMap iteration order.
        String out = "all/"+ Utilities.formatDateTime(getLastReadConfirmationReceived()) + "   ";

        for(String jabberId : mLastReadConfirmationReceivedMap.keySet())
        {
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            out += ((contact != null) ? contact.getFullName() : jabberId) + "/" + Utilities.formatDateTime(mLastReadConfirmationReceivedMap.get(jabberId)) + " ";
        }

        return out;
    }

    public String getLocalizedReadContactList(long timeStampMessage)
    {
        // After the localized header, adds one line per other member whose read timestamp is at or
        // after the message timestamp, using the name or the raw jabber id. Order follows HashMap
        // iteration, and only the header is returned when nobody qualifies.
        String localizedReadContactList = MobileClientApp.getInstance().getString(R.string.im_read_by) + ":";

        for(String jabberId : mLastReadConfirmationReceivedMap.keySet())
        {
            if(jabberId.equals(UserInfo.getJabberId()))
            {
                continue;
            }

            long lastReadTimeStamp = mLastReadConfirmationReceivedMap.get(jabberId);
            if(lastReadTimeStamp < timeStampMessage)
            {
                continue;
            }

            String contactName = jabberId;
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            if(contact != null)
            {
                contactName = contact.getFullName();
            }

            localizedReadContactList += "\n" + contactName;
        }

        return localizedReadContactList;
    }

    @Override
    public void write()
    {
        // Base state is written first, then one row per member is inserted in a single batch.
        super.write();

        ChatDatabase chatDatabase = Data.getChatDatabase();

        List<ChatEntity> chatEntityList = new ArrayList<>();
        for(String jabberId : mLastReadConfirmationReceivedMap.keySet())
        {
            int indexAt = jabberId.indexOf('@');
            // Entries without '@' are not stored.
            if(indexAt >= 0)
            {
                String userId = jabberId.substring(0, indexAt);
                // The row key joins this chat's jabber id with the local part, so "alice@host"
                // becomes the chat id plus "/alice".
                ChatEntity chatEntity = new ChatEntity(getJabberId()+"/"+userId);
                // Only the received time carries data in these rows; the sent time is set to epoch
                // 0.
                chatEntity.setLastReadConfirmationSent(new Date(0));
                chatEntity.setLastReadConfirmationReceived(new Date(mLastReadConfirmationReceivedMap.get(jabberId)));

                chatEntityList.add(chatEntity);
            }
        }
        chatDatabase.chatDao().insertAll(chatEntityList);
    }
}
