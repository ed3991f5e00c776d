/*
 * Room entity for the file part of a message. The constructor sets every field and there are no
 * setters, so changing a file means building a new instance and passing it to the DAO update;
 * contenttype and haspreview are the stored column names.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.PrimaryKey;

/**
 * The file of a file message; the row shares its id with its ChatMessageEntity and is deleted
 * with it.
 */
@Entity(foreignKeys = @ForeignKey(entity = ChatMessageEntity.class, parentColumns = "id", childColumns = "id",
        onDelete = ForeignKey.CASCADE, onUpdate = ForeignKey.CASCADE))
public class ChatFileEntity {
    /**
     * id is the non-null primary key and also the foreign key to ChatMessageEntity.id, so one
     * message has at most one file row and a change of the message id is carried over here.
     */
    @PrimaryKey @NonNull private String id;
    private String filename;
    private String key;
    @ColumnInfo(name = "contenttype") private String contentType;
    private long size;
    @ColumnInfo(name = "haspreview") private boolean hasPreview;

    public ChatFileEntity(@NonNull String id, String filename, String key, String contentType, long size, boolean hasPreview) {
        this.id = id;
        this.filename = filename;
        this.key = key;
        this.contentType = contentType;
        this.size = size;
        this.hasPreview = hasPreview;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getKey() {
        return key;
    }

    public String getContentType() {
        return contentType;
    }

    public long getSize() {
        return size;
    }

    public boolean hasPreview() {
        return hasPreview;
    }
}
