/*
 * Declares the ChatEntity operations: read all, insert one or many, update, delete one or all.
 */
package quatezo.android.datamodel.dao.chat;

import java.util.List;

public interface ChatDao {
    List<ChatEntity> getAll();

    void insertAll(List<ChatEntity> chatEntities);

    void insert(ChatEntity chatEntity);

    void delete(ChatEntity chatEntity);

    void update(ChatEntity chatEntity);

    void deleteAll();
}
