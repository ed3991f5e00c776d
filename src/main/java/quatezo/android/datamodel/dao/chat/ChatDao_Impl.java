/*
 * Implements ChatDao on top of a RoomDatabase. The constructor prepares one SQL statement each for
 * insert, delete, update and delete-all, and each statement binds ChatEntity fields by position.
 * Date fields are written as epoch milliseconds through Converters.toTimestamp and read back
 * through Converters.fromTimestamp. The pinned flag is written as 1 or 0. Each write runs inside
 * its own transaction, so a failing statement leaves no partial change.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quatezo.android.datamodel.dao.Converters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDao_Impl implements ChatDao {
    // Every statement and transaction in this class goes through this database.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ChatEntity> __insertionAdapterOfChatEntity;

    private final EntityDeletionOrUpdateAdapter<ChatEntity> __deletionAdapterOfChatEntity;

    private final EntityDeletionOrUpdateAdapter<ChatEntity> __updateAdapterOfChatEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ChatDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfChatEntity = new EntityInsertionAdapter<ChatEntity>(__db) {
            @Override
            public String createQuery() {
                // Bind positions 1 to 5 in bind() must follow this column order. OR REPLACE makes
                // a conflicting row get overwritten instead of the insert failing.
                return "INSERT OR REPLACE INTO `ChatEntity`(`jabberId`,`lastreadconfirmationsent`,`lastreadconfirmationreceived`,`notificationdismissed`,`ispinned`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
                // A null jabberId goes through bindNull, so bindString is never given null.
                if (value.getJabberId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getJabberId());
                }

                final Long _tmp;
                // A null Date binds SQL NULL. Otherwise it binds milliseconds, for example a Date
                // at 1000 ms binds 1000.
                _tmp = Converters.toTimestamp(value.getLastReadConfirmationSent());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, _tmp);
                }

                final Long _tmp_1;
                _tmp_1 = Converters.toTimestamp(value.getLastReadConfirmationReceived());
                if (_tmp_1 == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp_1);
                }

                final Long _tmp_2;
                _tmp_2 = Converters.toTimestamp(value.getNotificationDismissed());
                if (_tmp_2 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp_2);
                }
                final int _tmp_3;
                // SQLite has no boolean type, so true is stored as 1 and false as 0.
                _tmp_3 = value.isPinned() ? 1 : 0;
                stmt.bindLong(5, _tmp_3);
            }
        };
        this.__deletionAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<ChatEntity>(__db) {
            @Override
            public String createQuery() {
                // Rows are matched by jabberId alone, and the other fields of the entity are
                // ignored.
                return "DELETE FROM `ChatEntity` WHERE `jabberId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
                if (value.getJabberId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getJabberId());
                }
            }
        };
        this.__updateAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<ChatEntity>(__db) {
            @Override
            public String createQuery() {
                // Position 6 repeats jabberId for the WHERE clause, so the row updated is the one
                // whose key equals the entity's current jabberId. OR ABORT makes a constraint
                // conflict fail the statement.
                return "UPDATE OR ABORT `ChatEntity` SET `jabberId` = ?,`lastreadconfirmationsent` = ?,`lastreadconfirmationreceived` = ?,`notificationdismissed` = ?,`ispinned` = ? WHERE `jabberId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
                if (value.getJabberId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getJabberId());
                }

                final Long _tmp;
                _tmp = Converters.toTimestamp(value.getLastReadConfirmationSent());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, _tmp);
                }

                final Long _tmp_1;
                _tmp_1 = Converters.toTimestamp(value.getLastReadConfirmationReceived());
                if (_tmp_1 == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, _tmp_1);
                }

                final Long _tmp_2;
                _tmp_2 = Converters.toTimestamp(value.getNotificationDismissed());
                if (_tmp_2 == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp_2);
                }
                final int _tmp_3;
                _tmp_3 = value.isPinned() ? 1 : 0;
                stmt.bindLong(5, _tmp_3);
                // Binds the key for the WHERE clause after the five SET values.
                if (value.getJabberId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getJabberId());
                }
            }
        };
        // One compiled statement is shared between calls: acquire borrows it and release returns
        // it.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM ChatEntity";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<ChatEntity> chatEntities) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls back. In
        // insertAll, a failure on any entity undoes all of the list's earlier inserts.
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatEntity.insert(chatEntities);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(final ChatEntity chatEntity) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatEntity.insert(chatEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final ChatEntity chatEntity) {
        __db.beginTransaction();
        try {
            __deletionAdapterOfChatEntity.handle(chatEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final ChatEntity chatEntity) {
        __db.beginTransaction();
        try {
            __updateAdapterOfChatEntity.handle(chatEntity);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is taken before the transaction and released in finally after
        // endTransaction, so it is returned even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<ChatEntity> getAll() {
        final String _sql = "SELECT * FROM ChatEntity";
        // The query takes no bind arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indices are looked up once, before the loop. A missing column throws here,
            // before any row is read.
            final int _cursorIndexOfJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "jabberId");
            final int _cursorIndexOfLastReadConfirmationSent = CursorUtil.getColumnIndexOrThrow(_cursor, "lastreadconfirmationsent");
            final int _cursorIndexOfLastReadConfirmationReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "lastreadconfirmationreceived");
            final int _cursorIndexOfNotificationDismissed = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationdismissed");
            final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "ispinned");
            final List<ChatEntity> _result = new ArrayList<ChatEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatEntity _item;
                _item = new ChatEntity();
                final String _tmpJabberId;
                _tmpJabberId = _cursor.getString(_cursorIndexOfJabberId);
                _item.setJabberId(_tmpJabberId);
                final Date _tmpLastReadConfirmationSent;
                final Long _tmp;
                // Without the isNull check, a NULL column would be read as a number and converted
                // to a Date instead of staying null.
                if (_cursor.isNull(_cursorIndexOfLastReadConfirmationSent)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfLastReadConfirmationSent);
                }
                _tmpLastReadConfirmationSent = Converters.fromTimestamp(_tmp);
                _item.setLastReadConfirmationSent(_tmpLastReadConfirmationSent);
                final Date _tmpLastReadConfirmationReceived;
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfLastReadConfirmationReceived)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getLong(_cursorIndexOfLastReadConfirmationReceived);
                }
                _tmpLastReadConfirmationReceived = Converters.fromTimestamp(_tmp_1);
                _item.setLastReadConfirmationReceived(_tmpLastReadConfirmationReceived);
                final Date _tmpNotificationDismissed;
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfNotificationDismissed)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getLong(_cursorIndexOfNotificationDismissed);
                }
                _tmpNotificationDismissed = Converters.fromTimestamp(_tmp_2);
                _item.setNotificationDismissed(_tmpNotificationDismissed);
                final boolean _tmpIsPinned;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsPinned);
                // Any nonzero value counts as pinned.
                _tmpIsPinned = _tmp_3 != 0;
                _item.setPinned(_tmpIsPinned);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even if reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }
}
