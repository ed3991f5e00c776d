/*
 * Room DAO for chat messages: read all, insert with replace, and delete, each working on the whole
 * ChatMessageEntity keyed by id.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ChatMessageDao {
  /**
   * No ORDER BY, so callers must not rely on the order of the list; an empty table gives an empty
   * list.
   */
  @Query("SELECT * FROM ChatMessageEntity")
  List<ChatMessageEntity> getAll();

  /**
   * A message is written again on every change of its state, so an existing id is replaced. The
   * replace deletes the old row first, which cascades to its file or group status row; the
   * subclasses write those again after this insert.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(ChatMessageEntity chatMessage);

  /**
   * Deleting a message also deletes its file or group status row (ON DELETE CASCADE).
   */
  @Delete
  void delete(ChatMessageEntity chatMessage);
}
