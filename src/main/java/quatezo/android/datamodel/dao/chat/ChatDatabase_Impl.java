/*
 * Builds the SQLite helper behind ChatDatabase. createOpenHelper wires a RoomOpenHelper delegate
 * that creates, drops, opens and validates the seven chat tables, and createInvalidationTracker
 * names those same tables for change tracking. The table set is hard-coded separately in
 * createAllTables, dropAllTables, validateMigration, the tracker list and clearAllTables, so any
 * table or column change has to be made in all of them together. Once the database exists, the
 * seven accessor methods hand out one DAO per database instance, each built lazily on its first
 * call and given this object to run its queries through.
 */
package quatezo.android.datamodel.dao.chat;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"ALL", "UnknownNullness"})
/**
 * Implementation of ChatDatabase. This class takes care of actual Android database steps.
 */
public final class ChatDatabase_Impl extends ChatDatabase {
  // Each DAO field is volatile and is written at most once, under the instance lock. Because of
  // that, the unlocked null check in its accessor sees either null or a fully built DAO.
  private volatile ChatDao _chatDao;

  private volatile ChatPeerDao _chatPeerDao;

  private volatile ChatMessageDao _chatMessageDao;

  private volatile ChatFileDao _chatFileDao;

  private volatile ChatGroupStatusDao _chatGroupStatusDao;

  private volatile ChatRoomDao _chatRoomDao;

