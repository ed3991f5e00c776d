/*
 * Implements ChatGroupStatusDao on a RoomDatabase: the constructor builds one insertion adapter
 * that binds the four entity fields, insert runs it inside a transaction, and getByMessageId reads
 * back at most one row through a pooled query. Both paths release what they acquire in finally
 * blocks.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatGroupStatusDao_Impl implements ChatGroupStatusDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ChatGroupStatusEntity> __insertionAdapterOfChatGroupStatusEntity;

    public ChatGroupStatusDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // OR ABORT makes an existing id an error: the statement fails, the transaction in insert
        // is never marked successful, endTransaction rolls it back and the exception reaches the
        // caller.
        this.__insertionAdapterOfChatGroupStatusEntity = new EntityInsertionAdapter<ChatGroupStatusEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `ChatGroupStatusEntity`(`id`,`jid`,`mode`,`name`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatGroupStatusEntity value) {
                // Parameters bind in the order id, jid, mode, name to match the column list; null
                // fields bind NULL.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getJid() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getJid());
                }
                if (value.getMode() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMode());
                }
                if (value.getName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getName());
                }
            }
        };
    }

    @Override
    public void insert(final ChatGroupStatusEntity chatGroupStatus) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatGroupStatusEntity.insert(chatGroupStatus);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public ChatGroupStatusEntity getByMessageId(final String id) {
        final String _sql = "SELECT * FROM ChatGroupStatusEntity WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null id binds NULL, and id = NULL matches no row in SQL, so the result is then null.
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are resolved before any row is read, so a missing column throws even
            // when no row matched.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfJid = CursorUtil.getColumnIndexOrThrow(_cursor, "jid");
            final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final ChatGroupStatusEntity _result;
            // No row gives null.
            if (_cursor.moveToFirst()) {
                // Only the first row is read; id is the primary key, so at most one row can match.
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfId);
                final String _tmpJid;
                _tmpJid = _cursor.getString(_cursorIndexOfJid);
                final String _tmpMode;
                _tmpMode = _cursor.getString(_cursorIndexOfMode);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result = new ChatGroupStatusEntity(_tmpId, _tmpJid, _tmpMode, _tmpName);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the statement goes back to the pool; both run even when
            // reading throws.
            _cursor.close();
            _statement.release();
        }
    }
}
