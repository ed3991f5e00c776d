/*
 * Abstract Room database that exposes one accessor per DAO. Databases.create builds the concrete
 * instance with Room.databaseBuilder.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.RoomDatabase;

public abstract class ChatDatabase extends RoomDatabase {
    public abstract ChatMessageDao chatMessageDao();
    public abstract ChatFileDao chatFileDao();
    public abstract ChatDao chatDao();
    public abstract ChatPeerDao chatPeerDao();
    public abstract ChatRoomDao chatRoomDao();
    public abstract ChatGroupStatusDao chatGroupStatusDao();
    public abstract ChatRoomMemberDao chatRoomMemberDao();
}
