/*
 * Room entity for a chat room row keyed by jabberId, with an optional name and a creation Date
 * that ChatRoomDao_Impl stores as a timestamp through Converters. When reading rows, the DAO
 * builds instances with the no-argument constructor and then the setters.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity
public class ChatRoomEntity {
    @PrimaryKey @NonNull private String jabberId;
    private String name;
    private Date created;

    @Ignore
    public ChatRoomEntity() {
        this.jabberId = "";
    }

    public ChatRoomEntity(@NonNull String _jabberId, String _name, Date _created) {
        this.jabberId = _jabberId;
        this.name = _name;
        this.created = _created;
    }

    @NonNull
    public String getJabberId() {
        return jabberId;
    }

    public void setJabberId(@NonNull String value) {
        this.jabberId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date value) {
        this.created = value;
    }
}
