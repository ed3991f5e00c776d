/*
 * Keeps the peer list as a map from jabber id to ChatPeer, plus a separate set of online jabber
 * ids. The set is not tied to the map, so a jid can be online without being a peer. Changing calls
 * notify Data.onChatPeersChanged, but add, addSubscription and setOffline skip the notification
 * when nothing changes. merge reconciles the list with a freshly received one, and read and write
 * load and replace the stored peer rows.
 */
package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatPeerEntity;

/**
 * Represents a list of chat peers.
 * This can be used to populate the chat "friend list" or as group members while chatting.
 */
public class ChatPeers {
    private static final String LOG_TAG = ChatPeers.class.getSimpleName();
    private HashMap<String, ChatPeer> mChatPeers;
    private HashSet<String> mOnlineMap;

    public ChatPeers() {
        ClientLog.v(LOG_TAG, "ChatPeers constructor");

        mOnlineMap = new HashSet<String>();
        mChatPeers = new HashMap<String, ChatPeer>();
    }

    /**
     * A jid already present keeps its current state, and a new one enters with state GROUP.
     */
    public void add(String jid) {
        ClientLog.v(LOG_TAG, "add: jabberId=" + jid);
        if (mChatPeers.containsKey(jid)) {
            return;
        }

        ChatPeer chatPeer = new ChatPeer(jid);
        mChatPeers.put(jid, chatPeer);

        Data.onChatPeersChanged();
    }

    public enum SubscriptionState
    {
        GROUP,
        SUBSCRIBE_SENT,
        SUBSCRIBE_RECEIVED,
        SUBSCRIBED,
        UNSUBSCRIBE_SENT,
        UNSUBSCRIBE_RECEIVED,
        UNSUBSCRIBED,
        ;

