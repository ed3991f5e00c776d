/*
 * Holds one chat message in memory and stores it as a row through the chat database. The
 * constructors set sender, recipient, timestamp, type and state. Subclasses override getBody,
 * canBeUnread, copyContent and write to add their own data, and the file and group-status
 * subclasses call the base write first so the shared row exists. writeAsync and deleteAsync run
 * the same write or delete on an AsyncTask background thread.
 */
package quatezo.android.datamodel;

import android.os.AsyncTask;

import java.util.Date;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatMessageEntity;

/**
 * Represents a single chat message that can be sent to
 * another user.
 */
public class ChatMessage
{
    private static final String LOG_TAG = ChatMessage.class.getSimpleName();

    public enum State {
        LOCAL, // message has not yet sent
        SENT, // message sent, no delivery indication yet
        SEND_FAILED, // sent error, no delivery receipt received
        RECEIVED, // message received by a user
        ;

        /**
         * Matches names case-insensitively, so "sent" gives SENT, and any unmatched string falls
         * back to LOCAL. A null argument throws NullPointerException from equalsIgnoreCase.
         */
        public static State fromString(String str) {
            State ret = LOCAL;
            for (State val : values()) {
                if (str.equalsIgnoreCase(val.toString())) {
                    ret = val;
                    break;
                }
            }
            return ret;
        }
    }

    // may remain null
    String mId;

    private String mBody = "";
    private String mToJabberId;
    private String mFromJabberId;
    private long mTimestamp;
    private State mState;
    private Type mType;

    public enum Type {
        MESSAGE, GROUP_MESSAGE, GROUP_STATUS, FILE, GROUP_FILE, SUBSCRIBE_SENT, SUBSCRIBE_RECEIVED
    ;
        /**
         * Uses the same case-insensitive lookup as State.fromString but falls back to MESSAGE. For
         * example, "group_file" gives GROUP_FILE and an unknown name gives MESSAGE.
         */
        public static Type fromString(String str) {
            Type ret = MESSAGE;
            for (Type val : values()) {
                if (str.equalsIgnoreCase(val.toString())) {
                    ret = val;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * The state is derived from the recipient: a message addressed to the logged-in user's jabber
     * id starts as RECEIVED, and any other starts as SENT. toJabberId must not be null because
     * equals is called on it. The type starts as MESSAGE and the timestamp as the current time in
     * epoch milliseconds.
     */
    public ChatMessage(String id, String fromJabberId, String toJabberId) {
        mId = id;
        mFromJabberId = fromJabberId;
        mToJabberId = toJabberId;
        mTimestamp = new Date().getTime();
        mType = Type.MESSAGE;
        mState = toJabberId.equals(UserInfo.getJabberId()) ? State.RECEIVED : State.SENT;
    }

    public ChatMessage(String id, String fromJabberId, String toJabberId, String streamId) {
        mFromJabberId = "";
        mToJabberId = "";
    }

    /**
     * Leaves id and type null and both jabber ids empty, and the caller picks the state.
     */
    public ChatMessage (State state) {
        mFromJabberId = "";
        mToJabberId = "";
        mState = state;
        mTimestamp = new Date().getTime();
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp.getTime();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setToJabberId(String jabberId) {
        mToJabberId = jabberId;
    }

    public String getToJabberId() {
        return mToJabberId;
    }

    public void setFromJabberId(String jabberId) {
        mFromJabberId = jabberId;
    }

    public String getFromJabberId() {
        return mFromJabberId;
    }

    public boolean isReceived() {
        return mState == State.RECEIVED;
    }

    /**
     * True for every state other than RECEIVED, so LOCAL and SEND_FAILED messages count as sent
     * too.
     */
    public boolean isSent() {
        return !isReceived();
    }

    public boolean isSendFailed() {
        return mState == State.SEND_FAILED;
    }

    // group states and subscription confirms do not count as unread
    public boolean canBeUnread() {
        return isReceived() && mType != Type.GROUP_STATUS;
    }

    public boolean isSubscripeStatus() { return mType == Type.SUBSCRIBE_RECEIVED || mType == Type.SUBSCRIBE_SENT; }

    public boolean isLocal() {
        return mState == State.LOCAL;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId == null ? "" : mId;
    }

    public void setState(State state) {
        mState = state;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Masks the body for logging: the regex keeps at most the first two characters of each
        // line and replaces the rest with asterisks.
        String body = mBody.replaceAll("(.{0,2}).*","$1*****");
        return "id=" + mId + " body=" + body + " time=" + mTimestamp + " state=" + mState;
    }

    /**
     * Copies every field except the id, so a message keeps its own id while taking another
     * message's content. Subclass overrides cast the argument to their own type, so it must be the
     * same subtype as the receiver.
     */
    protected void copyContent(ChatMessage chatMessage) {
        mToJabberId = chatMessage.getToJabberId();
        mFromJabberId = chatMessage.getFromJabberId();
        mBody = chatMessage.getBody();
        mState = chatMessage.mState;
        mTimestamp = chatMessage.getTimestamp();
        mType = chatMessage.mType;
    }

    /**
     * The task keeps a reference to this message and reads its fields when it runs, so changes
     * made before then are what get written.
     */
    public void writeAsync() {
        WriteChatAsyncTask task = new WriteChatAsyncTask(this, false);
        task.execute();
    }

    public void deleteAsync() {
        WriteChatAsyncTask task = new WriteChatAsyncTask(this, true);
        task.execute();
    }

    private static class WriteChatAsyncTask extends AsyncTask<Void, Void, Boolean> {

        ChatMessage chatMessage;
        boolean isDelete;

        WriteChatAsyncTask (ChatMessage chatMessage, boolean isDelete) {
            this.chatMessage = chatMessage;
            this.isDelete = isDelete;
        }

        @Override
        protected synchronized Boolean doInBackground(Void... args) {

            if (isDelete) {
                chatMessage.delete();
            } else {
                chatMessage.write();
            }
            return true;
        }
    }



    /**
     * Builds a database entity from the current fields, sets the body on it separately, and
     * inserts it. When the database is missing or closed, it logs an error and returns, so the
     * message stays in memory only.
     */
    public void write() {
        ChatDatabase db = Data.getChatDatabase();
        if (db == null || !db.isOpen()) {
            ClientLog.e(LOG_TAG, "write: db null or not open");
            return;
        }
        ChatMessageEntity chatMessageEntity = new ChatMessageEntity(mId, mFromJabberId, mToJabberId,
                new Date(mTimestamp), mState, mType);
        chatMessageEntity.setBody(mBody);

        db.chatMessageDao().insert(chatMessageEntity);
    }

    /**
     * Builds the entity from the same fields as write, without the body, and passes it to the DAO
     * delete. It returns after logging when the database is missing or closed.
     */
    public void delete() {
        ChatDatabase db = Data.getChatDatabase();
        if (db == null || !db.isOpen()) {
            ClientLog.e(LOG_TAG, "delete: db null or not open");
            return;
        }
        ChatMessageEntity chatMessageEntity = new ChatMessageEntity(mId, mFromJabberId, mToJabberId,
                new Date(mTimestamp), mState, mType);
        db.chatMessageDao().delete(chatMessageEntity);
    }

}
