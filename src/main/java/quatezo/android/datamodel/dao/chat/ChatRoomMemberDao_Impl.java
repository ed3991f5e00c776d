/*
 * Implements ChatRoomMemberDao on a RoomDatabase, building its statement adapters once in the
 * constructor and reusing them from each method. Each write runs inside a transaction that commits
 * only when setTransactionSuccessful is reached, so a failure partway through a list rolls back
 * the whole call. Member rows are keyed by the pair of room and user jabberIds. Their role is
 * turned into a string through Converters on write and back on read. delete and update bind a
 * ChatMessageEntity and act on the ChatMessageEntity table by id, while the inserts and deleteList
 * act on the member table.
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

import quatezo.android.datamodel.dao.Converters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatRoomMemberDao_Impl implements ChatRoomMemberDao {
    // Database shared by all adapters and queries; it also opens and ends the transaction in each
    // write method.
    private final RoomDatabase db;
    // Shared by insert and insertAll. REPLACE removes any row with the same room and user pair
    // before inserting, which is how a changed role gets stored.
    private final EntityInsertionAdapter insertionAdapter;
    // Deletes a ChatMessageEntity row by its id; only delete uses it.
    private final EntityDeletionOrUpdateAdapter chatMessageDeletionAdapter;
    // Deletes member rows by the composite key; only deleteList uses it.
    private final EntityDeletionOrUpdateAdapter memberDeletionAdapter;
    // Rewrites every column of a ChatMessageEntity row matched by id; only update uses it.
    private final EntityDeletionOrUpdateAdapter chatMessageUpdateAdapter;

    public ChatRoomMemberDao_Impl(RoomDatabase roomDatabase) {
        this.db = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<ChatRoomMemberEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatRoomMemberEntity chatRoomMemberEntity) {
                if (chatRoomMemberEntity.getRoomJabberId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatRoomMemberEntity.getRoomJabberId());
                }
                if (chatRoomMemberEntity.getUserJabberId() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, chatRoomMemberEntity.getUserJabberId());
                }
                // The role enum is stored as the string from Converters.fromRole; a null result
                // leaves the column NULL.
                String roleToString = Converters.fromRole(chatRoomMemberEntity.getRole());
                if (roleToString == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, roleToString);
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ChatRoomMemberEntity`(`room_jabberid`,`user_jabberid`,`role`) VALUES (?,?,?)";
            }
        };
        this.chatMessageDeletionAdapter = new EntityDeletionOrUpdateAdapter<ChatMessageEntity>(roomDatabase) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatMessageEntity chatMessageEntity) {
                // Only id is bound, since the DELETE matches on that column alone.
                if (chatMessageEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatMessageEntity.getId());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM `ChatMessageEntity` WHERE `id` = ?";
            }
        };
        this.memberDeletionAdapter = new EntityDeletionOrUpdateAdapter<ChatRoomMemberEntity>(roomDatabase) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatRoomMemberEntity chatRoomMemberEntity) {
                // Both parts of the composite key are bound, room first and then user, matching
                // the order of the WHERE clause; role is ignored.
                if (chatRoomMemberEntity.getRoomJabberId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatRoomMemberEntity.getRoomJabberId());
                }
                if (chatRoomMemberEntity.getUserJabberId() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, chatRoomMemberEntity.getUserJabberId());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM `ChatRoomMemberEntity` WHERE `room_jabberid` = ? AND `user_jabberid` = ?";
            }
        };
        this.chatMessageUpdateAdapter = new EntityDeletionOrUpdateAdapter<ChatMessageEntity>(roomDatabase) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement supportSQLiteStatement, ChatMessageEntity chatMessageEntity) {
                if (chatMessageEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, chatMessageEntity.getId());
                }
                if (chatMessageEntity.getFrom() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, chatMessageEntity.getFrom());
                }
                if (chatMessageEntity.getTo() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, chatMessageEntity.getTo());
                }
                // The timestamp and the two enum fields go through Converters, and each binds SQL
                // NULL when its converter returns null.
                Long dateToTimestamp = Converters.toTimestamp(chatMessageEntity.getTimestamp());
                if (dateToTimestamp == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindLong(4, dateToTimestamp.longValue());
                }
                String enumToString = Converters.fromChatMessageState(chatMessageEntity.getState());
                if (enumToString == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, enumToString);
                }
                String enumToString2 = Converters.fromChatMessageType(chatMessageEntity.getType());
                if (enumToString2 == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, enumToString2);
                }
                if (chatMessageEntity.getBody() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, chatMessageEntity.getBody());
                }
                // Parameter 8 is the WHERE key, taken from the same id as parameter 1, so the SET
                // leaves the id unchanged and a message whose id matches no row is left untouched.
                if (chatMessageEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, chatMessageEntity.getId());
                }
            }

            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "UPDATE OR ABORT `ChatMessageEntity` SET `id` = ?,`_from` = ?,`_to` = ?,`timestamp` = ?,`state` = ?,`type` = ?,`body` = ? WHERE `id` = ?";
            }
        };
    }

    @Override
    public void insertAll(final List<ChatRoomMemberEntity> chatRoomMemberEntity) {
        // All members are written in one transaction. An exception on any row skips
        // setTransactionSuccessful, so endTransaction rolls back the rows already written by this
        // call.
        this.db.beginTransaction();
        try {
            this.insertionAdapter.insert(chatRoomMemberEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void insert(final ChatRoomMemberEntity chatRoomMemberEntity) {
        this.db.beginTransaction();
        try {
            // Uses the same REPLACE adapter as insertAll, so a single insert also overwrites an
            // existing room and user pair.
            this.insertionAdapter.insert(chatRoomMemberEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(final ChatMessageEntity chatMessageEntity) {
        this.db.beginTransaction();
        try {
            // The deleted-row count returned by handle is discarded.
            this.chatMessageDeletionAdapter.handle(chatMessageEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteList(final List<ChatRoomMemberEntity> chatRoomMemberEntityList) {
        this.db.beginTransaction();
        try {
            // handleMultiple runs the shared DELETE once per element and sums the counts, and that
            // total is discarded here. An empty list deletes nothing but still opens and commits a
            // transaction.
            this.memberDeletionAdapter.handleMultiple(chatRoomMemberEntityList);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(final ChatMessageEntity chatMessageEntity) {
        this.db.beginTransaction();
        try {
            // Runs against the ChatMessageEntity table; the affected-row count is dropped.
            this.chatMessageUpdateAdapter.handle(chatMessageEntity);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<ChatRoomMemberEntity> getAll() {
        // Pooled query with zero arguments, released in finally together with the cursor.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM ChatRoomMemberEntity", 0);
        Cursor query = DBUtil.query(this.db, acquire, false);
        try {
            // Indexes are resolved by name once per query and throw if a column is absent, so
            // SELECT * column order does not matter.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "room_jabberid");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "user_jabberid");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "role");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                ChatRoomMemberEntity chatRoomMemberEntity = new ChatRoomMemberEntity();
                chatRoomMemberEntity.setRoomJabberId(query.getString(columnIndexOrThrow));
                chatRoomMemberEntity.setUserJabberId(query.getString(columnIndexOrThrow2));
                // The stored string is mapped back through Converters.toRole, the reverse of the
                // fromRole call used when binding.
                chatRoomMemberEntity.setRole(Converters.toRole(query.getString(columnIndexOrThrow3)));
                arrayList.add(chatRoomMemberEntity);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

    @Override
    public List<ChatRoomMemberEntity> getForRoomJabberId(final String roomJabberId) {
        // One-argument pooled query. A null roomJabberId binds NULL, and since a comparison with
        // NULL is never true in SQL, the result is then an empty list.
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM ChatRoomMemberEntity WHERE room_jabberid = ?", 1);
        if (roomJabberId == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, roomJabberId);
        }
        Cursor query = DBUtil.query(this.db, acquire, false);
        try {
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "room_jabberid");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "user_jabberid");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "role");
            // Rows are read exactly as in getAll; for example, a room with three stored members
            // yields a list of three entities.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                ChatRoomMemberEntity chatRoomMemberEntity = new ChatRoomMemberEntity();
                chatRoomMemberEntity.setRoomJabberId(query.getString(columnIndexOrThrow));
                chatRoomMemberEntity.setUserJabberId(query.getString(columnIndexOrThrow2));
                chatRoomMemberEntity.setRole(Converters.toRole(query.getString(columnIndexOrThrow3)));
                arrayList.add(chatRoomMemberEntity);
            }
            return arrayList;
        } finally {
            query.close();
            acquire.release();
        }
    }

}
