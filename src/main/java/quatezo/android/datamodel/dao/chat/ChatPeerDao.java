/*
 * Room DAO for the peer list; deleteAll followed by insertAll rebuilds the whole list, while
 * insert or insertAll alone keep the peers that are not in the call.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Peers are keyed by jabberId; inserts replace the stored state of a known peer.
 */
@Dao
public interface ChatPeerDao {
  @Query("SELECT * FROM ChatPeerEntity")
  List<ChatPeerEntity> getAll();

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insert(ChatPeerEntity chatPeer);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insertAll(List<ChatPeerEntity> chatPeers);

  @Query("DELETE FROM ChatPeerEntity")
  void deleteAll();
}