        public static SubscriptionState fromString(String str) {
            SubscriptionState ret = GROUP;
            for (SubscriptionState val : values()) {
                if (str.equalsIgnoreCase(val.toString())) {
                    ret = val;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Setting the state a peer already has does nothing and sends no notification. UNSUBSCRIBED
     * removes a known peer, but an unknown jid is inserted with whatever state is given,
     * UNSUBSCRIBED included. For example, a jid at SUBSCRIBE_SENT moved to SUBSCRIBED is updated
     * in place, and a later UNSUBSCRIBED removes it.
     */
    public void addSubscription(String jid, ChatPeers.SubscriptionState subscriptionState) {

        if (mChatPeers.containsKey(jid)) {
            if (mChatPeers.get(jid).getSubscriptionState() == subscriptionState) {
                return;
            }

            if (subscriptionState == SubscriptionState.UNSUBSCRIBED) {
                // unsubscribe means remove from peer list
                mChatPeers.remove(jid);
            } else {
                mChatPeers.get(jid).setSubscriptionState(subscriptionState);
            }
        } else {
            ChatPeer chatPeer = new ChatPeer(jid, subscriptionState);
            mChatPeers.put(jid, chatPeer);
        }
        Data.onChatPeersChanged();
    }

    public boolean contains(String peerId) {
        return mChatPeers.containsKey(peerId);
    }

    // subscribe received/sent have no group associated
    boolean hasSharedGroup(String jid) {
        if (mChatPeers.containsKey(jid)) {
            return mChatPeers.get(jid).hasSharedGroup();
        }
        return false;
    }

    /**
     * Both list methods return new lists, so callers may change them without touching the map. The
     * ChatPeer objects in getList are the same instances.
     */
    public ArrayList<String> getAsList() {
        return new ArrayList<>(mChatPeers.keySet());
    }

    public ArrayList<ChatPeer> getList() {
        return new ArrayList<ChatPeer>(mChatPeers.values());
    }

    /**
     * Results follow HashMap iteration order, which is not defined.
     */
    public ArrayList<ChatPeer> getBySubscriptionState(List<SubscriptionState> states) {
        ArrayList<ChatPeer> chatPeers = new ArrayList<>();
        for (ChatPeer chatPeer : mChatPeers.values()) {
            if (states.contains(chatPeer.getSubscriptionState())) {
                chatPeers.add(chatPeer);
            }
        }
        return chatPeers;
    }


    public ChatPeer getByJabberId(String jabberId) {
        if (mChatPeers.containsKey(jabberId)) {
            return mChatPeers.get(jabberId);
        }
        return null;
    }

    /**
     * Adds the jid even when it is not a peer, and it notifies even if the jid was already online.
     */
    public void setOnline(String jabberId) {
        ClientLog.v(LOG_TAG, "setOnline: " + jabberId);
        mOnlineMap.add(jabberId);
        Data.onChatPeersChanged();
    }

    public void setOffline(String jabberId) {
        ClientLog.v(LOG_TAG, "setOffline: " + jabberId);
        if (mOnlineMap.contains(jabberId)) {
            mOnlineMap.remove(jabberId);
        } else {
            return;
        }
        Data.onChatPeersChanged();
    }

    public boolean isOnline(String jabberId) {
        boolean ret = mOnlineMap.contains(jabberId);
        ClientLog.v(LOG_TAG, "isOnline: " + jabberId + " result=" + ret);
        return ret;
    }

    boolean isSubscribed(String jid) {
        return mChatPeers.containsKey(jid) && mChatPeers.get(jid).getSubscriptionState() == SubscriptionState.SUBSCRIBED;
    }

    /**
     * A jid not in the map reports UNSUBSCRIBED, the same as a removed peer.
     */
    public SubscriptionState getSubscriptionState(String jid) {
        if (mChatPeers.containsKey(jid)) {
            ChatPeer chatPeer = mChatPeers.get(jid);
            return chatPeer.getSubscriptionState();
        } else {
            return SubscriptionState.UNSUBSCRIBED;
        }
    }

    /**
     * The removal list is a snapshot of current jids taken before new peers are added. New jids
     * take the incoming ChatPeer object and its online flag, while known jids keep their own
     * state. For example, with current a(SUBSCRIBED), b(SUBSCRIBE_SENT), c(SUBSCRIBE_RECEIVED),
     * e(GROUP) and new a, d: d is added, a and b stay, c turns UNSUBSCRIBED but stays, and e is
     * removed with its online entry.
     */
    public void merge(ChatPeers newPeers) {
        ClientLog.i(LOG_TAG, "merge: current=" + mChatPeers.size() + " new=" + newPeers.mChatPeers.size());
        ArrayList<String> removePeers = getAsList();
        for (ChatPeer c : newPeers.getList()) {
            String jid = c.getJabberId();
            if (getByJabberId(jid) == null) {
                mChatPeers.put(jid, c);
                if (newPeers.isOnline(jid)) {
                    mOnlineMap.add(jid);
                }
            } else {
                // peer exists, keep it and remove from list of to-be-removed peers
                removePeers.remove(jid);
            }
        }

        // clean up removed peers
        // delete only, if not received or sent
        for (String jid : removePeers) {
            ChatPeer chatPeer = getByJabberId(jid);
            if (chatPeer != null) {
                if (chatPeer.getSubscriptionState() == SubscriptionState.SUBSCRIBE_RECEIVED) {
                    // unsubscribe immediately
                    chatPeer.setSubscriptionState(SubscriptionState.UNSUBSCRIBED);
                } else if (!chatPeer.isSubscripePending()) {
                    ClientLog.i(LOG_TAG, "merge: remove " + jid);
                    mChatPeers.remove(jid);
                    mOnlineMap.remove(jid);
                    // Lets the chats refresh the subscription messages of the removed jid.
                    Data.getChats().updateSubscriptionMessages(jid);
                }
            }
        }

        // Notifies even when the merge changed nothing.
        Data.onChatPeersChanged();
    }

    /**
     * Replays each stored row through addSubscription, so the same no-op and removal rules apply
     * and each change notifies. Rows are merged into existing entries rather than replacing them.
     */
    public void read() {
        ChatDatabase db = Data.getChatDatabase();
        List<ChatPeerEntity> entities = db.chatPeerDao().getAll();
        for (ChatPeerEntity chatPeerEntity : entities) {
            addSubscription(chatPeerEntity.getJabberId(), chatPeerEntity.getSubscriptionState());
        }
    }

    public void write() {
        ChatDatabase db = Data.getChatDatabase();

        List<ChatPeerEntity> chatPeerEntities = new ArrayList<>();
        for (ChatPeer chatPeer : mChatPeers.values()) {
            ChatPeerEntity chatPeerEntity = new ChatPeerEntity(chatPeer.getJabberId(), chatPeer.getSubscriptionState());
            chatPeerEntities.add(chatPeerEntity);
        }
        // Deleting all rows before inserting makes the table mirror the map exactly; the online
        // set is not stored.
        db.chatPeerDao().deleteAll();
        db.chatPeerDao().insertAll(chatPeerEntities);
    }
}
