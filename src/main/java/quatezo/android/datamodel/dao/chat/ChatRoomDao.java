package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Rooms are keyed by jabberId; insert replaces a known room, insertAll aborts on one.
 */
@Dao
public interface ChatRoomDao {
  @Insert
  void insertAll(List<ChatRoomEntity> chatRooms);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(ChatRoomEntity chatRoom);

  @Delete
  void delete(ChatRoomEntity chatRoom);

  @Update
  void update(ChatRoomEntity chatRoom);

  @Query("DELETE FROM ChatRoomEntity")
  void deleteAll();

  @Query("SELECT * FROM ChatRoomEntity")
  List<ChatRoomEntity> getAll();
}
