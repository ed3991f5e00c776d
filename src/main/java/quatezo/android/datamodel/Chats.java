/*
 * Keeps the list of chats plus a JSON record of pinned chats, and answers lookups and filtered,
 * sorted views over them. Chats are identified by contact jabber id: add replaces any chat with
 * the same id. The list is a synchronized list, and most loops here lock on it while iterating.
 * Pinned state lives in two places, as keys under "items" in the JSON and as a flag on each Chat.
 * setPinnedChats copies the JSON into the flags, while addPinnedChat and removePinnedChat edit
 * only the JSON. The subscription methods add or remove a local pseudo message in a peer's chat
 * depending on whether a subscription is pending.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Chats {

    private String LOG_TAG = "Chats";
    private List<Chat> mChatList = Collections.synchronizedList(new ArrayList<Chat>());
    private HashSet<String> mOnlineSet = new HashSet<>();
    /**
     * Expected shape is {"items": {jabberId: {}, ...}}, where only the keys under items carry
     * meaning. The field is null until setPinnedChats has run.
     */
    private JSONObject mPinnedChats;

    public JSONObject getPinnedChats() {
        return mPinnedChats;
    }

    public JSONObject getPinnedChatsItems() {
        JSONObject items = null;
        try {
            // When the object has no items key, the exception is logged and null is returned, so
            // callers must handle null.
            items = mPinnedChats.getJSONObject("items");
        }
        catch(JSONException ex)
        {
            ClientLog.e(LOG_TAG, "JSON parsing error");
            ex.printStackTrace();
        }
        return items;
    }

    public void setPinnedChats(String jsonString) {
        // parse pinned chats JSON and update the pinned flag of each chat
        try {
            if (jsonString.equals("")) {
                jsonString = "{}";
            }
            mPinnedChats = new JSONObject(jsonString);
            // Only input equal to "{}" gets an empty items object added. Other input that lacks
            // items makes the getJSONObject call below throw, which leaves the chat flags
            // unchanged and skips onChatsChanged, although the field has already been replaced.
            if (jsonString.equals("{}")) {
                mPinnedChats.put("items", new JSONObject());
            }
            // Each chat's flag is recomputed, so chats that are not listed become unpinned.
            // Example: items {a:{}, b:{}} pins chats a and b and unpins chat c.
            for (Chat chat : mChatList) {
                boolean isPinned = false;
                if (mPinnedChats != null) {
                    Iterator<String> iterator = mPinnedChats.getJSONObject("items").keys();
                    while (iterator.hasNext()) {
                        String jabberId = iterator.next();
                        if (jabberId.equals(chat.getJabberId())) {
                            isPinned = true;
                        }
                    }
                    chat.setPinned(isPinned);
                }
            }
            Data.onChatsChanged();
        }
        catch (JSONException e) {
            e.printStackTrace();
            ClientLog.e(LOG_TAG, "JSON parsing error");
        }
    }

    public void removePinnedChat(Chat chat) {
        // rewrite a new JSONObject without the given chat to remove it from pinned chats
        try {
            // Builds a fresh object and copies every key except the chat's id, instead of deleting
            // in place. The chat's own pinned flag is not touched and no change notification is
            // sent.
            JSONObject newChats = new JSONObject();
            newChats.put("items", new JSONObject());
            Iterator<String> iterator = mPinnedChats.getJSONObject("items").keys();
            while (iterator.hasNext()) {
                String jabberId = iterator.next();
                if (!jabberId.equals(chat.getJabberId())) {
                    newChats.getJSONObject("items").put(jabberId, new JSONObject());
                }
            }
            mPinnedChats = newChats;
        }
        catch (JSONException e) {
            ClientLog.e(LOG_TAG, "JSON parsing error");
            e.printStackTrace();
        }
    }

    public void addPinnedChat(Chat chat) {
        // add given chat to pinned chats
        try {
            // Edits the pinned object of the Chats instance held by Data rather than this
            // instance's field. A bare {} gets an items object first. Only the JSON changes here,
            // not the chat's pinned flag.
            if (Data.getChats().getPinnedChats().toString().equals("{}")) {
                Data.getChats().getPinnedChats().put("items", new JSONObject());
            }
            JSONObject chatJson = new JSONObject();
            Data.getChats().getPinnedChats().getJSONObject("items").put(chat.getJabberId(), chatJson);
        }
        catch (JSONException e) {
            ClientLog.e(LOG_TAG, "JSON parsing error");
            e.printStackTrace();
        }
    }

    /**
     * Orders pinned chats before unpinned ones, then by last-message timestamp, newest first. A
     * chat without a last message counts as timestamp 0. Example: pinned with ts 5, unpinned with
     * ts 9, and unpinned with ts 3 sort as 5, 9, 3.
     */
    private static class ChatTimeComparator implements Comparator<Chat> {

        @Override
        public int compare(Chat chat1, Chat chat2) {
            long ts1 = 0;
            long ts2 = 0;
            if(chat1.getLastMessage() != null)
                ts1 = chat1.getLastMessage().getTimestamp();
            if(chat2.getLastMessage() != null)
                ts2 = chat2.getLastMessage().getTimestamp();
            if (chat2.isPinned() && !chat1.isPinned()) {
                return 1;
            }
            else if (chat1.isPinned() && !chat2.isPinned()) {
                return -1;
            }
            // Comparing the longs directly gives -1, 0 or 1 without subtracting them, so large
            // timestamps cannot overflow an int result.
            return (ts2 > ts1 ? 1 : (ts2 < ts1 ? -1 : 0));
        }
    }

    public void add(Chat chat) {
        // A chat whose id equals the current user's id is dropped with an error log and no change
        // notification.
        if(chat.getJabberId().equals(UserInfo.getJabberId())) {
            ClientLog.e(LOG_TAG, "add: ignore chat with myself");
            return;
        }

        Chat oldChat = getByJabberId(chat.getJabberId());
        if(oldChat != null) {
            // The old entry is removed and the new one is appended. Because add is the only place
            // that inserts, the list holds at most one chat per jabber id, and readers sort it
            // anyway, so position does not matter.
            mChatList.remove(oldChat);
        }
        mChatList.add(chat);

        Data.onChatsChanged();
    }

    public void remove(Chat oldChat) {
        // The lock is needed because iterating a synchronized list is not atomic by itself.
        // Matching is by contact jabber id rather than object identity, and the loop stops after
        // the first match. No change notification is sent, unlike add.
        synchronized(mChatList) {
            Iterator<Chat> it = mChatList.iterator();
            while(it.hasNext()) {
                Chat chat = it.next();
                Contact contact = chat.getContact();
                if(contact.getJabberId().equals(oldChat.getContact().getJabberId())) {
                    it.remove();
                    return;
                }
            }
        }
    }

    public List<Chat> getAll() {
        // Sorts the shared list in place and returns the live list itself, so callers see later
        // changes to it.
        Collections.sort(mChatList, new ChatTimeComparator());
        return mChatList;
    }

    public enum Filter { ALL, SINGLE_USER_CHAT, GROUP_CHAT, UNREAD_CHAT }

    /**
     * Get chats that match the given filter.
     */
    public List<Chat> getWithFilter(Filter filter) {
        if (filter == Filter.ALL)
            return getAll();

        List<Chat> chatList = new ArrayList<>();
        synchronized(mChatList) {
            for (Chat chat : mChatList) {
                boolean isGroupChat = chat.isGroupChat();

                // UNREAD_CHAT ignores the chat type and keeps any chat with more than zero unread
                // messages.
                if ((isGroupChat && (filter == Filter.GROUP_CHAT)) ||
                    (!isGroupChat && (filter == Filter.SINGLE_USER_CHAT)) ||
                    ((chat.getUnreadMessageCount() > 0) && (filter == Filter.UNREAD_CHAT)))
                    chatList.add(chat);
            }
        }

        Collections.sort(chatList, new ChatTimeComparator());

        return chatList;
    }

    public ArrayList<Chat> getNotEmptyWithFilter(Filter filter) {
        return getChatsWithFilter(filter, false);
    }

    public ArrayList<Chat> getAllWithFilter(Filter filter) {
        return getChatsWithFilter(filter, true);
    }

    private ArrayList<Chat> getChatsWithFilter(Filter filter, boolean includeEmpty) {
        ArrayList<Chat> chatArrayList;

        // work on a copy, the list returned by getWithFilter() may be the shared chat list
        chatArrayList = new ArrayList<>(getWithFilter(filter));
        if (!includeEmpty) {
            Iterator<Chat> chatIterator = chatArrayList.iterator();
            while (chatIterator.hasNext()) {
                Chat chat = chatIterator.next();
                // Chats with a message count of zero or less are dropped only when includeEmpty is
                // false.
                if (chat.getMessageCount() <= 0) {
                    chatIterator.remove();
                }
            }
        }
        // sort the copied list
        Collections.sort(chatArrayList, new ChatTimeComparator());
        return chatArrayList;
    }

    /**
     * Collects the contacts of group chats and sorts them with AddressBook's name comparator, not
     * by chat time.
     */
    public ArrayList<Contact> getGroupContactList() {
        ArrayList<Contact> contactList = new ArrayList<>();
        synchronized(mChatList) {
            for (Chat chat : mChatList) {
                if (chat.isGroupChat())
                    contactList.add(chat.getContact());
            }
        }
        Collections.sort(contactList, new AddressBook.NameComparator());

        return contactList;
    }

    public Chat getByContact(Contact contact) {
        synchronized(mChatList) {
            for(Chat chat : mChatList) {
                Contact c = chat.getContact();
                // Matches with Contact.isSameUser, whereas getByJabberId compares the jabber id
                // strings exactly.
                if(c.isSameUser(contact)) {
                    return chat;
                }
            }
        }
        return null;
    }

    public Chat getByJabberId(String jabberId) {
        synchronized(mChatList) {
            for(Chat chat : mChatList) {
                Contact c = chat.getContact();
                if(c.getJabberId().equals(jabberId)) {
                    return chat;
                }
            }
        }
        return null;
    }

    public MucChat getByRoomJabberId(String roomJabberId) {
        synchronized(mChatList) {
            for(Chat chat : mChatList) {
                if (chat.isGroupChat()
                        && chat.getContact().getJabberId().equals(roomJabberId)) {
                    // The cast assumes that every chat reporting isGroupChat is a MucChat.
                    return (MucChat)chat;
                }
            }
        }
        return null;
    }

    public int getUnreadMessages() {
        int sum = 0;
        synchronized(mChatList) {
            for(Chat chat : mChatList) {
                sum += chat.getUnreadMessageCount();
            }
        }
        return sum;
    }

    /**
     * Refreshes the pseudo messages of every peer in SUBSCRIBE_SENT or SUBSCRIBE_RECEIVED state,
     * going through the Chats instance held by Data.
     */
    public void updateSubscriptionMessages() {
        // handle subscription messages
        List<ChatPeers.SubscriptionState> states = Arrays.asList(
                ChatPeers.SubscriptionState.SUBSCRIBE_SENT,
                ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED
                );
        for (ChatPeer chatPeer : Data.getChatPeers().getBySubscriptionState(states)) {
            Data.getChats().updateSubscriptionMessages(chatPeer);
        }
    }

    public void updateSubscriptionMessages(ChatPeer chatPeer) {
        String jabberId = chatPeer.getJabberId();

        ClientLog.i(LOG_TAG, "updateSubscriptionMessages for " + jabberId);

        Chat subscriptionChatPeer = Data.getChats().getByJabberId(jabberId);

        // no subscription pending (any more) => remove subscription dummy message
        if ((subscriptionChatPeer != null) && !chatPeer.isSubscripePending()) {
            ClientLog.i(LOG_TAG, "remove all subscription messages");
            // Each removed message is deleted asynchronously, then the chat itself is saved so its
            // stored messages match memory.
            List<ChatMessage> removeMessages = subscriptionChatPeer.removeSubscriptionMessages();
            for (ChatMessage message : removeMessages) {
                message.deleteAsync();
            }
            subscriptionChatPeer.writeAsync();
            return;
        }

        // no chat yet => check if we have a contact
        if (subscriptionChatPeer == null) {
            Contact contact = Data.getAddressBook().getContactByJabberId(jabberId);
            if (contact == null) {
                ClientLog.e(LOG_TAG, "add subscription pseudo messages: no contact for jabberId=" + jabberId);
                return;
            }

            // yes, no chat => then add - a chat is required to add the dummy subscription message
            if (contact != null) {
                // A chat is required to hold the pseudo message, so one is created for the contact
                // and registered through add.
                subscriptionChatPeer = new Chat(contact);
                Data.getChats().add(subscriptionChatPeer);
            }
        } else
            // check if we already have our nice dummy message
            if (subscriptionChatPeer.getMessageById("_LOCAL_" + jabberId) != null) {
                // The pseudo message id is "_LOCAL_" plus the peer's id, so this single check
                // finds an existing message of either direction.
                ClientLog.e(LOG_TAG, "updateSubscriptionMessages: local message exists for jabberId=" + jabberId);
                return;
            }

        // add as send or received subscription message
        String sender;
        String recipient;
        ChatMessage.Type type;
        // The direction sets sender and recipient: SUBSCRIBE_SENT has the user as sender, and
        // SUBSCRIBE_RECEIVED has the peer. A chat that already holds a message of the same type is
        // left unchanged.
        switch (chatPeer.getSubscriptionState()) {
            case SUBSCRIBE_SENT:
                sender = UserInfo.getJabberId();
                recipient = jabberId;
                type = ChatMessage.Type.SUBSCRIBE_SENT;
                List<ChatMessage> messages = subscriptionChatPeer.getMessages(new ArrayList<>(Arrays.asList(type)));
                if (messages.size() > 0) {
                    return;
                }
                break;

            case SUBSCRIBE_RECEIVED:
                sender = jabberId;
                recipient = UserInfo.getJabberId();
                type = ChatMessage.Type.SUBSCRIBE_RECEIVED;
                messages = subscriptionChatPeer.getMessages(new ArrayList<>(Arrays.asList(type)));
                if (messages.size() > 0) {
                    return;
                }
                break;

            // Any other state is logged and nothing is added. A chat created just above stays in
            // the list even when this branch returns.
            default:
                ClientLog.e(LOG_TAG, "unknown subscription state " + chatPeer.getSubscriptionState());
                return;
        }
        ChatMessageSubscriptionStatus pseudoMessage = new ChatMessageSubscriptionStatus(
                "_LOCAL_" + jabberId,
                sender,
                recipient,
                type);
        // The pseudo message is added to the chat in memory, then the chat and the message are
        // each saved asynchronously.
        subscriptionChatPeer.addMessage(pseudoMessage);
        subscriptionChatPeer.writeAsync();
        pseudoMessage.writeAsync();
    }

    public void updateSubscriptionMessages(String jabberId) {
        // try ChatPeer first
        ChatPeer chatPeer = Data.getChatPeers().getByJabberId(jabberId);
        if (chatPeer != null) {
            updateSubscriptionMessages(chatPeer);
            return;
        }

        // maybe old chat?
        ClientLog.i(LOG_TAG, "updateSubscriptionMessages (no peer) for " + jabberId);
        // With no ChatPeer for the id, no pseudo message is ever added. Any existing chat for the
        // id only has its subscription messages removed and is then saved.
        Chat oldChatPeer = Data.getChats().getByJabberId(jabberId);

        if (oldChatPeer != null) {
            ClientLog.i(LOG_TAG, "remove all subscription messages");
            List<ChatMessage> removeMessages = oldChatPeer.removeSubscriptionMessages();
            for (ChatMessage message : removeMessages) {
                message.deleteAsync();
            }
            oldChatPeer.writeAsync();
        }
    }
}
