/*
 * Builds and keeps the ordered rows shown for one chat, turning each chat message into a typed
 * ChatViewItem. A date-separator row is inserted whenever a message or file row is followed by an
 * item from another calendar day. Loading and end-of-history markers go at the head of the list,
 * and typing indicators go at the tail through addItem. Multi-step operations lock on the
 * synchronized list itself, so code that iterates getItemList() has to lock on the returned list
 * too. updateSeen works newest-first on a snapshot and marks sent messages read up to a
 * read-confirmation timestamp.
 */
package quatezo.android.im;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.datamodel.Chat;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatMessageGroupStatus;
import quatezo.android.datamodel.ChatMessageSubscriptionStatus;

/**
 * contains all presented items for the chats view with date separators
 */
public class ChatView {

    private final static String LOG_TAG = "ChatView";

    private List<ChatViewItem> mItemList;

    /** C'tor for an empty ChatView */
    public ChatView() {
        // The synchronizedList wrapper uses itself as its monitor, so the synchronized(mItemList)
        // blocks below exclude single calls like add or size.
        mItemList = Collections.synchronizedList(new ArrayList<>());
    }

    /** C'tor for complete ChatView for each msg.-type/info date.. */
    public ChatView(Chat chat) {
        ClientLog.v(LOG_TAG, "new ChatView: lastReadConfReceived=" + chat.getLastReadConfirmationReceived());

        mItemList = Collections.synchronizedList(new ArrayList<>());

        // Iterates a new ArrayList built from chat.getMessages() rather than the returned list
        // itself.
        List<ChatMessage> msgList = new ArrayList<>(chat.getMessages());
        for (ChatMessage msg : msgList) {
            ChatViewItem homeItem;
            // The casts make Java pick the specific constructor overload, which fixes the item's
            // Type. Without a cast, every message would go to ChatViewItem(ChatMessage) and become
            // MESSAGE.
            if (msg instanceof ChatMessageFile) {
                homeItem = new ChatViewItem((ChatMessageFile) msg);
            }
            else if (msg instanceof ChatMessageGroupStatus) {
                homeItem = new ChatViewItem((ChatMessageGroupStatus) msg);
            }
            else if (msg instanceof ChatMessageSubscriptionStatus) {
                homeItem = new ChatViewItem((ChatMessageSubscriptionStatus) msg);
            }
            else {
                homeItem = new ChatViewItem(msg);
            }

            // The comparison is inclusive: a confirmation at 1000 marks messages stamped 999 and
            // 1000 as read, but not 1001.
            if (chat.getLastReadConfirmationReceived() >= msg.getTimestamp()) {
                homeItem.setRead(true);
            }

            // Going through addItem, rather than adding to the list directly, is what inserts the
            // date separators between days.
            addItem(homeItem);
        }
    }

    public List<ChatViewItem> getItemList() {
        return mItemList;
    }

    // returns the last position if no message was found (-1 for an empty list)
    public int getItemPosById(String chatMsgId) {
        int pos = -1;
        synchronized (mItemList) {
            for (ChatViewItem item : mItemList) {
                ++pos;
                if (item.isMessage() || item.isFile()) {
                    ChatMessage msg = item.getChatMessage();
                    if (msg != null) {
                        if (msg.getId().equals(chatMsgId)) {
                            return pos;
                        }
                    }
                }
            }
        }
        return pos;
    }

    public int getItemSize() {
        return mItemList.size();
    }

    public boolean isEmpty() {
        return mItemList.isEmpty();
    }

