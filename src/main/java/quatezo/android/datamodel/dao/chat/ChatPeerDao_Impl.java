/*
 * Implements ChatPeerDao on a RoomDatabase with an insertion adapter for one or many peers, a
 * shared prepared DELETE for clearing the table, and a query that maps rows back to
 * ChatPeerEntity. The subscription state is stored as the String that Converters gives for it and
 * is mapped back the same way on read. Each write runs in its own transaction.
 */
package quatezo.android.datamodel.dao.chat;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.datamodel.ChatPeers;
import quatezo.android.datamodel.dao.Converters;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatPeerDao_Impl implements ChatPeerDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ChatPeerEntity> __insertionAdapterOfChatPeerEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ChatPeerDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // OR REPLACE means a jabberId that is already stored is deleted and written again with the
        // new state instead of failing.
        this.__insertionAdapterOfChatPeerEntity = new EntityInsertionAdapter<ChatPeerEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ChatPeerEntity`(`jabberId`,`subscriptionState`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatPeerEntity value) {
                // Parameter 1 is the primary key column jabberId.
                if (value.getJabberId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getJabberId());
                }
                // A null String from Converters binds NULL into the subscriptionState column.
                final String _tmp;
                _tmp = Converters.fromSubscriptionState(value.getSubscriptionState());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
            }
        };
        // One compiled DELETE is kept and reused across calls; acquire hands it out and release
        // gives it back.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM ChatPeerEntity";
                return _query;
            }
        };
    }

    @Override
    public void insert(final ChatPeerEntity chatPeer) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatPeerEntity.insert(chatPeer);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // All peers go in one transaction, so the table never holds a half-written list, and an empty
    // list commits nothing. If the list repeats a jabberId, the last entry is the one kept.
    @Override
    public void insertAll(final List<ChatPeerEntity> chatPeers) {
        __db.beginTransaction();
        try {
            __insertionAdapterOfChatPeerEntity.insert(chatPeers);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it is returned even if the delete throws.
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
    public List<ChatPeerEntity> getAll() {
        final String _sql = "SELECT * FROM ChatPeerEntity";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfJabberId = CursorUtil.getColumnIndexOrThrow(_cursor, "jabberId");
            final int _cursorIndexOfSubscriptionState = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionState");
            final List<ChatPeerEntity> _result = new ArrayList<ChatPeerEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatPeerEntity _item;
                final String _tmpJabberId;
                _tmpJabberId = _cursor.getString(_cursorIndexOfJabberId);
                final ChatPeers.SubscriptionState _tmpSubscriptionState;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfSubscriptionState);
                // Each stored String goes back through Converters.toSubscriptionState; when the
                // table has no rows the result is an empty list, never null.
                _tmpSubscriptionState = Converters.toSubscriptionState(_tmp);
                _item = new ChatPeerEntity(_tmpJabberId, _tmpSubscriptionState);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
