/*
 * Declares the Room data-access operations for chat room membership rows; ChatRoomMemberDao_Impl
 * implements them. Both insert methods use REPLACE, so writing a member whose room and user pair
 * already exists overwrites its role instead of failing.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ChatRoomMemberDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ChatRoomMemberEntity> chatRoomMemberEntity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ChatRoomMemberEntity chatRoomMemberEntity);

    @Delete
    void delete(ChatMessageEntity chatMessageEntity);

    @Delete
    void deleteList(List<ChatRoomMemberEntity> chatRoomMemberEntityList);

    @Update
    void update(ChatMessageEntity chatMessageEntity);

    @Query("SELECT * FROM ChatRoomMemberEntity")
    List<ChatRoomMemberEntity> getAll();

    /**
     * Returns every member of one room; a room with no stored members gives an empty list.
     */
    @Query("SELECT * FROM ChatRoomMemberEntity WHERE room_jabberid = :roomJabberId")
    List<ChatRoomMemberEntity> getForRoomJabberId(String roomJabberId);
}
