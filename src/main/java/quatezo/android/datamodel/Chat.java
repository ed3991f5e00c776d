/*
 * Holds one conversation with a contact: its messages in timestamp order, indexes by message id
 * and by file download key, and the read-confirmation and notification-dismiss times in epoch
 * milliseconds. addMessage either merges into an existing message with the same id or appends,
 * indexes, re-sorts and notifies Data.onChatChanged. The unread queries walk a reversed copy
 * newest-first and stop at the last read confirmation sent. Changes to the message list lock on
 * the list itself; the two maps are not locked. write stores the pinned flag and the three times
 * as a ChatEntity, and writeAsync does that on an AsyncTask.
 */
package quatezo.android.datamodel;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatEntity;

public class Chat {
    private static final String LOG_TAG = Chat.class.getSimpleName();

    /**
     * canISend and getJabberId allow this to be null; isGroupChat does not.
     */
    private Contact mContact;
    /**
     * Sorted ascending by timestamp after every append in addMessage.
     */
    private ArrayList<ChatMessage> mMessageList;
    /**
     * Messages with an empty id skip the duplicate check in addMessage but are still put here
     * under that same empty key, so only the latest of them can be found by id.
     */
    private HashMap<String, ChatMessage> mIdMap;
    /**
     * Filled by addMessage for file messages with a non-empty key, and by addDownloadKey.
     */
    private HashMap<String, ChatMessageFile> mDownloadKeyMap;
    /**
     * Each of these three times starts at 0 and is compared with message timestamps; 0 means every
     * message counts as newer.
     */
    private Long mLastReadConfirmationSent;
    private Long mLastReadConfirmationReceived;
    private Long mNotificationDismissed;
    private boolean mIsPinned;



    public Chat(Contact contact) {
        mContact = contact;
        mIsPinned = false;
        // A jabber id containing "/" is only logged; the contact is still accepted.
        if ( contact.getJabberId().contains("/") ) {
            ClientLog.e(LOG_TAG,"unexpected char");
        }

        mMessageList = new ArrayList<>();
        mIdMap = new HashMap<>();
        mDownloadKeyMap = new HashMap<>();

        mLastReadConfirmationSent = 0L;
        mLastReadConfirmationReceived = 0L;
        mNotificationDismissed = 0L;
    }


    public boolean isPinned() {
        return mIsPinned;
    }

    public void setPinned(boolean value) {
        mIsPinned = value;
    }


    public void addMessage(ChatMessage message) {
        String id = message.getId();

        // With a known non-empty id, a group-status message replaces an older message that is not
        // a group status. In every other case copyContent is called on the existing message and
        // the method returns without re-sorting or notifying.
        if ( !id.isEmpty() && mIdMap.containsKey(id)) {
            ChatMessage oldMessage = mIdMap.get(id);
            if ( !(oldMessage instanceof ChatMessageGroupStatus) && message instanceof ChatMessageGroupStatus ) {
                // replace old message by new message
                removeMessage(oldMessage);
            } else {
                oldMessage.copyContent(message);
                return;
            }
        }

        synchronized (mMessageList) {
            mMessageList.add(message);
        }

        mIdMap.put(id, message);
        if ( message instanceof ChatMessageFile) {
            ChatMessageFile messageFile = (ChatMessageFile) message;
            String downloadKey = messageFile.getKey();
            if ( downloadKey != null && !downloadKey.isEmpty() ) {
                mDownloadKeyMap.put(downloadKey, messageFile);
            }
        }

        synchronized (mMessageList) {
            // Collections.sort is stable, so messages with equal timestamps keep their arrival
            // order. For example, adding a message at 200 to [100, 300] yields [100, 200, 300].
            Collections.sort(mMessageList, new ChatMessageTimeComparator());
        }

        Data.onChatChanged(this);
    }


