/*
 * Chat message that stands for a contact invitation sent or received. Its text comes from a string
 * resource chosen by type, and only a received invitation counts as unread.
 */
package quatezo.android.datamodel;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;

/**
 * simple chat message with subscription confirmations
 */
public class ChatMessageSubscriptionStatus
extends ChatMessage
{
    private static final String LOG_TAG = ChatMessageSubscriptionStatus.class.getSimpleName();

    /**
     * type should be SUBSCRIBE_SENT or SUBSCRIBE_RECEIVED; any other value makes getBody log an
     * error and return an empty string.
     */
    ChatMessageSubscriptionStatus(String id, String fromJabberId, String toJabberId, Type type) {
        super(id, fromJabberId, toJabberId);
        setType(type);
    }

    @Override
    public String getBody() {
        int resId;
        switch (getType()) {
            case SUBSCRIBE_RECEIVED:
                resId = R.string.chat_message_invite_received;
                break;
            case SUBSCRIBE_SENT:
                resId = R.string.chat_message_invite_sent;
                break;
            default:
                ClientLog.e(LOG_TAG, "getBody: unknown type " + getType());
                return "";
        }
        return MobileClientApp.getInstance().getString(resId);
    }

    @Override
    public boolean canBeUnread() {
        // Sent invitations never count as unread, whatever their state.
        return getType() == Type.SUBSCRIBE_RECEIVED;
    }
}