    /**
     * Matches by reference to the same ChatMessage object, not by id. A row with no message yields
     * null, and null matches any other row without a message.
     */
    public boolean containsMessageItem(ChatViewItem item) {
        ChatMessage itemMsg = item.getChatMessage();
        synchronized (mItemList) {
            for (ChatViewItem i : mItemList) {
                if (i.getChatMessage() == itemMsg) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A separator is added only after a MESSAGE or FILE row, never before the first row. The
     * separator carries the new item's timestamp, so it is dated to the new day.
     */
    public void addItem(ChatViewItem newItem) {
        synchronized (mItemList) {
            // we have an other day than the last item has, so we need a day separator
            if (!mItemList.isEmpty()) {
                Long newItemDate = newItem.getTimestamp();
                ChatViewItem lastItem = mItemList.get(mItemList.size() - 1);
                // Both timestamps are formatted as date plus year, so equal strings mean the same
                // calendar day. For example, 23:50 and 00:10 on the next day give different
                // strings and produce a separator.
                if ((lastItem.isMessage() || lastItem.isFile())
                        && !DateUtils.formatDateTime(MobileClientApp.getInstance(), lastItem.getTimestamp(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).equals(
                        DateUtils.formatDateTime(MobileClientApp.getInstance(), newItemDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR))) {
                    mItemList.add(new ChatViewItem(new Date(newItemDate)));
                }
            }

            mItemList.add(newItem);
        }
    }

    /**
     * The duplicate check looks only at index 0, because the loading marker is always inserted
     * there.
     */
    public void addItemLoading() {
        synchronized (mItemList) {
            // first check if its already added
            if (!isEmpty() && mItemList.get(0).isInfoLoading()) {
                ClientLog.e(LOG_TAG, "addItemLoading: already added");
                return;
            }

            mItemList.add(0, new ChatViewItem(ChatViewItem.Type.INFO_LOADING));
        }
    }

    /**
     * Removes every loading marker wherever it sits, using the iterator's remove inside the lock.
     */
    public void removeItemLoading() {
        synchronized (mItemList) {
            Iterator<ChatViewItem> iter = mItemList.iterator();
            while (iter.hasNext()) {
                if (iter.next().isInfoLoading()) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Returns false without adding when the last row is already a typing indicator. The new row is
     * stamped with the current time, so if the last message is from an earlier day, addItem puts a
     * date separator ahead of it.
     */
    public boolean addItemTyping() {
        // first check if existing
        synchronized (mItemList) {
            if (!isEmpty()) {
                ChatViewItem lastItem = mItemList.get(mItemList.size() - 1);
                if (lastItem.isChatstateTyping()){
                    return false;
                }
            }
        }

        addItem(new ChatViewItem(ChatViewItem.Type.CHATSTATE_TYPING));

        return true;
    }

    /**
     * Works like addItemTyping, but stores name on the row so getName() can return it.
     */
    public boolean addItemTypingWithName(String name) {
        // first check if existing
        synchronized (mItemList) {
            if (!isEmpty()) {
                ChatViewItem lastItem = mItemList.get(mItemList.size() - 1);
                if (lastItem.isChatstateTyping()) {
                    return false;
                }
            }
        }

        addItem(new ChatViewItem(ChatViewItem.Type.CHATSTATE_TYPING, name));

        return true;
    }

    /**
     * Removes all typing rows, not just the last one, and returns true if at least one was
     * removed.
     */
    public boolean removeItemTyping() {
        boolean removed = false;

        synchronized (mItemList) {
            Iterator<ChatViewItem> iter = mItemList.iterator();
            while (iter.hasNext()) {
                if (iter.next().isChatstateTyping()) {
                    iter.remove();
                    removed = true;
                }
            }
        }

        return removed;
    }

    /**
     * Returns false for an empty list or when the head is already INFO_END. Otherwise the end
     * marker goes to index 0, ahead of a loading marker if one is there.
     */
    public boolean addItemInfoEnd() {
        synchronized (mItemList) {
            // first check if its already added
            if (isEmpty() || mItemList.get(0).isInfoEnd()) {
                return false;
            }

            mItemList.add(0, new ChatViewItem(ChatViewItem.Type.INFO_END));
        }

        return true;
    }

    /**
     * Works on a reversed copy, so setRead runs outside the list lock. Calling getChatMessage on
     * separator or marker rows logs an error and returns null, and those rows are skipped.
     */
    public int updateSeen(long lastReadConfReceived) {
        int updated = 0;

        ArrayList<ChatViewItem> itemsCopy = new ArrayList<>(mItemList);
        Collections.reverse(itemsCopy); // newest items first
        for (ChatViewItem item : itemsCopy) {
            ChatMessage msg = item.getChatMessage();
            if ((msg != null) && msg.isSent()) {
                if (item.isRead()) {
                    // Stops at the first sent message already marked read, taking every older one
                    // as read. With sent messages at 10 (read), 20 and 30 and a confirmation at
                    // 25: 30 is skipped, 20 is marked, then the loop stops at 10 and returns 1.
                    return updated; // we are finished
                }

                if (msg.getTimestamp() <= lastReadConfReceived) {
                    item.setRead(true);
                    ++updated;
                }
            }
        }

        return updated;
    }
}