    /**
     * If another message with a different id already holds this key, that message is removed from
     * the chat entirely. The key then points to the given message, which this method does not add
     * to the list.
     */
    public void addDownloadKey(ChatMessageFile message) {
        ChatMessage oldMessage = mDownloadKeyMap.get(message.getKey());
        if ( oldMessage != null && !oldMessage.mId.equals(message.mId)) {
            removeMessage(oldMessage);
        }
        mDownloadKeyMap.put(message.getKey(), message);
    }


    /**
     * Each message goes through addMessage, so every one sorts and notifies separately.
     */
    public void addMessages(List<ChatMessage> messages) {
        for ( ChatMessage message: messages ) {
            addMessage(message);
        }
    }

    public void removeMessage(ChatMessage message) {
        String id = message.getId();
        // Only a non-empty, known id is removed; anything else is ignored without notification.
        if (!id.isEmpty() && mIdMap.containsKey(id)) {
            mIdMap.remove(id);
            // synch with keys is not possible as message has no download key
            if ( mDownloadKeyMap.containsKey(id) ) {
                // The download-key map is checked with the message id, so an entry stored under a
                // different download key stays behind.
                mDownloadKeyMap.remove(id);
            }

            synchronized (mMessageList) {
                mMessageList.remove(message);
            }

            Data.onChatChanged(this);
        }
    }

    public void clear() {
        synchronized (mMessageList) {
            mMessageList.clear();
        }
        mIdMap.clear();
        mDownloadKeyMap.clear();
        Data.onChatChanged(this);
    }

    public boolean canISend() {
        return mContact != null && mContact.canChat();
    }

    public Contact getContact() {
        return mContact;
    }


    public void setContact(Contact contact) {
        mContact = contact;
    }

    public boolean isGroupChat() {
        return mContact.isChatRoom();
    }

    /**
     * Returns this chat cast when it is a MucChat, otherwise null.
     */
    public MucChat getMucChat() {
        if ( this instanceof MucChat) {
            return (MucChat)this;
        }
        return null;
    }

    public boolean isSingleUserChat() {
        return !isGroupChat();
    }


    public String getJabberId() {
        if ( mContact == null ) {
            ClientLog.e(LOG_TAG,"getJabberId without contact");
            // Returns an empty string rather than null when there is no contact.
            return "";
        }
        return mContact.getJabberId();
    }

    /**
     * Returns the internal list that the add and remove paths lock on.
     */
    public ArrayList<ChatMessage> getMessages() {
        return mMessageList;
    }

