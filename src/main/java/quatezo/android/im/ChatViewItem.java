/*
 * Represents one row of a chat view: either a wrapped ChatMessage (plain, file, group status,
 * subscription status) or a marker with no message (typing, date separator, loading, end). The
 * constructor overload chosen sets the Type, and the is-methods read that Type. The typed getters
 * log an error on a Type mismatch but still return or cast the stored message. getTimestamp reads
 * the message time for MESSAGE and FILE rows and mDate for all others. The read flag is the only
 * state changed after construction.
 */
package quatezo.android.im;

import java.util.Date;

import quatezo.android.app.ClientLog;
import quatezo.android.datamodel.ChatMessage;
import quatezo.android.datamodel.ChatMessageFile;
import quatezo.android.datamodel.ChatMessageGroupStatus;
import quatezo.android.datamodel.ChatMessageSubscriptionStatus;
import quatezo.android.util.Utilities;

public class ChatViewItem {

    private final static String LOG_TAG = "ChatViewItem";

    public enum  Type {
        MESSAGE, FILE, GROUP_STATUS, SUBSCRIPTION_STATUS, CHATSTATE_TYPING, INFO_DATE, INFO_LOADING, INFO_END
    }

    /**
     * Never reassigned after construction; every type check reads this field.
     */
    private Type mType;
    private ChatMessage mChatMessage;

    /**
     * Set to the creation time by every constructor except the Date one, where it is the
     * separator's day.
     */
    private Date mDate;

    private boolean mIsRead;

    /**
     * Set only by the (Type, String) constructor; null otherwise.
     */
    private String mName;

    /**
     * Accepts any Type and leaves the message null. ChatView uses it for the typing, loading and
     * end markers.
     */
    public ChatViewItem(Type type) {
        mType = type;
        mDate = new Date();
    }

    public ChatViewItem(Type type, String name) {
        mType = type;
        mDate = new Date();
        mName = name;
    }

    public ChatViewItem(ChatMessage msg) {
        mType = Type.MESSAGE;
        mChatMessage = msg;
        mDate = new Date();
    }

    public ChatViewItem(ChatMessageFile msg) {
        mType = Type.FILE;
        mChatMessage = msg;
        mDate = new Date();
    }

    public ChatViewItem(ChatMessageGroupStatus msg) {
        mType = Type.GROUP_STATUS;
        mChatMessage = msg;
        mDate = new Date();
    }

    public ChatViewItem(ChatMessageSubscriptionStatus msg) {
        mType = Type.SUBSCRIPTION_STATUS;
        mChatMessage = msg;
        mDate = new Date();
    }

    /**
     * Only INFO_DATE rows get a caller-chosen date. If that date is null, getTimestamp falls back
     * to 0.
     */
    public ChatViewItem(Date date) {
        mType = Type.INFO_DATE;
        mDate = date;
    }

    public Type getType() {
        return mType;
    }

    public boolean isMessage() {
        return mType == Type.MESSAGE;
    }

    public boolean isFile() {
        return mType == Type.FILE;
    }

    /**
     * The && short-circuits, so the cast only runs for FILE rows.
     */
    public boolean isImage() {
        return (mType == Type.FILE) && ((ChatMessageFile) mChatMessage).isImage();
    }

    public boolean isVideo() {
        return (mType == Type.FILE) && ((ChatMessageFile) mChatMessage).isVideo();
    }

    public boolean isInfoLoading() {
        return mType == Type.INFO_LOADING;
    }

    public boolean isInfoEnd() {
        return mType == Type.INFO_END;
    }

    public boolean isInfoDate() {
        return mType == Type.INFO_DATE;
    }

    public boolean isGroupStatus() {
        return mType == Type.GROUP_STATUS;
    }

    public boolean isSubscriptionStatus() {
        return mType == Type.SUBSCRIPTION_STATUS;
    }

    public boolean isChatstateTyping() {
        return mType == Type.CHATSTATE_TYPING;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setRead(boolean read) {
        mIsRead = read;
    }

    /**
     * The log is only a warning: non-date rows still get a day string, built from their creation
     * time.
     */
    public String getLocalizedDateDelimiter() {
        if (mType != Type.INFO_DATE) {
            ClientLog.e(LOG_TAG, "getLocalizedDateDelimiter for none info_date type");
        }

        return Utilities.getRelativeTimeStringDay(mDate);
    }

    /**
     * Also logs for GROUP_STATUS and SUBSCRIPTION_STATUS rows, but returns their message anyway.
     * Marker rows return null.
     */
    public ChatMessage getChatMessage() {
        if ((mType != Type.MESSAGE) && (mType != Type.FILE)) {
            ClientLog.e(LOG_TAG, "getChatMessage for none message type");
        }
        return mChatMessage;
    }

    /**
     * The log does not stop the cast. Marker rows cast a null and return null.
     */
    public ChatMessageFile getChatMessageFile() {
        if (mType != Type.FILE) {
            ClientLog.e(LOG_TAG, "getChatMessageFile for none file type");
        }
        return (ChatMessageFile) mChatMessage;
    }

    public ChatMessageGroupStatus getChatMessageGroupStatus() {
        if (mType != Type.GROUP_STATUS) {
            ClientLog.e(LOG_TAG, "getChatMessageGroupStatus for none group status");
        }
        return (ChatMessageGroupStatus) mChatMessage;
    }

    public ChatMessageSubscriptionStatus getChatMessageSubscriptionStatus() {
        if (mType != Type.SUBSCRIPTION_STATUS) {
            ClientLog.e(LOG_TAG, "getChatMessageSubscriptionStatus for none subscription status");
        }
        return (ChatMessageSubscriptionStatus) mChatMessage;
    }

    /**
     * Message and file rows use the message's own time, not when the row was built. Other rows use
     * mDate, and a null mDate gives 0.
     */
    public long getTimestamp() {
        if ((mType == Type.MESSAGE) || (mType == Type.FILE)) {
            return mChatMessage.getTimestamp();
        }
        else if (mDate != null) {
            return mDate.getTime();
        }
        else {
            ClientLog.e(LOG_TAG, "getTimestamp without date");
            return 0;
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns an empty string rather than null for non-file rows.
     */
    public String getFileKey() {
        if (!isFile()) {
            return "";
        }

        return ((ChatMessageFile) mChatMessage).getKey();
    }

    public String getFileName() {
        if (!isFile()) {
            return "";
        }

        return ((ChatMessageFile) mChatMessage).getFileName();
    }
}
