/*
 * Room entity for one member of a chat room, keyed by the pair of room and user jabberIds, so a
 * user can appear once per room. Its nullable role is stored as a string by ChatRoomMemberDao_Impl
 * through Converters. The package-private constructor and setters let the DAO build instances from
 * cursor rows. Code outside the package can only use the public three-argument constructor.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import quatezo.android.datamodel.ChatRoom;

@Entity(primaryKeys = {"room_jabberid", "user_jabberid"})
public class ChatRoomMemberEntity {
    @NonNull
    @ColumnInfo(name = "room_jabberid")
    private String roomJabberId;
    @NonNull
    @ColumnInfo(name = "user_jabberid")
    private String userJabberId;
    private ChatRoom.Role role;

    // Sets both key fields non-null so the @NonNull keys hold until the DAO's setters fill them.
    ChatRoomMemberEntity() {
        this.roomJabberId = "";
        this.userJabberId = "";
    }

    public ChatRoomMemberEntity(@NonNull String _roomJabberId, @NonNull String _userJabberId, ChatRoom.Role _role) {
        this.roomJabberId = _roomJabberId;
        this.userJabberId = _userJabberId;
        this.role = _role;
    }

    @NonNull
    @ColumnInfo(name = "room_jabberid")
    public String getRoomJabberId() {
        return roomJabberId;
    }

    void setRoomJabberId(@NonNull String value) {
        this.roomJabberId = value;
    }

    @NonNull
    @ColumnInfo(name = "user_jabberid")
    public String getUserJabberId() {
        return userJabberId;
    }

    void setUserJabberId(@NonNull String value) {
        this.userJabberId = value;
    }

    public ChatRoom.Role getRole() {
        return role;
    }

    void setRole(ChatRoom.Role value) {
        this.role = value;
    }
}
