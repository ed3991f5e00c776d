/*
 * Models a group event message (a member added or removed, or the group renamed) whose visible
 * text is built on demand from a mode string, the affected member's jabber id and a new name. The
 * type is fixed to GROUP_STATUS, the message never counts as unread, and write adds a status row
 * next to the base message row.
 */
package quatezo.android.datamodel;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity;

/**
 * mapped chat message entity to handle group status (added, removed, rename)
 */
public class ChatMessageGroupStatus
        extends ChatMessage
{
    private static final String LOG_TAG = ChatMessageGroupStatus.class.getSimpleName();
    private String mJid;
    private String mMode;
    private String mName;

    /**
     * getBody compares mode case-insensitively, and mode must not be null because equalsIgnoreCase
     * is called on it.
     */
    public ChatMessageGroupStatus(String id, String fromJabberId, String toJabberId, String jid, String mode, String name) {
        super(id, fromJabberId, toJabberId);
        setType(Type.GROUP_STATUS);
        mJid = jid;
        mMode = mode;
        mName = name;
    }

    @Override
    public String getBody() {

        // A rename shows the new name. Added and removed show the member's full name from the
        // address book, or the unknown-contact label when the jid is not found. For example, mode
        // "added" for a known contact gives the full name, a space and the localized added text.
        if (mMode.equalsIgnoreCase("NAMECHANGED")) {
            return MobileClientApp.getInstance().getString(R.string.chat_message_group_renamed_to) + " " + mName;
        }

        String name = MobileClientApp.getInstance().getString(R.string.contact_unknown);
        Contact contact = Data.getAddressBook().getContactByJabberId(mJid);
        if (contact != null) {
            name = contact.getFullName();
        }

        if (mMode.equalsIgnoreCase("ADDED")) {
            return name + " " + MobileClientApp.getInstance().getString(R.string.chat_message_group_added);
        } else
        if (mMode.equalsIgnoreCase("REMOVED")) {
            return name + " " + MobileClientApp.getInstance().getString(R.string.chat_message_group_removed);
        }
        else {
            // Any other mode is logged and returned unchanged as the body.
            ClientLog.e(LOG_TAG, "getBody: unknown mode=" + mMode);
            return mMode;
        }
    }

    public String getMode() {
        return mMode;
    }

    public String getJid() {
        return mJid;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "jid=" + mJid + " mode=" + mMode + " name=" + mName;
    }

    @Override
    protected void copyContent(ChatMessage chatMessage) {
        // The cast requires the argument to be a ChatMessageGroupStatus.
        ChatMessageGroupStatus chatMessageGroupStatus = (ChatMessageGroupStatus)chatMessage;
        super.copyContent(chatMessageGroupStatus);
        mJid = chatMessageGroupStatus.getJid();
        mMode = chatMessageGroupStatus.getMode();
        mName = chatMessageGroupStatus.getName();
    }

    @Override
    public void write() {
        // The base row is written first. The status row after it uses the same id; like the base
        // write, nothing is written when the database is null or closed.
        super.write();

        ClientLog.e(LOG_TAG, "write TODO");
        ChatDatabase db = Data.getChatDatabase();
        if (db == null || !db.isOpen()) {
            return;
        }
        ChatGroupStatusEntity chatGroupStatusEntity = new ChatGroupStatusEntity(this.mId, this.mJid
                , this.mMode, this.mName);
        db.chatGroupStatusDao().insert(chatGroupStatusEntity);
    }

    @Override
    public boolean canBeUnread() {
        // Always false, whatever the state, unlike the base rule that checks for RECEIVED.
        return false;
    }
}