  private volatile ChatRoomMemberDao _chatRoomMemberDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 4 passed to Delegate is the schema version RoomOpenHelper compares with the stored
    // version to choose between create, migrate or plain open. The first hash string passed after
    // the delegate must be the same string that createAllTables writes into room_master_table,
    // because the helper compares the stored identity hash against it (or against the second
    // string) on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The NOT NULL flags and primary keys declared here must match the TableInfo columns built
        // in validateMigration, or opening a migrated database throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatEntity` (`jabberId` TEXT NOT NULL, `lastreadconfirmationsent` INTEGER, `lastreadconfirmationreceived` INTEGER, `notificationdismissed` INTEGER, `ispinned` INTEGER NOT NULL, PRIMARY KEY(`jabberId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatPeerEntity` (`jabberId` TEXT NOT NULL, `subscriptionState` TEXT, PRIMARY KEY(`jabberId`))");
        // This unique index repeats the uniqueness that the primary key already gives jabberId.
        // validateMigration expects the index under exactly this name.
        _db.execSQL("CREATE UNIQUE INDEX `index_ChatPeerEntity_jabberId` ON `ChatPeerEntity` (`jabberId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatMessageEntity` (`id` TEXT NOT NULL, `_from` TEXT, `_to` TEXT, `timestamp` INTEGER, `state` TEXT, `type` TEXT, `body` TEXT, PRIMARY KEY(`id`))");
        // File rows, and group status rows on the next line, reuse the id of their
        // ChatMessageEntity row. While foreign keys are on, deleting a message or changing its id
        // deletes or renames these rows too, and inserting one without its message fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatFileEntity` (`id` TEXT NOT NULL, `filename` TEXT, `key` TEXT, `contenttype` TEXT, `size` INTEGER NOT NULL, `haspreview` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `ChatMessageEntity`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatGroupStatusEntity` (`id` TEXT NOT NULL, `jid` TEXT, `mode` TEXT, `name` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `ChatMessageEntity`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatRoomEntity` (`jabberId` TEXT NOT NULL, `name` TEXT, `created` INTEGER, PRIMARY KEY(`jabberId`))");
        // Members are keyed by the (room, user) pair, so a user can be in many rooms but only once
        // per room. Deleting or renaming a room cascades to its members.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatRoomMemberEntity` (`room_jabberid` TEXT NOT NULL, `user_jabberid` TEXT NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`room_jabberid`, `user_jabberid`), FOREIGN KEY(`room_jabberid`) REFERENCES `ChatRoomEntity`(`jabberId`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // room_master_table holds a single row with id 42. INSERT OR REPLACE lets a repeated run
        // overwrite that row instead of failing on the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"50d65f228e3ae5cc917be714a3b532d6\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the chat tables are dropped; room_master_table survives, and createAllTables later
        // replaces its row. This is the path RoomOpenHelper takes when it rebuilds the schema from
        // scratch instead of migrating.
        _db.execSQL("DROP TABLE IF EXISTS `ChatEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatPeerEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatMessageEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatFileEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatGroupStatusEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatRoomEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatRoomMemberEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, and then the loop is skipped.
        // Otherwise each callback runs in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored on RoomDatabase before the tracker and the callbacks below are
        // set up on it.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracker's bookkeeping on this connection so that later writes to the seven
        // tables can be reported to observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs on the database being upgraded, before any migration step is applied.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // For each table, rebuilds the expected shape and compares it with what TableInfo.read
        // finds in the database after migrations. The first mismatch throws IllegalStateException
        // listing both shapes, which stops the open. In each Column, the boolean means NOT NULL
        // and the number is the column's position in the primary key, with 0 meaning it is not
        // part of the key.
        final HashMap<String, TableInfo.Column> _columnsChatEntity = new HashMap<String, TableInfo.Column>(5);
        _columnsChatEntity.put("jabberId", new TableInfo.Column("jabberId", "TEXT", true, 1));
        _columnsChatEntity.put("lastreadconfirmationsent", new TableInfo.Column("lastreadconfirmationsent", "INTEGER", false, 0));
        _columnsChatEntity.put("lastreadconfirmationreceived", new TableInfo.Column("lastreadconfirmationreceived", "INTEGER", false, 0));
        _columnsChatEntity.put("notificationdismissed", new TableInfo.Column("notificationdismissed", "INTEGER", false, 0));
        _columnsChatEntity.put("ispinned", new TableInfo.Column("ispinned", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatEntity = new TableInfo("ChatEntity", _columnsChatEntity, _foreignKeysChatEntity, _indicesChatEntity);
        final TableInfo _existingChatEntity = TableInfo.read(_db, "ChatEntity");
        if (! _infoChatEntity.equals(_existingChatEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatEntity(quatezo.android.datamodel.dao.chat.ChatEntity).\n"
                  + " Expected:\n" + _infoChatEntity + "\n"
                  + " Found:\n" + _existingChatEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatPeerEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsChatPeerEntity.put("jabberId", new TableInfo.Column("jabberId", "TEXT", true, 1));
        _columnsChatPeerEntity.put("subscriptionState", new TableInfo.Column("subscriptionState", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatPeerEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatPeerEntity = new HashSet<TableInfo.Index>(1);
        // Expected to be unique over jabberId alone, matching the index created in
        // createAllTables.
        _indicesChatPeerEntity.add(new TableInfo.Index("index_ChatPeerEntity_jabberId", true, Arrays.asList("jabberId")));
        final TableInfo _infoChatPeerEntity = new TableInfo("ChatPeerEntity", _columnsChatPeerEntity, _foreignKeysChatPeerEntity, _indicesChatPeerEntity);
        final TableInfo _existingChatPeerEntity = TableInfo.read(_db, "ChatPeerEntity");
        if (! _infoChatPeerEntity.equals(_existingChatPeerEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatPeerEntity(quatezo.android.datamodel.dao.chat.ChatPeerEntity).\n"
                  + " Expected:\n" + _infoChatPeerEntity + "\n"
                  + " Found:\n" + _existingChatPeerEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatMessageEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsChatMessageEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChatMessageEntity.put("_from", new TableInfo.Column("_from", "TEXT", false, 0));
        _columnsChatMessageEntity.put("_to", new TableInfo.Column("_to", "TEXT", false, 0));
        _columnsChatMessageEntity.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
        _columnsChatMessageEntity.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsChatMessageEntity.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsChatMessageEntity.put("body", new TableInfo.Column("body", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessageEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessageEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatMessageEntity = new TableInfo("ChatMessageEntity", _columnsChatMessageEntity, _foreignKeysChatMessageEntity, _indicesChatMessageEntity);
        final TableInfo _existingChatMessageEntity = TableInfo.read(_db, "ChatMessageEntity");
        if (! _infoChatMessageEntity.equals(_existingChatMessageEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatMessageEntity(quatezo.android.datamodel.dao.chat.ChatMessageEntity).\n"
                  + " Expected:\n" + _infoChatMessageEntity + "\n"
                  + " Found:\n" + _existingChatMessageEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatFileEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsChatFileEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChatFileEntity.put("filename", new TableInfo.Column("filename", "TEXT", false, 0));
        _columnsChatFileEntity.put("key", new TableInfo.Column("key", "TEXT", false, 0));
        _columnsChatFileEntity.put("contenttype", new TableInfo.Column("contenttype", "TEXT", false, 0));
        _columnsChatFileEntity.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsChatFileEntity.put("haspreview", new TableInfo.Column("haspreview", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatFileEntity = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are: referenced table, on-delete action, on-update action, local columns,
        // referenced columns. Here ChatFileEntity.id points at ChatMessageEntity.id.
        _foreignKeysChatFileEntity.add(new TableInfo.ForeignKey("ChatMessageEntity", "CASCADE", "CASCADE", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesChatFileEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatFileEntity = new TableInfo("ChatFileEntity", _columnsChatFileEntity, _foreignKeysChatFileEntity, _indicesChatFileEntity);
        final TableInfo _existingChatFileEntity = TableInfo.read(_db, "ChatFileEntity");
        if (! _infoChatFileEntity.equals(_existingChatFileEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatFileEntity(quatezo.android.datamodel.dao.chat.ChatFileEntity).\n"
                  + " Expected:\n" + _infoChatFileEntity + "\n"
                  + " Found:\n" + _existingChatFileEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatGroupStatusEntity = new HashMap<String, TableInfo.Column>(4);
        _columnsChatGroupStatusEntity.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsChatGroupStatusEntity.put("jid", new TableInfo.Column("jid", "TEXT", false, 0));
        _columnsChatGroupStatusEntity.put("mode", new TableInfo.Column("mode", "TEXT", false, 0));
        _columnsChatGroupStatusEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatGroupStatusEntity = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChatGroupStatusEntity.add(new TableInfo.ForeignKey("ChatMessageEntity", "CASCADE", "CASCADE", Arrays.asList("id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesChatGroupStatusEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatGroupStatusEntity = new TableInfo("ChatGroupStatusEntity", _columnsChatGroupStatusEntity, _foreignKeysChatGroupStatusEntity, _indicesChatGroupStatusEntity);
        final TableInfo _existingChatGroupStatusEntity = TableInfo.read(_db, "ChatGroupStatusEntity");
        if (! _infoChatGroupStatusEntity.equals(_existingChatGroupStatusEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatGroupStatusEntity(quatezo.android.datamodel.dao.chat.ChatGroupStatusEntity).\n"
                  + " Expected:\n" + _infoChatGroupStatusEntity + "\n"
                  + " Found:\n" + _existingChatGroupStatusEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatRoomEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsChatRoomEntity.put("jabberId", new TableInfo.Column("jabberId", "TEXT", true, 1));
        _columnsChatRoomEntity.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChatRoomEntity.put("created", new TableInfo.Column("created", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRoomEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatRoomEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatRoomEntity = new TableInfo("ChatRoomEntity", _columnsChatRoomEntity, _foreignKeysChatRoomEntity, _indicesChatRoomEntity);
        final TableInfo _existingChatRoomEntity = TableInfo.read(_db, "ChatRoomEntity");
        if (! _infoChatRoomEntity.equals(_existingChatRoomEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatRoomEntity(quatezo.android.datamodel.dao.chat.ChatRoomEntity).\n"
                  + " Expected:\n" + _infoChatRoomEntity + "\n"
                  + " Found:\n" + _existingChatRoomEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsChatRoomMemberEntity = new HashMap<String, TableInfo.Column>(3);
        _columnsChatRoomMemberEntity.put("room_jabberid", new TableInfo.Column("room_jabberid", "TEXT", true, 1));
        // Positions 1 and 2 give the order of the composite key (room_jabberid, user_jabberid)
        // declared in createAllTables.
        _columnsChatRoomMemberEntity.put("user_jabberid", new TableInfo.Column("user_jabberid", "TEXT", true, 2));
        _columnsChatRoomMemberEntity.put("role", new TableInfo.Column("role", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatRoomMemberEntity = new HashSet<TableInfo.ForeignKey>(1);
        // Links room_jabberid on this side to jabberId on ChatRoomEntity; the column names differ
        // between the two sides.
        _foreignKeysChatRoomMemberEntity.add(new TableInfo.ForeignKey("ChatRoomEntity", "CASCADE", "CASCADE", Arrays.asList("room_jabberid"), Arrays.asList("jabberId")));
        final HashSet<TableInfo.Index> _indicesChatRoomMemberEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatRoomMemberEntity = new TableInfo("ChatRoomMemberEntity", _columnsChatRoomMemberEntity, _foreignKeysChatRoomMemberEntity, _indicesChatRoomMemberEntity);
        final TableInfo _existingChatRoomMemberEntity = TableInfo.read(_db, "ChatRoomMemberEntity");
        if (! _infoChatRoomMemberEntity.equals(_existingChatRoomMemberEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ChatRoomMemberEntity(quatezo.android.datamodel.dao.chat.ChatRoomMemberEntity).\n"
                  + " Expected:\n" + _infoChatRoomMemberEntity + "\n"
                  + " Found:\n" + _existingChatRoomMemberEntity);
        }
      }
    }, "50d65f228e3ae5cc917be714a3b532d6", "74a28540c6b41542ff7e59cf40f89516");
    // The helper opens the database named by configuration.name and routes its create, upgrade and
    // open events through the RoomOpenHelper built above. The factory taken from the configuration
    // decides which helper implementation is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps stay empty and the tracker watches just
    // the seven listed names. A table added to the schema must also be added to this list, or
    // observers will not hear of its changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ChatEntity","ChatPeerEntity","ChatMessageEntity","ChatFileEntity","ChatGroupStatusEntity","ChatRoomEntity","ChatRoomMemberEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries, since
    // emptying every table and vacuuming can take a while.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, foreign key checks are deferred inside the transaction. On older releases
    // enforcement is switched off around the transaction instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferring moves foreign key checks to commit time, so deleting parent tables before
        // their child tables in the list below cannot fail partway through.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // All seven deletes share one transaction: either every table is emptied or none is.
      _db.execSQL("DELETE FROM `ChatEntity`");
      _db.execSQL("DELETE FROM `ChatPeerEntity`");
      _db.execSQL("DELETE FROM `ChatMessageEntity`");
      _db.execSQL("DELETE FROM `ChatFileEntity`");
      _db.execSQL("DELETE FROM `ChatGroupStatusEntity`");
      _db.execSQL("DELETE FROM `ChatRoomEntity`");
      _db.execSQL("DELETE FROM `ChatRoomMemberEntity`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached, and rolls back
      // otherwise. The cleanup steps after it run either way.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        // On older releases, enforcement is restored whether or not the deletes succeeded.
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes the deletions back into the main database file before
      // compaction. The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still has one
      // open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ChatDao chatDao() {
    // Double-checked locking: once the DAO exists, this fast path skips the lock. The second check
    // inside the lock stops two threads that both saw null from each building an instance.
    if (_chatDao != null) {
      return _chatDao;
    } else {
      synchronized(this) {
        if(_chatDao == null) {
          // The DAO is given this database and runs its queries through it, so it belongs to this
          // instance alone.
          _chatDao = new ChatDao_Impl(this);
        }
        return _chatDao;
      }
    }
  }

  @Override
  public ChatPeerDao chatPeerDao() {
    // Same lazy single-instance pattern as chatDao.
    if (_chatPeerDao != null) {
      return _chatPeerDao;
    } else {
      synchronized(this) {
        if(_chatPeerDao == null) {
          _chatPeerDao = new ChatPeerDao_Impl(this);
        }
        return _chatPeerDao;
      }
    }
  }

  @Override
  public ChatMessageDao chatMessageDao() {
    if (_chatMessageDao != null) {
      return _chatMessageDao;
    } else {
      synchronized(this) {
        if(_chatMessageDao == null) {
          _chatMessageDao = new ChatMessageDao_Impl(this);
        }
        return _chatMessageDao;
      }
    }
  }

  @Override
  public ChatFileDao chatFileDao() {
    if (_chatFileDao != null) {
      return _chatFileDao;
    } else {
      synchronized(this) {
        if(_chatFileDao == null) {
          _chatFileDao = new ChatFileDao_Impl(this);
        }
        return _chatFileDao;
      }
    }
  }

  @Override
  public ChatGroupStatusDao chatGroupStatusDao() {
    if (_chatGroupStatusDao != null) {
      return _chatGroupStatusDao;
    } else {
      synchronized(this) {
        if(_chatGroupStatusDao == null) {
          _chatGroupStatusDao = new ChatGroupStatusDao_Impl(this);
        }
        return _chatGroupStatusDao;
      }
    }
  }

  @Override
  public ChatRoomDao chatRoomDao() {
    if (_chatRoomDao != null) {
      return _chatRoomDao;
    } else {
      synchronized(this) {
        if(_chatRoomDao == null) {
          _chatRoomDao = new ChatRoomDao_Impl(this);
        }
        return _chatRoomDao;
      }
    }
  }

  @Override
  public ChatRoomMemberDao chatRoomMemberDao() {
    // Built the same way as the other DAOs: created on first call and reused on every later call.
    if (_chatRoomMemberDao != null) {
      return _chatRoomMemberDao;
    } else {
      synchronized(this) {
        if(_chatRoomMemberDao == null) {
          _chatRoomMemberDao = new ChatRoomMemberDao_Impl(this);
        }
        return _chatRoomMemberDao;
      }
    }
  }
}
