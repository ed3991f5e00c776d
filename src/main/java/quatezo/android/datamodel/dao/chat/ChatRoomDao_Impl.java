/*
 * Stores and loads ChatRoomEntity rows, keyed by jabberId, through Room. The constructor builds
 * one statement adapter per write operation; each pairs its SQL text with a bind method that maps
 * entity getters onto positional parameters. Every public write method wraps its adapter call in a
 * transaction that commits only if setTransactionSuccessful is reached. getAll reads the whole
 * table back through a pooled query and a cursor, rebuilding entities with the no-argument
 * constructor and setters. The created Date is stored as a nullable long via Converters in both
 * directions, and null strings bind SQL NULL.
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
import java.util.List;

import quatezo.android.datamodel.dao.Converters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatRoomDao_Impl implements ChatRoomDao {
    // The database that every adapter and query runs against; it also owns the transactions opened
    // by each write method.
    private final RoomDatabase db;
    // Used only by insertAll; its ABORT conflict clause makes a duplicate jabberId throw rather
    // than overwrite the existing row.
    private final EntityInsertionAdapter insertionAdapter;
    // Used only by insert; REPLACE removes any existing row with the same jabberId before
    // inserting, so insert behaves as an upsert.
    private final EntityInsertionAdapter replaceInsertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;
    // Shared statement for deleteAll, acquired and released on each call so the compiled statement
    // can be reused.
    private final SharedSQLiteStatement deleteAllStatement;

    public ChatRoomDao_Impl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<ChatRoomEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatRoomEntity chatRoomEntity) {
                if (chatRoomEntity.getJabberId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatRoomEntity.getJabberId());
                }
                if (chatRoomEntity.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, chatRoomEntity.getName());
                }
                // created is stored as the long returned by Converters.toTimestamp; a null result
                // leaves the column NULL.
                Long dateToTimestamp = Converters.toTimestamp(chatRoomEntity.getCreated());
                if (dateToTimestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, dateToTimestamp.longValue());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "INSERT OR ABORT INTO `ChatRoomEntity`(`jabberId`,`name`,`created`) VALUES (?,?,?)";
            }
        };
        this.replaceInsertionAdapter = new EntityInsertionAdapter<ChatRoomEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatRoomEntity chatRoomEntity) {
                if (chatRoomEntity.getJabberId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatRoomEntity.getJabberId());
                }
                if (chatRoomEntity.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, chatRoomEntity.getName());
                }
                Long dateToTimestamp = Converters.toTimestamp(chatRoomEntity.getCreated());
                if (dateToTimestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, dateToTimestamp.longValue());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ChatRoomEntity`(`jabberId`,`name`,`created`) VALUES (?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<ChatRoomEntity>(roomDatabase) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatRoomEntity chatRoomEntity) {
                if (chatRoomEntity.getJabberId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatRoomEntity.getJabberId());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM `ChatRoomEntity` WHERE `jabberId` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<ChatRoomEntity>(roomDatabase) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatRoomEntity chatRoomEntity) {
                if (chatRoomEntity.getJabberId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatRoomEntity.getJabberId());
                }
                if (chatRoomEntity.getName() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, chatRoomEntity.getName());
                }
                Long dateToTimestamp = Converters.toTimestamp(chatRoomEntity.getCreated());
                if (dateToTimestamp == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindLong(3, dateToTimestamp.longValue());
                }
                // Parameter 4 is the WHERE key, read from the same getter as parameter 1. The row
                // is therefore found by the entity's current jabberId, and the SET writes that key
                // back unchanged. An entity whose jabberId matches no row updates nothing.
                if (chatRoomEntity.getJabberId() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, chatRoomEntity.getJabberId());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "UPDATE OR ABORT `ChatRoomEntity` SET `jabberId` = ?,`name` = ?,`created` = ? WHERE `jabberId` = ?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM ChatRoomEntity";
            }
        };
    }

    @Override // quatezo.android.datamodel.dao.chat.ChatRoomDao
    public void insertAll(final List<ChatRoomEntity> list) {
        // All rows are written in one transaction. If any insert throws, for example on a
        // duplicate jabberId under ABORT, setTransactionSuccessful is skipped and endTransaction
        // rolls back the rows this call already inserted.
        this.db.beginTransaction();
        try {
            this.insertionAdapter.insert(list);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // quatezo.android.datamodel.dao.chat.ChatRoomDao
    public void insert(final ChatRoomEntity chatRoomEntity) {
        this.db.beginTransaction();
        try {
            this.replaceInsertionAdapter.insert(chatRoomEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // quatezo.android.datamodel.dao.chat.ChatRoomDao
    public void delete(final ChatRoomEntity chatRoomEntity) {
        this.db.beginTransaction();
        try {
            // handle returns the number of rows deleted, which is discarded here, so deleting an
            // entity with no matching row raises no error.
            this.deletionAdapter.handle(chatRoomEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // quatezo.android.datamodel.dao.chat.ChatRoomDao
    public void update(final ChatRoomEntity chatRoomEntity) {
        this.db.beginTransaction();
        try {
            // The affected-row count from handle is dropped, so callers cannot tell whether any
            // row matched.
            this.updateAdapter.handle(chatRoomEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override // quatezo.android.datamodel.dao.chat.ChatRoomDao
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the shared pool even when execution throws.
        SupportSQLiteStatement acquire = this.deleteAllStatement.acquire();
        this.db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteAllStatement.release(acquire);
        }
    }

    @Override // quatezo.android.datamodel.dao.chat.ChatRoomDao
    public List<ChatRoomEntity> getAll() {
        // Pooled query with zero bound arguments; it is released in finally so the pool can reuse
        // it.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM ChatRoomEntity", 0);
        Cursor query = DBUtil.query(this.db, acquire, false);
        try {
            // Column indexes are looked up by name once, before the loop, and a missing column
            // throws, so the loop does not depend on the column order of SELECT *.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "jabberId");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "name");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "created");
            // The list is sized to the row count to avoid regrowth; an empty table yields an empty
            // list, never null.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                ChatRoomEntity chatRoomEntity = new ChatRoomEntity();
                chatRoomEntity.setJabberId(query.getString(columnIndexOrThrow));
                chatRoomEntity.setName(query.getString(columnIndexOrThrow2));
                // isNull is checked first because getLong cannot report NULL, so a NULL created
                // column reaches Converters.fromTimestamp as null.
                chatRoomEntity.setCreated(Converters.fromTimestamp(query.isNull(columnIndexOrThrow3) ? null : Long.valueOf(query.getLong(columnIndexOrThrow3))));
                arrayList.add(chatRoomEntity);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }
}
