/*
 * Declares the Room reads and writes for ChatFileEntity rows, which are looked up by the id of the
 * message each file belongs to.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ChatFileDao {
  @Query("SELECT * FROM ChatFileEntity")
  List<ChatFileEntity> getAll();

  @Query("SELECT * FROM ChatFileEntity WHERE id = :id")
  ChatFileEntity getByMessageId(String id);

  /**
   * While foreign keys are on, inserting a file whose id has no ChatMessageEntity row fails.
   */
  @Insert
  void insert(ChatFileEntity chatFile);

  @Insert
  void insertAll(List<ChatFileEntity> chatFiles);

  @Update
  void update(ChatFileEntity chatFile);

  @Delete
  void delete(ChatFileEntity chatFile);
}
