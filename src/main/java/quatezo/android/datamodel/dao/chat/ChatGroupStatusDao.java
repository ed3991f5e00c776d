/*
 * Room DAO for group status rows, offering only a lookup and an insert; there is no update or
 * delete here, so a row is removed through the cascade from its message row.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface ChatGroupStatusDao {
  /**
   * id is the message id, since a status row shares its key with its message; returns null when
   * none exists.
   */
  @Query("SELECT * FROM ChatGroupStatusEntity WHERE id = :id")
  ChatGroupStatusEntity getByMessageId(String id);

  /**
   * Plain insert aborts on an id that already exists or on a message id with no message row.
   */
  @Insert
  void insert(ChatGroupStatusEntity chatGroupStatus);
}
