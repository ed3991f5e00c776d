/*
 * Holds one peer's jabber id and subscription state for the peer list and writes it as a single
 * peer row.
 */
package quatezo.android.datamodel;

import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatPeerEntity;

/**
 * Represents a single chat peer that can
 * participate in conversations or group chats.
 */
public class ChatPeer
{
    private static final String LOG_TAG = "ChatPeer";
    private String mJabberId;

    public ChatPeers.SubscriptionState mSubscriptionState;

    ChatPeer(String jabberId, ChatPeers.SubscriptionState subscriptionState) {
        init(jabberId);
        mSubscriptionState = subscriptionState;
    }

    ChatPeer(String jabberId) {
        init(jabberId);
        mSubscriptionState = ChatPeers.SubscriptionState.GROUP;
    }

    /**
     * Sets UNSUBSCRIBED as a default, and both constructors overwrite it. The one-argument form
     * uses GROUP, which ChatPeers.add relies on for peers known through a shared group.
     */
    private void init (String jabberId) {
        mJabberId = jabberId;
        mSubscriptionState = ChatPeers.SubscriptionState.UNSUBSCRIBED;
    }

    void setSubscriptionState(ChatPeers.SubscriptionState state) {
        mSubscriptionState = state;
    }

    ChatPeers.SubscriptionState getSubscriptionState() {
        return mSubscriptionState;
    }

    /**
     * True while an invitation is open in either direction; ChatPeers.merge uses this to keep such
     * peers.
     */
    boolean isSubscripePending() {
        return mSubscriptionState == ChatPeers.SubscriptionState.SUBSCRIBE_RECEIVED || mSubscriptionState == ChatPeers.SubscriptionState.SUBSCRIBE_SENT;
    }

    boolean hasSharedGroup() {
        return mSubscriptionState == ChatPeers.SubscriptionState.GROUP;
    }

    protected String getJabberId() {
        return mJabberId;
    }

    public void write() {
        ChatDatabase db = Data.getChatDatabase();
        // Inserts just this peer's row, whereas ChatPeers.write replaces the whole table.
        ChatPeerEntity chatPeerEntity = new ChatPeerEntity(mJabberId, mSubscriptionState);
        db.chatPeerDao().insert(chatPeerEntity);
    }
}
