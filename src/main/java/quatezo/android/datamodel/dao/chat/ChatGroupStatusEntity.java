/*
 * Room entity holding the group status details of one message; all four fields are set by the
 * constructor and only read through getters, which the DAO also uses to bind the insert.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

/**
 * The details of a group status message (who, what change, new name); the row shares its id with
 * its ChatMessageEntity and is deleted with it.
 */
@Entity(foreignKeys = @ForeignKey(entity = ChatMessageEntity.class, parentColumns = "id", childColumns = "id",
        onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.CASCADE))
public class ChatGroupStatusEntity {
    /**
     * id is the non-null primary key and also the foreign key to ChatMessageEntity.id, so one
     * message has at most one status row.
     */
    @PrimaryKey @NonNull private String id;
    private String jid;
    private String mode;
    private String name;

    public ChatGroupStatusEntity(@NonNull String id, String jid, String mode, String name) {
        this.id = id;
        this.jid = jid;
        this.mode = mode;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getJid() {
        return jid;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }
}
