package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import quatezo.android.datamodel.ChatPeers;

/**
 * The roster subscription state of one chat peer, keyed by its jabberId.
 */
@Entity(indices = {@Index(value = {"jabberId"}, unique = true)})
public class ChatPeerEntity {
    @PrimaryKey @NonNull private String jabberId;
    private ChatPeers.SubscriptionState subscriptionState;

    public ChatPeerEntity(@NonNull String jabberId, ChatPeers.SubscriptionState subscriptionState) {
        this.jabberId = jabberId;
        this.subscriptionState = subscriptionState;
    }

    @NonNull
    public String getJabberId() {
        return jabberId;
    }

    public ChatPeers.SubscriptionState getSubscriptionState() {
        return subscriptionState;
    }
}
