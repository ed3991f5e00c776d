/*
 * Implements ChatFileDao on a RoomDatabase. The constructor builds three adapters that turn a
 * ChatFileEntity into INSERT, DELETE and UPDATE parameters, and the two queries turn rows back
 * into entities through readRow. Insert and update share bindColumns, so one binding order serves
 * both column lists. Each write runs in its own transaction, and each read releases its cursor and
 * pooled statement in finally.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatFileDao_Impl implements ChatFileDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ChatFileEntity> __insertionAdapterOfChatFileEntity;

    private final EntityDeletionOrUpdateAdapter<ChatFileEntity> __deletionAdapterOfChatFileEntity;

    private final EntityDeletionOrUpdateAdapter<ChatFileEntity> __updateAdapterOfChatFileEntity;

    public ChatFileDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // OR ABORT makes an id that is already stored an error: the statement fails and the
        // exception reaches the caller of insert.
        this.__insertionAdapterOfChatFileEntity = new EntityInsertionAdapter<ChatFileEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `ChatFileEntity`(`id`,`filename`,`key`,`contenttype`,`size`,`haspreview`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatFileEntity value) {
                bindColumns(stmt, value);
            }
        };
        // Deletes by id only, so the other fields of the passed entity are ignored; an id that is
        // not stored changes nothing.
        this.__deletionAdapterOfChatFileEntity = new EntityDeletionOrUpdateAdapter<ChatFileEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `ChatFileEntity` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatFileEntity value) {
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }
        };
        // Rewrites all six columns of the row whose id matches, so every field of the entity,
        // stale or not, replaces the stored value.
        this.__updateAdapterOfChatFileEntity = new EntityDeletionOrUpdateAdapter<ChatFileEntity>(__db) {
            @Override
            public String createQuery() {
                // Parameter 7 is the key of the old row, bound from the same id.
                return "UPDATE OR ABORT `ChatFileEntity` SET `id` = ?,`filename` = ?,`key` = ?,`contenttype` = ?,`size` = ?,`haspreview` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatFileEntity value) {
                bindColumns(stmt, value);
                if (value.getId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getId());
                }
            }
        };
    }

    // Binds parameters 1 to 6 in the order of both the INSERT and the UPDATE column lists; null
    // text fields bind NULL explicitly.
    private static void bindColumns(SupportSQLiteStatement stmt, ChatFileEntity value) {
        if (value.getId() == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, value.getId());
        }
        if (value.getFilename() == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, value.getFilename());
        }
        if (value.getKey() == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, value.getKey());
        }
        if (value.getContentType() == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, value.getContentType());
        }
        // size is a primitive long, so it is always bound as a number.
        stmt.bindLong(5, value.getSize());
        // haspreview is stored as 1 or 0, never as NULL.
        stmt.bindLong(6, value.hasPreview() ? 1 : 0);
    }

    @Override
    public void insert(final ChatFileEntity chatFile) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatFileEntity.insert(chatFile);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // The whole list goes in one transaction: if any row aborts, for example on a duplicate id,
    // none of the list is kept. An empty list commits nothing.
    @Override
    public void insertAll(final List<ChatFileEntity> chatFiles) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatFileEntity.insert(chatFiles);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // An id with no stored row updates nothing and raises no error.
    @Override
    public void update(final ChatFileEntity chatFile) {
        __db.beginTransaction();
        try {
            __updateAdapterOfChatFileEntity.handle(chatFile);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final ChatFileEntity chatFile) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfChatFileEntity.handle(chatFile);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<ChatFileEntity> getAll() {
        final String _sql = "SELECT * FROM ChatFileEntity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // The list is presized to the row count, so an empty table gives an empty list, never
            // null. The query has no ORDER BY, so row order is not fixed.
            final List<ChatFileEntity> _result = new ArrayList<ChatFileEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(readRow(_cursor));
            }
            return _result;
        } finally {
            // The cursor is closed and the statement returned to the pool even if reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    // A null id binds NULL, and id = NULL is never true in SQL, so that lookup always returns
    // null.
    @Override
    public ChatFileEntity getByMessageId(final String id) {
        final String _sql = "SELECT * FROM ChatFileEntity WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // No row gives null.
            return _cursor.moveToFirst() ? readRow(_cursor) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Resolves the six column indexes by name and builds an entity from the current row; the
    // caller must already have moved the cursor onto a row, and a missing column throws.
    private static ChatFileEntity readRow(Cursor _cursor) {
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
        final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
        final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contenttype");
        final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
        final int _cursorIndexOfHasPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "haspreview");
        // Any nonzero haspreview reads as true, matching the 1 or 0 written by bindColumns.
        return new ChatFileEntity(_cursor.getString(_cursorIndexOfId), _cursor.getString(_cursorIndexOfFilename),
                _cursor.getString(_cursorIndexOfKey), _cursor.getString(_cursorIndexOfContentType),
                _cursor.getLong(_cursorIndexOfSize), _cursor.getInt(_cursorIndexOfHasPreview) != 0);
    }
}