    /**
     * Filters in time order without taking the list lock.
     */
    public ArrayList<ChatMessage> getMessages(List<ChatMessage.Type> messageTypes) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        for ( ChatMessage message: mMessageList ) {
            if ( messageTypes.contains(message.getType())) {
                result.add(message);
            }
        }
        return result;
    }

    public ChatMessage getLastMessage() {
        synchronized (mMessageList) {
            if (mMessageList.isEmpty()) {
                return null;
            }
            // The last element is the newest, because the list is kept sorted.
            return mMessageList.get(mMessageList.size() - 1);
        }
    }

    public ChatMessage getFirstMessage() {
        synchronized (mMessageList) {
            if (mMessageList.isEmpty()) {
                return null;
            }
            return mMessageList.get(0);
        }
    }


    public long getLastReadConfirmationSent() {
        return mLastReadConfirmationSent;
    }


    public long getLastReadConfirmationReceived() {
        return mLastReadConfirmationReceived;
    }

    public long getNotificationDismissed() {
        return mNotificationDismissed;
    }


    public ChatMessage getLastMessageReceived() {
        synchronized (mMessageList) {
            if (!mMessageList.isEmpty()) {
                ListIterator<ChatMessage> it = mMessageList.listIterator(mMessageList.size());
                while (it.hasPrevious()) {
                    ChatMessage message = it.previous();
                    // Walks back from the newest message and skips group-status messages, so the
                    // result is the newest real message received.
                    if (message.isReceived() && message.getType() != ChatMessage.Type.GROUP_STATUS) {
                        return message;
                    }
                }
            }
        }
        return null;
    }


    public ChatMessage getLastMessageSent() {
        synchronized (mMessageList) {
            if (!mMessageList.isEmpty()) {
                ListIterator<ChatMessage> it = mMessageList.listIterator(mMessageList.size());
                while (it.hasPrevious()) {
                    ChatMessage message = it.previous();
                    // Unlike the received variant, any type counts here.
                    if (message.isSent()) {
                        return message;
                    }
                }
            }
        }
        return null;
    }


    /**
     * check if fo chat a read confirmation is to be sent, if there are unread messages.
     * @return true if a read confirmation is to be sent.
     */
    public boolean needsReadConfirmation() {
        ChatMessage lastMessage = getLastMessageReceived();
        // Example: with a confirmation sent at 1000 and the newest received message at 1500, it
        // returns true; no received message gives false.
        return lastMessage != null && lastMessage.getTimestamp() > mLastReadConfirmationSent;
    }


    /**
     * set last read confirmation to timestamp of last received message.
     */
    public void setLastReadConfirmationSent() {
        ChatMessage lastMessage = getLastMessageReceived();
        // Nothing changes and nothing is notified when no message was received.
        if ( lastMessage != null ) {
            mLastReadConfirmationSent = lastMessage.getTimestamp();
            Data.onChatChanged(this);
        }
    }


    public void setLastReadConfirmationSent(long millies) {
        // An unchanged value returns early without notifying.
        if ( mLastReadConfirmationSent == millies ) return;
        mLastReadConfirmationSent = millies;
        Data.onChatChanged(this);
    }


    /**
     * set last read confirmation to timestamp of last sent message.
     */
    public void setLastReadConfirmationReceived() {
        ChatMessage lastMessage = getLastMessageSent();
        if ( lastMessage != null ) {
            mLastReadConfirmationReceived = lastMessage.getTimestamp();
            Data.onChatChanged(this);
        }
    }


    public void setLastReadConfirmationReceived(long millies) {
        Long oldValue = getLastReadConfirmationReceived();
        // The value is always stored, but listeners hear of it only when the chat has messages and
        // the value grew; going from 1000 to 900 is stored silently.
        mLastReadConfirmationReceived = millies;

        if ( getLastMessage() != null ) {
            if ( oldValue < millies ) {
                Data.onChatChanged(this);
            }

        }

    }


    public void setNotificationDismissed(long millies) {
        // Stored without notification.
        mNotificationDismissed = millies;
    }


    /**
     * get all unread messages (timestamp > lastReadConfirmation)
     * @return list of unread messages
     */
    public ArrayList<ChatMessage> getUnreadMessages() {
        // Newest-first over a copy; the walk stops at the first message not newer than the
        // confirmation, and canBeUnread only filters. Example: timestamps 100, 200, 300 with a
        // confirmation at 150 visit 300 and 200, then stop at 100; the result is [300, 200].
        ArrayList<ChatMessage> messages = new ArrayList<>(mMessageList);
        ArrayList<ChatMessage> result = new ArrayList<>();
        Collections.reverse(messages);
        for ( ChatMessage message : messages ) {
            if ( message.getTimestamp() <= mLastReadConfirmationSent ) {
                break;
            }
            if ( message.canBeUnread() ) {
                result.add(message);
            }
        }
        return result;
    }


    /**
     * get all unread messages after notification is dismissed (timestamp > notificationDismissed)
     * in a group chat: only messages newer than the last one addressed to the own jabber id
     * @return list of unread messages
     */
    public ArrayList<ChatMessage> getUnreadMessagesAfterNotificationDismiss() {
        ArrayList<ChatMessage> messages = new ArrayList<>(mMessageList);
        ArrayList<ChatMessage> result = new ArrayList<>();
        Collections.reverse(messages);

        for ( ChatMessage message : messages ) {
            if ( message.getTimestamp() <= mLastReadConfirmationSent ) {
                break;
            }
            // In a group chat the walk also stops at the newest message addressed to the own
            // jabber id. Of the messages before that, only those newer than the dismiss time are
            // kept.
            if ( isGroupChat() && message.getToJabberId().equals(UserInfo.getJabberId())) {
                break;
            }

            if ( message.canBeUnread() && message.getTimestamp() > mNotificationDismissed) {
                result.add(message);
            }
        }
        return result;
    }


    /**
     * get all subscription messages and remove sub- and unsubscription messages from chat
      * @return list of subscription messages
     */
    public List<ChatMessage> removeSubscriptionMessages() {
        List<ChatMessage> result = new ArrayList<>();
        // iterate over a copy, removeMessage modifies mMessageList
        for ( ChatMessage message : new ArrayList<>(mMessageList) ) {
            // The result keeps list order, and each removal sends its own notification.
            if ( message.isSubscripeStatus()) {
                result.add(message);
                removeMessage(message);
            }
        }
        return result;
    }


    public int getMessageCount() {
        return mMessageList.size();
    }

    public int getUnreadMessageCount() {
        ArrayList<ChatMessage> messages = new ArrayList<>(mMessageList);
        Collections.reverse(messages);
        int count = 0;
        // Same stop rule and filter as getUnreadMessages, but it only counts.
        for ( ChatMessage message : messages ) {
            if ( message.getTimestamp() <= mLastReadConfirmationSent ) {
                break;
            }
            if ( message.canBeUnread() ) {
                count++;
            }
        }
        ClientLog.v(LOG_TAG, "getUnreadMessageCount for "+getJabberId()+": "+count+" lastReadConfirmation: " + (new Date(mLastReadConfirmationSent)).toString());
        return count;
    }


    public ChatMessage getMessageById(String messageId) {
        // Returns null for an unknown id.
        if ( mIdMap.containsKey(messageId) ) {
            return mIdMap.get(messageId);
        }
        return null;
    }


    public ChatMessageFile getMessageByDownloadKey(String downloadKey) {
        // Returns null for an unknown key.
        if ( mDownloadKeyMap.containsKey(downloadKey) ) {
            return mDownloadKeyMap.get(downloadKey);
        }
        return null;
    }


    /**
     * Orders messages ascending by timestamp. Comparing with explicit branches gives the right
     * sign for any pair of long values.
     */
    static public class ChatMessageTimeComparator implements Comparator<ChatMessage> {

        @Override
        public int compare(ChatMessage o1, ChatMessage o2) {
            long timestampThis = o1.getTimestamp();
            long timestampOther = o2.getTimestamp();
            if ( timestampThis > timestampOther ) {
                return 1;
            }
            else if ( timestampOther > timestampThis ) {
                return -1;
            }
            return 0;
        }
    }


    public void writeAsync() {
        // A new task for each call; write runs off the calling thread.
        Chat.WriteChatAsyncTask task = new Chat.WriteChatAsyncTask(this);
        task.execute();
    }


    public void write() {
        ChatDatabase chatDb = Data.getChatDatabase();

        // Only the jabber id, the pinned flag and the three times are stored here; the messages
        // are not. Each time is wrapped in a Date.
        ChatEntity entity = new ChatEntity(this.getJabberId());
        entity.setPinned(mIsPinned);
        entity.setLastReadConfirmationSent(new Date(mLastReadConfirmationSent));
        entity.setLastReadConfirmationReceived(new Date(mLastReadConfirmationReceived));
        entity.setNotificationDismissed(new Date(mNotificationDismissed));
        chatDb.chatDao().insert(entity);
    }


    // ------------------------------------------------------------------------------------
    private  static class WriteChatAsyncTask extends AsyncTask<Void, Void, Boolean> {
        Chat chat;

        WriteChatAsyncTask(Chat chat ) {
            this.chat = chat;
        }

        @Override
        synchronized protected Boolean doInBackground(Void... backgrounds) {
            chat.write();
            return true;
        }
    }
}
