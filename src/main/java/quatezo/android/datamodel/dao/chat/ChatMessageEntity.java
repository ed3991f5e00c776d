/*
 * Room entity for one chat message, with each field in a column of the same name except from and
 * to, which are stored as _from and _to. The constructor sets every field but body, and setBody is
 * the only setter, so body is the one field that can change after construction.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import quatezo.android.datamodel.ChatMessage;

/**
 * One stored chat message, keyed by the message id. File and group status details live in
 * ChatFileEntity and ChatGroupStatusEntity rows of the same id.
 */
@Entity
public class ChatMessageEntity {
    @PrimaryKey @NonNull private String id;
    @ColumnInfo(name = "_from") private String from;
    @ColumnInfo(name = "_to") private String to;
    /**
     * Date, State and Type are not SQLite types; they are stored through the Converters methods
     * that ChatMessageDao_Impl calls.
     */
    private Date timestamp;
    private ChatMessage.State state;
    private ChatMessage.Type type;
    private String body;

    public ChatMessageEntity(@NonNull String id, String from, String to, Date timestamp, ChatMessage.State state, ChatMessage.Type type) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.timestamp = timestamp;
        this.state = state;
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public ChatMessage.State getState() {
        return state;
    }

    public ChatMessage.Type getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String value) {
        this.body = value;
    }
}
